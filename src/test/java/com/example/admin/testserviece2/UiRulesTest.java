/*
 * Checks UI-side rules one object at a time, without login or server: a chat message's direction
 * and defaults, satellite text built from static fields, the alert text's single read, the buttons
 * and cancelability of AppUI.showMsgBox, and the style AppUI.selectTheme applies.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.galtebex.model.ChatMessage;
import ru.galtebex.ui.AppUI;

/** ChatMessage, MyApplication's satellite text and alert, AppUI's message box and themes. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {

    @Test
    public void aChatMessageIsIncomingWhenOutIsNotZero() throws Exception {
        // A string "1" counts as non-zero; with only "out" given, the id falls back to 0 and the
        // body to "".
        assertTrue(new ChatMessage(new JSONObject("{\"id\":3,\"out\":\"1\",\"body\":\"b\"}")).isIncome);
        ChatMessage m = new ChatMessage(new JSONObject("{\"out\":0}"));
        assertFalse(m.isIncome);
        assertEquals(0, m.msgId);
        assertEquals("", m.body);
    }

    @Test
    public void satelliteTextIsFreshOrStaleAndTheAlertIsReadOnce() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // These fields are static and outlive a test, so all three are set before any check.
        MyService.gpsSet = "0";
        MyApplication.satelliteTime = 0;
        MyApplication.satelliteInfo = "";
        assertEquals("", app.getSatelliteInfo());           // no NMEA yet
        MyService.gpsSet = "1";
        MyApplication.satelliteInfo = " 7+";
        MyApplication.satelliteTime = System.currentTimeMillis();
        // With GPS on and a fresh stamp the text is ": " followed by satelliteInfo as stored, its
        // leading space included.
        assertEquals(":  7+", app.getSatelliteInfo());
        MyApplication.satelliteTime = System.currentTimeMillis() - 16_000;
        // A stamp 16 seconds old replaces the count with "...".
        assertEquals(": ...", app.getSatelliteInfo());

        MyApplication.alertError = "Ошибка";
        assertEquals("Ошибка", MyApplication.getAlertError());
        // getAlertError hands out the text once and clears it.
        assertEquals("", MyApplication.getAlertError());
    }

    @Test
    public void msgBoxButtonsAndWhetherBackClosesIt() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicked = {0};
        AlertDialog confirm = AppUI.showMsgBox(a, "T", "M", "Да", "Нет", (d, w) -> clicked[0] = w);
        // Two captions give a visible negative button and a dialog that Back may close.
        assertTrue(confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(confirm).isCancelable());

        AlertDialog must = AppUI.showMsgBox(a, "T", "M", "OK", "", (d, w) -> clicked[0] = w);
        assertFalse(shadowOf(must).isCancelable());         // a callback and no cancel: Back can't close it
        must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button clicks reach the listener through a main-looper message, so the looper is idled
        // before clicked[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);

        AlertDialog info = AppUI.showMsgBox(a, "T", "M", "", "", null);
        // With no captions and no listener one "OK" button still appears, in the negative slot,
        // and clicking it dismisses the dialog.
        assertEquals("OK", info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(info).isCancelable());
        info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void selectThemeSetsTheStyleAndTellsLightFromDark() {
        // Built but never created; each selectTheme call sets the theme id that the following line
        // reads back.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        assertEquals(AppUI.APP_LIGHT_THEME, AppUI.selectTheme(a, "LightBig"));
        assertEquals(R.style.MyThemeLightBig, (int) shadowOf(a).callGetThemeResId());
        assertEquals(AppUI.APP_LIGHT_THEME, AppUI.selectTheme(a, "LightLittle"));
        assertEquals(R.style.MyThemeLightLittle, (int) shadowOf(a).callGetThemeResId());
        assertEquals(AppUI.APP_DARK_THEME, AppUI.selectTheme(a, "DarkBig"));
        assertEquals(R.style.MyThemeDarkBig, (int) shadowOf(a).callGetThemeResId());
        // A null name falls back to the small dark style and reports dark.
        assertEquals(AppUI.APP_DARK_THEME, AppUI.selectTheme(a, null));
        assertEquals(R.style.MyThemeDarkLittle, (int) shadowOf(a).callGetThemeResId());
    }
}
