/*
 * Shows one order fetched from the server by the id passed in the intent, lets the user pick an
 * arrival time and take the order, or reject it, and then moves to the next screen based on the
 * server's answer. onCreate builds the order.getById URL from the stored host and session and
 * starts OrderGetById, which fills the route and note views. The take button starts OrderCapture,
 * while the back button, the countdown and a setup failure start OrderReject. When the order is
 * forced (cheap-rent flag "1" or AutoCheck "must") and the application's check-auto value is
 * "auto", a 30-step countdown rejects the order on its own when it reaches zero. The three tasks
 * report back through the activity's fields, and the reject, capture and back paths reset the
 * application's check-auto value to an empty string.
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
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

public class order_get_by_id_activity extends Activity {
    /**
     * Default shared preferences, read once in onCreate for the "host" and "session" keys that
     * every request URL is built from.
     */
    SharedPreferences sp;
    String hostName;
    String sessionName;
    /**
     * Order id taken from the "idOrder" intent extra. It is sent with every request and parsed as
     * an int only after a successful capture.
     */
    String idOrder;
    /**
     * Filled from Error.msg of the get-by-id reply. When it is non-null, an error dialog is shown
     * and the screen stays open.
     */
    String errorMsgGetById;
    /**
     * Shared by OrderReject and OrderCapture. Each post-execute resets it to a default message,
     * replaces that with the server's Error.msg if one is present, and sets it to null when
     * "response" is "1". Null therefore means success.
     */
    String errorMsgCapture;
    /**
     * Route text built by OrderGetById and handed to the capture screen as "fromTo".
     */
    String fromTo;
    /**
     * Last parsed "response" value, starting at "0". Because it is a field, a reply without that
     * key leaves the previous value in place.
     */
    String response = "0";
    /**
     * Optional server warning, shown as a toast only after a successful reject or capture.
     */
    String warnMsg;
    /**
     * These views are public static, so they can be reached through the class without an instance.
     * onCreate reassigns them on each creation.
     */
    public static Button autoBtn;
    public static TextView autoTextView;
    public static  TextView autoAdressFromTextView;
    /**
     * Order id used when the auto button reopens this screen. It is not assigned anywhere in this
     * class.
     */
    public static String orderIdAuto;
    String phone;
    Button btnTakeOrder;
    /**
     * Remaining countdown steps: 30 at start, decremented once per second, and -1 once the
     * countdown has stopped. Being static, its value is shared by every instance of this screen.
     */
    public static int timeTick;
    TextView from;
    TextView note;
    /**
     * Chosen arrival time as the string sent in the "time" parameter. "0" means nothing has been
     * chosen yet.
     */
    String timeCapture;
    /**
     * Countdown runnable. It stays null unless forced mode starts, and every exit path passes it
     * to removeCallbacks so no tick runs after leaving.
     */
    Runnable rv;
    Handler handlers = new Handler();
    TextView textViewTitle;
    TextView tvTime;
    /**
     * "AutoCheck" intent extra, replaced with "" when it is absent. The value "must" forces the
     * order just as cheap-rent "1" does.
     */
    String autoCheck;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup falls to the catch at the end of this method, which rejects
        // the order on the server rather than leaving a half-built screen.
        try {

        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, this.getLocalClassName());

        //Убирать верхнее меню
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display awake while the order is shown, so the countdown and sound keep
        // running visibly.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MyApplication myApplication = (MyApplication) getApplication();
        AppUI.selectTheme(this, myApplication.getMyTheme());

        // "0" is the "no time chosen" marker that the take-order button checks; any of the six
        // time buttons replaces it.
        timeCapture = "0";


        setContentView(R.layout.activity_order_get_by_id);

        //регистрируем приемник(receiver)
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Preferences must be loaded before the URL below is assembled from them.
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        note = (TextView) findViewById(R.id.tvNote);
        from = (TextView) findViewById(R.id.tvFrom);
        textViewTitle=(TextView)findViewById(R.id.textViewTitle);
        tvTime=(TextView)findViewById(R.id.tvTime);

        // Получение параметров из интента
        Intent intent = getIntent();
        idOrder = intent.getStringExtra("idOrder");
        autoCheck = intent.getStringExtra("AutoCheck");

        hostName = sp.getString("host", "");
        sessionName = sp.getString("session", "");

        // Формируем строку запроса
        String url = "http://" + hostName + "/order.getById.php?h=" + sessionName;
        url = url + "&order_id=" + idOrder;

        //Выполняем запрос к серверу
        new OrderGetById().execute(url);

        Button btnOne = (Button) findViewById(R.id.btnOne);
        Button btnThree = (Button) findViewById(R.id.btnThree);
        Button btnFive = (Button) findViewById(R.id.btnFive);
        Button btnSeven = (Button) findViewById(R.id.btnSeven);
        Button btnTen = (Button) findViewById(R.id.btnTen);
        Button btnFifteen = (Button) findViewById(R.id.btnFifteen);
        autoBtn= (Button) findViewById(R.id.autoBtn);
        autoTextView= (TextView) findViewById(R.id.autoTextView);
        autoAdressFromTextView= (TextView) findViewById(R.id.autoAdressFromTextView);
            // Null values are normalized to "" so the equals calls below cannot throw.
            if (((MyApplication) getApplication()).getCheapRent() == null) {
                ((MyApplication) getApplication()).setCheapRent("");
            }
            if (autoCheck == null) {
                autoCheck = "";
            }

            //Узнаем включена ли настройка авто Взять заказ
        if ((((MyApplication) getApplication()).getCheapRent().equals("1") || autoCheck.equals("must")) && "auto".equals(myApplication.getCheckAuto())) {
            autoTextView.setVisibility(View.VISIBLE);
            autoTextView.setText("ВНИМАНИЕ!\nЗА ОТКАЗ ОТ ЗАЯВКИ НА ВАС БУДЕТ НАЛОЖЕН ШТРАФ!");
            textViewTitle.setText("Подробно о заявке \nВАМ НАЗНАЧЕНА ЗАЯВКА!");
            // Thirty steps at one second each give the user about thirty seconds to respond.
            timeTick=30;


            // Removes any pending tick before a fresh Handler replaces the field, so only the new
            // runnable is ever scheduled on it.
            handlers.removeCallbacks(rv);
            handlers=new Handler();

            // Each run shows "00:" followed by the unpadded count and plays the order sound.
            // Trace: the first run at 0 ms shows 00:30 and moves the count to 29, and so on down;
            // the 31st run shows 00:0, finds zero, sets -1 and sends a reject with reason=1.
            rv=new Runnable() {
               @Override
                public void run() {
                    String hh="00";
                    String mm=hh+":"+timeTick;
                    tvTime.setText(mm);
                    Util.playSound(order_get_by_id_activity.this, R.raw.order2);

                    // At zero the countdown stops itself, and -1 keeps the rescheduling check
                    // below from posting another tick.
                    if (timeTick==0){
                        handlers.removeCallbacks(rv);
                        timeTick=-1;
                        ((MyApplication) getApplication()).setCheckAuto("");
                        String url = "http://" + hostName + "/order.reject.php?h=" + sessionName;
                        url = url + "&order_id=" + idOrder + "&reason=1";
                        // This timed rejection is the only one that adds reason=1; the back-button
                        // and setup-failure rejections send no reason.
                        new OrderReject().execute(url);
                    } else {
                        //Обратный отсчёт по одной секунде
                        timeTick--;
                    }
                    // Reschedules one second later only while the countdown is still running.
                    if (timeTick!=-1){handlers.postDelayed(this, 1000);}

                }
            };
            //Запускаем отсчёт сразу, далее раз в секунду
            handlers.postDelayed(rv, 0);
        }

            // Stops the countdown, sets check-auto to "auto" and opens a fresh copy of this screen
            // for orderIdAuto, then closes this one. The new copy gets no AutoCheck extra, so it
            // enters forced mode only when cheap-rent is "1".
            autoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handlers.removeCallbacks(rv);
                ((MyApplication) getApplication()).setCheckAuto("auto");
                Intent intent = new Intent(order_get_by_id_activity.this, order_get_by_id_activity.class);
                Log.e("orderIdAuto","*"+orderIdAuto );
                intent.putExtra("idOrder", orderIdAuto);
                startActivity(intent);
                finish();
            }
        });

        // Each of the six time buttons paints all six gray first and then paints itself red, so
        // exactly one appears selected. It also stores its own value in timeCapture.
        btnOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "1";
                btnOne.setBackgroundColor(Color.RED);
            }
        });

        btnThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "3";
                btnThree.setBackgroundColor(Color.RED);
            }
        });

        btnFive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "5";
                btnFive.setBackgroundColor(Color.RED);
            }
        });

        btnSeven.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "7";
                btnSeven.setBackgroundColor(Color.RED);
            }
        });

        btnTen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "10";
                btnTen.setBackgroundColor(Color.RED);
            }
        });

        btnFifteen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFifteen.setBackgroundColor(Color.GRAY);
                btnTen.setBackgroundColor(Color.GRAY);
                btnSeven.setBackgroundColor(Color.GRAY);
                btnFive.setBackgroundColor(Color.GRAY);
                btnThree.setBackgroundColor(Color.GRAY);
                btnOne.setBackgroundColor(Color.GRAY);
                timeCapture = "15";
                btnFifteen.setBackgroundColor(Color.RED);
            }
        });

        btnTakeOrder = (Button) findViewById(R.id.btnTakeOrder);
        // The countdown is stopped as soon as this button is pressed, before the time check below.
        btnTakeOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handlers.removeCallbacks(rv);
                // A toast asks the user to pick an arrival time; no request is sent while the
                // marker is still "0".
                if ("0".equals(timeCapture)) {
                    Toast.makeText(getApplicationContext(), "Выберите время прибытия к клиенту!", Toast.LENGTH_SHORT).show();
                } else {
                    String url = "http://" + hostName + "/order.capture.php?h=" + sessionName;
                    // Example: id "42" with the five-minute button selected appends
                    // &order_id=42&time=5.
                    url = url + "&order_id=" + idOrder + "&time=" + timeCapture;
                    new OrderCapture().execute(url);
                }
            }
        });
        }catch (Exception e) {
            //Формируем строку запроса
            String url = "http://" + hostName + "/order.reject.php?h=" + sessionName;
            // A setup failure rejects the order without the reason parameter.
            url = url + "&order_id=" + idOrder;

            //Выполняем запрос к серверу
            new OrderReject().execute(url);}
    }

    @Override
    public void onBackPressed(){
            // super.onBackPressed is never called, so back never closes the screen by default. It
            // either asks for confirmation, rejects, or opens the applications list.
            try {
                // Null values are normalized to "" so that the equals calls in the branches cannot
                // throw.
                if (((MyApplication) getApplication()).getCheckAuto() == null){((MyApplication) getApplication()).setCheckAuto("");}
                if (((MyApplication) getApplication()).getCheapRent() == null){((MyApplication) getApplication()).setCheapRent("");}
                if (autoCheck==null){autoCheck="";}

                //Проверяем назначена ли заявка отначала на этом экране и она назначена авоматически
                if ("auto".equals(((MyApplication) getApplication()).getCheckAuto())) {

                    //Узнаем включена ли настройка авто Взять заказ
                    if (((MyApplication) getApplication()).getCheapRent().equals("1") || autoCheck.equals("must")) {
                    // Forced and automatic: the user must confirm, because the message warns of a
                    // penalty. Only "Да" sends the reject; "Нет" just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Внимание!");
                    builder.setMessage("За отказ от заявки на Вас будет наложен штраф! Продолжить?");
                    builder.setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((MyApplication) getApplication()).setCheckAuto("");
                                    handlers.removeCallbacks(rv);

                                    //Формируем строку запроса
                                    String url = "http://" + hostName + "/order.reject.php?h=" + sessionName;
                                    url = url + "&order_id=" + idOrder;

                                    //Выполняем запрос к серверу
                                    new OrderReject().execute(url);
                                    // The dialog is closed right away, while the reject request
                                    // runs with its own progress dialog.
                                    dialogInterface.cancel();
                                }
                            });
                    builder.setNegativeButton("Нет",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                    builder.show();
                    } else {
                        ((MyApplication) getApplication()).setCheckAuto("");
                        // Automatic but not forced: the order is rejected at once, without asking.
                        handlers.removeCallbacks(rv);
                        //Формируем строку запроса
                        String url = "http://" + hostName + "/order.reject.php?h=" + sessionName;
                        url = url + "&order_id=" + idOrder;

                        //Выполняем запрос к серверу
                        new OrderReject().execute(url);
                    }
                } else {
                    // Not automatic: nothing is sent to the server, and the user goes back to the
                    // applications list.
                    handlers.removeCallbacks(rv);
                    ((MyApplication) getApplication()).setCheckAuto("");
                    Intent intent = new Intent(order_get_by_id_activity.this, applications_activity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true on both paths, so the options menu is shown even if inflation threw.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Loads the order details on a background thread and fills the route and note views with them.
     * It also keeps the phone number, route and pay value for the capture step.
     */
    private class OrderGetById extends AsyncTask<String, Void, Void> {

        /**
         * Created in the constructor with the activity as its context, shown in onPreExecute and
         * dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;
        /**
         * Request body. onPreExecute appends "&data", which URL encoding leaves unchanged.
         */
        String data = "";
        /**
         * Message of a caught failure. It stays null on success, and also when the exception
         * carried no message.
         */
        String error;
        /**
         * content is the raw reply, used for the Success data. contentErr is the same reply
         * wrapped in braces, used for the Error object.
         */
        String content;
        String contentErr;

        OrderGetById() {
            progressDialog = new ProgressDialog(order_get_by_id_activity.this);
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
        protected Void doInBackground(String... strings) {

            try {
                URL url = new URL(strings[0]);
                URLConnection conn = url.openConnection();
                // Enabling output makes an HTTP connection send a POST. The parameters travel in
                // the URL query and the body is only "&data".
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                // The reply is decoded as cp1251, line by line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder tmpRslt = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    // The line separator is added back after each line, so the joined text keeps
                    // the reply's line structure.
                    sb.append(System.getProperty("line.separator"));
                }
                content = sb.toString();
                tmpRslt.append(sb.toString());//Запись всего пришедшего в строку
                // Wrapping lets a bare member such as "Error":{"msg":"x"} parse as
                // {"Error":{"msg":"x"}}. A reply that is already a full object becomes "{{...}}",
                // fails to parse, and leaves errorMsgGetById null.
                contentErr = "{";
                contentErr = contentErr + tmpRslt.toString();
                contentErr = contentErr + "}";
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
            // Results are handed to onPostExecute through the fields, not through the return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A screen closed meanwhile has no window left for its dialogs.
            if (isFinishing() || isDestroyed()) return;
            progressDialog.dismiss();

            try {
                // A connection failure only shows a toast, and the order details stay empty.
                if (error != null) {
                    Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();

                } else {

                    // contentErr is assigned only after the whole reply has been read, so this
                    // fallback applies only when a caught exception had no message.
                    if (contentErr == null) {
                        contentErr = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                    }
                    try {
                        JSONObject jObject = new JSONObject(contentErr);
                        JSONObject jObject2 = jObject.getJSONObject("Error");
                        errorMsgGetById = jObject2.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String route = "";
                    String temp;

                    //формирование адреса подачи Ноды (куда_ехать, откуда_забирать)
                    try {
                        // The Success data is read from the raw reply, not from the braced copy.
                        JSONObject jObject3 = new JSONObject(content);
                        // getString on an array returns its JSON text, so even "[]" has length 2.
                        // An empty array then throws at getJSONObject(0), the catch below absorbs
                        // it, and the views stay unchanged.
                        if (jObject3.getString("Success").length() != 0) {
                            JSONArray ary = jObject3.optJSONArray("Success");
                            JSONObject temps = ary.getJSONObject(0);
                            JSONArray arrayFromTo = temps.getJSONArray("route");

                            // Titles A, B, C produce " A ->  B -> C": every node except the last
                            // gets a leading space and a trailing arrow.
                            for (int i = 0; i < arrayFromTo.length(); i++) {
                                JSONObject idNode = arrayFromTo.getJSONObject(i);
                                if (i == arrayFromTo.length() - 1) {
                                    route += idNode.getString("title");//Если конечная нода то не добавляем стрелок
                                } else {
                                    route += (" " + idNode.getString("title") + " -> ");//Если не конечная нода то добавляем стрелки
                                }
                            }
                            temp="Маршрут: ";
                            String routeText = temp + temps.getString("kind") + " " + route;
                            from.setText(routeText);


                            temp="Примечание: ";
                            String textNote = temp+temps.getString("note");
                            note.setText(textNote);

                            // The phone number and route are kept for OrderCapture. They remain
                            // null if this step never succeeds.
                            phone = temps.getString("phone");
                            fromTo = route;
                            try {
                                // A missing "pay" key is caught here so the views above stay
                                // filled, and MyService.orderIsCardPay keeps its earlier value.
                                MyService.orderIsCardPay=temps.getInt("pay");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The error dialog only informs the user; the screen stays open so the order
                    // can still be taken or rejected.
                    if (errorMsgGetById != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(order_get_by_id_activity.this);
                        builder.setTitle("Ошибка!");
                        builder.setMessage(errorMsgGetById);
                        builder.setNegativeButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        builder.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the reject request. On success it clears check-auto and opens pnlty_activity for
     * forced orders, or the applications list otherwise. On failure it shows a message and stays
     * on this screen.
     */
    private class OrderReject extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        String data = "";
        String error;
        String content;

        OrderReject() {
            progressDialog = new ProgressDialog(order_get_by_id_activity.this);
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
        protected Void doInBackground(String... strings) {

            try {
                URL url = new URL(strings[0]);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder tmpRslt = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                tmpRslt.append(sb.toString());
                // The entire reply is wrapped in braces before parsing, following the same rule as
                // contentErr in OrderGetById.
                content = "{";
                content = content + tmpRslt.toString();
                content = content + "}";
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // The progress dialog is dismissed before anything else, so it closes on both the
                // error and the success path.
                progressDialog.dismiss();

                if (error != null) {
                    Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
                } else {
                    // This default message counts as failure unless the reply's "response" is "1".
                    errorMsgCapture = "Невозможно назначить заявку!";

                    if (content == null) {
                        content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                    }
                    try {
                        JSONObject jObject = new JSONObject(content);
                        JSONObject jObject2 = jObject.getJSONObject("Error");
                        errorMsgCapture = jObject2.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // "response" is read before "warn". If "warn" is missing, response is
                        // already set and warnMsg keeps its earlier value.
                        JSONObject jObject = new JSONObject(content);
                        response = jObject.getString("response");
                        warnMsg = jObject.getString("warn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(response==null){response="";}
                    // Example: the reply "response":"1","warn":"w" parses once braced. With no
                    // Error key the default message is kept, then cleared by response "1", and "w"
                    // is shown as a toast.
                    if (response.equals("1")) {
                        errorMsgCapture = null;
                    }

                    if (errorMsgCapture != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(order_get_by_id_activity.this);
                        builder.setTitle("Ошибка!");
                        builder.setMessage(errorMsgCapture);
                        builder.setNegativeButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        builder.show();

                    } else {
                        if (warnMsg != null) {
                            Toast.makeText(getApplicationContext(), warnMsg, Toast.LENGTH_SHORT).show();
                        }
                        // The countdown counter is set to zero once the reject has succeeded.
                        timeTick=0;
                        try {
                            if (((MyApplication) getApplication()).getCheapRent() == null){((MyApplication) getApplication()).setCheapRent("");}
                            if (autoCheck==null){autoCheck="";}
                            // Forced orders go on to pnlty_activity with the order id, in a new
                            // task. All others return to the applications list.
                            if (((MyApplication) getApplication()).getCheapRent().equals("1") || autoCheck.equals("must")) {
                            ((MyApplication) getApplication()).setCheckAuto("");
                                Intent intent = new Intent(order_get_by_id_activity.this, pnlty_activity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("idOrder", idOrder);
                                startActivity(intent);
                                finish();
                            } else{
                            ((MyApplication) getApplication()).setCheckAuto("");
                            Intent intent = new Intent(order_get_by_id_activity.this, applications_activity.class);
                            startActivity(intent);
                            finish();
                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the capture request with the chosen time. On success it records the order id in the
     * application and opens order_capture_activity. On failure the OK button of the error dialog
     * returns to the applications list.
     */
    private class OrderCapture extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        String data = "";
        String error;
        String content;

        OrderCapture() {
            progressDialog = new ProgressDialog(order_get_by_id_activity.this);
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
        protected Void doInBackground(String... strings) {

            try {
                URL url = new URL(strings[0]);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "cp1251"));
                StringBuilder tmpRslt = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append(System.getProperty("line.separator"));
                }
                tmpRslt.append(sb.toString());
                content = "{";
                content = content + tmpRslt.toString();
                content = content + "}";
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                progressDialog.dismiss();


                if (error != null) {
                    Toast.makeText(getApplicationContext(), "Ошибка соединения с сервером! Повторите попытку!", Toast.LENGTH_SHORT).show();
                } else {
                    // The success rules are the same as in OrderReject: the default message, then
                    // the server's Error.msg, then cleared by response "1".
                    errorMsgCapture = "Невозможно назначить заявку!";

                    if (content == null) {
                        content = "{\"Error\":{\"msg\":\"Что-то пошло не так. Повторите попытку!\"}}";
                    }
                    try {
                        JSONObject jObject = new JSONObject(content);
                        JSONObject jObject2 = jObject.getJSONObject("Error");
                        errorMsgCapture = jObject2.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jObject = new JSONObject(content);
                        response = jObject.getString("response");
                        warnMsg = jObject.getString("warn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(response==null){response="";}
                    if (response.equals("1")) {
                        errorMsgCapture = null;
                    }

                    if (errorMsgCapture != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(order_get_by_id_activity.this);
                        builder.setTitle("Ошибка!");
                        builder.setMessage(errorMsgCapture);
                        builder.setNegativeButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // After a failed capture the user leaves this screen for
                                        // the applications list, and check-auto is reset.
                                        dialogInterface.cancel();
                                        ((MyApplication) getApplication()).setCheckAuto("");

                                        Intent intent = new Intent(order_get_by_id_activity.this, applications_activity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        builder.show();
                    } else {
                        if (warnMsg != null) {
                            Toast.makeText(getApplicationContext(), warnMsg, Toast.LENGTH_SHORT).show();
                        }

                        // A non-numeric id throws here. The outer catch then skips all navigation,
                        // and check-auto stays unchanged.
                        int idOrderOld = Integer.parseInt(idOrder);
                        ((MyApplication) getApplication()).setCheckAuto("");
                        ((MyApplication) getApplication()).setOrder_IdOld(idOrderOld);
                        MyService.period = 5000;

                        try {
                            ((MyApplication) getApplication()).setOrder_Id(Integer.parseInt(idOrder));

                            Intent intent = new Intent(order_get_by_id_activity.this, order_capture_activity.class);
                            intent.putExtra("idOrder", idOrder);
                            intent.putExtra("fromTo", fromTo);
                            intent.putExtra("phone", phone);
                            // getText passes the note view's CharSequence, including its
                            // "Примечание: " prefix. phone and fromTo are null if OrderGetById
                            // never succeeded.
                            intent.putExtra("note", note.getText());

                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a "finishActivity" broadcast; the receiver is registered as not exported, so only
     * broadcasts from inside the app arrive. It stops the countdown and closes the screen without
     * rejecting the order or touching check-auto.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlers.removeCallbacks(rv);
            finish(); //закрываем активити
        }
    };



    @Override
    public void onDestroy() {
        // The countdown belongs to this screen; a new one starts its own.
        handlers.removeCallbacks(rv);
        try {
            // If onCreate failed before registering the receiver, unregistering throws. The
            // exception is caught here so super.onDestroy still runs.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

     @Override
     protected void onPause() {
         super.onPause();
         MyApplication myApplication = (MyApplication) getApplication();
         // Reports "BKG" while the screen is paused; onResume sets "ORDBID" back, so the value
         // follows the screen's visibility.
         myApplication.setScreenForServer("BKG");
     }

     @Override
     protected void onResume() {
         super.onResume();
         MyApplication myApplication = (MyApplication) getApplication();
         myApplication.setScreenForServer("ORDBID");
     }
}
