/*
 * Reports the device's position to a server at a fixed interval and acts on each reply with
 * sounds, toasts, notifications and screen changes. A foreground service collects GPS, network and
 * NMEA readings into static fields through its location callbacks. A poll runnable on the
 * main-thread handler starts a worker thread, which picks the best of those readings and runs
 * MyTask to send them to location.setGPS.php. MyTask's reply handling posts the same runnable
 * again after period milliseconds, so polling goes on as a chain until onDestroy breaks it. Order
 * ids in a reply start OrderGetById requests, and their results either open the order screen or
 * fill the offer panel, depending on the checkAoutoRazd value that both tasks share. sendSetGps
 * handles the same kind of reply in a flat JSON form through JsonLoader.
 */
package com.example.admin.testserviece2;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galtebex.Util;
import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

/**
 * initGPS registers this instance as the LocationListener for both providers. Readings go into
 * public static fields, which the poll thread reads and which any class in the app can also read.
 */
public class MyService extends Service implements LocationListener {

    /**
     * Notification id used both by startForeground and by the cancel call in onDestroy.
     */
    public final int SERVICE_NOTIFICATION_ID=1;
    /**
     * Starts at 1 and becomes 2 once onStartCommand runs. Nothing in this class sets it back, so 2
     * means the service has been started at least once in this process.
     */
    public static int checkWorkService=1;
    NotificationManager nm;
    /**
     * Distance filter shared by the GPS and network registrations in initGPS: the platform does
     * not deliver updates closer than this to the previous one.
     */
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 метров.

    /**
     * Minimum time between location updates, 5 000 ms, used for both providers.
     */
    public static final long MIN_TIME_BW_UPDATES = 1000 * 5;

    /**
     * Accuracy limit in metres. A fresh network fix with accuracy of 100 or better, while GPS is
     * enabled and has produced a fix, is sent with gps flag 001 instead of 0.
     */
    public static final long MIN_NW_DISTANCE = 100;
    /**
     * Freshness window for GPS fixes: a GPS reading younger than 60 000 ms is sent with flag 1.
     */
    public static final long GPS_DELAY = 1000 * 60;

    /**
     * Both are copied from the preference keys host and session on every poll, before any request
     * URL is built.
     */
    public static String hostName;
    public static String sessionName;

    /**
     * Created in someTask and posted again on handler by MyTask, showToast and sendSetGps after
     * each reply, which forms the poll loop.
     */
    Runnable pollRunnable;
    /**
     * Holds the latest priority-toast repeater so that onDestroy can cancel it.
     */
    CountDownTimer priorityToastTimer;
    /**
     * Set only on Android N and later, so onDestroy can remove it; the older listener type is kept
     * only in a local variable.
     */
    OnNmeaMessageListener nmeaMessageListener;
    /**
     * Set in onDestroy so that a poll runnable that is already posted returns at once instead of
     * polling again.
     */
    boolean destroyed;


    int soundOrder;
    int soundOrderAuto;

    /**
     * nmeaCoordStr is the raw latitude and longitude fields of the last GGA sentence joined
     * without separators, and nmeaTime is the server-zone time at which it was read; both go into
     * every MyTask URL.
     */
    public static String nmeaCoordStr = "";
    public static String nmeaTime = "";

    /**
     * Counters as text from the reply; they are compared with oldOrd and oldMessage to decide
     * whether to play a sound.
     */
    String orderCount;
    String messageCount;
    /**
     * Numeric order count passed to MyApplication.setOrderCountCheck.
     */
    int orderCountCheck;

    /**
     * Accuracy in metres of the chosen position, truncated to int, sent as acc.
     */
    int acc;
    /**
     * Source flag sent as gps: 1 for a fresh GPS fix, 01 for an older GPS fix while satellites are
     * in view, 001 for a fresh accurate network fix with GPS on, and 0 otherwise.
     */
    public static String gpsSet="0";

    /**
     * Value of the reply's diff field, 0 when it is missing.
     */
    public static long timeSrvDiff=0;

    /**
     * Last network fix and the device time at which it arrived. A time of 0 means no fix yet, and
     * accuracy stays -1 until the first fix.
     */
    static public long locNwTime=0;
    static public double locNwLat=0;
    static public double locNwLon=0;
    static public int locNwAcc=-1;

    // координаты, переданные на сервер
    public static double  latitude=0;
    public static double  longitude=0;

    /**
     * Position decoded from the last GGA sentence; MyTask sends its Util.geoDist from the reported
     * position as dist.
     */
    public static double  nmeaLat;
    public static double  nmeaLon;

    /**
     * Last counts that played a sound. oldOrd is reset to "0" when the order count drops to zero;
     * oldMessage is never reset.
     */
    String oldOrd;
    String oldMessage;

    /**
     * Created on the thread that constructs the service, which is the main thread, so posted runs
     * execute there; someTask replaces it.
     */
    Handler handler = new Handler();

    /**
     * Lets worker threads show toasts on the main thread.
     */
    Handler handlerToast = new Handler();

    /**
     * Last err_code from the reply. It keeps its value across polls until a session-expired code
     * clears it.
     */
    int errCode;

    int ordCount;
    int msgCount;
    int newsCount;
    String drvBalance;

    /**
     * Default for drvBalance when the reply has no balance field. While drvBalance equals this
     * value, no balance notification is shown.
     */
    final String captionBalance="Баланс";


    /**
     * The poll task started most recently; each poll replaces it.
     */
    public static MyTask mt;

    SharedPreferences     sp;

    /**
     * Priority from the latest reply and the message shown with it when it rises above the stored
     * priority.
     */
    int priorityNew;
    int priority = -1;
    private String msgPriority;
    Date datePriority;
    /**
     * Driver state from the reply, which falls back to MyApplication.DRV_ONLINE when the field is
     * missing.
     */
    int stateDriver = 0;

    MyApplication app;
    /**
     * Tells OrderGetById what to do with its result: 1 fills the offer panel with the ask order, 2
     * fills it with the must order, and any other value opens the order screen.
     */
    int checkAoutoRazd;
    /**
     * Order ids copied into the panel's orderIdAuto, chosen by checkAoutoRazd.
     */
    String ask_id_auto,must_id_auto;

    /**
     * Last GPS fix, stamped with the device time when it arrived. A time of 0 means none yet, and
     * an accuracy of -1 means no reading.
     */
    public static long locGpsTime=0;
    public static double locGpsLat=0;
    public static double locGpsLon=0;
    public static int locGpsAcc=-1;
    /**
     * Whether GPS is usable. The provider and status callbacks keep it, and the poll thread checks
     * it again while it is false.
     */
    public static boolean locIsGpsEnabled=false;
    /**
     * Network provider state, updated only by the provider and status callbacks.
     */
    boolean locIsNwEnabled =false;

    LocationManager locationManager;

