/*
 * Drives the order screens end to end through the host and the fake server: the free and
 * pre-booked lists, the order card, taking an order, declining an offer and the forced-order
 * countdown. Each test logs in and then moves the clock with host.advance. The service's poll
 * lands at 18 s and the lists reload at 20 s, so each check can be timed against them. Server
 * fields such as online, sessions and priority are set before the step that reads them. The
 * assertions read back both the views on host.top and the server's last recorded call.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import stub.Host;

/** The order lists and viewing, taking and declining an order. */
public class OrdersTest extends AppTestBase {

    /** The list rows: each a distance square and the order's text. */
    LinearLayout row(int k) {
        // Rows sit at even child indices of the ll container, so row k is child 2k and the odd
        // children lie between rows; three orders therefore give six children, as checked at the
        // end of theListFollowsTheServerAfterAnError.
        return (LinearLayout) ((LinearLayout) host.top().findViewById(R.id.ll)).getChildAt(2 * k);
    }

    @Test
    public void freeOrdersListAndOpenOne() {
        login();
        server.online = 0;
        tap("Заявки (3)");
        applications_activity list = host.top(applications_activity.class);
        // Child 1 of a row is the order's text and child 0 is the distance square.
        TextView first = (TextView) row(0).getChildAt(1);
        assertEquals("Эконом Ленина 1 -> Победы 10 Подъезд 2 Цена: 250", first.getText().toString().trim());
        assertTrue(((TextView) row(1).getChildAt(1)).getText().toString().contains("Оплата картой"));
        assertEquals(Color.RED, ((ColorDrawable) row(0).getChildAt(0).getBackground()).getColor());     // ">": position unknown

        host.location(LocationManager.GPS_PROVIDER, 53.5078, 49.4204, 5);    // at the first order's start
        host.advance(Duration.ofSeconds(20));                                    // the service reports it, the list reloads
        // The square turns green only after both events: the service sends the new position at 18
        // s and the list reloads at 20 s.
        assertEquals(Color.GREEN, ((ColorDrawable) row(0).getChildAt(0).getBackground()).getColor());
        first = (TextView) row(0).getChildAt(1);
        first.performClick();
        host.settle();
        order_get_by_id_activity view = host.top(order_get_by_id_activity.class);
        // Opening from the list passes the order id with "notAuto", and the list screen finishes
        // itself.
        assertEquals("501", view.getIntent().getStringExtra("idOrder"));
        assertEquals("notAuto", view.getIntent().getStringExtra("AutoCheck"));
        assertTrue(list.isDestroyed());
    }

    @Test
    public void preBookedOrdersAndTheEmptyList() {
        login();
        tap("Предварительные заявки");
        TextView only = (TextView) row(0).getChildAt(1);
        // A pre-booked order's text ends with the time it will be distributed.
        assertEquals("Эконом Победы 3 -> Аэропорт (Мира 12) Детское кресло Цена: 300 распределение в 08:00",
                only.getText().toString().trim());
        only.performClick();
        host.settle();
        // Tapping a pre-booked order opens no card; it only shows a dialog with the distribution
        // time.
        assertEquals("Заявка будет распределена в 08:00 согласно очередности и приоритета водителя!", dialog());

        server.release();   // no pre-booked order is left
        host.advance(Duration.ofSeconds(20));
        // After the server releases the order, the next 20 s reload empties the container instead
        // of keeping the old row.
        assertEquals(0, ((LinearLayout) host.top().findViewById(R.id.ll)).getChildCount());
        back();
        // Opened directly with nothing pre-booked, order_list_to_home shows the empty-list title.
        host.top().startActivity(new android.content.Intent(host.top(), order_list_to_home.class));
        host.settle();
        assertEquals("Нет предварительных заявок", ((TextView) host.top().findViewById(R.id.textViewTitleApp)).getText().toString());
    }

    /**
     * Opens the order card with the same extras the list passes, and also stores the AutoCheck
     * value in MyApplication so the application holds the same mode as the intent.
     */
    order_get_by_id_activity openOrder(String id, String autoCheck) {
        android.content.Intent i = new android.content.Intent(host.top(), order_get_by_id_activity.class)
                .putExtra("idOrder", id).putExtra("AutoCheck", autoCheck);
        ((MyApplication) host.app).setCheckAuto(autoCheck);
        host.top().startActivity(i);
        host.settle();
        return host.top(order_get_by_id_activity.class);
    }

    @Test
    public void viewAndTakeAnOrder() {
        login();
        order_get_by_id_activity view = openOrder("502", "notAuto");
        assertEquals("Маршрут: Комфорт  Вокзал (Ленина 15) ->  Мира 7 -> Ленина 27",
                ((TextView) view.findViewById(R.id.tvFrom)).getText().toString());
        assertEquals("Примечание: С багажом. Цена: 400p.", ((TextView) view.findViewById(R.id.tvNote)).getText().toString());
        // Taking an order before choosing an arrival time stops at a toast; choosing 7 then sends
        // time=7 with order.capture.
        tap(R.id.btnTakeOrder);
        assertEquals("Выберите время прибытия к клиенту!", toast());
        tap(R.id.btnSeven);
        tap(R.id.btnTakeOrder);
        order_capture_activity active = host.top(order_capture_activity.class);
        assertEquals("7", server.last("order.capture").get("time"));
        assertEquals("502", active.getIntent().getStringExtra("idOrder"));
        // The capture screen receives the client's phone and the route text taken from the order.
        assertEquals("9270000002", active.getIntent().getStringExtra("phone"));
        assertEquals(" Вокзал (Ленина 15) ->  Мира 7 -> Ленина 27", active.getIntent().getStringExtra("fromTo"));
    }

