/*
 * Runs the driver's screen for one assigned order. It reads the order id, phone, route and note
 * from the launching intent, shows them with the price enlarged, and lets the driver report
 * arrival, riding, hurry-up, cancel, alarm and finishing to the server. Each report is confirmed
 * in a dialog and sent through AppUI.loadJson with a JsonParser that broadcasts a local event when
 * done. mMessageReceiver then copies newOrderState into currOrderState and the shared order, and
 * either rebuilds the buttons or returns to the main menu. While the screen is visible, handler
 * runnables broadcast a tick every second and refetch the order every minute; they are stopped in
 * onPause, onDestroy and before some screen switches.
 */
package com.example.admin.testserviece2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.galtebex.Util;
import ru.galtebex.model.Order;
import ru.galtebex.model.RouteItem;
import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class order_capture_activity extends Activity {
    /**
     * The text colors of tvTimeArrival, captured in onCreate before any change, so setCurrState
     * can restore them after the warning or danger colors.
     */
    ColorStateList defaultTextColors;
    TextView tvTimeArrival;
    /**
     * Intent extras. idOrder goes raw into every request URL, while its parsed int is matched
     * against order.ordId; the others are passed on to the screens opened from here.
     */
    String idOrder, phone, fromTo, note;
    TextView tvTime;
    TextView tvTimeCaption;
    TextView tvRoute, tvNote;
    LinearLayout llvTime;
    LinearLayout llvPriceCash, llvPriceNoCash;
    Button btnCall, btnBalance, btnCancel, btnArrived, btnFree, btnTraveled, btnHurry, btnMessage,
            btnRecalculation, btnSettings, btnNavigator, btnLate, btnDanger;
    ProgressDialog progressDlg;
    /**
     * currOrderState is what the buttons show. newOrderState is the target of a pending request:
     * it is set before sending, may be reverted by the parser on error, and is copied into
     * currOrderState only when "custom-event-order" arrives. The two are equal when nothing is
     * pending.
     */
    int currOrderState = Order.STATE_ASSIGNED;
    int newOrderState = currOrderState;
    MyApplication app;
    Order order;
    /**
     * Price span color, picked in onCreate from the selected theme together with colorWarn.
     */
    int colorPrice;

    /**
     * Codes sent as the state parameter of order.do.php; doOrder maps each one to the local Order
     * state it leads to.
     */
    public static final int ORDDO_RIDING_WITH_CLIENT = 1; // Поехал с клиентом
    public static final int ORDDO_ARRIVED = 2; // Приехал на адрес
    public static final int ORDDO_FREE = 3;   // Свободен
    public static final int ORDDO_HURRY_UP = 5; // Поторопить

    /**
     * Static so that the static stopBackgroundTasks can remove them. Each start replaces both
     * runnables, and a runnable reposts itself only while it is still the current instance, so a
     * replaced one stops after its next run.
     */
    static public Runnable runTimer, runOrderRefresh;
    public static Handler handlerTimer = new Handler();
    public static Handler handlerOrderRefresh = new Handler();
    /**
     * Holds MyService.orderId once a card payment was tried for it; doOrdFree compares the two to
     * switch its dialog to retry or cash.
     */
    public static int lastPayOrderId = 0;

    /**
     * Error from the "free" request, set by the parser and shown and then cleared by
     * mMessageReceiver on "custom-event-order".
     */
    public static String lastErrorMsg = "";
    public static int lastErrorCode;

    /**
     * Closes the screen on the app-wide "finishActivity" broadcast; registered as not exported in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    // Handles the local broadcasts of progress end, order state changes and order refresh
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sent by the cancel and alarm requests; these change no local state, so only the
            // progress dialog and any pending MyApplication alert are handled.
            if ("custom-event-endprogress".equals(action)) {
                AppUI.dismissProgressDlg(progressDlg);
                if (!TextUtils.isEmpty(MyApplication.alertError))
                    AppUI.showMsgBox(order_capture_activity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
            } else if ("custom-event-order".equals(action)) {
                AppUI.dismissProgressDlg(progressDlg);
                if (!TextUtils.isEmpty(lastErrorMsg)) {
                    AppUI.showMsgBox(order_capture_activity.this, "Ошибка", lastErrorMsg, "OK", "", null);
                    lastErrorMsg = "";
                }
                // The pending state is applied only here, after the request has finished, so the
                // buttons never run ahead of the server's answer.
                if (currOrderState != newOrderState) {
                    order.setState(newOrderState, 0);
                    currOrderState = newOrderState;
                }
                // A finished order leaves the screen; any other state just rebuilds the button
                // set.
                if (currOrderState == Order.STATE_DONE) { // freed
                    showMainMenu();
                } else {
                    setButtonState();
                }
            } else if ("custom-event-refreshorder".equals(action)) {
                refreshOrder();
            }
            // Runs for every action, including the once-a-second "custom-event-updateinfo" tick,
            // which has no branch of its own; that is what keeps the wait time and counters
            // current.
            setCurrState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The shared order object from MyApplication; the background refresh updates this same
        // instance through MyApplication.getCurrOrder().
        order = MyApplication.getCurrOrder();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (MyApplication) getApplication();
        int theme = AppUI.selectTheme(this, app.getMyTheme());
        if (theme == AppUI.APP_LIGHT_THEME) {
            colorPrice = Color.BLACK;
            colorWarn = Util.COLOR_WARN;
        } else {
            colorPrice = Color.YELLOW;
            colorWarn = Color.YELLOW;
        }
        setContentView(R.layout.activity_order_capture);
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // MyService.period is set to 5000 while this screen exists and set to 18000 again in
        // onDestroy.
        MyService.period = 5000;
        final Intent intent = getIntent(); // gets the previously created intent
        idOrder = intent.getStringExtra("idOrder");
        phone = intent.getStringExtra("phone");
        fromTo = intent.getStringExtra("fromTo");
        note = intent.getStringExtra("note");
        // A missing or non-numeric idOrder leaves ordId at 0 after printing the stack trace.
        int ordId = 0;
        try {
            ordId = Integer.parseInt(idOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared order is kept when it already belongs to this id, so a recreated screen keeps
        // its state; data from another order is cleared first.
        if (order.ordId != ordId) {
            order.clear();
            order.ordId = ordId;
        }
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTimeCaption = (TextView) findViewById(R.id.tvTimeCaption);
        tvTimeArrival = (TextView) findViewById(R.id.tvTimeArrival);
        defaultTextColors = tvTimeArrival.getTextColors();
        MyService.orderState = MyService.ORD_ASSIGNED;
        tvRoute = (TextView) findViewById(R.id.tvRoute);
        tvNote = (TextView) findViewById(R.id.tvNote);
        tvRoute.setText(fromTo);
        // Must come after tvNote is looked up, since highlightPrice writes into it.
        highlightPrice(note);
        llvPriceCash = (LinearLayout) findViewById(R.id.llvPriceCash);
        llvPriceNoCash = (LinearLayout) findViewById(R.id.llvPriceNoCash);
        llvTime = (LinearLayout) findViewById(R.id.llvTime);
        btnHurry = (Button) findViewById(R.id.btnHurry);
        btnHurry.setOnClickListener(view -> {
            doOrder(ORDDO_HURRY_UP, "Поторопить клиента?", " Сообщение \"Поторопить\" отправлено диспетчеру. ");
        });
        btnTraveled = (Button) findViewById(R.id.btnTraveled);
        btnTraveled.setOnClickListener(view -> {
            doOrder(ORDDO_RIDING_WITH_CLIENT, "Вы поехали с клиентом?", " Сообщение \"Поехал с клиентом\" отправлено диспетчеру. ");
        });
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(view -> {
            // Cancel uses the endprogress event, so no local state changes; the screen only leaves
            // when the order is closed elsewhere.
            confirmRequest("Отменить заявку?",
                    MyService.getUrl("/order.cancel.php", "&order_id=" + idOrder),
                    new JsonParser(app, true,
                            "Сообщение об отмене заявки отправлено диспетчеру. Для выхода в главное меню дождитесь сообщения, что заявка снята!",
                            "custom-event-endprogress"));
        });
        btnFree = (Button) findViewById(R.id.btnFree);
        btnFree.setOnClickListener(view -> {
            doOrdFree();
        });
        btnArrived = (Button) findViewById(R.id.btnArrived);
        btnArrived.setOnClickListener(view -> {
            doOrder(ORDDO_ARRIVED, "Вы прибыли на место?", "Сообщение \"Прибыл на место\" отправлено диспетчеру!");
        });
        btnMessage = (Button) findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(view -> showMessageActivity());
        btnRecalculation = (Button) findViewById(R.id.btnRecalculation);
        btnRecalculation.setOnClickListener(view -> showRecalcActivity());
        btnSettings = (Button) findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(view -> showSettings());
        btnLate = (Button) findViewById(R.id.btnLate);
        btnLate.setOnClickListener(view -> showLateActivity());
        btnCall = (Button) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(view -> callToClient());
        btnDanger = (Button) findViewById(R.id.btnDanger);
        btnDanger.setOnClickListener(view -> {
            confirmRequest("Передать режим тревоги?",
                    MyService.getUrl("/account.setParam.php", "&alarm=1"),
                    new JsonParser(app, true,
                            "Тревожное сообщение передано.",
                            "custom-event-endprogress"));
        });
        btnBalance = (Button) findViewById(R.id.btnBalance);
        btnBalance.setOnClickListener(view -> onClickBalance());
        btnNavigator = (Button) findViewById(R.id.btnNavigator);
        btnNavigator.setOnClickListener(view -> onClickNavigator());

        // The first layout is for STATE_ASSIGNED; setCurrState in onResume moves it forward if the
        // shared order is already further along.
        setButtonState();
    }

    public void showMessageActivity() {
        app.setOrderCaptureTaskState("0");
        Intent intent = new Intent(this, messages_activity.class);
        startActivity(intent);
    }

    public void showRecalcActivity() {
        // The background tasks are stopped and the screen closed; the extras let the opened screen
        // come back to this order.
        stopBackgroundTasks();
        app.setOrderCaptureTaskState("0");
        Intent intent = new Intent(this, recalculation_activity.class);
        intent.putExtra("from_whence", "capture");
        intent.putExtra("idOrder", idOrder);
        intent.putExtra("phone", phone);
        intent.putExtra("fromTo", fromTo);
        intent.putExtra("note", note);
        startActivity(intent);
        this.finish(); // - закрыть activity
    }

    public void showLateActivity() {
        app.setOrderCaptureTaskState("0");
        Intent intent = new Intent(this, order_delay_activity.class);
        intent.putExtra("idOrder", idOrder);
        intent.putExtra("fromTo", fromTo);
        intent.putExtra("phone", phone);
        startActivity(intent);
    }

    public void showSettings() {
        // Same hand-off as showRecalcActivity: stop tasks, pass the order extras, close this
        // screen.
        stopBackgroundTasks();
        app.setOrderCaptureTaskState("0");
        Intent intent = new Intent(this, settings_activity.class);
        intent.putExtra("from_whence", "capture");
        intent.putExtra("idOrder", idOrder);
        intent.putExtra("phone", phone);
        intent.putExtra("fromTo", fromTo);
        intent.putExtra("note", note);
        startActivity(intent);
        this.finish(); // - закрыть activity
    }

    public void callToClient() {
        AppUI.showMsgBox(this, "Подтверждение", "Позвонить клиенту?", "Да", "Нет", (dialog, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE)
                callPhone(phone);
            dialog.dismiss();
        });
    }

    public void doOrder(final int ordState, String question, String postResult) {
        // Maps the server action to the expected local state; hurry-up maps to STATE_ARRIVED, the
        // state it is offered from, so it changes nothing locally. Example: ORDDO_ARRIVED sends
        // "&state=2" and sets newOrderState to STATE_ARRIVED.
        switch (ordState) {
            case ORDDO_RIDING_WITH_CLIENT:
                newOrderState = Order.STATE_RIDING;
                break;
            case ORDDO_ARRIVED:
                newOrderState = Order.STATE_ARRIVED;
                break;
            case ORDDO_FREE:
                newOrderState = Order.STATE_DONE;
                break;
            case ORDDO_HURRY_UP:
                newOrderState = Order.STATE_ARRIVED;
                break;
        }
        confirmRequest(question,
                MyService.getUrl("/order.do.php", "&order_id=" + idOrder + "&state=" + ordState),
                new JsonParser(getApplication(), false, postResult,
                        "custom-event-order") {
                    @Override
                    public JSONObject parse(String result) {
                        // super.parse fills the JsonParser fields errorMsg, errorCode and
                        // successMsg used below.
                        JSONObject json = super.parse(result);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            // A failed "free" falls back to riding so the Free button stays, and
                            // its error is kept for the receiver's dialog; other failures return
                            // to the current state and only show a toast.
                            if (newOrderState == Order.STATE_DONE) {
                                newOrderState = Order.STATE_RIDING;
                                lastErrorMsg = errorMsg;
                                lastErrorCode = errorCode;
                            } else {
                                // The order stays in the state it had.
                                newOrderState = currOrderState;
                                AppUI.showToast(app.getApplicationContext(), errorMsg);
                            }
                        } else {
                            // On success the server's optional "warn" text is put before the
                            // success message.
                            String warn = json.optString("warn", "");
                            AppUI.showToast(app.getApplicationContext(), warn + " " + successMsg);
                        }
                        return json;
                    }
                });
    }

    public void doOrdFree() {
        // Orders not paid by card go through the usual doOrder confirmation; card orders get a
        // payment dialog instead.
        if (MyService.orderIsCardPay != 1)
            doOrder(ORDDO_FREE, "Подтвердить \"Свободен\"?", "Переход в главное меню... ");
        else {
            String title = "";
            int pay = 0;
            // The first attempt asks to confirm the trip is over with OK/Cancel; once a card
            // attempt was made for this order the buttons become retry/cash.
            if (lastPayOrderId == MyService.orderId) {
                title = "Повторите попытку безналичного платежа или возьмите оплату за поездку наличными.";
                pay = 2;
            } else
                title = "Убедитесь, что поездка окончена! После списания с клиента оплаты, изменение стоимости заявки невозможно!";
            AppUI.showMsgBox(this, "Подтверждение", title,
                    pay == 0 ? "ОК" : "Повторить попытку", pay == 0 ? "Отмена" : "Оплата наличными", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            // pay is 1 for a card attempt, 2 for cash and 0 for no request.
                            // Example: Cancel on the first dialog leaves pay at 0 and nothing is
                            // sent; the negative button on a later dialog gives pay 2.
                            int pay = 0;
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                // Попытка оплатить безналичными
                                pay = 1;
                                lastPayOrderId = MyService.orderId;
                            } else {
                                if (lastPayOrderId == MyService.orderId)
                                    pay = 2; // оплата наличными
                            }
                            if (pay != 0) {
                                // No confirmRequest here, since this dialog already was the
                                // confirmation; pay is added to the normal ORDDO_FREE request.
                                progressDlg = AppUI.loadJson(order_capture_activity.this, MyService.getUrl("/order.do.php", "&order_id=" + idOrder + "&state=" + ORDDO_FREE + "&pay=" + pay),
                                        new JsonParser(getApplication(), false, " Переход в главное меню... ",
                                                "custom-event-order") {
                                            @Override
                                            public JSONObject parse(String result) {
                                                JSONObject json = super.parse(result);
                                                if (!TextUtils.isEmpty(errorMsg)) {
                                                    // On failure the order stays riding, so Free stays
                                                    // visible and, with lastPayOrderId set, the next tap
                                                    // offers retry or cash.
                                                    newOrderState = Order.STATE_RIDING;
                                                    lastErrorMsg = errorMsg;
                                                    lastErrorCode = errorCode;
                                                } else {
                                                    newOrderState = Order.STATE_DONE;
                                                    String warn = json.optString("warn", "");
                                                    AppUI.showToast(app.getApplicationContext(), warn + " " + successMsg);
                                                }
                                                return json;
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    public void showMainMenu() {
        // Clears the order fields kept in MyService before going back to the main menu.
        MyService.orderId = 0;
        MyService.orderIsCardPay = 0;
        ((MyApplication) getApplication()).setOrderCaptureTaskState("0");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Back presses are swallowed: super is not called, so the screen can only be left through its
     * buttons.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        stopBackgroundTasks();
        try {
            // Wrapped because unregistering a receiver that is not registered throws.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyService.period = 18000;
        ((MyApplication) getApplication()).setOrderCaptureTaskState("0");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        stopBackgroundTasks();
        // The local receiver is only registered while visible; onResume registers it again and
        // calls setCurrState to catch up with what was missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "custom-event-updateinfo".
        super.onResume();
        // The tick action is included so mMessageReceiver gets the per-second broadcast sent by
        // runTimer.
        IntentFilter intentFilterTime = new IntentFilter("custom-event-updateinfo");
        intentFilterTime.addAction("custom-event-endprogress");
        intentFilterTime.addAction("custom-event-order");
        intentFilterTime.addAction("custom-event-refreshorder");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilterTime);
        // The kept progressDlg is passed to AppUI.checkProgressDlg and replaced by its result.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setCurrentScreen("ORDERCAPT");
        setCurrState();
        // Started after the receiver is registered so the first tick is not lost.
        startBackgroundTasks();
    }

    int colorWarn;

    /**
     * Finds the last "Цена:" and the last "p." after it, then walks back over the digits just
     * before "p.". Example: "Цена: 350p." gives ixPan 0 and ixRub 9; ixC goes from 8 to 5 (the
     * space), ixRub becomes 11, so " 350p." is made bold, twice the size and colorPrice. Returns
     * null when no digit comes right before "p.".
     */
    SpannableString spanPrice(String sText) {
        int ixPan = sText.lastIndexOf("Цена:");
        if (ixPan < 0) return null;
        int ixRub = sText.lastIndexOf("p.");
        if (ixRub < 0 || ixRub < ixPan) return null;
        int ixC = ixRub - 1;
        String digits = "0123456789";
        while (digits.indexOf(sText.charAt(ixC), 0) >= 0) ixC--;
        if (ixC == ixRub - 1) return null;
        ixRub += 2;
        SpannableString spanString = new SpannableString(sText);
        spanString.setSpan(new RelativeSizeSpan(2f), ixC, ixRub, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);     // set size
        spanString.setSpan(new ForegroundColorSpan(colorPrice), ixC, ixRub, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), ixC, ixRub, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanString;
    }

    void highlightPrice(String sText) {
        // Falls back to plain text when no price could be found.
        SpannableString spanString = spanPrice(sText);
        if (spanString != null)
            tvNote.setText(spanString);
        else
            tvNote.setText(sText);
    }

    public void setButtonState() {
        // Button sets by state: assigned shows Arrived and Late, arrived shows Hurry and Traveled,
        // riding or done shows Free and Recalculation. Every other button stays visible at all
        // times.
        btnArrived.setVisibility(currOrderState == Order.STATE_ASSIGNED ? View.VISIBLE : View.GONE);
        btnLate.setVisibility(currOrderState == Order.STATE_ASSIGNED ? View.VISIBLE : View.GONE);
        btnHurry.setVisibility(currOrderState == Order.STATE_ARRIVED ? View.VISIBLE : View.GONE);
        btnTraveled.setVisibility(currOrderState == Order.STATE_ARRIVED ? View.VISIBLE : View.GONE);
        boolean btnsVisible = currOrderState == Order.STATE_RIDING || currOrderState == Order.STATE_DONE;
        btnFree.setVisibility(btnsVisible ? View.VISIBLE : View.GONE);
        btnRecalculation.setVisibility(btnsVisible ? View.VISIBLE : View.GONE);
    }

    public void setCurrState() {
        // Индикация статуса
        if (MyApplication.currMsgCnt > 0)
            btnMessage.setText(getString(R.string.messages_cnt, MyApplication.currMsgCnt));
        else
            btnMessage.setText("Сообщения");

        if (order != null) {
            // The state only moves forward: a refreshed order.state that is numerically higher
            // moves the buttons on, while a lower one is ignored.
            if (currOrderState < order.state) {
                currOrderState = order.state;
                setButtonState();
            }
            String timeSimple = order.getWaitTime();
            // The panel caption from the order, when there is one, goes before the wait time, as
            // "caption: time".
            String strTime = !TextUtils.isEmpty(order.panTimeCaption) ?
                    order.panTimeCaption + ": " + timeSimple : timeSimple;
            tvTimeArrival.setText(strTime);
            // Warning uses the theme's colorWarn, danger is red, and anything else restores the
            // saved default colors.
            switch (order.panTimeState) {
                case Order.PAN_WARNING:
                    tvTimeArrival.setTextColor(colorWarn);
                    break;
                case Order.PAN_DANGER:
                    tvTimeArrival.setTextColor(Color.RED);
                    break;
                default:
                    tvTimeArrival.setTextColor(defaultTextColors);
            }
        }
        btnBalance.setText(getString(R.string.balance, MyApplication.currBalance));
    }

    public void startBackgroundTasks() {
        // Stopping first keeps repeated onResume calls from running two copies of each loop.
        stopBackgroundTasks();
        final String orderRefreshUrl = MyService.getUrl("/order.getById.php", "&order_id=" + idOrder);
        runOrderRefresh = new Runnable() {
            public void run() {
                try {
                    // seconds since 2020-01-01 00:00 UTC, shifted by 4 hours
                    long sync = System.currentTimeMillis();
                    sync += Util.TZ_SERVER;
                    sync /= 1000;
                    sync -= Util.T_01_01_2020;

                    new JsonLoader(orderRefreshUrl + "&syn=" + sync, new JsonParser(getApplication(), false, "",
                            "custom-event-refreshorder") {
                        @Override
                        public JSONObject parse(String result) {
                            JSONObject json = super.parse(result);
                            if (!TextUtils.isEmpty(errorMsg)) {
                                AppUI.showToast(getApplicationContext(), errorMsg);
                                return json;
                            }
                            // Updates the shared order that this screen also reads; the
                            // refreshorder branch of the receiver then redraws the route and note
                            // from it.
                            MyApplication.getCurrOrder().jsonUpdate(json);
                            return json;
                        }
                    }).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reposts every 60 seconds only while this instance is still runOrderRefresh.
                if (this == runOrderRefresh)
                    handlerOrderRefresh.postDelayed(runOrderRefresh, 60 * 1000);
            }
        };
        // The first refresh is posted at once through handlerTimer; later ones are posted through
        // handlerOrderRefresh.
        handlerTimer.post(runOrderRefresh);

        runTimer = new Runnable() {
            public void run() {
                // notify all that is time to update
                LocalBroadcastManager.getInstance(getApplication().getApplicationContext()).sendBroadcast(new Intent("custom-event-updateinfo"));
                // Same self-check as the refresh loop, with a one-second period.
                if (this == runTimer)
                    handlerTimer.postDelayed(runTimer, 1000);
            }
        };
        handlerTimer.post(runTimer);
    }

    public static void stopBackgroundTasks() {
        // The null checks cover a call before any start, when the static runnables are still
        // unset.
        if (handlerOrderRefresh != null && runOrderRefresh != null)
            handlerOrderRefresh.removeCallbacks(runOrderRefresh);
        if (handlerTimer != null && runTimer != null)
            handlerTimer.removeCallbacks(runTimer);
    }

    public void refreshOrder() {
        // Nothing is drawn while the shared order is missing.
        if (order == null) return;
        tvRoute.setText(order.routeText);
        highlightPrice(order.note);
    }

    /**
     * Sends the request only when "Да" is pressed, and keeps the progress dialog so the receiver
     * can dismiss it when the parser's event arrives.
     */
    public void confirmRequest(String question, final String path, final JsonParser parser) {
        AppUI.showMsgBox(this, "Подтверждение", question, "Да", "Нет", (dialog, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE)
                progressDlg = AppUI.loadJson(order_capture_activity.this, path, parser);
            dialog.cancel();
        });
    }

    String phoneUri = "";

    public void callPhone(String phoneStr) {
        // The number format is chosen by length: a local-length number gets a fixed city prefix,
        // and a federal-length one starting with 9 gets "+7". A number starting with "-" is
        // rejected with a toast, and anything else is dialed as it is.
        if (phoneStr.length() == Util.MAX_LOCAL_PHONE_LENGTH)
            phoneUri = "tel:+78482" + phoneStr;
        else if (phoneStr.length() == Util.MAX_FEDERAL_PHONE_LENGTH && phoneStr.startsWith("9"))
            phoneUri = "tel:+7" + phoneStr;
        else if (phoneStr.startsWith("-")) {
            AppUI.showToast(this, "Неправильный формат номера телефона: " + phoneStr);
            phoneUri = "";
        } else
            phoneUri = "tel:" + phoneStr;
        callPhoneUri(true);
    }

    /**
     * phoneUri holds the pending number between the permission steps and is cleared once the call
     * starts, so later permission callbacks do not dial again. Callbacks pass false so a denied
     * permission is not asked for again in a loop.
     */
    public void callPhoneUri(boolean checkPermission) throws SecurityException {
        if ("".equals(phoneUri)) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent phone_intent = new Intent(Intent.ACTION_CALL);
            Uri telUri = Uri.parse(phoneUri);
            phone_intent.setData(telUri);
            phoneUri = "";
            phone_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(phone_intent);
        } else if (checkPermission)
            askPermission(Manifest.permission.CALL_PHONE,
                    "Необходимо разрешение на совершение телефонных звонков.", Util.REQCODE_RATIONALE_CALL_PHONE, Util.REQCODE_PERMISSION_CALL_PHONE);

    }

    /**
     * The two request codes record whether the rationale dialog came first, which
     * onRequestPermissionsResult uses to decide whether to offer the settings screen.
     */
    public void askPermission(String permission, String msg, int requestCodeAfter, int requestCodeNow) {
        String[] permissions = new String[]{permission};
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AppUI.showMsgBox(this, "Внимание", msg, "OK", "", (dialogInterface, i) -> {
                ActivityCompat.requestPermissions(this, permissions, requestCodeAfter);
            });
        } else {
// request right away
            ActivityCompat.requestPermissions(this, permissions, requestCodeNow);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the app settings screen opened by showNoPermissionAlert retries the
        // call without asking again.
        if (requestCode == Util.REQCODE_PERMISSION_CALL_PHONE) {
            callPhoneUri(false);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        // permissionState starts as denied, so empty grantResults, as from a cancelled request,
        // count as denied.
        int permissionState = PackageManager.PERMISSION_DENIED;
        for (int r : grantResults)
            if (permissionState == PackageManager.PERMISSION_DENIED && r != PackageManager.PERMISSION_GRANTED)
                permissionState = PackageManager.PERMISSION_DENIED;
            else
                permissionState = PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            // A denial of the direct request leads to the settings alert; a denial after the
            // rationale dialog (below) just ends the flow.
            case Util.REQCODE_PERMISSION_CALL_PHONE:
            {
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    callPhoneUri(false);
                } else
                    showNoPermissionAlert("Необходимо разрешение на совершение телефонных звонков.",
                            "Выберите Разрешения и включите разрешение Телефон.", requestCode);
            }
            break;

            case Util.REQCODE_RATIONALE_CALL_PHONE:
            {
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    callPhoneUri(false);
                }
            }
            break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showNoPermissionAlert(String msg, String err, final int requestCode) {
        AppUI.showMsgBox(this, "Внимание", msg, "OK", "", (dialog, i) -> {
            // OK opens this app's system details page, where permissions can be switched on, and
            // shows err as a long toast.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, requestCode);
            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
        });
    }

    public void onClickBalance() {
        // This screen is closed; the background tasks are stopped by the onPause and onDestroy
        // that follow.
        startActivity(new Intent(this, information_activity.class));
        finish();
    }



    public void onClickNavigator() {
        // Without route items there is nothing to choose, so no dialog is shown.
        if (order.routeItems.size() == 0) {
            return;
        }
        ArrayList<String> destinations = new ArrayList<>();
        for (RouteItem ri : order.routeItems) {
            destinations.add(ri.dest);
        }

        // The list keeps the order of routeItems, so the chosen index is used directly by
        // selectRouteItem.
        final CharSequence[] items = destinations.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.select_route_items)
                .setIcon(R.drawable.icon);
        builder.setItems(items, (dialog, i) -> {
            selectRouteItem(i);
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    public void selectRouteItem(int routeIdx) {
        // A latitude or longitude of exactly 0 counts as missing coordinates.
        if (routeIdx < order.routeItems.size()
                && order.routeItems.get(routeIdx).lon != 0 && order.routeItems.get(routeIdx).lat != 0)
            navigateTo(order.routeItems.get(routeIdx).lat, order.routeItems.get(routeIdx).lon);
        else
            AppUI.showMsgBox(this, "Ошибка", "Координаты адреса не найдены.", "OK", "", null);
    }

    public void navigateTo(double lat, double lng) {
        // The deep link takes the longitude before the latitude.
        String str = "dgis://2gis.ru/routeSearch/rsType/car/to/" + lng + "," + lat;
        Uri uriLink = Uri.parse(str);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriLink);
        try {
            // Start route search in 2GIS
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AppUI.showMsgBox(this, "Предупреждение",
                    "Навигатор не запущен. Для работы навигатора используется приложение 2GIS. Пожалуйста, убедитесь, что установлены приложение и карты местности.",
                    "OK", "Отмена", (dialog, i) -> {
                        dialog.cancel();
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            // Open the 2GIS page in the store
                            Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                            intentMarket.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                            this.startActivity(intentMarket);
                        }
                    });
        } catch (Exception e) {
            // Any other failure to start is only printed.
            e.printStackTrace();
        }

    }
}
