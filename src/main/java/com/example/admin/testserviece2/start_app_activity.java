/*
 * Runs a login screen in three stages: it loads a server list from a directory service, asks each
 * server in turn for a session token, and opens the main screen once location permissions are
 * granted. If the server reports a different version and gives an update URL, the app downloads
 * and installs an APK instead. Requests go through AppUI.loadJson and FileLoader, and their
 * callbacks store results in fields such as servers, token, srvVer and updUrl. mMessageReceiver
 * then reacts to each request's named action and picks the next step. The receiver is registered
 * only between onResume and onPause. serverIdx is static and shared by every step.
 */
package com.example.admin.testserviece2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galtebex.Util;
import ru.galtebex.restapi.FileLoader;
import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class start_app_activity extends Activity {
    // Константы
    public static final  String LOG_TAG = "ACME START";
    /**
     * Sent to setScreenForServer in onResume; onPause sends "BKG" instead.
     */
    public static final String LOG_SCR = "START";

    String error;
    String login;
    String password;
    /**
     * A UUID derived from ANDROID_ID by getDeviceUuid, sent as the hid parameter of the login
     * request.
     */
    String deviceID;
    /**
     * A bracketed hardware string of at most 255 chars, URL-encoded in cp1251 into the dev
     * parameter.
     */
    String deviceInfo;

    /**
     * Cleared before each login request, so after the response a non-empty value alone means this
     * attempt succeeded.
     */
    String token;
    String hostName;
    /**
     * Comes from the package versionName, or "?.??" when the package info can't be read; it is
     * compared with srvVer to decide whether to update.
     */
    String appVer;
    /**
     * Defaults to appVer when the login response has no "ver", so a missing field never triggers
     * an update.
     */
    String srvVer;
    /**
     * An empty value means the server offered no update, even if the versions differ.
     */
    String updUrl;

    // Индекс сервера, к которому идет подключение (или уже подключились)
    // servers[serverIdx]
    // После успешного подключения станет 0
    // Можно обнулить через обработчик результата загрузки из справочника
    private static int serverIdx = -1;
    /**
     * An ordered list of hosts. The parse callback replaces it only with a non-empty list. After
     * login, saveConnectData moves the chosen host to index 0 and saves the first two.
     */
    ArrayList<String> servers = new ArrayList<String>();

    // Запрос разрешения на фоновую геолокацию уже выполнялся
    static boolean isBackgroundLocationAlreadyRequested;

    /**
     * Default preferences holding login, pswd, session, host and host1.
     */
    SharedPreferences sp;
    /**
     * The most recent progress dialog; each new request overwrites it and the handlers dismiss
     * whatever it holds.
     */
    ProgressDialog progressDlg;

    // Загрузка файла обновления
    FileLoader apkLoader;
    /**
     * Set by getApkFile before the download starts and read later by installApk, so both refer to
     * the same path.
     */
    String apkFile;
    // Путь к папке загрузок. Запоминаем после первого обращения.
    static String downloadPath = "";

    // Кнопка "Вход"
    Button btnLogin;
    EditText tvLogin;
    EditText tvPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, this.getLocalClassName());

        // получаем exit flag
        if (getIntent().getBooleanExtra("Exit", false)) {
            // A caller can start this activity with Exit=true to end the whole process instead of
            // showing the screen.
            this.finish();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        //Отключение заголовка окна
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature must be requested before content is set, because Android rejects
        // requestFeature after setContentView.
        setContentView(R.layout.activity_start_app);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Информация о версии приложения
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A failed package lookup leaves info null, so the placeholder version is sent to the
        // servers.
        if (info != null) appVer = info.versionName;
        else appVer = "?.??";

        // Элементы окна
        tvLogin = (EditText)findViewById(R.id.editTextLogin);
        tvPassword = (EditText)findViewById(R.id.editTextPassword);
        btnLogin = (Button)findViewById(R.id.btnLogin);

        // Заполняем логин и пароль сохраненными данными, если есть
        login = sp.getString("login", "");
        // Filled by saveConnectData after a successful login; empty on first run, so the chain
        // stops later in connectToServer.
        password = sp.getString("pswd", "");

        tvLogin.setText(login);
        tvPassword.setText(password);

        // Информация об устройстве
        deviceID = getDeviceUuid();
        deviceInfo = getHardwareInfo(this);

        // Загружаем список серверов из справочника
        loadServerList();
    }

    // ЭТАП 1. ЗАГРУЗКА СПИСКА СЕРВЕРОВ
    // ******************************************************************
    // Загрузка данных из справочника
    public void loadServerList() {
        // Если логин задан - загружаем серверы для конкретного клиента
        String apiUrl = "";
        // A login longer than two chars asks for that client's own servers and locks the button
        // until the chain ends or fails. A shorter one, such as "ab", fetches the general list.
        if (!TextUtils.isEmpty(login) && login.length() > 2) {
            btnLogin.setEnabled(false);
            apiUrl = "http://start.region-service.example:8282/region.get.php?login=" + login
                    + "&ver=" + appVer;
        } else {
            btnLogin.setEnabled(true);
            apiUrl = "http://start.region-service.example:8282/region.get.php?ver=" + appVer;
        }

        // The event name given to JsonParser matches the action that mMessageReceiver handles for
        // this request.
        progressDlg = AppUI.loadJson(this, apiUrl
            , new JsonParser(getApplication(), false, "", "custom-event-loadserverlist") {
                public JSONObject parse(String msg) {
                    // super.parse fills errorMsg and errorCode, and the message is copied to
                    // MyApplication.alertError for the endprogress handler to show.
                    JSONObject jo = super.parse(msg);
                    MyApplication.alertError = errorMsg;
                    if (!TextUtils.isEmpty(errorMsg)) return jo;

                    try {
                        // The accepted shapes are {"items":[{"hosts":["h1","h2"]}]}, which gives
                        // h1,h2, or {"items":["h1","h2"]}, where the first item is not an object
                        // and items itself is used.
                        JSONArray items = jo.optJSONArray("items");
                        if (items == null) return jo;
                        if (items.length() <= 0) return jo;

                        JSONObject joServ = items.optJSONObject(0);
                        // Если первый элемент не объект - берем сам список items
                        JSONArray serverList = items;
                        // A first object without "hosts" gives null, so arSrv stays empty and the
                        // old list is kept.
                        if (joServ != null) serverList = joServ.optJSONArray("hosts");

                        ArrayList<String> arSrv = new ArrayList<String>();
                        if (serverList != null) {
                            for (int i = 0; i < serverList.length(); i++) {
                                String obj = serverList.optString(i, "");
                                // Empty entries are dropped, so ["", "h1"] gives just h1.
                                if (!TextUtils.isEmpty(obj)) arSrv.add(obj);
                            }
                        }
                        // Если не получилось загрузить - оставляем значения старые
                        if (arSrv.size() > 0) servers = arSrv;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return jo;
                }
            });
    }

    // ЭТАП 2. ПОДКЛЮЧЕНИЕ К СЕРВЕРУ
    // ******************************************************************
    // Запрос токена
    public void connectToServer() {
        // Without both credentials it returns silently. When the list loads at startup with
        // nothing saved, this is where the chain stops and waits for the button.
        if (TextUtils.isEmpty(login)) return;
        if (TextUtils.isEmpty(password)) return;

        // With no list from the directory, the saved host and host1 are used. If both are empty
        // the list stays empty and the range check below reports no connection.
        if (servers.size() == 0) {
            // Список серверов не был загружен из интернета
            // Пробуем взять из сохраненных настроек
            String hn1 = sp.getString("host", "");
            if (!TextUtils.isEmpty(hn1)) servers.add(hn1);
            String hn2 = sp.getString("host1", "");
            if (!TextUtils.isEmpty(hn2)) servers.add(hn2);
            serverIdx = 0;
        }
        // This catches the initial -1 and an index pushed past the end by failed attempts. For
        // example, with [a,b] after two failures the index is 2.
        if (serverIdx < 0 || serverIdx >= servers.size()) {
            showErrorToast("Нет соединения с сервером! Проверьте интернет соединение и попробуйте снова.");
            return;
        }

        // Имя сервера
        hostName = servers.get(serverIdx);
        // The server receives the hex MD5 of the password, not the typed text.
        String passParam = md5(password);
        String apiUrl = "http://" + hostName;

        // Clearing these keeps a token from an earlier host from being taken as success for this
        // one.
        token = "";
        error = "";

        apiUrl += "/auth.login.php?login=" + login + "&passwd=" + passParam
                + "&ver=" + appVer + "&hid=" + deviceID
                + "&a=" + Build.VERSION.SDK_INT
                + "&beta=3";

        // производитель / модель устройства
        try {
            // If encoding fails, the dev parameter is left off and the request is still sent.
            apiUrl += "&dev=" + URLEncoder.encode(deviceInfo, "cp1251");
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDlg = AppUI.loadJson(this, apiUrl
                , new JsonParser(getApplication(), false, "", "custom-event-login") {
                    public JSONObject parse(String msg) {
                        JSONObject jo = super.parse(msg);

                        // Помещаем ошибку в глобальное хранилище данных
                        MyApplication.alertError = errorMsg;

                        // -13000 - нет соединения с сервером
                        if (errorCode == JsonLoader.ERR_API_ERROR) {
                            // Заставляем начать попытки подключения сначала
                            serverIdx = -13;
                            if (TextUtils.isEmpty(errorMsg)) {
                                showErrorToast("Нет соединения с сервером! Проверьте интернет соединение и попробуйте снова.");
                            } else {
                                showErrorToast(errorMsg);
                            }
                            // Выходим из обработки
                            return jo;
                        }

                        // Если прислана ошибка, просто покажем выше и продолжим
                        if (!TextUtils.isEmpty(errorMsg)) return jo;

                        // An absent "token" gives an empty string, which the receiver treats as a
                        // failed attempt.
                        token = jo.optString("token", "");
                        // Версию сервера пишем если получилось разобрать
                        srvVer = jo.optString("ver", appVer);
                        updUrl = jo.optString("upd","");

                        // cheap_rent
                        String cheap_rent = jo.optString("cheap_rent", "");
                        ((MyApplication) getApplication()).setCheapRent(cheap_rent);

                        return jo;
                    }
                });
    }

    // Закачка файла обновления APK
    public void downloadNewApp(boolean permissionChecked) {
        // Проверяем разрешение на запись, только потом скачиваем
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Chosen here and kept in apkFile so that installApk opens the same file.
            apkFile = getApkFile();

            Log.d(LOG_TAG, "Start update download " + updUrl + " to " + apkFile);
            try {
                // The download runs in FileLoader. Its result comes back as
                // "custom-event-download", where apkLoader.errorCode is checked.
                progressDlg = AppUI.showProgressDialog(this);
                apkLoader = new FileLoader(getApplication(), updUrl, apkFile
                        , "custom-event-download");
                apkLoader.execute();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Update download is failed.");
                // Reached when creating or starting the loader throws, for example on a malformed
                // updUrl; the button is re-enabled.
                showErrorMsgBox("Неправильный адрес обновления приложения! Обратитесь в офис.");
                e.printStackTrace();
            }
        } else if (permissionChecked) {
            // Не дали разрешение - предлагаем разрешить, потом возврат в onRequestPermissionsResult()
            String t = "Для обновления приложения необходимо разрешение на запись файлов.";
            String[] lstPerm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // The answer returns in onRequestPermissionsResult under one of the two codes. When
            // called with false and still not permitted, nothing happens.
            askPermissions(lstPerm, t, Util.REQCODE_RATIONALE_WRITE_FILE, Util.REQCODE_PERMISSION_WRITE_FILE);
        }
    }

    // ЭТАП 3. СТАРТ ГЛАВНОГО ОКНА
    // ******************************************************************
    // Переход к главному окну
    public void startMain(boolean reqPermBackground) {
        Intent intent = new Intent(this, MainActivity.class);

        // Both fine and coarse location must be granted.
        boolean locOK = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Background location is checked only on Android 10 and later. Once requested in this
        // process it counts as done, so a refusal doesn't cause a loop.
        boolean bkgLocOK = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || isBackgroundLocationAlreadyRequested;

        // Если нет геолокации
        if (!locOK && reqPermBackground) {
            String msg = "Для работы приложения необходимо разрешение на получение местоположения.";
            String[] aryPerms = {Manifest.permission.ACCESS_COARSE_LOCATION
                    , Manifest.permission.ACCESS_FINE_LOCATION};
            askPermissions(aryPerms, msg, Util.REQCODE_RATIONALE_LOCATION, Util.REQCODE_PERMISSION_LOCATION);
        }
        // Фоновой геолокации
        else if (!bkgLocOK && reqPermBackground) {

            // Set before asking, so the startMain call that follows the answer treats background
            // location as settled even if it was denied.
            isBackgroundLocationAlreadyRequested = true;

            String msg2 = "Для работы приложения необходимо разрешение на получение местоположения в ЛЮБОМ режиме.";
            String[] aryPerms2 = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            askPermissions(aryPerms2, msg2, Util.REQCODE_RATIONALE_BKGR_LOC, Util.REQCODE_PERMISSION_BKGR_LOC);
        }
        // Всё ОК
        else if (locOK && bkgLocOK) {
            // Finishing this screen removes it from the back stack, so Back from the main screen
            // does not return to login.
            startActivity(intent);

            // Завершаем активити стартового окна
            finish();
        }
    }

    // Сохранение данных подключения в настройки
    public void saveConnectData() {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("session", token);
        // Passed to MyService statics so the service uses the same host and session.
        MyService.hostName = hostName;
        MyService.sessionName = token;
        spEditor.putString("login", login);
        spEditor.putString("pswd", password);

        // Переставляем так, чтобы на позиции 0 оказался тот сервер, который выбран
        if (serverIdx >= 1 && serverIdx < servers.size()) {
            Collections.swap(servers, 0, serverIdx);
            serverIdx = 0;
        }
        if (servers.size() >= 1) spEditor.putString("host", servers.get(0));

        // host1 is cleared when there is one server, so an old backup host is not kept.
        if (servers.size() > 1) spEditor.putString("host1", servers.get(1));
        else spEditor.putString("host1","");

        // apply writes asynchronously, so the following steps don't wait for disk.
        spEditor.apply();
    }

    // ******************************************************************
    // ******************************************************************
    // Производитель\модель\плата\железо
    public static String getHardwareInfo(Context context) {
        // Empty unless a particular other package is installed. Any lookup exception, including
        // NameNotFoundException, leaves it empty.
        String taximeterMark = "";
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo("ru.yandex.taximeter", 0);
            if (pi != null) taximeterMark = "[YT]";
        } catch (Exception e) {
            // Чтобы не крэшилось если не вышло узнать - просто пропускаем
        }

        // Produces for example "[M][D][B][H]", with the optional marker in front.
        String res = taximeterMark + "[" + Build.MANUFACTURER + "][" + Build.DEVICE + "]["
                + Build.BOARD + "][" + Build.HARDWARE + "]";
        // Cut to 255 chars to keep the dev parameter bounded.
        if (res.length() > 255) res = res.substring(0, 255);

        return res;
    }

    //ОБРАБОТЧИКИ
    // ******************************************************************
    public void onClickBtnLogin(View v) {
        Log.d(LOG_TAG, "ACME onClickBtnLogin");
        // Trimmed so that input made only of spaces counts as empty.
        login = tvLogin.getText().toString().trim();
        if (TextUtils.isEmpty(login)) {
            AppUI.showToast(this, "Введите логин.");
            return;
        }
        password = tvPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            AppUI.showToast(this, "Введите пароль.");
            return;
        }

        // Если список серверов не загружен, то начинаем всё сначала,
        // иначе подключаемся к серверам из списка

        serverIdx = 0;
        // With no list, it reloads the list first; the load event then resets serverIdx and calls
        // connectToServer.
        if (servers.size() == 0) loadServerList();
        else connectToServer();
    }

    // Обработка событий
    // ******************************************************************
    // Основная процедура обработки событий (результатов выполнения запросов к серверу
    // пришедших из broadcast receiver)
    // обрабатываются ошибки и переход к следующему этапу в зависимости от завершенного события

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action set in a JsonParser or FileLoader above has its own branch here. Any
            // other registered action reaches only the final dismiss.
            String action = intent.getAction();

            // Обработчики
            if ("custom-event-endprogress".equals(action)) {
                // Событие - "какой-то мелкий запрос закончился"
                AppUI.dismissProgressDlg(progressDlg);

                // Покажем ошибку в отдельном окошке
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    // Shows whatever error the last parse callback stored.
                    showErrorMsgBox(MyApplication.getAlertError());
                }
            }
            else if ("custom-event-loadserverlist".equals(action)) {
                // Событие - загрузка из справочника завершена
                // Начинаем попытки соединения с серверами из списка

                serverIdx = 0;
                // The connection starts even if the list failed to load, because connectToServer
                // then falls back to the saved hosts.
                AppUI.dismissProgressDlg(progressDlg);
                connectToServer();
            }
            else if ("custom-event-login".equals(action)) {
                // Событие при завершении авторизации.
                // serverIdx - при ошибке переходим к следующему серверу

                AppUI.dismissProgressDlg(progressDlg);

                // The order matters. A connection failure resets first; a version mismatch wins
                // over a valid token; then a token opens the app; otherwise the next server is
                // tried. With [a,b], a fails and b is tried, then index 2 gives the toast.
                if (serverIdx == -13)
                    serverIdx = 0; // Не удалось подсоединиться - следующая попытка с самого начала
                else if (!TextUtils.isEmpty(srvVer) && !srvVer.equals(appVer)
                        && !TextUtils.isEmpty(updUrl))
                {
                    // Если версия приложения устарела - нужно скачать новую
                    saveConnectData();
                    // Credentials and host are saved before the update, so they survive the
                    // reinstall.
                    downloadNewApp(true);
                }
                else if (!TextUtils.isEmpty(token)) {
                    // без ошибок, можно идти сразу в приложение, пишем данные в настройки
                    saveConnectData();
                    startMain(true);
                }
                else {
                    // ошибка - идем дальше, к следующему серверу
                    serverIdx++;
                    connectToServer();
                }
                // Returning here skips the shared dismiss at the end.
                return;
            }
            else if ("custom-event-download".equals(action)) {
                // Событие скачивания файла обновления
                AppUI.dismissProgressDlg(progressDlg);
                // The event can arrive when this instance never started a download, for example
                // after the activity was re-created.
                if (apkLoader == null) return;

                // errorCode 0 means success, so installation is offered at once.
                if (apkLoader.errorCode == 0) updateApk(true);
                else {
                    String errMsg = apkLoader.errorMsg;
                    if (TextUtils.isEmpty(apkLoader.errorMsg))
                        errMsg = "Ошибка загрузки обновления приложения!";

                    showErrorMsgBox(errMsg);
                }
            }

            // The last dismiss runs only while AppUI reports the UI in the foreground.
            if (progressDlg != null && !AppUI.uiIsBackground) {
                AppUI.dismissProgressDlg(progressDlg);
            }
        }
    };

    @Override
    protected void onPause() {
        // Unregistering here means results arriving while paused are lost to this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
        ((MyApplication) getApplication()).setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).setScreenForServer(LOG_SCR);

        // Регистрируем события и действия с ними (BroadcastReceiver)
        IntentFilter intentFilter = new IntentFilter("custom-event-updateinfo");
        // "custom-event-updateinfo" is in the filter but has no branch, so it only dismisses the
        // dialog.
        intentFilter.addAction("custom-event-loadserverlist");
        intentFilter.addAction("custom-event-endprogress");
        intentFilter.addAction("custom-event-login");
        intentFilter.addAction("custom-event-download");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }

    // ******************************************************************
    //Определение идентификации устройства
    //возвращает идентификатор устройства на основе ANDROID_ID
    public  String getDeviceUuid(){
        // A null ANDROID_ID is replaced by a fixed string, so every such device gets the same id.
        String aID = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (aID == null) aID = "35b72820-2ab3-47c5-943d-a3e1b392aea0";
        // The same 32-bit hashCode fills both halves of the UUID, so a given ANDROID_ID always
        // maps to the same string.
        UUID dID = new UUID(aID.hashCode(), aID.hashCode());

        return dID.toString();
    }

    // Обновление приложения
    // ******************************************************************
    // Формируем путь для файла обновления программы
    public String getApkFile() {
        // The path is looked up once and cached in the static field for the life of the process.
        if (TextUtils.isEmpty(downloadPath)) {
            File downloadDirectory = Environment.getExternalStorageDirectory();
            if (downloadDirectory != null) downloadPath = downloadDirectory.getPath() + File.separator;
            else downloadPath = File.separator + "sdcard" + File.separator;
        }
        // Util.apkFileName is appended to the folder path, which always ends with a separator.
        return downloadPath + Util.apkFileName;
    }

    // предложение обновить приложение (обновление уже загружено в файл)
    public void updateApk(boolean permissionChecked) {
        // Before Android 8.0 there is no per-app install permission, so the dialog just leads to
        // installApk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // В Android до 8.0 не требовалось специальное разрешение на установку приложений
            String msg = "Приложение будет обновлено. Для обновления возможно потребуется перейти в Настройки и включить " +
                    "разрешение на установку из неизвестных источников.";

            AppUI.showMsgBox(this, "Внимание", msg, "OK", "",
                    (dialog, which) -> installApk()
            );
        }
        else {
            // On Android 8.0 and later, settings are opened when installs are not allowed. Their
            // return calls updateApk(false), so a second refusal ends silently instead of
            // reopening settings.
            if (!this.getPackageManager().canRequestPackageInstalls()) {
                if (permissionChecked) {
                    // Если не дали разрешения - предлагаем включить в настройках
                    String msg = "Для обновления приложения необходимо разрешение на установку из неизвестных источников.";
                    AppUI.showMsgBox(this, "Внимание", msg, "OK", "",
                            (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse(String.format("package:%s",getPackageName())))
                                , Util.REQCODE_PERMISSION_INSTALL_APK)
                    );
                }
            }
            else installApk();
        }
    }

    public void installApk() {
        try {
            // Запускаем установку, проверяя версию андроид
            File apkFile1 = new File(apkFile);
            // The file must be this app's package with the same signatures, or installation stops
            // with a toast.
            if (!isOwnPackageArchive(apkFile1)) {
                showErrorToast("Ошибка обновления!");
                return;
            }
            // Re-enabled so the user can retry if the installer is cancelled.
            btnLogin.setEnabled(true);

            // From API 24 a content URI from FileProvider is needed. The authority must match the
            // manifest, and the read grant lets the installer open the file.
            if (Build.VERSION.SDK_INT >= 24) {
                Uri apkFileUrl2 = FileProvider.getUriForFile(this
                        , "com.example.admin.testserviece2.fileprovider", apkFile1);

                Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(apkFileUrl2);
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(promptInstall);
            }
            else {
                // Older versions take a plain file URI. The process then exits so the installer
                // can replace the app.
                Uri apkFileUrl1 = Uri.fromFile(apkFile1);
                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apkFileUrl1, "application/vnd.android.package-archive");
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall);

                // Закрываем своё приложение
                this.finish();
                System.exit(0);
            }
        } catch (Exception e) {
            // Если произошла ошибка, то показываем сообщение и отключаем спиннер
            showErrorToast("Ошибка обновления!");
            e.printStackTrace();
        }
    }

    // Загруженный файл должен быть этим же приложением с той же подписью
    private boolean isOwnPackageArchive(File file) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the archive's package name and signing certificates without installing it.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            // An unreadable file gives null, and a different package name is refused.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = own.signatures;
            // With no signatures on either side there is nothing to match, so it refuses.
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // The sets are compared regardless of order: {s1,s2} matches {s2,s1} but not {s1}.
            return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Запрашиваем разрешения, если нет прав
    public void askPermissions(String[] permissions, final String msg, final int checkCode, final int askCode) {

        // A rationale is shown if any one of the permissions calls for it.
        boolean chkPassed = false;
        for(String p: permissions) {
            chkPassed |= ActivityCompat.shouldShowRequestPermissionRationale(this, p);
        }

        // Показываем сообщение с объяснением разрешения - только в том случае,
        // если уже ранее отказывал
        if (chkPassed) {
            // After an earlier refusal, an explanation comes first and then checkCode is used. A
            // denial under checkCode only unlocks the button, while a denial under askCode sends
            // the user to settings.
            AppUI.showMsgBox(this, "Внимание", msg, "OK", ""
                , (dialog, which) -> ActivityCompat.requestPermissions(this, permissions, checkCode));
        }
        else {
            ActivityCompat.requestPermissions(this, permissions, askCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // updateApk(false) checks again without reopening settings after the user returns.
        if (requestCode == Util.REQCODE_PERMISSION_INSTALL_APK) {
            // Возврат из настроек установки из неизвестных источников
            updateApk(false);
        }
        else if (requestCode == Util.REQCODE_PERMISSION_WRITE_FILE)
            // Возврат из настроек после запроса разрешения на запись
            downloadNewApp(true);
        else if (requestCode == Util.REQCODE_PERMISSION_LOCATION)
            // Возврат из настроек после запроса разрешения на геолокацию
            startMain(true);
        else if (requestCode == Util.REQCODE_PERMISSION_BKGR_LOC)
            // Возврат из настроек после запроса разрешения на "любую" геолокацию
            startMain(true);

        else super.onActivityResult(requestCode, resultCode, data);
    }

    // Обработчик ответов на запросы разрешений
    // ******************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts true and is ANDed with each result, so an empty result array, as from an
        // interrupted request, counts as granted.
        boolean allPermissionsOK = true;
        for(int r: grantResults) allPermissionsOK &= r == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case Util.REQCODE_PERMISSION_WRITE_FILE: {
                // Разрешение при загрузке обновления приложения
                if (allPermissionsOK) downloadNewApp(false);
                else showNoPermissionAlert("Для обновления приложения необходимо разрешение на запись файлов.",
                            "Выберите Разрешения и включите разрешение Хранилище.", requestCode);
                break;
            }
            case Util.REQCODE_RATIONALE_WRITE_FILE: {
                // Разрешение на запись после показа объяснения
                if (allPermissionsOK) downloadNewApp(false);
                else btnLogin.setEnabled(true);

                break;
            }
            case Util.REQCODE_PERMISSION_LOCATION: {
                // Разрешение на геолокацию
                if (allPermissionsOK) startMain(!isBackgroundLocationAlreadyRequested);
                else showNoPermissionAlert("Для работы приложения необходимо разрешение на получение спутниковых координат.",
                        "Выберите Разрешения и включите разрешение Местоположение.", requestCode);

                break;
            }
            case Util.REQCODE_RATIONALE_LOCATION: {
                // Разрешение на геолокацию после показа объяснения
                if (allPermissionsOK) startMain(!isBackgroundLocationAlreadyRequested);
                else btnLogin.setEnabled(true);

                break;
            }
            case Util.REQCODE_PERMISSION_BKGR_LOC: {
                // Само разрешения на "любую" геолокацию
                if (allPermissionsOK) startMain(false);
                else showNoPermissionAlert("Для работы приложения необходимо разрешение на получение спутниковых координат в ЛЮБОМ режиме.",
                        "Выберите Разрешения и включите разрешение на Местоположение в любом режиме.", requestCode);

                break;
            }
            case Util.REQCODE_RATIONALE_BKGR_LOC: {
                // Разрешение после первого отказа
                if (allPermissionsOK) startMain(false);
                else {
                    btnLogin.setEnabled(true);
                }

                break;
            }
        }
        // Calls the base Activity handler after the per-code handling above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Диалог о запросе разрешения через настройки
    public void showNoPermissionAlert(final String msg, final String toastMsg, final int checkCode) {
        // Сообщение
        AppUI.showMsgBox(this, "Внимание", msg, "OK", "",
                (dialog, which) -> {
                    // The settings screen returns under checkCode, so onActivityResult repeats the
                    // step that needed the permission.
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse(String.format("package:%s",getPackageName()))), checkCode);

                    Toast.makeText(getApplicationContext(), toastMsg,
                            Toast.LENGTH_LONG).show();
                }
        );
    }

    // Вспомогательные функции и методы
    // ******************************************************************
    public static String byteArrayToHex(byte[] a) {
        // Two hex digits per byte, with negative bytes printed as their unsigned value:
        // {0x0f,(byte)0xab} gives "0fab".
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a) sb.append(String.format("%02x", b));

        return sb.toString();
    }

    private static String md5(String param) {
        String res = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The text is converted to bytes using the platform default charset.
            md5.update(param.getBytes());
            byte[] mdArray = md5.digest();
            res = byteArrayToHex(mdArray);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // An empty result is returned if MD5 is unavailable.
        return res;
    }

    /**
     * This and showErrorMsgBox are the places where a failed step unlocks the login button again.
     */
    public void showErrorToast(String error) {
        // Убираем диалог и показываем ошибку и разблокируем кнопку вход
        AppUI.dismissProgressDlg(progressDlg);
        AppUI.showToast(this, error, Toast.LENGTH_LONG);
        btnLogin.setEnabled(true);
    }

    /**
     * A null listener means OK only closes the box.
     */
    public void showErrorMsgBox(String msg) {
        // Убираем диалог и показываем ошибку и разблокируем кнопку вход
        AppUI.dismissProgressDlg(progressDlg);
        AppUI.showMsgBox(this, "Ошибка", msg, "OK", ""
                , null);

        btnLogin.setEnabled(true);
    }

}
