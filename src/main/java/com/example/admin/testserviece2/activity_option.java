/*
 * Option menu screen. Each click handler opens one target screen and finishes this one, so the
 * menu does not stay on the back stack; Back returns to MainActivity the same way.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ru.galtebex.ui.AppUI;

public class activity_option extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.bindReporter(this, getLocalClassName());
        // requestFeature must come before setContentView, so the window setup and theme are
        // applied before the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUI.selectTheme(this, ((MyApplication) getApplication()).getMyTheme());
        setContentView(R.layout.activity_option);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(activity_option.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void onClickInformation(View v) {
        Intent intent = new Intent(activity_option.this, information_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickJournalOfApplications(View v) {
        Intent intent = new Intent(activity_option.this, journal_of_applications_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickUnlimited(View v) {
        Intent intent = new Intent(activity_option.this, unlimited_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickAllIsMine(View v) {
        Intent intent = new Intent(activity_option.this, all_is_mine_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickMapTerminals(View v) {
        Intent intent = new Intent(activity_option.this, map_terminals_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickPathLength(View v) {
        Intent intent = new Intent(activity_option.this, path_length_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickAreaClosure(View v) {
        Intent intent = new Intent(activity_option.this, area_closure_activity.class);
        startActivity(intent);
        finish();
    }

    public void onClickSettings(View v) {
        Intent intent = new Intent(activity_option.this, settings_activity.class);
        // Tells the settings screen it was opened from the main menu; the key and value must match
        // what that screen reads.
        intent.putExtra("from_whence", "main");
        startActivity(intent);
        finish();
    }
}
