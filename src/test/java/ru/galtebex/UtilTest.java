/*
 * Pins Util's formatting and checking helpers to example values, run under Robolectric because
 * buildNotification needs an Android context.
 */
package ru.galtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** ru.galtebex.Util's rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void geoDistIsUnknownForAZeroCoordinate() {
        // A zero coordinate, tried as the first and as the fourth argument, gives -1 instead of a
        // distance.
        assertEquals(-1, Util.geoDist(0, 49.42, 53.51, 49.42));
        assertEquals(-1, Util.geoDist(53.51, 49.42, 53.51, 0));
        int m = Util.geoDist(53.5078, 49.4204, 53.5101, 49.4180);
        assertTrue(String.valueOf(m), m > 280 && m < 320);
    }

    @Test
    public void formatDistHasThreeRanges() {
        // Below 1000 the metres print whole, -1 included; 1530 gives one decimal with a dot, 9999
        // still gets one decimal and rounds up to "10.0 км", while 12345 prints whole kilometres.
        assertEquals("850 м", Util.formatDist(850));
        assertEquals("-1 м", Util.formatDist(-1));
        assertEquals("1.5 км", Util.formatDist(1530));
        assertEquals("10.0 км", Util.formatDist(9999));
        assertEquals("12 км", Util.formatDist(12345));
    }

    @Test
    public void currencyShowsKopecksOnlyWhenThereAreAny() {
        // Whole amounts print bare; any fraction gives two places, and the sign is kept.
        assertEquals("12", Util.currencyToStr(12.0));
        assertEquals("12.50", Util.currencyToStr(12.5));
        assertEquals("-3.50", Util.currencyToStr(-3.5));
    }

    @Test
    public void aNotificationWithoutSoundDoesNotAlert() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.Notification quiet = Util.buildNotification(c, Object.class, "Баланс", false, 1);
        android.app.Notification loud = Util.buildNotification(c, Object.class, "Заявка", true, 2);
        // Without sound the notification alerts only as a group summary; with sound, for every
        // member.
        assertEquals(android.app.Notification.GROUP_ALERT_SUMMARY, quiet.getGroupAlertBehavior());
        assertEquals(android.app.Notification.GROUP_ALERT_ALL, loud.getGroupAlertBehavior());
    }

    @Test
    public void cardNumbersPassLuhnWithSixteenToTwentyDigits() {
        assertTrue(Util.checkCardNum("4000000000000002"));
        // Spaces and dashes are ignored; the digits must pass Luhn and number 16 to 20.
        assertTrue(Util.checkCardNum("4000 0000-0000 0002"));
        assertFalse(Util.checkCardNum("4000000000000001"));
        assertFalse(Util.checkCardNum("400000000000006"));           // 15 digits, Luhn-valid
        assertTrue(Util.checkCardNum("40000000000000000002"));       // 20 digits
        assertFalse(Util.checkCardNum("400000000000000000006"));     // 21 digits
        assertFalse(Util.checkCardNum(""));
    }

    @Test
    public void timeStringsAndParsing() {
        // 3,723,000 ms is 1 h 2 min 3 s; a negative value one day larger prints the same, so the
        // sign and whole days are dropped.
        assertEquals("01-02-03", Util.getTimeStr(3_723_000));
        assertEquals("01-02-03", Util.getTimeStr(-3_723_000 - 86_400_000L));
        // UTC makes the expected millis independent of the machine's zone; text that doesn't parse
        // and null both give 0.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(1577836800000L, Util.strToMs("01.01.2020 00:00", "dd.MM.yyyy HH:mm"));
        assertEquals(0, Util.strToMs("завтра", "dd.MM.yyyy HH:mm"));
        assertEquals(0, Util.strToMs(null, "dd.MM.yyyy HH:mm"));
    }
}
