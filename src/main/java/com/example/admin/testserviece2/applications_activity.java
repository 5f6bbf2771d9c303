/*
 * Shows the current list of orders fetched from a server and keeps it refreshed while the screen
 * is in front. onCreate reads host and session from the default preferences and may start an
 * OrderGet at once. The runnable rv, posted on handlers, polls every 20 seconds but fetches only
 * when the application's order-count flag is non-zero, and it clears the flag first. OrderGet
 * posts to order.get.php and reads the reply as cp1251 text; onPostExecute then either shows the
 * server's error or rebuilds the rows, distance and orderSet lists and one screen row per order.
 * Tapping a row uses its view id to find the order id in rows and opens the detail screen.
 * firstLog is set on create and resume, so only the first fetch after either shows a progress
 * dialog.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import ru.galtebex.Util;
import ru.galtebex.ui.AppUI;

public class applications_activity extends Activity {
    /**
     * Order ids from the reply, indexed like orderSet, so a row's view id selects its order id in
     * btnClick.
     */
    ArrayList<String> rows=new ArrayList<>();
    /**
     * Raw distance text per order, with the same index as rows; it is parsed later to colour each
     * row's square.
     */
    ArrayList<String> distance=new ArrayList<>();
    /**
     * Rendered HTML text of each order; its size decides how many rows are drawn.
     */
    ArrayList<Spanned> orderSet =new ArrayList<>();
    TextView textViewTitleApp;
    SharedPreferences sp;
    String hostName;
    String sessionName;
    String errorMsg;
    MyApplication app;
    Handler handlers=new Handler();
    Runnable rv;
    private int colorText;
    int textSize;
    /**
     * 1 means the next OrderGet shows a progress dialog. onPostExecute sets it to 0, so the
     * 20-second polls run without a dialog until the next onCreate or onResume.
     */
    int firstLog;
    /**
     * Finishes this screen when a "finishActivity" broadcast arrives; registered as not exported
     * in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applications_activity.this.finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(applications_activity.this, getLocalClassName());
        ContextCompat.registerReceiver(applications_activity.this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firstLog =1;
        app = (MyApplication) getApplication();
        String theme = app.getMyTheme();
        // The light theme gets black text and any other theme gets white; the colour is applied to
        // every order row.
        if( AppUI.selectTheme(this, theme)==AppUI.APP_LIGHT_THEME) {
            colorText= Color.parseColor("#000000");

        } else {
            colorText= Color.parseColor("#FFFFFF");

        }
        // Any theme name containing "Big" raises the row text size from 20 to 24; a null theme
        // keeps 20.
        if(theme!=null&&theme.contains("Big")) {
            textSize=24;
        } else {
            textSize=20;
        }
        setContentView(R.layout.activity_applications);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        handlers=new Handler();
        // Reads hostName and sessionName only when it runs, so it sees the values assigned a few
        // lines below, even though those are set after it is built.
        rv = new Runnable(){
            public void run() {
                // Fetches only when the application flag is non-zero and clears the flag first, so
                // one flag value causes one fetch. Either way the runnable reschedules itself
                // every 20 seconds until it is removed.
                if(((MyApplication) getApplication()).getOrderCountCheck()!=0){
                    ((MyApplication) getApplication()).setOrderCountCheck(0);
                    String symbol= sp.getString("red", "");
                    String urlParameters = "http://" + hostName + "/order.get.php?h=" + sessionName + "&cheap=" + symbol;
                    OrderGet aT = new OrderGet();
                    aT.execute(urlParameters);
                }
                handlers.postDelayed(this, 20000);
            }
        };
        // onResume follows onCreate, removes this pending post and reposts rv after 1 ms.
        handlers.postDelayed(rv, 500);
        textViewTitleApp = (TextView) findViewById(R.id.textViewTitleApp);
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");
        // Initial fetch for the case rv skips, when the flag is zero; the "red" preference is sent
        // as the cheap parameter.
        if (((MyApplication) getApplication()).getOrderCountCheck() == 0) {
            String symbol= sp.getString("red", "");
            String urlParameters = "http://" + hostName + "/order.get.php?h=" + sessionName + "&cheap=" + symbol;
            OrderGet aT = new OrderGet();
            aT.execute(urlParameters);
        }
    }
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()). setCurrentScreen("APP");
        ((MyApplication) getApplication()).setScreenForServer("APP");
        firstLog =1;
        // Removing first keeps a single rv chain running, however many times the screen resumes.
        handlers.removeCallbacks(rv);
        handlers.postDelayed(rv, 1);
    }
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).setScreenForServer("BKG");
        // Stops polling while the screen is hidden; onResume starts it again.
        handlers.removeCallbacks(rv);
    }
    /**
     * Back opens MainActivity and closes this screen, instead of returning to whatever screen was
     * below it.
     */
    public void onBackPressed() {
        Intent intent = new Intent(applications_activity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    public void onDestroy () {
        // Wrapped because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try {
            unregisterReceiver(finishReceiver);
        } catch(Exception e) {e.printStackTrace();}
        super.onDestroy();
    }
    /**
     * Fetches one reply in the background and turns it into lists and rows on the UI thread. A new
     * instance is made for each request, because an AsyncTask can run only once.
     */
    private class OrderGet extends AsyncTask<String, Void, Void> {
        String content = "";
        String contentErr= "";
        String error;
        String data = "";
        String extra="";
        /**
         * Built for every task but shown only when firstLog is 1; onPostExecute dismisses it under
         * the same check.
         */
        ProgressDialog progressDialog = new ProgressDialog(applications_activity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(firstLog ==1) {
                progressDialog.setTitle("Пожалуйста подождите ...");
                progressDialog.show();
            }
            try {
                // The request body becomes "&data", which doInBackground writes as the
                // connection's output.
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                // Enabling output makes the connection send data as a POST body to the URL that
                // already carries the query string.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();
                // The reply is decoded as cp1251 and kept line by line, joined with the platform
                // line separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                content = sb.toString();
                // contentErr wraps the reply in braces, so a reply holding only
                // "Error":{"msg":...} without an outer object still parses as an error.
                StringBuilder builder = new StringBuilder();
                builder.append("{");
                builder.append(sb.toString());
                builder.append("}");
                contentErr= builder.toString();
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
        protected void onPostExecute(Void unused) {
            String jsonItem="";
            String item1;
            String kind;
            String route="";
            String note;
            String price;
            // stays null unless at least one item was reached
            String id=null;
            String dist="";
            super.onPostExecute(unused);
            if(firstLog ==1) {
                progressDialog.dismiss();
                firstLog =0;
            }
            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
            } else {
                rows.clear();
                orderSet.clear();
                distance.clear();
                // Each reply is judged anew, and the rows on screen go with the cleared lists.
                errorMsg = null;
                ((LinearLayout) findViewById(R.id.ll)).removeAllViews();
                if(contentErr==null) contentErr = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                try {
                    // An error may come as a full JSON object with Error.msg or, through
                    // contentErr, as the bare members. Whichever form parses sets errorMsg; a
                    // reply with neither leaves it null.
                    JSONObject json = new JSONObject(content);
                    JSONObject jerror  = json.getJSONObject("Error");
                    errorMsg = jerror.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(contentErr);
                    JSONObject jerror  = json.getJSONObject("Error");
                    errorMsg = jerror.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(content);
                    // jsonItem keeps the raw text of items, so an empty array gives "[]" of length
                    // 2, which the check below treats as no orders.
                    jsonItem = json.getString("items");
                    JSONArray jsonarray = json.optJSONArray("items");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        // Marks that at least one item was reached, even if that item's parsing
                        // later fails.
                        id = "1";
                        JSONArray jsonarray2 = jsonobject.getJSONArray("route");
                        int tt = 0;
                        // rows and distance are filled before the other fields are read, so a
                        // failing item can leave them one entry longer than orderSet. Indexes
                        // below orderSet's size still line up.
                        rows.add(jsonobject.getString("id"));
                        dist=jsonobject.getString("distance");
                        distance.add(dist);
                        // Joins the titles with " -> " and adds none after the last: titles A, B,
                        // C give " A ->  B -> C".
                        for (int j = 0; j < jsonarray2.length(); j++) {
                            JSONObject jsonobject2 = jsonarray2.getJSONObject(j);
                            tt++;
                            if (tt == jsonarray2.length()) {
                                route += jsonobject2.getString("title");
                            } else {
                                route += " " + jsonobject2.getString("title") + " -> ";
                            }
                        }
                        // extra is optional and stays empty when missing. It is reset after each
                        // item, so one order's extra does not carry into the next.
                        try {
                            extra=jsonobject.getString("extra");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        kind = jsonobject.getString("kind");
                        // Kinds containing "ReD" are wrapped in a red font tag, which
                        // Html.fromHtml renders as coloured text.
                        if(kind.contains("ReD")) kind=("<font color='red'>"+kind+"</font>");
                        note = jsonobject.getString("note");
                        price = jsonobject.getString("price");
                        item1 = kind + " " + route + " " + note + " Цена: " + price+" "+extra;
                        extra="";
                        orderSet.add(Html.fromHtml(item1 ));
                        route = "";
                    }
                    // The title is set only when every item parsed; a JSON failure ends the loop
                    // and keeps the orders built so far.
                    textViewTitleApp.setText("Заявки");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (errorMsg != null) {
                    AlertDialog.Builder ad;
                    ad = new AlertDialog.Builder(applications_activity.this);
                    ad.setTitle("Ошибка!");  // заголовок
                    ad.setMessage(errorMsg); // сообщение
                    ad.setNegativeButton("Ок", (dialog, arg1) -> dialog.cancel());
                    ad.show();
                } else {
                    // Rows are built only when items is not an empty array and at least one item
                    // was reached; otherwise the title says there are no orders.
                    if(jsonItem.length()!=2&&id!=null){
                        Thread t=new Thread(){
                            public void run(){
                                // Preference values 0 and 1 both play order, values 2 to 4 play
                                // order1 to order3, and any other value plays nothing. Playback
                                // runs on its own thread, not the UI thread.
                                int sounds=sp.getInt("sound",0);
                                if(sounds == 0){
                                    Util.playSound(applications_activity.this,R.raw.order);
                                }
                                if(sounds == 1){
                                    Util.playSound(applications_activity.this,R.raw.order);
                                }
                                if(sounds == 2){
                                    Util.playSound(applications_activity.this,R.raw.order1);
                                }
                                if(sounds == 3){
                                    Util.playSound(applications_activity.this,R.raw.order2);
                                }
                                if(sounds == 4){
                                    Util.playSound(applications_activity.this,R.raw.order3);
                                }
                            }
                        };
                        t.start();
                        TextView rowTextView;

                        // orderSet can be empty while id is set, when the first item fails; the
                        // title then says there are no orders.
                        if(orderSet.size()!=0) {
                            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
                            for (int i = 0; i < orderSet.size(); i++) {
                                final LinearLayout lnr1 = new LinearLayout(getApplication());
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1);
                                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                LinearLayout.LayoutParams paramViewKvadrat = new LinearLayout.LayoutParams(
                                        20, 20);
                                param.weight=1;
                                // -1 marks a distance that is not a number; a reply that really
                                // sends -1 is treated the same way.
                                float distance1 = -1f;
                                try {
                                    distance1 = Float.parseFloat(distance.get(i));
                                }catch (NumberFormatException ignored) {
                                }
                                View view=new View(getApplication());
                                // Colours the 20x20 square: ">" is red; numbers above 5 are red,
                                // from 0 to below 2 green, and from 2 to 5 inclusive yellow. For
                                // example "1.9" is green, "5" yellow and "5.1" red; negatives and
                                // other text stay uncoloured.
                                if(distance1 == -1) {
                                    if(distance.get(i).equals(">")) {
                                        view.setBackgroundColor(Color.RED);
                                    }
                                } else {
                                    if(distance1 > 5F) {
                                        view.setBackgroundColor(Color.RED);
                                    } else if(distance1 >= 0F && distance1 < 2F) {
                                        view.setBackgroundColor(Color.GREEN);
                                    } else if(distance1 >= 2F && distance1 <= 5F) {
                                        view.setBackgroundColor(Color.YELLOW);
                                    }
                                }
                                // All three views of a row get id i, but only rowTextView has the
                                // listener, and btnClick reads its id as the index into rows.
                                view.setId(i);
                                paramViewKvadrat.setMargins(15,15, 10, 0);
                                view.setLayoutParams(paramViewKvadrat);
                                rowTextView = new TextView(getApplication());
                                //Set some text
                                rowTextView.setTextColor(colorText);
                                rowTextView.setText(orderSet.get(i));
                                rowTextView.setTextSize(textSize);
                                rowTextView.setId(i);
                                rowTextView.setLayoutParams(param);
                                rowTextView.setOnClickListener(btnClick);
                                // A 1-pixel grey divider is added after each row.
                                View v = new View(getApplication());
                                v.setBackgroundColor(Color.parseColor("#d2d2d2"));
                                v.setId(i);
                                param1.setMargins(10, 5, 10, 5);
                                v.setLayoutParams(param1);
                                lnr1.setLayoutParams(param2);
                                lnr1.addView(view);
                                lnr1.addView(rowTextView);
                                lnr1.setOrientation(LinearLayout.HORIZONTAL);
                                ll.addView(lnr1);
                                ll.addView(v);
                            }

                        }else{
                            textViewTitleApp.setText("Нет ближайших заявок");
                        }
                    } else {
                        textViewTitleApp.setText("Нет ближайших заявок");
                    }
                }
            }
        }
    }
    View.OnClickListener btnClick=new View.OnClickListener() {

        // Uses the tapped row's view id as the index into rows. It stops polling so rv does not
        // fire for a finished screen, passes the id and "notAuto" to the detail screen, and closes
        // this one. Any failure, such as an index out of range, is only printed.
        public void onClick(View v) {
            int id;
            try {
                String idrows="";
                id=v.getId();
                idrows=rows.get(id);
                ( (MyApplication) getApplication()).setCheckAuto("notAuto");
                handlers.removeCallbacks(rv);
                Intent intent = new Intent(applications_activity.this, order_get_by_id_activity.class);
                intent.putExtra("idOrder", idrows);
                intent.putExtra("AutoCheck", "notAuto");
                startActivity(intent);
                finish();
            } catch (Exception e) {e.printStackTrace();}
        }
    };
}
