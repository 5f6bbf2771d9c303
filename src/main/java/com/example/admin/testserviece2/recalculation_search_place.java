/*
 * Lets the user search places on a server with a text query and pick one result. The button starts
 * searchTask, which sends the query with the stored host and session, wraps the reply in braces
 * and parses it. onPostExecute fills the five *Go lists in parallel and calls find, which filters
 * them by the query into the five search lists behind the ListView, then empties the *Go lists.
 * Tapping a result opens either recalculation_search_house with the id and name, or
 * recalculation_activity after writing into its static fields. A "finishActivity" broadcast closes
 * the screen, and pause/resume report a screen tag to the application.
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

public class recalculation_search_place extends Activity {

    EditText etSearch;
    ListView lvSearch;
    SharedPreferences sp;
    String hostName, sessionName;
    Intent intents;

    /**
     * The five search lists are parallel: index i in each describes the same result, and
     * searchItems backs the adapter, so a list-view position indexes all five directly.
     */
    ArrayList<String> searchItems   = new ArrayList<>();
    ArrayList<String> searchType    = new ArrayList<>();
    ArrayList<String> searchId      = new ArrayList<>();
    ArrayList<String> searchLat     = new ArrayList<>();
    ArrayList<String> searchLng     = new ArrayList<>();

    /**
     * Parsed results of the latest server reply, filled in parallel by onPostExecute and emptied
     * at the end of find.
     */
    ArrayList<String> idGo          = new ArrayList<>();
    ArrayList<String> itemsGo       = new ArrayList<>();
    ArrayList<String> typeGo        = new ArrayList<>();
    ArrayList<String> latGo         = new ArrayList<>();
    ArrayList<String> lngGo         = new ArrayList<>();

    /**
     * Scratch list used only in the item-click handler: it holds "s" for one comparison and is
     * cleared on both branches.
     */
    ArrayList<String> what         = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication)getApplication()).getMyTheme());
        setContentView(R.layout.activity_recalculation_search_place);

  // Not exported, so only broadcasts from inside this app reach finishReceiver; onDestroy
  // unregisters it.
  ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        etSearch        = (EditText)findViewById(R.id.etSearch);
        lvSearch        = (ListView)findViewById(R.id.lvSearch);

        // Read once here with an empty-string default; searchTask builds every request URL from
        // these two values.
        hostName        = sp.getString("host", "");
        sessionName     = sp.getString("session", "");

        Button btnSearch    = (Button)findViewById(R.id.btnSearchObj);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "Ab" (2 characters) only shows the toast, while "Abc" starts a search.
                if(etSearch.getText().toString().length() >= 3){
                    new searchTask().execute(etSearch.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "Вы ввели менее 3х символов", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView textViewSearch = (TextView)findViewById(R.id.textViewSearch);
        lvSearch.setEmptyView(textViewSearch);

        intents = getIntent();

    } // OnCreate ends

    /**
     * Runs one search request per execute call: shows a progress dialog, fetches and reads the
     * reply off the UI thread, then parses it and updates the list on the UI thread.
     */
    private class searchTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(recalculation_search_place.this);

        String content;
        /**
         * Starts empty; onPreExecute appends "&" plus the encoded word "data", so the body written
         * in doInBackground is "&data".
         */
        String data = "";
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
        protected Void doInBackground(String... params) {
            try {
                String start = "place.get.php?h=";
                URL url = new URL("http://" + hostName + "/" + start + sessionName + "&" + "search=" + URLEncoder.encode(params[0], "cp1251"));
                
                // Dumps the first response to stdout before the actual request
                InputStream in = url.openStream();
                try {
                    byte[] buf = new byte[1500];
                    int l = 0;
                    while ((l = in.read(buf)) != -1) {
                        System.out.write(buf, 0, l);
                    }
                    System.out.println();
                } finally {
                    in.close();
                }

                // A second connection to the same URL; setDoOutput lets it send the body, and the
                // response is read only after the body is written and flushed.
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Decodes the reply as cp1251, the same charset used for the query.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));

                // Read Server response
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                // The reply is expected to hold object members without enclosing braces, e.g.
                // "response":{...}, so wrapping it makes parseable JSON; a trailing line separator
                // is kept inside.
                content = "{" + sb.toString() + "}";
            } catch (MalformedURLException e) {
                // Each caught exception sets error, so onPostExecute shows the connection toast
                // and skips parsing; content stays null.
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
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();


            if (error != null) {
                Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
            } else {
                // No exception but no content: a synthetic Error object is used so the user still
                // sees a message through errorMsg.
                if(content == null){
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }

                // This parse only extracts Error.msg; when the reply has no Error key, the
                // JSONException leaves errorMsg null.
                JSONObject jo2 = null;
                JSONObject jo3 = null;
                try {
                    jo2 = new JSONObject(content);
                    jo3 = jo2.getJSONObject("Error");
                    errorMsg = jo3.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Independent second parse of the same text: each element of response.items must
                // supply id, title, t, lat and lng, all read as strings.
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONObject object = jsonObject.getJSONObject("response");
                    JSONArray jr = object.getJSONArray("items");
                    for (int i = 0; i < jr.length(); i++) {
                        JSONObject subObject = jr.getJSONObject(i);
                        idGo.add(subObject.getString("id"));
                        itemsGo.add(subObject.getString("title"));
                        typeGo.add(subObject.getString("t"));
                        latGo.add(subObject.getString("lat"));
                        lngGo.add(subObject.getString("lng"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An Error message in the reply takes priority; in that case find is not called
                // and the list is not rebuilt.
                if(errorMsg != null){
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }else{
                    // Filters with etSearch's current text, not necessarily the text that was
                    // sent.
                    find(etSearch.getText().toString());
                }
            }
        } // OnPostExecute Of AsyncTask ends
    } // AsyncTask ends


    /**
     * Case-insensitive substring filter over the last reply, e.g. query "len" keeps "Lenina St";
     * with no matches the list stays empty and textViewSearch is shown as the empty view.
     */
    protected void find(String query) {

        // Clearing ArrayList for new search
        searchId.clear();
        searchItems.clear();
        searchType.clear();
        searchLat.clear();
        searchLng.clear();

        for (int i = 0; i < itemsGo.size(); i++) {
            if (itemsGo.get(i).toLowerCase().contains(query.toLowerCase())) {
                searchId.add(idGo.get(i));
                searchItems.add(itemsGo.get(i));
                searchType.add(typeGo.get(i));
                searchLat.add(latGo.get(i));
                searchLng.add(lngGo.get(i));
            }
        } // 'for' loop ends

        // Adding Array into ArrayAdapter
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, searchItems);
        lvSearch.setAdapter(adapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type "s" opens the house selection, any other type returns the place directly
                what.add("s");
                // Compares the tapped result's type with "s"; only the next two extras carry data
                // to the house screen.
                if (what.get(0).equals(searchType.get(position))){
                    what.clear();
                    Intent toHouse = new Intent(recalculation_search_place.this, recalculation_search_house.class);
                    toHouse.putExtra("idStreet", searchId.get(position));
                    toHouse.putExtra("streetName", searchItems.get(position));
                    startActivity(toHouse);
                    finish();
                } else {
                    what.clear();
                    Intent bkRecalculation = new Intent(recalculation_search_place.this, recalculation_activity.class);
                    // Results go to recalculation_activity through its static fields rather than
                    // intent extras, the id prefixed with "-", e.g. id 42 becomes "-42".
                    recalculation_activity.searchId = "-" + searchId.get(position);
                    recalculation_activity.searchItems = searchItems.get(position);
                    startActivity(bkRecalculation);
                    finish();
                }

            }
        });

        // Clearing here means the next reply is added to empty lists instead of appending to old
        // results.
        idGo.clear();
        itemsGo.clear();
        typeGo.clear();
        latGo.clear();
        lngGo.clear();

    } // find method ends


    @Override
    public void onBackPressed() {
        // Back sets recalculation_activity.checkLog to "0" and opens that activity explicitly
        // before finishing this one.
        recalculation_activity.checkLog = "0";
        Intent bk = new Intent(recalculation_search_place.this, recalculation_activity.class);
        startActivity(bk);
        finish();
    }

    @Override
    public void onDestroy(){
        try {
            // The catch covers a receiver that is no longer registered, so onDestroy still reaches
            // super.onDestroy.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Finishes this activity whenever the "finishActivity" broadcast registered in onCreate
     * arrives.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            finish();
        }
    };

    /**
     * Reports "BKG" to the application when this screen pauses and "RECALCO" when it resumes, so
     * the application's value follows the visible state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).setScreenForServer("BKG");
    }
    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) this.getApplication()).setScreenForServer("RECALCO");
    }
} // Class ends
