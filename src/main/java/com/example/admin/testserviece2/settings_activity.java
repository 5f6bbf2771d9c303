/*
 * Lets the user adjust app settings on one screen. Local settings live in default
 * SharedPreferences: two groups of four sound checkboxes, a red flag, and the login and password.
 * The theme choice is held by MyApplication, and further options are fetched from and changed on
 * the server over HTTP. onCreate loads saved values into the views, starts OptionsGet with the
 * host and session from preferences, and wires the buttons. OptionsGet then adds a spinner or
 * checkbox per server option to llSettings, and each change there launches SetParam to send one
 * id=value pair. Theme buttons and Back reopen the calling screen chosen by from_whence,
 * forwarding its order extras, and a finishActivity broadcast also closes this one.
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
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galtebex.Util;
import ru.galtebex.ui.AppUI;

public class settings_activity extends Activity {
    /**
     * Two groups of four: chbRgt..chbRgt3 stand for sound values 1–4 and chbRgt4..chbRgt7 for
     * soundAuto values 1–4; the onClickChbRgtn handlers uncheck the other three of a group when
     * one is checked.
     */
    CheckBox chbRgt,chbRgt1,chbRgt2,chbRgt3,chbRgt4,chbRgt5,chbRgt6,chbRgt7;
    /**
     * Launching intent, kept so its idOrder, phone, fromTo and note extras can be copied back when
     * returning to order_capture_activity.
     */
    Intent intents;
    /**
     * Value of the from_whence extra: "main" sends the user back to MainActivity, any other value
     * to order_capture_activity.
     */
    String fromWhence;
    SharedPreferences sp;
    LinearLayout ll;
    String hostName;
    String sessionName;
    /**
     * Parallel arrays filled by OptionsGet, index i describing one server option: its title, its
     * id (also the query key SetParam sends) and its current value. They start empty so the
     * view-building loop adds nothing unless a response is parsed.
     */
    String[] titleOpt =new String[0];
    String[] idOpt =new String[0];
    int[] valOpt =new int[0];
    /**
     * Sized together with place to the number of options once the list is built.
     */
    int[] checkChb=new int[0];
    int[] place=new int[0];
    /**
     * Spinner choices for c_ options: position n is shown as "n" and sent to the server as n.
     */
    String[] dataStr={
            "0",
            "1",
            "2",
            "3",
            "4"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The theme is applied before setContentView so the layout is inflated with it.
        AppUI.selectTheme(this, ((MyApplication) this.getApplication()).getMyTheme());

        setContentView(R.layout.activity_settings);

        intents = getIntent();
        fromWhence = intents.getStringExtra("from_whence");

        // Registered not exported, so only broadcasts from within the app with action
        // finishActivity close this screen; unregistered in onDestroy.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"),ContextCompat.RECEIVER_NOT_EXPORTED);

        sp = PreferenceManager.getDefaultSharedPreferences(this);


        ll = (LinearLayout)findViewById(R.id.llSettings);

        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        String url = "http://" + hostName + "/options.get.php?h=" + sessionName;
        new OptionsGet().execute(url);

        chbRgt = (CheckBox)findViewById(R.id.chbRgtn);
        chbRgt1 = (CheckBox)findViewById(R.id.chbRgtn1);
        chbRgt2 = (CheckBox)findViewById(R.id.chbRgtn2);
        chbRgt3 = (CheckBox)findViewById(R.id.chbRgtn3);
        chbRgt4 = (CheckBox)findViewById(R.id.chbRgtn4);
        chbRgt5 = (CheckBox)findViewById(R.id.chbRgtn5);
        chbRgt6 = (CheckBox)findViewById(R.id.chbRgtn6);
        chbRgt7 = (CheckBox)findViewById(R.id.chbRgtn7);

        // Default 0 means nothing was chosen yet; it is shown as the first choice, same as the
        // stored value 1.
        int sound = sp.getInt("sound", 0);
        int soundAuto = sp.getInt("soundAuto", 0);

        // Reflects the stored values; a value outside 0–4 leaves every box in that group
        // unchecked.
        if(sound==0||sound==1){
            chbRgt.setChecked(true);
        }
        if(sound==2){
            chbRgt1.setChecked(true);
        }
        if(sound==3){
            chbRgt2.setChecked(true);
        }
        if(sound==4){
            chbRgt3.setChecked(true);
        }
        if(soundAuto==0||soundAuto==1){
            chbRgt4.setChecked(true);
        }
        if(soundAuto==2){
            chbRgt5.setChecked(true);
        }
        if(soundAuto==3){
            chbRgt6.setChecked(true);
        }
        if(soundAuto==4){
            chbRgt7.setChecked(true);
        }

        CheckBox chbRed = (CheckBox)findViewById(R.id.chbRed);
        // Stored "0" means checked; any other value, including the default empty string, leaves
        // the box unchecked.
        chbRed.setChecked("0".equals(sp.getString("red", "")));

        Button btnDarkLittle = (Button) findViewById(R.id.btnDarkThemeLittle);
        // Saves the theme name with MyApplication, then returns to the calling screen exactly as
        // onBackPressed does: a new intent for MainActivity or order_capture_activity with the
        // order extras forwarded, followed by finish.
        btnDarkLittle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyApplication) getApplication()).setMyTheme("DarkLittle");

                Intent intent;
                if (fromWhence.equals("main")) {
                    intent = new Intent(settings_activity.this, MainActivity.class);
                } else {
                    intent = new Intent(settings_activity.this, order_capture_activity.class);
                    intent.putExtra("idOrder", intents.getStringExtra("idOrder"));
                    intent.putExtra("phone", intents.getStringExtra("phone"));
                    intent.putExtra("fromTo", intents.getStringExtra("fromTo"));
                    intent.putExtra("note", intents.getStringExtra("note"));
                }
                startActivity(intent);
                finish();
            }
        });

        // This and the next two buttons repeat the flow above, differing only in the theme name
        // passed to setMyTheme.
        Button btnLightLittle = (Button) findViewById(R.id.btnLightThemeLittle);
        btnLightLittle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyApplication) getApplication()).setMyTheme("LightLittle");

                Intent intent;
                if (fromWhence.equals("main")) {
                    intent = new Intent(settings_activity.this, MainActivity.class);
                } else {
                    intent = new Intent(settings_activity.this, order_capture_activity.class);
                    intent.putExtra("idOrder", intents.getStringExtra("idOrder"));
                    intent.putExtra("phone", intents.getStringExtra("phone"));
                    intent.putExtra("fromTo", intents.getStringExtra("fromTo"));
                    intent.putExtra("note", intents.getStringExtra("note"));
                }
                startActivity(intent);
                finish();
            }
        });

        Button btnDarkBig = (Button) findViewById(R.id.btnDarkThemeBig);
        btnDarkBig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyApplication) getApplication()).setMyTheme("DarkBig");

                Intent intent;
                if (fromWhence.equals("main")) {
                    intent = new Intent(settings_activity.this, MainActivity.class);
                } else {
                    intent = new Intent(settings_activity.this, order_capture_activity.class);
                    intent.putExtra("idOrder", intents.getStringExtra("idOrder"));
                    intent.putExtra("phone", intents.getStringExtra("phone"));
                    intent.putExtra("fromTo", intents.getStringExtra("fromTo"));
                    intent.putExtra("note", intents.getStringExtra("note"));
                }
                startActivity(intent);
                finish();
            }
        });

        Button btnLightBig = (Button) findViewById(R.id.btnLightThemeBig);
        btnLightBig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyApplication) getApplication()).setMyTheme("LightBig");

                Intent intent;
                if (fromWhence.equals("main")) {
                    intent = new Intent(settings_activity.this, MainActivity.class);
                } else {
                    intent = new Intent(settings_activity.this, order_capture_activity.class);
                    intent.putExtra("idOrder", intents.getStringExtra("idOrder"));
                    intent.putExtra("phone", intents.getStringExtra("phone"));
                    intent.putExtra("fromTo", intents.getStringExtra("fromTo"));
                    intent.putExtra("note", intents.getStringExtra("note"));
                }
                startActivity(intent);
                finish();
            }
        });

        // Each preview button plays one of the four order sounds through Util.playSound on a new
        // thread, so the call runs off the UI thread.
        Button btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Util.playSound(settings_activity.this, R.raw.order);
                    }
                }.start();
            }
        });

        Button btnPlay1 = (Button) findViewById(R.id.btnPlay1);
        btnPlay1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Util.playSound(settings_activity.this, R.raw.order1);
                    }
                }.start();
            }
        });

        Button btnPlay2 = (Button) findViewById(R.id.btnPlay2);
        btnPlay2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Util.playSound(settings_activity.this, R.raw.order2);
                    }
                }.start();
            }
        });

        Button btnPlay3 = (Button) findViewById(R.id.btnPlay3);
        btnPlay3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Util.playSound(settings_activity.this, R.raw.order3);
                    }
                }.start();
            }
        });

        Button btnLoginChange = (Button) findViewById(R.id.btnLoginChange);
        btnLoginChange.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dialog prefilled with the stored login; the input accepts digits only.
                AlertDialog.Builder dialog = new AlertDialog.Builder(settings_activity.this);

                final EditText edtTxtLogin = new EditText(settings_activity.this);

                dialog.setMessage("Сменить пользователя?");
                dialog.setTitle("Внимание!");
                edtTxtLogin.setText(sp.getString("login",""));
                edtTxtLogin.setInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.setView(edtTxtLogin);
                dialog.setPositiveButton("Да", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saved only on the positive button, and whatever was typed, empty text
                        // included, replaces the stored login.
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("login", edtTxtLogin.getText().toString());
                        ed.apply();
                    }
                });
                dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                dialog.show();
            }
        });

        Button btnPasswordChange = (Button) findViewById(R.id.btnPasswordChange);
        btnPasswordChange.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Same pattern as the login dialog for the "pswd" key, with the text masked by
                // PasswordTransformationMethod.
                AlertDialog.Builder dialog = new AlertDialog.Builder(settings_activity.this);

                final EditText edtTxtPassword = new EditText(settings_activity.this);

                dialog.setMessage("Сменить пароль?");
                dialog.setTitle("Внимание!");
                edtTxtPassword.setText(sp.getString("pswd",""));
                edtTxtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
                edtTxtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                dialog.setView(edtTxtPassword);
                dialog.setPositiveButton("Да", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("pswd", edtTxtPassword.getText().toString());
                        ed.apply();
                    }
                });
                dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Closes this screen when the finishActivity broadcast registered in onCreate arrives.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Back does not just pop this activity: it starts the calling screen named by from_whence,
     * forwarding the four order extras when that is order_capture_activity, then finishes.
     */
    public void onBackPressed() {
        Intent intent;
        if (fromWhence.equals("main")) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, order_capture_activity.class);
            intent.putExtra("idOrder", intents.getStringExtra("idOrder"));
            intent.putExtra("phone", intents.getStringExtra("phone"));
            intent.putExtra("fromTo", intents.getStringExtra("fromTo"));
            intent.putExtra("note", intents.getStringExtra("note"));
        }
        startActivity(intent);
        finish();
    }

    /**
     * Writes "0" when checked and an empty string when unchecked, matching how onCreate reads the
     * "red" key.
     */
    public void onClickChbRed(View v){
        if (((CheckBox) v).isChecked()) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("red", "0");
            ed.apply();
        }else{
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("red", "");
            ed.apply();
        }
    }

    /**
     * Checking this box unchecks the other three sound boxes and stores 1. Unchecking it writes
     * nothing, so the stored value stays 1 and no box appears checked until the screen is opened
     * again, when onCreate checks it from the stored value.
     */
    public void onClickChbRgtn(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt1.setChecked(false);
            chbRgt2.setChecked(false);
            chbRgt3.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("sound", 1);
            ed.apply();
        }
    }

    /**
     * Same rule as onClickChbRgtn, storing sound 2 and clearing the other three boxes.
     */
    public void onClickChbRgtn1(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt.setChecked(false);
            chbRgt2.setChecked(false);
            chbRgt3.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("sound", 2);
            ed.apply();
        }
    }

    /**
     * Same rule, storing sound 3.
     */
    public void onClickChbRgtn2(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt.setChecked(false);
            chbRgt1.setChecked(false);
            chbRgt3.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("sound", 3);
            ed.apply();
        }
    }

    /**
     * Same rule, storing sound 4.
     */
    public void onClickChbRgtn3(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt.setChecked(false);
            chbRgt2.setChecked(false);
            chbRgt1.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("sound", 4);
            ed.apply();
        }
    }

    /**
     * First box of the soundAuto group: checking it clears chbRgt5–chbRgt7 and stores 1; the next
     * three handlers store 2, 3 and 4 the same way.
     */
    public void onClickChbRgtn4(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt5.setChecked(false);
            chbRgt6.setChecked(false);
            chbRgt7.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("soundAuto", 1);
            ed.apply();
        }
    }

    public void onClickChbRgtn5(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt4.setChecked(false);
            chbRgt6.setChecked(false);
            chbRgt7.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("soundAuto", 2);
            ed.apply();
        }
    }

    public void onClickChbRgtn6(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt4.setChecked(false);
            chbRgt5.setChecked(false);
            chbRgt7.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("soundAuto", 3);
            ed.apply();
        }
    }

    public void onClickChbRgtn7(View v){
        if (((CheckBox) v).isChecked()) {
            chbRgt4.setChecked(false);
            chbRgt5.setChecked(false);
            chbRgt6.setChecked(false);

            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("soundAuto", 4);
            ed.apply();
        }
    }

    public void onDestroy(){
        // unregisterReceiver throws if the receiver is not registered, so the failure is caught
        // and only logged before super.onDestroy runs.
        try{unregisterReceiver(finishReceiver);}catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }

    /**
     * Tells MyApplication which screen is active: BKG while paused, SETTING while in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) this.getApplication()).setScreenForServer("SETTING");
    }

    /**
     * Fetches the option list on a background thread and, back on the UI thread, fills the
     * parallel arrays and adds one row per option to llSettings.
     */
    private class OptionsGet extends AsyncTask<String, Void, Void>
    {
        /**
         * Request body, set once in onPreExecute before doInBackground writes it.
         */
        String data = "";
        String content;
        String error;
        /**
         * Created with the task; shown in onPreExecute and dismissed in onPostExecute whatever the
         * outcome.
         */
        ProgressDialog progressDialog = new ProgressDialog(settings_activity.this);

        String errorMsg;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();
            try
            {
                // URLEncoder leaves this plain word unchanged, so the body sent is "&data".
                data += "&" + URLEncoder.encode("data", "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                // On an HTTP connection, enabling output makes the request a POST carrying the
                // body written below.
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // The reply is decoded as cp1251, not UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));

                StringBuilder sb = new StringBuilder();

                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    // readLine strips line endings, so each line is re-terminated with the
                    // platform separator; JSON parsing ignores this whitespace.
                    sb.append(line).append(System.getProperty("line.separator"));
                }

                // The reply is wrapped in braces before parsing, so the server sends object
                // members without the outer braces, e.g. "response":{"items":[...]} becomes a full
                // JSON object.
                content = "{";
                content += sb.toString();
                content +="}";

            } catch (MalformedURLException e) {
                // Each failure sets error and leaves content null. If the exception has no
                // message, error stays null too, and onPostExecute takes the content==null path
                // instead of the connection toast.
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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A transport failure only shows a toast; no option views are added.
            if(error!=null){
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                toast.show();
            }else{
                if(content==null){
                    // An empty result is turned into the same Error shape the server uses, so it
                    // is reported by the error dialog below.
                    content="{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }
                // First pass: only a top-level Error object with a msg makes errorMsg non-null; a
                // normal reply throws here and is just logged.
                try{JSONObject error=new JSONObject(content).getJSONObject("Error");errorMsg=error.getString("msg");}catch(JSONException e){e.printStackTrace();}

                try
                {
                    // Second pass expects response.items as an array of objects with title, id and
                    // val; a missing key stops parsing and is only logged.
                    JSONObject obj = new JSONObject(content);
                    JSONObject response = obj.getJSONObject("response");
                    JSONArray items =  response.getJSONArray("items");

                    // All three arrays are resized to the item count before filling, keeping them
                    // the same length for the loop below.
                    titleOpt =new String[items.length()];
                    idOpt =new String[items.length()];
                    valOpt =new int[items.length()];

                    for (int i = 0; i <items.length(); i++)
                    {
                        final JSONObject menu = items.getJSONObject(i);
                        titleOpt[i]=menu.getString("title");
                        idOpt[i]=menu.getString("id");
                        valOpt[i]=menu.getInt("val");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(errorMsg==null){

                    checkChb=new int[titleOpt.length];
                    place=new int[titleOpt.length];

                    for (int i = 0; i < titleOpt.length; i++)
                    {

                        // Ids whose first two characters are c_, in any letter case, become a
                        // five-choice spinner; every other id becomes an on/off checkbox.
                        if(idOpt[i].substring(0, 2).equalsIgnoreCase("c_")){

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(settings_activity.this, android.R.layout.simple_spinner_item, dataStr);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            place[i]=i;

                            TextView tv = new TextView(settings_activity.this);
                            tv.setText(titleOpt[i]+":");

                            ll.addView(tv);
                            Spinner sp = new Spinner(settings_activity.this);
                            sp.setAdapter(adapter);
                            // The selection is set before the listener is attached; the spinner's
                            // first callback then reports this same value and is filtered out
                            // inside the listener.
                            sp.setSelection(valOpt[i]);

                            final int finalI = i;
                            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Only a choice that differs from the option's value is sent, so
                                    // the spinner's own first call with that value is not.
                                    if(position != valOpt[finalI]){
                                        // The new position becomes the baseline, so picking the
                                        // same position again sends nothing. For id c_x moving
                                        // from 2 to 3, the request is
                                        // .../account.setParam.php?h=session&c_x=3.
                                        valOpt[finalI] = position;
                                        String url = "http://" + hostName + "/account.setParam.php?h=" + sessionName+"&"+idOpt[finalI]+"="+position;
                                        new SetParam().execute(url);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            ll.addView(sp);
                        }else{
                            CheckBox checkBox = new CheckBox(settings_activity.this);
                            checkBox.setText(titleOpt[i]);
                            // Any nonzero value counts as on, e.g. val 2 shows the box checked.
                            if(valOpt[i]!=0){
                                checkBox.setChecked(true);
                            }
                            final int finalI = i;
                            // The listener is attached after setChecked, so building the list
                            // sends no request; later toggles send the option id with 1 for
                            // checked or 0 for unchecked.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    String url ="";
                                    if (isChecked) {
                                        url = "http://" + hostName + "/account.setParam.php?h=" + sessionName+"&"+idOpt[finalI]+"=1";
                                    } else {
                                        url = "http://" + hostName + "/account.setParam.php?h=" + sessionName+"&"+idOpt[finalI]+"=0";
                                    }
                                    new SetParam().execute(url);
                                }
                            });

                            ll.addView(checkBox);
                        }
                    }

                }else{
                    // A server-reported message is shown in a dialog instead of the option list.
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(settings_activity.this);

                    errorAlert.setTitle("Внимание!");
                    errorAlert.setMessage(errorMsg);

                    errorAlert.setNegativeButton("Ок", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    errorAlert.show();
                }
            }
        }

    }

    /**
     * Sends one option change through the same POST and reply handling as OptionsGet, then reports
     * success with a toast or shows the server's error message.
     */
    private class SetParam extends AsyncTask<String, Void, Void>
    {
        String data = "";
        String content;
        String error;
        ProgressDialog progressDialog = new ProgressDialog(settings_activity.this);

        String errorMsg;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setTitle("Пожалуйста подождите ...");
            progressDialog.show();

            try
            {
                data += "&" + URLEncoder.encode("data", "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            try {
                URL url = new URL(urls[0]);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));

                StringBuilder sb = new StringBuilder();

                String line = null;

                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append(System.getProperty("line.separator"));
                }

                content = "{";
                content += sb.toString();
                content +="}";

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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if(error!=null){
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT);
                toast.show();
            }else{
                if(content==null){
                    content="{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                }
                // Same Error.msg check as in OptionsGet; a reply without an Error object leaves
                // errorMsg null.
                try{JSONObject error=new JSONObject(content).getJSONObject("Error");errorMsg=error.getString("msg");}catch(JSONException e){e.printStackTrace();}

                try
                {
                    // A missing response object is only logged and does not change the outcome
                    // below.
                    JSONObject obj = new JSONObject(content);
                    JSONObject response = obj.getJSONObject("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The success toast appears whenever the reply has no Error.msg, even if it also
                // lacks a response object.
                if(errorMsg==null){
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Параметр установлен!", Toast.LENGTH_SHORT);
                    toast.show();
                }else{
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(settings_activity.this);

                    errorAlert.setTitle("Внимание!");
                    errorAlert.setMessage(errorMsg);

                    errorAlert.setNegativeButton("Ок", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    errorAlert.show();
                }
            }
        }
    }
}
