/*
 * Lets the user search house numbers on one street, whose id and name arrive in the launching
 * intent. The button runs searchTask with the typed text. The task queries place.get.php and
 * parses response.items into four parallel raw lists. find then keeps the rows whose titles
 * contain the query, ignoring case, copies them into four shown lists that back the ListView, and
 * clears the raw lists. Tapping a row stores its id and the street plus house title in static
 * fields of recalculation_activity, starts that screen and closes this one. Back returns to
 * recalculation_search_place, and a local finishActivity broadcast closes the screen.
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
import org.json.JSONObject;

import ru.galtebex.ui.AppUI;

public class recalculation_search_house extends Activity {
    EditText etSearch;
    ListView lvSearch;
    String hostName, sessionName, streetId, streetName;
    SharedPreferences prefs;
    /**
     * The filtered rows shown in the list; the same index refers to one house in all four search
     * lists.
     */
    ArrayList<String> searchItems = new ArrayList<String>();
    ArrayList<String> searchId = new ArrayList<String>();
    ArrayList<String> searchLat = new ArrayList<String>();
    ArrayList<String> searchLng = new ArrayList<String>();
    /**
     * The raw rows from the last server reply. searchTask fills them, and find reads them and then
     * clears them, so results never build up across searches.
     */
    ArrayList<String> idGo = new ArrayList<String>();
    ArrayList<String> itemsGo = new ArrayList<String>();
    ArrayList<String> latGo = new ArrayList<String>();
    ArrayList<String> lngGo = new ArrayList<String>();
    Intent intents;

    /**
     * Closes this screen on the app's "finishActivity" broadcast; it is unregistered in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent1) {
            finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication)this.getApplication()).getMyTheme());
        setContentView(R.layout.activity_recalculation_search_house);
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        etSearch = (EditText)findViewById(R.id.etSearch);
        lvSearch = (ListView)findViewById(R.id.lvSearch);
        Intent intent = getIntent();
        streetId = intent.getStringExtra("idStreet");
        streetName = intent.getStringExtra("streetName");
        TextView tv = (TextView)findViewById(R.id.textViewTitle);
        tv.setText(streetName);
        hostName = prefs.getString("host", "");
        sessionName = prefs.getString("session", "");
        Button btSearchHouse = (Button)findViewById(R.id.btnSearchHouse);
        btSearchHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only shows a toast, and no request is sent.
                if (etSearch.getText().toString().length() > 0) {
                    new searchTask().execute(etSearch.getText().toString());
                } else{
                    Toast t = Toast.makeText(getApplicationContext(), "Введите номер дома!", Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        });
        TextView textViewSearch = (TextView)findViewById(R.id.textViewSearch);
        // The empty view stays visible while the adapter has no rows, for example before the first
        // search or when nothing matches.
        lvSearch.setEmptyView(textViewSearch);
        intents = getIntent();
    }

    protected void find(String query) {
        searchId.clear();
        searchItems.clear();
        searchLat.clear();
        searchLng.clear();
        for (int i = 0; i < itemsGo.size(); i++){
            // A case-insensitive substring match using the default locale; for example, query "12"
            // matches titles "12", "112" and "12a".
            if (itemsGo.get(i).toLowerCase().contains(query.toLowerCase())){
                searchId.add(idGo.get(i));
                searchItems.add(itemsGo.get(i));
                searchLat.add(latGo.get(i));
                searchLng.add(lngGo.get(i));
            }
        }
        // The adapter wraps searchItems itself, so row positions line up with searchId.
        ArrayAdapter<String> adapterSearch = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, searchItems);
        lvSearch.setAdapter(adapterSearch);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent inten = new Intent(recalculation_search_house.this, recalculation_activity.class);
                // The selection is handed over through static fields rather than intent extras.
                recalculation_activity.searchId = searchId.get(position);
                // For example, street "Main" and title "12" give "Main 12".
                recalculation_activity.searchItems = streetName + " " + searchItems.get(position);
                startActivity(inten);
                finish();
            }
        });
        // Clearing the raw lists here keeps the four lists the same length and stops results from
        // the next reply mixing with these.
        idGo.clear();
        itemsGo.clear();
        latGo.clear();
        lngGo.clear();
    }

    public void onBackPressed() {
        // Back leads explicitly to the street search screen and closes this one, instead of
        // relying on the back stack.
        Intent intent = new Intent(this, recalculation_search_place.class);
        startActivity(intent);
        finish();
    }

    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch lets
            // super.onDestroy still run.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Paired with onResume: "BKG" is reported while this screen is hidden, and this screen's own
     * code is reported while it is shown.
     */
    protected void onPause() {
        super.onPause();
        ((MyApplication)this.getApplication()).setScreenForServer("BKG");
    }

    protected void onResume() {
        super.onResume();
        ((MyApplication)this.getApplication()).setScreenForServer("RECALCH");
    }

    /**
     * Runs one house search for the current street. It shows a progress dialog, fetches and parses
     * off the UI thread, and fills the raw lists before find runs.
     */
    private class searchTask extends AsyncTask<String, Void, Void> {
        String data = "";
        String content, error, errorMsg;
        ProgressDialog progressDialog = new ProgressDialog(recalculation_search_house.this);
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();
            try {
                // URLEncoder leaves "data" unchanged, so the posted body is "&data".
                data += "&" + URLEncoder.encode("data", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        protected Void doInBackground(String... urls) {

            BufferedReader reader;
            try {
                // Only the search text is encoded, as cp1251, so non-ASCII house titles keep their
                // bytes. The host, session and street id are inserted as they are.
                URL url =  new URL("http://" + hostName + "/place.get.php?h=" + sessionName + "&street=" + streetId + "&search=" + URLEncoder.encode(urls[0], "cp1251"));
                // Dump the raw response to stdout before the actual request
                InputStream in = url.openStream();
                // This first fetch is separate from the connection below, so the server gets two
                // requests per search, and only the second response is parsed.
                try {
                    byte[] buf = new byte[1500];
                    int n = 0;
                    // read returns -1 at end of stream, so the loop copies every chunk of up to
                    // 1500 bytes, including chunks of zero bytes.
                    while ((n=in.read(buf))>=0) {
                        System.out.write(buf, 0, n);
                    }
                    System.out.println();
                } finally {
                    // Closing in finally releases the stream even if writing to stdout fails.
                    in.close();
                }
                URLConnection conn = url.openConnection();
                // Enabling output makes this second request a POST carrying the "&data" body.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write( data );
                wr.flush();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"cp1251"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                // The body is expected as JSON members without outer braces; for example
                // "response":{"items":[]} becomes a full object.
                content = "{" + sb.toString() + "}";
            } catch (MalformedURLException e) {
                // Any of these exceptions sets error, so onPostExecute shows the connection toast
                // and keeps the list unchanged.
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
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();
            if (error != null) {
                Toast t = Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                t.show();
            } else {
                if (content == null) {
                    // This fallback makes the Error parse below produce a message, so find is not
                    // called.
                    content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }
                JSONObject json3;
                try {
                    json3 = new JSONObject(content);
                    JSONObject jsonError = json3.getJSONObject("Error");
                    // With no Error object, the exception leaves errorMsg null.
                    errorMsg = jsonError.getString("msg");
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                try {
                    json3 = new JSONObject(content);
                    JSONObject jsonResponse = json3.getJSONObject("response");
                    // Each item must have string fields id, title, lat and lng. A failure on row i
                    // stops the loop but keeps rows 0 to i-1.
                    JSONArray jArray = jsonResponse.getJSONArray("items");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);
                        idGo.add(jObject.getString("id"));
                        itemsGo.add(jObject.getString("title"));
                        latGo.add(jObject.getString("lat"));
                        lngGo.add(jObject.getString("lng"));
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                // A server message is shown as a toast and leaves the raw lists filled until the
                // next find.
                if (errorMsg != null) {
                    Toast t = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
                    t.show();
                } else {
                    // The query is read from the field when the reply arrives, so text edited
                    // during the request filters with the new text.
                    find(etSearch.getText().toString());
                }
            }
        }
    }
}
