/*
 * Shows one screen with a single button that sends a reject request for the order whose id came in
 * the launching intent. The host and session come from default shared preferences. The nested
 * AsyncTask posts a short body, reads the reply as cp1251 text, wraps it in braces and parses it
 * as JSON on the UI thread. A reply whose response field is "1" opens applications_activity and
 * closes this screen; any other reply shows an error dialog and leaves the user here to retry. The
 * screen also closes on a local finishActivity broadcast and reports whether it is visible or in
 * the background to the application object.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

import ru.galtebex.ui.AppUI;

public class pnlty_activity extends Activity {
    String hostName, sessionName, idOrder;
    Button button;
    SharedPreferences prefs;

    /**
     * Closes this screen when the app sends a "finishActivity" broadcast; it is registered in
     * onCreate and removed in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent1) {
            finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // Registered as not exported, so only broadcasts from this app can trigger the finish.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The theme is applied before the layout is inflated so the views pick it up; the cast
        // requires the application class to be MyApplication.
        AppUI.selectTheme(this, ((MyApplication)this.getApplication()).getMyTheme());
        setContentView(R.layout.activity_pnlty);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        hostName = prefs.getString("host", "");
        sessionName = prefs.getString("session", "");
        Intent intent = getIntent();
        idOrder = intent.getStringExtra("idOrder");
        button = (Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phpUrl2 = "http://" + hostName + "/order.reject.php?h=" + sessionName + "&order_id=" + idOrder;
                // A new task is created on each tap because an AsyncTask instance can be executed
                // only once.
                new OrderReject().execute(phpUrl2);
            }
        });
    }

    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; catching it lets
            // super.onDestroy still run.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Paired with onResume: the app is told "BKG" while this screen is hidden and this screen's
     * own code while it is shown.
     */
    protected void onPause() {
        super.onPause();
        ((MyApplication)this.getApplication()).setScreenForServer("BKG");
    }

    protected void onResume() {
        super.onResume();
        ((MyApplication)this.getApplication()).setScreenForServer("PNTLY");
    }

    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    /**
     * Runs one reject request: it shows a progress dialog, posts the body off the UI thread, and
     * then turns the reply into a dialog, a toast or navigation.
     */
    private class OrderReject extends AsyncTask<String, Void, Void> {
        String data = "";
        String content, error, warnMsg, errorMsgCapture;
        String responsel = "";
        ProgressDialog progressDialog = new ProgressDialog(pnlty_activity.this);
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();
            try {
                // URLEncoder leaves "data" unchanged, so the posted body is "&data".
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        protected Void doInBackground(String... urls) {

            BufferedReader reader;
            try {
                URL url =  new URL(urls[0]);
                URLConnection conn = url.openConnection();
                // Enabling output makes the HTTP connection send the body, which turns the request
                // into a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write( data );
                wr.flush();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The server body is expected to hold JSON members without outer braces; for
                // example "response":"1" becomes {"response":"1"}.
                content = "{" + sb.toString() + "}";
            } catch (MalformedURLException e) {
                // Setting error makes onPostExecute show the connection toast and skip all
                // parsing.
                error = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (NullPointerException e){
                error = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
            if (error != null) {
                Toast t = Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                t.show();
            } else {
                if (content == null) {
                    // This fallback makes the first parse below yield a message even when no body
                    // was read.
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }
                JSONObject json3;
                try {
                    json3 = new JSONObject(content);
                    // If there is no Error object, the exception leaves errorMsgCapture null.
                    JSONObject jsonError = json3.getJSONObject("Error");
                    errorMsgCapture = jsonError.getString("msg");
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The reply is parsed a second time, so a missing Error object does not stop
                    // response from being read. Because response is assigned before warn, a reply
                    // without warn still keeps responsel.
                    json3 = new JSONObject(content);
                    responsel = json3.getString("response");
                    warnMsg = json3.getString("warn");
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                // Only "1" counts as success and overrides any Error message. Any other value,
                // including the initial "" left by a parse failure, falls back to a generic
                // message.
                if (responsel.equals("1")) {
                    errorMsgCapture = null;
                } else if (errorMsgCapture == null) {
                    errorMsgCapture = "Что-то пошло не так. Повторите попытку!";
                }
                if (errorMsgCapture != null) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(pnlty_activity.this);
                    adb.setTitle("Ошибка!");
                    adb.setMessage(errorMsgCapture);
                    adb.setNegativeButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    adb.show();
                } else {
                    if (warnMsg != null){
                        Toast t = Toast.makeText(getApplicationContext(), warnMsg, Toast.LENGTH_SHORT);
                        t.show();
                    }
                    Intent intent = new Intent(pnlty_activity.this, applications_activity.class);
                    startActivity(intent);
                    // Finishing keeps this screen off the back stack after a successful reject.
                    finish();
                }
            }
        }
    }
}
