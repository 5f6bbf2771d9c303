/*
 * Serves as a menu for non-cash balance operations. Each pay handler compares the shared static
 * non-cash balance with the target screen's static minimum. If the balance is too low it shows an
 * error dialog; otherwise it opens that screen and closes this one. The car-rent button is shown
 * only when the static rent flag is set. Back returns to the information screen, and pause and
 * resume report a screen code to the application.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import ru.galtebex.ui.AppUI;

public class NoCashOperActivity extends Activity {

    MyApplication app;

    Button btnPayToCarRent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExceptionHandler.bindReporter(this, getLocalClassName());

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (MyApplication) getApplication();
        AppUI.selectTheme(this, app.getMyTheme());
        setContentView(R.layout.activity_no_cash_oper);

        btnPayToCarRent = findViewById(R.id.btnPayToCarRent);
        // GONE removes the button from the layout entirely, so no empty gap is left when rent is
        // off.
        btnPayToCarRent.setVisibility(MyApplication.isRent? View.VISIBLE : View.GONE);
    }

    public void onClickPayToBalance(View view) {
        // The minimum is read from the target's static field before that activity exists, e.g.
        // balance 0 against minimum 1 shows the error, balance 5 opens the screen.
        if (MyApplication.currNoCashBalance < PayToBalanceActivity.minPaySum) {
            AppUI.showMsgBox(this, "Ошибка", "На безналичном счете недостаточно средств!", "OK", "", null);
        }else{
            startActivity(new Intent(this, PayToBalanceActivity.class));
            // Finishing keeps the menu off the back stack, and the payment screen's back handler
            // starts a fresh instance of it.
            NoCashOperActivity.this.finish();
        }
    }

    public void onClickPayToCarRent(View view) {
        if (MyApplication.currNoCashBalance < PayToRentActivity.minPaySum) {
            AppUI.showMsgBox(this, "Ошибка", "На безналичном счете недостаточно средств!", "OK", "", null);
        }else{
            startActivity(new Intent(this, PayToRentActivity.class));
            NoCashOperActivity.this.finish();
        }
    }

    public void onClickPayToBankCard(View view) {
        if (MyApplication.currNoCashBalance < PayToCardActivity.minPaySum) {
            AppUI.showMsgBox(this, "Ошибка", "На безналичном счете недостаточно средств! Сумма безнала для вывода должна быть от "+PayToCardActivity.minPaySum+" руб.", "OK", "", null);
        }else{
            startActivity(new Intent(this, PayToCardActivity.class));
            NoCashOperActivity.this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, information_activity.class));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume always overwrite the reported screen code, so the background code holds
        // until another screen resumes.
        app.setScreenForServer("BKG");
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setScreenForServer("NOCASH_OPER");
    }
}
