/*
 * The main screen shows the driver's online switch, counters for news, orders and messages, the
 * GPS and balance buttons, and links to the other screens, most of which start another activity
 * and finish this one. The online switch sends its state to the server, and the shared flag
 * MyApplication.isSendDrvState keeps programmatic changes made by setCurrState from being sent
 * back. Server replies arrive through JsonParser subclasses, and a local broadcast then ends the
 * progress dialog. mMessageReceiver is registered only between onResume and onPause, so counter
 * updates and request results reach the screen only while it is visible.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class MainActivity extends Activity {
    /**
     * Tag for every Log call in this activity.
     */
    final String LOG_TAG = "MAIAMI MAIN";
    private Button btnMessage, btnOrder, btnNews, btnGps, btnBalance;
    SharedPreferences sp;
    String hostName, sessionName;
    private ProgressDialog progressDlg;
    TextView tvwDrvOnline;
    public Switch switch2;
    /**
     * Only ever set to "0" in onCreate.
     */
    String oldOrd;
    /**
     * Static, so the last order id survives after this activity finishes; it is loaded from the
     * "lastOrderId" preference.
     */
    public static int orderId;
    private MyApplication app;
    public static Runnable r;
    /**
     * Request code for the location-settings screen; onActivityResult consumes it and does nothing
     * with the result.
     */
    public static final int GPS_SETTINGS_RETURN = 134;
    double latitude;
    double longitude;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object holds the theme, screen names and satellite text used below.
        app = (MyApplication) getApplication();
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // The title-bar feature must be requested before setContentView is called further down.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String theme = app.getMyTheme();
        // With no theme saved, the app falls back to "DarkLittle" and stores it, so later screens
        // see the same value.
        if (theme == null) {
            app.setMyTheme("DarkLittle");
            theme = "DarkLittle";
        }
        Log.d(LOG_TAG, "theme: " + theme);
        // The label text is black on the light theme and white on any other, so it stays readable
        // against the background.
        int clr = (AppUI.selectTheme(this, theme) == AppUI.APP_LIGHT_THEME) ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF");
        setContentView(R.layout.activity_main);
        // Any component that sends the "finishActivity" broadcast closes this screen; NOT_EXPORTED
        // limits this to the app's own broadcasts.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        btnMessage = (Button) this.findViewById(R.id.btnMessage);
        btnOrder = (Button) this.findViewById(R.id.btnOrder);
        btnNews = (Button) this.findViewById(R.id.btnNews);
        btnGps = (Button) this.findViewById(R.id.btnGps);
        btnBalance = (Button) this.findViewById(R.id.btnBalance);
        // Both values default to empty strings and are put into every server URI built on this
        // screen.
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");
        tvwDrvOnline = (TextView) this.findViewById(R.id.textViewSwitch2);
        tvwDrvOnline.setTextColor(clr);
        tvwDrvOnline.setTextSize(20);
        switch2 = (Switch) findViewById(R.id.monitored_switch2);
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (MyApplication.isSendDrvState) {
                    // The flag stays cleared until the reply is handled, so the switch update
                    // after the reply is not sent back to the server.
                    MyApplication.isSendDrvState = false;
                    String jsonUri = "http://" + hostName + "/account.setParam.php?h=" + sessionName + "&online=";
                    if (isChecked) {
                        // The new state is set before the server answers; parse() below flips it
                        // back if the reply carries an error.
                        MyApplication.drvStateOnline = MyApplication.DRV_ONLINE;
                        jsonUri += "1";
                    } else {
                        MyApplication.drvStateOnline = MyApplication.DRV_OFFLINE;
                        jsonUri += "0";
                    }
                    // The parser is given the "custom-event-endprogress" action, which
                    // mMessageReceiver handles by showing errors and resyncing the switch.
                    JsonParser jsonParser = new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
                        public JSONObject parse(String s) {
                            JSONObject jsonResult = super.parse(s);
                            // Stored for mMessageReceiver, which reads it once through
                            // MyApplication.getAlertError.
                            MyApplication.alertError = errorMsg;
                            if (!TextUtils.isEmpty(errorMsg)) {
                                MyApplication.isSendDrvState = false;
                                // Undoing the early change: a failed attempt to go offline becomes
                                // ONLINE again, and any other failure becomes OFFLINE.
                                if (MyApplication.drvStateOnline == MyApplication.DRV_OFFLINE) {
                                    MyApplication.drvStateOnline = MyApplication.DRV_ONLINE;
                                } else {
                                    MyApplication.drvStateOnline = MyApplication.DRV_OFFLINE;
                                }
                            }
                            return jsonResult;
                        }
                    };
                    progressDlg = AppUI.loadJson(MainActivity.this, jsonUri, jsonParser);
                    // Handles an error that is already known when loadJson returns: shows it,
                    // moves the switch back to the stored state, and then re-arms sending.
                    if (!AppUI.uiIsBackground && !TextUtils.isEmpty(jsonParser.errorMsg)) {
                        AppUI.showMsgBox(MainActivity.this, "Ошибка", jsonParser.errorMsg, "OK", "", null);

                        setCurrState();
                        MyApplication.isSendDrvState = true;
                    }
                } else {
                    MyApplication.isSendDrvState = true;
                }

            }
        });

        // On the first start the state is unknown, so it is set to ONLINE with sending allowed. If
        // the switch then starts unchecked, setCurrState in onResume turns it on and the listener
        // reports online=1 to the server. With a known state, sending is blocked, so the first
        // resync is not sent.
        if (MyApplication.drvStateOnline == MyApplication.DRV_UNKNOWN) {
            MyApplication.isSendDrvState = true;
            MyApplication.drvStateOnline = MyApplication.DRV_ONLINE;
        }else{
            MyApplication.isSendDrvState = false;
        }
        LocationManager lmGps = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing location service or a disabled GPS provider both lead to the prompt offering
        // the settings screen.
        if ((lmGps == null) || !lmGps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showSettingsAlert();
        }
        app.setCheckHandler("chek");
        if ("chek".equals(((MyApplication) this.getApplication()).getCheckHandler())) {
            // The background service is started only when its static checkWorkService equals 1.
            if (MyService.checkWorkService == 1) {
                startService(new Intent(this, MyService.class));
            }
            // A stored 0 counts as no saved order, and the static orderId keeps its current value.
            if (sp.getInt("lastOrderId", 0) != 0) {
                orderId = sp.getInt("lastOrderId", 0);
            }
            oldOrd = "0";
        }
        app.setCheckHandler("chek");
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it lasts for the whole life of the
     * activity.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onPause() {
        // The local receiver is removed here to match its registration in onResume, so hidden
        // screens get no UI updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        // Tells the rest of the app that this screen is in the background; onResume sets it back
        // to "MAIN".
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter mes = new IntentFilter("custom-event-updateinfo");
        mes.addAction("custom-event-endprogress");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, mes);
        // A progress dialog from before the pause is handed to AppUI, which keeps or replaces it.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        // Redraws the switch and counters from the shared static state, which may have changed
        // while the screen was hidden.
        setCurrState();
        app.setCurrentScreen("MAIN");
        app.setScreenForServer("MAIN");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GPS_SETTINGS_RETURN:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Like most click handlers below, this opens the target screen and finishes this one, so the
     * main screen is rebuilt through onCreate when it is shown again.
     */
    public void onClickPlaceAt(View view) {
        final Intent serverIntent = new Intent(this, place_at_activity.class);
        startActivity(serverIntent);
        finish();
    }

    /**
     * "updateinfo" only redraws the screen. "endprogress" also marks the UI as foreground, shows
     * any pending error and, if a switch request is pending, resyncs the switch and re-arms
     * sending.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Этот метод будет выполняться при получении интента
            // с помощью `sendBroadcast`
            String intentAction = intent.getAction();
            Log.d(LOG_TAG, "MsgReceiver: " + intentAction);
            if ("custom-event-updateinfo".equals(intentAction)) {
                setCurrState();
            } else if ("custom-event-endprogress".equals(intentAction)) {
                AppUI.uiIsBackground = false;
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(MainActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
                // A cleared flag here means a switch request has just finished. Example: the
                // driver goes offline and the server refuses. parse() has set ONLINE again,
                // setCurrState checks the switch, the listener sees the cleared flag and sends
                // nothing, and sending is then re-armed.
                if (!MyApplication.isSendDrvState) {
                    setCurrState();
                    MyApplication.isSendDrvState = true;
                }
            }
            // The dialog stays up while AppUI reports the UI as in the background.
            if (progressDlg != null && !AppUI.uiIsBackground) {
                progressDlg.dismiss();
            }
        }
    };

    /**
     * The request is sent only after the "Да" button is pressed; any button closes the dialog.
     */
    public void confirmRequest(String msg, final String jsonUri, final JsonParser jsonParser) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // положительная кнопка
                    case DialogInterface.BUTTON_POSITIVE:
                        progressDlg = AppUI.loadJson(MainActivity.this, jsonUri, jsonParser);
                        break;
                }
                dialog.cancel();
            }
        };

        AppUI.showMsgBox(MainActivity.this, "Подтверждение", msg, "Да", "Нет", listener);
    }

    public void onClickLocationByGPS(View view) {
        // A GPS position is accepted if the last GPS fix is younger than MyService.GPS_DELAY ms,
        // or if GPS is on with at least 3 satellites or an NMEA fix. A locGpsTime of 0 means no
        // fix yet, so only the second test can pass.
        if ((MyService.locGpsTime > 0 && Math.abs(System.currentTimeMillis() - MyService.locGpsTime) < MyService.GPS_DELAY) || (MyService.locIsGpsEnabled && (MyApplication.satelliteCnt >= 3 || MyApplication.isNmeaFix))) {
            latitude = MyService.locGpsLat;
            longitude = MyService.locGpsLon;
            // The coordinates are copied into fields first, so the URI uses the values that were
            // read when the button was pressed.
            confirmRequest("Зафиксировать Ваше местоположение по текущим координатам GPS?", "http://" + hostName + "/location.setPlace.php?h=" + sessionName + "&lat=" + latitude + "&lng=" + longitude + "&t=g",
                    new JsonParser(getApplication(), true, "Ваше местоположение зафиксированно.", "custom-event-endprogress"));
        } else {
            AppUI.showMsgBox(MainActivity.this, "Предупреждение", "Ваш датчик GPS показывает неверные данные. Повторите попытку позже и убедитесь, что GPS включен!", "OK", "", null);
        }
    }

    public void onClickPathLength(View view) {
        final Intent serverIntent = new Intent(this, path_length_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickUnlimited(View view) {
        final Intent serverIntent = new Intent(this, unlimited_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickAllIsMine(View view) {
        final Intent serverIntent = new Intent(this, all_is_mine_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickMessages(View view) {
        // The message counter is cleared before the list opens, so the button label drops its
        // count on return. onClickApplications and onClickNews do the same for their counters.
        MyApplication.currMsgCnt = 0;
        final Intent serverIntent = new Intent(this, messages_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickApplications(View view) {
        MyApplication.currOrdCnt = 0;
        final Intent serverIntent = new Intent(this, applications_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickBuyAndSell(View view) {
        final Intent serverIntent = new Intent(this, buy_and_sell_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickMapTerminals(View view) {
        final Intent serverIntent = new Intent(this, map_terminals_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickInformation(View view) {
        final Intent serverIntent = new Intent(this, activity_option.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickBalance(View view) {
        final Intent serverIntent = new Intent(this, information_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickJournalOfApplications(View view) {
        final Intent serverIntent = new Intent(this, journal_of_applications_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickAreaClosure(View view) {
        final Intent serverIntent = new Intent(this, area_closure_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickSettings(View view) {
        Intent serverIntent = new Intent(this, settings_activity.class);
        // "from_whence" tells the settings screen that it was opened from the main screen.
        serverIntent.putExtra("from_whence", "main");
        startActivity(serverIntent);
        finish();
    }

    public void onClickNews(View view) {
        MyApplication.currNewsCnt = 0;
        final Intent serverIntent = new Intent(this, news_activity.class);
        startActivity(serverIntent);
        finish();
    }

    public void onClickExit(View view) {
        // Exit first asks for confirmation, then reports offline with exit=1. When the reply is
        // parsed, the end-of-progress broadcast is sent, the service is stopped, and the start
        // screen is opened with CLEAR_TOP and an "Exit" extra before this screen finishes.
        confirmRequest("Выйти из приложения?", "http://" + hostName + "/account.setParam.php?h=" + sessionName + "&online=0&exit=1",
                new JsonParser(getApplication(), false, "Сеанс связи с сервером завершен.", "") {
                    public JSONObject parse(String s) {
                        JSONObject jsonResult = super.parse(s);
                        MyApplication.alertError = errorMsg;
                        sendLocalBroadcast(new Intent("custom-event-endprogress"));
                        MainActivity.this.stopService(new Intent(MainActivity.this, MyService.class));
                        Intent startMain = new Intent(MainActivity.this, start_app_activity.class);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startMain.putExtra("Exit", true);
                        MainActivity.this.startActivity(startMain);
                        MainActivity.this.finish();
                        return jsonResult;
                    }
                });
    }

    public void onClickThreeZeros(View view) {
        confirmRequest("Включить режим тревоги?", "http://" + hostName + "/account.setParam.php?h=" + sessionName + "&alarm=1",
                new JsonParser(getApplication(), true, "Тревожное сообщение передано.", "custom-event-endprogress"));
    }

    @Override
    public void onBackPressed() {
        // The back button does not simply close the screen; it goes through the same confirmed
        // exit as the exit button.
        onClickExit(null);
    }

    public void showSettingsAlert() {
        AppUI.showMsgBox(MainActivity.this, "Настройки GPS", "Для работы приложения обязательно должна быть включена GPS. Включить?", "Да", "Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // положительная кнопка
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back under GPS_SETTINGS_RETURN, which onActivityResult
                        // ignores; GPS is checked again only in the next onCreate.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_SETTINGS_RETURN);
                        break;
                }
                dialog.cancel();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu inflated in onCreateOptionsMenu from being shown.
        return false;
    }

    @Override
    public void onDestroy() {
        // Unregistering can throw if the receiver is no longer registered; the error is logged and
        // shutdown goes on.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "finishReceiver Exception");
        }
        super.onDestroy();
    }

    public void onClickPredClaim(View view) {
        final Intent serverIntent = new Intent(this, order_list_to_home.class);
        startActivity(serverIntent);
        finish();
    }

    /**
     * Copies the shared static state onto the widgets. A count of 0 or less shows the plain label,
     * and a positive count uses the formatted string that contains it.
     */
    public void setCurrState() {
        Log.d(LOG_TAG, "setCurrState online:" + MyApplication.drvStateOnline + " news:" + MyApplication.currNewsCnt);
        // A switch that already shows the state calls no listener, so nothing is left to skip.
        if (switch2.isChecked() == (MyApplication.drvStateOnline == MyApplication.DRV_ONLINE))
            MyApplication.isSendDrvState = true;
        switch2.setChecked(MyApplication.drvStateOnline == MyApplication.DRV_ONLINE);
        if (MyApplication.drvStateOnline == MyApplication.DRV_ONLINE) {
            tvwDrvOnline.setText("на линии");
        } else {
            tvwDrvOnline.setText("не работаю");
        }
        if (MyApplication.currNewsCnt > 0) {
            btnNews.setText(getString(R.string.news_cnt, MyApplication.currNewsCnt));
        } else {
            btnNews.setText("Объявления");
        }
        if (MyApplication.currOrdCnt > 0) {
            btnOrder.setText(getString(R.string.orders_cnt, MyApplication.currOrdCnt));
        } else {
            btnOrder.setText("Заявки");
        }
        if (MyApplication.currMsgCnt > 0) {
            btnMessage.setText(getString(R.string.messages_cnt, MyApplication.currMsgCnt));
        } else {
            btnMessage.setText("Сообщения");
        }
        // The GPS label gets the satellite suffix built by MyApplication.getSatelliteInfo.
        btnGps.setText(getString(R.string.place_by_gps, app.getSatelliteInfo()));
        btnBalance.setText(MyApplication.currBalance);
    }

}
