/*
 * Lets the user edit the ordered points of one order's route and shows the recalculated price.
 * onCreate starts RouteGet, which fetches the saved route, puts the start on button0, builds one
 * row per later point plus an empty destination row, and then chains RouteCalc for the price.
 * Tapping a row opens a search or geocode screen; on return onResume copies the static searchItems
 * and searchId into that row, may append a new empty row, and reprices through calcCustom. The
 * change button packs the nonzero ids of idArray and sends them through RouteApply, which on
 * success reopens the order screen. All three tasks post to the host and session from default
 * preferences and share errorMsgCancel and the row-building fields.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galtebex.ui.AppUI;

public class recalculation_activity extends Activity {


    /**
     * maxBtn is the id of the trailing row, which is also its idArray index; check is the count of
     * nonzero points left after packing into idArrayFinish.
     */
    int maxBtn, check;
    String del = " X ", gps = "GPS";
    /**
     * Static strings read in onResume; this class writes only checkLog, where "0" marks the first
     * resume after opening and "1" means a return from another screen whose result should be
     * applied.
     */
    public static String checkLog = "0", searchItems = "0", searchId = "0";
    String hostName, sessionName, obj, street, house, errorMsgCancel;
    LinearLayout.LayoutParams params, params2;
    SharedPreferences sp;
    /**
     * Id of the main row button whose search was started, or -1 when no search result is waiting;
     * it is set back to -1 once the result has been applied.
     */
    int btnId = -1;
    /**
     * Id of the GPS button last tapped, which is the row index times ten, or 0 when no geocode
     * result is waiting.
     */
    public static int checkArrForGPS;
    RelativeLayout rl;
    LinearLayout ll, ll2;
    Button button0, buttonChange, bt, bt2;
    /**
     * Route point ids by row: slot 0 is the start shown on button0 and slots 1 to 8 are the later
     * rows; 0 marks an empty or deleted row, so the nine slots cap a route at nine points.
     */
    int[] idArray = new int[9];
    /**
     * Scratch copy of idArray with the zero slots squeezed out, rebuilt before every calc or apply
     * request.
     */
    int[] idArrayFinish = new int[9];
    Intent intents;
    TextView textViewCoast;

    //метод для закрытия экрана по BroadcastManager
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Any broadcast with the action finishActivity closes this screen; the receiver is
                // registered as not exported, so broadcasts from other apps cannot reach it.
                finish(); // finish the activity
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the crash reporter under this class's local name before the rest of setup runs.
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // The no-title feature must be requested before setContentView, and the theme must
        // likewise be chosen before the layout is inflated, or neither takes effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication) this.getApplication()).getMyTheme());
        setContentView(R.layout.activity_recalculation);

        //Регистрируем BroabcastManager
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The launching intent supplies idOrder for every request URL, plus phone, fromTo and
        // note, which are passed back unchanged whenever the order screen is reopened.
        intents = getIntent();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Host and session are read once here and then reused in every URL this screen builds.
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        button0 = (Button) findViewById(R.id.btnDot0);

        buttonChange = (Button) findViewById(R.id.btnChange);

        textViewCoast = (TextView) findViewById(R.id.textViewCoast);



        // Asks for confirmation first, then packs the route and either complains that no
        // destination is set or sends the new route to the server.
        buttonChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        recalculation_activity.this);
                builder.setTitle("Внимание!");
                builder.setMessage("Изменить маршрут?");
                builder.setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Packing example: idArray [5, 0, 7, 9, 0, ...] gives
                                // idArrayFinish [5, 7, 9, 0, ...] and check 3.
                                check = 0;
                                Arrays.fill(idArrayFinish, 0);
                                for (int item : idArray) {
                                    if (item != 0) {
                                        idArrayFinish[check] = item;
                                        check++;
                                    }
                                }
                                // A count of 1 means only the start point is left, so the user is
                                // asked for a destination instead of the route being sent.
                                if (check == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            recalculation_activity.this);
                                    builder.setTitle("Ошибка!");
                                    builder.setMessage("Укажите пункт назначени!");
                                    builder.setPositiveButton("Ок",
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();

                                                }
                                            });
                                    builder.show();
                                } else {
                                    // The start comes straight from idArray[0]; the later points
                                    // are numbered by packed position, so [5, 0, 7, 9] becomes
                                    // h1=5&h2=7&h3=9 with no gap left by the deleted row.
                                    String url = "http://" + hostName + "/route.apply.php?h=" + sessionName
                                            + "&order_id=" + intents.getStringExtra("idOrder")
                                            + "&h1=" + idArray[0];
                                    for (int i = 1; i < idArrayFinish.length; i++) {
                                        if (idArrayFinish[i] != 0) {
                                            url = url + "&h" + (i + 1) + "=" + idArrayFinish[i];
                                        }
                                    }
                                    // RouteApply shows the new price and, after the user confirms,
                                    // returns to the order screen.
                                    new RouteApply().execute(url);
                                }
                            }
                        });
                builder.setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });

                builder.show();

            }
        });

        // Loading starts once the listeners are set; RouteGet builds the rows and then starts
        // RouteCalc itself, which is why the first onResume skips the price request.
        String url = "http://" + hostName + "/route.get.php?h=" + sessionName
                + "&order_id=" + intents.getStringExtra("idOrder");
        new RouteGet().execute(url);

    }

    /**
     * Handler for the X button of a filled row; dividing the tapped id by ten gives the row's main
     * button, so 30 gives row 3.
     */
    View.OnClickListener btnClickDel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int tmpId = v.getId() / 10;
            bt = (Button) findViewById(tmpId);
            bt.setText("Пункт назначения");

            bt2 = (Button) findViewById(v.getId());
            // The same button turns back into a GPS button, and its label and listener always
            // change together so the label shows which handler is attached.
            bt2.setOnClickListener(btnClickGPS);
            bt2.setText(gps);

            // Zeroing the slot drops the point from later packing, and calcCustom then reprices
            // the route without it.
            idArray[tmpId] = 0;

            calcCustom();
        }
    };

    /**
     * Remembers which row is being edited so that onResume knows where to put the search result
     * when this screen comes back to the front.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            btnId = v.getId();
            Intent i = new Intent(recalculation_activity.this,
                    recalculation_search_place.class);
            startActivity(i);
        }
    };

    /**
     * Stores the tapped button's own id, which is the row times ten, so that onResume can divide
     * it by ten to find the row the geocode result belongs to.
     */
    View.OnClickListener btnClickGPS = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkArrForGPS = 0;
            checkArrForGPS = v.getId();
            Intent in = new Intent(recalculation_activity.this,
                    place_geocode_activity.class);

            startActivity(in);
        }
    };

    @Override
    public void onBackPressed() {
        // Resetting checkLog makes the next opening of this screen treat its first onResume as a
        // fresh start rather than a return with a result.
        checkLog = "0";
        Intent intentOrder = new Intent(recalculation_activity.this,
                order_capture_activity.class);
        // The order screen receives the same four extras this screen was started with, so it can
        // restore the order it showed before.
        intentOrder.putExtra("idOrder", intents.getStringExtra("idOrder"));
        intentOrder.putExtra("phone", intents.getStringExtra("phone"));
        intentOrder.putExtra("fromTo", intents.getStringExtra("fromTo"));
        intentOrder.putExtra("note", intents.getStringExtra("note"));

        // Активити закончено


        startActivity(intentOrder);
        // Finishing keeps this screen off the back stack behind the reopened order screen.
        finish();
    }

    @Override
    public void onDestroy() {
        //Закрываем BroadcastManager
        try
        {
            // unregisterReceiver throws when the receiver is not registered, so the call is
            // wrapped to let onDestroy still reach super.
            unregisterReceiver(finishReceiver);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // While this screen is in front it reports RECALC to the application object; onPause
        // reports BKG.
        super.onResume();
        ((MyApplication) this.getApplication()).setScreenForServer("RECALC");




        // checkLog is "0" only on the first resume after opening, when nothing has been picked
        // yet, so that pass only switches it to "1".
        if (checkLog.equals("1")) {
            // A waiting GPS result is handled before a waiting search result; both arrive through
            // the same searchItems and searchId fields.
            if (checkArrForGPS != 0) {

                // Example: GPS id 30 gives row 3; if maxBtn is also 3, the trailing empty row has
                // just been filled and a fresh empty row is needed below it.
                if ((checkArrForGPS / 10) != maxBtn) {
                    bt = (Button) findViewById(checkArrForGPS / 10);
                    bt.setText(searchItems);
                    // parseInt throws on a non-numeric searchId; the default "0" would leave the
                    // slot marked empty even though the row shows text.
                    idArray[checkArrForGPS / 10] = Integer.parseInt(searchId);

                    bt2 = (Button) findViewById(checkArrForGPS);
                    bt2.setOnClickListener(btnClickDel);
                    bt2.setText(del);
                } else {

                    idArray[checkArrForGPS / 10] = Integer.parseInt(searchId);
                    bt = (Button) findViewById(checkArrForGPS / 10);
                    bt.setText(searchItems);

                    bt2 = (Button) findViewById(checkArrForGPS);
                    bt2.setOnClickListener(btnClickDel);
                    bt2.setText(del);
                    // 8 is the last slot of idArray, so no row past it is ever added and ids stay
                    // inside the array.
                    if (maxBtn != 8) {
                        ll = (LinearLayout) findViewById(R.id.ll);
                        ll2 = new LinearLayout(getApplication());
                        rl = new RelativeLayout(getApplication());
                        params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;

                        bt = new Button(getApplication());
                        ll2.setPadding(0, 0, 0, 1);
                        bt.setText("Пункт назначения");
                        bt.setTypeface(Typeface.DEFAULT_BOLD);
                        bt.setTextSize(20);
                        bt.setLayoutParams(params);
                        // The new row takes the next id, and its GPS button gets ten times that
                        // id, which keeps the divide-by-ten mapping used by btnClickDel and
                        // onResume.
                        bt.setId(++maxBtn);
                        bt.setBackgroundResource(R.drawable.custom_btn_acapulco);
                        bt.setOnClickListener(btnClick);

                        bt2 = new Button(getApplication());
                        bt2.setBackgroundResource(R.drawable.custom_btn_acapulco);
                        bt2.setTypeface(Typeface.DEFAULT_BOLD);
                        bt2.setLayoutParams(params2);
                        bt2.setId(maxBtn * 10);
                        bt2.setOnClickListener(btnClickGPS);
                        bt2.setText(gps);
                        rl.addView(bt2);

                        ll2.setLayoutParams(params);
                        ll2.addView(bt);
                        ll2.addView(rl);
                        ll2.setOrientation(LinearLayout.HORIZONTAL);
                        ll.addView(ll2);

                    }
                }
                // Cleared so that the same pick is not applied again on the next resume.
                checkArrForGPS = 0;

            } else if (btnId != -1) {

                // A row other than the trailing one is only relabelled; filling the trailing row
                // also appends a new empty row, as in the GPS branch above.
                if (btnId != maxBtn) {
                    bt = (Button) findViewById(btnId);
                    bt.setText(searchItems);
                    idArray[btnId] = Integer.parseInt(searchId);
                    // A row's small button always has ten times the row's id, so row 2 pairs with
                    // button 20.
                    bt2 = (Button) findViewById(btnId * 10);
                    bt2.setOnClickListener(btnClickDel);
                    bt2.setText(del);

                } else {

                    idArray[btnId] = Integer.parseInt(searchId);
                    bt = (Button) findViewById(btnId);
                    bt.setText(searchItems);
                    bt2 = (Button) findViewById(btnId * 10);
                    bt2.setOnClickListener(btnClickDel);
                    bt2.setText(del);
                    if (maxBtn != 8) {
                        ll = (LinearLayout) findViewById(R.id.ll);
                        ll2 = new LinearLayout(getApplication());
                        rl = new RelativeLayout(getApplication());
                        params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;

                        bt = new Button(getApplication());
                        ll2.setPadding(0, 0, 0, 1);
                        bt.setText("Пункт назначения");
                        bt.setTypeface(Typeface.DEFAULT_BOLD);
                        bt.setTextSize(20);
                        bt.setLayoutParams(params);
                        bt.setId(++maxBtn);
                        bt.setBackgroundResource(R.drawable.custom_btn_acapulco);
                        bt.setOnClickListener(btnClick);

                        bt2 = new Button(getApplication());
                        bt2.setBackgroundResource(R.drawable.custom_btn_acapulco);
                        bt2.setTypeface(Typeface.DEFAULT_BOLD);
                        bt2.setLayoutParams(params2);
                        bt2.setId(maxBtn * 10);
                        bt2.setOnClickListener(btnClickGPS);
                        bt2.setText(gps);
                        rl.addView(bt2);

                        ll2.setLayoutParams(params);
                        ll2.addView(bt);
                        ll2.addView(rl);
                        ll2.setOrientation(LinearLayout.HORIZONTAL);
                        ll.addView(ll2);

                    }
                }
                // The search result is used once.
                btnId = -1;

            }
            // Reprices after every return from another screen once checkLog is "1", even when no
            // result was waiting.
            calcCustom();

        } else {
            checkLog = "1";
        }

    }

    /**
     * Packs idArray into idArrayFinish in the same way as the change button, then asks route.calc
     * for a price; RouteCalc writes it to textViewCoast.
     */
    private void calcCustom() {
        check = 0;
        Arrays.fill(idArrayFinish, 0);
        for (int item : idArray) {
            if (item != 0) {
                idArrayFinish[check] = item;
                check++;
            }
        }
        String url = "http://" + hostName + "/route.calc.php?h=" + sessionName
                + "&order_id=" + intents.getStringExtra("idOrder")
                + "&h1=" + idArray[0];
        // For [5, 0, 7] the URL ends with h1=5&h2=7, because the loop reads packed positions from
        // 1 while h1 comes from idArray[0].
        for (int i = 1; i < idArrayFinish.length; i++) {
            if (idArrayFinish[i] != 0) {
                url = url + "&h" + (i + 1) + "=" + idArrayFinish[i];
            }
        }
        new RouteCalc().execute(url);
    }

    /**
     * Downloads the saved route, builds the rows from it and then starts a price calculation; a
     * server error message instead sends the user back to the order screen.
     */
    private class RouteGet extends AsyncTask<String, Void, Void> {

        String data = "";
        ProgressDialog progressDialog;
        String content;
        String error;

        /**
         * The progress dialog is created with the task and shown in onPreExecute, so it is bound
         * to this activity's window.
         */
        protected RouteGet() {
            progressDialog = new ProgressDialog(recalculation_activity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            try {
                // The body becomes "&data", because encoding a plain word leaves it unchanged; all
                // real parameters travel in the URL query.
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // Enabling output and then writing to the stream makes the HTTP request a POST;
                // the query string stays on the URL.
                connection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();

                // The reply is decoded as Windows-1251, and each line is joined with the platform
                // line separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(
                            System.getProperty("line.separator"));
                }

                // The reply is wrapped in braces before parsing, so the server is expected to send
                // the inside of a JSON object, such as a "response" or "Error" member.
                content = "{" + sb.toString() + "}";
            } catch (MalformedURLException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (NullPointerException e) {
                // getMessage can return null, so catching an exception does not always leave error
                // non-null.
                error = e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (error != null) {
                Toast.makeText(getApplicationContext(),"Ошибка соединения с сервером! Повторите попытку!",Toast.LENGTH_SHORT).show();
            } else {
                // A null message leaves both error and content null; this fallback turns that case
                // into an Error object with a generic retry message, so the user still sees a
                // dialog.
                if (content == null) {
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                try {
                    // A reply with no Error member throws here and is ignored, leaving
                    // errorMsgCancel unchanged.
                    JSONObject jsonError = new JSONObject(content).getJSONObject("Error");
                    errorMsgCancel = jsonError.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Each item's index is both its idArray slot and its row id, so item 2 lands
                    // in idArray[2] and on the button with id 2.
                    JSONArray resp = new JSONObject(content).getJSONObject("response").getJSONArray("items");

                    for (int i = 0; i < resp.length(); i++) {
                        JSONObject arrcontent2 = resp.getJSONObject(i);

                        idArray[i] = arrcontent2.getInt("id");
                        street = arrcontent2.getString("street");
                        house = arrcontent2.getString("house");
                        // Points with a positive id show only street and house; any other point is
                        // prefixed with its obj field.
                        if (arrcontent2.getInt("id") > 0) {
                            obj = "";
                        }
                        else {
                            obj = arrcontent2.getString("obj");
                        }
                        // Item 0 is the start: it only relabels the fixed button0 and gets no X
                        // button, so it cannot be deleted here.
                        if (i == 0) {
                            String text = obj + " " + street + " " + house;
                            button0.setText(text);
                        } else {
                            idArray[i] = arrcontent2.getInt("id");
                            ll = (LinearLayout) findViewById(R.id.ll);
                            ll2 = new LinearLayout(getApplication());
                            rl = new RelativeLayout(getApplication());
                            params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.weight = 1;

                            bt = new Button(getApplication());
                            ll2.setPadding(0, 0, 0, 1);

                            String text = obj + " " + street + " " + house;
                            bt.setText(text);

                            bt.setTypeface(Typeface.DEFAULT_BOLD);
                            bt.setTextSize(20);
                            rl.setId(i);
                            bt.setId(i);
                            // After the loop maxBtn is the last loaded index, ready to be
                            // incremented for the empty row.
                            maxBtn = i;
                            bt.setLayoutParams(params);
                            bt.setBackgroundResource(R.drawable.custom_btn_acapulco);
                            bt.setOnClickListener(btnClick);

                            bt2 = new Button(getApplication());
                            bt2.setBackgroundResource(R.drawable.custom_btn_acapulco);
                            bt2.setLayoutParams(params2);
                            bt2.setId(i * 10);
                            bt2.setTypeface(Typeface.DEFAULT_BOLD);
                            bt2.setOnClickListener(btnClickDel);
                            bt2.setText(del);
                            rl.addView(bt2);

                            ll2.setLayoutParams(params);
                            ll2.addView(bt);
                            ll2.addView(rl);
                            ll2.setOrientation(LinearLayout.HORIZONTAL);
                            ll.addView(ll2);

                        }
                        // The route's last point, the start too when it is the only one, is
                        // followed by an empty destination.
                        if (i == (resp.length() - 1)) {
                            // Example: three items give rows 1 and 2 with X buttons 10 and 20,
                            // then an empty row 3 with GPS button 30, leaving maxBtn at 3.
                            ll = (LinearLayout) findViewById(R.id.ll);
                            ll2 = new LinearLayout(getApplication());
                            rl = new RelativeLayout(getApplication());
                            params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.weight = 1;

                            bt = new Button(getApplication());
                            ll2.setPadding(0, 0, 0, 1);

                            bt.setText("Пункт назначения");
                            bt.setTypeface(Typeface.DEFAULT_BOLD);
                            bt.setTextSize(20);
                            bt.setLayoutParams(params);
                            bt.setId(++maxBtn);
                            bt.setBackgroundResource(R.drawable.custom_btn_acapulco);
                            bt.setOnClickListener(btnClick);

                            bt2 = new Button(getApplication());
                            bt2.setBackgroundResource(R.drawable.custom_btn_acapulco);
                            bt2.setTypeface(Typeface.DEFAULT_BOLD);
                            bt2.setLayoutParams(params2);
                            bt2.setId(maxBtn * 10);
                            bt2.setOnClickListener(btnClickGPS);
                            bt2.setText(gps);
                            rl.addView(bt2);

                            ll2.setLayoutParams(params);
                            ll2.addView(bt);
                            ll2.addView(rl);
                            ll2.setOrientation(LinearLayout.HORIZONTAL);
                            ll.addView(ll2);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With an error there is no route to edit, so acknowledging the dialog goes
                // straight back to the order screen with the original extras.
                if (errorMsgCancel != null) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                            recalculation_activity.this);
                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsgCancel);
                    builder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                    Intent intentOrder = new Intent(
                                            recalculation_activity.this,
                                            order_capture_activity.class);
                                    intentOrder.putExtra("idOrder", intents.getStringExtra("idOrder"));
                                    intentOrder.putExtra("phone", intents.getStringExtra("phone"));
                                    intentOrder.putExtra("fromTo", intents.getStringExtra("fromTo"));
                                    intentOrder.putExtra("note", intents.getStringExtra("note"));
                                    startActivity(intentOrder);
                                    finish();
                                }
                            });

                    builder.show();

                } else {
                    // idArray is used here without packing, because freshly loaded points fill
                    // consecutive slots from 0, so the parameter numbers follow the slots
                    // directly.
                    String url = "http://" + hostName + "/route.calc.php?h=" + sessionName
                            + "&order_id=" + intents.getStringExtra("idOrder")
                            + "&h1=" + idArray[0];
                    for (int i = 1; i < idArray.length; i++) {
                        if (idArray[i] != 0) {
                            url = url + "&h" + (i + 1) + "=" + idArray[i];
                        }
                    }
                    new RouteCalc().execute(url);
                }
            }
        }
    }

    /**
     * Requests a price for the current route and shows it under the rows, or shows the server's
     * error message in a dialog.
     */
    private class RouteCalc extends AsyncTask<String, Void, Void> {

        String data = "";
        ProgressDialog progressDialog;
        String content;
        String error;
        String price;

        protected RouteCalc() {
            progressDialog = new ProgressDialog(recalculation_activity.this);
        }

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
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(
                            System.getProperty("line.separator"));
                }

                content = "{" + sb.toString() + "}";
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

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (error != null) {
                Toast.makeText(getApplicationContext(),"Ошибка соединения с сервером! Повторите попытку!",Toast.LENGTH_SHORT).show();
            } else {
                if (content == null) {
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                try {
                    JSONObject jsonError = new JSONObject(content).getJSONObject("Error");
                    errorMsgCancel = jsonError.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // If the reply has no response.price, the JSONException is only logged and
                    // price stays null.
                    price = new JSONObject(content).getJSONObject("response").getString("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (errorMsgCancel != null) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                            recalculation_activity.this);
                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsgCancel);
                    builder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();

                    // errorMsgCancel is shared by all tasks on this activity, so it is cleared
                    // here to keep a later successful request from being shown as a failure.
                    errorMsgCancel = null;
                } else {
                    // The price string is shown exactly as the server sent it, followed by the
                    // currency label.
                    String text = "Стоимость заявки: " + price + " руб.";
                    textViewCoast.setText(text);
                }

            }
        }
    }

    /**
     * Sends the edited route for saving; on success it shows the final price and returns to the
     * order screen once the user confirms.
     */
    private class RouteApply extends AsyncTask<String, Void, Void> {

        String data = "";
        ProgressDialog progressDialog;
        String content;
        String error;
        String price;

        protected RouteApply() {
            progressDialog = new ProgressDialog(recalculation_activity.this);
        }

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
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(
                            System.getProperty("line.separator"));
                }

                content = "{" + sb.toString() + "}";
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

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (error != null) {
                Toast.makeText(getApplicationContext(),"Ошибка соединения с сервером! Повторите попытку!",Toast.LENGTH_SHORT).show();
            } else {
                if (content == null) {
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                try {
                    JSONObject jsonError = new JSONObject(content).getJSONObject("Error");
                    errorMsgCancel = jsonError.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    price = new JSONObject(content).getJSONObject("response").getString("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // One builder serves both outcomes; only the title, the message and the button
                // action differ between them.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(recalculation_activity.this);
                if (errorMsgCancel != null) {
                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsgCancel);
                    builder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();

                    // Cleared for the same reason as in RouteCalc, so the user can correct the
                    // route and apply it again.
                    errorMsgCancel = null;
                } else {
                    builder.setTitle("Маршрут изменен!");
                    builder.setMessage("Стоимость поездки: " + price + " руб.");
                    builder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                    // Like onBackPressed, this resets checkLog and passes the four
                                    // extras back, so a later opening of this screen starts fresh.
                                    checkLog = "0";
                                    Intent intentOrder = new Intent(recalculation_activity.this,
                                            order_capture_activity.class);
                                    intentOrder.putExtra("idOrder", intents.getStringExtra("idOrder"));
                                    intentOrder.putExtra("phone", intents.getStringExtra("phone"));
                                    intentOrder.putExtra("fromTo", intents.getStringExtra("fromTo"));
                                    intentOrder.putExtra("note", intents.getStringExtra("note"));
                                    startActivity(intentOrder);
                                    finish();
                                }
                            });

                    builder.show();
                }

            }
        }
    }

    @Override
    protected void onPause() {
        // Reports BKG so the application object knows this screen has left the foreground.
        super.onPause();
        ((MyApplication) this.getApplication()).setScreenForServer("BKG");
    }
}
