/*
 * Lists entries fetched from the server and activates the one the user confirms. onCreate reads
 * host and session from the default preferences and starts AllList. AllList fills the parallel
 * rows and title lists and wires the item click. A confirmed click starts AllSet with the chosen
 * id, and its result dialog returns to MainActivity. Both tasks post to the server, wrap the reply
 * in braces, and treat a top-level Error object as failure; a finishActivity broadcast closes the
 * screen at any time.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galtebex.ui.AppUI;

public class all_is_mine_activity extends Activity {
    MyApplication app;
    SharedPreferences	sp;
    /**
     * Read once in onCreate; the item click handler reuses them to build the activation URL.
     */
    String hostName, sessionName;
    ListView lvAll;
    /**
     * rows holds item ids and title the matching titles at the same index, so one list position
     * selects both; entries are only ever added.
     */
    ArrayList<String> rows = new ArrayList<String>();
    ArrayList<String> title = new ArrayList<String>();

    /**
     * Closes this screen whenever the app sends the finishActivity broadcast.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());
        setContentView(R.layout.activity_all_is_mine);
        // Not exported, so only broadcasts from this app arrive; onDestroy unregisters it.
        ContextCompat.registerReceiver(this,finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        lvAll = (ListView) findViewById(R.id.lvAll);

        hostName = sp.getString("host", "");
        sessionName   = sp.getString("session", "");
        // The session value goes into the query without URL encoding.
        String allListUrl = "http://" + hostName + "/all.list.php?h="+sessionName;
        // Loading starts as soon as the screen is created; the result is handled in
        // AllList.onPostExecute on the main thread.
        new AllList().execute(allListUrl);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(all_is_mine_activity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a failure is only logged and super.onDestroy still runs.
        try{
            unregisterReceiver(finishReceiver);
        } catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).setScreenForServer("ALLMY");
    }

    /**
     * Fetches the entry list. It shows a progress dialog, posts a small body and reads the reply
     * on a background thread. In onPostExecute it fills rows, title and the list view, or shows
     * the server's error.
     */
    private class AllList extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(all_is_mine_activity.this);
        /**
         * Request body, built in onPreExecute as "&data".
         */
        String data = "";

        /**
         * content holds the wrapped reply, error the exception message of a failed request, and
         * errorMsg the server's Error.msg text.
         */
        String content;
        String error;
        String errorMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            try {
                data += "&" + URLEncoder.encode("data", "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {

            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                // setDoOutput(true) makes the HTTP connection send a POST that carries data,
                // although the parameters already sit in the query string.
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(data);
                writer.flush();

                // Создает поток для получения ответа от сервера
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "cp1251"));

                StringBuilder stringBuilder = new StringBuilder();
                String line = null;


                // Прочитать строки в StringBuilder
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line keeps a line separator; JSON parsing treats it as whitespace.
                    stringBuilder.append(line).append(System.getProperty("line.separator"));
                }

                // Обработка данных
                content = "{" + stringBuilder.toString() + "}";


            } catch (MalformedURLException e) {
                // Each of these failures sets error, which shows as a connection toast. If the
                // exception has no message, error stays null and content is null, so the generic
                // fallback below applies.
                error = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (NullPointerException e) {
                error = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void ver) {
            super.onPostExecute(ver);
            // A screen closed meanwhile has no window left for its dialogs.
            if (isFinishing() || isDestroyed()) return;
            progressDialog.dismiss();

            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
            } else {
                // The fallback is shaped as an Error object, so the next step sets errorMsg and
                // the error dialog shows it.
                if (content == null) content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";

                try {
                    // A reply without Error throws JSONException here, which leaves errorMsg null;
                    // that null is what marks success.
                    JSONObject json = new JSONObject(content).getJSONObject("Error");
                    errorMsg = json.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(content);
                    JSONObject json2 = json.getJSONObject("response");
                    JSONArray json3 =  json2.getJSONArray("items");
                    // Each item must have id and title; if one lacks either, the exception ends
                    // the loop and keeps the items added before it.
                    for(int c=0;c<json3.length();c++) {
                        JSONObject json4 = json3.getJSONObject(c);
                        rows.add(json4.getString("id"));
                        title.add(json4.getString("title"));
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                // With no Error the list is shown even when response or items are missing, in
                // which case it is empty.
                if (errorMsg == null){
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(all_is_mine_activity.this, android.R.layout.simple_list_item_1, title);
                    lvAll.setAdapter(adapter);

                    lvAll.setOnItemClickListener((parent, itemClicked, position, id) -> {
                        // position indexes both lists, which were filled together.
                        final String allisId     = rows.get(position);
                        final String allisTitle  = title.get(position);
                        AlertDialog.Builder adb = new AlertDialog.Builder(all_is_mine_activity.this);
                        adb.setTitle("Внимание!");
                        adb.setMessage("Включить всё моё '" + allisTitle + "'?");
                        adb.setPositiveButton("Да", (dialog, which) -> {
                            dialog.cancel();
                            // The chosen id is appended without encoding; AllSet sends the
                            // activation request.
                            String urlMy  = "http://" + hostName + "/all.set.php?h="+sessionName+"&all_id="+allisId;
                            new AllSet().execute(urlMy);
                        });
                        adb.setNegativeButton("Нет",(dialog, which) -> dialog.cancel());
                        adb.show();
                    });
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(all_is_mine_activity.this);
                    adb.setTitle("Внимание!");
                    adb.setMessage(errorMsg);
                    // Acknowledging the error returns to MainActivity; errorMsg is cleared before
                    // that.
                    adb.setNegativeButton("Ок",(dialog, which) -> {
                        errorMsg = null;
                        dialog.cancel();
                        Intent intent = new Intent(all_is_mine_activity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    });
                    adb.show();

                }
            }

        }
    }

    /**
     * Activates one entry. It uses the same request and parsing steps as AllList but reads
     * response.warn. Except after a connection failure, which only shows a toast, it ends with a
     * dialog whose OK returns to MainActivity.
     */
    private class AllSet extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(all_is_mine_activity.this);
        String data = "";

        String content;
        String error;
        String errorMsg;
        /**
         * Extra text from response.warn, appended to the success message.
         */
        String warn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            try {
                data += "&" + URLEncoder.encode("data", "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {

            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(data);
                writer.flush();

                // Создает поток для получения ответа от сервера
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "cp1251"));

                StringBuilder stringBuilder = new StringBuilder();
                String line = null;


                // Прочитать строки в StringBuilder
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append(System.getProperty("line.separator"));
                }

                // Обработка данных
                content = "{" + stringBuilder.toString() + "}";


            } catch (MalformedURLException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (NullPointerException e) {
                error = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void ver) {
            super.onPostExecute(ver);
            // A screen closed meanwhile has no window left for its dialogs.
            if (isFinishing() || isDestroyed()) return;
            progressDialog.dismiss();

            // A connection failure only shows a toast and stays on this screen, so the user can
            // pick an entry again.
            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
            } else {
                if (content == null) content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";

                try {
                    JSONObject json = new JSONObject(content).getJSONObject("Error");
                    errorMsg = json.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(content);
                    JSONObject json2 = json.getJSONObject("response");
                    // getString throws when warn is absent; the catch then leaves warn null, which
                    // is handled just below.
                    warn = json2.getString("warn");
                } catch (JSONException e){
                    e.printStackTrace();
                }

                // Keeps the success message from ending in the word null.
                if (warn == null) warn = "";

                // Both branches lead back to MainActivity and differ only in their message.
                if (errorMsg == null) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(all_is_mine_activity.this);
                    adb.setTitle("Внимание!");
                    adb.setMessage("Всё моё успешно активировано! "+warn);
                    adb.setNegativeButton("Ок",(dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(all_is_mine_activity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    });
                    adb.show();

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(all_is_mine_activity.this);
                    adb.setTitle("Внимание!");
                    adb.setMessage(errorMsg);
                    adb.setNegativeButton("Ок",(dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(all_is_mine_activity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    });
                    adb.show();
                }
            }

        }
    }
}
