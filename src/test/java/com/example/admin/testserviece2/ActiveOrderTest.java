/*
 * Covers the screen of an active order. Each test has the server assign an order, then lets the
 * service's poll open order_capture_activity. It then presses the screen's buttons and checks
 * which buttons are visible, which states and payment kinds reach the server, and where the app
 * goes next. The call and navigator tests also read the intents the app sends outside itself from
 * host.external.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ru.galtebex.model.Order;

/** The active order: its states, timer, buttons, the call and the navigator. */
public class ActiveOrderTest extends AppTestBase {

    /** The dispatcher assigns the order; the service's next poll opens it. */
    order_capture_activity active(int id) {
        login();
        server.assign(id, 10);
        // Eighteen seconds covers the service's next poll, which picks up the assignment and opens
        // the order screen returned here.
        host.advance(Duration.ofSeconds(18));
        return host.top(order_capture_activity.class);
    }

    boolean shown(int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void statesMoveTheOrderOnAndFreeReturnsToTheMainScreen() {
        active(501);
        // The state flow runs like this. While assigned, Arrived and Late are shown. Arrived sends
        // state 2 and swaps in Hurry and Traveled. Hurry sends 5 and toasts a reminder. Traveled
        // sends 1 and shows Free and Recalculation. Free sends 3 and returns to MainActivity.
        assertTrue(shown(R.id.btnArrived) && shown(R.id.btnLate) && !shown(R.id.btnTraveled));
        confirmed(R.id.btnArrived);
        assertEquals("2", server.last("order.do").get("state"));
        assertTrue(shown(R.id.btnHurry) && shown(R.id.btnTraveled) && !shown(R.id.btnArrived));
        confirmed(R.id.btnHurry);
        assertEquals("5", server.last("order.do").get("state"));
        assertTrue(toast().contains("Клиенту отправлено напоминание."));
        confirmed(R.id.btnTraveled);
        assertEquals("1", server.last("order.do").get("state"));
        assertTrue(shown(R.id.btnFree) && shown(R.id.btnRecalculation) && !shown(R.id.btnHurry));
        confirmed(R.id.btnFree);
        assertEquals("3", server.last("order.do").get("state"));
        host.top(MainActivity.class);
    }

    @Test
    public void aRefusedArrivalLeavesTheOrderAsItWas() {
        active(501);
        // Emptying the server's sessions makes the next request fail as an expired session, so
        // Arrived must leave the buttons exactly as they were.
        server.sessions.clear();
        confirmed(R.id.btnArrived);
        assertTrue(toast().startsWith("Сеанс связи устарел"));
        assertTrue(shown(R.id.btnArrived) && !shown(R.id.btnTraveled));
    }

    @Test
    public void aRefusedCardPaymentOffersARetryOrCash() {
        active(502);
        confirmed(R.id.btnArrived);
        confirmed(R.id.btnTraveled);
        confirmed(R.id.btnFree);
        // For order 502 the server refuses the card payment sent as pay "1". The first negative
        // answer only dismisses the dialog. On a second Free the negative answer picks cash, sent
        // as pay "2".
        assertEquals("1", server.last("order.do").get("pay"));
        assertTrue(dialog().startsWith("Оплата картой не прошла"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        tap(R.id.btnFree);
        assertTrue(dialog().startsWith("Повторите попытку безналичного платежа"));
        answer(DialogInterface.BUTTON_NEGATIVE);       // cash
        assertEquals("2", server.last("order.do").get("pay"));
        host.top(MainActivity.class);
    }

    @Test
    public void theTimerShowsTheArrivalFromTheRefreshedOrder() {
        order_capture_activity screen = active(501);
        // The same Order object is read again after Arrived, so the new state must be applied to
        // this instance.
        Order order = MyApplication.getCurrOrder();
        assertEquals(501, order.ordId);
        assertEquals(Order.STATE_ASSIGNED, order.state);
        assertEquals("9270000001", order.phoneNum);
        assertEquals("Ленина 1 -> Победы 10", order.routeText);
        String timer = ((TextView) screen.findViewById(R.id.tvTimeArrival)).getText().toString();
        // The pattern allows only 00 to 09 minutes with two-digit seconds, as in "до прибытия:
        // 09:59".
        assertTrue(timer, timer.matches("до прибытия: 0\\d:\\d\\d"));
        // Calls keep their method name under the empty key. Counting order.getById before and
        // after 60 seconds requires exactly one refresh in that minute.
        int refreshes = (int) server.calls.stream().filter(c -> "order.getById".equals(c.get(""))).count();
        host.advance(Duration.ofSeconds(60));
        assertEquals(refreshes + 1, server.calls.stream().filter(c -> "order.getById".equals(c.get(""))).count());
        confirmed(R.id.btnArrived);
        assertEquals(Order.STATE_ARRIVED, order.state);
        timer = ((TextView) screen.findViewById(R.id.tvTimeArrival)).getText().toString();
        // After arrival the label may still count down or may have switched to the waiting text,
        // so either prefix is accepted.
        assertTrue(timer, timer.startsWith("до прибытия: ") || timer.startsWith("Б/П ожидание: "));
    }

    @Test
    public void cancelAlarmBalanceMessagesAndSettings() {
        order_capture_activity screen = active(501);
        confirmed(R.id.btnDanger);
        assertEquals(1, server.alarm);
        tap(R.id.btnMessage);
        // assertSame requires that Back from messages uncovers the original order screen, not a
        // new copy.
        host.top(messages_activity.class).onBackPressed();
        host.settle();
        assertSame(screen, host.top());
        tap(R.id.btnSettings);
        settings_activity settings = host.top(settings_activity.class);
        // Settings receives idOrder, and after Back the order screen on top must carry the same
        // "501", whether or not it is the same instance.
        assertEquals("501", settings.getIntent().getStringExtra("idOrder"));
        settings.onBackPressed();
        host.settle();
        assertEquals("501", host.top(order_capture_activity.class).getIntent().getStringExtra("idOrder"));
        confirmed(R.id.btnCancel);
        assertEquals("501", server.last("order.cancel").get("order_id"));
        // The cancel request alone does not leave the screen; the app returns to MainActivity only
        // after the next poll.
        host.advance(Duration.ofSeconds(18));     // the service sees the order gone
        host.top(MainActivity.class);

        // A second order is assigned so the balance button on its order screen can be checked to
        // open information_activity.
        server.assign(502, 10);
        host.advance(Duration.ofSeconds(18));
        tap(R.id.btnBalance);
        host.top(information_activity.class);
    }

    @Test
    public void callTheClientAsksForThePermissionFirst() {
        active(501);
        confirmed(R.id.btnCall);
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The stored number 9270000001 is dialled as tel:+79270000001, with +7 put in front of the
        // ten digits.
        assertEquals("tel:+79270000001", call.getDataString());

        // After a refusal: the rationale, then the request again (561), then the call.
        host.app.getPackageManager();
        // Denying the permission while a rationale is due makes the app explain first. Since the
        // host grants what the app requests, exactly one call intent follows the positive answer.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        host.external.clear();
        confirmed(R.id.btnCall);
        answer(DialogInterface.BUTTON_POSITIVE);     // the rationale
        assertEquals(1, host.external.size());

        // Refused again: the settings (560); back from them with the permission, the call.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        // host.refused makes the host refuse the next request for this permission, and with no
        // rationale due the app offers the system settings.
        host.refused.add(Manifest.permission.CALL_PHONE);
        confirmed(R.id.btnCall);
        answer(DialogInterface.BUTTON_POSITIVE);     // "open the settings"
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Coming back from settings with RESULT_OK and the permission granted must lead straight
        // to the call intent.
        host.returnFromSystemScreen(Activity.RESULT_OK);
        assertEquals(Intent.ACTION_CALL, host.external.get(host.external.size() - 1).getAction());
    }

    @Test
    public void navigatorRoutesToAPointWithCoordinates() {
        active(502);
        tap(R.id.btnNavigator);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The navigator list has three route points. Picking item 1 with no map app installed
        // shows a warning whose positive button opens the store page.
        assertEquals(3, list.getListView().getCount());
        shadowOf(list).clickOnItem(1);
        host.settle();
        // No map app is installed: the warning, whose OK opens the store.
        assertTrue(dialog().startsWith("Навигатор не запущен."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=ru.dublgis.dgismobile", host.external.get(host.external.size() - 1).getDataString());

        // Setting the point's lat to 0 makes the app treat it as having no coordinates, so picking
        // it gives the "not found" dialog instead of a route.
        MyApplication.getCurrOrder().routeItems.get(1).lat = 0;
        tap(R.id.btnNavigator);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        assertEquals("Координаты адреса не найдены.", dialog());
    }

    @Test
    public void lateOpensTheDelayScreenAndBackReturns() {
        order_capture_activity screen = active(501);
        tap(R.id.btnLate);
        order_delay_activity delay = host.top(order_delay_activity.class);
        assertEquals("501", delay.getIntent().getStringExtra("idOrder"));
        // The delay screen shows "Ленина 1", the first point of the route "Ленина 1 -> Победы 10",
        // and carries idOrder "501".
        assertEquals("Ленина 1", ((TextView) delay.findViewById(R.id.tvOrder)).getText().toString());
        delay.onBackPressed();
        host.settle();
        // Although the delay screen's Back starts order_capture_activity, the original instance
        // must end up on top.
        assertSame(screen, host.top());
    }
}
