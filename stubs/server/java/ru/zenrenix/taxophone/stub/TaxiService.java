// Stand-in for the taxi service's backend (and geocoders), written from the app's callers: sessions, orders, crews, tariffs and history.
package ru.zenrenix.taxophone.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import ru.zenrenix.taxophone.stub.BackendStub.Reply;
import ru.zenrenix.taxophone.stub.BackendStub.Req;

import static ru.zenrenix.taxophone.stub.BackendStub.obj;

final class TaxiService {
    private static final Set<String> CLIENT_ENDPOINTS = Set.of("get_my_orders", "get_server_time", "get_crew_groups", "get_requirements",
            "get_options", "get_taxi_info", "get_client_info", "get_group");
    private static final Set<String> ORDER_ENDPOINTS = Set.of("set_crew", "update_order", "cancel_order", "client_is_coming",
            "connect_client_and_driver", "get_order_state", "feed_back", "set_order_payment_details");
    private static final Set<String> SESSION_ENDPOINTS = Set.of("check_auth", "get_client_info", "create_order", "calc_order_cost",
            "get_my_orders", "get_orders_history", "delete_order_from_history", "set_crew", "update_order", "cancel_order", "client_is_coming",
            "connect_client_and_driver", "get_order_state", "feed_back", "set_order_payment_details", "check_code", "add_bank_card",
            "delete_bank_card");
    private static final List<String> PAY_METHODS = List.of("cash", "card", "cashless", "cashless_n_cash");
    private static final List<String> PAY_NAMES = List.of("Наличные", "Банковская карта", "Безналичный расчёт", "Безналичный расчёт и наличные");
    private static final Set<String> BANK_ACTIONS = Set.of("create", "authorize", "confirm_token", "status", "confirm_amount", "pay", "hold");
    private static final List<String> STATES = List.of("new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned",
            "crew_at_place", "client_inside", "calc_completed", "pay_type_defined", "finished", "aborted");
    private static final Set<String> CANCELLABLE = Set.of("new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned", "crew_at_place");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final int BAD_REQUEST = 1, NOT_FOUND = 2, WRONG_STATE = 3, TOO_MANY_ORDERS = 8, WRONG_CODE = 101, CODE_EXPIRED = 102,
            PHONE_REFUSED = 103, CREW_BUSY = 106, TIME_IN_PAST = 112, SESSION_EXPIRED = 117, NO_PHOTO = 119, PAYMENT_DECLINED = 120;

    private static final class User {
        final String phone, referralCode;
        final int clientId;
        final Map<Integer, String> favourites = new HashMap<>();
        final JsonArray cards = new JsonArray();
        String firstName = "", lastName = "", password, code;
        long codeTime;
        int attempts;
        double bonus;

        User(String phone, int clientId) {
            this.phone = phone;
            this.clientId = clientId;
            referralCode = String.format("DG%04d", clientId);
        }
    }

    private static final class Crew {
        final JsonObject info;
        final int id, group;
        final Set<Long> requirements = new HashSet<>();
        final LinkedList<double[]> track = new LinkedList<>();
        double lat, lon, ratingSum;
        int ratingCount;
        Order order;

        Crew(JsonObject info) {
            this.info = info;
            id = info.get("crew_id").getAsInt();
            group = info.get("crew_group_id").getAsInt();
            lat = info.get("lat").getAsDouble();
            lon = info.get("lon").getAsDouble();
            ratingCount = info.get("rating_count").getAsInt();
            ratingSum = info.get("rating").getAsDouble() * ratingCount;
            info.getAsJsonArray("requirements").forEach(e -> requirements.add(e.getAsLong()));
        }
    }

    private record Stop(String address, double lat, double lon) {
        boolean located() {
            return lat != 0 && lon != 0;
        }
    }

    private static final class Order {
        final List<Stop> route = new ArrayList<>();
        final Set<Long> requirements = new LinkedHashSet<>();
        long id;
        User user;
        Crew crew;
        int group, leg, cancelReason, rating;
        String state = "new", method = "cash", comment, flight, phoneToDial, promo, cardId, paymentStatus, cancelComment, feedback, tariffComment;
        String partner;
        Instant created, source, finished;
        boolean preorder, bonus, paid, coming, hidden, increased;
        double cost, traveled, bonusSum, tips;
    }

    final CityMap city;
    private final JsonObject data, options, sim, auth;
    private final ZoneOffset zone;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Integer, Crew> crews = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextOrderId;
    private int nextClientId = 1, nextCardId;

    TaxiService(JsonObject data) {
        this.data = data;
        options = data.getAsJsonObject("options");
        sim = data.getAsJsonObject("sim");
        auth = data.getAsJsonObject("auth");
        city = new CityMap(data.getAsJsonObject("city"));
        zone = ZoneOffset.ofTotalSeconds(city.utcOffset * 60);
        nextOrderId = sim.get("first_order_id").getAsLong();
        for (JsonElement e : data.getAsJsonArray("crews")) {
            Crew c = new Crew(e.getAsJsonObject());
            record(c);
            crews.put(c.id, c);
        }
    }

