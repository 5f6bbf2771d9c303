/*
 * Keeps the current order's details and timers. jsonUpdate parses a server reply into fields, the
 * route and absolute timestamps; setState records local timestamps on each change of state;
 * getWaitTime turns those timestamps and the current clock into a caption, a warning level and a
 * timer string for display. All times are epoch milliseconds, and getWaitTime writes shared fields
 * (timeArrived, timeRide, downtimeTotal, timeDowntimeStart), so repeated calls build on each
 * other. Setting STATE_DONE wipes the object through clear.
 */
package ru.galtebex.model;

import android.text.TextUtils;

import com.example.admin.testserviece2.MyService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.galtebex.Util;

public class Order {

    /**
     * Option letter; when options contains it, jsonUpdate keeps the order base time as timePred.
     */
    public static final String OPT_PRED_DATE = "P";    // предв заказ

    /**
     * Values for state; a value outside these leaves currTime as the raw clock in getWaitTime,
     * which then returns "---".
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_ASSIGNED = 1;
    public static final int STATE_ARRIVED = 2;
    public static final int STATE_RIDING = 3;
    public static final int STATE_DONE = 4;

    /**
     * Levels written to panTimeState by getWaitTime: normal, warning, danger.
     */
    public static final int PAN_NORM = 0;
    public static final int PAN_WARNING = 1;
    public static final int PAN_DANGER = 2;

    public int ordId;
    public String ordDate = "";
    public int state;
    public String phoneNum = "";
    public String routeText = "";
    public ArrayList<RouteItem> routeItems;
    public String note = "";
    public String kind = "";	    // код тарифа
    public String price = "";	    // код цены или сумма
    public String options = "";
    public boolean isCardPay = false;
    public double startLat = 0;
    public double startLng = 0;
    public int priceCash;
    public int priceNoCash;
    /**
     * Accumulated downtime in ms; jsonUpdate loads it from the server and getWaitTime overwrites
     * it with the time elapsed past the downtime start.
     */
    public long downtimeTotal;
    public int downtimeCost;
    /**
     * Free waiting minutes before downtime starts; converted with * 60 * 1000L.
     */
    public int downtimeFree;
    /**
     * Price per downtime minute, multiplied by whole elapsed minutes in getWaitTime.
     */
    public double downtimePricePerMin = 5;

    /**
     * Compared with Util.geoDist while arrival is unrecorded: within ARRIVED_RADIUS counts as
     * arrival, MAX_RADIUS or more is shown as missing coordinates.
     */
    public static final int ARRIVED_RADIUS = 300;
    public static final int MAX_RADIUS = 500000;
    /**
     * 1,800,000 ms; a pre-order further off than this shows the order date instead of a countdown.
     */
    public static final long TIME_HALF_HOUR = 1000 * 60 * 30;

    // serv time
    public long timePred = 0;           // время предв заказа
    public long timeDiff = 0;           // сдвиг времени сервера
    public long timeWait = 0;           // до подачи (на сервере)
    public long timeLastState = 0;
    public long timeArrived = 0;        // клиент прибыл
    public long timeDowntimeStart = 0;  // начало простоя после Б/П
    public long timeRide = 0;           // поехали

    // shown
    public String panTimeCaption = "прибытие";
    public int panTimeState = PAN_NORM;

    /**
     * The route list is created only here and later just cleared, so it is never null.
     */
    public Order(int id) {
        ordId = id;
        routeItems = new ArrayList<>();
    }

    /**
     * Resets every field to its empty default, leaving ordId 0 and state STATE_UNKNOWN;
     * panTimeCaption becomes empty rather than its initial value, and the route list is emptied in
     * place.
     */
    public void clear() {
        ordId = 0;
        state = STATE_UNKNOWN;
        ordDate = "";
        phoneNum = "";
        routeText = "";
        routeItems.clear();
        note = "";
        kind = "";
        price = "";
        options = "";
        isCardPay = false;
        startLat = 0;
        startLng = 0;
        priceCash = 0;
        priceNoCash = 0;
        downtimeTotal = 0;
        downtimeCost = 0;
        downtimeFree = 0;
        downtimePricePerMin = 5;
        timePred = 0;
        timeDiff = 0;
        timeWait = 0;
        timeLastState = 0;
        timeArrived = 0;
        timeDowntimeStart = 0;
        timeRide = 0;
        panTimeCaption = "";
        panTimeState = PAN_NORM;
    }

