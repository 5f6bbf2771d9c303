/*
 * Shows a terminals page in a WebView for the coordinates MyService holds when the screen is
 * created. A progress bar is visible while each page loads. Any load error returns the user to
 * MainActivity. Apart from the "finishActivity" receiver, it listens to no broadcasts and only
 * reports its screen state through MyApplication on pause and resume.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import ru.galtebex.ui.AppUI;

public class map_terminals_activity extends Activity {
    /**
     * Closes the screen on an in-app "finishActivity" broadcast; it is registered in onCreate and
     * removed in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    MyApplication app;
    String hostName;
    String sessionName;
    SharedPreferences sp;
    WebView webView;
    double latitude;
    double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Нет заголовка
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) this.getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_map_terminals);

        // Регистрация приемника команды закрытия
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reads host and session from the default shared preferences, with an empty string when a
        // key is unset.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        webView = (WebView) findViewById(R.id.webTerminals);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        // JavaScript is enabled so that pages loaded here can run their scripts.
        webSettings.setJavaScriptEnabled(true);

        // Coordinates are copied once, so later changes in MyService do not move the page until
        // the screen is created again.
        latitude = MyService.latitude;
        longitude = MyService.longitude;

        final ProgressBar pgbLoadingProgress = (ProgressBar) findViewById(R.id.pgbLoadingProgress);

        // The doubles are concatenated as text; for example, 55.75 and 37.61 give
        // "?lat=55.75&lon=37.61".
        String url = "http://terminals.example/terminal/?lat=" + latitude + "&lon=" + longitude;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(map_terminals_activity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Останавливаем текущую загрузку при переходе по ссылке
                view.stopLoading();
                // Returning false lets the WebView load the link itself rather than hand it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The indeterminate bar appears at the start of each page and is hidden again in
                // onPageFinished.
                pgbLoadingProgress.setVisibility(View.VISIBLE);
                pgbLoadingProgress.setIndeterminate(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pgbLoadingProgress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    // Используется при приостановке Activity: сообщаем серверу об уходе в фон
    @Override
    protected void onPause() {
        super.onPause();
        // Reports "BKG" to the server side whenever the map goes to the background.
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the current screen as "MAPTERMINALS" through MyApplication.
        app.setCurrentScreen("MAPTERMINALS");
    }
}
