/*
 * Shows news entries in a RecyclerView, each entry an HTML string with the date above the title.
 * onCreate starts the download through AppUI.loadJson with a JsonParser subclass. Its parse
 * refills items, refreshes the adapter and stores any server error in MyApplication.alertError.
 * The action name "custom-event-endprogress" given to JsonParser is the one mMessageReceiver
 * listens for; that receiver shows the stored error and dismisses the progress dialog. The local
 * receiver is registered only between onResume and onPause.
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
import android.view.WindowManager;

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

public class news_activity extends Activity {
    MyApplication app;

    RecyclerView rvNews;
    ArrayList<String> items = new ArrayList<>();
    StringArrayAdapter adpNews;
    private ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (MyApplication) getApplication();

        String theme = app.getMyTheme();
        AppUI.selectTheme(this, theme);
        setContentView(R.layout.activity_news);
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The adapter shares the items list, so the parser changes that list in place and then
        // calls notifyDataSetChanged.
        adpNews = new StringArrayAdapter(items, null, true, true);

        rvNews = (RecyclerView) findViewById(R.id.rvNews);
        // use a linear layout manager
        rvNews.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvNews.getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.divider);
        if (drawable != null)
            dividerItemDecoration.setDrawable(drawable);
        rvNews.addItemDecoration(dividerItemDecoration);
        rvNews.setAdapter(adpNews);

        // Host and session are read from MyService static fields, not from preferences.
        String url = "http://" + MyService.hostName + "/news.php?h=" + MyService.sessionName;
        progressDlg = AppUI.loadJson(this, url, new JsonParser(this.getApplication(), false, "", "custom-event-endprogress"){
            @Override
            public JSONObject parse(String jsonString) {
                JSONObject Jobject = super.parse(jsonString);
                // Stored even when empty, so an error from an earlier load does not carry into the
                // check in mMessageReceiver.
                MyApplication.alertError = this.errorMsg;
                if(!TextUtils.isEmpty(errorMsg)) return Jobject;

                JSONArray jar = Jobject.optJSONArray("items");
                if( jar == null ) return Jobject;

                // Cleared only after an error-free reply that has an items array, so a failed load
                // keeps the previous list.
                items.clear();
                for(int i=0; i<jar.length(); i++) {
                    JSONObject jobject =  jar.optJSONObject(i);
                    // Entries with a non-zero "new" get a bold red date; for example date "D",
                    // title "T" and new 1 give "<b><font color='red'>D</font></b><br>T", while new
                    // 0 gives "D<br>T".
                    String msg = jobject.optInt("new", 0) != 0 ? "<b><font color='red'>" + jobject.optString("date") + "</font></b><br>" + jobject.optString("title") :
                            jobject.optString("date") + "<br>" + jobject.optString("title");
                    items.add(msg);
                }
                adpNews.notifyDataSetChanged();
                return Jobject;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Always returns to MainActivity without calling super, so the finish below is what closes
        // this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void onDestroy(){
        try {
            unregisterReceiver(finishReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("custom-event-updateinfo");
        filter.addAction("custom-event-endprogress");
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), filter);

        // The dialog reference is refreshed through AppUI.checkProgressDlg on every resume.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("NEWS");
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the end-of-progress action clears uiIsBackground and shows a stored error;
            // custom-event-updateinfo goes straight to the dismiss check.
            if("custom-event-endprogress".equals(intent.getAction())) {
                AppUI.uiIsBackground = false;

                if (!TextUtils.isEmpty(MyApplication.alertError))
                    AppUI.showMsgBox(news_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
            }
            // закрываем ProgressDialog, если он отображен
            if (progressDlg != null && !AppUI.uiIsBackground) {
                // Dismisses only when a dialog exists and uiIsBackground is false; an exception
                // from dismiss is logged, not rethrown.
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