    /**
     * Reads only the first object of the "Success" array; with no array, an empty one or a
     * non-object first element it returns and leaves every field unchanged.
     */
    public void jsonUpdate(JSONObject jo) {
        JSONArray arr = jo.optJSONArray("Success");
        if (arr == null || arr.length() <= 0)
            return;
        JSONObject jo0 = arr.optJSONObject(0);
        if (jo0 == null)
            return;
        updateRoute(jo0.optJSONArray("route"));

        // заполним поля
        kind = jo0.optString("kind", "");
        ordDate = jo0.optString("date", "");
        price = jo0.optString("price", "");
        note = jo0.optString("note", "");
        phoneNum = jo0.optString("phone", "");
        priceCash = jo0.optInt("cash", 0);
        priceNoCash = jo0.optInt("nocash", 0);
        state = jo0.optInt("state", 0);
        options = jo0.optString("opt", "");
        isCardPay = (jo0.optInt("pay", 0) == 1);

        // Missing keys give 5 free minutes, price 0 and no accumulated downtime.
        downtimeFree = jo0.optInt("dt_free", 5);
        downtimePricePerMin = jo0.optDouble("dt_price", 0);
        downtimeTotal = jo0.optLong("dt_total", 0);

        // смещение к текущему времени
        if (jo0.has("t_diff"))
            timeDiff = jo0.optLong("t_diff", 0) * 1000;
        else
            timeDiff = 0;

        // Server times arrive in seconds and become milliseconds; a missing key gives 0, which
        // means "not set" below.
        long timeOrder = jo0.has("t_base") ? jo0.optLong("t_base", 0) * 1000 : 0;
        long timeW = jo0.has("t_wait") ? jo0.optLong("t_wait", 0) * 1000 : 0;
        long timeArr = jo0.has("t_arrived") ? jo0.optLong("t_arrived", 0) * 1000 : 0;
        // This local timeRide shadows the field, hence the this. prefix when storing it.
        long timeRide = jo0.has("t_ride") ? jo0.optLong("t_ride", 0) * 1000 : 0;
        if (timeOrder > 0) {
            // перейдем от относительных смещений к абсолютному времени (отсчет от 01.01.2020 UTC)
            timeOrder = Util.T_01_01_2020 * 1000 + timeOrder - timeDiff - Util.TZ_SERVER;
            // Zero offsets leave the previous field values in place rather than clearing them.
            if (timeW > 0)
                this.timeWait = timeOrder + timeW;
            if (timeArr > 0)
                timeArrived = timeOrder + timeArr;
            if (timeRide > 0)
                this.timeRide = timeOrder + timeRide;

            // Only a pre-order keeps the base as timePred; otherwise it is zeroed so getWaitTime
            // uses the plain assignment branch.
            if (options.contains(OPT_PRED_DATE))
                timePred = timeOrder;
            else
                timePred = 0;
        }
    }

    /**
     * Rebuilds routeItems and routeText; a null array leaves both empty but keeps the old start
     * coordinates.
     */
    public void updateRoute(JSONArray routeArr) {
        String startTitle = "";
        routeText = startTitle;
        routeItems.clear();
        if (routeArr == null)
            return;
        // из первого пункта берем координаты подачи
        if (routeArr.length() > 0) {
            // The first point supplies the pickup coordinates and starts the text.
            JSONObject ob = routeArr.optJSONObject(0);
            startTitle = ob.optString("title");
            startLat = ob.optDouble("lat", 0);
            startLng = ob.optDouble("lng", 0);
            routeItems.add(new RouteItem(startTitle, startLat, startLng));
        }
        StringBuilder sb = new StringBuilder(startTitle);
        // Each later point goes into routeItems even with an empty title, but only non-empty
        // titles enter the text: titles A, "", C give "A -> C" and three items.
        for (int i = 1; i < routeArr.length(); i++) {
            JSONObject ob = routeArr.optJSONObject(i);
            String s = ob.optString("title");
            if (!TextUtils.isEmpty(s))
                sb.append(" -> ").append(s);
            routeItems.add(new RouteItem(s,
                    ob.optDouble("lat", 0),
                    ob.optDouble("lng", 0)));
        }
        routeText = sb.toString();
    }

