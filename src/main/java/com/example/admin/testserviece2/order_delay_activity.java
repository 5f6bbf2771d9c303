/*
 * Shows the route text of a late order, passed in the "fromTo" extra, and on Back reopens
 * order_capture_activity with the same extras it was started with.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ru.galtebex.ui.AppUI;

public class order_delay_activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // requestFeature has to run before setContentView, because Android rejects window features
        // requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication) getApplication()).getMyTheme());
        setContentView(R.layout.activity_order_delay);
        ((TextView) findViewById(R.id.tvOrder)).setText(getIntent().getStringExtra("fromTo"));
    }

    @Override
    public void onBackPressed() {
        // Back to the active order, with the extras this screen was given.
        Intent intent = new Intent(this, order_capture_activity.class);
        // putExtras copies all extras of the starting intent, so the order screen gets back the
        // same idOrder and route it handed over.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
