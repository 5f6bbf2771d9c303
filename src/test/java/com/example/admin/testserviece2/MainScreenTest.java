/*
 * Checks MainActivity after login. The tests cover the online switch and its server errors,
 * placing the car by GPS, the alarm, exit, the counters on the menu buttons, and that each menu
 * button opens its screen. Most act through the UI and read the outcome from the server's recorded
 * calls and fields, dialogs and toasts.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/** MainActivity's jobs: online switch, place by GPS, alarm, exit, counters, menu. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void onlineSwitchSendsStateAndAServerErrorPutsItBack() {
        MainActivity main = login();
        Switch sw = main.findViewById(R.id.monitored_switch2);
        // After login the switch starts on, and the server already counts the driver online as 1.
        assertTrue(sw.isChecked());
        assertEquals(1, server.online);
        // Turning it off must send online "0", set the server to 0 and change the label to the off
        // text.
        sw.performClick();
        host.settle();
        assertEquals("0", server.last("account.setParam").get("online"));
        assertEquals(0, server.online);
        assertEquals("не работаю", text(R.id.textViewSwitch2));

        // With sessions cleared, switching back on fails: the dialog reports an expired session
        // and the switch must return to off, matching the server.
        server.sessions.clear();
        sw.performClick();
        host.settle();
        assertTrue(dialog(), dialog().startsWith("Сеанс связи устарел"));
        assertFalse(sw.isChecked());
        assertEquals("не работаю", text(R.id.textViewSwitch2));
    }

    @Test
    public void theSwitchIsSentOnANewMainScreenToo() {
        MainActivity main = login();
        ((Switch) main.findViewById(R.id.monitored_switch2)).performClick();
        host.settle();
        assertEquals(0, server.online);
        // Opening news and going back gives a MainActivity that must show the switch off, as last
        // sent, and still send a new change as online "1".
        tap("Объявления (1)");
        back();
        Switch sw = host.top(MainActivity.class).findViewById(R.id.monitored_switch2);
        assertFalse(sw.isChecked());
        sw.performClick();
        host.settle();
        assertEquals("1", server.last("account.setParam").get("online"));
        assertEquals(1, server.online);
    }

    @Test
    public void placeByGpsNeedsAFreshFix() {
        login();
        // With no location fix yet, the GPS button only warns that the sensor data is wrong, and
        // the negative answer sends nothing.
        tap(R.id.btnGps);
        assertTrue(dialog().startsWith("Ваш датчик GPS показывает неверные данные"));
        answer(DialogInterface.BUTTON_NEGATIVE);

        // Once a fix exists, confirming sends place type "g" with the exact coordinates and toasts
        // that the place is fixed.
        host.location(LocationManager.GPS_PROVIDER, 53.5101, 49.4180, 5);
        confirmed(R.id.btnGps);
        assertEquals("g", server.placeType);
        assertEquals(53.5101, server.lat, 1e-9);
        assertEquals(49.4180, server.lng, 1e-9);
        assertEquals("Ваше местоположение зафиксированно.", toast());
    }

    @Test
    public void alarmIsSentOnConfirm() {
        login();
        // The negative answer must leave the server's alarm at 0; only the positive answer sends
        // one alarm.
        tap("Тревога (000)");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, server.alarm);
        tap("Тревога (000)");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, server.alarm);
        assertEquals("Тревожное сообщение передано.", toast());
    }

    @Test
    public void exitEndsTheSessionStopsTheServiceAndClosesTheApp() {
        MainActivity main = login();
        main.onBackPressed();
        host.settle();
        // Confirming exit must send exit "1", end every server session, stop MyService and close
        // the app.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", server.last("account.setParam").get("exit"));
        assertTrue(server.sessions.isEmpty());
        assertNull(host.service(MyService.class));
        assertTrue(host.exited);
    }

    @Test
    public void countersShowWhatTheServiceReports() {
        login();
        // One second lets the service report its first counts, which the buttons show as 3 orders,
        // 1 message, 1 news item and a balance of 1500.
        host.advance(Duration.ofSeconds(1));
        assertEquals("Заявки (3)", text(R.id.btnOrder));
        assertEquals("Сообщения (1)", text(R.id.btnMessage));
        assertEquals("Объявления (1)", text(R.id.btnNews));
        assertEquals("1500р.", text(R.id.btnBalance));
        host.nmea("$GPGGA,120000,5330.6060,N,04925.0800,E,1,07,1.0,100.0,M,0,M,,*47");
        // setCurrState is called directly so the GPS label is redrawn from the sentence just fed,
        // without waiting for the service.
        main().setCurrState();
        assertEquals("Место по GPS \uD83D\uDCE107+", text(R.id.btnGps));
    }

    MainActivity main() {
        return host.top(MainActivity.class);
    }

    @Test
    public void everyMenuButtonOpensItsScreen() {
        login();
        // buttons and screens are paired by index, so both arrays must change together.
        String[] buttons = {"Заявки (3)", "Предварительные заявки", "Сообщения (1)", "Объявления (1)", "Где я стою",
                "1500р.", "Длина пути", "Безлимит", "Всё моё", "Купля-продажа", "Терминалы оплаты", "Опции",
                "Журнал заявок", "Закрытие района", "Настройки"};
        Class<?>[] screens = {applications_activity.class, order_list_to_home.class, messages_activity.class,
                news_activity.class, place_at_activity.class, information_activity.class, path_length_activity.class,
                unlimited_activity.class, all_is_mine_activity.class, buy_and_sell_activity.class,
                map_terminals_activity.class, activity_option.class, journal_of_applications_activity.class,
                area_closure_activity.class, settings_activity.class};
        for (int k = 0; k < screens.length; k++) {
            // Counters are reset and redrawn before each tap because tap matches exact text, and
            // three labels include these counts.
            MyApplication.currOrdCnt = 3;
            MyApplication.currMsgCnt = MyApplication.currNewsCnt = 1;
            main().setCurrState();
            tap(buttons[k]);
            assertEquals(screens[k], host.top().getClass());
            // Every opened screen is left the same way, by starting MainActivity and finishing
            // itself, and MainActivity must then be on top.
            host.top().startActivity(new Intent(host.top(), MainActivity.class));
            host.top().finish();
            host.settle();
            assertEquals(MainActivity.class, host.top().getClass());
        }
    }
}