    /**
     * Returns the timer text for the current state and, as a side effect, sets panTimeCaption and
     * panTimeState; states that produce a duration store it in currTime (ms) for the shared
     * formatting at the end.
     */
    public String getWaitTime() {
        long currTime = System.currentTimeMillis();
        String strSub = "";
        if (state == Order.STATE_UNKNOWN) {
            panTimeCaption = "";
            return "?";
        } else if (state == Order.STATE_ASSIGNED) {
            // заказ назначен
            long newTime = timePred;
            // A pre-order applies when timePred is set and not earlier than timeWait; otherwise
            // the plain timeWait countdown is used.
            if (newTime > 0 && newTime >= timeWait) {
                // предв заказ
                newTime = newTime - currTime;
                if (newTime >= 0) {
                    panTimeState = Order.PAN_NORM;
                    // дата более полчаса?
                    if (newTime > TIME_HALF_HOUR) {
                        // до прибытия еще больше полчаса, покажем просто дату
                        panTimeCaption = "прибытие";
                        // Needs ordDate of at least 16 characters; shows characters 0–4 and 11–15.
                        return ordDate.substring(0, 5) + " " + ordDate.substring(11, 16);
                    } else {
                        panTimeCaption = "до прибытия";
                        currTime = newTime;
                    }
                } else {
                    currTime = -newTime;
                    panTimeCaption = "опоздание";
                    panTimeState = Order.PAN_DANGER;
                }
            } else {
                // простое назначение заказа
                newTime = currTime - timeWait;
                // Negative means timeWait is still ahead, so it counts down; otherwise it shows
                // how late the order is.
                if (newTime < 0) {
                    currTime = -newTime;
                    panTimeCaption = "до прибытия";
                    panTimeState = Order.PAN_NORM;
                } else {
                    currTime = newTime;
                    panTimeCaption = "опоздание";
                    panTimeState = Order.PAN_DANGER;
                }
            }
        } else if (state == Order.STATE_ARRIVED) {
            // таймер ожидания клиента и Б/П
            if (timeArrived == 0) {
                // Until arrival is recorded, the distance from the pickup point to MyService's GPS
                // position decides what is shown; a negative result counts as an error.
                int dist = Util.geoDist(startLat, startLng, MyService.locGpsLat, MyService.locGpsLon);
                if (dist < 0 || dist >= MAX_RADIUS) {
                    panTimeCaption = "ошибка";
                    panTimeState = Order.PAN_DANGER;
                    return "нет коорд.";
                } else if (dist > ARRIVED_RADIUS) {
                    // вывод расстояния до старта
                    panTimeCaption = "до клиента";
                    panTimeState = Order.PAN_WARNING;
                    return Util.formatDist(dist);
                } else {
                    // запишем время как прибытие
                    timeArrived = System.currentTimeMillis();
                }
            }
            // Same rule as setState: free waiting starts at the later of timeWait and timeArrived.
            // Wait 10:00, arrival 10:02 and downtimeFree 5 put the downtime start at 10:07.
            long waitFrom = timeWait;
            if (waitFrom < timeArrived)
                waitFrom = timeArrived;
            long downtimeStart = waitFrom + downtimeFree * 60 * 1000L;
            timeDowntimeStart = downtimeStart;
            if (currTime < waitFrom)
            {
                currTime = waitFrom - currTime;
                panTimeCaption = "до прибытия";
                panTimeState = Order.PAN_NORM;
            }
            else
            if (currTime < downtimeStart)
            {
                // Negative here; the absolute value taken at the end shows the free time left.
                currTime = currTime - downtimeStart;
                panTimeCaption = "Б/П ожидание";
                panTimeState = Order.PAN_NORM;
            } else
            if (downtimeStart == 0)
            {
                // Shows the stored downtimeTotal instead of counting from the clock.
                currTime = downtimeTotal;
                panTimeCaption = String.format(Locale.ROOT, "простой %s р./м. ", Util.currencyToStr(downtimePricePerMin));
                panTimeState = Order.PAN_DANGER;
                if (currTime > 0)
                    strSub = " = " + (int)(currTime / 60 / 1000 * downtimePricePerMin) + "р.";
            }
            else
            if (currTime >= downtimeStart)
            {
                // Elapsed downtime is stored in downtimeTotal and billed by whole minutes: 7 min
                // 30 s at 5 per minute gives " = 35р.".
                currTime = currTime - downtimeStart;
                // накопленное время простоя
                downtimeTotal = currTime;
                panTimeCaption = String.format(Locale.ROOT, "простой %s р./м.", Util.currencyToStr(downtimePricePerMin));
                panTimeState = Order.PAN_WARNING;
                if (currTime > 0)
                    strSub = " = " + (int)(currTime / 60 / 1000 * downtimePricePerMin) + "р.";
            }
        } else if (state == Order.STATE_RIDING) {
            // автомобиль в пути
            panTimeCaption = "время в пути";
            panTimeState = PAN_NORM;
            // A ride start in the future is clamped to now so the elapsed time never goes
            // negative.
            if (currTime < timeRide)
                timeRide = currTime;
            currTime = currTime - timeRide;
        } else if (state == Order.STATE_DONE) {
            panTimeCaption = "";
            return "";
        }

        // Formats the absolute duration in whole seconds: under one second gives "-", over three
        // days "---", a day or more "Nд. hh:mm:ss", an hour or more "hh:mm:ss", else "mm:ss"; only
        // the last three get the cost suffix. 3725 s gives "01:02:05".
        String s = "-";
        long secs = Math.abs(currTime / 1000);
        if (secs == 0)
            return s;
        if (secs > 3600 * 24 * 3)
            s = "---";
        else
        if (secs >= 3600 * 24)
            s = String.format(Locale.ROOT, "%dд. %02d:%02d:%02d", secs / (3600 * 24),
                    (secs % (3600 * 24)) / 3600, (secs % 3600) / 60, (secs % 60)) + strSub;
        else
        if (secs >= 3600)
            s = String.format(Locale.ROOT, "%02d:%02d:%02d", (secs % (3600 * 24)) / 3600,
                    (secs % 3600) / 60, (secs % 60)) + strSub;
        else
            s = String.format(Locale.ROOT, "%02d:%02d", (secs % 3600) / 60, (secs % 60)) + strSub;
        return s;
    }

    /**
     * Records local timestamps on a change of state; repeating the current state returns at once,
     * so timers are not restarted. secWait is multiplied by 60 * 1000, so it is taken as minutes.
     */
    public void setState(int s, int secWait) {
        if (state == s)
            return;
        state = s;
        timeLastState = System.currentTimeMillis();
        switch (state) {
            case Order.STATE_ASSIGNED:
                timeWait = timeLastState + secWait * 60 * 1000L;
                break;
            case Order.STATE_ARRIVED:
                timeArrived = timeLastState;
                long waitFrom = timeWait;
                if (waitFrom < timeArrived)
                    waitFrom = timeArrived;
                // Matches the downtime start that getWaitTime computes.
                timeDowntimeStart = waitFrom + downtimeFree * 60 * 1000L;
                break;
            case Order.STATE_RIDING:
                timeRide = timeLastState;
                break;
            case Order.STATE_DONE:
                // Wipes the order, so state ends as STATE_UNKNOWN and ordId as 0, not STATE_DONE.
                clear();
                break;
        }
    }
}
