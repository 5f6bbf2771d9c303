/*
 * Exercises Order alone: replies in the {"Success":[{...}]} form go to jsonUpdate, states change
 * through setState, and getWaitTime builds the timer text while setting the panel caption and
 * state. Times are set relative to System.currentTimeMillis() with half a second of slack for the
 * running clock.
 */
package ru.galtebex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.admin.testserviece2.MyService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order: reading the server's order, its states, and the timer panel in each state. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    static final long MIN = 60_000;

    static JSONObject reply(String fields) throws Exception {
        return new JSONObject("{\"Success\":[{" + fields + "}]}");
    }

    static void assertTimer(Order o, String caption, int state, String pattern) {
        // getWaitTime runs first because it is what sets panTimeCaption and panTimeState; pattern
        // is a regex that must match the whole text.
        String t = o.getWaitTime();
        assertEquals(caption, o.panTimeCaption);
        assertEquals(state, o.panTimeState);
        assertTrue(t + " !~ " + pattern, t.matches(pattern));
    }

    @Test
    public void jsonUpdateSetsTimesOnlyFromABaseTimeAndKnowsPreBookedOrders() throws Exception {
        Order o = new Order(5);
        // Preset so the test shows that t_wait alone, without t_base, leaves timeWait untouched.
        o.timeWait = 123;
        o.jsonUpdate(reply("\"state\":1,\"t_wait\":600,\"pay\":1,\"kind\":\"Эконом\""));
        assertEquals(123, o.timeWait);
        assertEquals(Order.STATE_ASSIGNED, o.state);
        assertTrue(o.isCardPay);
        assertEquals(0, o.downtimePricePerMin, 0);      // no dt_price: 0, not the initial 5

        // t_base is seconds since 2020-01-01 on the server's clock, 4 h ahead; t_diff shifts it.
        o.jsonUpdate(reply("\"t_base\":100,\"t_wait\":600,\"t_arrived\":60,\"t_ride\":120,\"t_diff\":10,\"opt\":\"P\""));
        // t_base 100 and t_diff 10 give the fixed base plus 100 s minus 10 s minus 4 h; each t_
        // value is then seconds after it, so t_wait 600 is base + 600,000 ms.
        long base = 1577836800000L + 100_000 - 10_000 - 4 * 3600_000;
        assertEquals(base + 600_000, o.timeWait);
        assertEquals(base + 60_000, o.timeArrived);
        assertEquals(base + 120_000, o.timeRide);
        // opt "P" marks a pre-booked order with timePred at the base; a reply without it resets
        // timePred to 0.
        assertEquals(base, o.timePred);
        o.jsonUpdate(reply("\"t_base\":100"));
        assertEquals(0, o.timePred);

        o.jsonUpdate(new JSONObject("{\"Success\":[]}"));     // nothing to read: nothing changes
        assertEquals(base + 600_000, o.timeWait);
    }

    @Test
    public void updateRouteSkipsEmptyTitlesInTheTextOnly() throws Exception {
        Order o = new Order(1);
        o.updateRoute(new JSONArray("[{\"title\":\"A\",\"lat\":53.5,\"lng\":49.4},{\"title\":\"\"},{\"title\":\"B\"}]"));
        // The empty title is dropped from the text but kept as an item, and the first point's
        // coordinates become the start; a null route empties both but keeps the start.
        assertEquals("A -> B", o.routeText);
        assertEquals(3, o.routeItems.size());
        assertEquals(53.5, o.startLat, 0);
        o.updateRoute(null);
        assertEquals("", o.routeText);
        assertEquals(0, o.routeItems.size());
        assertEquals(53.5, o.startLat, 0);
    }

    @Test
    public void setStateStampsEachRealTransitionAndDoneClears() {
        Order o = new Order(9);
        long before = System.currentTimeMillis();
        o.setState(Order.STATE_ASSIGNED, 10);
        // timeWait is the moment of the call plus 10 minutes, bracketed by clock readings before
        // and after.
        assertTrue(o.timeWait >= before + 10 * MIN && o.timeWait <= System.currentTimeMillis() + 10 * MIN);
        long wait = o.timeWait;
        o.setState(Order.STATE_ASSIGNED, 20);
        assertEquals(wait, o.timeWait);                   // same state: nothing changes
        o.downtimeFree = 5;
        o.setState(Order.STATE_ARRIVED, 0);
        assertTrue(o.timeArrived >= before);
        // Here timeWait, 10 minutes ahead, beats the fresh arrival, so downtime starts at wait + 5
        // minutes.
        assertEquals(wait + 5 * MIN, o.timeDowntimeStart); // the later of the wait and the arrival
        o.setState(Order.STATE_RIDING, 0);
        assertTrue(o.timeRide >= o.timeArrived);
        o.setState(Order.STATE_DONE, 0);
        assertEquals(0, o.ordId);
        assertEquals(Order.STATE_UNKNOWN, o.state);
    }

    @Test
    public void timerBeforeArrival() {
        long now = System.currentTimeMillis();
        Order o = new Order(1);
        assertEquals("?", o.getWaitTime());
        assertEquals("", o.panTimeCaption);

        o.state = Order.STATE_ASSIGNED;
        o.timeWait = now + 5 * MIN + 500;
        // Half a second of slack lets the countdown read 05:00 or 04:59 while the clock moves on.
        assertTimer(o, "до прибытия", Order.PAN_NORM, "0[45]:\\d\\d");
        o.timeWait = now - 2 * MIN;
        assertTimer(o, "опоздание", Order.PAN_DANGER, "02:0\\d");

        o.timeWait = 0;                                     // pre-booked
        o.ordDate = "25.12.2026 08:30";
        o.timePred = now + 2 * 60 * MIN;
        // With two hours to go a pre-booked order shows its booked day and time from ordDate; at
        // ten minutes it counts down, and once past, counts lateness as danger.
        assertTimer(o, "прибытие", Order.PAN_NORM, "25\\.12 08:30");
        o.timePred = now + 10 * MIN + 500;
        assertTimer(o, "до прибытия", Order.PAN_NORM, "(10:00|09:\\d\\d)");
        o.timePred = now - 3 * MIN;
        assertTimer(o, "опоздание", Order.PAN_DANGER, "03:0\\d");
    }

    @Test
    public void timerAtTheClientAndOnTheWay() {
        long now = System.currentTimeMillis();
        Order o = new Order(1);
        o.state = Order.STATE_ARRIVED;
        o.startLat = 53.5078;
        o.startLng = 49.4204;
        MyService.locGpsLat = 0;
        MyService.locGpsLon = 0;
        // These static MyService fields hold the driver's fix; zero means none, shown as danger.
        assertEquals("нет коорд.", o.getWaitTime());
        assertEquals(Order.PAN_DANGER, o.panTimeState);
        MyService.locGpsLat = 53.5200;                      // about 1.4 km away
        MyService.locGpsLon = 49.4300;
        // Far from the start the panel shows kilometres as a warning and leaves timeArrived unset.
        assertTimer(o, "до клиента", Order.PAN_WARNING, "1\\.\\d км");
        assertEquals(0, o.timeArrived);

        MyService.locGpsLat = 53.5079;                      // at the client: the arrival is stamped
        MyService.locGpsLon = 49.4205;
        o.timeWait = now - MIN;
        o.downtimeFree = 5;
        o.downtimePricePerMin = 5;
        // About 13 m from the start counts as arrived: timeArrived is stamped and the 5 free
        // minutes count down from the later of timeWait and arrival, here now.
        assertTimer(o, "Б/П ожидание", Order.PAN_NORM, "0[45]:\\d\\d");
        assertTrue(o.timeArrived >= now);

        o.timeArrived = now - 2 * MIN;                      // arrived before the time set: wait for it
        o.timeWait = now + 3 * MIN + 500;
        assertTimer(o, "до прибытия", Order.PAN_NORM, "0[23]:\\d\\d");

        o.timeWait = now - 10 * MIN;
        o.timeArrived = now - 7 * MIN - 500;                // 5 free minutes, then 2 of downtime
        // The later of timeWait (10 min ago) and arrival (7 min ago) plus 5 free minutes puts the
        // downtime start 2 minutes back; 2 minutes at 5 р. per minute give "10р.", and
        // downtimeTotal is updated by the same call.
        assertTimer(o, "простой 5 р./м.", Order.PAN_WARNING, "02:0\\d = 10р\\.");
        assertTrue(o.downtimeTotal >= 2 * MIN);

        o.state = Order.STATE_RIDING;
        o.timeRide = now - 65_000;
        // 65 seconds on the way reads 01:05 or just after.
        assertTimer(o, "время в пути", Order.PAN_NORM, "01:0\\d");
        o.timeRide = now + MIN;                             // never negative
        o.getWaitTime();
        assertTrue(o.timeRide <= System.currentTimeMillis());

        o.state = Order.STATE_DONE;
        assertEquals("", o.getWaitTime());
        assertEquals("", o.panTimeCaption);
    }
}
