/*
 * Shows the order history as a list of text rows. On creation it requests order.hist_stat.php for
 * the session, and the parser turns each entry of the "items" array into one row. The parser gets
 * the action name "custom-event-endprogress", which mMessageReceiver handles by showing a stored
 * error and dismissing the progress dialog. The local receiver is active only between onResume and
 * onPause, and the "finishActivity" receiver stays registered from onCreate to onDestroy.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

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

public class journal_of_applications_activity extends Activity {

    /**
     * Rows shown by adpClaim; the parser clears and refills this list, then notifies the adapter.
     */
    ArrayList<String> items = new ArrayList<>();
    StringArrayAdapter adpClaim;
    RecyclerView rvClaim;
    private ProgressDialog progressDlg;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Нет заголовка
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) this.getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_journal_of_applications);

        // Регистрация приемника команды закрытия
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        adpClaim = new StringArrayAdapter(items, null, true, false);
        rvClaim = (RecyclerView) findViewById(R.id.rvClaim);
        rvClaim.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvClaim.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drDevider = ContextCompat.getDrawable(this, R.drawable.divider);
        if (drDevider != null) {
            dividerItemDecoration.setDrawable(drDevider);
        }
        rvClaim.addItemDecoration(dividerItemDecoration);
        rvClaim.setAdapter(adpClaim);

        // The session name from MyService is passed as h; this request has no extra parameters.
        progressDlg = AppUI.loadJson(this, "http://" + MyService.hostName + "/order.hist_stat.php?h=" + MyService.sessionName, new JsonParser(getApplication(),false, "", "custom-event-endprogress") {
            @Override
            public JSONObject parse(String jsonString) {
                JSONObject jsonAnswer = super.parse(jsonString);
                JSONArray jArray;

                // Stores the error for the receiver; a non-empty error ends parsing and keeps the
                // previous rows.
                MyApplication.alertError = errorMsg;

                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    return jsonAnswer;
                }

                // If the answer has no items array, the list stays as it was.
                jArray = jsonAnswer.optJSONArray("items");

                if (jArray == null)
                    return jsonAnswer;

                items.clear();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObjItem = jArray.optJSONObject(i);

                    // Only the "t" field becomes row text; for example, {"t":"Order 5"} shows
                    // "Order 5", and other fields are ignored.
                    String item = jsonObjItem.optString("t");
                    items.add(item);
                }
                adpClaim.notifyDataSetChanged();

                return jsonAnswer;
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Closes the screen on an in-app "finishActivity" broadcast; it is not exported, so other apps
     * cannot send it.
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
            // Throws if the receiver is not registered, so the error is printed and destruction
            // continues.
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

            // When loading ends, the background flag is cleared and any error is shown; the list
            // itself was already refreshed by the parser.
            if ("custom-event-endprogress".equals(action)) {
                AppUI.uiIsBackground = false;
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(journal_of_applications_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
            }

            // For either action, the dialog is dismissed only when the UI is not marked as in
            // background.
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
        // Unsubscribes while paused, so events sent in that time are missed.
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

        // Keeps whatever dialog AppUI.checkProgressDlg returns for the current one.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("JOUR");
    }

}
