/*
 * Shows the list of preliminary orders from the server's order.home.php and refreshes it by
 * polling. A Handler runnable, rv, runs every 20 seconds. It starts an OrderGet task only when
 * MyApplication's order-count check is nonzero, and sets the check back to 0 first; onCreate
 * fetches once directly when the check is already 0. OrderGet posts to the URL in the background,
 * then on the UI thread either shows an Error.msg from the reply or turns each item into an HTML
 * row with a colored distance marker, plays the chosen sound and fills the ll layout. onResume
 * restarts polling and makes the next fetch show a progress dialog, onPause stops polling, and a
 * "finishActivity" broadcast closes the screen.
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

public class order_list_to_home extends Activity {


    /**
     * Order ids, one per parsed item, added in the same order as distance.
     */
    ArrayList<String> rows = new ArrayList<String>();
    /**
     * Raw distance text of each item; entry i is read when coloring the marker of row i.
     */
    ArrayList<String> distance = new ArrayList<String>();
    /**
     * Display text of each item as parsed HTML; the views of row i all get id i, and btnClick uses
     * that id as an index into this list.
     */
    ArrayList<Spanned> orderSet = new ArrayList<Spanned>();
    /**
     * Error.msg from the last reply; when non-null, onPostExecute shows an alert instead of the
     * list.
     */
    String errorMsg;
    Handler handlers = new Handler();
    Runnable rv;
    /**
     * 1 means the next OrderGet shows a progress dialog; onPostExecute sets it to 0 so later polls
     * stay silent, and onResume sets it back to 1.
     */
    int firstLog;
    /**
     * Row text color: black on the light theme, white on any other.
     */
    private int colorText;
    int textSize;
    TextView textViewTitleApp;
    SharedPreferences sp;
    /**
     * Read from preferences further down, after rv is posted; rv first runs 500 ms later, so both
     * are set by then.
     */
    String hostName, sessionName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyApplication Apps = ((MyApplication) getApplication());

        ExceptionHandler.bindReporter(this, getLocalClassName());

        // Not exported, so only broadcasts sent from within this app can close the screen this
        // way.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Window features must be requested before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firstLog = 1;

        String strTheme = Apps.getMyTheme();
        int iTheme = AppUI.selectTheme(this, strTheme);
        if (iTheme == AppUI.APP_LIGHT_THEME) {
            colorText = Color.parseColor("#000000");
        }
        else {
            colorText = Color.parseColor("#FFFFFF");
        }

        // A theme name containing "Big" gives 24sp row text; any other name, or a null one, gives
        // 20sp.
        if (strTheme != null && strTheme.contains("Big"))
            textSize = 24;
        else
            textSize = 20;

        setContentView(R.layout.activity_order_list_to_home);
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        handlers = new Handler();
        // Polling loop: the first run comes 500 ms after creation, or at once via onResume, and
        // each run re-posts itself 20 seconds later.
        handlers.postDelayed(rv = new Runnable() {
            @Override
            public void run() {
                String sCheap;

                // Fetches only when the app's order-count check is nonzero, and clears it first so
                // each nonzero signal leads to one request.
                if (((MyApplication) getApplication()).getOrderCountCheck() != 0) {
                    ((MyApplication) getApplication()).setOrderCountCheck(0);

                    sCheap = sp.getString("red", "");
                    String url = "http://" + hostName + "/order.home.php?h="
                            + sessionName + "&cheap=" + sCheap;
                    new OrderGet().execute(url);
                }

                // Re-posted whether or not a request was made; only onPause removing rv ends the
                // loop.
                handlers.postDelayed(rv, 20000);

            }

        }, 500);

        textViewTitleApp = (TextView) findViewById(R.id.textViewTitleApp);

        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        // Initial load when no check is pending; otherwise rv makes the first request.
        if (((MyApplication) getApplication()).getOrderCountCheck() == 0) {
            String sCheap = sp.getString("red", "");
            // Запрос сведений о заказе
            String url = "http://" + hostName + "/order.home.php?h="
                    + sessionName + "&cheap=" + sCheap;
            new OrderGet().execute(url);
        }
    }

    /**
     * A fresh instance is created for each request, since an AsyncTask can be executed only once.
     * doInBackground fills content or error, and onPostExecute rebuilds the screen from them on
     * the UI thread.
     */
    private class OrderGet extends AsyncTask<String, Void, Void> {
        String content = "";
        String contentErr = "";
        /**
         * Non-null only when the request threw; onPostExecute then shows a toast and leaves the
         * current list on screen.
         */
        String error;
        String extra = "";
        ProgressDialog progressDialog = new ProgressDialog(order_list_to_home.this);
        String data = "";

        protected void onPreExecute() {
            super.onPreExecute();
            if (firstLog == 1) {
                progressDialog.setTitle("Пожалуйста подождите ...");
                progressDialog.show();
            }
            try {
                // The body becomes "&data", which doInBackground writes to the connection.
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        protected Void doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                // Enabling output makes the connection send the body, so the request goes out as a
                // POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn
                        .getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(
                            System.getProperty("line.separator"));
                }


                content = sb.toString();
                // Wrapped in braces so that a reply holding only a bare "Error":{...} member can
                // still be parsed as an object below.
                contentErr = "{" + sb.toString() + "}";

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


        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Only the fetch that showed the dialog dismisses it, and it turns the dialog off for
            // the following polls.
            if (firstLog == 1) {
                progressDialog.dismiss();
                firstLog = 0;
            }

            if (error != null) {
                Toast.makeText(
                        getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!",
                        Toast.LENGTH_SHORT).show();
            }

            else {
                rows.clear();
                orderSet.clear();
                distance.clear();
                // Each reply is judged anew, and the rows on screen go with the cleared lists.
                errorMsg = null;
                ((LinearLayout) findViewById(R.id.ll)).removeAllViews();
                String topic = null;
                String order = "";

                if (contentErr == null) {
                    contentErr = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                try {
                    // Error.msg is looked for first in the reply as it is and then in its braced
                    // form; whichever parses sets errorMsg, and the second wins if both do.
                    JSONObject jerr = new JSONObject(content);
                    JSONObject je = jerr.getJSONObject("Error");
                    errorMsg = je.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jerr = new JSONObject(contentErr);
                    JSONObject je = jerr.getJSONObject("Error");
                    errorMsg = je.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A missing key (items, route, id, distance, kind, note or price) throws and
                    // ends the loop; rows built so far are kept and the title is left unchanged.
                    JSONObject jobj = new JSONObject(content);

                    // Getting JSON Array
                    order = jobj.getString("items");
                    JSONArray order_items = jobj.optJSONArray("items");
                    for ( int i = 0; i < order_items.length(); i++) {
                        JSONObject c = order_items.getJSONObject(i);

                        // Storing JSON item in a Variable
                        topic = "1";

                        JSONArray route = (JSONArray) c.getJSONArray("route");
                        rows.add(c.getString("id"));
                        distance.add(c.getString("distance"));
                        String routeNew = "";
                        // Titles are joined with arrows, the last one bare: A, B, C gives " A ->
                        // B -> C".
                        for (int j = 0; j < route.length(); j++) {
                            JSONObject jObjRoute = route.getJSONObject(j);
                            if (j == route.length() - 1) {
                                routeNew += jObjRoute.getString("title");
                            } else {
                                routeNew += " " + jObjRoute.getString("title")
                                        + " -> ";
                            }
                        }
                        try {
                            extra = c.getString("extra");
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        String order_kind = c.getString("kind");

                        String order_kind2 = "";
                        // Kinds containing "ReD" are wrapped in a red font tag, which
                        // Html.fromHtml turns into red text.
                        if (order_kind.contains("ReD")) {
                            order_kind2 = "<font color='red'>" + order_kind
                                    + "</font>";
                        } else {
                            order_kind2 += order_kind;
                        }


                        String rowOr = order_kind2 + " " + routeNew + " "
                                + c.getString("note") + " Цена: "
                                + c.getString("price") + " " + extra;
                        orderSet.add(Html.fromHtml(rowOr));
                        // Cleared after each row so that an item without extra does not show the
                        // previous item's value.
                        extra = "";
                    }

                    textViewTitleApp.setText("Предварительные заявки");
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // The list is shown only with no error, at least one item, and an items text other
                // than a two-character empty array.
                if (errorMsg == null) {
                    boolean ok = true;
                    if (topic == null)
                        ok = false;

                    if (order.length() == 2) {
                        ok = false;
                    }
                    if (ok) {
                        // Воспроизведем звук по предварительный заявке
                        Thread goActivity = new Thread() {

                            public void run() {

                                int sound = sp.getInt("sound", 0);
                                // Воспроизведем звук сообщения

                                if (sound == 0 || sound == 1) Util.playSound(order_list_to_home.this, R.raw.order);
                                if (sound == 2) Util.playSound(order_list_to_home.this, R.raw.order1);
                                if (sound == 3) Util.playSound(order_list_to_home.this, R.raw.order2);
                                if (sound == 4) Util.playSound(order_list_to_home.this, R.raw.order3);
                            }
                        };
                        goActivity.start();


                        if (orderSet.size() != 0) {// если пустой то пропускаем эти операции
                            LinearLayout l = (LinearLayout) findViewById(R.id.ll);
                            TextView b;

                            for (int i = 0; i < orderSet.size(); i++)
                            {
                                // Stays -1 when the distance text is not a number, so a literal
                                // "-1" is treated the same way.
                                float iDist = -1.0f;

                                LinearLayout ll = new LinearLayout(getApplication());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                LinearLayout.LayoutParams lpG = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1);

                                LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                // Fixed 20x20 square for the distance marker; lpT's weight of 1
                                // gives the text the rest of the row's width.
                                LinearLayout.LayoutParams lpZ = new LinearLayout.LayoutParams(
                                        20,
                                        20);
                                lpT.weight = 1.0f;
                                try {
                                    iDist = Float.parseFloat(distance.get(i));
                                }
                                catch(NumberFormatException e) {}
                                View sv = new View(getApplication());
                                // Examples: 1.5 gives green, 2 or 5 yellow, 5.1 red, and ">" red;
                                // other non-numbers and negative values other than -1 get no
                                // background color.
                                if (iDist == -1.0f)
                                {
                                    if (distance.get(i).equals(">")) {
                                        sv.setBackgroundColor(Color.RED);

                                    }
                                }
                                else if (iDist > 5)
                                    sv.setBackgroundColor(Color.RED);
                                else if (iDist >= 0 && iDist < 2)
                                    sv.setBackgroundColor(Color.GREEN);
                                else if (iDist >= 2 && iDist <= 5)
                                    sv.setBackgroundColor(Color.YELLOW);

                                // The marker, the text and the divider all take id i; btnClick
                                // reads the text's id to find its entry in orderSet.
                                sv.setId(i);
                                lpZ.setMargins(15, 15, 10, 0);
                                sv.setLayoutParams(lpZ);

                                b = new TextView(getApplication());
                                b.setTextColor(colorText);
                                b.setText(orderSet.get(i));
                                b.setTextSize(textSize);
                                b.setId(i + 0);
                                b.setLayoutParams(lpT);
                                b.setOnClickListener(btnClick);

                                // One-pixel gray divider with side margins, added below each row.
                                View bGroup = new View(getApplication());
                                bGroup.setBackgroundColor(Color.parseColor("#d2d2d2"));
                                bGroup.setId(i + 0);
                                lpG.setMargins(10, 5, 10, 5);
                                bGroup.setLayoutParams(lpG);
                                ll.setLayoutParams(lp);
                                ll.addView(sv);
                                ll.addView(b);
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                l.addView(ll);
                                l.addView(bGroup);

                            }

                        } else {
                            textViewTitleApp.setText("Нет предварительных заявок");
                        }
                    } else {
                        textViewTitleApp.setText("Нет предварительных заявок");
                    }
                } else {
                    // An AlertDialog.Builder will create an AlertDialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            order_list_to_home.this);

                    alertDialogBuilder.setTitle("Ошибка!");
                    alertDialogBuilder.setMessage(errorMsg);

                    alertDialogBuilder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();

                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).setCurrentScreen("APP");
        ((MyApplication) getApplication()).setScreenForServer("APP");
        // The first fetch after returning to the screen shows the progress dialog again.
        firstLog = 1;

        // Removing rv before posting keeps a single copy queued, and it replaces the 500 ms post
        // made in onCreate.
        handlers.removeCallbacks(rv);
        this.handlers.postDelayed(rv, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).setScreenForServer("BKG");
        // Stops polling while the screen is hidden; a request already running still reaches
        // onPostExecute.
        handlers.removeCallbacks(rv);
    }

    @Override
    public void onBackPressed() {
        // Back returns to MainActivity and closes this screen.
        Intent serviceIntent = new Intent(this, MainActivity.class);
        startActivity(serviceIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        try {
            // Caught so that a failed unregister does not stop super.onDestroy from running.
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
     * Takes the tapped view's id as an index into orderSet; if that row's text contains
     * "распределение в ", the 16 characters of that phrase are skipped and the rest is appended to
     * the warning after " в ". Any other row, or an index error caught below, shows the general
     * message.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            String strDistance = "";
            try {
                if (!orderSet.isEmpty()) {
                    String strDistTemp = orderSet.get(v.getId()).toString();
                    int iDistPos = strDistTemp.indexOf("распределение в ");
                    if (iDistPos >= 0)
                        strDistance = " в " + strDistTemp.substring(iDistPos + 16);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            AppUI.showMsgBox(order_list_to_home.this, "Предупреждение",
                    "Заявка будет распределена" + strDistance +
                    " согласно очередности и приоритета водителя!", "OK", "", null);
        }
    };

}