    final public static int ORD_NULL=-1;     /// нет заявки
    final public static int ORD_ASSIGNED=0;  /// назначена на водителя
    final public static int ORD_RIDING=1;
    final public static int ORD_ARRIVED=2;
    final public static int ORD_FREE=3;

    public static int orderState = ORD_NULL;
    public static long orderWaitTimeStart;
    public static long orderDowntimeStart;
    public static int orderIsCardPay;

    /**
     * Fetches one order by URL, then either opens order_capture_activity or fills the offer panel
     * of order_get_by_id_activity, according to checkAoutoRazd at the moment onPostExecute runs.
     */
    private class OrderGetById extends AsyncTask<String, Void, Void> {

        /**
         * Request body; onPreExecute turns it into &data.
         */
        String data = "";
        /**
         * content holds the raw reply text; contentErr holds the same text wrapped in braces.
         */
        String content,contentErr;
        String error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // URLEncoder leaves the plain word data unchanged, so the body sent is &data.
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // urls[0] is the full order.getById URL, with the session and order id already in
                // its query.
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // With output enabled, writing to the output stream sends the request as a POST
                // carrying the body.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);

                wr.flush();
                // The reply is decoded as cp1251 and read line by line, with the platform line
                // separator added back after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                content = sb.toString();
                contentErr="";
                contentErr+='{';
                contentErr+=sb.toString();
                contentErr+='}';

            } catch (MalformedURLException e) {
                // Any caught failure leaves content null and puts a message in error, which
                // onPostExecute checks first.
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
            super.onPostExecute(unused);

            // These defaults stay empty when the reply has no usable Success part.
            String from="";
            String to="";
            String phone="";
            String comment="";
            String errorMsg = "";
            try{
                // After a network failure only a toast is shown: no screen opens and the panel is
                // left as it is.
                if(error!=null){
                    handlerToast.post(new Runnable() {
                        public void run() {

                            Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // A null reply is given a built-in error object so that it takes the same parsing
                // path.
                if (content == null) content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                // A reply without an Error object throws here and leaves errorMsg empty, which
                // counts as success further down.
                try {
                    JSONObject jsonRootObject = new JSONObject(content);
                    JSONObject jsonError = jsonRootObject.getJSONObject("Error");
                    errorMsg = jsonError.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e){
                Log.e("MyService",e.getMessage());
                return;
            }
            // Success is parsed separately, so a reply that carries both Error and Success still
            // has its fields read.
            try {
                try {
                    JSONObject jObj = new JSONObject(content);
                    // getString returns the text of whatever Success holds, so only an empty
                    // string value takes the first branch; an array goes to the else branch.
                    String klient = jObj.getString("Success");
                    if (klient.length() == 0) {
                        from = "";
                    } else {

                        // The first Success entry holds the order. route[0] supplies from and
                        // route[1] supplies to, both by title. A route with fewer than two entries
                        // throws before any of the four strings is set, so they all stay empty.
                        JSONObject c = jObj.optJSONArray("Success").getJSONObject(0);
                        JSONArray marker = c.getJSONArray("route");

                        JSONObject marker1 = marker.getJSONObject(0);
                        JSONObject marker2 = marker.getJSONObject(1);

                        phone = c.getString("phone");
                        comment = c.getString("note");

                        from = marker1.getString("title");
                        to = marker2.getString("title");

                        // pay falls back to 0 and is stored in the static orderIsCardPay.
                        orderIsCardPay=c.optInt("pay", 0);
                    }

                }catch (JSONException e){
                    e.printStackTrace();

                }
                // The non-short-circuit & gives the same result as && here, because both sides are
                // plain comparisons.
                if (checkAoutoRazd != 1 & checkAoutoRazd != 2) {

                    // Any Error message stops the screen from opening. Otherwise the current
                    // orderId is saved as the old id, which the cancellation check in the reply
                    // handling compares against.
                    if(!TextUtils.isEmpty(errorMsg)){
                        // A service has no window for a dialog: the error is shown as a toast.
                        Toast.makeText(getApplicationContext(), "Ошибка! " + errorMsg, Toast.LENGTH_LONG).show();
                    }else {

                        ((MyApplication) getApplication()).setOrder_IdOld(orderId);
                        // The extras carry orderStr as idOrder, together with the from, to, phone
                        // and note values read above.
                        Intent intent = new Intent(MyService.this, order_capture_activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("idOrder", orderStr);
                        intent.putExtra("fromTo", from);
                        intent.putExtra("beforeTo", to);
                        intent.putExtra("phone", phone);
                        intent.putExtra("note", comment);
                        sendBroadcast(new Intent("finishActivity"));
                        startActivity(intent);
                    }
                }else{
                    // The panel views are static fields of order_get_by_id_activity. This block
                    // sits inside the outer try, so any exception thrown here is only logged.
                    order_get_by_id_activity.autoTextView.setVisibility(View.VISIBLE);
                    order_get_by_id_activity.autoAdressFromTextView.setVisibility(View.VISIBLE);
                    order_get_by_id_activity.autoBtn.setVisibility(View.VISIBLE);
                    // 1 takes ask_id_auto and 2 takes must_id_auto, as a poll last set them.
                    if(checkAoutoRazd==1){
                        order_get_by_id_activity.orderIdAuto=ask_id_auto;
                    }else{
                        order_get_by_id_activity.orderIdAuto=must_id_auto;
                    }
                    order_get_by_id_activity.autoAdressFromTextView.setText(from);
                    order_get_by_id_activity.autoBtn.requestFocus();


                }
            }
            catch (Exception e){
                Log.e("MyService",e.getMessage());
            }

        }
    }

    /**
     * One poll request: sends the chosen position and order id to location.setGPS.php. Then, on
     * the main thread, it parses the reply, schedules the next poll and applies the reply to
     * sounds, toasts, notifications, MyApplication state and screens.
     */
    public class MyTask  extends AsyncTask<Void, Void, Void> {
        /**
         * Set to 1 at the start of doInBackground; the reply is parsed only when it is 1.
         */
        int checkData;
        String data = "";
        /**
         * Reply text wrapped in braces, or null when the request failed.
         */
        String content;
        String error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        @Override
        protected Void doInBackground(Void... unused) {
            checkData=1;
            try {
                // Screen code from MyApplication, sent as scr.
                String scr=((MyApplication)getApplication()).getScreenForServer();

                // Optional value from the preference key red, added as cheap only when it is not
                // empty.
                String redirect = sp.getString("red", "");

                // The poll thread set latitude, longitude, acc and gpsSet just before this task
                // started. dist is Util.geoDist between the reported position and the last NMEA
                // position.
                String  sURL  = "http://"+hostName+"/location.setGPS.php?h=" + sessionName + "&gps="+gpsSet+
                        "&lat="+latitude+"&lng="+longitude+"&acc="+acc+"&scr="+scr+
                        "&sat="+nmeaCoordStr+"&stime="+nmeaTime+
                        "&dist="+Util.geoDist(latitude, longitude, nmeaLat, nmeaLon);

                if (!TextUtils.isEmpty(redirect)) {
                    sURL = sURL+"&cheap="+redirect;
                }
                // An orderId of 0 means no order, so the id parameter is left out.
                if (orderId != 0) {
                    sURL = sURL+"&id="+orderId;
                }
                // tsLong is the current Unix time in seconds minus Util.T_01_01_2020.
                long tsLong = System.currentTimeMillis()/1000      - Util.T_01_01_2020 ;

                TimeZone timeZone = TimeZone.getDefault();
                // The default zone's raw offset plus its DST savings, both in milliseconds, are
                // added as seconds. For a zone three hours ahead with no DST savings, 10 800 is
                // added. The DST savings are added whether or not daylight time applies at this
                // moment.
                long date1 = tsLong + ( ( timeZone.getRawOffset() + timeZone.getDSTSavings() )  / 1000) ;

                sURL = sURL+"&syn="+date1;

                URL url = new URL(sURL);
                URLConnection conn = url.openConnection();

                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);

                wr.flush();
                // The reply is decoded as cp1251.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The body is wrapped in braces before parsing, so the server's text is read as
                // the members of one JSON object. An empty body becomes {}.
                content ="";
                content += "{";
                content += sb.toString();
                content += "}";

            } catch (MalformedURLException e) {

                // The prefixes 1, 2 and 3 tell apart a bad URL, an I/O failure and a null pointer;
                // other exceptions are not caught here.
                error = "1: "+e.getMessage();
                e.printStackTrace();

            } catch (IOException e) {
                error = "2: "+e.getMessage();
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                error = "3: "+e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // On failure, the toast runnable also posts the next poll, so the loop goes on after
            // network errors.
            if(error!=null){
                handlerToast.post(new Runnable() {
                    public void run() {

                        Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
                        handler.postDelayed(pollRunnable, period);
                    }
                });
            } else {
                String msg = "";
                String ask_id = null ;
                String must_id = null;
                // Each group of fields is parsed in its own try, so a missing key skips only its
                // own group. For example, a reply with response.order_id but no ask_id still
                // updates the counters.
                if (checkData == 1) {

                    if (content == null) content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                    // Error.msg and err_code are read from the top level. A missing Error object
                    // leaves msg empty and errCode at its previous value.
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonError = jsonRootObject.getJSONObject("Error");
                        msg = jsonError.getString("msg");
                        errCode = jsonError.getInt("err_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // must_id and ask_id become null when they are missing, and that later decides
                    // whether the panel is hidden.
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonResponse = jsonRootObject.getJSONObject("response");
                        must_id = jsonResponse.getString("must_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        must_id = null;
                    }
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonResponse = jsonRootObject.getJSONObject("response");
                        ask_id = jsonResponse.getString("ask_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ask_id = null;
                    }
                    // getInt throws when order_id is missing. None of the counters below are then
                    // updated, so they keep their values from the previous poll.
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonResponse = jsonRootObject.getJSONObject("response");

                        // Every successful read of the order id is also saved as lastOrderId in
                        // preferences.
                        orderId = jsonResponse.getInt("order_id");

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("lastOrderId", orderId);
                        editor.apply();

                        // ord_cnt and msg_cnt are read both as text, for the sound comparison, and
                        // as numbers for MyApplication.
                        orderCount = jsonResponse.getString("ord_cnt");
                        orderCountCheck = jsonResponse.getInt("ord_cnt");
                        messageCount = jsonResponse.getString("msg_cnt");
                        ordCount = jsonResponse.optInt("ord_cnt", 0);
                        msgCount = jsonResponse.optInt("msg_cnt", 0);
                        newsCount = jsonResponse.optInt("news_cnt", 0);
                        // balance falls back to captionBalance, and diff falls back to 0.
                        drvBalance = jsonResponse.optString("balance", captionBalance);
                        timeSrvDiff = jsonResponse.optLong("diff", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // priority and msg are read together; if priority is missing, both keep their
                    // previous values.
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonResponse = jsonRootObject.getJSONObject("response");

                        priorityNew = jsonResponse.getInt("priority");
                        msgPriority = jsonResponse.getString("msg");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // stateDriver is reset before parsing, so a reply without a state field
                    // reports DRV_ONLINE.
                    stateDriver = MyApplication.DRV_ONLINE;
                    try {
                        JSONObject jsonRootObject = new JSONObject(content);
                        JSONObject jsonResponse = jsonRootObject.getJSONObject("response");
                        stateDriver = jsonResponse.getInt("state");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The next poll is scheduled period milliseconds from now, before any part of the
                // reply is acted on.
                handler.postDelayed(pollRunnable, period);

                // A session-expired code clears errCode and msg, stops the order-capture
                // background work and opens start_app_activity. Because msg is cleared, the else
                // branch below still runs for the same reply.
                if (errCode == JsonLoader.ERR_API_SESSION_EXPIRED) {
                    errCode = 0;
                    msg = "";
                    order_capture_activity.stopBackgroundTasks();
                    Intent intent = new Intent(MyService.this, start_app_activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendBroadcast(new Intent("finishActivity"));
                    startActivity(intent);
                }
                // A non-empty server message is only shown as a toast. None of the counters,
                // sounds or screens below are applied for that reply.
                if (!TextUtils.isEmpty(msg)) {
                    final  String finalErrorMsg = msg;
                    handlerToast.post(new Runnable() {
                        public void run() {

                            Toast.makeText(getApplicationContext(),finalErrorMsg, Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {

                    // A null current screen is treated as empty text and sets MyApplication's
                    // check handler to chek.
                    String activ = ((MyApplication) getApplication()).getCurrentScreen();
                    if(activ==null){
                        ((MyApplication) getApplication()).setCheckHandler("chek");
                        activ="";
                    }
                    // When no order is left while the order-capture screen is current, its
                    // background work stops, the current screen becomes MAIN and MainActivity
                    // opens.
                    if (orderId == 0 & "ORDERCAPT".equals(activ)) {
                        order_capture_activity.stopBackgroundTasks();
                        ((MyApplication) getApplication()).setCurrentScreen("MAIN");
                        Intent intent = new Intent(MyService.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(new Intent("finishActivity"));
                        startActivity(intent);
                    }

                    // Counters still missing fall back to "0", so the equals calls below have text
                    // to compare.
                    if (orderCount == null) orderCount = "0";
                    if (messageCount == null) messageCount = "0";

                    // The sound choices come from the preference keys sound and soundAuto, with 0
                    // as the default, and are read again on every reply.
                    soundOrder = sp.getInt("sound", 0);
                    soundOrderAuto = sp.getInt("soundAuto", 0);

                    ((MyApplication) getApplication()).setOrderCountCheck(orderCountCheck);
                    ((MyApplication) getApplication()).setOrder_Id(orderId);

                    // No order sound plays while the current screen is APP.
                    if (!"APP".equals(activ)) {

                        // On the order-capture screen, or at zero orders, no sound plays, and a
                        // zero count resets oldOrd so that the next nonzero count is heard. For
                        // counts 0, 2, 2, 3 over four polls, the sound plays at the first 2 and at
                        // 3.
                        if (orderCount.equals("0") | activ.equals("ORDERCAPT")) {
                            if ((orderCount.equals("0"))) {
                                oldOrd = orderCount;
                            }
                        } else {
                            if (!orderCount.equals(oldOrd)) {
                                oldOrd = orderCount;
                                new Thread() {
                                    @Override
                                    public void run() {

                                        playOrdSound(soundOrder);

                                    }
                                }.start();
                            }
                        }
                    }

                    // The message sound plays when the count is nonzero and differs from the last
                    // count that sounded. oldMessage is not reset at zero, so counts 1, 0, 1 play
                    // the sound once.
                    if (!messageCount.equals("0")) {
                        if (!messageCount.equals(oldMessage)) {
                            oldMessage = messageCount;
                            new Thread() {
                                @Override
                                public void run() {

                                    Util.playSound(MyService.this  ,R.raw.message );
                                }
                            }.start();
                        }
                    }
                    // When the stored priority is unset (below 0), it takes the new value without
                    // a sound. A higher value replaces it with the push sound and the custom
                    // toast. An equal or lower value replaces it only once the stored one is at
                    // least 3 hours old (10 800 000 ms), and then without a sound.
                    priority = ((MyApplication) getApplication()).getPriority();
                    datePriority = ((MyApplication) getApplication()).getPriorityDate();
                    Date d = Calendar.getInstance().getTime();
                    if (priority < 0) {
                        ((MyApplication) getApplication()).setPriority(priorityNew);
                        ((MyApplication) getApplication()).setPriorityDate(d);
                    } else {
                        if (priorityNew > priority) {
                            ((MyApplication) getApplication()).setPriority(priorityNew);
                            ((MyApplication) getApplication()).setPriorityDate(d);
                            Util.playSound(MyService.this ,R.raw.push );
                            getCustomToast(msgPriority);
                        } else {
                            long d1 = datePriority.getTime();
                            long d2 = d.getTime();
                            if (d2 - d1 >= 1000 * 60 * 60 * 3) {
                                ((MyApplication) getApplication()).setPriority(priorityNew);
                                ((MyApplication) getApplication()).setPriorityDate(d);
                            }
                        }
                    }

                    // ask_id branch. In notAuto mode, the order is fetched for the panel with
                    // checkAoutoRazd 1. In any other mode, the auto sound plays and
                    // order_get_by_id_activity opens with AutoCheck ask, both only while its
                    // timeTick is 0.
                    try {
                        if (ask_id != null) {
                            if ("notAuto".equals(((MyApplication) getApplication()).getCheckAuto())) {
                                ask_id_auto = ask_id;
                                checkAoutoRazd = 1;
                                String url = "http://" + hostName + "/order.getById.php?h=" + sessionName + "&order_id=" + ask_id;
                                new OrderGetById().execute(url);
                            } else {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (order_get_by_id_activity.timeTick == 0) {
                                            playOrdSound(soundOrderAuto);
                                        }
                                    }
                                }.start();

                                // Opening this screen switches the mode to auto, so later polls
                                // take the other branch.
                                if (order_get_by_id_activity.timeTick == 0) {
                                    ((MyApplication) getApplication()).setCheckAuto("auto");
                                    Intent intent = new Intent(MyService.this, order_get_by_id_activity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("idOrder", ask_id);
                                    intent.putExtra("AutoCheck", "ask");
                                    sendBroadcast(new Intent("finishActivity"));
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // With no ask order in notAuto mode the panel is hidden. Exceptions
                            // are caught so that the must handling still runs.
                            if ("notAuto".equals(((MyApplication) getApplication()).getCheckAuto())) {
                                order_get_by_id_activity.autoTextView.setVisibility(View.INVISIBLE);
                                order_get_by_id_activity.autoAdressFromTextView.setVisibility(View.INVISIBLE);
                                order_get_by_id_activity.autoBtn.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception er) {

                        er.printStackTrace();
                    }

                    try {
                        // must_id is handled the other way round. notAuto mode plays the auto
                        // sound and opens order_get_by_id_activity with AutoCheck must, both when
                        // timeTick is 0. Other modes fetch the order for the panel with
                        // checkAoutoRazd 2.
                        if (must_id != null) {
                            if ("notAuto".equals(((MyApplication) getApplication()).getCheckAuto())) {

                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (order_get_by_id_activity.timeTick == 0) {
                                            playOrdSound(soundOrderAuto);
                                        }
                                    }

                                }.start();

                                if (order_get_by_id_activity.timeTick == 0) {
                                    ((MyApplication) getApplication()).setCheckAuto("auto");
                                    Intent intent = new Intent(MyService.this, order_get_by_id_activity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("idOrder", must_id);
                                    intent.putExtra("AutoCheck", "must");
                                    sendBroadcast(new Intent("finishActivity"));
                                    startActivity(intent);
                                }

                            } else {
                                checkAoutoRazd = 2;
                                must_id_auto = must_id;
                                String url = "http://" + hostName + "/order.getById.php?h=" + sessionName + "&order_id=" + must_id;
                                new OrderGetById().execute(url);
                            }
                        } else if ("notAuto".equals(app.getCheckAuto())) {
                            order_get_by_id_activity.autoTextView.setVisibility(View.INVISIBLE);
                            order_get_by_id_activity.autoAdressFromTextView.setVisibility(View.INVISIBLE);
                            order_get_by_id_activity.autoBtn.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception er) {

                        er.printStackTrace();
                    }

                    // When the reply has neither an ask nor a must order and the mode is auto, the
                    // mode is cleared and applications_activity opens.
                    if (ask_id == null & must_id == null & "auto".equals(app.getCheckAuto())) {
                        ((MyApplication) getApplication()).setCheckAuto("");
                        Intent intent = new Intent(MyService.this, applications_activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(new Intent("finishActivity"));
                        startActivity(intent);
                    }

                    // While checkOrd is notCheck, an orderId that differs from the one
                    // OrderGetById saved as old shows the cancellation toast once and then sets
                    // checkOrd to check.
                    if ("notCheck".equals(((MyApplication) getApplication()).getCheckOrd()) && ((MyApplication) getApplication()).getOrder_IdOld() != orderId) {
                        handlerToast.post(new Runnable() {
                            public void run() {

                                Toast.makeText(getApplicationContext(), "Внимание! Заявка отменена!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        ((MyApplication) getApplication()).setCheckOrd("check");
                    }

                    // A changed balance is stored in MyApplication.currBalance and shown as a
                    // notification, unless it is the captionBalance default. The block is guarded,
                    // so a failure here does not skip the order fetch below.
                    try {
                        if (!MyApplication.currBalance.equals(drvBalance)) {
                            if (!captionBalance.equals(drvBalance)) {
                                Util.showNotification(MyService.this, start_app_activity.class, "Баланс: " + drvBalance, false, 1);

                            }
                            MyApplication.currBalance = drvBalance;
                        }

                        // On MAIN, the counters, balance and driver state are copied into
                        // MyApplication and a local updateinfo broadcast is sent, and a state
                        // change also clears isSendDrvState. On ORDERCAPT, only the message count
                        // is copied.
                        if (activ.equals("MAIN")) {

                            if (stateDriver != MyApplication.drvStateOnline) {
                                MyApplication.isSendDrvState = false;
                                MyApplication.drvStateOnline = stateDriver;
                            }
                            MyApplication.currOrdCnt = ordCount;
                            MyApplication.currMsgCnt = msgCount;
                            MyApplication.currNewsCnt = newsCount;
                            MyApplication.currBalance = drvBalance;
                            sendMessageUpdateInfo();
             
                        } else if (activ.equals("ORDERCAPT")) {
                            MyApplication.currMsgCnt = msgCount;
                            sendMessageUpdateInfo();
                        }
                    }catch (Exception e){e.printStackTrace();}

                    // While an order is active and the order-capture screen is not current, the
                    // order is fetched and OrderGetById opens that screen. This repeats on every
                    // poll until that screen is current.
                    if(! "ORDERCAPT".equals(activ) & orderId != 0 ) {
                        orderStr=Integer.toString(orderId);
                        // The current order opens its screen, not the offer panel of an earlier ask or must.
                        checkAoutoRazd = 0;

                        // Each OrderGetById started during this reply reads checkAoutoRazd only in
                        // its own onPostExecute. That runs on the main thread after this method
                        // returns, so all of them see the last value set here.
                        String url = "http://" + hostName + "/order.getById.php?h=" + sessionName + "&order_id=" + orderId;

                        new OrderGetById().execute(url);
                    }
                }

            }

        }

    }

    /**
     * GPS registration happens once here; polling starts only in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = (MyApplication) getApplication();

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        initGPS();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        checkWorkService = 2;
      // The service goes to the foreground with a notification that opens start_app_activity,
      // using the id that onDestroy cancels.
      startForeground(SERVICE_NOTIFICATION_ID, Util.buildNotification(this,start_app_activity.class,"Зарабатываете здесь",false,SERVICE_NOTIFICATION_ID));
        // Each start call runs someTask, which builds a new handler and poll runnable and posts a
        // first poll at once.
        someTask();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed is set before the pending poll is removed. A worker thread that posts again
        // after this point leaves a runnable that returns at once.
        if(priorityToastTimer!=null) priorityToastTimer.cancel();
        destroyed = true;
        if(handler!=null) handler.removeCallbacks(pollRunnable);
        // Location updates and the NMEA message listener are removed from the same manager that
        // initGPS used.
        if(locationManager!=null) {
            locationManager.removeUpdates(this);
            if(nmeaMessageListener!=null) locationManager.removeNmeaListener(nmeaMessageListener);
        }
        nm.cancel(SERVICE_NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delay between polls in milliseconds: 18 000, which is 18 seconds.
     */
    public static int period = 18000;

    /**
     * Current order id from the last reply, 0 for none. It is sent as id and compared in the
     * screen logic.
     */
    public static int orderId = 0;

    /**
     * Decimal text of orderId, passed to the order screen as idOrder.
     */
    String orderStr;

    /**
     * Starts the poll loop. Each run chooses a position on a worker thread and starts MyTask,
     * whose reply handling posts the runnable again.
     */
    void someTask() {
        // This call runs on the main thread from onStartCommand, so the new handler also posts to
        // the main thread.
        handler = new Handler();
        // The runnable only starts a worker thread, so choosing the position and preparing the
        // request stay off the main thread.
        pollRunnable = () -> {
                // A poll that was under way when the service stopped schedules no more.
                if (destroyed) return;
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        // GPS state is checked again with the LocationManager only while the flag
                        // is false.
                        if(!locIsGpsEnabled) {
                            locIsGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        }

                       // The position is chosen in this order: a GPS fix younger than GPS_DELAY;
                       // otherwise, with GPS on and either at least 3 satellites or an NMEA fix,
                       // the last GPS fix however old; otherwise a network fix younger than 60 s;
                       // otherwise any older GPS fix. For example, a GPS fix 90 s old with 5
                       // satellites in view gives flag 01.
                       if(locGpsTime>0 && Math.abs(System.currentTimeMillis()-locGpsTime)<GPS_DELAY) {
                            // последние координаты от gps
                            latitude = locGpsLat;
                            longitude = locGpsLon;
                            acc = locGpsAcc;
                            gpsSet = "1"; // gps
                        } else if(locIsGpsEnabled && (MyApplication.satelliteCnt >=3 || MyApplication.isNmeaFix)){
                            // свежих координат от gps нет, но спутники видны
                            latitude = locGpsLat;
                            longitude = locGpsLon;
                            acc = locGpsAcc;
                            gpsSet = "01";

                        } else if (locNwTime>0 && Math.abs(System.currentTimeMillis()-locNwTime)<(1000*60)) {
                            // есть координаты по сети
                            latitude = locNwLat;
                            longitude = locNwLon;
                            acc = locNwAcc;
                            // 001 marks a network position sent while GPS is on and has produced
                            // at least one fix, with accuracy of 100 m or better.
                            if (locIsGpsEnabled && locGpsTime>0 && acc<=MIN_NW_DISTANCE) {
                                gpsSet = "001";
                            } else {
                                gpsSet = "0"; // net
                            }

                        } else if(locGpsTime>0) {
                            // только старые координаты от gps
                            latitude = locGpsLat;
                            longitude = locGpsLon;
                            acc = locGpsAcc;
                            gpsSet = "0"; // net
                        } else {
                            // координаты отсутствуют
                            gpsSet = "0"; // net
                        }

                        // When no position is available, latitude, longitude and acc keep their
                        // values from the previous poll.
                        app.setLatitude(latitude);
                        app.setLongitude(longitude);

                        // Host and session are read here on the worker thread, before MyTask
                        // builds its URL.
                        hostName = sp.getString("host", "");
                       sessionName = sp.getString("session", "");

                        // When MyApplication reports capture task state 1, this poll sends
                        // nothing, posts the next poll and sets the state back to 0, so exactly
                        // one request is skipped.
                        if ("1".equals(((MyApplication) getApplication()).getOrderCaptureTaskState())) {
                            handler.postDelayed(pollRunnable, period);
                            ((MyApplication) getApplication()).setOrderCaptureTaskState("0");
                        } else {
                            // MyTask is started from this worker thread, and its reply handling
                            // posts pollRunnable again.
                            mt = new MyTask();
                            mt.execute();
                        }
                    }
                };

                thread.start();

        };
        // With a delay of 0, the first poll runs as soon as the main thread is free.
        handler.postDelayed(pollRunnable, 0);
    }

    /**
     * Shows s in custom_toast_layout, centred vertically. A 10 000 ms timer with 1 000 ms ticks
     * shows the same toast again on each tick and at the end, which keeps it on screen for about
     * 10 seconds. The work is posted to the main looper, so any thread can call this.
     */
    public void getCustomToast(final String s)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                LayoutInflater inflater = ( LayoutInflater )getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                View layout = inflater.inflate(R.layout.custom_toast_layout, null);

                TextView tv = (TextView)layout.findViewById(R.id.tvToast);
                tv.setText(s);

                final Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);

                toast.show();
                priorityToastTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                    public void onFinish() {
                        toast.show();
                    }
                };
                priorityToastTimer.start();



            }
        });
    }

    /**
     * Sends custom-event-updateinfo within the app only, after the counters for MAIN or ORDERCAPT
     * have been copied into MyApplication.
     */
    private void sendMessageUpdateInfo() {
        Log.d("MyServer", "LocalBroadcasting message updateinfo");
        Intent intent = new Intent("custom-event-updateinfo");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handles one NMEA sentence. Only GGA sentences update the NMEA position, time, satellite
     * count, fix flag and satellite label in MyApplication.
     */
    private void doNmea(String s) {

        // Until a GGA sentence sets a label, the label is a single dot.
        if (TextUtils.isEmpty(MyApplication.satelliteInfo)) {
            MyApplication.satelliteInfo = ".";
        }

        // GGA must start at index 3, after the $ and the two-letter talker id, as in $GPGGA or
        // $GNGGA.
        if (s.indexOf("GGA") == 3) {

            String tmp[] = s.split(",");
            String sat = "";
            nmeaCoordStr = "";

            // At least 8 fields are needed to reach the satellite count in field 7. Shorter
            // sentences leave both the label and the coordinate text empty.
            if (tmp.length >= 8) {
                // Fields 2 to 5 are latitude, N or S, longitude, and E or W. With 4200.8584, N,
                // 07400.1234 and W, the text is 4200.8584N07400.1234W.
                nmeaCoordStr = tmp[2].trim() + tmp[3].trim() + tmp[4].trim() + tmp[5].trim();
                nmeaLat = nmeaToDegree(tmp[2].trim(), tmp[3].trim());
                nmeaLon = nmeaToDegree(tmp[4].trim(), tmp[5].trim());
                // The reading time is the device clock shifted by Util.TZ_SERVER, not the time
                // carried in the sentence.
                nmeaTime = Util.getTimeStr(System.currentTimeMillis()+Util.TZ_SERVER);

                // A count that does not parse, such as an empty field, becomes 0.
                sat = tmp[7].trim();
                try {
                    MyApplication.satelliteCnt = Integer.parseInt(sat);
                } catch (Exception ex) {
                    MyApplication.satelliteCnt = 0;
                }
                // A count of zero shows no number, and a fix adds a plus sign. Count 7 with a fix
                // gives 7+, and count 0 with a fix gives +.
                if ("0".equals(sat)) {
                    sat = "";
                }

                // gps fix
                if ("1".equals(tmp[6]) || "2".equals(tmp[6])) {  // 2. dgps fix
                    MyApplication.isNmeaFix = true;
                } else {
                    MyApplication.isNmeaFix = false;
                }

                if (MyApplication.isNmeaFix) {
                    sat += "+";
                }

                // A non-empty label is prefixed with a space and the symbol from the escaped
                // literal.
                if (!"".equals(sat)) {
                    sat = " \uD83D\uDCE1" + sat;
                }
            }

            MyApplication.satelliteInfo = sat;

            // satelliteTime records when the label was last set.
            MyApplication.satelliteTime = System.currentTimeMillis();
        }
    }

    /**
     * Registers this service for GPS and network updates and adds an NMEA listener, stopping early
     * when a step fails.
     */
    private void initGPS() {

        // Without a LocationManager, the method returns and nothing is registered.
        if((locationManager = (LocationManager) getSystemService(LOCATION_SERVICE)) == null) return;

        // Either fine or coarse permission is enough to continue. With neither, the
        // permission_location string is shown as a toast and no listener is registered.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            AppUI.showToast(getApplicationContext(), getResources().getString(R.string.permission_location));
            return;
        }

        try {
            // A failed GPS registration ends setup, so neither network updates nor the NMEA
            // listener are registered. A failed network registration is only logged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

        } catch(Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The two listener types take their arguments in opposite order: timestamp first in the
        // old one, message first in the new one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            GpsStatus.NmeaListener nmeaListener = (timestamp, nmeaString) -> doNmea(nmeaString);
            locationManager.addNmeaListener(nmeaListener);
        } else {
            // для android 7 и выше
            nmeaMessageListener = (nmeaString, timestamp) -> doNmea(nmeaString);
            locationManager.addNmeaListener(nmeaMessageListener, null);
        }
    }

    /**
     * For GPS, any status other than AVAILABLE clears the flag. If the provider is still switched
     * on in settings, the flag is set back to true, so only a disabled provider keeps it false.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        if (provider.equals(LocationManager.GPS_PROVIDER)) {

            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    locIsGpsEnabled = false;
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    locIsGpsEnabled = false;
                    break;

                case LocationProvider.AVAILABLE:
                    locIsGpsEnabled = true;
                    break;

                default:
                    locIsGpsEnabled = false;
                    break;
            }

            if (!locIsGpsEnabled) {
                locIsGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {

            // Network status only updates locIsNwEnabled.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    locIsNwEnabled = false;
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    locIsNwEnabled = false;
                    break;

                case LocationProvider.AVAILABLE:
                    locIsNwEnabled = true;
                    break;

                default:
                    locIsNwEnabled = false;
                    break;
            }

        }
    }

    /**
     * Settings switches are tracked for both providers; other provider names are ignored.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            locIsGpsEnabled = true;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            locIsNwEnabled = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            locIsGpsEnabled = false;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            locIsNwEnabled = false;
        }
    }

    /**
     * Only the provider name decides where a fix is stored. The stored time is the device clock at
     * delivery, not Location.getTime.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getProvider() == null) {
                 return;
            }

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // A GPS fix whose latitude or longitude is exactly 0 is dropped and does not refresh
            // locGpsTime.
            if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                locGpsLat = location.getLatitude();
                locGpsLon = location.getLongitude();
                locGpsAcc = (int)location.getAccuracy();
                locGpsTime = System.currentTimeMillis();
            }
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            // Network fixes are stored without that check.
            locNwLat = location.getLatitude();
            locNwLon = location.getLongitude();
            locNwAcc = (int)location.getAccuracy();
            locNwTime = System.currentTimeMillis();

        }

    }

    public static String getUrl(String path, String params) {
        return "http://" + hostName + path + "?h=" + sessionName + params;
    }

    /**
     * Shows msg as a long toast on the main thread, or a default connection-error text when msg is
     * empty. When restart is true, it also posts the next poll.
     */
    private void showToast(String msg, Boolean restart) {
        if (TextUtils.isEmpty(msg)) {
            msg = "Ошибка соединения с сервером!";
        }
        final String toastMsg = msg;

        handlerToast.post(() -> {
            AppUI.showToast(getApplicationContext(), toastMsg, Toast.LENGTH_LONG);

            if (restart) {
                handler.postDelayed(pollRunnable, period);
            }
        });
    }

    /**
     * Plays the order sound chosen by ordSound on a new thread. 0 and 1 both play order, 2 to 4
     * play order1 to order3, and any other value plays nothing.
     */
    private void playOrdSound(final int ordSound) {
        new Thread() {
            @Override
            public void run() {
                switch (ordSound) {
                    case 0 :
                        Util.playSound(MyService.this  ,R.raw.order );
                        break;
                    case 1 :
                        Util.playSound(MyService.this  ,R.raw.order );
                        break;
                    case 2 :
                        Util.playSound(MyService.this  ,R.raw.order1 );
                        break;
                    case 3 :
                        Util.playSound(MyService.this  ,R.raw.order2 );
                        break;
                    case 4 :
                        Util.playSound(MyService.this  ,R.raw.order3);
                        break;
                }
            }
        }.start();
    }

    /**
     * Works like MyTask: it builds the same setGPS URL without the sat, stime and dist parameters
     * and loads it with JsonLoader, whose JsonParser subclass applies the reply. Here the reply
     * fields sit at the top level instead of under response, and a missing ask_id or must_id comes
     * back as an empty string.
     */
    private void sendSetGps() {
        String scr = ((MyApplication) getApplication()).getScreenForServer();
        String sURL = getUrl("/location.setGPS.php", "&gps=" + gpsSet + "&lat=" + latitude + "&lng=" + longitude + "&acc=" + acc + "&scr=" + scr);
        String redirect = sp.getString("red", "");

        if (!TextUtils.isEmpty(redirect)) {
            sURL += "&cheap=" + redirect;
        }

        if (orderId != 0) {
            sURL += "&id=" + orderId;
        }

        long tsLong = System.currentTimeMillis() / 1000 - Util.T_01_01_2020;
        TimeZone timeZone = TimeZone.getDefault();
        long date1 = tsLong + ( ( timeZone.getRawOffset() + timeZone.getDSTSavings() )  / 1000);

        sURL += "&syn=" + date1;

        try {
            new JsonLoader(sURL, new JsonParser(getApplication(), false, "", "") {
                @Override
                public JSONObject parse(String content) {
                    // errorCode and errorMsg are the parser's fields, as they stand after
                    // super.parse returns.
                    JSONObject jsonRootObject = super.parse(content);

                    // Network and null-pointer errors show a toast that also posts the next poll.
                    if (errorCode == JsonLoader.ERR_NETWORK || errorCode == JsonLoader.ERR_NULL_POINTER) {
                        showToast(errorMsg, true);
                        return jsonRootObject;
                    }

                    errCode = errorCode;

                    // Any other error message ends parsing here, before the counters are read and
                    // before the next poll is posted.
                    if (!TextUtils.isEmpty(errorMsg)) {
                        return jsonRootObject;
                    }

                    String ask_id = jsonRootObject.optString("ask_id");
                    String must_id = jsonRootObject.optString("must_id");
                    // Missing fields fall back to defaults instead of keeping the previous poll's
                    // values: order_id to 0, priority to 0, and state to DRV_ONLINE.
                    orderId = jsonRootObject.optInt("order_id", 0);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("lastOrderId", orderId);
                    editor.apply();

                    orderCount = jsonRootObject.optString("ord_cnt");
                    orderCountCheck = jsonRootObject.optInt("ord_cnt", 0);
                    messageCount = jsonRootObject.optString("msg_cnt");
                    ordCount = jsonRootObject.optInt("ord_cnt", 0);
                    msgCount = jsonRootObject.optInt("msg_cnt", 0);
                    newsCount = jsonRootObject.optInt("news_cnt", 0);
                    drvBalance = jsonRootObject.optString("balance", captionBalance);
                    timeSrvDiff = jsonRootObject.optLong("diff", 0);

                    priorityNew = jsonRootObject.optInt("priority", 0);
                    msgPriority = jsonRootObject.optString("msg");

                    stateDriver = jsonRootObject.optInt("state", MyApplication.DRV_ONLINE);

                    handler.postDelayed(pollRunnable, period);

                    if (errCode == JsonLoader.ERR_API_SESSION_EXPIRED) {
                        errCode = 0;
                        errorMsg = "";
                        order_capture_activity.stopBackgroundTasks();
                        Intent intent = new Intent(MyService.this, start_app_activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(new Intent("finishActivity"));
                        startActivity(intent);
                    }

                    MyApplication application = (MyApplication)getApplication();

                    if (!TextUtils.isEmpty(errorMsg)) {
                        showToast(errorMsg, false);
                    }
                    else {
                        String activ = application.getCurrentScreen();

                        if (activ == null) {
                            application.setCheckHandler("chek");
                            activ = "";
                        }

                        if (orderId == 0 && "ORDERCAPT".equals(activ)) {
                            order_capture_activity.stopBackgroundTasks();
                            application.setCurrentScreen("MAIN");
                            Intent intent = new Intent(MyService.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendBroadcast(new Intent("finishActivity"));
                            startActivity(intent);
                        }

                        if (orderCount == null) {
                            orderCount = "0";
                        }
                        if (messageCount == null) {
                            messageCount = "0";
                        }

                        soundOrder = sp.getInt("sound", 0);
                        soundOrderAuto = sp.getInt("soundAuto", 0);

                        application.setOrderCountCheck(orderCountCheck);
                        application.setOrder_Id(orderId);

                        if (!"APP".equals(activ)) {

                            if ((orderCount.equals("0")) | activ.equals("ORDERCAPT")) {
                                if ((orderCount.equals("0"))) {
                                    oldOrd = orderCount;
                                }
                            } else {
                                if (!orderCount.equals(oldOrd)) {
                                    oldOrd = orderCount;
                                    playOrdSound(soundOrder);
                                }
                            }
                        }

                        // Here the message sound depends on the numeric msg_cnt being above 0.
                        if ((msgCount > 0)){
                            if (!messageCount.equals(oldMessage)) {
                                oldMessage = messageCount;
                                new Thread() {
                                    @Override
                                    public void run() {

                                        Util.playSound(MyService.this ,R.raw.message );
                                    }
                                }.start();
                            }
                        }
                        priority = application.getPriority();
                        datePriority = application.getPriorityDate();
                        Date d = Calendar.getInstance().getTime();
                        if (priority < 0) {
                            application.setPriority(priorityNew);
                            application.setPriorityDate(d);
                        } else {
                            if (priorityNew > priority) {
                                application.setPriority(priorityNew);
                                application.setPriorityDate(d);
                                Util.playSound(MyService.this ,R.raw.push );
                                getCustomToast(msgPriority);
                            } else {
                                long d1 = datePriority.getTime();
                                long d2 = d.getTime();
                                if (d2 - d1 >= 1000 * 60 * 60 * 3) {
                                    application.setPriority(priorityNew);
                                    application.setPriorityDate(d);
                                }
                            }
                        }

                        try {
                            if(!TextUtils.isEmpty(ask_id)) {
                                if ("notAuto".equals(application.getCheckAuto())) {
                                    ask_id_auto = ask_id;
                                    checkAoutoRazd = 1;
                                    String url = getUrl("/order.getById.php", "&order_id=" + ask_id);
                                    new OrderGetById().execute(url);
                                } else {
                                    // In auto mode, the ask sound plays only while timeTick is not
                                    // 0, and the screen opens only when it is 0.
                                    if (order_get_by_id_activity.timeTick != 0) {
                                        playOrdSound(soundOrderAuto);
                                    } else {
                                        application.setCheckAuto("auto");
                                        Intent intent = new Intent(MyService.this, order_get_by_id_activity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("idOrder", ask_id);
                                        intent.putExtra("AutoCheck", "ask");
                                        sendBroadcast(new Intent("finishActivity"));
                                        startActivity(intent);
                                    }
                                }
                            }else{
                                if ("notAuto".equals(application.getCheckAuto())) {
                                    order_get_by_id_activity.autoTextView.setVisibility(View.INVISIBLE);
                                    order_get_by_id_activity.autoAdressFromTextView.setVisibility(View.INVISIBLE);
                                    order_get_by_id_activity.autoBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        catch (Exception er){
                            er.printStackTrace();
                        }

                        try {
                            if(!TextUtils.isEmpty(must_id)){
                                if ("notAuto".equals(application.getCheckAuto())) {
                                    // In notAuto mode, the sound and the screen both need timeTick
                                    // to be 0.
                                    if (order_get_by_id_activity.timeTick == 0) {
                                        playOrdSound(soundOrderAuto);
                                        application.setCheckAuto("auto");
                                        Intent intent = new Intent(MyService.this, order_get_by_id_activity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("idOrder", must_id);
                                        intent.putExtra("AutoCheck", "must");
                                        sendBroadcast(new Intent("finishActivity"));
                                        startActivity(intent);
                                    }
                                }
                                else {
                                    checkAoutoRazd = 2;
                                    must_id_auto = must_id;
                                    String url = getUrl("/order.getById.php", "&order_id=" + must_id);
                                    new OrderGetById().execute(url);
                                }
                            }
                            else {
                                if ("notAuto".equals(application.getCheckAuto())) {
                                    order_get_by_id_activity.autoTextView.setVisibility(View.INVISIBLE);
                                    order_get_by_id_activity.autoAdressFromTextView.setVisibility(View.INVISIBLE);
                                    order_get_by_id_activity.autoBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        catch (Exception er){
                            er.printStackTrace();
                        }

                        if (TextUtils.isEmpty(ask_id) && TextUtils.isEmpty(must_id) && "auto".equals(application.getCheckAuto())) {
                            application.setCheckAuto("");
                            Intent intent = new Intent(MyService.this, applications_activity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendBroadcast(new Intent("finishActivity"));
                            startActivity(intent);
                        }


                        if ("notCheck".equals(application.getCheckOrd()) && application.getOrder_IdOld() != orderId) {
                            handlerToast.post(new Runnable() {
                                public void run() {

                                    Toast.makeText(getApplicationContext(), "Внимание! Заявка отменена!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            application.setCheckOrd("check");
                        }


                        try
                        {
                            if (!MyApplication.currBalance.equals(drvBalance)) {
                                if (!captionBalance.equals(drvBalance)) {
                                    Util.showNotification(MyService.this, start_app_activity.class, "Баланс: " + drvBalance, false, 1);

                                }
                                MyApplication.currBalance = drvBalance;
                            }

                            if (activ.equals("MAIN")) {

                                if (stateDriver != MyApplication.drvStateOnline) {
                                    MyApplication.isSendDrvState = false;
                                    MyApplication.drvStateOnline = stateDriver;
                                }
                                MyApplication.currOrdCnt = ordCount;
                                MyApplication.currMsgCnt = msgCount;
                                MyApplication.currNewsCnt = newsCount;
                                MyApplication.currBalance = drvBalance;
                                sendMessageUpdateInfo();

                            } else if (activ.equals("ORDERCAPT")) {
                                MyApplication.currMsgCnt = msgCount;
                                sendMessageUpdateInfo();
                            }
                        }catch (Exception e){e.printStackTrace();}

                        // checkAoutoRazd is not reset here, so this fetch's result follows
                        // whatever value the ask or must handling last left.
                        if ( (!("ORDERCAPT".equals(activ))) & orderId != 0 ) {
                            orderStr = Integer.toString(orderId);

                            String url = "http://" + hostName + "/order.getById.php?h=" + sessionName + "&order_id=" + orderId;

                            new OrderGetById().execute(url);
                        }
                    }

                    return jsonRootObject;
                }
            }).execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts an NMEA ddmm.mmmm or dddmm.mmmm value to signed decimal degrees. 4200.8584 gives 42
     * + 0.8584 / 60, about 42.014307, which is negated for S or W. An empty or unparsable value
     * returns 0.
     */
    private double nmeaToDegree(String coord, String dir) {
        double res = 0;
        double value;
        double dtmp;
        int dint;

        try {
            // 4200.8584 --> 42° 0.8584'
            value = Double.parseDouble(coord);

            // получим 42
            dint = (int) Math.floor(value / 100);

            // 42 --> 42.0
            dtmp = dint;

            // добавим минуты, переведенные в градусы
            res = dtmp + (value - 100 * dint) / 60;

            // учтем полушарие
            if ("S".equals(dir) || "W".equals(dir)) res *= -1;

        } catch (Exception ex) {
            // Parse failures are only printed, and res stays 0.
            ex.printStackTrace();
        }

        return res;
    }
}
