/*
 * Lets the user move money from their non-cash balance to a bank card. onCreate fills in the sum,
 * rounded down to whole hundreds, and formats card number input as it is typed. It then requests
 * card info from the server, and the reply's parser stores the card, the limits and the commission
 * in static fields before broadcasting. The receiver, registered only between onResume and
 * onPause, handles that broadcast and the payment result, and reruns setCurrState. setCurrState
 * validates the form and computes the commission, and onClickPay uses it as a gate before
 * confirming and calling sendPayment.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import org.json.JSONObject;

import ru.galtebex.Util;
import ru.galtebex.restapi.JsonLoader;
import ru.galtebex.restapi.JsonParser;
import ru.galtebex.ui.AppUI;

public class PayToCardActivity extends Activity {

    /**
     * Used for the theme and to tell the server which screen is shown.
     */
    MyApplication app;

    /**
     * Both limits are in rubles and are replaced by the "min"/"max" values of a successful card
     * info reply. Being static, they keep the last reply's values across activity instances.
     */
    public static int minPaySum = 300; // минимальная сумма вывода
    public static int maxPaySum = 1000000; // максимальная сумма вывода

    // комиссия банка
    public static Double commissionPercent = 1.5; // проценты
    /**
     * setCurrState rounds the percentage commission up, then raises it to this fixed amount if the
     * fixed amount is above zero and larger.
     */
    public static int commissionFix = 30;   // фиксированный платеж

    // данные карты
    public static String currCardNum = ""; // текущий номер карты, если это номер, то удачно
    /**
     * The key of the newest request. A reply whose key differs is treated as stale.
     */
    public static String currCardNew = ""; // новый номер карты для запроса
    public static String currCardErr = ""; // ошибка запроса

    /**
     * Worked out before currCardNew is overwritten. The receiver shows the error dialog only when
     * this is true, so repeated failures for the same card don't pop a dialog each time.
     */
    public static boolean isNewCard = true; // true: номер карты изменился

    static final int STATE_INIT = 0;
    static final int STATE_TRY  = 1;
    static final int STATE_DONE = 2;

    /**
     * INIT until the first lookup, TRY while waiting or after a temporary error, and DONE after
     * success or a session-expired error.
     */
    public static int cardState = STATE_INIT; // состояние запроса

    /**
     * The "warn" text from the payment reply. The receiver shows it once, then clears it.
     */
    public static String paymentMsg = "";

    TextView tvPayNote;
    TextView tvPayInfo;
    EditText edtPaySum;
    EditText edtCardNum;

    int paySum;
    int payCommission;

    /**
     * The layout's normal note color, saved so it can be restored after red error text.
     */
    int currColor;

    ProgressDialog progressDlg;

    private long mLastClickTime = 0; // защита двойного нажатия
    /**
     * Lookups are limited to one per 60 s. Zero means no attempt yet, and card edits reset it.
     */
    private long mLastTryTime = 0; // время последней попытки запроса.

    //---------------------------------------------------------------------------	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // A window feature must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // не гасить экран
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) getApplication();

        AppUI.selectTheme(this, app.getMyTheme());

        setContentView(R.layout.activity_pay_to_card);

        tvPayInfo = (TextView) findViewById(R.id.tvPayInfo);
        tvPayNote = (TextView) findViewById(R.id.tvPayNote);
        currColor = tvPayNote.getCurrentTextColor();

        paySum = MyApplication.currNoCashBalance / 100; // 35550 -> 35500
        paySum = paySum * 100;
        edtPaySum = (EditText) findViewById(R.id.edtPaySum);
        edtPaySum.setText(String.valueOf(paySum));
        // The listener is added after the initial setText, so filling in the field does not run
        // validation.
        edtPaySum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // обработка ввода суммы вывода
                paySum = 0;
                if (!TextUtils.isEmpty(s.toString())) {
                    try {
                        // Text that does not parse, for example because it overflows int, leaves
                        // paySum at 0, which then fails the minimum check.
                        paySum = Integer.parseInt(s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setCurrState();
            }
        });

        // номер карты
        edtCardNum = (EditText) findViewById(R.id.edtCardNum);
        edtCardNum.setText(currCardNum);
        edtCardNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s1) {
                // Keeps only digits, then groups them in fours. Spaces go in from the highest
                // index down, so earlier inserts don't shift later positions: "1234567890123456"
                // becomes "123456789012 3456", then "12345678 9012 3456", then "1234 5678 9012
                // 3456". Digits past the 16th stay in the last group.
                String s0 = s1.toString().trim();
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < s0.length(); i++) {
                    char charAt = s0.charAt(i);
                    if ("0123456789".indexOf(charAt) >= 0) {
                        s.append(charAt);
                    }
                }
                // если что-то осталось, то вставим пробелы
                if (s.length() > 12) s.insert(12, ' ');
                if (s.length() > 8)  s.insert(8, ' ');
                if (s.length() > 4)  s.insert(4, ' ');
                String s_new = s.toString();
                // Replacing the text fires afterTextChanged again, and that pass, which produces the
                // same string, does the rest. This check is what stops the recursion.
                if (!s_new.equals(s0)) {
                    s1.replace(0, s0.length(), s_new);
                    return;
                }
                // Reached only on the pass where the text is already formatted. A real edit clears
                // the throttle and the old error so validation can start a fresh lookup at once.
                mLastTryTime = 0;
                currCardErr = "";
                setCurrState();
            }
        });


        currCardErr = "";
        mLastTryTime = 0; // время последней попытки запроса.
        cardState = STATE_INIT;
        // Runs the first lookup with the saved card. With an empty number, an empty key is sent
        // and isNewCard comes out true.
        getCardInfo(currCardNum);
    }

    /**
     * Sets TRY before the throttle check, so even a skipped call takes the screen out of INIT.
     * Each call that passes the check clears the stored card, so setCurrState keeps failing the
     * card match until a reply arrives.
     */
    public void getCardInfo(final String card_key) {
        cardState = STATE_TRY;
        if (Math.abs(SystemClock.elapsedRealtime() - mLastTryTime) < 60000) return;
        mLastTryTime = SystemClock.elapsedRealtime();
        currCardNum = "";
        currCardErr = "";
        isNewCard = !currCardNew.equals(card_key) || card_key.isEmpty();
        currCardNew = card_key;
        tvPayNote.setText(getString(R.string.get_card_info));
        tvPayNote.setTextColor(currColor);
        try {
            JsonLoader task = new JsonLoader(
                    MyService.getUrl("/pay.cardInfo.php", "&card="+card_key),
                    new JsonParser(getApplication(), false, "", "custom-event-getcardinfo") {
                       @Override
                       public JSONObject parse(String result) {
                           JSONObject json = super.parse(result);
                           // A reply for a card that is no longer the one asked for is dropped,
                           // with no broadcast: the newer lookup's reply decides.
                           if (!card_key.equals(currCardNew)) {
                               action = "";
                               return json;
                           }

                           // On success, a missing commission field becomes 0, while a missing
                           // limit keeps its earlier value.
                           if (TextUtils.isEmpty(errorMsg)) {
                               cardState = STATE_DONE;
                               currCardErr = "";
                               // If the reply has no "card", the requested key is stored as the
                               // checked card.
                               currCardNum = json.optString("card", currCardNew);
                               minPaySum = json.optInt("min", minPaySum);
                               maxPaySum = json.optInt("max", maxPaySum);
                               commissionPercent = json.optDouble("c_pcnt", 0.0);
                               commissionFix = json.optInt("c_fix", 0);

                           } else {
                               MyApplication.alertError = errorMsg;
                               // A session-expired error is final (DONE) and its own text is
                               // shown. Any other error keeps TRY with a generic text. Both cases
                               // set alertError so the receiver reports it.
                               if (errorCode == JsonLoader.ERR_API_SESSION_EXPIRED) {
                                   currCardErr = errorMsg;
                                   cardState = STATE_DONE;
                               }
                               else {
                                   currCardErr = "Не удалось получить информацию. Попробуйте позже.";
                                   cardState = STATE_TRY;
                               }
                           }
                           return json;
                       }
                    }
            );
            task.execute(); // read json
        } catch (Exception e) {
            e.printStackTrace();
            currCardErr = "Ошибка запроса";
            tvPayNote.setText(currCardErr);
            tvPayNote.setTextColor(Color.RED);
        }
    }

    /**
     * Checks in a fixed order: lookup started, no card error, at least 16 digits, card check, card
     * matches the looked-up one, minimum, maximum, then balance. The first failure writes a red
     * note and returns false. Only a full pass returns true, leaving paySum and payCommission
     * ready for sendPayment.
     */
    public boolean setCurrState()  {
        tvPayInfo.setText(getString(R.string.curr_no_cash_balance, MyApplication.currNoCashBalance));
        if (cardState == STATE_INIT) {
            tvPayNote.setText(getString(R.string.get_card_info));
            tvPayNote.setTextColor(currColor);
            return false;
        }

        if (!currCardErr.isEmpty()) {
            tvPayNote.setText(currCardErr);
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        String cardNum = edtCardNum.getText().toString();
        // Removes the spaces added by the card field's formatting.
        String cardClear = cardNum.replaceAll("([^\\d])", "");
        if (cardClear.length() < 16) {
            tvPayNote.setText(getString(R.string.err_enter_card_num));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        if (!Util.checkCardNum(cardClear)) {
            tvPayNote.setText(getString(R.string.err_wrong_card_num));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        // A valid card that hasn't been looked up starts a lookup, still subject to the 60 s
        // throttle, and stays invalid until the reply stores it.
        if (!cardClear.equals(currCardNum)) {
            getCardInfo(cardClear);
            return false;
        }

        if (minPaySum > 1)
            edtPaySum.setHint(String.format(Locale.ROOT, "Не менее %d руб.", minPaySum));
        else
            edtPaySum.setHint("Сумма вывода");

        if (paySum < minPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_min_payback, minPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        if (paySum > maxPaySum) {
            tvPayNote.setText(getString(R.string.err_wrong_max_payback, maxPaySum));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        // For example, 10000 at 1.5% is 10000 / 100 * 1.5 = 150, above the fixed 30. For 1000 the
        // result is 15, which is raised to 30, so the total is 1030.
        payCommission = (int) Math.ceil((double)paySum / 100.0 * commissionPercent);
        if (commissionFix > 0 && payCommission < commissionFix) payCommission = commissionFix;

        int totalPay = paySum + payCommission;

        // The sum plus commission must fit in the balance, not just the sum alone.
        if (totalPay > MyApplication.currNoCashBalance) {
            String comment = "";
            if (payCommission > 0)
                comment = paySum + " руб. + комиссия банка " + payCommission + " руб. = " + totalPay + " руб.\n";
            tvPayNote.setText(getString(R.string.err_not_enough_nocash_bal, comment));
            tvPayNote.setTextColor(Color.RED);
            return false;
        }

        tvPayNote.setText(getString(R.string.payback_note, payCommission, totalPay));
        tvPayNote.setTextColor(currColor);
        return true;
    }

    @Override
    protected void onPause() {
        // Broadcasts sent while the screen is paused are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter iff =new IntentFilter("custom-event-updateinfo");
        iff.addAction("custom-event-getcardinfo");
        iff.addAction("custom-event-endprogress");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, iff);
        progressDlg = AppUI.checkProgressDlg(this, progressDlg);
        app.setScreenForServer("PAY_CARD");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    // разрешаем возврат
    @Override
    public void onBackPressed() {
        // Back always opens NoCashOperActivity and closes this screen.
        startActivity(new Intent(this, NoCashOperActivity.class));
        finish();
    }

    public void onClickPay(View v) {
        // Ignores taps within 2 s of the last one. The dialog's handler resets the time to zero so
        // a tap after answering works at once.
        if (Math.abs(SystemClock.elapsedRealtime() - mLastClickTime) < 2000) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        AppUI.hideSoftInput(this);
        // Validates again from the current fields, because the sum used in the request is the one
        // computed here.
        if (!setCurrState()) {
            AppUI.showMsgBox(this,"Ошибка", tvPayNote.getText().toString(), "OK", "", null);
            return;
        }

        String msg = "Вы действительно хотите вывести " + paySum + " руб. ";
        if (payCommission > 0)
            msg += "c комиссией банка " + payCommission + " руб. (Итого спишется с безнала " + (paySum + payCommission) + " руб.) ";
        msg += "?";
        // покажем диалог подтверждения
        AppUI.showMsgBox(this, "Подтверждение",
                msg, "Да", "Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        mLastClickTime = 0;
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            sendPayment();
                        }
                        dialog.cancel();
                    }
                }
        );
    }

    /**
     * Sends only the card digits with the sum and commission last computed by setCurrState. The
     * parser stores any warning and the new balance, and the result is handled by the receiver's
     * end-progress branch.
     */
    public void sendPayment() {
        String cardNum = edtCardNum.getText().toString();
        cardNum = cardNum.replaceAll("([^\\d])", "");
        progressDlg = AppUI.loadJson(this,
                MyService.getUrl("/pay.toCard.php",
                        "&p="+paySum + "&c="+payCommission + "&n="+cardNum),
                new JsonParser(getApplication(), false, "", "custom-event-endprogress") {
                    @Override
                    public JSONObject parse(String result) {
                        JSONObject json = super.parse(result);
                        MyApplication.alertError = errorMsg;
                        if (TextUtils.isEmpty(errorMsg)) {
                            paymentMsg = json.optString("warn");
                            if (json.has("nocash_balance"))
                                MyApplication.currNoCashBalance = json.optInt("nocash_balance", 0);
                        }
                        return json;
                    }
                }
        );
    }

    /**
     * Handles both reply broadcasts plus "custom-event-updateinfo". Every action ends with the
     * progress dialog check and revalidation below.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("custom-event-endprogress".equals(action)) {
                // Cleared first so the progress dialog check below dismisses the payment's dialog.
                AppUI.uiIsBackground = false;
                if (TextUtils.isEmpty(MyApplication.alertError)) {
                    if (TextUtils.isEmpty(paymentMsg)) paymentMsg = "Операция выполнена успешно.";
                    AppUI.showMsgBox(PayToCardActivity.this, "Информация", paymentMsg, "OK", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.cancel();
                            startActivity(new Intent(PayToCardActivity.this, information_activity.class)); // Перейдем куда нужно
                            finish();
                        }
                    });
                    // Cleared after showing, so a later payment without a warning falls back to
                    // the default text.
                    paymentMsg = "";
                } else {
                    AppUI.showMsgBox(PayToCardActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                }
            } else
            if ("custom-event-getcardinfo".equals(action)) {
                // json была загружена, начинаем изменять
                if (TextUtils.isEmpty(MyApplication.alertError)) {
                    // Setting the text runs the card watcher, which reformats the number and
                    // validates.
                    edtCardNum.setText(PayToCardActivity.currCardNum);
                    setCurrState();
                } else {
                    if (isNewCard)
                        AppUI.showMsgBox(PayToCardActivity.this, "Ошибка", MyApplication.getAlertError(), "OK", "", null);
                    // The error is shown in the balance line, not the note.
                    tvPayInfo.setText(PayToCardActivity.currCardErr);
                }
            }
            if ((progressDlg != null) && !AppUI.uiIsBackground) {
                try {
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Revalidates after any broadcast once a lookup has begun, which refreshes the balance
            // line and the note.
            if (PayToCardActivity.cardState != PayToCardActivity.STATE_INIT) setCurrState();
        }
    };
}
