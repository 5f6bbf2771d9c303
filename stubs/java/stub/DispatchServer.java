package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the taxi service's dispatch server and its region directory, which can't be had
 * here. A small working dispatch server on 127.0.0.1:8282 (the JDK's HttpServer): its state is
 * seeded from stubs/data.txt and kept in memory, and every reply is computed from that state and
 * the request, in the reply forms the app's callers parse (shared/api.md), encoded in cp1251.
 * Paying through a bank is a billing service: it answers unpaid unless a test sets it to paid.
 */
public class DispatchServer {
    public static final int PORT = 8282;
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final long EPOCH_2020 = 1577836800000L;
    static final long SERVER_TZ = 4 * 3600 * 1000L;

    // Order states as order.getById reports them.
    static final int FREE = 0, ASSIGNED = 1, ARRIVED = 2, RIDING = 3, DONE = 4;

    static class Place {
        int id;            // house > 0, object < 0 (as in routes)
        String street, house, obj = "";
        double lat, lng;

        String title() {
            String address = street + " " + house;
            return obj.isEmpty() ? address : obj + " (" + address + ")";
        }
    }

    static class Order {
        int id, state = FREE, arriveMin, cardPay;
        String kind, note, price, phone, date, driver = "";
        boolean mustAssign;
        List<Integer> route = new ArrayList<>();
        Set<String> declined = new HashSet<>();
        long base, arrived, ride, hurry;

        boolean preBooked() {
            return !date.isEmpty();
        }
    }

    static class Message {
        int id, userId, toDriver, read;
        String date, body;
    }

    /** The API hosts that region.get lists, tried by the app in turn. */
    public final List<String> regionHosts = new ArrayList<>();
    // driver
    public String login, password, name, tariff, priorityMsg, cheapRent;
    public String release;
    public int balance, noCash, rent, radius, online, priority, alarm;
    public String screen = "", placeType = "";
    public int placeId;
    public double lat, lng;
    public final Set<String> sessions = new HashSet<>();

    final Map<String, String> company = new LinkedHashMap<>();
    public final Map<String, String[]> options = new LinkedHashMap<>();   // id -> title, value
    int fareBase, farePerKm;
    int cardMin, cardMax, cardFix;
    double cardPercent;
    final Map<Integer, String> streets = new LinkedHashMap<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    final Map<Integer, Integer> houseStreet = new LinkedHashMap<>();
    public final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, String> users = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    final List<String[]> news = new ArrayList<>();                  // id, date, read, title
    final Map<String, String> allOffers = new LinkedHashMap<>();
    String allChosen = "";
    final Map<String, String[]> cards = new LinkedHashMap<>();      // binding -> masked, expiry
    final List<String> history = new ArrayList<>();

    /** Billing: false answers every bank payment as not made. Only tests set it. */
    public volatile boolean billingPaid = false;
    /** The file served as the app update, when the release differs from the app's version. */
    public byte[] updateFile = new byte[0];
    final Set<String> pendingCardForms = new HashSet<>();

    private HttpServer http;

    public DispatchServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "region": regionHosts.addAll(List.of(f).subList(1, f.length)); break;
                case "release": release = f[1]; break;
                case "driver":
                    login = f[1]; password = f[2]; name = f[3]; balance = i(f[4]); noCash = i(f[5]);
                    rent = i(f[6]); tariff = f[7]; radius = i(f[8]); online = i(f[9]); priority = i(f[10]);
                    priorityMsg = f[11]; cheapRent = f[12];
                    break;
                case "company": company.put(f[1], f[2]); break;
                case "option": options.put(f[1], new String[]{f[2], f[3]}); break;
                case "fare": fareBase = i(f[1]); farePerKm = i(f[2]); break;
                case "cardinfo":
                    cardMin = i(f[1]); cardMax = i(f[2]); cardPercent = Double.parseDouble(f[3]); cardFix = i(f[4]);
                    break;
                case "street": streets.put(i(f[1]), f[2]); break;
                case "house": {
                    Place p = new Place();
                    p.id = i(f[1]); p.street = streets.get(i(f[2])); p.house = f[3];
                    p.lat = Double.parseDouble(f[4]); p.lng = Double.parseDouble(f[5]);
                    places.put(p.id, p);
                    houseStreet.put(p.id, i(f[2]));
                    break;
                }
                case "object": {
                    Place h = places.get(i(f[3])), p = new Place();
                    p.id = -i(f[1]); p.obj = f[2]; p.street = h.street; p.house = h.house; p.lat = h.lat; p.lng = h.lng;
                    places.put(p.id, p);
                    break;
                }
                case "order": {
                    Order o = new Order();
                    o.id = i(f[1]); o.kind = f[2]; o.note = f[3]; o.price = f[4]; o.phone = f[5];
                    o.cardPay = i(f[6]); o.date = f[7]; o.mustAssign = "1".equals(f[8]);
                    for (int k = 9; k < f.length; k++) o.route.add(i(f[k]));
                    orders.put(o.id, o);
                    break;
                }
                case "user": users.put(i(f[1]), f[2]); break;
                case "message": {
                    Message m = new Message();
                    m.id = i(f[1]); m.userId = i(f[2]); m.toDriver = i(f[3]); m.date = f[4]; m.read = i(f[5]); m.body = f[6];
                    messages.add(m);
                    break;
                }
                case "news": news.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                case "all": allOffers.put(f[1], f[2]); break;
                case "card": cards.put(f[1], new String[]{f[2], f[3]}); break;
                case "history": history.add(f[1]); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    static int i(String s) {
        return Integer.parseInt(s.trim());
    }

    public DispatchServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** A password as the app sends it: md5, in hex. */
    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- http

    /** A reply: its text, and whether it is a whole object or bare members. */
    record Reply(String members, boolean whole) {
        String text() {
            return whole ? "{" + members + "}" : members;
        }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(String msg, int code) {
            super(msg);
            this.code = code;
        }
    }

    /** Every API call received, in order: its endpoint and parameters. */
    public final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();

    /** The parameters of the last call of an endpoint ("order.get"), or null. */
    public Map<String, String> last(String endpoint) {
        for (int k = calls.size() - 1; k >= 0; k--)
            if (endpoint.equals(calls.get(k).get(""))) return calls.get(k);
        return null;
    }

    /** Counts each request as it starts and as it ends, so a host can tell when replies are out. */
    public final AtomicLong requests = new AtomicLong();

    void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            serve(ex);
        } finally {
            requests.incrementAndGet();
        }
    }

    void serve(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=windows-1251";
        if (path.equals("/update.apk")) {
            body = updateFile;
            type = "application/vnd.android.package-archive";
        } else if (path.startsWith("/terminal")) {
            body = ("<html><body>Терминалы рядом с " + q.get("lat") + ", " + q.get("lon") + "</body></html>").getBytes(CP1251);
            type = "text/html; charset=windows-1251";
        } else if (path.equals("/bank/form")) {
            body = "<html><body>Форма банка</body></html>".getBytes(CP1251);
            type = "text/html; charset=windows-1251";
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            Map<String, String> call = new LinkedHashMap<>(q);
            call.put("", name);
            calls.add(call);
            boolean whole = WHOLE.contains(name);
            Reply r;
            synchronized (this) {
                try {
                    r = dispatch(name, q);
                } catch (Fail f) {
                    r = new Reply(error(f.getMessage(), f.code), whole);
                } catch (RuntimeException e) {
                    r = new Reply(error("Ошибка сервера: " + e, 0), whole);
                }
            }
            body = r.text().getBytes(CP1251);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Endpoints whose callers parse the whole body as an object. */
    static final Set<String> WHOLE = Set.of("order.get", "order.home", "order.getById");

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, CP1251), URLDecoder.decode(v, CP1251));
        }
        return q;
    }

    static String error(String msg, int code) {
        return "\"Error\":" + Json.obj("msg", msg, "err_code", code == 0 ? null : code);
    }

    static Reply bare(String members) {
        return new Reply(members, false);
    }

    static Reply response(Object... kv) {
        return bare("\"response\":" + Json.obj(kv));
    }

    static final Reply OK = bare("\"response\":1");

    Reply dispatch(String name, Map<String, String> q) {
        if (name.equals("region.get"))
            return response("items", List.of(Map.of("hosts", regionHosts)));
        if (name.equals("auth.login")) return login(q);
        if (!sessions.contains(q.getOrDefault("h", "")))
            throw new Fail("Сеанс связи устарел. Войдите в приложение снова.", -13);
        switch (name) {
            case "location.setGPS": return setGps(q);
            case "account.setParam": return setParam(q);
            case "account.getInfo": return getInfo(q);
            case "location.setPlace": return setPlace(q);
            case "place.get": return placeGet(q);
            case "place.geocode": return geocode(q);
            case "order.get": return orderList(false);
            case "order.home": return orderList(true);
            case "order.getById": return orderById(q);
            case "order.capture": return capture(q);
            case "order.reject": return reject(q);
            case "order.do": return orderDo(q);
            case "order.cancel": myOrder(q); releaseMine(q); return OK;
            case "order.hist_stat": return response("items", history.stream().map(t -> Map.of("t", t)).toList());
            case "route.get": return routeGet(q);
            case "route.calc": return response("price", String.valueOf(price(routeParams(q))));
            case "route.apply": return routeApply(q);
            case "users.get": return usersGet();
            case "dialog.get": return dialogs();
            case "message.get": return messageGet(q);
            case "message.send": return messageSend(q);
            case "news": return newsGet();
            case "all.list": return allList();
            case "all.set": return allSet(q);
            case "options.get": return optionsGet();
            case "pay.bindList": return bindings();
            case "pay.unBind": cards.remove(q.get("b")); return bindings();
            case "pay.regCard": return regCard();
            case "pay.refund": return refund(q);
            case "pay.payment": return payment(q);
            case "pay.cardInfo": return cardInfo(q);
            case "pay.toCard": return toCard(q);
            case "pay.toRent": return toRent(q);
            case "pay.toBalance": return toBalance(q);
            default: throw new Fail("Неизвестный запрос: " + name, 0);
        }
    }

    // ---------------------------------------------------------------- account

    Reply login(Map<String, String> q) {
        if (!login.equals(q.get("login")) || !md5(password).equals(q.get("passwd")))
            throw new Fail("Неверный логин или пароль.", 0);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.add(token);
        boolean update = !release.equals(q.get("ver"));
        return response("token", token, "ver", release,
                "upd", update ? "http://127.0.0.1:" + PORT + "/update.apk" : "", "cheap_rent", cheapRent);
    }

    String balanceText() {
        return balance + "р.";
    }

    Reply setGps(Map<String, String> q) {
        lat = d(q.get("lat"));
        lng = d(q.get("lng"));
        screen = q.getOrDefault("scr", "");
        Order mine = current();
        List<Object> r = new ArrayList<>(List.of("order_id", mine == null ? 0 : mine.id,
                "ord_cnt", freeOrders(false).size(), "msg_cnt", unreadMessages(), "news_cnt", unreadNews(),
                "balance", balanceText(), "diff", 0, "priority", priority, "msg", priorityMsg,
                "state", online == 1 ? 4 : 6));
        if (online == 1 && mine == null) {
            freeOrders(false).stream().filter(o -> o.mustAssign && !o.declined.contains(login)).findFirst()
                    .ifPresent(o -> { r.add("must_id"); r.add(String.valueOf(o.id)); });
            freeOrders(false).stream().filter(o -> !o.mustAssign && !o.declined.contains(login))
                    .filter(o -> distanceM(o) >= 0 && distanceM(o) <= radius * 1000)
                    .min(Comparator.comparingInt(this::distanceM))
                    .ifPresent(o -> { r.add("ask_id"); r.add(String.valueOf(o.id)); });
        }
        return response(r.toArray());
    }

    static double d(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    Reply setParam(Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            switch (k) {
                case "h": break;
                case "online": online = "1".equals(v) ? 1 : 0; break;
                case "exit": if ("1".equals(v)) sessions.remove(q.get("h")); break;
                case "alarm": alarm++; break;
                case "radius": {
                    int km = (int) d(v);
                    if (km < 1 || km > 5) throw new Fail("Радиус должен быть от 1 до 5 км.", 0);
                    radius = km;
                    break;
                }
                default: {
                    String[] opt = options.get(k);
                    if (opt == null) throw new Fail("Неизвестный параметр: " + k, 0);
                    opt[1] = v;
                }
            }
        }
        return OK;
    }

    Reply getInfo(Map<String, String> q) {
        if ("path_len".equals(q.get("key"))) return response("path_len", radius * 1000);
        List<Object> items = new ArrayList<>();
        company.forEach((k, v) -> items.add(Map.of("key", k, "value", v)));
        return response("is_rent", rent, "nocash_balance", noCash, "balance", balanceText(),
                "online", online, "tariff", tariff, "company", items);
    }

    // ---------------------------------------------------------------- places

    Reply setPlace(Map<String, String> q) {
        placeType = q.getOrDefault("t", "");
        placeId = (int) d(q.get("place_id"));
        lat = d(q.get("lat"));
        lng = d(q.get("lng"));
        Place p = "o".equals(placeType) ? places.get(-placeId) : places.get(placeId);
        return response("warn", p == null ? "" : "Ваше место: " + p.title());
    }

    Reply placeGet(Map<String, String> q) {
        String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        if (q.containsKey("street")) {
            int street = (int) d(q.get("street"));
            if (search.isEmpty()) throw new Fail("Введите номер дома.", 0);
            houseStreet.forEach((id, s) -> {
                Place p = places.get(id);
                if (s == street && p.house.toLowerCase(Locale.ROOT).startsWith(search))
                    items.add(Json.map("id", s(id), "title", p.house, "lat", s(p.lat), "lng", s(p.lng)));
            });
        } else {
            if (search.length() < 3) throw new Fail("Введите не меньше 3 букв.", 0);
            streets.forEach((id, title) -> {
                if (title.toLowerCase(Locale.ROOT).contains(search))
                    items.add(Json.map("id", s(id), "title", title, "t", "s", "lat", "0", "lng", "0"));
            });
            for (Place p : places.values())
                if (p.id < 0 && p.obj.toLowerCase(Locale.ROOT).contains(search))
                    items.add(Json.map("id", s(-p.id), "title", p.obj, "t", "o", "lat", s(p.lat), "lng", s(p.lng)));
        }
        return response("items", items);
    }

    static String s(Object o) {
        return String.valueOf(o);
    }

    Reply geocode(Map<String, String> q) {
        double la = d(q.get("lat")), lo = d(q.get("lng"));
        if (la == 0 || lo == 0) throw new Fail("Координаты GPS не определены.", 0);
        List<Object> items = places.values().stream()
                .sorted(Comparator.comparingDouble(p -> metres(la, lo, p.lat, p.lng))).limit(5)
                .map(p -> (Object) Json.map("id", s(p.id), "street", p.street, "house", p.house, "obj", p.obj)).toList();
        return response("items", items);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- orders

    List<Order> freeOrders(boolean preBooked) {
        return orders.values().stream().filter(o -> o.state == FREE && o.preBooked() == preBooked).toList();
    }

    Order current() {
        return orders.values().stream().filter(o -> login.equals(o.driver) && o.state >= ASSIGNED && o.state < DONE)
                .findFirst().orElse(null);
    }

    /** Metres from the driver to the order's start, -1 while the driver's position is unknown. */
    int distanceM(Order o) {
        Place start = places.get(o.route.get(0));
        if (lat == 0 || lng == 0 || start == null) return -1;
        return (int) metres(lat, lng, start.lat, start.lng);
    }

    Order order(Map<String, String> q) {
        Order o = orders.get((int) d(q.get("order_id")));
        if (o == null) throw new Fail("Заявка не найдена.", 0);
        return o;
    }

    Order myOrder(Map<String, String> q) {
        Order o = order(q);
        if (!login.equals(o.driver) || o.state == FREE || o.state == DONE)
            throw new Fail("Заявка снята или назначена другому водителю.", 0);
        return o;
    }

    void releaseMine(Map<String, String> q) {
        Order o = orders.get((int) d(q.get("order_id")));
        o.driver = "";
        o.state = FREE;
    }

    Reply orderList(boolean preBooked) {
        List<Object> items = new ArrayList<>();
        for (Order o : freeOrders(preBooked)) {
            int m = distanceM(o);
            String dist = m < 0 || m > radius * 1000 ? ">" : String.format(Locale.ROOT, "%.1f", m / 1000.0);
            String extra = o.cardPay == 1 ? "Оплата картой" : "";
            if (preBooked) extra = "распределение в " + new SimpleDateFormat("HH:mm").format(new Date(preBookedTime(o) - 30 * 60000));
            items.add(Json.map("id", s(o.id), "distance", dist, "route", routeTitles(o, false), "kind", o.kind,
                    "note", o.note, "price", o.price, "extra", extra));
        }
        return new Reply("\"items\":" + Json.of(items), true);
    }

    List<Object> routeTitles(Order o, boolean coords) {
        List<Object> r = new ArrayList<>();
        for (int id : o.route) {
            Place p = places.get(id);
            r.add(coords ? Json.map("title", p.title(), "lat", p.lat, "lng", p.lng) : Json.map("title", p.title()));
        }
        return r;
    }

    /** When a pre-booked order's client is to be picked up. */
    static long preBookedTime(Order o) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(o.date).getTime();
        } catch (Exception e) {
            throw new Fail("Неверная дата заявки.", 0);
        }
    }

    static long serverSeconds(long ms) {
        return (ms - EPOCH_2020 + SERVER_TZ) / 1000;
    }

    Reply orderById(Map<String, String> q) {
        Order o = order(q);
        Map<String, Object> m = Json.map("route", routeTitles(o, true), "kind", o.kind,
                "date", o.preBooked() ? o.date : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()),
                "price", o.price, "note", o.note + ". Цена: " + o.price + "p.", "phone", o.phone,
                "cash", o.cardPay == 1 ? 0 : (int) d(o.price), "nocash", o.cardPay == 1 ? (int) d(o.price) : 0,
                "state", o.state, "opt", o.preBooked() ? "P" : "", "pay", o.cardPay,
                "dt_free", 5, "dt_price", 5, "dt_total", 0, "t_diff", 0);
        long base = o.preBooked() ? preBookedTime(o) : o.base;
        if (base > 0) {
            m.put("t_base", serverSeconds(base));
            if (o.arriveMin > 0) m.put("t_wait", o.arriveMin * 60L);
            if (o.arrived > 0) m.put("t_arrived", (o.arrived - base) / 1000);
            if (o.ride > 0) m.put("t_ride", (o.ride - base) / 1000);
        }
        return new Reply("\"Success\":" + Json.of(List.of(m)), true);
    }

    /** The dispatcher withdraws the pre-booked orders. */
    public synchronized void release() {
        orders.values().removeIf(o -> o.state == FREE && o.preBooked());
    }

    /** The dispatcher changes an order's route to these places. */
    public synchronized void reroute(int orderId, Integer... placeIds) {
        orders.get(orderId).route = new ArrayList<>(List.of(placeIds));
    }

    /** The dispatcher assigns a free order to the driver, who is to arrive in the given minutes. */
    public synchronized void assign(int orderId, int minutes) {
        Order o = orders.get(orderId);
        o.driver = login;
        o.state = ASSIGNED;
        o.arriveMin = minutes;
        o.base = System.currentTimeMillis();
    }

    Reply capture(Map<String, String> q) {
        Order o = order(q);
        if (o.state != FREE) throw new Fail("Заявка уже назначена другому водителю.", 0);
        if (current() != null) throw new Fail("У Вас уже есть заявка.", 0);
        int min = (int) d(q.get("time"));
        if (min < 1 || min > 15) throw new Fail("Укажите время прибытия от 1 до 15 минут.", 0);
        o.driver = login;
        o.state = ASSIGNED;
        o.arriveMin = min;
        o.base = System.currentTimeMillis();
        return bare("\"response\":1, \"warn\":" + Json.of("Заявка назначена на Вас. Прибытие через " + min + " мин."));
    }

    Reply reject(Map<String, String> q) {
        Order o = order(q);
        o.declined.add(login);
        String warn = "";
        if (login.equals(o.driver) || o.mustAssign) {
            o.driver = "";
            o.state = FREE;
            o.arrived = o.ride = o.base = 0;
            if ("1".equals(q.get("reason")) || o.mustAssign) {
                priority--;
                warn = "За отказ от заявки понижен приоритет.";
            }
        }
        return bare("\"response\":1, \"warn\":" + Json.of(warn));
    }

    Reply orderDo(Map<String, String> q) {
        Order o = myOrder(q);
        String warn = "";
        switch (q.getOrDefault("state", "")) {
            case "2": o.state = ARRIVED; o.arrived = System.currentTimeMillis(); break;
            case "5": o.hurry++; warn = "Клиенту отправлено напоминание."; break;
            case "1": o.state = RIDING; o.ride = System.currentTimeMillis(); break;
            case "3": {
                if ("1".equals(q.get("pay")) && !billingPaid)
                    throw new Fail("Оплата картой не прошла: банк не списал оплату с клиента.", 0);
                o.state = DONE;
                history.add(0, "<b>" + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "</b> "
                        + String.join(" -> ", routeTitles(o, false).stream().map(t -> ((Map<?, ?>) t).get("title").toString()).toList())
                        + ", " + o.price + " р.");
                break;
            }
            default: throw new Fail("Неизвестное состояние заявки.", 0);
        }
        return response("warn", warn);
    }

    // ---------------------------------------------------------------- route

    Reply routeGet(Map<String, String> q) {
        Order o = myOrder(q);
        List<Object> items = new ArrayList<>();
        for (int id : o.route) {
            Place p = places.get(id);
            items.add(Json.map("id", s(id), "street", p.street, "house", p.house, "obj", p.obj));
        }
        return response("items", items);
    }

    List<Integer> routeParams(Map<String, String> q) {
        myOrder(q);
        List<Integer> ids = new ArrayList<>();
        for (int k = 1; k <= 9; k++) {
            int id = (int) d(q.get("h" + k));
            if (id == 0) continue;
            if (!places.containsKey(id)) throw new Fail("Адрес не найден: " + id, 0);
            ids.add(id);
        }
        if (ids.isEmpty()) throw new Fail("Маршрут пуст.", 0);
        return ids;
    }

    /** A base fare plus the rate for each km along the points, in whole roubles. */
    int price(List<Integer> ids) {
        double m = 0;
        for (int k = 1; k < ids.size(); k++) {
            Place a = places.get(ids.get(k - 1)), b = places.get(ids.get(k));
            m += metres(a.lat, a.lng, b.lat, b.lng);
        }
        return (int) Math.round(fareBase + farePerKm * m / 1000);
    }

    Reply routeApply(Map<String, String> q) {
        List<Integer> ids = routeParams(q);
        Order o = order(q);
        o.route = ids;
        o.price = String.valueOf(price(ids));
        return response("price", o.price);
    }

    // ---------------------------------------------------------------- messages and news

    int unreadMessages() {
        return (int) messages.stream().filter(m -> m.toDriver == 1 && m.read == 0).count();
    }

    int unreadNews() {
        return (int) news.stream().filter(n -> "0".equals(n[2])).count();
    }

    Reply usersGet() {
        List<Object> items = new ArrayList<>();
        users.forEach((id, n) -> items.add(Json.map("id", s(id), "name", n)));
        return response("items", items);
    }

    Reply dialogs() {
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message m : messages) last.put(m.userId, m);
        List<Object> items = new ArrayList<>();
        last.values().forEach(m -> items.add(Json.map("user_id", s(m.userId), "body", m.body)));
        return response("items", items);
    }

    Reply messageGet(Map<String, String> q) {
        int user = (int) d(q.get("user_id")), from = (int) d(q.get("start_message_id"));
        if (!users.containsKey(user)) throw new Fail("Собеседник не найден.", 0);
        List<Object> items = new ArrayList<>();
        for (Message m : messages) {
            if (m.userId != user || m.id < from) continue;
            m.read = 1;
            items.add(Json.map("id", s(m.id), "out", s(m.toDriver), "date", m.date, "user_id", s(m.userId), "body", m.body));
        }
        return response("items", items);
    }

    Reply messageSend(Map<String, String> q) {
        int user = (int) d(q.get("user_id"));
        String text = q.getOrDefault("message", "").trim();
        if (!users.containsKey(user)) throw new Fail("Собеседник не найден.", 0);
        if (text.isEmpty()) throw new Fail("Пустое сообщение.", 0);
        Message m = new Message();
        m.id = messages.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        m.userId = user;
        m.read = 1;
        m.date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
        m.body = text;
        messages.add(m);
        return OK;
    }

    Reply newsGet() {
        List<Object> items = new ArrayList<>();
        for (String[] n : news) {
            items.add(Json.map("new", "0".equals(n[2]) ? 1 : 0, "date", n[1], "title", n[3]));
            n[2] = "1";
        }
        return response("items", items);
    }

    Reply allList() {
        List<Object> items = new ArrayList<>();
        allOffers.forEach((id, t) -> items.add(Json.map("id", id, "title", t)));
        return response("items", items);
    }

    Reply allSet(Map<String, String> q) {
        String title = allOffers.get(q.get("all_id"));
        if (title == null) throw new Fail("Предложение не найдено.", 0);
        allChosen = q.get("all_id");
        return response("warn", "Подключено: " + title);
    }

    Reply optionsGet() {
        List<Object> items = new ArrayList<>();
        options.forEach((id, o) -> items.add(Json.map("title", o[0], "id", id, "val", o[1])));
        return response("items", items);
    }

    // ---------------------------------------------------------------- money

    Reply bindings() {
        List<Object> items = new ArrayList<>();
        cards.forEach((b, c) -> items.add(Json.map("bindingId", b, "maskedPan", c[0], "expiryDate", c[1])));
        return response("bindings", items);
    }

    static final String UNPAID = "Платёж не выполнен: банк отклонил операцию.";

    Reply regCard() {
        if (!billingPaid) throw new Fail(UNPAID, 0);
        String id = UUID.randomUUID().toString();
        pendingCardForms.add(id);
        return response("formUrl", "http://127.0.0.1:" + PORT + "/bank/form?id=" + id, "id", id);
    }

    Reply refund(Map<String, String> q) {
        if (!billingPaid) throw new Fail(UNPAID, 0);
        if (!pendingCardForms.remove(q.get("id"))) throw new Fail("Регистрация карты не найдена.", 0);
        cards.put("b-" + (cards.size() + 1), new String[]{"5469 **** **** " + (1000 + cards.size()), "01/30"});
        return response("result", "OK");
    }

    int sum(Map<String, String> q, String key) {
        int p = (int) d(q.get(key));
        if (p <= 0) throw new Fail("Неверная сумма.", 0);
        return p;
    }

    Reply payment(Map<String, String> q) {
        int p = sum(q, "p");
        if (!cards.containsKey(q.get("b"))) throw new Fail("Карта не найдена.", 0);
        if (!billingPaid) throw new Fail(UNPAID, 0);
        balance += p - (int) d(q.get("c"));
        return response("msg", "Платёж выполнен. Баланс: " + balanceText());
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int k = 0; k < digits.length(); k++) {
            int n = digits.charAt(digits.length() - 1 - k) - '0';
            if (k % 2 == 1) n = n * 2 > 9 ? n * 2 - 9 : n * 2;
            sum += n;
        }
        return digits.length() >= 16 && sum % 10 == 0;
    }

    Reply cardInfo(Map<String, String> q) {
        String card = q.getOrDefault("card", "").replaceAll("\\D", "");
        // Without a card number the reply gives the limits alone.
        if (!card.isEmpty() && !luhn(card)) throw new Fail("Карта не принимается к выводу средств.", -13);
        return response("card", card, "min", cardMin, "max", cardMax, "c_pcnt", cardPercent, "c_fix", cardFix);
    }

    Reply toCard(Map<String, String> q) {
        int p = sum(q, "p"), c = (int) d(q.get("c"));
        if (!luhn(q.getOrDefault("n", "").replaceAll("\\D", ""))) throw new Fail("Неверный номер карты.", 0);
        if (p < cardMin || p > cardMax) throw new Fail("Сумма вне лимитов вывода.", 0);
        if (p + c > noCash) throw new Fail("На безналичном счете недостаточно средств.", 0);
        if (!billingPaid) throw new Fail(UNPAID, 0);
        noCash -= p + c;
        return response("warn", "Выведено на карту " + p + " руб.", "nocash_balance", noCash);
    }

    Reply toRent(Map<String, String> q) {
        int p = sum(q, "p");
        if (rent != 1) throw new Fail("Вы не арендуете автомобиль.", 0);
        if (p % 50 != 0) throw new Fail("Сумма должна быть кратна 50 руб.", 0);
        if (p > noCash) throw new Fail("На безналичном счете недостаточно средств.", 0);
        noCash -= p;
        return response("warn", "Аренда оплачена: " + p + " руб.", "nocash_balance", noCash);
    }

    Reply toBalance(Map<String, String> q) {
        int p = sum(q, "p");
        if (p > noCash) throw new Fail("На безналичном счете недостаточно средств.", 0);
        noCash -= p;
        balance += p;
        return response("warn", "Переведено на баланс " + p + " руб.", "nocash_balance", noCash, "balance", balance);
    }
}
