// Stand-in for the app's own API server, which can't be had: serves the app's API on 127.0.0.1 from seed.json and in-memory state.
package com.beldavex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    private static final Pattern VERSIONED = Pattern.compile("^/version/\\d+(/.*)$");
    private static final Pattern OWN_CHANNEL = Pattern.compile("^private-(?:presence|chat)-(\\d+)$");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.US);
    private static final DateTimeFormatter STAMP_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX][X]", Locale.US);
    private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("EEE d MMM h:mma", Locale.US);
    private static final ZoneId HOME = ZoneId.of("Pacific/Auckland");
    private static final long DAY = 86400000L;

    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService timer;
    private final Realtime realtime;
    private final String url;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> signed = new HashSet<>();
    private volatile Billing billing = Billing.DECLINE;
    private int sequence = 10000;

    private JSONObject seed;
    private final Map<Integer, JSONObject> regions = new LinkedHashMap<>(), districts = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            salons = new LinkedHashMap<>(), employees = new LinkedHashMap<>(), services = new LinkedHashMap<>(), products = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>(), talents = new LinkedHashMap<>();
    private final Map<String, JSONObject> codes = new LinkedHashMap<>();
    private final List<JSONObject> reviews = new ArrayList<>(), suggestions = new ArrayList<>(), gifts = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> facebook = new HashMap<>();
    private final Map<Integer, Slot> slots = new LinkedHashMap<>();
    private final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, JSONObject> oxipay = new HashMap<>();

    private ApiServer() throws Exception {
        timer = Executors.newSingleThreadScheduledExecutor(ApiServer::daemon);
        workers = Executors.newCachedThreadPool(ApiServer::daemon);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        load();
        routes();
        http.setExecutor(workers);
        http.createContext("/", this::serve);
        http.start();
        // Built on a daemon thread so that the socket's worker threads are daemons too.
        realtime = timer.submit(Realtime::new).get();
        workers.execute(realtime);
        realtime.boundPort();
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "api-server");
        thread.setDaemon(true);
        return thread;
    }

    /** Starts the server on an ephemeral loopback port. */
    public static ApiServer start() throws IOException {
        try {
            return new ApiServer();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:41234". */
    public String url() {
        return url;
    }

    /** Port of the realtime (Pusher protocol) websocket on 127.0.0.1, unencrypted. */
    public int pusherPort() {
        return realtime.getPort();
    }

    /** Replaces the billing stand-in; only tests set one that approves. */
    public void setBilling(Billing billing) {
        this.billing = billing == null ? Billing.DECLINE : billing;
    }

    public void stop() {
        http.stop(0);
        try {
            realtime.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        workers.shutdownNow();
    }

    /** Test hook: maps a Facebook token to an account, which is created at its first Facebook sign-in. */
    public synchronized void registerFacebookToken(String token, String email, String firstName, String lastName) {
        facebook.put(token, new String[] {email, firstName, lastName});
    }

    /** Test hook: an account's profile as /profile/get answers it, or null. */
    public synchronized JSONObject profile(String email) {
        User user = userNamed(email);
        return user == null ? null : profileJson(user);
    }

    /** Test hook: what /authentication/login answers for the right password, or null. */
    public synchronized JSONObject login(String email, String password) {
        User user = userNamed(email);
        return user == null || !user.password.equals(password) ? null : credentials(user, false);
    }

    /** Test hook: the device an account last registered through /support/device, or null. */
    public synchronized JSONObject device(String email) {
        User user = userNamed(email);
        return user == null ? null : user.device;
    }

    /** Test hook: the app version that /support/version asks Android users to run. */
    public synchronized void setAndroidVersion(String version) {
        put(seed.optJSONObject("version"), "android", version);
    }

    /** Test hook: the salon suggestions received, oldest first. */
    public synchronized List<JSONObject> suggestions() {
        return new ArrayList<>(suggestions);
    }

    /** Test hook: how many realtime sockets are subscribed to a channel. */
    public int subscribers(String channel) {
        return realtime.subscribers(channel);
    }

    // ---------------------------------------------------------------------------------------------------------
    // HTTP

    private interface Handler {
        Object handle(Req request) throws Exception;
    }

    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void on(String method, String action, boolean isSigned, Handler handler) {
        routes.put(method + " " + action, handler);
        if (isSigned) {
            signed.add(method + " " + action);
        }
    }

    private static <T> T need(T value, String what) throws ApiError {
        if (value == null) {
            throw new ApiError(404, what + " not found");
        }
        return value;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object out;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/img/")) {
                // Any /img/ path, known name or not, answers with this one placeholder before
                // routing or signing, where a live image host would serve each picture.
                send(exchange, 200, "image/png", PNG);
                return;
            }
            Matcher versioned = VERSIONED.matcher(path);
            Req request = new Req(exchange, versioned.matches() ? versioned.group(1) : path);
            String route = request.method + " " + request.action;
            Handler handler = need(routes.get(route), "Page");
            synchronized (this) {
                if (signed.contains(route)) {
                    request.user = authenticate(request);
                    if (request.has("latitude") && request.has("longitude")) {
                        request.user.latitude = request.d("latitude", 0);
                        request.user.longitude = request.d("longitude", 0);
                    }
                }
                out = handler.handle(request);
            }
        } catch (ApiError e) {
            status = e.status;
            out = o("message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = o("message", String.valueOf(e));
        }
        boolean page = out instanceof String;
        send(exchange, status, page ? "text/html; charset=utf-8" : "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    /**
     * Checks ApiClient's signing: api_sig = md5(lowercase(api_user:api_key:action[:params])), params being the encoded
     * query string of the call's own parameters: the URL's less api_user and api_sig, or else the form body.
     */
    private User authenticate(Req request) throws ApiError {
        String apiUser = request.query.get("api_user");
        String signature = request.query.get("api_sig");
        User user = apiUser == null ? null : userNamed(apiUser);
        String params = request.unsignedQuery().isEmpty() ? request.body : request.unsignedQuery();
        String input = apiUser + ":" + (user == null ? "" : user.apiKey) + ":" + request.action + (params.isEmpty() ? "" : ":" + params);
        if (user == null || !md5(input.toLowerCase(Locale.ENGLISH)).equalsIgnoreCase(signature)) {
            throw new ApiError(401, "Unauthorised");
        }
        return user;
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One call: its action (the path less /version/N), query and form parameters, headers and signed-in user. */
    static final class Req {
        final String method, action, rawQuery, body;
        final HttpExchange exchange;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        User user;

        Req(HttpExchange exchange, String action) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.action = action;
            this.rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            this.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            parse(rawQuery, query);
            params.putAll(query);
            parse(body, params);
        }

        private static void parse(String text, Map<String, String> into) throws IOException {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    // Percent-decoding only: a '+' is a plus, as ApiClient's encoder leaves it.
                    into.put(URLDecoder.decode((equals < 0 ? pair : pair.substring(0, equals)).replace("+", "%2B"), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }

        String unsignedQuery() {
            return Arrays.stream(rawQuery.split("&"))
                    .filter(pair -> !pair.isEmpty() && !pair.startsWith("api_user=") && !pair.startsWith("api_sig="))
                    .collect(Collectors.joining("&"));
        }

        String s(String key) {
            return params.getOrDefault(key, "").trim();
        }

        boolean has(String key) {
            return !s(key).isEmpty();
        }

        int i(String key) {
            return s(key).matches("-?\\d+") ? Integer.parseInt(s(key)) : 0;
        }

        double d(String key, double otherwise) {
            try {
                return has(key) ? Double.parseDouble(s(key).replace(',', '.')) : otherwise;
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        boolean flag(String key) {
            return s(key).equals("1") || s(key).equalsIgnoreCase("true");
        }

        /** Ids sent as "key=4,17" or as "key[0]=4&amp;key[1]=17"; null when none. */
        Set<Integer> ids(String key) {
            Set<Integer> ids = new LinkedHashSet<>();
            params.forEach((name, value) -> {
                if (name.equals(key) || name.matches(Pattern.quote(key) + "\\[\\d+\\]")) {
                    Arrays.stream(value.split(",")).map(String::trim).filter(id -> id.matches("\\d+")).forEach(id -> ids.add(Integer.valueOf(id)));
                }
            });
            return ids.isEmpty() ? null : ids;
        }

        /** The times[i][from_time|to_time|all_day] windows as {from, to} epoch millis; null when none. */
        List<long[]> times() {
            List<long[]> windows = new ArrayList<>();
            for (int i = 0; has("times[" + i + "][from_time]"); i++) {
                OffsetDateTime from = stamp(s("times[" + i + "][from_time]"));
                OffsetDateTime to = stamp(s("times[" + i + "][to_time]"));
                if (s("times[" + i + "][all_day]").equals("1") || to == null) {
                    from = from.toLocalDate().atStartOfDay().atOffset(from.getOffset());
                    to = from.plusDays(1);
                }
                windows.add(new long[] {from.toInstant().toEpochMilli(), to.toInstant().toEpochMilli()});
            }
            return windows.isEmpty() ? null : windows;
        }
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses the app's timestamps: "2024-05-02T06:00:00+1200", with or without a fraction, or with "+12:00". */
    static OffsetDateTime stamp(String text) {
        try {
            return OffsetDateTime.parse(text.trim().replaceFirst("\\.\\d+", ""), STAMP_IN);
        } catch (Exception e) {
            return null;
        }
    }

    private static String stamp(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).format(STAMP);
    }

    /** Builds a JSON object from name/value pairs; a null value leaves its name out. */
    static JSONObject o(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void put(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray array = new JSONArray();
        items.forEach(array::put);
        return array;
    }

    static List<Integer> ints(JSONArray array) {
        List<Integer> ints = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ints.add(array.optInt(i));
        }
        return ints;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.optJSONObject(i));
        }
        return objects;
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The placeholder that every image URL of the seed data answers with: a plain grey 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mPYsGEHAAQsAhkeX763AAAAAElFTkSuQmCC");

    // ---------------------------------------------------------------------------------------------------------
    // State

    static final class User {
        int id, regionId, referredBy;
        String username, password, apiKey, firstName, lastName, phone = "";
        boolean vip;
        double balance;
        Double latitude, longitude;
        long created;
        JSONObject card, device;
        final Map<Integer, Long> bookmarks = new LinkedHashMap<>();
        final List<String> codes = new ArrayList<>();
        final Set<String> usedCodes = new HashSet<>();
        final List<JSONObject> credits = new ArrayList<>();
        final List<JSONObject> assignments = new ArrayList<>();
    }

    static final class Slot {
        int id, service, employee;
        ZonedDateTime start;
        double price;
        boolean sale, taken;
    }

    static final class Booking {
        int id, user, service, employee;
        ZonedDateTime time;
        long created;
        double price, discountVip, paid;
        String code, notes;
        JSONObject review;
        final List<JSONObject> products = new ArrayList<>();
    }

    private int next() {
        return ++sequence;
    }

    private String imageUrl(String name) {
        return url + "/img/" + name + ".png";
    }

    /** Turns the seed's "img" maps (placement to a name or names) into the "images" arrays the app reads. */
    private void images(Object node) {
        if (node instanceof JSONArray) {
            objects((JSONArray) node).forEach(this::images);
        } else if (node instanceof JSONObject) {
            JSONObject json = (JSONObject) node;
            JSONObject img = (JSONObject) json.remove("img");
            if (img != null) {
                JSONArray list = new JSONArray();
                for (Iterator<String> it = img.keys(); it.hasNext(); ) {
                    String placement = it.next();
                    JSONArray names = img.optJSONArray(placement) != null ? img.optJSONArray(placement) : new JSONArray().put(img.optString(placement));
                    for (int i = 0; i < names.length(); i++) {
                        list.put(o("placement", placement, "position", i, "url", imageUrl(names.optString(i))));
                    }
                }
                put(json, "images", list);
            }
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                images(json.opt(it.next()));
            }
        }
    }

    private void load() throws Exception {
        try (InputStream stream = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(readAll(stream), StandardCharsets.UTF_8));
        }
        for (JSONObject group : objects(seed.optJSONArray("groups"))) {
            JSONObject img = (JSONObject) group.remove("img");
            put(group, "images", o("default", imageUrl(img.optString("default")), "banner", imageUrl(img.optString("banner"))));
        }
        images(seed);
        for (JSONObject region : objects(seed.optJSONArray("regions"))) {
            regions.put(region.optInt("id"), region);
            for (JSONObject district : objects(region.optJSONArray("districts"))) {
                districts.put(district.optInt("id"), copy(district));
                put(districts.get(district.optInt("id")), "region_id", region.optInt("id"));
            }
        }
        objects(seed.optJSONArray("categories")).forEach(category -> categories.put(category.optInt("id"), category));
        objects(seed.optJSONArray("products")).forEach(product -> products.put(product.optInt("id"), product));
        objects(seed.optJSONArray("articles")).forEach(article -> articles.put(article.optInt("id"), article));
        for (JSONObject talent : objects(seed.optJSONArray("talents"))) {
            put(talent, "icon", imageUrl(talent.optString("icon")));
            talents.put(talent.optInt("id"), talent);
        }
        for (JSONObject salon : objects(seed.optJSONArray("salons"))) {
            salons.put(salon.optInt("id"), salon);
            put(salon, "closed_dates", array(ints(salon.optJSONArray("closed_days")).stream()
                    .map(offset -> LocalDate.now(zone(salon)).plusDays(offset).toString()).collect(Collectors.toList())));
            for (JSONObject employee : objects(salon.optJSONArray("employees"))) {
                put(employee, "company_id", salon.optInt("id"));
                employees.put(employee.optInt("id"), employee);
            }
            for (JSONObject service : objects(salon.optJSONArray("services"))) {
                put(service, "company_id", salon.optInt("id"));
                services.put(service.optInt("id"), service);
            }
        }
        // Seeded times are day offsets from the server's start, not fixed dates as in a live
        // service's records, so codes, reviews, accounts, credits and past bookings keep the same
        // age on every run.
        for (JSONObject code : objects(seed.optJSONArray("promotion_codes"))) {
            put(code, "expires", System.currentTimeMillis() + code.optInt("days", 365) * DAY);
            codes.put(code.optString("voucher_code").toUpperCase(Locale.ENGLISH), code);
        }
        for (JSONObject review : objects(seed.optJSONArray("reviews"))) {
            put(review, "created", System.currentTimeMillis() + review.optInt("days") * DAY);
            reviews.add(review);
        }
        makeSlots();
        for (JSONObject seeded : objects(seed.optJSONArray("users"))) {
            User user = newUser(seeded.optString("username"), seeded.optString("password"), seeded.optString("first_name"),
                    seeded.optString("last_name"), seeded.optInt("region_id"), seeded.optInt("created_days"));
            user.id = seeded.optInt("id");
            user.apiKey = seeded.optString("api_key");
            user.phone = seeded.optString("phone_number");
            user.vip = seeded.optBoolean("vip");
            user.card = seeded.optJSONObject("card");
            ints(seeded.optJSONArray("bookmarks")).forEach(service -> user.bookmarks.put(service, user.created));
            for (int i = 0; i < seeded.optJSONArray("codes").length(); i++) {
                user.codes.add(seeded.optJSONArray("codes").optString(i));
            }
            for (int i = 0; i < seeded.optJSONArray("facebook_tokens").length(); i++) {
                facebook.put(seeded.optJSONArray("facebook_tokens").optString(i), new String[] {user.username, user.firstName, user.lastName});
            }
            for (JSONObject credit : objects(seeded.optJSONArray("credits"))) {
                credit(user, credit.optDouble("total"), credit.optString("reference"), credit.optInt("days"), credit.optInt("expiry_days"));
            }
            user.assignments.addAll(objects(seeded.optJSONArray("assignments")));
            users.put(user.id, user);
            for (JSONObject past : objects(seeded.optJSONArray("bookings"))) {
                JSONObject service = services.get(past.optInt("service_id"));
                ZoneId zone = zone(company(service));
                ZonedDateTime time = LocalDate.now(zone).plusDays(past.optInt("days")).atStartOfDay(zone).plusMinutes(past.optInt("minute"));
                Booking booking = book(user, service, past.optInt("employee_id"), time, service.optDouble("price"), 0, null, null);
                booking.created = time.toInstant().toEpochMilli() - 7 * DAY;
                booking.review = past.has("rating") ? review(user, booking, past.optDouble("rating"), past.optString("comment")) : null;
            }
        }
    }

    private User newUser(String email, String password, String firstName, String lastName, int regionId, int days) {
        User user = new User();
        user.id = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        user.username = email;
        user.password = password;
        user.apiKey = new BigInteger(64, random).toString(16);
        user.firstName = firstName;
        user.lastName = lastName;
        user.regionId = regions.containsKey(regionId) ? regionId : 1;
        user.created = System.currentTimeMillis() + days * DAY;
        return user;
    }

    private void credit(User user, double total, String reference, int days, int expiryDays) {
        long created = System.currentTimeMillis() + days * DAY;
        user.balance = money(user.balance + total);
        user.credits.add(0, o("id", next(), "total", total, "reference", reference, "created_at", stamp(created, HOME),
                "expiry", stamp(created + expiryDays * DAY, HOME), "voucher", JSONObject.NULL));
    }

    /** A salon's opening hours on a day as {open, close} minutes, or null when it is closed. */
    private int[] hours(JSONObject salon, LocalDate day) {
        String hours = salon.optString("hours").split(",")[day.getDayOfWeek().getValue() - 1];
        boolean closed = hours.equals("closed") || salon.optJSONArray("closed_dates").toString().contains("\"" + day + "\"");
        return closed ? null : new int[] {minutes(hours.substring(0, 4)), minutes(hours.substring(5, 9))};
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    /** Opening hours as Venue.OpeningHours reads them: dow 1 (Monday) to 7, is_open, open_minute, close_minute. */
    private static JSONArray hoursJson(String week) {
        JSONArray hours = new JSONArray();
        String[] days = week.split(",");
        for (int i = 0; i < 7; i++) {
            boolean open = !days[i].equals("closed");
            hours.put(o("dow", i + 1, "is_open", open, "open_minute", open ? minutes(days[i].substring(0, 4)) : JSONObject.NULL,
                    "close_minute", open ? minutes(days[i].substring(5, 9)) : JSONObject.NULL));
        }
        return hours;
    }

    /** Makes each service's appointment slots for the coming 14 days, within its salon's opening hours. */
    private void makeSlots() {
        for (JSONObject service : services.values()) {
            JSONObject salon = company(service);
            List<Integer> minutes = ints(service.has("slots") ? service.optJSONArray("slots") : seed.optJSONArray("slot_minutes"));
            List<Integer> staff = ints(service.optJSONArray("employees"));
            int turn = 0;
            for (int d = 0; d < 14; d++) {
                LocalDate day = LocalDate.now(zone(salon)).plusDays(d);
                int[] open = hours(salon, day);
                for (int minute : open == null ? Collections.<Integer>emptyList() : minutes) {
                    ZonedDateTime start = day.atStartOfDay(zone(salon)).plusMinutes(minute);
                    if (minute >= open[0] && minute + service.optInt("duration") <= open[1] && start.toInstant().isAfter(Instant.now())) {
                        Slot slot = new Slot();
                        slot.id = next();
                        slot.service = service.optInt("id");
                        slot.employee = staff.isEmpty() ? 0 : staff.get(turn++ % staff.size());
                        slot.start = start;
                        // Off-peak: mornings from Monday to Thursday sell at the service's off-peak discount.
                        slot.sale = service.optInt("offpeak") > 0 && minute < 720 && day.getDayOfWeek().compareTo(DayOfWeek.THURSDAY) <= 0;
                        slot.price = money(service.optDouble("price") * (slot.sale ? 1 - service.optInt("offpeak") / 100.0 : 1));
                        slots.put(slot.id, slot);
                    }
                }
            }
        }
    }

    private JSONObject company(JSONObject service) {
        return salons.get(service.optInt("company_id"));
    }

    private JSONObject region(JSONObject salon) {
        return regions.get(districts.get(salon.optInt("district_id")).optInt("region_id"));
    }

    private ZoneId zone(JSONObject salon) {
        return ZoneId.of(region(salon).optString("timezone"));
    }

    /** The entry with that id in one of the seed's lists, or null. */
    private JSONObject byId(String list, int id) {
        return objects(seed.optJSONArray(list)).stream().filter(item -> item.optInt("id") == id).findFirst().orElse(null);
    }

    private JSONObject currencyOf(JSONObject region) {
        return byId("currencies", byId("countries", region.optInt("country_id")).optInt("default_currency_id"));
    }

    private User userNamed(String username) {
        return users.values().stream().filter(user -> user.username.equalsIgnoreCase(username.trim())).findFirst().orElse(null);
    }

    private boolean open(Slot slot) {
        return !slot.taken && slot.start.toInstant().isAfter(Instant.now());
    }

    private List<Slot> openSlots(Predicate<Slot> which) {
        return slots.values().stream().filter(slot -> open(slot) && which.test(slot)).collect(Collectors.toList());
    }

    private List<JSONObject> servicesOf(JSONObject salon) {
        return services.values().stream().filter(service -> service.optInt("company_id") == salon.optInt("id")).collect(Collectors.toList());
    }

    private List<Booking> bookingsOf(User user) {
        return bookings.values().stream().filter(booking -> booking.user == user.id).collect(Collectors.toList());
    }

    private boolean past(Booking booking) {
        return booking.time.toInstant().isBefore(Instant.now());
    }

    private int vipCount(User user) {
        return (int) bookingsOf(user).stream().filter(booking -> booking.created > System.currentTimeMillis() - 365 * DAY).count();
    }

    /** VIPs are those seeded as VIP and those with vip_threshold bookings made within a year. */
    private boolean isVip(User user) {
        return user.vip || vipCount(user) >= seed.optInt("vip_threshold");
    }

    /** Makes a booking, and takes its slot and the stylist's (or the service's) overlapping slots out of availability. */
    private Booking book(User user, JSONObject service, int employee, ZonedDateTime time, double price, double discountVip, String code, String notes) {
        Booking booking = new Booking();
        booking.id = next();
        booking.user = user.id;
        booking.service = service.optInt("id");
        booking.employee = employee;
        booking.time = time;
        booking.created = System.currentTimeMillis();
        booking.price = price;
        booking.discountVip = discountVip;
        booking.paid = money(price - discountVip);
        booking.code = code;
        booking.notes = notes;
        bookings.put(booking.id, booking);
        long from = time.toInstant().toEpochMilli();
        long to = from + service.optInt("duration") * 60000L;
        for (Slot slot : slots.values()) {
            long start = slot.start.toInstant().toEpochMilli();
            boolean overlaps = start < to && start + services.get(slot.service).optInt("duration") * 60000L > from;
            if (slot.service == booking.service && start == from || overlaps && (employee != 0 ? slot.employee == employee : slot.service == booking.service)) {
                slot.taken = true;
            }
        }
        return booking;
    }

    private JSONObject review(User user, Booking booking, double rating, String comment) {
        JSONObject review = o("id", next(), "company_id", company(services.get(booking.service)).optInt("id"), "service_id", booking.service,
                "booking_id", booking.id, "rating", rating, "comment", comment, "created", System.currentTimeMillis(),
                "profile_name", user.firstName + " " + user.lastName.charAt(0) + ".");
        reviews.add(review);
        return review;
    }

    // ---------------------------------------------------------------------------------------------------------
    // JSON in the shapes the app's models read

    private JSONObject regionJson(JSONObject region) {
        boolean hasServices = salons.values().stream().anyMatch(salon -> region(salon) == region);
        return o("id", region.optInt("id"), "name", region.optString("name"), "country_id", region.optInt("country_id"), "has_services", hasServices,
                "latitude", region.optDouble("latitude"), "longitude", region.optDouble("longitude"));
    }

    private JSONObject districtJson(JSONObject district) {
        return o("id", district.optInt("id"), "name", district.optString("name"), "region", regionJson(regions.get(district.optInt("region_id"))));
    }

    /** A salon's customer rating: {average, count} over its reviews. */
    private double[] rating(int salonId) {
        List<JSONObject> own = reviewsOf(salonId, false);
        double average = own.stream().mapToDouble(review -> review.optDouble("rating")).average().orElse(0);
        return new double[] {Math.round(average * 10) / 10.0, own.size()};
    }

    /** A salon: detail 0 for lists inside other objects, 1 for search results (with the query's availability), 2 for the salon screen. */
    private JSONObject salonJson(JSONObject salon, Query query, User user, int detail) {
        int id = salon.optInt("id");
        double[] rating = rating(id);
        JSONObject json = o("id", id, "name", salon.optString("name"), "description", salon.optString("description"),
                "address_one", salon.optString("address_one"), "address_two", salon.optString("address_two", ""),
                "phone_number", salon.optString("phone_number"), "latitude", salon.optDouble("latitude"), "longitude", salon.optDouble("longitude"),
                "timezone", zone(salon).getId(), "district", districtJson(districts.get(salon.optInt("district_id"))),
                "images", salon.optJSONArray("images"), "hours", hoursJson(salon.optString("hours")), "rating_customer", rating[0],
                "rating_count", (int) rating[1], "currency", currencyOf(region(salon)), "date_check", 1, "external_dates", false,
                "allow_next_appointment", true, "disable_appointment_requests", false, "availability_only", salon.optBoolean("availability_only"),
                "unavailability", o("dates", salon.optJSONArray("closed_dates")));
        if (detail == 0) {
            return json;
        }
        List<Slot> open = openSlots(slot -> company(services.get(slot.service)) == salon && (query == null || query.slot(slot)));
        open.sort(Comparator.comparing(slot -> slot.start));
        List<JSONObject> offered = servicesOf(salon).stream().filter(service -> query == null || query.service(service, false))
                .sorted(Comparator.comparingDouble(service -> service.optDouble("price"))).collect(Collectors.toList());
        put(json, "availability_count", open.size(), "availability_message",
                open.isEmpty() ? "No times available" : "Next available " + open.get(0).start.format(LABEL).replace("AM", "am").replace("PM", "pm"),
                "reviews", o("count", (int) rating[1]), "services", o("count", offered.size()),
                "categories", o("count", categoriesOf(salon).size()), "service", offered.isEmpty() ? null : serviceJson(offered.get(0), user, false, false));
        if (query != null && query.times != null) {
            boolean openThen = query.times.stream().anyMatch(window -> hours(salon, Instant.ofEpochMilli(window[0]).atZone(zone(salon)).toLocalDate()) != null);
            put(json, "date_check", openThen ? 1 : 0);
        }
        if (detail == 1) {
            return json;
        }
        for (String key : new String[] {"rating_service", "rating_cleanliness", "rating_atmosphere", "rating_treatment", "rating_value", "beldavex_review"}) {
            put(json, key, salon.opt(key));
        }
        List<JSONObject> commented = reviewsOf(id, true);
        List<JSONObject> all = servicesOf(salon);
        JSONObject soonest = open.isEmpty() ? null : serviceJson(services.get(open.get(0).service), user, false, false);
        if (soonest != null) {
            put(soonest, "availabilities", new JSONArray().put(slotJson(open.get(0), false)));
        }
        put(json, "employees", array(employees.values().stream().filter(employee -> employee.optInt("company_id") == id)
                        .map(employee -> stylistJson(employee, false)).collect(Collectors.toList())),
                "perks", salon.optJSONArray("perks"), "reviews", o("count", (int) rating[1], "teaser", commented.isEmpty() ? null : reviewJson(commented.get(0))),
                "services", teaser(all, user), "availabilities", o("count", open.size(), "service", soonest),
                "popular", teaser(all.stream().filter(service -> service.optBoolean("popular")).collect(Collectors.toList()), user),
                "vip", teaser(all.stream().filter(service -> service.optBoolean("vip")).collect(Collectors.toList()), user),
                "bookmarks", teaser(all.stream().filter(service -> user != null && user.bookmarks.containsKey(service.optInt("id"))).collect(Collectors.toList()), user));
        return json;
    }

    private JSONObject teaser(List<JSONObject> list, User user) {
        return o("count", list.size(), "teaser", list.isEmpty() ? null : serviceJson(list.get(0), user, false, false));
    }

    private Set<Integer> categoriesOf(JSONObject salon) {
        return servicesOf(salon).stream().map(service -> service.optInt("category_id")).collect(Collectors.toSet());
    }

    /** The cheapest open slot of a service, or its price when none is cheaper. */
    private double lowest(JSONObject service) {
        return openSlots(slot -> slot.service == service.optInt("id")).stream().mapToDouble(slot -> slot.price)
                .reduce(service.optDouble("price"), Math::min);
    }

    private JSONObject serviceJson(JSONObject service, User user, boolean withCompany, boolean full) {
        int id = service.optInt("id");
        double price = service.optDouble("price");
        double lowest = lowest(service);
        double discount = service.optDouble("discount_vip", 0);
        JSONObject category = categories.get(service.optInt("category_id"));
        JSONObject json = o("id", id, "headline", service.optString("headline"), "description", service.optString("description"),
                "terms_and_conditions", service.optString("terms_and_conditions", null), "preparation", service.optString("preparation", null),
                "duration", service.optInt("duration"), "category_id", category.optInt("id"), "images", service.optJSONArray("images"),
                "category", o("id", category.optInt("id"), "name", category.optString("name"), "default_role", category.optString("default_role"),
                        "images", category.optJSONArray("images")),
                "currency", currencyOf(region(company(service))), "bookmarked", user != null && user.bookmarks.containsKey(id),
                "vip", service.optBoolean("vip"), "popular", service.optBoolean("popular"), "has_extras", service.has("extras"),
                "hide_any_employee", false, "requires_employee", false,
                "price", o("default", o("id", id * 10 + 1, "price", price, "discount_vip", discount, "sale", false, "all_day", true),
                        "lowest", o("id", id * 10 + 2, "price", lowest, "discount_vip", discount, "sale", lowest < price, "all_day", lowest == price)),
                "company", withCompany ? salonJson(company(service), null, user, 0) : null);
        if (full) {
            put(json, "employees", array(ints(service.optJSONArray("employees")).stream().map(e -> stylistJson(employees.get(e), false)).collect(Collectors.toList())),
                    "extras", array(ints(service.optJSONArray("extras")).stream().map(p -> productJson(products.get(p))).collect(Collectors.toList())),
                    "reviews", array(reviewsOf(service.optInt("company_id"), true).stream().filter(review -> review.optInt("service_id") == id)
                            .limit(3).map(this::reviewJson).collect(Collectors.toList())));
        }
        return json;
    }

    /** An appointment slot in Availability's "time" shape; the stylist is named only when one was asked for. */
    private JSONObject slotJson(Slot slot, boolean withEmployee) {
        return o("id", slot.id, "price", slot.price, "discount_vip", services.get(slot.service).optDouble("discount_vip", 0), "sale", slot.sale,
                "time", o("start_time", slot.start.format(STAMP), "status", 0, "external", false,
                        "employee", withEmployee && slot.employee != 0 ? stylistJson(employees.get(slot.employee), false) : null));
    }

    private JSONObject stylistJson(JSONObject employee, boolean withCompany) {
        return o("id", employee.optInt("id"), "first_name", employee.optString("first_name"), "last_name", employee.optString("last_name"),
                "role", employee.optString("role"), "instagram_embed", "", "images", employee.optJSONArray("images"),
                "talents", array(ints(employee.optJSONArray("talents")).stream().map(talents::get).collect(Collectors.toList())),
                "company", withCompany ? salonJson(salons.get(employee.optInt("company_id")), null, null, 0) : null);
    }

    private JSONObject productJson(JSONObject product) {
        JSONObject json = copy(product);
        put(json, "regions", array(regions.values().stream().map(region -> o("id", region.optInt("id"), "service_count", services.values().stream()
                .filter(service -> region(company(service)) == region && ints(service.optJSONArray("extras")).contains(product.optInt("id"))).count()))
                .collect(Collectors.toList())));
        return json;
    }

    /** A product's price at a salon, worked out as Extra.getFinalPrice does. */
    private double productPrice(JSONObject product, JSONObject salon, boolean vip) {
        int currency = currencyOf(region(salon)).optInt("id");
        double price = 0;
        for (JSONObject option : objects(product.optJSONArray("retail"))) {
            price = option.optInt("currency_id") == currency && price == 0 ? option.optDouble("price") : price;
        }
        for (JSONObject option : objects(product.optJSONArray("pricing"))) {
            price = option.optInt("currency_id") == currency && option.optInt("company_id") == salon.optInt("id") ? option.optDouble("price") : price;
        }
        for (JSONObject option : objects(product.optJSONArray("vip"))) {
            price -= vip && option.optInt("currency_id") == currency ? option.optDouble("discount") : 0;
        }
        return money(price);
    }

    private List<JSONObject> reviewsOf(int salonId, boolean withComment) {
        return reviews.stream().filter(review -> review.optInt("company_id") == salonId && (!withComment || !review.optString("comment").isEmpty()))
                .sorted(Comparator.comparingLong((JSONObject review) -> review.optLong("created")).reversed()).collect(Collectors.toList());
    }

    private JSONObject reviewJson(JSONObject review) {
        JSONObject service = services.get(review.optInt("service_id"));
        double rating = review.optDouble("rating");
        return o("id", review.optInt("id"), "rating", rating, "comment", review.optString("comment"), "profile_name", review.optString("profile_name"),
                "response", review.optString("response", ""), "resolved", review.optBoolean("resolved"), "tried_and_tested", false,
                "rating_service", rating, "rating_cleanliness", rating, "rating_atmosphere", rating, "rating_treatment", rating, "rating_value", rating,
                "created_at", stamp(review.optLong("created"), HOME),
                "service", o("id", service.optInt("id"), "name", service.optString("headline"), "headline", service.optString("headline")));
    }

    private JSONObject bookingJson(Booking booking) {
        JSONObject service = services.get(booking.service);
        User user = users.get(booking.user);
        JSONObject code = booking.code == null ? null : codes.get(booking.code);
        List<JSONObject> similar = services.values().stream().filter(other -> other != service && other.optInt("category_id") == service.optInt("category_id")
                && region(company(other)) == region(company(service))).limit(3).map(other -> serviceJson(other, user, true, false)).collect(Collectors.toList());
        double total = booking.paid + booking.products.stream().mapToDouble(product -> product.optDouble("price_paid")).sum();
        return o("id", booking.id, "reference", "BX" + booking.id, "appointment_time", booking.time.format(STAMP),
                "created_at", stamp(booking.created, booking.time.getZone()), "company", salonJson(company(service), null, user, 0),
                "service", serviceJson(service, user, true, true), "employee", booking.employee == 0 ? null : stylistJson(employees.get(booking.employee), false),
                "price", booking.paid, "discount_vip", booking.discountVip, "duration", service.optInt("duration"), "total", money(total),
                "needs_review", past(booking) && booking.review == null ? 1 : 0, "can_repurchase", 1, "notes", booking.notes,
                "review", booking.review == null ? null : reviewJson(booking.review), "products", array(booking.products),
                "similar", array(similar), "voucher", code == null ? JSONObject.NULL : voucherJson(code, true));
    }

    private JSONObject voucherJson(JSONObject code, boolean applicable) {
        return o("id", code.optInt("id"), "voucher_code", code.optString("voucher_code"), "name", code.optString("name"),
                "description", code.optString("description"), "discount_dollars", code.optDouble("discount_dollars"),
                "currency", byId("currencies", code.optInt("currency_id", 1)), "expires_at", stamp(code.optLong("expires"), HOME),
                "images", code.optJSONArray("images"), "deeplink_label", code.optString("deeplink_label", null),
                "deeplink_url", code.optString("deeplink_url", null), "applicable", applicable);
    }

    private JSONObject profileJson(User user) {
        JSONObject region = regions.get(user.regionId);
        ZoneId zone = ZoneId.of(region.optString("timezone"));
        Map<Integer, Long> used = bookingsOf(user).stream().collect(Collectors.groupingBy(booking -> services.get(booking.service).optInt("category_id"), Collectors.counting()));
        List<Integer> top = new ArrayList<>(used.keySet());
        top.sort(Comparator.comparing(used::get).reversed());
        services.values().stream().filter(service -> service.optBoolean("popular")).map(service -> service.optInt("category_id")).distinct()
                .filter(category -> !top.contains(category)).forEach(top::add);
        Set<JSONObject> visited = bookingsOf(user).stream().map(booking -> company(services.get(booking.service))).collect(Collectors.toCollection(LinkedHashSet::new));
        long since = bookingsOf(user).stream().mapToLong(booking -> booking.created).filter(created -> created > System.currentTimeMillis() - 365 * DAY)
                .min().orElse(System.currentTimeMillis());
        return o("id", user.id, "username", user.username, "email", user.username, "first_name", user.firstName, "last_name", user.lastName,
                "phone_number", user.phone, "created_at", stamp(user.created, zone), "vip", isVip(user), "member", isVip(user), "vip_ambassador", false,
                "vip_count", vipCount(user), "vip_threshold", seed.optInt("vip_threshold"), "vip_expiry", stamp(since + 365 * DAY, zone),
                "order_count", bookingsOf(user).size(), "total_balance", user.balance, "region", regionJson(region),
                "country", byId("countries", region.optInt("country_id")), "card", user.card,
                "promotion_codes", array(user.codes.stream().map(name -> codes.get(name.toUpperCase(Locale.ENGLISH)))
                        .map(code -> voucherJson(code, code.optLong("expires") > System.currentTimeMillis() && !code.optBoolean("redeemed"))).collect(Collectors.toList())),
                "top_categories", array(top.stream().limit(5).map(categories::get).collect(Collectors.toList())),
                "top_companies", array(visited.stream().limit(4).map(salon -> salonJson(salon, null, user, 0)).collect(Collectors.toList())),
                "referred_by", user.referredBy);
    }

    private JSONObject credentials(User user, boolean isNew) {
        return o("id", String.valueOf(user.id), "api_user", user.username, "api_key", user.apiKey, "new", isNew,
                "first_name", user.firstName, "last_name", user.lastName);
    }

    private JSONObject articleJson(JSONObject article, User user, boolean children) {
        List<JSONObject> bookable = new ArrayList<>();
        for (int id : ints(article.optJSONArray("services"))) {
            JSONObject service = serviceJson(services.get(id), user, true, false);
            put(service, "availabilities", array(openSlots(slot -> slot.service == id).stream().limit(3).map(slot -> slotJson(slot, false)).collect(Collectors.toList())));
            bookable.add(service);
        }
        return o("id", article.optInt("id"), "type_id", article.optInt("type_id"), "title", article.optString("title"),
                "summary", article.optString("summary"), "hashtag", article.optString("hashtag"), "images", article.optJSONArray("images"),
                "sections", article.optJSONArray("sections"), "availability_title", article.optString("availability_title"), "availabilities", array(bookable),
                "categories", array(ints(article.optJSONArray("categories")).stream().map(id -> o("id", id)).collect(Collectors.toList())),
                "articles", array(children ? ints(article.optJSONArray("related")).stream().map(id -> articleJson(articles.get(id), user, false))
                        .collect(Collectors.toList()) : Collections.emptyList()));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Searching

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The filters a search call sends, applied to salons, services and slots. */
    final class Query {
        final User user;
        final int region;
        final Set<Integer> districtIds, companyIds, categoryIds, employeeIds, productIds;
        final double minPrice, maxPrice, minDistance, maxDistance;
        final Double latitude, longitude;
        final boolean vip, sale, bookmarks;
        final List<long[]> times;
        final String order;

        Query(Req request) {
            user = request.user;
            region = request.i("region_id");
            districtIds = request.ids("district_id");
            companyIds = request.ids("company_id");
            categoryIds = request.ids("category_id");
            employeeIds = request.ids("employee_id");
            productIds = request.ids("product_id");
            minPrice = request.d("min_price", 0);
            maxPrice = request.d("max_price", Double.MAX_VALUE);
            minDistance = request.d("min_distance", 0);
            maxDistance = request.d("max_distance", Double.MAX_VALUE);
            vip = request.flag("vip");
            sale = request.flag("sale");
            bookmarks = request.flag("bookmarks");
            times = request.times();
            order = request.flag("lowest_price") ? "price" : request.flag("highest_rated") ? "rating" : request.s("order");
            // A distance order sent without coordinates is measured from the last location this user's app sent.
            boolean fromLast = !request.has("latitude") && order.equals("distance") && user != null;
            latitude = fromLast ? user.latitude : request.has("latitude") ? request.d("latitude", 0) : null;
            longitude = fromLast ? user.longitude : request.has("longitude") ? request.d("longitude", 0) : null;
        }

        /** Kilometres from the caller's location to a place; -1 when the caller sent no location. */
        double distance(JSONObject place) {
            return latitude == null || longitude == null ? -1 : distanceKm(latitude, longitude, place.optDouble("latitude"), place.optDouble("longitude"));
        }

        boolean salon(JSONObject salon) {
            double distance = distance(salon);
            return (region == 0 || region(salon).optInt("id") == region) && (districtIds == null || districtIds.contains(salon.optInt("district_id")))
                    && (companyIds == null || companyIds.contains(salon.optInt("id"))) && (distance < 0 || distance >= minDistance && distance <= maxDistance);
        }

        boolean service(JSONObject service, boolean byPrice) {
            double price = service.optDouble("price");
            return salon(company(service)) && (categoryIds == null || categoryIds.contains(service.optInt("category_id")))
                    && (productIds == null || !Collections.disjoint(productIds, ints(service.optJSONArray("extras"))))
                    && (!vip || service.optBoolean("vip")) && (!bookmarks || user != null && user.bookmarks.containsKey(service.optInt("id")))
                    && (!sale || lowest(service) < price) && (!byPrice || price >= minPrice && price <= maxPrice);
        }

        boolean slot(Slot slot) {
            long start = slot.start.toInstant().toEpochMilli();
            return open(slot) && service(services.get(slot.service), false) && (employeeIds == null || employeeIds.contains(slot.employee))
                    && slot.price >= minPrice && slot.price <= maxPrice && (!sale || slot.sale)
                    && (times == null || times.stream().anyMatch(window -> start >= window[0] && start < window[1]));
        }

        /** Sorts services by the "order" the app sends: popularity (the default), vip, sale, distance, price or name. */
        Comparator<JSONObject> services() {
            Comparator<JSONObject> byName = Comparator.comparing(service -> service.optString("headline"));
            switch (order) {
                case "price":
                    return Comparator.<JSONObject>comparingDouble(ApiServer.this::lowest).thenComparing(byName);
                case "distance":
                    return Comparator.<JSONObject>comparingDouble(service -> distance(company(service))).thenComparing(byName);
                case "vip":
                    return Comparator.<JSONObject, Boolean>comparing(service -> !service.optBoolean("vip")).thenComparing(byName);
                case "sale":
                    return Comparator.<JSONObject, Boolean>comparing(service -> lowest(service) >= service.optDouble("price")).thenComparing(byName);
                case "name":
                    return byName;
                default:
                    return Comparator.<JSONObject>comparingDouble(service -> -rating(service.optInt("company_id"))[1]).thenComparing(byName);
            }
        }

        /** Sorts salons: by their cheapest matching service, distance, rating, name or popularity (the default). */
        Comparator<JSONObject> salons(Map<JSONObject, Double> cheapest) {
            Comparator<JSONObject> byName = Comparator.comparing(salon -> salon.optString("name"));
            switch (order) {
                case "price":
                    return Comparator.<JSONObject>comparingDouble(salon -> cheapest.getOrDefault(salon, Double.MAX_VALUE)).thenComparing(byName);
                case "distance":
                    return Comparator.<JSONObject>comparingDouble(this::distance).thenComparing(byName);
                case "rating":
                    return Comparator.<JSONObject>comparingDouble(salon -> -rating(salon.optInt("id"))[0]).thenComparing(byName);
                case "name":
                    return byName;
                default:
                    return Comparator.<JSONObject>comparingDouble(salon -> -rating(salon.optInt("id"))[1]).thenComparing(byName);
            }
        }
    }

    /** The inventory a search finds: its open slots, one item per service and day, by day and then by the order asked for. */
    private List<List<Slot>> inventory(Query query) {
        Map<String, List<Slot>> items = new LinkedHashMap<>();
        openSlots(query::slot).forEach(slot -> items.computeIfAbsent(slot.service + "@" + slot.start.toLocalDate(), key -> new ArrayList<>()).add(slot));
        List<List<Slot>> list = new ArrayList<>(items.values());
        list.sort(Comparator.<List<Slot>, LocalDate>comparing(item -> item.get(0).start.toLocalDate())
                .thenComparing(item -> services.get(item.get(0).service), query.services()).thenComparing(item -> item.get(0).start));
        return list;
    }

    /** The counts Filter reads: the total first, then one per category when "category" is asked for. */
    private JSONArray counts(Req request, List<Set<Integer>> rows) {
        JSONArray counts = new JSONArray().put(o("type", "total", "count", rows.size()));
        if (Arrays.asList((request.has("type") ? request.s("type") : "total,category").split(",")).contains("category")) {
            for (int category : categories.keySet()) {
                long count = rows.stream().filter(row -> row.contains(category)).count();
                if (count > 0) {
                    counts.put(o("type", "category", "id", category, "count", count));
                }
            }
        }
        return counts;
    }

    /** The salons a company search finds, with their availability for the query. */
    private List<JSONObject> companies(Req request, Query query) {
        boolean byServices = query.categoryIds != null || query.vip || query.bookmarks || query.productIds != null;
        Map<JSONObject, Double> cheapest = new HashMap<>();
        services.values().stream().filter(service -> query.service(service, true)).forEach(service -> cheapest.merge(company(service), lowest(service), Math::min));
        return salons.values().stream()
                .filter(salon -> query.salon(salon) && (!byServices || cheapest.containsKey(salon))
                        && !(request.flag("exclude_availability_only") && salon.optBoolean("availability_only")))
                .sorted(query.salons(cheapest)).map(salon -> salonJson(salon, query, request.user, 1))
                .filter(json -> (json.optInt("date_check") == 1 || request.flag("include_unavailable"))
                        && (!request.flag("has_availabilities") || json.optInt("availability_count") > 0))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------------------------------------------------
    // Paying

    /** What a cart call buys and what it costs: a slot or an existing booking, products, promotion code and balance. */
    private static final class Order {
        User user;
        Slot slot;
        Booking booking;
        JSONObject service, code;
        final List<JSONObject> items = new ArrayList<>();
        double fromBalance, due;
    }

    private Order order(Req request, User user) throws ApiError {
        Order order = new Order();
        order.user = user;
        boolean vip = isVip(user);
        double subtotal = 0;
        if (request.has("appointment_availability_id")) {
            order.slot = need(slots.get(request.i("appointment_availability_id")), "Appointment time");
            order.service = services.get(order.slot.service);
            if (request.has("service_id") && request.i("service_id") != order.slot.service) {
                throw new ApiError(400, "That time is for another service");
            }
            subtotal = order.slot.price - (vip ? order.service.optDouble("discount_vip", 0) : 0);
        } else {
            order.booking = bookings.get(request.i("booking_id"));
            need(order.booking == null || order.booking.user != user.id ? null : order.booking, "Booking");
        }
        JSONObject salon = company(order.service != null ? order.service : services.get(order.booking.service));
        for (int id : request.ids("product_id") == null ? Collections.<Integer>emptySet() : request.ids("product_id")) {
            order.items.add(need(products.get(id), "Product"));
            subtotal += productPrice(products.get(id), salon, vip);
        }
        double discount = 0;
        if (request.has("voucher_code")) {
            order.code = codes.get(request.s("voucher_code").toUpperCase(Locale.ENGLISH));
            if (order.code == null || !applicable(user, order.code, order.service, subtotal)) {
                throw new ApiError(400, "This promotion code can't be used for this purchase");
            }
            discount = Math.min(order.code.optDouble("discount_dollars"), subtotal);
        }
        order.fromBalance = request.flag("use_balance") ? money(Math.min(user.balance, subtotal - discount)) : 0;
        order.due = money(subtotal - discount - order.fromBalance);
        return order;
    }

    private boolean applicable(User user, JSONObject code, JSONObject service, double amount) {
        JSONArray only = code.optJSONArray("category_ids");
        return code.optLong("expires") > System.currentTimeMillis() && !user.usedCodes.contains(code.optString("voucher_code").toUpperCase(Locale.ENGLISH))
                && !code.optBoolean("redeemed") && amount >= code.optDouble("min_spend", 0)
                && (only == null || service != null && ints(only).contains(service.optInt("category_id")));
    }

    /** Charges what the balance and code leave to pay through billing, with the saved card or the card fields sent. */
    private void charge(Req request, User user, double amount, String item) throws ApiError {
        boolean saved = request.flag("existing_card");
        if (amount <= 0) {
            return;
        } else if (!saved && !request.has("card_number")) {
            throw new ApiError(402, request.flag("use_balance") ? "Your balance doesn't cover this purchase" : "Please enter your card details");
        } else if (saved && user.card == null) {
            throw new ApiError(400, "There is no saved card on your account");
        }
        Map<String, String> card = new TreeMap<>();
        for (String key : new String[] {"name", "number", "cvc", "expiry_month", "expiry_year", "type"}) {
            card.put(key, saved ? user.card.optString(key) : request.s("card_" + key));
        }
        card.put("item", item);
        // No card processor is involved: the Billing object's answer alone decides, and false
        // becomes a 402 "declined" reply.
        if (!billing.charge("card", amount, card)) {
            throw new ApiError(402, "Your payment was declined");
        }
        if (!saved) {
            String digits = request.s("card_number").replaceAll("\\D", "");
            // Kept masked as the app stores a card number: all but the last four digits as dots.
            user.card = o("name", request.s("card_name"), "number", "............" + digits.substring(Math.max(0, digits.length() - 4)),
                    "type", digits.startsWith("4") ? "Visa" : digits.startsWith("5") ? "Mastercard" : "",
                    "expiry_month", request.s("card_expiry_month"), "expiry_year", request.s("card_expiry_year"));
        }
    }

    /** Applies a paid order: debits the balance, spends the code, makes the booking or adds the products to it. */
    private Booking complete(Order order, Req request) {
        User user = order.user;
        boolean vip = isVip(user);
        user.balance = money(user.balance - order.fromBalance);
        String code = order.code == null ? null : order.code.optString("voucher_code").toUpperCase(Locale.ENGLISH);
        if (code != null) {
            user.usedCodes.add(code);
            user.codes.removeIf(code::equalsIgnoreCase);
            put(order.code, "redeemed", order.code.optBoolean("single_use"));
        }
        user.phone = request.has("phone_number") ? request.s("phone_number") : user.phone;
        Booking booking = order.slot == null ? order.booking : book(user, order.service, order.slot.employee, order.slot.start, order.slot.price,
                vip ? order.service.optDouble("discount_vip", 0) : 0, code, request.has("notes") ? request.s("notes") : null);
        JSONObject salon = company(services.get(booking.service));
        for (JSONObject product : order.items) {
            double price = productPrice(product, salon, false);
            booking.products.add(o("id", next(), "price_original", price, "discount_vip", money(price - productPrice(product, salon, vip)),
                    "price_paid", productPrice(product, salon, vip), "product", productJson(product)));
        }
        return booking;
    }

    /** After payment: applies the order, telling its progress and the booking on the buyer's channel. */
    private Booking paid(Order order, Req request, String channel) {
        realtime.publish(channel, "client-progress-purchase", o("steps", 3, "current", 2));
        Booking booking = complete(order, request);
        realtime.publish(channel, "client-progress-purchase", o("steps", 3, "current", 3));
        realtime.publish(channel, "client-end-purchase", o("booking_id", booking.id, "success", true));
        return booking;
    }

    private String item(Order order) {
        return order.slot != null ? order.service.optString("headline") : "products for booking " + order.booking.id;
    }

    private void publishLater(long delayMillis, String channel, String event, JSONObject data) {
        timer.schedule(() -> realtime.publish(channel, event, data), delayMillis, TimeUnit.MILLISECONDS);
    }

    private static String page(String title, String text, String link, String label) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p><p><a id=\"continue\" href=\"" + link + "\">" + label + "</a></p></body></html>";
    }

    // ---------------------------------------------------------------------------------------------------------
    // Routes

    private void routes() {
        on("POST", "/authentication/login", false, request -> {
            User user = userNamed(request.s("api_user"));
            if (user == null || !user.password.equals(request.s("api_password"))) {
                throw new ApiError(401, "The email or password is incorrect");
            }
            return credentials(user, false);
        });
        on("POST", "/authentication/register", false, request -> {
            if (!request.s("username").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError(400, "Please enter a valid email address");
            } else if (request.s("password").length() < 6) {
                throw new ApiError(400, "Your password must be at least 6 characters");
            } else if (!request.has("first_name") || !request.has("last_name")) {
                throw new ApiError(400, "Please enter your name");
            } else if (userNamed(request.s("username")) != null) {
                throw new ApiError(400, "An account with this email already exists");
            }
            return credentials(signUp(request.s("username"), request.s("password"), request.s("first_name"), request.s("last_name"), request.i("region_id")), true);
        });
        on("POST", "/authentication/facebook", false, request -> {
            // Facebook is never asked: a token counts only if registerFacebookToken or a seeded
            // user's facebook_tokens put it in this map, whereas Facebook itself would judge a
            // real token.
            String[] account = facebook.get(request.s("token"));
            if (account == null) {
                throw new ApiError(401, "Facebook sign-in failed");
            }
            User user = userNamed(account[0]);
            return user != null ? credentials(user, false) : credentials(signUp(account[0], new BigInteger(64, random).toString(36), account[1], account[2], 0), true);
        });
        // Nothing is emailed here: the reply only says so when an account has that address.
        on("POST", "/authentication/forgot-password", false, request -> userNamed(request.s("email")) == null
                ? o("success", false, "message", "We couldn't find an account for " + request.s("email"))
                : o("success", true, "message", "We've emailed you a link to reset your password"));

        on("GET", "/region/all", false, request -> array(regions.values().stream()
                .filter(region -> region.optInt("country_id") == 1 || request.flag("include_australia")).map(region -> {
                    JSONObject json = regionJson(region);
                    put(json, "timezone", region.optString("timezone"), "districts", region.optJSONArray("districts"));
                    return json;
                }).collect(Collectors.toList())));
        on("GET", "/district/all", false, request -> array(districts.values().stream().map(this::districtJson).collect(Collectors.toList())));
        on("GET", "/category/all", false, request -> o("revision", seed.optInt("revision"), "categories", seed.optJSONArray("categories"),
                "groups", seed.optJSONArray("groups")));
        on("GET", "/category/groups", false, request -> seed.optJSONArray("groups"));
        on("GET", "/category/revision", false, request -> o("revision", seed.optInt("revision")));
        on("GET", "/support/status", false, request -> {
            JSONObject support = copy(seed.optJSONObject("support"));
            put(support, "hours", hoursJson(support.optString("hours")), "version", seed.optJSONObject("version"));
            return support;
        });
        on("GET", "/support/version", false, request -> o("version", seed.optJSONObject("version")));
        on("GET", "/content/terms-and-conditions", false, request -> o("content", seed.optString("terms")));
        on("GET", "/content/privacy-policy", false, request -> o("content", seed.optString("privacy_policy")));
        on("GET", "/content/faq", false, request -> seed.optJSONArray("faq"));
        on("POST", "/support/pusher/auth", false, request -> {
            String apiUser = request.exchange.getRequestHeaders().getFirst("api_user");
            User user = apiUser == null ? null : userNamed(apiUser);
            Matcher own = OWN_CHANNEL.matcher(request.s("channel_name"));
            if (user == null || !own.matches() || Integer.parseInt(own.group(1)) != user.id || !request.has("socket_id")) {
                throw new ApiError(403, "Forbidden");
            }
            return o("auth", realtime.auth(request.s("socket_id"), request.s("channel_name")));
        });

        on("GET", "/profile/get", true, request -> profileJson(request.user));
        on("POST", "/profile/set", true, request -> {
            User user = request.user;
            if (request.has("username") && !request.s("username").equalsIgnoreCase(user.username) && userNamed(request.s("username")) != null) {
                throw new ApiError(400, "An account with this email already exists");
            } else if (request.has("region_id") && !regions.containsKey(request.i("region_id"))) {
                throw new ApiError(400, "Unknown region");
            }
            user.username = request.has("username") ? request.s("username") : user.username;
            user.regionId = request.has("region_id") ? request.i("region_id") : user.regionId;
            user.password = request.has("password") ? request.s("password") : user.password;
            user.firstName = request.has("first_name") ? request.s("first_name") : user.firstName;
            user.lastName = request.has("last_name") ? request.s("last_name") : user.lastName;
            user.phone = request.has("phone_number") ? request.s("phone_number") : user.phone;
            JSONObject json = profileJson(user);
            put(json, "success", true);
            return json;
        });
        on("GET", "/profile/bookmark/all", true, request -> {
            JSONArray list = new JSONArray();
            request.user.bookmarks.forEach((id, when) -> list.put(o("type_id", 0, "timestamp", when, "service", serviceJson(services.get(id), request.user, true, false))));
            Set<Integer> rebook = new HashSet<>();
            bookingsOf(request.user).stream().filter(this::past).sorted(Comparator.comparing((Booking booking) -> booking.time).reversed())
                    .filter(booking -> rebook.add(booking.service)).forEach(booking -> list.put(o("type_id", 1, "timestamp", booking.time.toInstant().toEpochMilli(),
                            "service", serviceJson(services.get(booking.service), request.user, true, false))));
            return list;
        });
        on("POST", "/profile/bookmark/save", true, request -> {
            request.user.bookmarks.putIfAbsent(need(services.get(request.i("service_id")), "Service").optInt("id"), System.currentTimeMillis());
            return o("success", true);
        });
        on("POST", "/profile/bookmark/delete", true, request -> o("success", request.user.bookmarks.remove(request.i("service_id")) != null));
        on("GET", "/profile/promotion-code/validate", true, request -> {
            JSONObject code = codes.get(request.s("voucher_code").toUpperCase(Locale.ENGLISH));
            Slot slot = slots.get(request.i("appointment_availability_id"));
            Booking booking = bookings.get(request.i("appointment_response_id"));
            JSONObject service = slot != null ? services.get(slot.service) : booking != null ? services.get(booking.service) : null;
            double amount = slot != null ? slot.price : booking != null ? booking.price : Double.MAX_VALUE;
            boolean forPurchase = request.has("appointment_availability_id") || request.has("appointment_response_id");
            boolean valid = code != null && (forPurchase ? service != null && (!request.has("service_id") || request.i("service_id") == service.optInt("id"))
                    && applicable(request.user, code, service, amount) : applicable(request.user, code, null, amount) || code.has("category_ids"));
            // A known code comes with its voucher's fields, which the app's lookup reads.
            JSONObject answer = code == null ? new JSONObject() : voucherJson(code, valid);
            put(answer, "valid", valid);
            return answer;
        });
        on("POST", "/profile/promotion-code/save", true, request -> {
            JSONObject code = codes.get(request.s("voucher_code").toUpperCase(Locale.ENGLISH));
            User user = request.user;
            if (code == null || code.optLong("expires") < System.currentTimeMillis() || code.optBoolean("redeemed")) {
                throw new ApiError(400, "That promotion code isn't valid");
            } else if (user.codes.stream().anyMatch(code.optString("voucher_code")::equalsIgnoreCase)
                    || user.usedCodes.contains(code.optString("voucher_code").toUpperCase(Locale.ENGLISH))) {
                throw new ApiError(400, "You have already added this promotion code");
            }
            user.codes.add(code.optString("voucher_code"));
            JSONObject json = voucherJson(code, true);
            put(json, "success", true);
            return json;
        });
        on("GET", "/cart/promotion-codes", true, request -> {
            Slot slot = slots.get(request.i("appointment_availability_id"));
            Booking booking = bookings.get(request.i("appointment_response_id"));
            booking = booking != null && booking.user == request.user.id ? booking : null;
            JSONObject service = slot != null ? services.get(slot.service) : booking != null ? services.get(booking.service) : null;
            double amount = slot != null ? slot.price - (isVip(request.user) ? service.optDouble("discount_vip", 0) : 0) : booking != null ? booking.price : 0;
            JSONArray list = new JSONArray();
            for (JSONObject code : request.user.codes.stream().map(name -> codes.get(name.toUpperCase(Locale.ENGLISH))).collect(Collectors.toList())) {
                boolean applicable = service != null && applicable(request.user, code, service, amount);
                if (applicable || request.flag("include_inapplicable")) {
                    list.put(voucherJson(code, applicable));
                }
            }
            return list;
        });
        on("GET", "/filter/get", true, request -> need(byId("filters", request.i("id")), "Filter"));
        on("POST", "/user/invite/confirm", true, request -> {
            User inviter = users.get(request.i("inviter_id"));
            User user = request.user;
            need(inviter == user ? null : inviter, "Inviter");
            if (user.referredBy != 0) {
                throw new ApiError(400, "Your account is already linked to an invite");
            }
            user.referredBy = inviter.id;
            credit(inviter, seed.optDouble("referral_credit"), "Invite: " + user.firstName, 0, 90);
            credit(user, seed.optDouble("referral_credit"), "Invited by " + inviter.firstName, 0, 90);
            return o("success", true);
        });

        on("GET", "/district/search", true, request -> {
            Map<Integer, Long> counts = companies(request, new Query(request)).stream()
                    .collect(Collectors.groupingBy(salon -> salon.optJSONObject("district").optInt("id"), TreeMap::new, Collectors.counting()));
            return array(counts.entrySet().stream().map(count -> {
                JSONObject json = districtJson(districts.get(count.getKey()));
                put(json, "total_companies", count.getValue());
                return json;
            }).collect(Collectors.toList()));
        });
        on("GET", "/company/search", true, request -> array(companies(request, new Query(request))));
        on("GET", "/company/count", true, request -> counts(request, companies(request, new Query(request)).stream()
                .map(salon -> categoriesOf(salons.get(salon.optInt("id")))).collect(Collectors.toList())));
        on("GET", "/company/get", true, request -> salonJson(need(salons.get(request.i("id")), "Salon"), null, request.user, 2));
        on("GET", "/company/perks", true, request -> need(salons.get(request.i("id")), "Salon").optJSONArray("perks"));
        on("POST", "/company/suggestion", true, request -> {
            if (!request.has("suggestion")) {
                throw new ApiError(400, "Please enter the salon's name");
            }
            suggestions.add(o("user_id", request.user.id, "region_id", request.i("region_id"), "category_id", request.i("category_id"), "name", request.s("suggestion")));
            return o("success", true);
        });

        on("GET", "/service/popular", true, request -> array(servicesOf(need(salons.get(request.i("company_id")), "Salon")).stream()
                .filter(service -> service.optBoolean("popular")).map(service -> serviceJson(service, request.user, true, false)).collect(Collectors.toList())));
        on("GET", "/service/search", true, request -> {
            Query query = new Query(request);
            return array(services.values().stream().filter(service -> query.service(service, true)).sorted(query.services())
                    .map(service -> serviceJson(service, request.user, true, false)).collect(Collectors.toList()));
        });
        on("GET", "/service/count", true, request -> {
            Query query = new Query(request);
            return counts(request, services.values().stream().filter(service -> query.service(service, true))
                    .map(service -> Collections.singleton(service.optInt("category_id"))).collect(Collectors.toList()));
        });
        on("GET", "/user/service/get", true, request -> {
            JSONObject service = need(services.get(request.i("id")), "Service");
            JSONObject json = serviceJson(service, request.user, false, true);
            put(json, "company", salonJson(company(service), null, request.user, 1));
            return json;
        });
        on("GET", "/service/availability/get", true, request -> {
            JSONObject service = need(services.get(request.i("id")), "Service");
            String day = request.has("date") ? request.s("date") : LocalDate.now(zone(company(service))).toString();
            int employee = request.i("employee_id");
            return array(openSlots(slot -> slot.service == service.optInt("id") && slot.start.toLocalDate().toString().equals(day)
                    && (employee == 0 || slot.employee == employee)).stream().map(slot -> slotJson(slot, employee != 0)).collect(Collectors.toList()));
        });

        on("GET", "/product/get", true, request -> productJson(need(products.get(request.i("id")), "Product")));
        on("GET", "/product/all", true, request -> array(products.values().stream().map(this::productJson).collect(Collectors.toList())));
        on("GET", "/employee/get", true, request -> stylistJson(need(employees.get(request.i("id")), "Stylist"), true));
        on("GET", "/employee/all", true, request -> {
            List<JSONObject> staff = employees.values().stream()
                    .filter(employee -> request.i("region_id") == 0 || region(salons.get(employee.optInt("company_id"))).optInt("id") == request.i("region_id"))
                    .collect(Collectors.toList());
            return o("employees", array(staff.stream().map(employee -> stylistJson(employee, true)).collect(Collectors.toList())),
                    "talents", array(staff.stream().flatMap(employee -> ints(employee.optJSONArray("talents")).stream()).distinct().sorted()
                            .map(talents::get).collect(Collectors.toList())));
        });
        on("GET", "/article/all", true, request -> array(articles.values().stream().map(article -> articleJson(article, request.user, true)).collect(Collectors.toList())));
        on("GET", "/article/search", true, request -> array(articles.values().stream().filter(article -> article.optInt("type_id") == request.i("type_id"))
                .map(article -> articleJson(article, request.user, true)).collect(Collectors.toList())));
        on("GET", "/article/get", true, request -> articleJson(need(articles.get(request.i("id")), "Article"), request.user, true));

        on("GET", "/inventory/search", true, request -> {
            Query query = new Query(request);
            List<List<Slot>> items = inventory(query);
            int offset = Math.min(request.i("offset"), items.size());
            int end = request.has("limit") ? Math.min(items.size(), offset + request.i("limit")) : items.size();
            return o("count", items.size(), "offset", offset, "inventory", array(items.subList(offset, end).stream().map(item -> {
                JSONObject service = serviceJson(services.get(item.get(0).service), request.user, true, false);
                put(service, "date", item.get(0).start.toLocalDate().toString(),
                        "availabilities", array(item.stream().map(slot -> slotJson(slot, query.employeeIds != null)).collect(Collectors.toList())));
                return service;
            }).collect(Collectors.toList())));
        });
        on("GET", "/inventory/count", true, request -> counts(request, inventory(new Query(request)).stream()
                .map(item -> Collections.singleton(services.get(item.get(0).service).optInt("category_id"))).collect(Collectors.toList())));
        on("GET", "/inventory/companies", true, request -> {
            Query query = new Query(request);
            return array(inventory(query).stream().map(item -> company(services.get(item.get(0).service))).distinct()
                    .map(salon -> salonJson(salon, query, request.user, 1)).collect(Collectors.toList()));
        });
        on("POST", "/inventory/scrape", true, request -> scrape(request, false));
        on("POST", "/inventory/next", true, request -> scrape(request, true));

        on("GET", "/user/booking/all", true, request -> bookingList(request.user, false));
        on("GET", "/user/booking/history", true, request -> bookingList(request.user, true));
        on("GET", "/user/booking/get", true, request -> {
            Booking booking = bookings.get(request.i("id"));
            return bookingJson(need(booking != null && booking.user == request.user.id ? booking : null, "Booking"));
        });
        on("GET", "/user/pending", true, this::pending);
        on("POST", "/review/create", true, request -> {
            Booking booking = bookings.get(request.i("id"));
            need(booking != null && booking.user == request.user.id ? booking : null, "Booking");
            if (booking.review != null) {
                throw new ApiError(400, "You have already reviewed this booking");
            } else if (!past(booking)) {
                throw new ApiError(400, "You can review this booking after your appointment");
            } else if (request.d("rating", 0) < 1 || request.d("rating", 0) > 5) {
                throw new ApiError(400, "Please choose a rating from 1 to 5");
            }
            booking.review = review(request.user, booking, request.d("rating", 0), request.s("comment"));
            return o("id", booking.review.optInt("id"), "success", true);
        });
        on("GET", "/review/search", true, request -> array(reviewsOf(request.i("company_id"), request.flag("has_comment")).stream()
                .map(this::reviewJson).collect(Collectors.toList())));

        on("POST", "/support/device", true, request -> {
            request.user.device = o("manufacturer", request.s("device_manufacturer"), "model", request.s("device_model"), "os", request.s("device_os"),
                    "os_version", request.s("device_os_version"), "token", request.s("device_token"), "app_version", request.s("device_app_version"));
            return o("success", true);
        });
        on("POST", "/support/location", true, request -> {
            Query here = new Query(request);
            if (here.latitude == null || here.longitude == null) {
                throw new ApiError(400, "Location required");
            }
            return regionJson(regions.values().stream().min(Comparator.comparingDouble(here::distance)).get());
        });
        on("GET", "/support/maps/distance", true, request -> {
            // Unlike Google's Distance Matrix API, which takes several places or addresses
            // separated by '|', only one "lat,lng" pair is read each way; any other shape gets
            // INVALID_REQUEST, and a pair that is not numeric fails in parseDouble and answers
            // 500.
            String[] from = request.s("origins").split(",");
            String[] to = request.s("destinations").split(",");
            if (from.length != 2 || to.length != 2) {
                return o("status", "INVALID_REQUEST", "rows", new JSONArray());
            }
            // Google measures along roads; here the distance is the great-circle one from
            // distanceKm.
            double km = distanceKm(Double.parseDouble(from[0]), Double.parseDouble(from[1]), Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            // Google times a road route; here the time is the straight-line distance at 35 km/h
            // plus two minutes, and traffic adds a fifth: 10 km gives 1028 + 120 = 1148 s, "19
            // mins", and 1377 s, "22 mins", in traffic.
            int seconds = (int) (km / 35 * 3600) + 120;
            JSONObject element = o("status", "OK", "distance", o("text", String.format(Locale.US, "%.1f km", km), "value", (int) (km * 1000)),
                    "duration", o("text", seconds / 60 + " mins", "value", seconds), "duration_in_traffic", o("text", seconds * 6 / 5 / 60 + " mins", "value", seconds * 6 / 5));
            return o("status", "OK", "origin_addresses", new JSONArray().put(request.s("origins")), "destination_addresses",
                    new JSONArray().put(request.s("destinations")), "rows", new JSONArray().put(o("elements", new JSONArray().put(element))));
        });
        on("GET", "/news", true, request -> {
            JSONObject item = copy(need(byId("news", request.i("id")), "Message"));
            put(item, "created_at", stamp(System.currentTimeMillis() + item.optInt("days") * DAY, HOME));
            return item;
        });

        on("POST", "/profile/assignment/accept", true, request -> {
            JSONObject assignment = assignment(request);
            put(assignment, "status", request.flag("accept") ? "accepted" : "declined", "comment", request.s("comment"));
            return o("success", true, "status", assignment.optString("status"));
        });
        on("POST", "/profile/assignment/complete", true, request -> {
            JSONObject assignment = assignment(request);
            if (!assignment.optString("status").equals("accepted")) {
                throw new ApiError(400, "Accept the assignment first");
            }
            put(assignment, "status", "completed", "answers", new JSONObject(request.params));
            return o("success", true);
        });
        on("POST", "/profile/assignment/image", true, request -> {
            JSONObject assignment = assignment(request);
            if (!request.has("data")) {
                throw new ApiError(400, "No image data");
            }
            JSONArray images = assignment.has("images") ? assignment.optJSONArray("images") : new JSONArray();
            put(assignment, "images", images.put(o("key", request.s("key"), "filename", request.s("filename"), "type", request.s("type"),
                    "bytes", request.s("data").length() * 3 / 4)));
            return o("success", true, "count", images.length());
        });

        on("POST", "/cart/purchase", true, this::purchase);
        on("GET", "/cart/oxipay/start", true, this::oxipayStart);
        on("POST", "/cart/oxipay/confirm", true, this::oxipayConfirm);
        // Oxipay hosts its own return pages; here both are local HTML pages whose Close link is
        // the server's own address.
        on("GET", "/cart/oxipay/complete", false, request -> page("Oxipay", oxipay.containsKey(request.s("x_reference"))
                ? "This payment is still open." : "This payment is finished.", url, "Close"));
        on("GET", "/cart/oxipay/cancel", false, request -> {
            oxipay.remove(request.s("x_reference"));
            return page("Oxipay", "The payment was cancelled.", url, "Close");
        });
    }

    /** A new account, with the sign-up incentive the support status promises as credit. */
    private User signUp(String email, String password, String firstName, String lastName, int regionId) {
        User user = newUser(email, password, firstName, lastName, regionId, 0);
        users.put(user.id, user);
        int incentive = seed.optJSONObject("support").optJSONObject("signup").optInt("incentive");
        if (incentive > 0) {
            credit(user, incentive, "Sign-up credit", 0, 90);
        }
        return user;
    }

    private JSONObject assignment(Req request) throws ApiError {
        return need(request.user.assignments.stream().filter(assignment -> assignment.optInt("id") == request.i("id")).findFirst().orElse(null), "Assignment");
    }

    private JSONArray bookingList(User user, boolean history) {
        Comparator<Booking> byTime = Comparator.comparing(booking -> booking.time);
        return array(bookingsOf(user).stream().filter(booking -> past(booking) == history).sorted(history ? byTime.reversed() : byTime)
                .map(this::bookingJson).collect(Collectors.toList()));
    }

    /** The home card: a booking due within two days, else a recent booking to review, else credit, else the user's categories. */
    private Object pending(Req request) {
        User user = request.user;
        List<String> modules = Arrays.asList((request.has("modules") ? request.s("modules") : "default,booking,review,advertisement").split(","));
        List<Booking> mine = bookingsOf(user);
        mine.sort(Comparator.comparing(booking -> booking.time));
        long now = System.currentTimeMillis();
        for (Booking booking : mine) {
            long until = booking.time.toInstant().toEpochMilli() - now;
            if (modules.contains("booking") && until > 0 && until < 2 * DAY) {
                return o("module", o("type", "booking", "booking", bookingJson(booking)));
            }
        }
        Collections.reverse(mine);
        for (Booking booking : mine) {
            if (modules.contains("review") && past(booking) && booking.review == null && booking.time.toInstant().toEpochMilli() > now - 30 * DAY) {
                return o("module", o("type", "review", "booking", bookingJson(booking)));
            }
        }
        if (modules.contains("advertisement") && user.balance > 0) {
            return o("module", o("type", "advertisement", "balance", user.balance, "debits", array(user.credits),
                    "advertisements", seed.optJSONArray("advertisements")));
        }
        return o("module", o("type", "default", "categories", profileJson(user).optJSONArray("top_categories")));
    }

    /** A live availability check, told on the scrape-&lt;token&gt; channel: start (or next, for the next available day), results, complete. */
    private Object scrape(Req request, boolean nextAvailable) throws ApiError {
        JSONObject service = need(services.get(request.i("service_id")), "Service");
        if (!request.has("token")) {
            throw new ApiError(400, "No token");
        }
        int id = next();
        int employee = request.i("employee_id");
        LocalDate day = request.has("start_date") ? LocalDate.parse(request.s("start_date")) : LocalDate.now(zone(company(service)));
        List<Slot> found = new ArrayList<>();
        // Nothing outside the server is checked: the result is the generated open slots for the
        // start day, or for next the first of the following 14 days that has any, and the events
        // go out at fixed delays of 300, 600 and 900 ms.
        for (int d = nextAvailable ? 1 : 0; d < (nextAvailable ? 15 : 1) && found.isEmpty(); d++) {
            LocalDate date = day.plusDays(d);
            found = openSlots(slot -> slot.service == service.optInt("id") && slot.start.toLocalDate().equals(date) && (employee == 0 || slot.employee == employee));
        }
        String channel = "scrape-" + request.s("token");
        // Told after the reply, so that the app knows the scrape's id by then.
        publishLater(300, channel, "client-scrape-event", nextAvailable ? o("as_id", id, "type", "next", "success", !found.isEmpty(),
                "date", found.isEmpty() ? null : found.get(0).start.toLocalDate().toString()) : o("as_id", id, "type", "start"));
        if (!found.isEmpty()) {
            publishLater(600, channel, "client-scrape-event", o("as_id", id, "type", "result",
                    "res", array(found.stream().map(slot -> slotJson(slot, employee != 0)).collect(Collectors.toList()))));
        }
        publishLater(900, channel, "client-scrape-event", o("as_id", id, "type", "complete", "has_aa", !found.isEmpty(), "success", true));
        return o("id", id);
    }

    /** Cart purchase: a slot booking, products for a booking, or a gift voucher; paid by balance, code and billing. */
    private Object purchase(Req request) throws Exception {
        User user = request.user;
        if (request.flag("gift")) {
            return gift(request, user);
        }
        Order order = order(request, user);
        if (order.slot != null && !open(order.slot)) {
            return o("id", 0, "success", false, "message", "Sorry, someone has just booked this time", "alternatives", array(openSlots(slot -> slot.service
                    == order.slot.service).stream().limit(3).map(slot -> slotJson(slot, false)).collect(Collectors.toList())));
        }
        String channel = "private-chat-" + user.id;
        realtime.publish(channel, "client-begin-purchase", o("amount", order.due));
        realtime.publish(channel, "client-progress-purchase", o("steps", 3, "current", 1));
        try {
            charge(request, user, order.due, item(order));
        } catch (ApiError e) {
            realtime.publish(channel, "client-end-purchase", o("booking_id", 0, "success", false, "message", e.getMessage()));
            throw e;
        }
        JSONObject json = bookingJson(paid(order, request, channel));
        put(json, "success", true, "charged", order.due, "from_balance", order.fromBalance);
        return json;
    }

    /** A gift voucher: paid like a purchase, it becomes a single-use promotion code the recipient can add. */
    private Object gift(Req request, User user) throws ApiError {
        double amount = money(request.d("amount", 0));
        boolean byEmail = request.s("delivery_method").equals("email");
        if (amount <= 0) {
            throw new ApiError(400, "Please enter the gift amount");
        } else if (byEmail ? !request.s("recipient_email").contains("@") : !request.s("delivery_method").equals("post") || !request.has("recipient_street_address")) {
            throw new ApiError(400, "Please enter where the gift should go");
        }
        double fromBalance = request.flag("use_balance") ? Math.min(user.balance, amount) : 0;
        // A voucher sent by post costs the flat postage the app adds to its total.
        charge(request, user, money(amount - fromBalance + (byEmail ? 0 : 5.00)), "gift voucher");
        user.balance = money(user.balance - fromBalance);
        // Nothing is emailed or posted, whatever delivery method is chosen: the voucher is only
        // kept as a promotion code and a gifts record.
        String code = "GIFT" + new BigInteger(30, random).toString(36).toUpperCase(Locale.ENGLISH);
        JSONObject voucher = o("id", next(), "voucher_code", code, "name", "Gift voucher", "discount_dollars", amount, "single_use", true,
                "description", "A gift from " + request.s("sender_name") + (request.has("message") ? ": " + request.s("message") : ""),
                "currency_id", currencyOf(regions.get(user.regionId)).optInt("id"), "expires", System.currentTimeMillis() + 365 * DAY);
        codes.put(code, voucher);
        gifts.add(o("id", voucher.optInt("id"), "voucher_code", code, "buyer_id", user.id, "delivery_method", request.s("delivery_method"),
                "recipient_name", request.s("recipient_name"), "recipient_email", request.s("recipient_email"), "delivery_date", request.s("delivery_date")));
        return o("id", voucher.optInt("id"), "voucher_code", code, "success", true);
    }

    /** Oxipay, step one: prices the cart, and for a slot tells the salon's confirmation on the buyer's channel. */
    private Object oxipayStart(Req request) throws Exception {
        User user = request.user;
        Order order = order(request, user);
        String reference = "OXI" + new BigInteger(60, random).toString(36).toUpperCase(Locale.ENGLISH);
        JSONObject pending = new JSONObject(request.params);
        put(pending, "user_id", user.id);
        oxipay.put(reference, pending);
        if (order.slot != null) {
            String channel = "private-chat-" + user.id;
            publishLater(300, channel, "client-begin-confirm", o("x_reference", reference));
            publishLater(600, channel, "client-progress-confirm", o("steps", 2, "current", 1));
            publishLater(900, channel, "client-progress-confirm", o("steps", 2, "current", 2));
            timer.schedule(() -> {
                boolean available;
                synchronized (ApiServer.this) {
                    available = open(order.slot);
                }
                realtime.publish(channel, "client-end-confirm", o("available", available, "oxipay", reference));
            }, 1200, TimeUnit.MILLISECONDS);
        }
        return o("x_reference", reference, "amount", order.due, "cart_id", request.s("cart_id"));
    }

    /** Oxipay, step two: the payment page. Billing decides; the page tells the outcome and the purchase events follow. */
    private Object oxipayConfirm(Req request) throws Exception {
        String reference = request.s("x_reference");
        JSONObject pending = oxipay.get(reference);
        User user = request.user;
        need(pending != null && pending.optInt("user_id") == user.id ? pending : null, "Payment");
        // The cart is priced again as it was started, with the balance and codes as they are now.
        request.params.clear();
        for (Iterator<String> it = pending.keys(); it.hasNext(); ) {
            String key = it.next();
            request.params.put(key, pending.optString(key));
        }
        Order order = order(request, user);
        String channel = "private-chat-" + user.id;
        String back = url + "/version/9/cart/oxipay/";
        if (order.slot != null && !open(order.slot)) {
            oxipay.remove(reference);
            realtime.publish(channel, "client-end-purchase", o("booking_id", 0, "success", false, "message", "That time is no longer available"));
            return o("html", page("Oxipay", "That time is no longer available.", back + "cancel?x_reference=" + reference, "Back"), "approved", false);
        }
        realtime.publish(channel, "client-begin-purchase", o("amount", order.due, "x_reference", reference));
        realtime.publish(channel, "client-progress-purchase", o("steps", 3, "current", 1));
        Map<String, String> details = new TreeMap<>();
        details.put("x_reference", reference);
        details.put("phone_number", request.has("phone_number") ? request.s("phone_number") : user.phone);
        details.put("item", item(order));
        // Billing is charged the whole amount due once under the "oxipay" method, and no
        // instalments are taken; the page's line only divides by four, so 100.00 reads "Paid
        // $100.00 in 4 payments of $25.00". A zero amount skips billing.
        if (order.due > 0 && !billing.charge("oxipay", order.due, details)) {
            realtime.publish(channel, "client-end-purchase", o("booking_id", 0, "success", false, "message", "Oxipay declined the payment"));
            return o("html", page("Oxipay", "Your Oxipay payment was declined.", back + "cancel?x_reference=" + reference, "Back to checkout"),
                    "approved", false, "x_reference", reference);
        }
        oxipay.remove(reference);
        Booking booking = paid(order, request, channel);
        return o("html", page("Oxipay", String.format(Locale.US, "Paid $%.2f in 4 payments of $%.2f.", order.due, order.due / 4),
                back + "complete?x_reference=" + reference, "Return to Beldavex"), "approved", true, "x_reference", reference, "booking_id", booking.id);
    }
}
