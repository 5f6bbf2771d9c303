/*
 * Lets the user pick a radius from 1 to 5 with toggle buttons and keeps that choice in step with
 * the server. onCreate checks the button for the locally stored path_length, then loadPathLength
 * asks account.getInfo.php for path_len and converts it to whole units. A tap sends the button's
 * tag to account.setParam.php; on a reply without error the value is saved to preferences, the
 * buttons are updated, and the screen returns to MainActivity. Both requests go through
 * AppUI.loadJson with a parser given the custom-event-endprogress action. mMessageReceiver,
 * registered only between onResume and onPause, handles that action by showing any pending error,
 * refreshing the buttons and dismissing the progress dialog.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class path_length_activity extends Activity {
    final String LOG_TAG = "MAIAMI PATHLEN";
    /**
     * Largest selectable radius, and the fallback whenever a stored or received value falls
     * outside 1 to MAX_PATHLEN.
     */
    final int MAX_PATHLEN = 5;

    SharedPreferences sp;
    String hostName, sessionName;

    int pathLen = MAX_PATHLEN;
    /**
     * Index 0 is a placeholder so that button i sits at index i; loops run from 1 to MAX_PATHLEN.
     */
    int[] idBtnPathLen = new int[] { 0, R.id.btnKm1, R.id.btnKm2, R.id.btnKm3, R.id.btnKm4, R.id.btnKm5 };

    private ProgressDialog progressDlg;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = ((MyApplication) getApplication());
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_path_length);
        sp = PreferenceManager.
                getDefaultSharedPreferences(this);
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");
        // A stored 0 or 7 is replaced by 5 before the buttons are set.
        pathLen = sp.getInt("path_length", MAX_PATHLEN);
        if (pathLen <= 0 || pathLen > MAX_PATHLEN) {
            pathLen = MAX_PATHLEN;
        }

        for (int i = 1; i <= MAX_PATHLEN; i++) {
            ToggleButton curBtn = (ToggleButton) findViewById(idBtnPathLen[i]);
            if (null != curBtn) {
                curBtn.setChecked(i == pathLen);
                // The tag holds the button's radius; onClickPathLength reads it back as an int.
                curBtn.setTag(i);
            }
        }

        loadPathLength();
    }

    /**
     * Checks only the button that matches pathLen and unchecks the rest, so the toggles act as a
     * single choice.
     */
    public void setCurrState() {
        for (int i = 1; i <= MAX_PATHLEN; i++) {
            ToggleButton curBtn = (ToggleButton) findViewById(idBtnPathLen[i]);
            if (null != curBtn) {
                curBtn.setChecked(i == pathLen);
            }
        }
    }

    private void loadPathLength() {
        String url = "http://" + hostName +
                "/account.getInfo.php?" + "h=" + sessionName + "&key=path_len";

        progressDlg = AppUI.loadJson(this, url,
                new JsonParser(getApplication(), false, "",
                        "custom-event-endprogress") {
                    public JSONObject parse(String content) {
                        JSONObject jobj = super.parse(content);

                        if (TextUtils.isEmpty(errorMsg)) {
                            // path_len is divided by 1000 with integer division: 2500 gives 2, and
                            // a missing key gives 5000, so 5. The buttons are not touched here;
                            // the receiver's setCurrState shows the new value.
                            pathLen = jobj.optInt("path_len", MAX_PATHLEN * 1000) / 1000;
                            if (pathLen < 1 || pathLen > MAX_PATHLEN) {
                                pathLen = MAX_PATHLEN;
                            }
                        }

                        return jobj;
                    }
                });
    }

    public void onClickPathLength(View view) {
        // Unboxes the Integer tag set in onCreate, so it holds 1 to 5.
        final int selectedPathLen = (int) view.getTag();

        // запрос на сервер
        String url = "http://" + hostName +
                "/account.setParam.php?" + "h=" + sessionName + "&radius=" + selectedPathLen;

        progressDlg = AppUI.loadJson(this, url,
                new JsonParser(getApplication(), true,
                        "Радиус установлен.", "custom-event-endprogress") {
                    public JSONObject parse(String content) {
                        JSONObject jobj = super.parse(content);

                        // Only a reply without error changes anything; otherwise pathLen and the
                        // stored preference keep their old values.
                        if (TextUtils.isEmpty(errorMsg)) {
                            // запоминаем в настройках
                            pathLen = selectedPathLen;

                            SharedPreferences.Editor ed = sp.edit();
                            ed.putInt("path_length", pathLen);
                            ed.apply();

                            setCurrState();
                            onBackPressed();
                        }

                        return jobj;
                    }
                });
    }

    public void onBackPressed() {
        Intent serviceIntent = new Intent(this, MainActivity.class);
        startActivity(serviceIntent);
        finish();
    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();

        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register to receive progress messages
        IntentFilter intentFilter = new IntentFilter("custom-event-updateinfo");
        intentFilter.addAction("custom-event-endprogress");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                intentFilter);

        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        setCurrState();

        app.setScreenForServer("PATHLEN");
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "MsgReceiver: " + action);

            if ("custom-event-endprogress".equals(action)) {
                // Cleared before the check below, so this action always dismisses the dialog.
                AppUI.uiIsBackground = false;

                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(path_length_activity.this, "Ошибка",
                            MyApplication.getAlertError(), "OK", "", null);
                }

                // Обновление состояния кнопок
                setCurrState();
            }

            // Runs for either action, so an updateinfo broadcast also closes the dialog unless the
            // UI is marked as in the background.
            if (path_length_activity.this.progressDlg != null && !AppUI.uiIsBackground) {
                path_length_activity.this.progressDlg.dismiss();
            }
        }
    };


}
