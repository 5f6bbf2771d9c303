/*
 * Lets the user pay part of the cashless balance toward car rent. onCreate pre-fills the largest
 * multiple of minPaySum that fits the balance. Each edit reparses the field into paySum and reruns
 * setCurrState, which both paints the error note and decides whether onClickPay may go on. After a
 * confirmed tap, sendPayment starts a request whose parse callback stores the error text, warning
 * and new balance in static fields. The local broadcast receiver, registered only between onResume
 * and onPause, then reads those fields to show the result and close the progress dialog.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import org.json.JSONObject;

import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class PayToRentActivity extends Activity {
    /**
     * minPaySum is both the smallest allowed sum and the step every sum must be a multiple of;
     * maxPaySum is static and is replaced by the current balance in onCreate.
     */
    public static int
        maxPaySum = 1000000,
        minPaySum = 50;
    int paySum;
    TextView
        tvPayInfo,
        tvPayNote;
    int currColor;
    EditText edtPaySum;

    /**
     * Static, so it outlives this instance; sendPayment's parse callback fills it from the
     * response and the receiver shows it.
     */
    public static String paymentMsg = "";
    MyApplication app;
    private long mLastClickTime = 0;
    ProgressDialog progressDlg;
    /**
     * Handles both registered actions; only the end-of-progress action shows a result, but both go
     * on to dismiss the dialog and refresh the note and balance text.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("custom-event-endprogress".equals(actionName)) {
                AppUI.uiIsBackground = false;

                // An empty alertError, as written by the parse callback in sendPayment, means
                // success. On success OK opens the information screen; on error the user stays
                // here to retry.
                if (TextUtils.isEmpty(MyApplication.alertError)) {
                    // optString gives an empty string when the response has no warn key, so that
                    // case gets this default text.
                    if (TextUtils.isEmpty(paymentMsg)) paymentMsg = "Операция выполнена успешно.";
                    AppUI.showMsgBox(PayToRentActivity.this, "Информация", paymentMsg, "OK", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            startActivity(new Intent(PayToRentActivity.this, information_activity.class));
                            finish();
                        }
                    });
                } else {
                    AppUI.showMsgBox(PayToRentActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
            }
            // Skipped while the UI is still flagged as background; for the end-of-progress action
            // the flag was cleared just above.
            if (progressDlg != null && !AppUI.uiIsBackground) {
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setCurrState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());
        setContentView(R.layout.activity_pay_to_rent);

        tvPayInfo = findViewById(R.id.tvPayInfo);
        tvPayNote = findViewById(R.id.tvPayNote);
        currColor = tvPayNote.getCurrentTextColor();
        maxPaySum = MyApplication.currNoCashBalance;
        // Начальная подстановка, максимальная сумма кратная минимальной.
        paySum = MyApplication.currNoCashBalance / minPaySum * minPaySum;
        setCurrState();

        edtPaySum = findViewById(R.id.edtPaySum);
        edtPaySum.setText(String.valueOf(paySum));
        edtPaySum.setHint(String.format(Locale.ROOT, "Не менее %d руб.", minPaySum));
        edtPaySum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Reset first, so an empty field or text that fails to parse, such as a number
                // beyond int range, leaves 0 and shows the minimum-sum error.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        edtPaySum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key acts like the pay button, including its double-tap
                // guard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickPay(v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins: with paySum 30 the minimum message
     * shows even though 30 is also not a multiple. Returns true only when paySum is within
     * minPaySum..maxPaySum and divisible by minPaySum. Then the note is cleared and its colour is
     * restored from currColor, which onCreate captured before any red was applied.
     */
    public boolean setCurrState() {
        tvPayInfo.setText(getString(R.string.curr_no_cash_balance, MyApplication.currNoCashBalance));
        if (paySum < minPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_min_pay, minPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }
        if (paySum > maxPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_max_pay, maxPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }
        if (paySum % minPaySum != 0) {
            tvPayNote.setText(getString(R.string.err_wrong_multiple, minPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }
        tvPayNote.setText("");
        tvPayNote.setTextColor(currColor);
        return true;
    }

    public void onClickPay(View v) {
        long SPAN_TIME = 2000;
        // Ignores taps within 2000 ms of the last accepted one, so a double tap cannot open two
        // confirmations.
        if (Math.abs(SystemClock.elapsedRealtime() - mLastClickTime) < SPAN_TIME) return;
        mLastClickTime = SystemClock.elapsedRealtime();
        AppUI.hideSoftInput(this);

        if (setCurrState()) {
            AppUI.showMsgBox(this, "Подтверждение", "Вы действительно хотите перечислить " + paySum + " руб. за аренду автомобиля?",
                    "Да", "Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cleared on either answer, so the next tap is accepted at once
                            // instead of after the 2-second window.
                            mLastClickTime = 0;
                            // -1 is DialogInterface.BUTTON_POSITIVE, so only the positive answer
                            // sends the payment.
                            if (id == -1) {
                                sendPayment();
                            }
                            dialog.cancel();
                        }
                    });
        } else {
            AppUI.showMsgBox(this, "Ошибка", tvPayNote.getText().toString(),"OK", "", null);
            // Rounds an off-step sum down to the multiple below it, e.g. 1234 becomes 1200.
            // setText fires afterTextChanged, which reparses the field and rechecks it.
            if (paySum % minPaySum != 0)
                edtPaySum.setText(String.valueOf(paySum / minPaySum * minPaySum));
        }
    }

    public void sendPayment() {
        // The action name handed to JsonParser is the one mMessageReceiver handles to show the
        // outcome. The returned dialog is kept so the receiver and onResume can reach it.
        progressDlg = AppUI.loadJson(this, MyService.getUrl("/pay.toRent.php", "&p=" + paySum), new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
            @Override
            public JSONObject parse(String responsResult) {
                JSONObject info = super.parse(responsResult);
                // Written on every parse, even when empty, so the receiver's success check sees
                // this response's result and not an earlier one.
                MyApplication.alertError = errorMsg;
                if (!TextUtils.isEmpty(errorMsg)) return info;

                paymentMsg = info.optString("warn");
                // The balance is replaced only when the key is present; optInt turns a non-numeric
                // value into 0.
                if (info.has("nocash_balance")) {
                    MyApplication.currNoCashBalance = info.optInt("nocash_balance", 0);
                }
                return info;
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PayToRentActivity.this, NoCashOperActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregistered while paused, so a broadcast sent in the background is not received here.
        // onResume registers again and passes the kept dialog to AppUI.checkProgressDlg.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intF = new IntentFilter("custom-event-updateinfo");
        intF.addAction("custom-event-endprogress");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intF);

        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("PAY_RENT");
    }
}
