/*
 * Lists the addresses the server finds for the device's current position and passes the chosen one
 * to recalculation_activity. onCreate reads the host, the session and the coordinates stored in
 * MyApplication and starts PlaceGeocode, which fetches place.geocode.php, builds a title for each
 * item and fills the parallel idArr and titleArr lists. After a successful reply, a tap hands the
 * id and title over through static fields of recalculation_activity and closes this screen; a
 * server Error block is shown in a dialog instead. Back also returns to recalculation_activity
 * after resetting two of its static fields.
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
import android.widget.AdapterView;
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

public class place_geocode_activity extends Activity {

    SharedPreferences sp;

    String hostName, sessionName, errorMsg;

    /**
     * The coordinates are read once from MyApplication in onCreate and are not refreshed while
     * this screen is open.
     */
    double latitude, longitude;

    MyApplication app;

    ListView lvGPS;

    /**
     * Parallel lists: titleArr holds the row text and idArr holds the id at the same index, which
     * the click handler reads by row position.
     */
    ArrayList<String> idArr = new ArrayList<String>();
    ArrayList<String> titleArr = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_place_geocode);

        ContextCompat.registerReceiver(this,
                finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        lvGPS = (ListView) findViewById(R.id.lvGPS);

        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        latitude =  app.getLatitude();
        longitude =  app.getLongitude();

        // The doubles are appended with Java's default formatting, so 55.75 and 37.6 give
        // lat=55.75&lng=37.6; the session token is not encoded.
        String strURLPlaceGeo = "http://" + hostName + "/place.geocode.php?h=" + sessionName + "&lat="
                + latitude + "&lng=" + longitude;

        new PlaceGeocode().execute(strURLPlaceGeo);
    }

    private class PlaceGeocode extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(place_geocode_activity.this);
        String data = "";
        String content, error, contentErr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();
            try {
                // The request body becomes "&data"; writing it with setDoOutput turns the HTTP
                // request into a POST while the parameters stay in the URL.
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
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                        "cp1251"));

                StringBuilder sb = new StringBuilder();
                String line;

                // Read Server Response

                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // Both fields hold the same brace-wrapped text: the Error block is parsed from
                // contentErr and the items from content.
                content = "{" + sb.toString() + "}";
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

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            progressDialog.dismiss();

            if (error != null) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // With no error and no reply, a synthetic Error object sends the user to the error
                // dialog below.
                if (contentErr == null) {
                    contentErr = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                try {
                    JSONObject jObj = new JSONObject(contentErr);
                    JSONObject objError = jObj.getJSONObject("Error");
                    errorMsg = objError.getString("msg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jObj = new JSONObject(content);
                    JSONObject objResponse = jObj.getJSONObject("response");
                    JSONArray jArr = objResponse.getJSONArray("items");

                    // Items with a positive id are titled by street and house, so street "Main"
                    // and house "5" give "Main 5"; an id of zero or less puts obj in front, as in
                    // "obj Main 5". A missing key or a non-numeric id ends the loop and keeps the
                    // rows already added.
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject orderJsonObj = jArr.getJSONObject(i);
                        idArr.add(orderJsonObj.getString("id"));
                        String title;
                        if (orderJsonObj.getInt("id") > 0) {
                            title = orderJsonObj.getString("street") + " " + orderJsonObj.getString("house");
                        } else {
                            title = orderJsonObj.getString("obj") + " " + orderJsonObj.getString("street")
                                    + " " + orderJsonObj.getString("house");
                        }
                        titleArr.add(title);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list is filled only when no Error message came back; otherwise the list
                // stays empty and only the dialog is shown.
                if (errorMsg == null) {

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            place_geocode_activity.this, android.R.layout.simple_list_item_1,
                            titleArr);
                    lvGPS.setAdapter(adapter);

                    lvGPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                                long id) {

                            String idG = idArr.get(position);
                            String titleG = titleArr.get(position);

                            Intent intent = new Intent(place_geocode_activity.this,
                                    recalculation_activity.class);
                            // The choice reaches recalculation_activity through its static fields
                            // rather than intent extras, so they are set before startActivity.
                            recalculation_activity.searchId = idG;
                            recalculation_activity.searchItems = titleG;
                            startActivity(intent);
                            place_geocode_activity.this.finish();
                        }
                    });

                } else {

                    // The dialog's only button just closes it, and the screen stays open with an
                    // empty list.
                    AlertDialog.Builder builder = new AlertDialog.Builder(place_geocode_activity.this);

                    builder.setTitle("Ошибка!");
                    builder.setMessage(errorMsg);

                    builder.setNegativeButton("Ок",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to recalculation_activity, setting its static checkLog to "0" and
        // checkArrForGPS to 0.
        recalculation_activity.checkLog = "0";
        Intent intent = new Intent(place_geocode_activity.this,
                recalculation_activity.class);
        startActivity(intent);
        recalculation_activity.checkArrForGPS = 0;

        place_geocode_activity.this.finish();
    }

    /**
     * Закрытие окна
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            place_geocode_activity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is only logged, so super.onDestroy still runs.
            unregisterReceiver(finishReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication application = (MyApplication) getApplication();
        application.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication application = (MyApplication) getApplication();
        // Reports to MyApplication which screen is in front: "BKG" while paused and "GPS" while
        // shown.
        application.setScreenForServer("GPS");
    }
}
