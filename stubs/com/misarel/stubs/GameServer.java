/*
 * Stand-in for the game's servers, which are not rebuilt here: the user center (api/login, api/code,
 * api/realName), the payment server (api/pay/*), the data-center log server (/restapi.php) and the
 * crash/log upload server (/crashreport.php, /logservice.php). One plain HTTP server on 127.0.0.1
 * (port 80, or the system property stubs.server.port) that answers each request from its input,
 * prints one line per request and keeps what it received in memory for tests to read.
 */
package com.misarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

public final class GameServer {

    /** Order states: created, paid, cancelled, refused. */
    public static final int CREATED = 1, PAID = 2, CANCELLED = 3, REFUSED = 4;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String SUBS = "autoRenewableSubscriptions";

    /** One received crash or log upload: its path, query parameters and posted bytes. */
    public record Upload(String path, Map<String, String> query, byte[] body) {
    }

    private static GameServer instance;

    private final HttpServer server;
    /** The server's data: like a database, it outlives a stop and a new start. */
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    private static final List<JSONObject> dcEvents = new ArrayList<>();
    private static final List<Upload> uploads = new ArrayList<>();
    private static long nextOrderId = 100001;
    private static final SecureRandom random = new SecureRandom();

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[GameServer] listening on 127.0.0.1:" + port);
    }

    public static synchronized GameServer start() {
        if (instance == null) {
            try {
                instance = new GameServer(Integer.getInteger("stubs.server.port", 80));
            } catch (IOException e) {
                throw new IllegalStateException("GameServer cannot listen", e);
            }
        }
        return instance;
    }

    public void stop() {
        server.stop(0);
        synchronized (GameServer.class) {
            if (instance == this) instance = null;
        }
    }

    public synchronized List<JSONObject> getDcEvents() {
        return new ArrayList<>(dcEvents);
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** The code last sent by SMS to the number and not yet used, or null. */
    public synchronized String getSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized List<JSONObject> getOrders() {
        return new ArrayList<>(orders.values());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String answer = "OK";
        int status = 200;
        try {
            if (path.endsWith("/restapi.php")) {
                receiveDc(ex.getRequestMethod(), path, body);
            } else if (path.endsWith("/crashreport.php") || path.endsWith("/logservice.php")) {
                uploads.add(new Upload(path, query, body));
                System.out.println("[GameServer] " + ex.getRequestMethod() + " " + path + " file=" + query.get("file")
                        + " uid=" + query.get("uid") + " bytes=" + body.length);
            } else if (!path.contains("api/")) {
                status = 404;
                answer = "no such page";
            } else {
                Map<String, String> p = parseForm(new String(body, StandardCharsets.UTF_8));
                p.putAll(query);
                System.out.println("[GameServer] " + ex.getRequestMethod() + " " + path + " " + shorten(p));
                answer = api(path.substring(path.indexOf("api/")), p).toString();
            }
        } catch (RuntimeException | JSONException | IOException e) {
            answer = "{\"code\":1,\"message\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject api(String api, Map<String, String> p) throws JSONException, IOException {
        switch (api) {
            case "api/code": return code(p);
            case "api/login": return login(p);
            case "api/realName": return realName(p);
            case "api/pay/config": return payConfig(p);
            case "api/pay/create": return createOrder(p);
            case "api/pay/validate": return validate(p);
            case "api/pay/missOrders": return missOrders(p);
            case "api/pay/expiry": return expiry(p);
            case "api/pay/cancel": return cancel(p);
            default: return fail(404, "unknown request " + api);
        }
    }

    // ---- user center ----

    /** Issues the code the user would read in the SMS, and remembers it for the number. */
    private JSONObject code(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        if (empty(phone)) return fail(1, "phone is missing");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("[GameServer] SMS to " + phone + ": your code is " + code);
        return ok(new JSONObject().put("phone", phone));
    }

    /** One account per channel and uid; a mobile login needs the code issued for its number. */
    private JSONObject login(Map<String, String> p) throws JSONException {
        String channel = p.get("channelName");
        String uid = p.get("channelUid");
        if (empty(p.get("appId")) || empty(channel)) return fail(1, "appId or channelName is missing");
        if ("mobile".equals(channel)) {
            uid = p.get("phone");
            if (empty(uid) || empty(p.get("code"))) return fail(1, "phone or code is missing");
            if (!p.get("code").equals(smsCodes.get(uid))) return fail(1003, "wrong verification code");
            smsCodes.remove(uid);
        } else if (empty(uid) || empty(p.get("channelToken"))) {
            return fail(1, "channelUid or channelToken is missing");
        }
        JSONObject account = accounts.get(channel + ":" + uid);
        if (account == null) {
            account = new JSONObject().put("channelUid", uid).put("heiToken", UUID.randomUUID().toString());
            accounts.put(channel + ":" + uid, account);
        }
        return ok(new JSONObject(account.toString())
                .put("channelToken", p.containsKey("channelToken") ? p.get("channelToken") : "")
                .put("expireTime", System.currentTimeMillis() + 7 * DAY));
    }

    /** The age from the birth date (digits 7 to 14) of an 18-digit ID number. */
    private JSONObject realName(Map<String, String> p) throws JSONException {
        String id = p.get("idNum");
        if (empty(p.get("name")) || id == null || !id.matches("\\d{17}[0-9Xx]")) {
            return fail(1, "name or idNum is missing or malformed");
        }
        LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        int age = Period.between(birth, LocalDate.now()).getYears();
        return ok(new JSONObject().put("age", age).put("adult", age > 17 ? 1 : 0));
    }

    // ---- payment server ----

    /** The platform's entry of stubs/payment-config.json: {version, config: {channel: {goodsId: product}}}. */
    private JSONObject platformConfig(String platform) throws JSONException, IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs", "payment-config.json")), StandardCharsets.UTF_8);
        return new JSONObject(data).optJSONObject(platform == null ? "" : platform);
    }

    private JSONObject product(JSONObject order) throws JSONException, IOException {
        JSONObject conf = platformConfig(order.optString("platform"));
        JSONObject channel = conf == null ? null : conf.getJSONObject("config").optJSONObject(order.optString("channelName"));
        return channel == null ? null : channel.optJSONObject(order.optString("goodsId"));
    }

    /** The config is left out when the client already holds the server's version. */
    private JSONObject payConfig(Map<String, String> p) throws JSONException, IOException {
        if (empty(p.get("appId"))) return fail(1, "appId is missing");
        JSONObject conf = platformConfig(p.get("platform"));
        if (conf == null) return fail(1, "no payment config for platform " + p.get("platform"));
        String version = conf.optString("version");
        JSONObject ret = new JSONObject().put("version", version);
        if (!version.equals(p.get("version"))) ret.put("config", conf.getJSONObject("config"));
        return ok(ret);
    }

    private JSONObject createOrder(Map<String, String> p) throws JSONException, IOException {
        if (empty(p.get("appId")) || empty(p.get("goodsId")) || empty(p.get("price")) || empty(p.get("channelName"))) {
            return fail(1, "appId, goodsId, price or channelName is missing");
        }
        long id = nextOrderId++;
        JSONObject order = new JSONObject().put("orderId", id).put("goodsId", p.get("goodsId"))
                .put("price", p.get("price")).put("currency", p.get("currency")).put("userId", p.get("userId"))
                .put("platform", p.get("platform")).put("channelName", p.get("channelName"))
                .put("gameExtend", p.get("gameExtend")).put("state", CREATED);
        if (product(order) == null) {
            nextOrderId--;
            return fail(1, "unknown goodsId " + p.get("goodsId"));
        }
        orders.put(id, order);
        return ok(order);
    }

    /**
     * Confirms each order with its purchase data (matched by obfuscatedProfileId, else by position):
     * a purchase token for the order's product. RETRY (code 2) while a purchase is missing or pending.
     */
    private JSONObject validate(Map<String, String> p) throws JSONException, IOException {
        if (empty(p.get("orderIds")) || empty(p.get("purchaseDatas"))) return fail(1, "orderIds or purchaseDatas is missing");
        String[] ids = p.get("orderIds").split(",");
        JSONArray datas = new JSONArray(p.get("purchaseDatas"));
        JSONObject[] purchases = new JSONObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            for (int j = 0; j < datas.length(); j++) {
                JSONObject d = new JSONObject(datas.getString(j));
                if (ids[i].equals(d.optString("obfuscatedProfileId"))) purchases[i] = d;
            }
            if (purchases[i] == null && i < datas.length()) purchases[i] = new JSONObject(datas.getString(i));
            if (orders.containsKey(parseId(ids[i])) && (purchases[i] == null
                    || empty(purchases[i].optString("purchaseToken")) || purchases[i].optInt("purchaseState") == 4)) {
                return new JSONObject().put("code", 2).put("message", "payment of order " + ids[i] + " not confirmed yet");
            }
        }
        JSONArray ret = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            JSONObject order = orders.get(parseId(ids[i]));
            ret.put(order != null ? confirm(order, ids[i], purchases[i]) : new JSONObject().put("orderId", parseId(ids[i]))
                    .put("orderPayState", "FAILED").put("message", "unknown order " + ids[i]));
        }
        return ok(ret);
    }

    private JSONObject confirm(JSONObject order, String id, JSONObject purchase) throws JSONException, IOException {
        String token = purchase.optString("purchaseToken");
        JSONObject entry = new JSONObject().put("orderId", parseId(id))
                .put("channelOrderId", purchase.optString("orderId"));
        JSONObject product = product(order);
        entry.put("goodsId", order.optString("goodsId"));
        String state = "SUCCESS";
        for (JSONObject other : orders.values()) {
            if (other != order && token.equals(other.optString("purchaseToken"))) state = "DUPLICATE_CHANNEL_ORDER_ID";
        }
        if (order.optInt("state") == CANCELLED) state = "CANCELLED";
        else if (order.optInt("state") == PAID) state = "REPEAT_ADD_COIN";
        else if (product == null || !product.optString("sku").equals(purchase.optString("productId"))) state = "FRAUD";
        if (!"SUCCESS".equals(state)) {
            if (order.optInt("state") == CREATED) order.put("state", REFUSED);
            return entry.put("orderPayState", state).put("message", "order " + id + ": " + state);
        }
        long time = purchase.optLong("purchaseTime", System.currentTimeMillis());
        order.put("state", PAID).put("purchaseToken", token).put("channelOrderId", purchase.optString("orderId"))
                .put("purchaseTime", time).put("subscription", SUBS.equals(product.optString("skuType")))
                .put("autoRenew", purchase.optBoolean("autoRenewing", true));
        return entry.put("orderPayState", "SUCCESS").put("message", "").put("paymentExtend", paymentExtend(order).toString());
    }

    /** The purchase token, and for a subscription its expiry (30-day periods from the purchase) and renewal. */
    private JSONObject paymentExtend(JSONObject order) throws JSONException {
        JSONObject extend = new JSONObject().put("purchaseToken", order.optString("purchaseToken"));
        if (order.optBoolean("subscription")) {
            boolean autoRenew = order.optBoolean("autoRenew") && order.optInt("state") == PAID;
            long expiry = order.optLong("purchaseTime") + 30 * DAY;
            while (autoRenew && expiry < System.currentTimeMillis()) expiry += 30 * DAY;
            extend.put("expiryMillis", expiry).put("autoRenew", autoRenew);
        }
        return extend;
    }

    private JSONObject missOrders(Map<String, String> p) throws JSONException {
        if (empty(p.get("orderIds"))) return fail(1, "orderIds is missing");
        JSONArray ret = new JSONArray();
        for (String id : p.get("orderIds").split(",")) {
            JSONObject order = orders.get(parseId(id));
            if (order != null) {
                ret.put(new JSONObject().put("orderId", order.getLong("orderId"))
                        .put("goodsId", order.optString("goodsId")).put("state", order.optInt("state")));
            }
        }
        return ok(ret);
    }

    /** Expiry of the known subscriptions, by channel order id or else by purchase token. */
    private JSONObject expiry(Map<String, String> p) throws JSONException {
        boolean byChannelOrder = !empty(p.get("channelOrderIds"));
        String keys = byChannelOrder ? p.get("channelOrderIds") : p.get("purchaseTokens");
        if (empty(keys)) return fail(1, "channelOrderIds or purchaseTokens is missing");
        JSONArray ret = new JSONArray();
        for (String key : keys.split(",")) {
            for (JSONObject order : orders.values()) {
                if (order.optBoolean("subscription") && key.equals(order.optString(byChannelOrder ? "channelOrderId" : "purchaseToken"))) {
                    ret.put(new JSONObject().put("orderId", order.getLong("orderId"))
                            .put("channelOrderId", order.optString("channelOrderId")).put("goodsId", order.optString("goodsId"))
                            .put("orderPayState", "SUCCESS").put("paymentExtend", paymentExtend(order).toString()));
                }
            }
        }
        return ok(ret);
    }

    private JSONObject cancel(Map<String, String> p) throws JSONException {
        JSONObject order = orders.get(parseId(p.get("orderId")));
        if (order == null) return fail(1, "unknown order " + p.get("orderId"));
        if (order.optInt("state") == CREATED) order.put("state", CANCELLED);
        return ok(new JSONObject().put("orderId", order.getLong("orderId")).put("state", order.optInt("state")));
    }

    // ---- data-center log server ----

    /** The body is a deflated form whose _batch_value is the URL-encoded JSON array of events. */
    private void receiveDc(String method, String path, byte[] body) throws JSONException, IOException {
        byte[] form = body;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(body))) {
            form = in.readAllBytes();
        } catch (IOException notDeflated) {
            // a plain form body
        }
        Map<String, String> p = parseForm(new String(form, StandardCharsets.UTF_8));
        JSONArray events = new JSONArray(p.containsKey("_batch_value") ? p.get("_batch_value") : "[]");
        System.out.println("[GameServer] " + method + " " + path + " _uniq_key=" + p.get("_uniq_key") + " events=" + events.length());
        for (int i = 0; i < events.length(); i++) {
            dcEvents.add(events.getJSONObject(i));
            System.out.println("[GameServer]   dc event " + events.getJSONObject(i));
        }
    }

    // ---- helpers ----

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String shorten(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            sb.append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "..." : v).append(' ');
        }
        return sb.toString().trim();
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok(Object ret) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "").put("ret", ret);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
