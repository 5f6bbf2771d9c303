/*
 * Lets the user search places by text and fix their location at one of them. The search button
 * starts searchTask once the field holds at least three characters; the task fetches
 * place.get.php, parses the items into the *Go lists and hands off to find, which copies the
 * matching entries into the search* lists shown in the ListView and then empties the *Go lists.
 * Tapping a row of type "s" opens search_house_activity with the street id and name, while any
 * other row runs setPlace, which sends the place and its coordinates and then returns to
 * MainActivity. A "finishActivity" broadcast, the back button and a successful setPlace all close
 * the screen.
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

public class place_at_activity  extends Activity {

    EditText etSearch;
    SharedPreferences sp;
    String hostName, sessionName;
    ListView lvSearch;

    /**
     * Parallel lists for the rows currently shown: index i in each list refers to the same place,
     * and the ListView position is used directly as that index.
     */
    ArrayList<String> searchItems = new ArrayList<String>();
    ArrayList<String> searchType = new ArrayList<String>();
    ArrayList<String> searchId = new ArrayList<String>();
    ArrayList<String> searchLat = new ArrayList<String>();
    ArrayList<String> searchLng = new ArrayList<String>();

    /**
     * Parallel lists filled from the server's items array by searchTask; they hold a single
     * response at a time because find empties them after copying the matches.
     */
    ArrayList<String> idGo = new ArrayList<String>();
    ArrayList<String> itemsGo = new ArrayList<String>();
    ArrayList<String> typeGo = new ArrayList<String>();
    ArrayList<String> latGo = new ArrayList<String>();
    ArrayList<String> lngGo = new ArrayList<String>();

    /**
     * Scratch list for the row click handler: it receives "s" and is cleared again in both
     * branches, so its first element is "s" at each comparison.
     */
    ArrayList<String> what = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppUI.selectTheme(this, ((MyApplication) getApplication()).getMyTheme());


        setContentView(R.layout.activity_place_at);

        // Any broadcast with action "finishActivity" sent from inside the app closes this screen;
        // RECEIVER_NOT_EXPORTED keeps other apps from triggering it, and onDestroy unregisters it.
        ContextCompat.registerReceiver(this,
                finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        etSearch = (EditText) findViewById(R.id.etSearch);
        lvSearch = (ListView) findViewById(R.id.lvSearch);

        // Server host and session token are read once here and put into every request URL; each is
        // an empty string when unset.
        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        Button btnSearch = (Button) findViewById(R.id.btnSearchObj);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Searches shorter than three characters never reach the server; for "ab" only a
                // short toast is shown.
                if (etSearch.getText().toString().length() >= 3) {
                    new searchTask().execute(etSearch.getText().toString());
                } else {

                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Вы ввели менее 3х символов", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        TextView emptyText = (TextView) findViewById((R.id.textViewSearch));
        lvSearch.setEmptyView(emptyText);
    }

    /**
     * Runs one search request: it shows a progress dialog, fetches the results on a worker thread,
     * then parses them on the UI thread and calls find. Each click creates a new instance, because
     * an AsyncTask can execute only once.
     */
    private class searchTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(place_at_activity.this);
        String data = "";
        String content, error, errorMsg;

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
                // The query is percent-encoded in cp1251, the same charset used to decode the
                // reply, so Cyrillic input reaches the server as single-byte codes; the session
                // token goes into h unencoded.
                URL url = new URL("http://" + hostName + "/place.get.php?h="+sessionName+"&search="+
                        URLEncoder.encode(params[0], "cp1251"));

                // Выводим ответ сервера в стандартный вывод
                InputStream webIs = url.openStream();
                // This first read only copies the raw reply to standard output and keeps nothing;
                // the data parsed below come from a second fetch of the same URL.
                try {
                    byte[] byteArray = new byte[1500];
                    for (;;) {
                        int nRead = webIs.read(byteArray);
                        if (nRead == -1){
                            break;
                        }
                        System.out.write(byteArray,0,nRead);
                    }
                    System.out.println();
                } finally {
                    webIs.close();
                }

                // setDoOutput makes the connection send the "&data" body built in onPreExecute,
                // which for HTTP turns the request into a POST while the search terms stay in the
                // query string.
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));

                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response

                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The reply is expected to be the members of a JSON object without the outer
                // braces, so they are added here: a body "response":{"items":[]} becomes
                // {"response":{"items":[]}}.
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
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            progressDialog.dismiss();

            // error is set only when doInBackground caught an exception, and in that case the
            // reply is not parsed at all.
            if (error != null) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // With no error and no content, a synthetic Error object is used so the user still
                // gets a message through the errorMsg path below.
                if (content == null){
                    content ="{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                // The Error and response blocks are parsed independently; a missing key throws
                // JSONException, which is logged and leaves errorMsg or the *Go lists untouched.
                try {
                    JSONObject jObj = new JSONObject(content);
                    JSONObject objError = jObj.getJSONObject("Error");
                    errorMsg = objError.getString("msg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jObj = new JSONObject(content);
                    JSONObject objRespons = jObj.getJSONObject("response");
                    JSONArray jArr = objRespons.getJSONArray("items");

                    // Each item must have id, title, t, lat and lng; an item missing one of them
                    // ends the loop, and the items already added are kept.
                    for (int i=0; i<jArr.length(); i++){
                        JSONObject orderJsonObj = jArr.getJSONObject(i);
                        idGo.add(orderJsonObj.getString("id"));
                        itemsGo.add(orderJsonObj.getString("title"));
                        typeGo.add(orderJsonObj.getString("t"));
                        latGo.add(orderJsonObj.getString("lat"));
                        lngGo.add(orderJsonObj.getString("lng"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A server message takes precedence over results; only without one are the items
                // filtered by the text currently in the search field.
                if (errorMsg != null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            errorMsg, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    find(etSearch.getText().toString());
                }
            }
        }
    }

    /**
     * Keeps each entry whose title contains str, ignoring case, and copies all five of its fields
     * to the same index of the search* lists. For the titles "Lenina" and "Sadovaya" and str
     * "len", only index 0 is copied.
     */
    protected void find(String str) {
        searchId.clear();
        searchItems.clear();
        searchType.clear();
        searchLat.clear();
        searchLng.clear();

        for (int i = 0; i < itemsGo.size(); i++) {
            if (itemsGo.get(i).toLowerCase().contains(str.toLowerCase())) {
                searchId.add(idGo.get(i));
                searchItems.add(itemsGo.get(i));
                searchType.add(typeGo.get(i));
                searchLat.add(latGo.get(i));
                searchLng.add(lngGo.get(i));
            }
        }

        // The adapter wraps searchItems itself, so a row position is also the index into the other
        // search* lists used by the click handler.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                searchItems);
        lvSearch.setAdapter(adapter);

        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {

                what.add("s");
                // Rows of type "s" lead to house selection for that street; rows of any other type
                // are sent as the location directly.
                if(what.get(0).equals(searchType.get(position))){ //Адрес выбрали

                    what.clear();
                    Intent intent = new Intent(place_at_activity.this, search_house_activity.class);
                    intent.putExtra("idStreet", searchId.get(position));
                    intent.putExtra("streetName", searchItems.get(position));
                    startActivity(intent);
                    place_at_activity.this.finish();

                } else { // Объект выбрали
                    what.clear();

                    // The place id and coordinates come from the same index as the tapped row, and
                    // t=o is sent as the type.
                    String url = "http://" + hostName + "/location.setPlace.php?h=" + sessionName+ "&place_id=" +
                            searchId.get(position) + "&lat=" + searchLat.get(position) + "&lng=" + searchLng.get(position) + "&t=o";
                    new setPlace().execute(url);
                }
            }
        });

        idGo.clear();
        itemsGo.clear();
        typeGo.clear();
        latGo.clear();
        lngGo.clear();
    }


    /**
     * Sends the chosen place to location.setPlace.php and, when the reply has no Error block,
     * confirms with a toast, opens MainActivity and closes this screen. It follows the same steps
     * as searchTask: the "&data" body, cp1251 decoding and the brace wrapping of the reply.
     */
    private class setPlace extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(place_at_activity.this);
        String data = "";
        String content, error, errorMsg, warn;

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
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));

                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response

                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line + System.getProperty("line.separator"));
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

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            progressDialog.dismiss();

            if (error != null) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (content == null){
                    content ="{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }
                try {
                    JSONObject jObj = new JSONObject(content);
                    JSONObject objError = jObj.getJSONObject("Error");
                    errorMsg = objError.getString("msg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // warn is optional text in the response block; when it is absent the JSONException
                // is logged and warn stays null.
                try {
                    JSONObject jObj = new JSONObject(content);
                    JSONObject objRespons = jObj.getJSONObject("response");
                    warn = objRespons.getString("warn");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (errorMsg != null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            errorMsg, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // A missing warning becomes an empty string so the toast does not end with
                    // "null".
                    if (warn == null) warn = "";
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Ваше местоположение зафиксировано! " + warn, Toast.LENGTH_SHORT);
                    toast.show();

                    Intent intent = new Intent(place_at_activity.this, MainActivity.class);
                    startActivity(intent);
                    place_at_activity.this.finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(place_at_activity.this, MainActivity.class);
        startActivity(intent);
        place_at_activity.this.finish();
    }

    /**
     * Закрытие окна
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            place_at_activity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; any exception here is only logged, so destruction always continues.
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
        // Reports to MyApplication which screen is in front: "BKG" while paused and "PLACE" while
        // shown.
        application.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication application = (MyApplication) getApplication();
        application.setScreenForServer("PLACE");
    }

}
