/*
 * Shows the users a message thread can be opened with, each row pairing a user name with a message
 * body from the server. onCreate reads the host and session from default preferences and starts
 * UsersGet. When errorMsg is still null, UsersGet's onPostExecute fills usersId and usersName and
 * starts DialogGet, which matches dialog items to those users by user_id and fills the ListView
 * through CustomList. Both tasks share errorMsg, hostName and sessionName with the activity, and
 * DialogGet also relies on lenghtArray and the user lists left by UsersGet. Tapping a row hands
 * that row's user id and name to message_get_activity and closes this screen.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class messages_activity extends Activity {
    MyApplication app;
    SharedPreferences sp;
    String errorMsg;
    String hostName;
    String sessionName;
    int color;
    String nowScreen;
    ListView lvDialog;
    /**
     * Filled by UsersGet in server order; usersId and usersName share indexes, and DialogGet reads
     * them by user index up to lenghtArray.
     */
    ArrayList<String> usersId = new ArrayList<>();
    ArrayList<String> usersName = new ArrayList<>();
    /**
     * Appended by DialogGet and read by list position in the item click handler to pick the id and
     * name sent to message_get_activity.
     */
    ArrayList<String> rowsId = new ArrayList<>();
    ArrayList<String> rowsName = new ArrayList<>();
    /**
     * Number of items in the users response; DialogGet sizes its row arrays and its outer loop
     * with it, so it stays 0 and gives an empty list if the users response had no items array.
     */
    int lenghtArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (MyApplication) getApplication();
        String theme = app.getMyTheme();
        // Text color for list rows, handed to CustomList: black when the light theme is applied,
        // white for any other theme.
        if(AppUI.selectTheme(this, theme) == AppUI.APP_LIGHT_THEME)
            color = Color.parseColor("#000000");
        else
            color = Color.parseColor("#FFFFFF");
        setContentView(R.layout.activity_messages);
        // A "finishActivity" broadcast closes this screen; the receiver is registered as not
        // exported, so other apps cannot deliver it.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Kept so onBackPressed can return to the screen the user came from; null becomes an empty
        // string, which onBackPressed treats like any screen other than ORDERCAPT.
        nowScreen = ((MyApplication) this.getApplication()).getCurrentScreen();
        if (nowScreen == null)
            nowScreen = "";
        lvDialog = (ListView) findViewById(R.id.lvDialog);
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");
        // The session value travels as the h query parameter; DialogGet later builds its URL from
        // the same host and session.
        String url = "http://" + hostName + "/users.get.php?h=" + sessionName;
        new UsersGet().execute(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Goes to the order capture screen when the application reported ORDERCAPT as the current
        // screen, otherwise to MainActivity; finish then removes this screen.
        if("ORDERCAPT".equals(nowScreen)) {
            Intent intent = new Intent(this, order_capture_activity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }


    /**
     * First of the two chained requests: loads the user list and decides whether DialogGet runs.
     */
    private class UsersGet extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(messages_activity.this);
        String data = "";
        String error = null;
        String content;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            try {
                // URLEncoder.encode("data", "UTF-8") returns "data" unchanged, so the POST body is
                // the literal "&data".
                data +=   "&" + URLEncoder.encode("data", "UTF-8") ;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                // Enabling output makes an HTTP connection send the request as a POST with the
                // body written below.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                 wr.write( data );
                 wr.flush();

                // The reply is decoded as windows-1251, and its lines are rejoined with the
                // platform line separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null){
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The reply is wrapped in braces, so the server is expected to send the members of
                // a JSON object, such as "response":{...}, without the outer braces.
                content = "{"+sb.toString()+"}";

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
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // error is non-null only when a caught exception had a message; then a fixed
            // connection-error toast is shown and DialogGet is not started.
            if (error != null) {
                error = "Ошибка соединения с сервером! Повторите попытку!";
                Toast toast = Toast.makeText(getApplicationContext(),
                        error, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Reached when doInBackground caught an exception whose getMessage() was null,
                // leaving error null; the substituted Error object sends the flow to the alert
                // dialog below.
                if(content == null)
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}" ;
                try {
                    // Parsed in two separate try blocks so that a missing Error key, which throws,
                    // does not stop the response items from being read.
                    JSONObject Jobject = new JSONObject(content);
                    JSONObject jobject = Jobject.getJSONObject("Error");
                    errorMsg = jobject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject Jobject = new JSONObject(content);
                    JSONObject jobject =  Jobject.getJSONObject("response");
                    JSONArray array = jobject.getJSONArray("items");
                    // Each item must have both id and name; a missing key throws and ends the
                    // loop, keeping the users added so far.
                    lenghtArray = array.length();
                    for (int i = 0; i< array.length(); i++) {
                        JSONObject report = array.getJSONObject(i);
                        String id = report.getString("id");
                        if(id == null) id = "";
                        String name = report.getString("name");
                        if(name == null) name = "";
                        usersId.add(id);
                        usersName.add(name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog request runs only when no Error.msg was found in the users reply;
                // otherwise the message is shown in an alert.
                if(errorMsg==null) {
                    String url = "http://" + hostName + "/dialog.get.php?h=" + sessionName + "&rev=1";
                    new DialogGet().execute(url);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(messages_activity.this);
                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsg);
                    builder.setNegativeButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }

    }

    /**
     * Second request, started only by UsersGet; it needs usersId, usersName and lenghtArray to be
     * filled already. The rev=1 parameter is passed as is.
     */
    private class DialogGet extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(messages_activity.this);
        String data = "";
        String error = null;
        String content;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста, подождите ...");
            progressDialog.show();

            try {
                data +=   "&" + URLEncoder.encode("data", "UTF-8") ;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write( data );
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null){
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                content = "{"+sb.toString()+"}";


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
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            if (error != null) {
                error = "Ошибка соединения с сервером! Повторите попытку!";
                Toast toast = Toast.makeText(getApplicationContext(),
                        error, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if(content == null)
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}" ;
                try {
                    JSONObject Jobject = new JSONObject(content);
                    JSONObject jobject = Jobject.getJSONObject("Error");
                    errorMsg = jobject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // One-element arrays keep the adapter arguments non-null if the parse below fails
                // before the real arrays are created.
                String[] massBody = new String[1];
                String[] massName = new String[1];
                try {
                    JSONObject Jobject = new JSONObject(content);
                    JSONObject jobject = Jobject.getJSONObject("response");
                    JSONArray array = jobject.getJSONArray("items");
                    massBody = new String[lenghtArray];
                    massName = new String[lenghtArray];
                    // The outer loop runs over users and the inner loop over all dialog items.
                    // Each item whose user_id equals the user's id appends one row id and name,
                    // and massBody[i] ends up holding the body of the last such item. Example:
                    // users [5, 7] with items only for user 5 give massBody ["<body>", "-"].
                    for (int i = 0; i < lenghtArray; i++) {// сообщения по пользователям
                        boolean flg = false;
                        for(int j = 0; j< array.length(); j++) {
                            JSONObject report = array.getJSONObject(j);
                            if( usersId.get(i).equals(report.getString("user_id"))) {
                                flg = true;
                                String body = report.getString("body");
                                if (body == null) body = "";
                                String userId = report.getString("user_id");
                                if (userId == null) userId = "";
                                massBody[i] = body;
                                rowsId.add(userId);
                                rowsName.add(usersName.get(i));
                                massName[i] = usersName.get(i);
                            }
                        }
                        // Users with no matching item still get a row, with "-" as the body.
                        if(!flg) { // после всех сообщений: если почта пустая, добавляем чтоб отобразить
                            massBody[i] = "-";
                            rowsId.add(usersId.get(i));
                            rowsName.add(usersName.get(i));
                            massName[i] = usersName.get(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If either response carried Error.msg, the alert is shown instead of filling the
                // list.
                if(errorMsg==null) {
                    CustomList adapter = new CustomList(messages_activity.this,
                            massBody, massName, color);
                    lvDialog.setAdapter(adapter);
                    lvDialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // position indexes rowsId and rowsName, the lists appended while
                            // matching above.
                            String userId = rowsId.get(position);
                            String userName = rowsName.get(position);
                            Intent intent = new Intent(messages_activity.this, message_get_activity.class);
                            intent.putExtra("userId", userId);
                            intent.putExtra("userName", userName);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(messages_activity.this);
                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsg);
                    builder.setNegativeButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }

    }

    /**
     * Unregistering is wrapped because unregisterReceiver throws IllegalArgumentException when the
     * receiver is not registered.
     */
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

    /**
     * Reports "BKG" to the application while the screen is not in the foreground; onResume reports
     * "MSGLIST" again.
     */
    protected void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).setScreenForServer("BKG");
    }

    protected void onResume() {
        super.onResume();
        ((MyApplication) this.getApplication()).setScreenForServer("MSGLIST");
    }


}
