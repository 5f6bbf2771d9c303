/*
 * Shows the account screen. On creation it requests account info for the session, and the parser
 * fills the balance, online, tariff and company views and stores balance values in static
 * MyApplication fields. The parser is built with the action name "custom-event-endprogress".
 * mMessageReceiver handles that same action: it shows any stored error, redraws the no-cash label
 * through refreshInfo and dismisses the progress dialog. The local receiver is registered only
 * from onResume to onPause, while the "finishActivity" receiver stays registered from onCreate to
 * onDestroy. The buttons and the back key each leave by starting another activity and finishing
 * this one.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galtebex.adapter.StringArrayAdapter;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class information_activity extends Activity {

    TextView tvBalance;
    TextView tvOnline;
    TextView tvTariff;
    TextView tvNoCashBalance;
    RecyclerView rvInfo;
    /**
     * Backing list owned by adpInfo; the parser replaces its contents, so the adapter must be
     * notified after each refill.
     */
    ArrayList<String> items = new ArrayList<>();
    StringArrayAdapter adpInfo;
    MyApplication app;
    /**
     * Set from AppUI.loadJson, replaced in onResume and dismissed by mMessageReceiver once loading
     * ends.
     */
    private ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());
        // requestWindowFeature has to run before setContentView, or Android rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Нет заголовка
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) this.getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_information);

        // Регистрация приемника команды закрытия
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        String verName = "Версия программы: ";
        PackageInfo piApp = null;
        PackageManager pm = getPackageManager();
        // If the package lookup fails, the label keeps only its prefix and shows no version
        // number.
        try {
            piApp = pm.getPackageInfo(getPackageName(), 0);
            if (piApp != null)
                verName += piApp.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = (TextView) findViewById(R.id.tvVersion);
        tv.setText(verName);

        tvBalance = (TextView) findViewById(R.id.tvBalance);
        tvNoCashBalance = (TextView) findViewById(R.id.tvNoCashBalance);
        tvOnline = (TextView) findViewById(R.id.tvOnline);
        tvTariff = (TextView) findViewById(R.id.tvTariff);

        adpInfo = new StringArrayAdapter(items, null);
        rvInfo = (RecyclerView) findViewById(R.id.rvInfo);
        rvInfo.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvInfo.getContext(), DividerItemDecoration.VERTICAL);
        // The custom divider is applied only when the drawable resolves; otherwise the decoration
        // keeps its default divider.
        Drawable drDevider = ContextCompat.getDrawable(this, R.drawable.divider);
        if (drDevider != null) {
            dividerItemDecoration.setDrawable(drDevider);
        }
        rvInfo.addItemDecoration(dividerItemDecoration);
        rvInfo.setAdapter(adpInfo);

        // The URL carries the session from MyService as h, plus fields=company so that the answer
        // includes the company array read below.
        progressDlg = AppUI.loadJson(this, "http://" + MyService.hostName + "/account.getInfo.php?h=" + MyService.sessionName + "&fields=company", new JsonParser(getApplication(),false, "", "custom-event-endprogress") {
            @Override
            public JSONObject parse(String jsonString) {
                JSONObject jsonAnswer = super.parse(jsonString);
                JSONArray jArray;

                // The base parser's error text is copied into the shared alertError for the
                // receiver to show later; a non-empty error stops parsing and leaves every view
                // unchanged.
                MyApplication.alertError = errorMsg;

                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    return jsonAnswer;
                }

                // Missing keys fall back to 0, so rent is false unless the server sends exactly 1.
                MyApplication.isRent = (jsonAnswer.optInt("is_rent", 0) == 1);
                MyApplication.currNoCashBalance = jsonAnswer.optInt("nocash_balance", 0);
                MyApplication.currBalance = jsonAnswer.optString("balance");

                String lbl = "Баланс: " + MyApplication.currBalance;
                tvBalance.setText(lbl);

                // Only the value 1 counts as online; a missing field or any other number shows the
                // offline text.
                if (jsonAnswer.optInt("online", 0) == 1) {
                    tvOnline.setText("Онлайн: на линии");
                }
                else {
                    tvOnline.setText("Онлайн: не на линии");
                }

                // An empty or missing tariff clears the label instead of showing the bare prefix.
                String tarif = jsonAnswer.optString("tariff", "");
                if (!TextUtils.isEmpty(tarif))
                    tarif = "Тариф: " + tarif;
                tvTariff.setText(tarif);

                // Without a company array, the rows from an earlier load stay on screen.
                jArray = jsonAnswer.optJSONArray("company");
                if (jArray == null)
                    return jsonAnswer;

                items.clear();

                // Each element becomes one row "key: value"; for example,
                // {"key":"Phone","value":"100"} gives "Phone: 100".
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObjItem = jArray.optJSONObject(i);
                    String item = jsonObjItem.optString("key") + ": " + jsonObjItem.optString("value");
                    items.add(item);
                }
                adpInfo.notifyDataSetChanged();

                return jsonAnswer;
            }
        });

    }

    /**
     * Opens the bank card list and finishes this screen, so it is removed from the back stack.
     */
    public void onClickPay(View v) {
        startActivity(new Intent(this, BankCardListActivity.class));
        finish();
    }

    /**
     * Opens the no-cash operations screen and finishes this one, as onClickPay does.
     */
    public void onClickNoCashPay(View v) {
        startActivity(new Intent(this, NoCashOperActivity.class));
        finish();
    }

    /**
     * Back leads explicitly to MainActivity instead of to whatever activity lies underneath.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Lets an in-app "finishActivity" broadcast close this screen; it is registered as not
     * exported, so other apps cannot deliver it.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is only
            // printed and onDestroy still completes.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    // Обработчик локальных сообщений
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When loading ends, the background flag is cleared, any stored error is shown in a
            // dialog, and the no-cash label is redrawn from the value the parser saved.
            if ("custom-event-endprogress".equals(action)) {
                AppUI.uiIsBackground = false;
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(information_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
                refreshInfo();
            }

            // For both registered actions, including "custom-event-updateinfo", the dialog is
            // dismissed unless the UI is marked as in background; a failing dismiss is only
            // logged.
            if (progressDlg != null) {
                if (!AppUI.uiIsBackground) {
                    try {
                        progressDlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // Используется при приостановке Activity: снимаем подписку на локальное оповещение
    @Override
    protected void onPause() {
        // Broadcasts sent while the screen is paused are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    // Используется при возобновлении Activity: устанавливаем подписку на локальное оповещение
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter("custom-event-updateinfo");
        iFilter.addAction("custom-event-endprogress");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);

        // Passes the current dialog to AppUI.checkProgressDlg and keeps whatever it returns.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("INFO");
    }

    /**
     * Formats the stored no-cash balance; for example, 150 gives "Безнал: 150p.". It runs after
     * each load ends.
     */
    public void refreshInfo() {
        String lbl = String.format("Безнал: %sp.", MyApplication.currNoCashBalance);
        tvNoCashBalance.setText(lbl);
    }

}