    Reply handle(String service, Req r) {
        String endpoint = r.endpoint;
        if (r.path.startsWith("/pages/")) return page(r);
        if (service.equals("client") != CLIENT_ENDPOINTS.contains(endpoint)) return notFound(endpoint);
        User u = user(r);
        Order o = u == null ? null : own(u, r.l("order_id"));
        if (u == null && SESSION_ENDPOINTS.contains(endpoint)) return new Reply(200, fail(SESSION_EXPIRED, "no such session, sign in again"));
        if (o == null && ORDER_ENDPOINTS.contains(endpoint)) return new Reply(200, fail(NOT_FOUND, "order not found"));
        if (phone(r) == null && endpoint.matches("(start|finish|fast)_auth")) {
            return new Reply(200, fail(PHONE_REFUSED, "the phone number is not valid"));
        }
        JsonObject reply = switch (endpoint) {
            case "start_auth" -> startAuth(r);
            case "finish_auth" -> finishAuth(r);
            case "fast_auth" -> fastAuth(r);
            case "check_auth" -> checkAuth(r, u);
            case "get_client_info" -> clientInfo(u);
            case "get_options", "options" -> ok(options(r));
            case "get_taxi_info" -> taxiInfo(r);
            case "get_group" -> group();
            case "get_server_time" -> ok(obj("server_time", time(Instant.now())));
            case "get_crew_groups" -> crewGroups();
            case "get_requirements" -> requirements();
            case "get_order_cancel_reasons" -> ok(obj("cancel_reasons", data.getAsJsonArray("cancel_reasons").deepCopy()));
            case "get_news" -> ok(obj("news", data.getAsJsonArray("news").deepCopy(), "version", newsVersion()));
            case "get_news_version" -> ok(obj("version", newsVersion()));
            case "check_code" -> checkCode(r, u);
            case "create_order" -> createOrder(r, u);
            case "calc_order_cost" -> calcOrderCost(r, u, o);
            case "set_crew" -> setCrew(r, o);
            case "update_order" -> updateOrder(r, o);
            case "cancel_order" -> cancelOrder(r, o);
            case "client_is_coming" -> clientIsComing(o);
            case "connect_client_and_driver" -> connect(u, o);
            case "get_order_state" -> orderState(r, o);
            case "get_my_orders" -> myOrders(r, u);
            case "get_orders_history" -> history(u);
            case "delete_order_from_history" -> deleteFromHistory(r, u);
            case "feed_back" -> feedBack(r, u, o);
            case "set_order_payment_details" -> paymentDetails(r, o);
            case "add_bank_card" -> addBankCard(r, u);
            case "delete_bank_card" -> deleteBankCard(r, u);
            case "get_optimal_crews" -> optimalCrews(r, u, o);
            case "get_crews_tracks" -> crewsTracks(r, u);
            case "get_driver_photo", "get_car_photo" -> photo(r, endpoint.equals("get_car_photo"));
            case "get_addresses_like" -> addressesLike(r);
            case "get_addresses_in_radius" -> ok(obj("addresses", city.addressList(city.near(r.d(0, "lat"), r.d(0, "lon"), r.d(300, "radius"),
                    Integer.MAX_VALUE, true, true))));
            default -> null;
        };
        return reply == null ? notFound(endpoint) : new Reply(200, reply);
    }

    /** Test hook target: the bank stand-in reports this order's card payment as paid. */
    synchronized void markPaid(long orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        o.paid = true;
        o.paymentStatus = "paid";
    }

    /** Test hook target: the service ends every session of this client; its auth tokens are no longer accepted. */
    synchronized void endSessions(String phone) {
        User u = users.get(phone.replaceAll("\\D", ""));
        if (u == null) throw new IllegalArgumentException("no client " + phone);
        sessions.values().removeIf(u.phone::equals);
        System.out.println("[auth] sessions of +" + u.phone + " ended");
    }

    /** Test hook target: the bank binds the card that this client entered on its page. */
    synchronized void bindCard(String phone, String number) {
        User u = users.get(phone.replaceAll("\\D", ""));
        if (u == null) throw new IllegalArgumentException("no client " + phone);
        u.cards.add(obj("id", "card-" + (++nextCardId), "title", "**** " + number.substring(number.length() - 4),
                "type", number.startsWith("4") ? "visa" : "mastercard"));
        System.out.println("[bank] card bound for +" + u.phone);
    }

    /** Test hook target: the operator changes one of the service's settings, which gives the customization a new id. */
    synchronized void setOption(String key, Object value) {
        options.add(key, value instanceof Boolean on ? new JsonPrimitive(on) : new JsonPrimitive((Number) value));
        options.addProperty("driver_id", options.get("driver_id").getAsLong() + 1);
    }

    // ---- envelope and helpers

    private static JsonObject ok(JsonObject data) {
        return obj("code", 0, "descr", "OK", "data", data);
    }

    private static JsonObject fail(int code, String descr) {
        return obj("code", code, "descr", descr, "data", new JsonObject());
    }

    private static Reply notFound(String endpoint) {
        return new Reply(404, fail(NOT_FOUND, "unknown endpoint " + endpoint));
    }

    private String time(Instant instant) {
        return LocalDateTime.ofInstant(instant, zone).format(TIME);
    }

