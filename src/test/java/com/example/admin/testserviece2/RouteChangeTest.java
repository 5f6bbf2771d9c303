/*
 * Exercises recalculation_activity on an active order. Each point can be replaced by an object
 * search, by a street and house, or by an address near the GPS position, or removed with its X,
 * and then the new route is applied. Each change is sent as route.calc with the later points keyed
 * h2, h3, h4, and the price label follows it. btnChange sends route.apply and returns to
 * order_capture_activity. Tests reach the screen by assigning an order, confirming arrival and
 * departure, and tapping btnRecalculation.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

/** Changing the active order's route (recalculation_activity and its pickers). */
public class RouteChangeTest extends AppTestBase {

    @Test
    public void replaceRemoveAndAddPointsThenApplyTheNewRoute() {
        login();
        host.location(LocationManager.GPS_PROVIDER, 53.5200, 49.4300, 5);   // at Победы 3
        server.assign(502, 10);
        host.advance(Duration.ofSeconds(18));
        // The poll after the assignment opens the active order's screen.
        host.top(order_capture_activity.class);
        confirmed(R.id.btnArrived);
        confirmed(R.id.btnTraveled);
        tap(R.id.btnRecalculation);

        recalculation_activity recalc = host.top(recalculation_activity.class);
        assertEquals("Вокзал Ленина 15", text(R.id.btnDot0));
        assertEquals(" Мира 7", text(1));
        assertEquals(" Ленина 27", text(2));
        assertEquals("Пункт назначения", text(3));
        assertEquals("Стоимость заявки: 207 руб.", text(R.id.textViewCoast));

        // An object by text search.
        tap(1);
        search("Побед", R.id.btnSearchObj);
        pick(R.id.lvSearch, "Торговый центр Победа");
        // After a pick, the picker closes back to the same recalculation screen instance.
        assertSame(recalc, host.top());
        assertEquals("Торговый центр Победа", text(1));
        // An object point is sent with a negative code (-3), a house with a positive one (302).
        assertEquals("-3", server.last("route.calc").get("h2"));

        // A street, then a house.
        tap(2);
        search("Мир", R.id.btnSearchObj);
        pick(R.id.lvSearch, "Мира");
        assertEquals("Мира", text(R.id.textViewTitle));
        tap(R.id.btnSearchHouse);
        assertEquals("Введите номер дома!", toast());
        search("12", R.id.btnSearchHouse);
        pick(R.id.lvSearch, "12");
        assertSame(recalc, host.top());
        assertEquals("Мира 12", text(2));
        assertEquals("302", server.last("route.calc").get("h3"));

        // An address near the GPS position, in the empty last point.
        tap(30);
        pick(R.id.lvGPS, "Победы 3");
        assertEquals("Победы 3", text(3));
        // Filling the last point adds a new empty point after it.
        assertEquals("Пункт назначения", text(4));
        assertEquals("201", server.last("route.calc").get("h4"));

        // X removes a point; the price follows.
        tap(10);
        assertEquals("Пункт назначения", text(1));
        // After the removal the later points shift down one key: Мира 12 becomes h2 and Победы 3
        // becomes h3.
        Map<String, String> calc = server.last("route.calc");
        assertEquals(calc.toString(), "302", calc.get("h2"));
        assertEquals("201", calc.get("h3"));
        String newPrice = text(R.id.textViewCoast);

        confirmed(R.id.btnChange);
        // The confirmation repeats the price from the label.
        assertEquals("Стоимость поездки: " + newPrice.replace("Стоимость заявки: ", ""), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("302", server.last("route.apply").get("h2"));
        order_capture_activity active = host.top(order_capture_activity.class);
        assertEquals("502", active.getIntent().getStringExtra("idOrder"));
    }

    @Test
    public void aRouteOfTheStartAloneGetsADestinationAndAPickIsUsedOnce() {
        login();
        server.assign(501, 10);
        server.reroute(501, 101);                         // the dispatcher leaves the start alone
        host.advance(Duration.ofSeconds(18));
        confirmed(R.id.btnArrived);
        confirmed(R.id.btnTraveled);
        tap(R.id.btnRecalculation);
        // A route with only the start still gets an empty destination point.
        assertEquals(" Ленина 1", text(R.id.btnDot0));
        assertEquals("Пункт назначения", text(1));

        tap(1);
        search("Вокз", R.id.btnSearchObj);
        pick(R.id.lvSearch, "Вокзал");
        assertEquals("Вокзал", text(1));
        tap(10);                                          // X: the point picked is removed
        // Pausing, stopping and restarting the screen must not bring the removed pick back.
        host.screens.get(host.screens.size() - 1).pause().stop().restart().resume();   // the user leaves and comes back
        host.settle();
        assertEquals("Пункт назначения", text(1));
    }
}