    @Test
    public void backDeclinesAnOfferedOrder() {
        login();
        host.location(LocationManager.GPS_PROVIDER, 53.5080, 49.4200, 5);
        // The first poll, at 18 s, reports a position near order 501's start, and the service
        // offers that order in "ask" mode.
        host.advance(Duration.ofSeconds(18));
        assertEquals("ask", host.top(order_get_by_id_activity.class).getIntent().getStringExtra("AutoCheck"));
        // Back on an offered order rejects it, here order 501, and returns to the free list.
        back();
        assertEquals("501", server.last("order.reject").get("order_id"));
        host.top(applications_activity.class);
    }

    @Test
    public void aForcedOrderCountsDownThenRejectsAndPenalises() {
        login();
        openOrder("501", "notAuto");
        host.advance(Duration.ofSeconds(18));        // the service offers the order the dispatcher assigned
        order_get_by_id_activity forced = host.top(order_get_by_id_activity.class);
        assertEquals("504", forced.getIntent().getStringExtra("idOrder"));
        assertEquals("must", forced.getIntent().getStringExtra("AutoCheck"));
        assertTrue(Host.texts(forced).contains("ВНИМАНИЕ!\nЗА ОТКАЗ ОТ ЗАЯВКИ НА ВАС БУДЕТ НАЛОЖЕН ШТРАФ!"));
        // The countdown starts at 30 s, so 10 s later the timer reads 00:20.
        host.advance(Duration.ofSeconds(10));
        assertEquals("00:20", ((TextView) forced.findViewById(R.id.tvTime)).getText().toString());
        // 21 more seconds take it past zero: the order is rejected with reason 1 and the server's
        // priority drops to -1.
        host.advance(Duration.ofSeconds(21));
        assertEquals("1", server.last("order.reject").get("reason"));
        assertEquals(-1, server.priority);

        pnlty_activity penalty = host.top(pnlty_activity.class);
        assertEquals("504", penalty.getIntent().getStringExtra("idOrder"));
        tap(R.id.button);
        // The last reject recorded still names order 504 once the penalty screen's button is
        // tapped.
        assertEquals("504", server.last("order.reject").get("order_id"));
        host.top(applications_activity.class);
    }

    @Test
    public void theListFollowsTheServerAfterAnError() {
        login();
        server.online = 0;
        tap("Заявки (3)");
        host.advance(Duration.ofSeconds(19));         // the service has polled; the list reloads at 20 s
        java.util.Set<String> sessions = new java.util.HashSet<>(server.sessions);
        // With the sessions cleared, the reload at 20 s fails with the expired-session dialog, and
        // the list is emptied rather than left with stale rows.
        server.sessions.clear();
        host.advance(Duration.ofSeconds(2));
        assertTrue(dialog().startsWith("Сеанс связи устарел"));
        assertEquals(0, ((LinearLayout) host.top().findViewById(R.id.ll)).getChildCount());    // no rows to tap
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        // Restoring the sessions makes the next reload succeed: no dialog, and three rows (six
        // children) again.
        server.sessions.addAll(sessions);
        host.advance(Duration.ofSeconds(20));
        assertEquals(null, dialog());
        assertEquals(6, ((LinearLayout) host.top().findViewById(R.id.ll)).getChildCount());
    }

    @Test
    public void anAssignedOrderReachesTheOfferPanelOfTheOrderOnView() {
        login();
        order_get_by_id_activity view = openOrder("502", "auto");
        host.advance(Duration.ofSeconds(18));
        // In "auto" mode the poll brings order 504 to the open card's autoBtn, and tapping it
        // opens that order.
        assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.autoBtn).getVisibility());
        tap(R.id.autoBtn);
        assertEquals("504", host.top(order_get_by_id_activity.class).getIntent().getStringExtra("idOrder"));
    }

    @Test
    public void aForcedOrderTurnedWithTheDeviceCountsDownOnce() {
        login();
        openOrder("501", "notAuto");
        host.advance(Duration.ofSeconds(18));
        host.top(order_get_by_id_activity.class);
        host.advance(Duration.ofSeconds(5));
        // Rotating 5 s into the countdown recreates the screen; after 45 s in all the penalty
        // screen is shown with exactly one order.reject call, so the recreated screen does not
        // start a second countdown.
        host.rotate();
        host.advance(Duration.ofSeconds(40));
        host.top(pnlty_activity.class);
        assertEquals(1, server.calls.stream().filter(c -> "order.reject".equals(c.get(""))).count());
    }
}
