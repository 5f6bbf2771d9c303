/*
 * Lets the user enter a payment amount, checks it as they type against the static limits, and
 * shows the commission and the net sum; after a confirmation dialog it sends the payment request.
 * setCurrState runs on every text change and again on pay, and its boolean decides whether the
 * request may go out. The reply comes back asynchronously: the parser stores an error or a message
 * in static fields, and the "custom-event-endprogress" local broadcast, received only while the
 * screen is resumed, shows the outcome and dismisses the progress dialog. A separate
 * "finishActivity" broadcast closes the screen.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class BankCardPaymentActivity extends Activity {

    MyApplication app;
    EditText edtPaySum;
    TextView tvPayNote;

    int currColor;

    /**
     * Public static, so validation and the error text always use their current values.
     */
    public static int minPaySum = 1;
    public static int maxPaySum = 10000;
    public static int commissionPercent = 3;
    public static int defaultPaySum = 100;
    /**
     * Sent as the "b" query parameter of the payment request.
     */
    public static String bindingId;

    int paySum;
    int payCommission;
    /**
     * Filled by the response parser and read by mMessageReceiver, which substitutes a default
     * success text when it is empty.
     */
    public static String paymentMsg = "";

    ProgressDialog progressDlg;

    // Используем для защиты от двойного нажатия (программно делаем кнопку неактивной на некоторое время)
    private long mLastClickTime = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it covers the whole lifetime of the
     * activity.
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

        // requestFeature must run before setContentView, otherwise the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_bank_card_pay);

        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishActivity"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        tvPayNote = (TextView) findViewById(R.id.tvPayNote);
        // Captured before setCurrState can paint the note red, so a valid amount can restore the
        // theme's own color.
        currColor = tvPayNote.getCurrentTextColor();

        paySum = defaultPaySum;
        setCurrState();

        edtPaySum = (EditText) findViewById(R.id.edtPaySum);
        // Set before the watcher is attached, so this initial text does not trigger it;
        // setCurrState has already run for the default sum.
        edtPaySum.setText(String.valueOf(paySum));

        edtPaySum.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty, non-numeric or int-overflowing input leaves paySum at 0, which fails the
                // minimum check.
                paySum = 0;
                if (!TextUtils.isEmpty(s.toString())) {
                    try {
                        paySum = Integer.parseInt(s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setCurrState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edtPaySum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key takes the same path as the pay button, and returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickPay(v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns whether paySum is payable and updates the note to match. With the defaults, 100
     * gives a commission of ceil(3.0) = 3 and a net of 97, while 1 gives ceil(0.03) = 1 and a net
     * of 0, so the second check rejects it.
     */
    public boolean setCurrState() {
        if (paySum < minPaySum || paySum > maxPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_pay, minPaySum, maxPaySum));
            tvPayNote.setTextColor(0xffff0000);
            return false;
        }

        // Rounds the commission up, so 150 gives 4.5, which becomes 5.
        payCommission = (int) Math.ceil(paySum / 100.0 * commissionPercent);

        int paySum2 = paySum - payCommission;
        // Catches amounts inside the limits where the rounded-up commission eats the whole sum.
        if (paySum2 <= 0) {
            tvPayNote.setText(getString(R.string.err_wrong_pay, minPaySum, maxPaySum));
            tvPayNote.setTextColor(0xffff0000);
            return false;
        }

        tvPayNote.setText(getString(R.string.pay_note, payCommission, paySum2));
        tvPayNote.setTextColor(currColor);
        return true;
    }

    public void onClickPay(View view) {
        // elapsedRealtime is monotonic, so a second tap within 2000 ms is ignored even if the wall
        // clock changes.
        if (Math.abs(SystemClock.elapsedRealtime() - mLastClickTime) < 2000)
            return;
        mLastClickTime = SystemClock.elapsedRealtime();

        AppUI.hideSoftInput(this);

        // Revalidates so the error box shows the current note text.
        if (!setCurrState()) {
            AppUI.showMsgBox(this, "Ошибка", tvPayNote.getText().toString(), "OK", "",
                    null);
            return;
        }

        AppUI.showMsgBox(this, "Подтверждение",
                "Вы действительно хотите перечислить " + paySum + " руб. с комиссией " + payCommission + " руб.?",
                "Да", "Нет",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the timestamp lets the user tap pay again right after
                        // answering, instead of waiting out the 2-second guard.
                        mLastClickTime = 0;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sendPayment();
                        }
                        dialog.cancel();
                    }
                });
    }

    public void sendPayment() {
        // The progress dialog is kept so mMessageReceiver can dismiss it later, and the event name
        // given to the parser is the one that receiver handles.
        progressDlg = AppUI.loadJson(this,
                MyService.getUrl("/pay.payment.php",
                        "&p=" + paySum + "&c=" + payCommission + "&b=" + bindingId),
                new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
                    @Override
                    public JSONObject parse(String jsonString) {
                        JSONObject jsonObj = super.parse(jsonString);
                        // Assigned on every response, so a reply with no error replaces an error
                        // left by an earlier request.
                        MyApplication.alertError = errorMsg;
                        if (!TextUtils.isEmpty(errorMsg))
                            return jsonObj;

                        // optString yields an empty string when "msg" is absent, and the receiver
                        // then uses its default text.
                        paymentMsg = jsonObj.optString("msg");

                        return jsonObj;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back always opens the card list explicitly rather than returning to whatever screen
        // preceded this one.
        Intent intent = new Intent(this, BankCardListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is only
            // logged, so super.onDestroy still runs.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the end-of-progress action shows a result box: an error if alertError is set,
            // otherwise the payment message, whose OK button moves on to MainActivity.
            if ("custom-event-endprogress".equals(intent.getAction())) {
                AppUI.uiIsBackground = false;
                if (!TextUtils.isEmpty(MyApplication.alertError)) {
                    AppUI.showMsgBox(BankCardPaymentActivity.this, "Ошибка",
                            MyApplication.getAlertError(), "OK", "",
                            null);
                } else {
                    if (TextUtils.isEmpty(paymentMsg))
                        paymentMsg = "Операция выполнена успешно.";

                    AppUI.showMsgBox(BankCardPaymentActivity.this, "Информация", paymentMsg, "OK", "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent = new Intent(BankCardPaymentActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                }
            }

            // Runs for both registered actions, so an update-info broadcast also dismisses the
            // progress dialog whenever the UI is not flagged as in the background.
            if (progressDlg != null && !AppUI.uiIsBackground) {
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter iFilter = new IntentFilter("custom-event-updateinfo");
        iFilter.addAction("custom-event-endprogress");
        // Registered in onResume and removed in onPause, so broadcasts sent while the screen is
        // paused never reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iFilter);
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);

        // Tells the server which screen is in front; onPause switches the code to "BKG".
        app.setScreenForServer("BANK_CARD_PAY");
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
        app.setScreenForServer("BKG");
    }
}