    private Instant parseTime(String text) {
        try {
            return text == null || text.isBlank() ? null : LocalDateTime.parse(text.trim(), TIME).toInstant(zone);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Set<Long> ids(JsonArray array) {
        Set<Long> ids = new LinkedHashSet<>();
        for (JsonElement e : array) ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsLong() : e.getAsLong());
        return ids;
    }

    private static JsonObject byId(JsonArray array, String key, long id) {
        for (JsonElement e : array) if (e.getAsJsonObject().get(key).getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject crewGroup(int id) {
        return byId(data.getAsJsonArray("crew_groups"), "id", id);
    }

    private JsonObject requirement(long id) {
        return byId(data.getAsJsonArray("requirements"), "id", id);
    }

    private boolean isAcceleration(long id) {
        JsonObject q = requirement(id);
        return q != null && q.has("is_acceleration") && q.get("is_acceleration").getAsBoolean();
    }

    private JsonObject promo(String code) {
        for (JsonElement e : data.getAsJsonArray("promo_codes")) {
            if (code != null && e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private double simValue(String key) {
        return sim.get(key).getAsDouble();
    }

    private static boolean isActive(Order o) {
        return !o.state.equals("finished") && !o.state.equals("aborted");
    }

    private static boolean card(Order o) {
        return o.method.equals("card");
    }

    // ---- sign-in and sessions

    private static String phone(Req r) {
        for (String key : new String[]{"phone", "login"}) {
            String v = r.s(key);
            if (v == null || !v.matches("\\+?[\\d\\s()\\-]+")) continue;
            String digits = v.replaceAll("\\D", "");
            if (digits.length() >= 10 && digits.length() <= 15) return digits;
        }
        return null;
    }

    /** The session of the auth_token the app stored at sign-in (it sends it as "auth_token"); null when none is live. */
    private User user(Req r) {
        String phone = sessions.get(r.s("auth_token"));
        return phone == null ? null : users.get(phone);
    }

    private User newUser(String phone) {
        User u = new User(phone, nextClientId++);
        u.bonus = simValue("welcome_bonus");
        return u;
    }

    private JsonObject login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.phone);
        return ok(obj("auth_token", token));
    }

    private JsonObject startAuth(Req r) {
        String phone = phone(r);
        User u = users.computeIfAbsent(phone, this::newUser);
        int length = auth.get("code_length").getAsInt();
        u.code = String.format("%0" + length + "d", random.nextInt((int) Math.pow(10, length)));
        u.codeTime = System.currentTimeMillis();
        u.attempts = 0;
        // No SMS leaves the stub. The code is only printed here and kept in u.code for lastCode to
        // read, whereas a real sign-in service delivers it by text message to the phone.
        System.out.println("[sms] to +" + phone + ": your confirmation code is " + u.code);
        return ok(obj("code_length", length));
    }

    /** The last code "sent" to this phone (digits only), as the phone's SMS inbox would show it; null if none. */
    String lastCode(String phone) {
        User u = users.get(phone.replaceAll("\\D", ""));
        return u == null ? null : u.code;
    }

    private JsonObject finishAuth(Req r) {
        String phone = phone(r);
        User u = users.get(phone);
        String code = r.s("code"), password = r.s("password");
        if (code != null && !code.isBlank()) {
            if (u == null || u.code == null || System.currentTimeMillis() - u.codeTime > auth.get("code_ttl_seconds").getAsLong() * 1000) {
                return fail(CODE_EXPIRED, "no valid code was sent to this phone, ask for a new one");
            }
            if (!u.code.equals(code.trim())) {
                if (++u.attempts >= auth.get("max_attempts").getAsInt()) u.code = null;
                return fail(WRONG_CODE, "wrong code");
            }
            u.code = null;
            if (password != null && !password.isEmpty()) u.password = password;
        } else if (u == null || u.password == null || !u.password.equals(password)) {
            return fail(WRONG_CODE, "wrong password");
        }
        return login(u);
    }

    private JsonObject fastAuth(Req r) {
        if (!options.get("use_registration").getAsBoolean()) return fail(PHONE_REFUSED, "sign-up without a code is off");
        String phone = phone(r);
        User u = users.computeIfAbsent(phone, this::newUser);
        String first = r.s("first_name"), last = r.s("last_name");
        if (first != null) u.firstName = first;
        if (last != null) u.lastName = last;
        return login(u);
    }

    private JsonObject checkAuth(Req r, User u) {
        String login = r.s("login");
        if (login != null && login.matches("\\+?[\\d\\s()\\-]+") && !login.replaceAll("\\D", "").equals(u.phone)) {
            return fail(SESSION_EXPIRED, "the session belongs to another phone");
        }
        return ok(new JsonObject());
    }

    private JsonObject clientInfo(User u) {
        JsonArray types = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("client_types")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("client_id", u.clientId);
            t.addProperty("balance", t.get("has_account_balance").getAsBoolean() ? simValue("corporate_balance") : 0);
            t.addProperty("bonus_balance", t.get("has_bonus_balance").getAsBoolean() ? u.bonus : 0);
            types.add(t);
        }
        return ok(obj("client_types", types, "bank_cards", u.cards.deepCopy(), "referral_code", u.referralCode));
    }

    private JsonObject addBankCard(Req r, User u) {
        String number = r.s("card_number");
        // No number asks for the bank's page, where the client enters the card.
        if (number != null && !number.isBlank() && !number.replaceAll("\\s", "").matches("\\d{12,19}")) {
            return fail(BAD_REQUEST, "the card number is not valid");
        }
        System.out.println("[bank] card binding for +" + u.phone + " sent to the bank's page");
        return ok(obj("form_url", pageUrl(r, "add_card")));
    }

    private JsonObject deleteBankCard(Req r, User u) {
        String id = r.s("card_id");
        for (JsonElement card : u.cards) {
            if (card.getAsJsonObject().get("id").getAsString().equals(id)) {
                u.cards.remove(card);
                return ok(new JsonObject());
            }
        }
        return fail(NOT_FOUND, "no such card");
    }

    private static String pageUrl(Req r, String page) {
        return "https://" + r.headers.getFirst("Host") + "/pages/" + page;
    }

    /** The web pages the app opens: the bank's card binding page (it declines) and the tariffs. */
    private Reply page(Req r) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        switch (r.endpoint) {
            case "add_card" -> {
                System.out.println("[bank] card binding declined");
                html.append("<h3>Банк отклонил привязку карты</h3><p>Карта не привязана. Попробуйте другую карту.</p>");
            }
            case "tariffs" -> {
                html.append("<h3>Тарифы</h3><table>");
                for (JsonElement e : data.getAsJsonArray("crew_groups")) {
                    JsonObject g = e.getAsJsonObject();
                    html.append(String.format(Locale.US, "<tr><td>%s</td><td>посадка %.0f ₽, %.0f ₽/км, от %.0f ₽</td></tr>", g.get("name").getAsString(),
                            g.get("boarding").getAsDouble(), g.get("per_km").getAsDouble(), g.get("min_cost").getAsDouble()));
                }
                for (JsonElement e : data.getAsJsonArray("requirements")) {
                    JsonObject q = e.getAsJsonObject();
                    html.append(String.format(Locale.US, "<tr><td>%s</td><td>+%.0f ₽</td></tr>", q.get("name").getAsString(), q.get("price").getAsDouble()));
                }
                html.append("</table>");
            }
            default -> {
                return notFound(r.endpoint);
            }
        }
        return new Reply(200, new JsonPrimitive(html.append("</body></html>").toString()));
    }

    // ---- reference data

    private JsonObject group() {
        JsonArray cities = new JsonArray();
        cities.add(obj("id", city.id, "name", city.name, "title", city.name, "lat", city.lat, "lon", city.lon, "radius", city.radius,
                "vtms", data.getAsJsonArray("vtms").deepCopy()));
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("title", c.get("name"));
            cities.add(c);
        }
        // Each service comes with the id of its current customization (driver_id of get_options).
        cities.forEach(c -> c.getAsJsonObject().getAsJsonArray("vtms")
                .forEach(v -> v.getAsJsonObject().addProperty("driver_id", customizationId(v.getAsJsonObject()))));
        return ok(obj("cities", cities));
    }

    /**
     * The id of a service's current customization: the first city's own, and for a further city's service, whose
     * customization is the first one's, an id of its own that changes with it.
     */
    private long customizationId(JsonObject vtm) {
        return options.get("driver_id").getAsLong() + 1000L * (vtm.get("id").getAsLong() - 1);
    }

    /**
     * The customization of the service the app names by its key (X-TM-Key): a further city's service has the first city's,
     * with its own id (driver_id) and the map centred on its city.
     */
    private JsonObject options(Req r) {
        JsonObject o = options.deepCopy();
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement v : c.getAsJsonArray("vtms")) {
                if (!v.getAsJsonObject().get("api_key").getAsString().equals(r.headers.getFirst("X-TM-Key"))) continue;
                o.addProperty("driver_id", customizationId(v.getAsJsonObject()));
                o.addProperty("map_latitude", c.get("lat").getAsString());
                o.addProperty("map_longitude", c.get("lon").getAsString());
            }
        }
        return o;
    }

    private JsonObject taxiInfo(Req r) {
        JsonObject company = data.getAsJsonObject("company").deepCopy();
        company.addProperty("tariffs_url", pageUrl(r, "tariffs"));
        return ok(company);
    }

    private JsonObject crewGroups() {
        JsonArray groups = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("crew_groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.addProperty("cost", g.get("min_cost").getAsDouble());
            for (String internal : new String[]{"boarding", "per_km", "min_cost"}) g.remove(internal);
            groups.add(g);
        }
        return ok(obj("crew_groups", groups));
    }

    private JsonObject requirements() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("requirements")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("is_acceleration", isAcceleration(q.get("id").getAsLong()));
            q.addProperty("is_hidden", false);
            q.remove("price");
            list.add(q);
        }
        return ok(obj("requirements", list));
    }

    private int newsVersion() {
        int version = 0;
        for (JsonElement e : data.getAsJsonArray("news")) version = Math.max(version, e.getAsJsonObject().get("id").getAsInt());
        return version;
    }

    /** A promo code of the service or another client's referral code. */
    private JsonObject checkCode(Req r, User u) {
        String code = r.s("code");
        if (promo(code) != null) return ok(obj("type", "promo"));
        boolean referral = code != null && users.values().stream().anyMatch(x -> x != u && x.referralCode.equalsIgnoreCase(code.trim()));
        return referral ? ok(obj("type", "referral")) : fail(NOT_FOUND, "unknown code");
    }

    // ---- prices

    private Stop stop(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject a = element.getAsJsonObject();
        String text = a.has("address") && !a.get("address").isJsonNull() ? a.get("address").getAsString() : "";
        double lat = a.has("lat") ? a.get("lat").getAsDouble() : 0, lon = a.has("lon") ? a.get("lon").getAsDouble() : 0;
        if (lat == 0 || lon == 0) {
            CityMap.Hit hit = city.geocode(text);
            if (hit != null) return new Stop(text, hit.lat, hit.lon);
        }
        return text.isBlank() && (lat == 0 || lon == 0) ? null : new Stop(text, lat, lon);
    }

    private List<Stop> route(JsonArray addresses) {
        List<Stop> route = new ArrayList<>();
        for (JsonElement e : addresses) {
            Stop s = stop(e);
            if (s != null) route.add(s);
        }
        return route;
    }

    private double routeKm(List<Stop> route) {
        double meters = 0;
        Stop previous = null;
        for (Stop s : route) {
            if (!s.located()) continue;
            if (previous != null) meters += CityMap.meters(previous.lat(), previous.lon(), s.lat(), s.lon());
            previous = s;
        }
        // The distance is the straight line between located stops times road_factor. A crew moved
        // by step also travels in straight lines, not along the city's roads as real cars do.
        return meters / 1000 * simValue("road_factor");
    }

    private long freeCrews(int group) {
        return crews.values().stream().filter(c -> c.order == null && c.group == group).count();
    }

    /** Tariff of the group over the distance, plus the requirements' prices, with the surge factor and the promo discount. */
    private JsonObject price(int group, double km, Collection<Long> requirementIds, String promoCode, boolean increased) {
        JsonObject g = crewGroup(group);
        double boarding = g.get("boarding").getAsDouble(), perKm = g.get("per_km").getAsDouble();
        double cost = Math.max(g.get("min_cost").getAsDouble(), boarding + perKm * km);
        if (increased) cost *= simValue("surge_factor");
        for (long id : requirementIds) cost += requirement(id).get("price").getAsDouble();
        JsonObject p = promo(promoCode);
        if (p != null) cost *= (100 - p.get("discount_percent").getAsDouble()) / 100;
        String comment = String.format(Locale.US, "%s: посадка %.0f, %.0f за км, %.1f км%s", g.get("name").getAsString(), boarding, perKm, km,
                increased ? String.format(Locale.US, ", повышенный спрос x%.1f", simValue("surge_factor")) : "");
        return obj("cost", (double) Math.round(cost), "tariff_kind", increased ? "increased" : "usual", "tariff_comment", comment);
    }

    private void quote(Order o, double km) {
        JsonObject q = price(o.group, km, o.requirements, o.promo, o.increased);
        o.cost = q.get("cost").getAsDouble();
        o.tariffComment = q.get("tariff_comment").getAsString();
    }

    private JsonObject calcOrderCost(Req r, User u, Order o) {
        List<Stop> route = o != null ? o.route : route(r.a("addresses"));
        int group = o != null ? o.group : (int) r.l("crew_group");
        if (group <= 0) group = data.getAsJsonArray("crew_groups").get(0).getAsJsonObject().get("id").getAsInt();
        Set<Long> requirementIds = o != null ? o.requirements : ids(r.a("requirements"));
        if (route.isEmpty() || !route.get(0).located()) return fail(BAD_REQUEST, "the departure address is not recognized");
        if (crewGroup(group) == null) return fail(BAD_REQUEST, "unknown crew group");
        for (long id : requirementIds) if (requirement(id) == null) return fail(BAD_REQUEST, "unknown requirement " + id);
        return ok(price(group, routeKm(route), requirementIds, o != null ? o.promo : null, o != null ? o.increased : freeCrews(group) == 0));
    }

    // ---- orders

    private Order own(User u, long id) {
        Order o = orders.get(id);
        return o != null && o.user == u ? o : null;
    }

    private boolean fits(Crew c, Order o) {
        return c.group == o.group && !"black".equals(o.user.favourites.get(c.id))
                && o.requirements.stream().allMatch(id -> isAcceleration(id) || c.requirements.contains(id));
    }

    private void take(Order o, Crew c) {
        o.crew = c;
        c.order = o;
        // An order "for now" is due when its crew reaches the address.
        if (!o.preorder) o.source = Instant.now().plusSeconds(eta(km(c, o.route.get(0))) * 60L);
    }

    private void release(Order o) {
        if (o.crew != null && o.crew.order == o) o.crew.order = null;
    }

    private JsonObject createOrder(Req r, User u) {
        Order o = new Order();
        o.user = u;
        o.route.addAll(route(r.a("addresses")));
        if (o.route.isEmpty() || !o.route.get(0).located()) return fail(BAD_REQUEST, "the departure address is not recognized");
        o.group = (int) r.l("crew_group");
        if (o.group <= 0) o.group = data.getAsJsonArray("crew_groups").get(0).getAsJsonObject().get("id").getAsInt();
        if (crewGroup(o.group) == null) return fail(BAD_REQUEST, "unknown crew group");
        o.requirements.addAll(ids(r.a("requirements")));
        for (long id : o.requirements) if (requirement(id) == null) return fail(BAD_REQUEST, "unknown requirement " + id);
        o.created = Instant.now();
        Instant source = parseTime(r.s("source_time"));
        o.preorder = !r.b(true, "source_time_is_now") && source != null;
        o.source = o.preorder ? source : o.created;
        if (o.preorder && o.source.isBefore(o.created.minusSeconds(60))) return fail(TIME_IN_PAST, "the pre-order time has passed");
        long active = orders.values().stream().filter(x -> x.user == u && isActive(x)).count();
        int limit = options.get("use_simultaneous_orders").getAsBoolean() ? Math.max(1, options.get("simultaneous_orders").getAsInt()) : 1;
        if (active >= limit) return fail(TOO_MANY_ORDERS, "the limit of active orders is reached");
        Crew wanted = crews.get((int) r.l("crew_id"));
        if (r.l("crew_id") > 0 && !o.preorder && (wanted == null || wanted.order != null || !fits(wanted, o))) {
            return fail(CREW_BUSY, "the crew is not free");
        }
        o.promo = r.s("promo_code");
        if (o.promo != null && !o.promo.isBlank() && promo(o.promo) == null) return fail(BAD_REQUEST, "unknown promo code");
        JsonObject autoPayment = r.o("auto_payment");
        o.cardId = autoPayment != null && autoPayment.has("card_id") ? autoPayment.get("card_id").getAsString() : null;
        o.method = r.b(false, "client_use_bank_card") || o.cardId != null ? "card" : r.b(false, "cashless") ? "cashless" : "cash";
        o.bonus = r.b(false, "client_use_bonus");
        o.comment = r.s("comment");
        o.flight = r.s("flight_number");
        o.phoneToDial = r.s("phone_to_dial");
        o.partner = r.s("partner_id");
        o.increased = freeCrews(o.group) == 0;
        quote(o, routeKm(o.route));
        o.id = nextOrderId++;
        if (r.l("crew_id") > 0 && !o.preorder) {
            take(o, wanted);
            o.state = "waiting_confirm";
        }
        orders.put(o.id, o);
        System.out.println("[order] " + o.id + " from +" + u.phone + ": " + o.route.stream().map(Stop::address).collect(Collectors.joining(" -> "))
                + ", estimate " + o.cost);
        return ok(obj("order_id", o.id));
    }

    private JsonObject setCrew(Req r, Order o) {
        if (!Set.of("new", "in_queue", "driver_refused").contains(o.state)) return fail(WRONG_STATE, "the order already has a crew");
        if (r.l("crew_id") == 0) return ok(obj("order_id", o.id));
        Crew c = crews.get((int) r.l("crew_id"));
        if (c == null || c.order != null || !fits(c, o)) return fail(CREW_BUSY, "the crew is not free");
        take(o, c);
        o.state = "waiting_confirm";
        return ok(obj("order_id", o.id));
    }

    private JsonObject updateOrder(Req r, Order o) {
        if (!CANCELLABLE.contains(o.state)) return fail(WRONG_STATE, "the order can't be changed now");
        for (JsonElement e : r.a("requirements")) {
            JsonObject q = e.getAsJsonObject();
            long id = q.get("id").getAsLong();
            if (requirement(id) == null) return fail(BAD_REQUEST, "unknown requirement " + id);
            if (q.has("bool_value") && q.get("bool_value").getAsBoolean()) o.requirements.add(id);
            else o.requirements.remove(id);
        }
        quote(o, routeKm(o.route));
        return ok(obj("order_id", o.id, "cost", o.cost));
    }

    private JsonObject cancelOrder(Req r, Order o) {
        if (!CANCELLABLE.contains(o.state)) return fail(WRONG_STATE, "the order can't be cancelled now");
        long reason = r.l("order_cancel_reason_id");
        if (reason > 0 && byId(data.getAsJsonArray("cancel_reasons"), "id", reason) == null) return fail(BAD_REQUEST, "unknown cancel reason");
        o.cancelReason = (int) reason;
        o.cancelComment = r.s("client_comment");
        o.state = "aborted";
        o.finished = Instant.now();
        release(o);
        System.out.println("[order] " + o.id + " cancelled" + (reason > 0 ? ", reason " + reason : "")
                + (o.cancelComment != null ? ": " + o.cancelComment : ""));
        return ok(obj("order_id", o.id));
    }

    private JsonObject clientIsComing(Order o) {
        if (!o.state.equals("crew_assigned") && !o.state.equals("crew_at_place")) return fail(WRONG_STATE, "no crew is on its way");
        o.coming = true;
        System.out.println("[driver] " + o.crew.info.get("driver_name").getAsString() + ": the client of order " + o.id + " is coming out");
        return ok(obj("order_id", o.id));
    }

    private JsonObject connect(User u, Order o) {
        if (!options.get("use_connect_client_and_driver").getAsBoolean()) return fail(BAD_REQUEST, "calls through the service are off");
        if (o.crew == null || !isActive(o)) return fail(WRONG_STATE, "the order has no crew");
        // No call is set up. The stub only logs the client's and the driver's numbers and answers
        // OK, so nothing rings on either side.
        System.out.println("[call] connecting +" + u.phone + " with driver " + o.crew.info.get("driver_phone").getAsString() + " for order " + o.id);
        return ok(obj("order_id", o.id));
    }

    /** Moves the order one step on each poll: search, crew on its way, at the place, trip stop by stop, payment, end. */
    private void advance(Order o) {
        switch (o.state) {
            case "new", "in_queue", "driver_refused" -> {
                if (o.preorder && Instant.now().isBefore(o.source.minusSeconds((long) simValue("preorder_minutes") * 60))) return;
                Crew c = crews.values().stream().filter(x -> x.order == null && fits(x, o) && km(x, o.route.get(0)) <= simValue("search_radius_km"))
                        .min(Comparator.comparingDouble(x -> km(x, o.route.get(0)))).orElse(null);
                if (c == null) {
                    o.state = "in_queue";
                    return;
                }
                take(o, c);
                o.state = "crew_assigned";
            }
            case "waiting_confirm" -> o.state = "crew_assigned";
            case "crew_assigned" -> {
                step(o.crew, o.route.get(0));
                if (arrived(o.crew, o.route.get(0))) o.state = "crew_at_place";
            }
            case "crew_at_place" -> {
                o.state = "client_inside";
                o.leg = 1;
            }
            case "client_inside" -> {
                while (o.leg < o.route.size() && !o.route.get(o.leg).located()) o.leg++;
                if (o.leg < o.route.size()) {
                    o.traveled += step(o.crew, o.route.get(o.leg));
                    if (arrived(o.crew, o.route.get(o.leg))) o.leg++;
                }
                if (o.leg >= o.route.size()) {
                    o.state = "calc_completed";
                    quote(o, o.traveled / 1000 * simValue("road_factor"));
                    if (card(o)) charge(o);
                }
            }
            case "calc_completed", "pay_type_defined" -> {
                if (!card(o) || charge(o)) finish(o);
            }
            default -> {
            }
        }
    }

    /** The bank can't be had: its stand-in declines every charge unless a test set the payment paid. */
    private boolean charge(Order o) {
        String status = o.paid ? "paid" : "failed";
        if (!status.equals(o.paymentStatus)) System.out.println("[bank] card payment of " + o.cost + " for order " + o.id + ": " + status);
        o.paymentStatus = status;
        return o.paid;
    }

    private void finish(Order o) {
        o.state = "finished";
        o.finished = Instant.now();
        if (o.bonus) {
            o.bonusSum = Math.min(o.user.bonus, o.cost);
            o.user.bonus -= o.bonusSum;
        }
        release(o);
        System.out.println("[order] " + o.id + " finished, cost " + o.cost);
    }

    private static double km(Crew c, Stop s) {
        return CityMap.meters(c.lat, c.lon, s.lat(), s.lon()) / 1000;
    }

    private static boolean arrived(Crew c, Stop s) {
        return c.lat == s.lat() && c.lon == s.lon();
    }

    private double step(Crew c, Stop target) {
        // A crew on an order moves straight toward the stop by at most step_km per poll and jumps
        // onto it when closer. For example, with step_km 0.5 and 1200 m to go, it covers 500 m,
        // then another 500 m, then the last 200 m. Free crews never move at all, unlike real cars,
        // which keep driving.
        double d = CityMap.meters(c.lat, c.lon, target.lat(), target.lon()), max = simValue("step_km") * 1000;
        if (d <= max) {
            c.lat = target.lat();
            c.lon = target.lon();
        } else {
            c.lat += (target.lat() - c.lat) * max / d;
            c.lon += (target.lon() - c.lon) * max / d;
        }
        record(c);
        return Math.min(d, max);
    }

    private void record(Crew c) {
        c.track.add(new double[]{c.lat, c.lon, Instant.now().getEpochSecond()});
        while (c.track.size() > sim.get("track_points").getAsInt()) c.track.removeFirst();
    }

    private JsonArray track(Crew c, Instant from) {
        JsonArray points = new JsonArray();
        double[] previous = null;
        for (double[] p : c.track) {
            if (from == null || p[2] > from.getEpochSecond()) {
                JsonObject point = obj("lat", p[0], "lon", p[1], "time", time(Instant.ofEpochSecond((long) p[2])));
                if (previous != null && (previous[0] != p[0] || previous[1] != p[1])) {
                    double y = Math.sin(Math.toRadians(p[1] - previous[1])) * Math.cos(Math.toRadians(p[0]));
                    double x = Math.cos(Math.toRadians(previous[0])) * Math.sin(Math.toRadians(p[0]))
                            - Math.sin(Math.toRadians(previous[0])) * Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(p[1] - previous[1]));
                    point.addProperty("direction", Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360));
                }
                points.add(point);
            }
            previous = p;
        }
        return points;
    }

    /** A crew as crew_info of an order; the crew list adds distance, source_time_min and crewGroupId. */
    private JsonObject crewJson(Crew c, User u) {
        JsonObject j = c.info.deepCopy();
        for (String internal : new String[]{"crew_group_id", "requirements", "has_photo", "rating_count", "car_rgb"}) j.remove(internal);
        j.addProperty("lat", c.lat);
        j.addProperty("lon", c.lon);
        j.addProperty("rating", Math.round(c.ratingSum / Math.max(1, c.ratingCount) * 100) / 100.0);
        j.addProperty("favourite_kind", u == null ? "usual" : u.favourites.getOrDefault(c.id, "usual"));
        return j;
    }

    private JsonObject crewTrack(Crew c, Instant from) {
        return obj("crew_id", c.id, "driver_id", c.info.get("driver_id").getAsInt(), "crew_group_id", c.group,
                "state", c.order == null ? "free" : "on_order", "coords", track(c, from));
    }

    private JsonObject orderJson(Order o, Instant from) {
        JsonArray addresses = new JsonArray();
        o.route.forEach(s -> addresses.add(obj("address", s.address(), "lat", s.lat(), "lon", s.lon())));
        JsonArray extras = new JsonArray();
        o.requirements.forEach(id -> extras.add(id.intValue()));
        int stateId = STATES.indexOf(o.state);
        JsonObject payment = obj("card_id", o.cardId, "use_bonus", o.bonus, "payment_id", card(o) ? "pay-" + o.id : null,
                "state", card(o) ? (o.paymentStatus == null ? "active" : o.paymentStatus) : null, "total_amount", o.cost + o.tips, "cost", o.cost,
                "tips", o.tips);
        JsonObject j = obj("order_id", o.id, "source_time", time(o.source), "create_time", time(o.created), "is_prior", o.preorder,
                "is_active", isActive(o), "is_available", isActive(o), "comment", o.comment, "addresses", addresses,
                "state_info", obj("state_id", stateId, "price", o.cost), "contact_name", (o.user.firstName + " " + o.user.lastName).trim(),
                "state", o.state, "order_state", obj("id", stateId, "name", o.state), "tariff_info", o.tariffComment,
                "tariff_name", crewGroup(o.group).get("name").getAsString(), "payment_method", o.method, "payment_type", PAY_METHODS.indexOf(o.method),
                "payment_details", payment, "prior_minutes", (int) simValue("preorder_minutes"), "cancel_comment", o.cancelComment,
                "requirements", extras, "flight_number", o.flight, "phone_to_dial", o.phoneToDial, "order_limit", options.get("simultaneous_orders").getAsInt(), "city_id", city.id);
        j.addProperty("partner_id", o.partner);
        if (o.crew != null) {
            j.add("crew_info", crewJson(o.crew, o.user));
            j.add("crew_track", crewTrack(o.crew, from));
        }
        return j;
    }

    private JsonObject orderState(Req r, Order o) {
        // In the stub, time for an order passes only through this poll. Each get_order_state call
        // moves the order by one step of advance, so an order nobody polls stays where it is,
        // while a real dispatch moves on whether or not the app asks.
        advance(o);
        return ok(orderJson(o, parseTime(r.s("from_time"))));
    }

    /** Active orders, trips finished lately and not rated yet, and the orders the app tracks ("category": their ids, comma-separated). */
    private JsonObject myOrders(Req r, User u) {
        String cityId = r.s("city_id");
        Set<String> tracked = Set.of(String.valueOf(r.s("category")).split("\\s*,\\s*"));
        Instant recent = Instant.now().minusSeconds((long) simValue("recent_minutes") * 60);
        List<Order> list = orders.values().stream()
                .filter(o -> o.user == u && (isActive(o) || (!o.hidden && (tracked.contains(String.valueOf(o.id))
                        || (o.state.equals("finished") && o.rating == 0 && o.finished.isAfter(recent))))))
                .filter(o -> cityId == null || cityId.isBlank() || cityId.equals(city.id))
                .sorted(Comparator.comparing((Order o) -> o.created).reversed()).collect(Collectors.toList());
        if (r.b(false, "only_one") && list.size() > 1) list = list.subList(0, 1);
        JsonArray array = new JsonArray();
        list.forEach(o -> array.add(orderJson(o, null)));
        return ok(obj("orders", array));
    }

    /** Finished trips with their details in the field names of the app's history model. */
    private JsonObject history(User u) {
        JsonArray array = new JsonArray();
        for (Order o : orders.values()) {
            if (o.user != u || !o.state.equals("finished") || o.hidden) continue;
            JsonObject p = promo(o.promo);
            double discount = p == null ? 0 : Math.round(o.cost / (1 - p.get("discount_percent").getAsDouble() / 100) - o.cost);
            int type = PAY_METHODS.indexOf(o.method);
            JsonObject payment = obj("paymentType", o.method, "label", PAY_NAMES.get(type), "fixedPrice", o.cost, "bonusSum", o.bonusSum,
                    "cashlessSum", o.method.startsWith("cashless") ? o.cost - o.bonusSum : 0, "discountSum", discount,
                    "cardSum", card(o) ? o.cost - o.bonusSum + o.tips : 0, "durationSeconds", o.finished.getEpochSecond() - o.source.getEpochSecond(),
                    "distance", o.traveled / 1000);
            JsonObject j = orderJson(o, Instant.MAX);
            array.add(obj("order_id", o.id, "addresses", j.get("addresses"), "sum", o.cost, "finish_time", time(o.finished),
                    "details", obj("classId", o.group, "tariffId", o.group, "paymentTypeName", PAY_NAMES.get(type), "optionIds", j.get("requirements"),
                            "paymentType", obj("id", type, "name", o.method), "payment", payment, "comment", o.comment)));
        }
        return ok(obj("orders", array));
    }

    private JsonObject deleteFromHistory(Req r, User u) {
        long id = r.l("order_id");
        if (id > 0) {
            Order o = own(u, id);
            if (o == null || isActive(o) || o.hidden) return fail(NOT_FOUND, "the order is not in the history");
            o.hidden = true;
        } else {
            orders.values().stream().filter(o -> o.user == u && !isActive(o)).forEach(o -> o.hidden = true);
        }
        return ok(new JsonObject());
    }

    private JsonObject feedBack(Req r, User u, Order o) {
        int rating = (int) r.l("rating");
        if (rating < 1 || rating > 5) return fail(BAD_REQUEST, "the rating must be 1 to 5");
        if (!o.state.equals("finished") || o.crew == null) return fail(WRONG_STATE, "only a finished trip can be rated");
        o.crew.ratingSum += rating - o.rating;
        if (o.rating == 0) o.crew.ratingCount++;
        o.rating = rating;
        o.feedback = r.s("text");
        String kind = r.s("favourite_kind");
        if ("favourite".equals(kind) || "black".equals(kind)) u.favourites.put(o.crew.id, kind);
        else if ("usual".equals(kind)) u.favourites.remove(o.crew.id);
        return ok(obj("order_id", o.id));
    }

    /**
     * One step of paying (action): the choice (payment_type, process, pay, hold: payment_method, payment_details), the split with the
     * tips (distribution) or a step of the bank (create, authorize, confirm_token, status, confirm_amount). The bank declines unless a
     * test set the payment paid.
     */
    private JsonObject paymentDetails(Req r, Order o) {
        String action = String.valueOf(r.s("action")), method = r.s("payment_method");
        if (method != null) {
            if (!PAY_METHODS.contains(method)) return fail(BAD_REQUEST, "unknown payment method");
            o.method = method;
            JsonObject details = r.o("payment_details");
            if (details != null) {
                o.cardId = details.has("card_id") ? details.get("card_id").getAsString() : null;
                o.bonus = details.has("use_bonus") && details.get("use_bonus").getAsBoolean();
            }
        }
        if (action.equals("distribution")) o.tips = r.d(o.tips, "tips");
        boolean calculated = o.state.equals("calc_completed") || o.state.equals("pay_type_defined");
        boolean bank = BANK_ACTIONS.contains(action), settle = bank || r.b(false, "finish", "pay");
        if (settle && !calculated && !action.equals("hold")) return fail(WRONG_STATE, "the trip is not calculated yet");
        String state = !settle ? "waiting_distribution" : (bank || card(o)) && !charge(o) ? "failed" : "finished";
        // A settled payment ends the trip, as the reply says; a declined one leaves it waiting for payment.
        if (settle && calculated) {
            if (state.equals("finished")) finish(o);
            else o.state = "pay_type_defined";
        }
        if (state.equals("failed") && !bank) return fail(PAYMENT_DECLINED, "the bank declined the card payment");
        return ok(obj("state", state, "reference", card(o) ? "ref-" + o.id : null,
                "amount", o.tips > 0 ? String.format(Locale.US, "%.2f", o.tips) : null));
    }

    // ---- crews

    private JsonObject optimalCrews(Req r, User u, Order o) {
        List<Stop> route = o != null ? o.route : route(r.a("addresses"));
        JsonArray list = new JsonArray();
        if (route.isEmpty() || !route.get(0).located()) return ok(obj("crews_info", list));
        Stop from = route.get(0);
        int group = o != null ? o.group : (int) r.l("crew_group");
        Set<Long> wanted = o != null ? o.requirements : ids(r.a("requirements"));
        List<Crew> found = o != null && o.crew != null ? List.of(o.crew) : crews.values().stream()
                .filter(c -> c.order == null && (group <= 0 || c.group == group) && km(c, from) <= simValue("search_radius_km"))
                .filter(c -> (u == null || !"black".equals(u.favourites.get(c.id)))
                        && wanted.stream().allMatch(id -> isAcceleration(id) || c.requirements.contains(id)))
                .sorted(Comparator.comparingDouble(c -> km(c, from))).collect(Collectors.toList());
        for (Crew c : found) {
            JsonObject j = crewJson(c, u);
            j.addProperty("distance", Math.round(km(c, from) * 100) / 100.0);
            j.addProperty("source_time_min", eta(km(c, from)));
            j.addProperty("crewGroupId", c.group);
            list.add(j);
        }
        return ok(obj("crews_info", list));
    }

    private int eta(double km) {
        return Math.max(1, (int) Math.ceil(km / simValue("avg_speed_kmh") * 60));
    }

    /** Crews around the point (radius in meters) with their tracks; filter "free" leaves out crews on an order. */
    private JsonObject crewsTracks(Req r, User u) {
        double lat = r.d(Double.NaN, "lat"), lon = r.d(Double.NaN, "lon"), radius = r.d(0, "radius");
        String cityId = r.s("city_id"), filter = r.s("filter");
        JsonArray list = new JsonArray();
        for (Crew c : crews.values()) {
            if (cityId != null && !cityId.isBlank() && !cityId.equals(city.id)) break;
            if (radius > 0 && !Double.isNaN(lat) && !Double.isNaN(lon) && CityMap.meters(lat, lon, c.lat, c.lon) > radius) continue;
            if ((u != null && "black".equals(u.favourites.get(c.id))) || ("free".equals(filter) && c.order != null)) continue;
            list.add(crewTrack(c, null));
        }
        return ok(obj("crews_tracks", list));
    }

    private Crew crewBy(String key, long id) {
        return crews.values().stream().filter(c -> c.info.get(key).getAsLong() == id).findFirst().orElse(null);
    }

    /** A drawn picture of the driver (a portrait) or of the car (in its colour), as base64 PNG of the asked size. */
    private JsonObject photo(Req r, boolean car) {
        // The app sends its crew id as car_id.
        Crew c = crewBy(car ? "crew_id" : "driver_id", r.l(car ? "car_id" : "driver_id"));
        if (c == null) return fail(NOT_FOUND, car ? "unknown car" : "unknown driver");
        if (!car && !c.info.get("has_photo").getAsBoolean()) return fail(NO_PHOTO, "the driver has no photo");
        int w = (int) Math.min(1024, Math.max(16, r.d(128, car ? "width" : "size")));
        int h = car ? (int) Math.min(1024, Math.max(16, r.d(w * 3 / 4.0, "height"))) : w;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(car ? new Color(205, 220, 235) : Color.getHSBColor(c.id * 47 % 360 / 360f, 0.35f, 0.85f));
        g.fillRect(0, 0, w, h);
        if (car) {
            g.setColor(Color.decode(c.info.get("car_rgb").getAsString()));
            g.fillRoundRect(w / 10, h * 2 / 5, w * 4 / 5, h / 4, h / 8, h / 8);
            g.fillRoundRect(w / 4, h / 4, w / 2, h / 4, h / 8, h / 8);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(w / 5, h * 3 / 5, h / 5, h / 5);
            g.fillOval(w * 4 / 5 - h / 5, h * 3 / 5, h / 5, h / 5);
        } else {
            g.setColor(new Color(250, 235, 215));
            g.fillOval(w * 3 / 10, h / 6, w * 2 / 5, h * 2 / 5);
            g.setColor(new Color(60, 70, 90));
            g.fillOval(w / 6, h * 3 / 5, w * 2 / 3, h * 2 / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ok(obj(car ? "car_photo" : "driver_photo", Base64.getEncoder().encodeToString(out.toByteArray())));
    }

    // ---- address search of the dispatch backend

    private JsonObject addressesLike(Req r) {
        String street = r.s("street"), house = r.s("house"), cityName = r.s("city");
        if (street == null || (cityName != null && !cityName.isBlank() && !cityName.trim().equalsIgnoreCase(city.name))) {
            return ok(obj("addresses", new JsonArray()));
        }
        int max = (int) r.d(20, "max_addresses_count");
        List<CityMap.Hit> hits = new ArrayList<>(city.search(street + (house == null ? "" : " " + house), max));
        if (r.b(false, "exact")) hits.removeIf(h -> house != null && !house.isBlank() && !house.trim().equalsIgnoreCase(h.house));
        return ok(obj("addresses", city.addressList(hits)));
    }
}
