/*
 * Serves as the shared base for the menu's placeholder screens. onCreate does the common window
 * and theme setup, then inflates whatever layout() returns, and Back leads to MainActivity.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import ru.galtebex.ui.AppUI;

public class unlimited_activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication) getApplication()).getMyTheme());
        // The layout comes from the overridable layout(), so subclasses change only what is
        // inflated and keep the rest.
        setContentView(layout());
    }

    /** The screen's layout; the other placeholder screens of the menu give their own. */
    protected int layout() {
        return R.layout.activity_unlimited;
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() closes this screen once MainActivity is started, so it is not left beneath it.
        finish();
    }
}
