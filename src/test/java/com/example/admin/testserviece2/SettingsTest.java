/*
 * Drives the settings screen of a logged-in app through the AppTestBase helpers and checks each
 * setting twice: where it is kept (default preferences, the server's last call or option values)
 * and what it changes (caption colours, the screen returned to, the sound played, a fresh login
 * form).
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** settings_activity: theme, sounds, the red switch, login and password, server options. */
public class SettingsTest extends AppTestBase {

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @Test
    public void themesApplyToTheScreenSettingsCameFrom() {
        login();
        // Each row pairs a caption on the settings screen with the code getMyTheme() must then
        // report; ending on a dark theme makes the later light choice a real change.
        String[][] themes = {{"Светлая тема", "LightLittle"}, {"Тёмная тема, крупный текст", "DarkBig"},
                {"Светлая тема, крупный текст", "LightBig"}, {"Тёмная тема", "DarkLittle"}};
        for (String[] t : themes) {
            tap("Настройки");
            tap(t[0]);
            assertEquals(t[1], ((MyApplication) host.app).getMyTheme());
            MainActivity main = host.top(MainActivity.class);
            int caption = ((TextView) main.findViewById(R.id.textViewSwitch2)).getCurrentTextColor();
            // Light themes must give MainActivity black caption text and dark themes white, which
            // shows the choice reached that screen.
            assertEquals(t[1].startsWith("Light") ? Color.BLACK : Color.WHITE, caption);
        }

        // After order 501 is assigned, order_capture_activity is expected on top; settings opened
        // from it must return there with its idOrder extra.
        server.assign(501, 10);
        host.advance(Duration.ofSeconds(18));
        tap(R.id.btnSettings);
        tap("Светлая тема");
        order_capture_activity active = host.top(order_capture_activity.class);
        assertEquals("501", active.getIntent().getStringExtra("idOrder"));
        assertEquals("LightLittle", ((MyApplication) host.app).getMyTheme());
    }

    @Test
    public void soundChoicesAreKeptOneEachAndUsed() {
        login();
        tap("Настройки");
        settings_activity settings = host.top(settings_activity.class);
        // Ticking chbRgtn2 clears the first sound box, so these boxes hold one choice, stored as 3
        // under "sound".
        assertTrue(((CheckBox) settings.findViewById(R.id.chbRgtn)).isChecked());
        tap(R.id.chbRgtn2);
        assertFalse(((CheckBox) settings.findViewById(R.id.chbRgtn)).isChecked());
        assertEquals(3, prefs().getInt("sound", 0));
        // chbRgtn7 clears chbRgtn4 and stores 4 under "soundAuto", a choice kept apart from
        // "sound".
        tap(R.id.chbRgtn7);
        assertFalse(((CheckBox) settings.findViewById(R.id.chbRgtn4)).isChecked());
        assertEquals(4, prefs().getInt("soundAuto", 0));
        tap(R.id.btnPlay1);
        host.until("the sound plays", () -> host.played(R.raw.order1));

        settings.onBackPressed();
        host.settle();
        // Forgets the preview so only the sound caused by the change in free orders counts.
        host.sounds.clear();
        server.orders.remove(504);                   // the count of free orders changes
        host.advance(Duration.ofSeconds(18));
        assertTrue(host.played(R.raw.order2));
    }

    @Test
    public void redSwitchLoginAndPasswordChanges() {
        login();
        tap("Настройки");
        tap(R.id.chbRed);
        // chbRed stores "0" and then an empty string; the default "x" in the second read shows the
        // key holds "" rather than being removed.
        assertEquals("0", prefs().getString("red", ""));
        tap(R.id.chbRed);
        assertEquals("", prefs().getString("red", "x"));
        // The third tap leaves "0", which order.get must then carry as its cheap parameter.
        tap(R.id.chbRed);

        tap(R.id.btnLoginChange);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) org.robolectric.Shadows.shadowOf(d).getView();
        assertEquals(server.login, field.getText().toString());
        field.setText("2002");
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.btnPasswordChange);
        ((EditText) org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("5555");
        answer(DialogInterface.BUTTON_POSITIVE);

        back();
        tap("Заявки (3)");
        assertEquals("0", server.last("order.get").get("cheap"));

        // A new start_app_activity shows the changed login and password, so both were saved.
        start_app_activity start = Robolectric.buildActivity(start_app_activity.class).create().get();
        assertEquals("2002", ((EditText) start.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals("5555", ((EditText) start.findViewById(R.id.editTextPassword)).getText().toString());
    }

    @Test
    public void serverOptionsBecomeSwitchesAndChoices() {
        login();
        tap("Настройки");
        // The server's options appear as views in llSettings in order: night as a checkbox, car
        // class as a label followed by a spinner.
        LinearLayout options = host.top().findViewById(R.id.llSettings);
        CheckBox night = (CheckBox) options.getChildAt(0);
        assertEquals("Ночные заявки", night.getText().toString());
        assertTrue(night.isChecked());
        assertEquals("Класс автомобиля:", ((TextView) options.getChildAt(1)).getText().toString());
        Spinner cls = (Spinner) options.getChildAt(2);
        assertEquals(2, cls.getSelectedItemPosition());

        night.performClick();
        host.settle();
        assertEquals("0", server.options.get("night")[1]);
        // Spinner position 4 is sent as the option value "4".
        cls.setSelection(4);
        host.settle();
        assertEquals("4", server.options.get("c_class")[1]);
    }
}
