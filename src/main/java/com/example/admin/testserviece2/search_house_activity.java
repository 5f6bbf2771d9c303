/*
 * Lets the user pick a house on a street passed in through intent extras and reports that house to
 * the server as the user's location. The search button starts searchTask, which fetches matching
 * houses from place.get.php and fills the four parallel "Go" lists. It then calls find, which
 * filters those lists by the typed text into the four "search" lists that back the ListView.
 * Tapping a row starts setPlace with a location.setPlace.php URL built from that row's id and
 * coordinates; on success it opens MainActivity. Host and session come from default shared
 * preferences, and a "finishActivity" broadcast closes the activity.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

public class search_house_activity extends Activity{

    /**
     * Filtered results shown in the list, kept as parallel lists: index i in each of the four
     * refers to the same house, and i equals the ListView position used in the click handler.
     */
    ArrayList<String> searchItems = new ArrayList<String>();
    ArrayList<String> searchId = new ArrayList<String>();
    ArrayList<String> searchLat = new ArrayList<String>();
    ArrayList<String> searchLng = new ArrayList<String>();

    /**
     * Unfiltered items from the last searchTask response, parallel by index like the search lists;
     * filled in onPostExecute, then read and cleared by find.
     */
    ArrayList<String> idGo = new ArrayList<String>();
    ArrayList<String> itemsGo = new ArrayList<String>();
    ArrayList<String> latGo = new ArrayList<String>();
    ArrayList<String> lngGo = new ArrayList<String>();

    SharedPreferences sp;
    EditText etSearch;
    ListView lvSearch;

    /**
     * Read once in onCreate and pasted into every request URL; they default to an empty string
     * when the preference is absent.
     */
    String hostName;
    String sessionName;
    /**
     * streetId comes from the "idStreet" extra and is sent as the street parameter; streetName is
     * only displayed as the title.
     */
    String streetId;
    String streetName;

    /**
     * Lets other screens close this one by broadcasting "finishActivity"; registered in onCreate
     * and unregistered in onDestroy.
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
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication) getApplication()).getMyTheme());
        setContentView(R.layout.activity_search_house);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        sp = PreferenceManager.getDefaultSharedPreferences(this); // вкл  настроек

        etSearch = (EditText) findViewById(R.id.etSearch);
        lvSearch = (ListView) findViewById(R.id.lvSearch);


        Intent intent = getIntent();
        streetId = intent.getStringExtra("idStreet");
        streetName = intent.getStringExtra("streetName");

        TextView stName = (TextView) findViewById(R.id.textViewTitle);
        stName.setText(streetName);

        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        Button btnFind = (Button)findViewById(R.id.btnSearchHouse);
        btnFind.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // An empty field shows a toast and sends no request; any non-empty text, even
                // spaces, starts a search.
                if(etSearch.getText().toString().length() > 0) {
                    new searchTask().execute(etSearch.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "Введите номер дома!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView txV = (TextView)findViewById(R.id.textViewSearch);
        lvSearch.setEmptyView(txV);
    }

    /**
     * Rebuilds the displayed list from the Go lists by case-insensitive substring match, so typing
     * "12" keeps both "12А" and "112". A new adapter is set on each call, and the click listener
     * reads the search lists at tap time.
     */
    protected void find(String search) {

        searchId.clear();
        searchItems.clear();
        searchLat.clear();
        searchLng.clear();

        for (int i = 0; i < itemsGo.size(); i++) {
            // Both sides are lowercased with the default locale before comparing, so letter case
            // in house titles does not affect matching.
            if(itemsGo.get(i).toLowerCase().contains(search.toLowerCase())) {
                searchId.add(idGo.get(i));
                searchItems.add(itemsGo.get(i));
                searchLat.add(latGo.get(i));
                searchLng.add(lngGo.get(i));
            }
        }

        ArrayAdapter<String> arrayAdapter; // адаптер
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, searchItems);
        lvSearch.setAdapter(arrayAdapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                // The values are inserted into the URL without encoding, and t=h is sent as a
                // fixed parameter alongside the tapped row's id and coordinates.
                String url = "http://" + hostName + "/location.setPlace.php?h=" + sessionName + "&place_id=" + searchId.get(position) + "&lat=" + searchLat.get(position) + "&lng=" + searchLng.get(position) + "&t=h";
                new setPlace().execute(url);
            }

        });

        // Clearing after filtering means each searchTask result is used once; without this, the
        // next search would append its items to the old ones and show both.
        idGo.clear();
        itemsGo.clear();
        latGo.clear();
        lngGo.clear();
    }

    /**
     * Back goes explicitly to place_at_activity and closes this screen rather than returning to
     * whatever was below it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, place_at_activity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // here and super.onDestroy still runs.
        try
        {
            unregisterReceiver(finishReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Tells the application which screen to report: "BKG" while paused here, "PLACEH" while this
     * screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) this.getApplication()).setScreenForServer("PLACEH");
    }

    /**
     * Sends the chosen place to the server. The URL is passed in as params[0], "data" is written
     * as the request body, and the cp1251 reply is parsed for an Error message or a response
     * warning.
     */
    private class setPlace extends AsyncTask<String, Void , Void> {

        ProgressDialog progressDialog = new ProgressDialog(search_house_activity.this);
        String error;
        String content;
        /**
         * Ends up as "&data" after onPreExecute, because URL-encoding the word data leaves it
         * unchanged; it is the whole request body.
         */
        String data = "";
        String errorMsg;
        String warn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            // Теперь собираем все значения в кучу
            try {
                data +="&"+ URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                // For an http URL, enabling output makes the connection send a POST carrying the
                // body written next.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The reply is wrapped in braces before parsing, so a body like
                // "response":{"warn":"x"} becomes the object {"response":{"warn":"x"}}.
                content = "{" + sb.toString() + "}";
            } catch (MalformedURLException e) {
                // Any failure is recorded in error, and onPostExecute then shows only the
                // connection-failure toast.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!",Toast.LENGTH_SHORT).show();
            }else {
                // With no error but also no content, a synthetic Error object is built so the
                // parse below yields the generic "try again" message.
                if (content == null) {
                    content = "{" + "\"Error\":{\"msg\":" + "\"Что-то пошло не так. Повторите попытку!\"" + "}}";
                }

                // The two parses are independent; a missing key throws JSONException, which is
                // caught and leaves errorMsg or warn null.
                try {
                    JSONObject jsonObject = new JSONObject(content).getJSONObject("Error");
                    errorMsg = jsonObject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                    try {
                        JSONObject jsonObject = new JSONObject(content).getJSONObject("response");
                        warn = jsonObject.getString("warn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                // A server error message takes precedence: it is shown and the user stays on this
                // screen to choose again.
                if (errorMsg != null) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    // warn is optional and is appended to the success text; null is turned into an
                    // empty string so "null" is not shown.
                    if (warn == null) {
                        warn = "";
                    }

                    Toast.makeText(getApplicationContext(), "Ваше местоположение зафиксировано! "+warn, Toast.LENGTH_SHORT).show();
                    // On success the user goes to MainActivity and this screen is closed.
                    Intent i = new Intent(search_house_activity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    /**
     * Asks the server for houses on streetId matching the entered text. The results are stored in
     * the Go lists, then find is called on the UI thread to filter and display them.
     */
    private class searchTask extends AsyncTask<String, Void , Void> {

        ProgressDialog progressDialog = new ProgressDialog(search_house_activity.this);
        String error;
        String content;
        String data = "";
        String errorMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            // Теперь собираем все значения в кучу
            try {
                data +="&"+ URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The search text is encoded in cp1251, the same charset used to decode the
                // replies.
                URL url = new URL("http://"+hostName+"/place.get.php?h="+sessionName+"&street="+streetId+"&search="+ URLEncoder.encode(params[0], "cp1251"));
                // Reads the whole reply once and copies it to standard output; the same URL is
                // then requested again below, and only that second reply is parsed.
                InputStream input = url.openStream();
                try {
                    byte[] byteChunk = new byte[1500]; // Or whatever size you want to read in at a time.
                    int n;

                    while ( (n = input.read(byteChunk)) != -1 ) {
                        System.out.write(byteChunk, 0, n);
                    }
                    System.out.println();
                }
                finally {
                    // The stream is closed in finally so it is released even if reading fails.
                    input.close();
                }

                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // Braces are added as in setPlace, so the reply is expected to be object members
                // without the outer braces.
                content = "{" + sb.toString() + "}";
                Log.d("Lol", content);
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!",Toast.LENGTH_SHORT).show();
            }else {
                if (content == null) {
                    content = "{" + "\"Error\":{\"msg\":" + "\"Что-то пошло не так. Повторите попытку!\"" + "}}";
                }

                try {
                    JSONObject jsonObject = new JSONObject(content).getJSONObject("Error");
                    errorMsg = jsonObject.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                    try {
                        JSONObject jsonObject = new JSONObject(content).getJSONObject("response");
                        // Each item must have id, title, lat and lng. If a key is missing, a
                        // JSONException stops the loop at that item, and the items added before it
                        // stay in the Go lists.
                        JSONArray html = jsonObject.getJSONArray("items");
                        for(int i=0; i<html.length(); i++) {
                            // получаем элемент
                            JSONObject object = html.getJSONObject(i);
                            idGo.add(object.getString("id"));
                            itemsGo.add(object.getString("title"));
                            latGo.add(object.getString("lat"));
                            lngGo.add(object.getString("lng"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                // find runs only when there is no server error message. It filters the new items
                // by the text in the field at the moment the task finishes, which may differ from
                // the text that was sent.
                if (errorMsg != null) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    find(etSearch.getText().toString());
                }
            }
        }
    }
}
