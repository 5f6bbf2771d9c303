/*
 * Moves a chosen amount from the non-cash balance to the main balance. Each edit is parsed into
 * paySum and checked by setCurrState against minPaySum and maxPaySum, and onCreate sets maxPaySum
 * to the current non-cash balance. onClickPay debounces taps, validates and asks for confirmation
 * before sendPayment requests the pay endpoint. The parser copies the error, warning and new
 * balances into static fields. A "custom-event-endprogress" local broadcast then reaches the
 * receiver, which is registered only between onResume and onPause. It shows the result, dismisses
 * the progress dialog and refreshes the labels.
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

public class PayToBalanceActivity extends Activity {

    MyApplication app;

    int paySum = 0, currColor;

    /**
     * Kept static so NoCashOperActivity can check the minimum before opening this screen.
     */
    public static int minPaySum = 1, maxPaySum = 1000000;
    /**
     * Carries the server's warning text from the parser to the receiver, which shows it as the
     * result message.
     */
    public static String paymentMsg = "";

    ProgressDialog progressDlg;
    EditText    edtPaySum;
    TextView    tvPayInfo, tvPayNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());
        setContentView(R.layout.activity_pay_to_balance);

        tvPayInfo = findViewById(R.id.tvPayInfo);
        tvPayNote = findViewById(R.id.tvPayNote);
        // Saves the theme's normal text colour so it can be restored after a red error note.
        currColor = tvPayNote.getCurrentTextColor();

        maxPaySum = MyApplication.currNoCashBalance;
        // The sum defaults to the whole non-cash balance, e.g. a balance of 350 prefills 350,
        // which is valid.
        paySum = maxPaySum;

        // Safe before edtPaySum is looked up, since setCurrState only touches the two TextViews.
        setCurrState();

        edtPaySum = findViewById(R.id.edtPaySum);
        // The text is set before the watcher is attached, so this prefill does not trigger
        // afterTextChanged.
        edtPaySum.setText(String.valueOf(paySum));
        edtPaySum.setHint(String.format(Locale.ROOT, "Не менее %d руб.", minPaySum));
        edtPaySum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Empty or unparsable input, such as a number too large for int, leaves paySum at
                // 0, which setCurrState reports as below the minimum.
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

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        edtPaySum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard Done action goes through onClickPay, so it shares the same debounce
                // and validation.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickPay(v);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Returns true only when minPaySum <= paySum <= maxPaySum, e.g. with max 350 a sum of 400
     * shows the red max error and returns false.
     */
    public boolean setCurrState() {
        tvPayInfo.setText(getString(R.string.curr_balance, MyApplication.currBalance, MyApplication.currNoCashBalance));

        if (paySum < minPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_min_pay, minPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        } else if (paySum > maxPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_max_pay, maxPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }
        tvPayNote.setText("");
        tvPayNote.setTextColor(currColor);
        return true;
    }

    private long mLastClickTime = 0;

    public void onClickPay(View view) {
        // ignore repeated taps within two seconds
        if (Math.abs(SystemClock.elapsedRealtime() - mLastClickTime) < 2000) return;

        mLastClickTime = SystemClock.elapsedRealtime();

        AppUI.hideSoftInput(this);
        // Validation runs again on tap so the dialog reflects the current sum and limits.
        boolean res = setCurrState();
        if (res) {
            AppUI.showMsgBox(this, "Подтверждение", "Вы действительно хотите перечислить "+paySum+" руб. на Ваш баланс?", "Да", "Нет",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resetting the timestamp lets the user tap again right after
                            // answering, whichever button was chosen.
                            mLastClickTime = 0;
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                sendPayment();

                            dialog.cancel();
                        }
                    });
        }else{
            // Reuses the error text setCurrState has just written into the note.
            AppUI.showMsgBox(this, "Ошибка", tvPayNote.getText().toString(), "OK", "", null);
        }
    }

    public void sendPayment() {
        // Only the sum is passed as a query parameter, appended to the URL that MyService.getUrl
        // builds.
        String params = "&p=" + paySum;
        // The parser is given the same action name the receiver filters on, which ties the end of
        // the request to the result dialog.
        progressDlg = AppUI.loadJson(this, MyService.getUrl("/pay.toBalance.php", params), new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
            @Override
            public JSONObject parse(String argstr) {
                JSONObject json = super.parse(argstr);

                // Always assigned, including an empty value, so the receiver can tell success from
                // failure.
                MyApplication.alertError = errorMsg;
                // On error the balances are left untouched.
                if (!TextUtils.isEmpty(errorMsg))
                    return json;

                paymentMsg = json.optString("warn");

                if (json.has("balance"))
                    MyApplication.currBalance = json.optInt("balance", 0)+"p.";

                if (json.has("nocash_balance"))
                    MyApplication.currNoCashBalance = json.optInt("nocash_balance", 0);

                return json;
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("custom-event-endprogress".equals(intent.getAction())) {
                // The flag is cleared here before the dismiss check below reads it.
                AppUI.uiIsBackground = false;

                if (TextUtils.isEmpty(MyApplication.alertError)) {
                    if (TextUtils.isEmpty(paymentMsg))
                        paymentMsg = "Операция выполнена успешно.";

                    // On success, confirming the dialog leaves for the information screen and
                    // finishes this one.
                    AppUI.showMsgBox(PayToBalanceActivity.this, "Информация", paymentMsg, "OK", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            PayToBalanceActivity.this.startActivity(new Intent(PayToBalanceActivity.this, information_activity.class));
                            PayToBalanceActivity.this.finish();
                        }
                    });
                }else{
                    AppUI.showMsgBox(PayToBalanceActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
            }

            // Runs for both actions. The dismiss is wrapped because the dialog's window may
            // already be gone.
            if (progressDlg != null && !AppUI.uiIsBackground) {
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Refreshes the balance line with any values the parser stored.
            setCurrState();
        }
    };

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, NoCashOperActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused no broadcasts are received, so a request that ends in the background shows
        // no result dialog here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The update-info action only leads to the progress check and label refresh in the
        // receiver.
        IntentFilter filter = new IntentFilter("custom-event-updateinfo");
        filter.addAction("custom-event-endprogress");
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), filter);

        // Re-checks the progress dialog held from before the pause.
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("PAY_BALANCE");
    }
}
