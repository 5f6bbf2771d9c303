/*
 * Tests MyService's periodic poll, one PERIOD of 18 s per cycle. It checks what the poll sends to
 * location.setGPS and how it reacts to the answer: sounds, the balance notification, a priority
 * toast, offered and current orders, and an expired session. A stopped service is checked to make
 * no further poll calls and to record no new GPS fix.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** MyService's poll and position. */
public class ServiceTest extends AppTestBase {
    /**
     * The clock step after which the tests expect the next poll's effects.
     */
    static final Duration PERIOD = Duration.ofSeconds(18);

    /**
     * Scans all posted notifications for one whose EXTRA_TEXT equals the text; String.valueOf
     * turns a missing text into "null" instead of throwing.
     */
    boolean notified(String text) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        return false;
    }

    @Test
    public void pollSendsThePositionAndActsOnCountsBalanceAndPriority() {
        login();
        // The poll made at login already plays the order and message sounds and posts the balance.
        assertTrue(host.played(R.raw.order));
        assertTrue(host.played(R.raw.message));
        assertTrue(notified("Баланс: 1500р."));

        host.location(LocationManager.GPS_PROVIDER, 53.6, 49.6, 7);
        host.nmea("$GPGGA,120000,5336.0000,N,04936.0000,E,1,05,1.0,100.0,M,0,M,,*47");
        server.balance = 1450;
        server.priority = 2;
        server.priorityMsg = "Вам увеличен приоритет на 2";
        host.advance(PERIOD);
        Map<String, String> q = server.last("location.setGPS");
        assertEquals("1", q.get("gps"));
        assertEquals("53.6", q.get("lat"));
        assertEquals("49.6", q.get("lng"));
        // acc is the fix accuracy, sat the NMEA coordinate string, and scr names the screen on
        // top.
        assertEquals("7", q.get("acc"));
        assertEquals("MAIN", q.get("scr"));
        assertEquals("5336.0000N04936.0000E", q.get("sat"));
        assertEquals("0", q.get("dist"));
        // The changed priority plays the push sound and shows a custom toast whose tvToast holds
        // the server's message.
        assertTrue(notified("Баланс: 1450р."));
        assertTrue(host.played(R.raw.push));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast);
        assertEquals("Вам увеличен приоритет на 2", toast.getText().toString());
    }

    @Test
    public void anExpiredSessionReturnsToTheStartScreen() {
        login();
        server.sessions.clear();
        // Logins are counted before the poll so that only the one made after the expired session
        // is measured.
        long logins = server.calls.stream().filter(c -> "auth.login".equals(c.get(""))).count();
        host.advance(PERIOD);
        // The start screen logs in again with the saved login and password.
        assertEquals(logins + 1, server.calls.stream().filter(c -> "auth.login".equals(c.get(""))).count());
        // The new login leaves exactly one session.
        assertEquals(1, server.sessions.size());
    }

    @Test
    public void offeredAndCurrentOrdersOpenTheirScreens() {
        login();
        host.location(LocationManager.GPS_PROVIDER, 53.5080, 49.4200, 5);
        host.advance(PERIOD);
        order_get_by_id_activity offer = host.top(order_get_by_id_activity.class);
        assertEquals("501", offer.getIntent().getStringExtra("idOrder"));
        // A position near order 501's start makes the poll offer it in "ask" mode.
        assertEquals("ask", offer.getIntent().getStringExtra("AutoCheck"));

        // Once order 502 is assigned, the next poll opens the active order's screen with the
        // client's phone.
        server.assign(502, 10);
        host.advance(PERIOD);
        order_capture_activity active = host.top(order_capture_activity.class);
        assertEquals("502", active.getIntent().getStringExtra("idOrder"));
        assertEquals("9270000002", active.getIntent().getStringExtra("phone"));
    }

    @Test
    public void aStoppedServiceNeitherPollsNorListens() {
        login();
        host.app.stopService(new android.content.Intent(host.app, MyService.class));
        host.settle();
        long polls = server.calls.stream().filter(c -> "location.setGPS".equals(c.get(""))).count();
        host.location(LocationManager.GPS_PROVIDER, 53.6, 49.6, 7);
        host.advance(PERIOD.multipliedBy(2));
        assertEquals(polls, server.calls.stream().filter(c -> "location.setGPS".equals(c.get(""))).count());
        // locGpsTime stays 0 after two periods, so the position update after the stop reached no
        // listener.
        assertEquals(0, MyService.locGpsTime);
    }
}
