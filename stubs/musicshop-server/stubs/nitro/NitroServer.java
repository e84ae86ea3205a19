/*
 * Stand-in for the nitro backend services the music shop app calls (com.quaravex.nitro.api.*Service):
 * police (version check, OAuth tokens), structure (screen structures), gatewayGames, gatewayUserData,
 * gatewayPersonalization, gatewayVideos, lcm (sign-in, subscriptions, operator billing) with its web
 * dialogs, i18n, kiss (previews) and download (delivered files). Written from the app's Retrofit
 * interfaces and their callers. It serves every service on one port: a path may start with the service
 * name (http://127.0.0.1:18082/<service>/...) or, for the interfaces' root paths, with the path itself.
 * State is loaded from data/ (config, catalogue, users, i18n, images, media) and changed in memory.
 */
package stubs.nitro;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NitroServer {
    static final List<String> SERVICES = List.of("police", "structure", "gatewayGames", "gatewayUserData", "gatewayPersonalization",
            "gatewayVideos", "lcm", "lcmWeb", "i18n", "kiss", "download");
    /** The app parses dates with its milli_second_date_time_format string, yyyy-MM-dd'T'HH:mm:ss.SSSZ. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

    final File dataDir;
    JsonObject config, catalogue, people;
    final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>(), refreshes = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>(), pinsByMsisdn = new ConcurrentHashMap<>();
    private final Map<String, String[]> pins = new ConcurrentHashMap<>(), files = new ConcurrentHashMap<>();
    private final List<JsonObject> streamingReports = new ArrayList<>();
    private final AtomicLong seq = new AtomicLong(70000);
    private final Random random = new Random();
    private HttpServer http;
    private java.util.concurrent.ExecutorService executor;

    static class Session { String access, refresh, client; JsonObject user; }
    static class Req { String method, path, base; Map<String, List<String>> query = new LinkedHashMap<>(); Map<String, String> headers = new HashMap<>(); JsonObject body = new JsonObject(); Session session; }
    static class Res {
        int status; String type; byte[] bytes; Map<String, String> headers = new LinkedHashMap<>();
        Res(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }
    static class Fail extends RuntimeException { final Res res; Fail(Res res) { this.res = res; } }

    public NitroServer(File dataDir) {
        this.dataDir = dataDir;
        config = read("config.json");
        catalogue = read("catalogue.json");
        people = read("users.json");
        index();
    }

    public static void main(String[] args) {
        File data = new File(args.length > 0 ? args[0] : "stubs/musicshop-server/data");
        int port = new NitroServer(data).start(18082);
        System.out.println("nitro stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public int start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(executor = Executors.newCachedThreadPool());
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The in-memory state ("config", "catalogue" or "users") a test may read or change. */
    public JsonObject state(String name) {
        return name.equals("config") ? config : name.equals("catalogue") ? catalogue : people;
    }

    /** The PIN last "sent by SMS" to a number by lcm user/sendPin. */
    public String pinFor(String msisdn) {
        return pinsByMsisdn.get(msisdn);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = request(ex);
            synchronized (this) {
                try {
                    res = route(r);
                } catch (Fail f) {
                    res = f.res;
                }
            }
            if (res == null) res = json(404, err("error", "NOT_FOUND", "path", r.path));
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, err("error", "INTERNAL_SERVER_ERROR"));
        }
        res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (res.type != null) ex.getResponseHeaders().add("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
        if (res.bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(res.bytes); }
        ex.close();
    }

    private Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath().replaceAll("/{2,}", "/").replaceAll("^/", "");
        int slash = path.indexOf('/');
        if (slash > 0 && SERVICES.contains(path.substring(0, slash))) path = path.substring(slash + 1);
        r.path = path;
        parseParams(uri.getRawQuery(), r.query);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        r.base = "http://" + Optional.ofNullable(r.headers.get("host")).orElse("127.0.0.1:" + ex.getLocalAddress().getPort());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (String.valueOf(r.headers.get("content-type")).contains("form-urlencoded")) {
            Map<String, List<String>> form = new LinkedHashMap<>();
            parseParams(text, form);
            form.forEach((k, v) -> r.body.addProperty(k, v.get(0)));
        } else if (!text.isBlank()) {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) r.body = e.getAsJsonObject();
            } catch (JsonParseException ignored) {
            }
        }
        String auth = r.headers.getOrDefault("authorization", "");
        if (auth.startsWith("Bearer ")) r.session = sessions.get(auth.substring(7).trim());
        return r;
    }

    private static void parseParams(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String q(Req r, String name) {
        List<String> v = r.query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static String b(Req r, String name) {
        JsonElement e = r.body.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Res json(int status, JsonElement body) {
        return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject err(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    static Res fail(int status, String error) {
        throw new Fail(json(status, err("error", error)));
    }

    private Res redirect(String url) {
        Res res = new Res(302, "text/html; charset=utf-8", new byte[0]);
        res.headers.put("Location", url);
        return res;
    }

    private String[] groups;

    private boolean at(Req r, String method, String regex) {
        if (!r.method.equals(method)) return false;
        Matcher m = Pattern.compile(regex).matcher(r.path);
        if (!m.matches()) return false;
        groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
        return true;
    }

    // ---------------------------------------------------------------- routes

    private Res route(Req r) throws IOException {
        // police
        if (at(r, "GET", "appVersionCheck")) return versionCheck(r);
        if (at(r, "POST", "auth/token")) return authToken(r);
        // structure
        if (at(r, "GET", "structure/(.+)")) {
            // A name may carry its own query ("album?fragment=getAlbumWithSongs"), sent percent-encoded in the path.
            String name = groups[1];
            if (name.contains("?")) {
                parseParams(name.substring(name.indexOf('?') + 1), r.query);
                name = name.substring(0, name.indexOf('?'));
            }
            return new Screens(this, r, user(r, false)).structure(name);
        }
        // gatewayGames
        if (at(r, "GET", "v1/api/device")) return device(r);
        if (at(r, "GET", "v2/rest/token")) return tokenDetails(r);
        if (at(r, "GET", "api/userdata") || at(r, "GET", "user/data")) return json(200, user(r, true).getAsJsonObject("userdata"));
        if (at(r, "PUT", "api/userdata") || at(r, "PUT", "user/data")) return putUserData(r);
        if (at(r, "GET", "v1/api/purchase/option/(\\w+)")) return purchaseOptions(r, groups[1]);
        if (at(r, "GET", "v1/api/wallet/walletarticle/article/(\\w+)")) return walletArticle(r, groups[1]);
        if (at(r, "GET", "v1/api/wallet")) return wallet(r);
        if (at(r, "POST", "v1/api/delivery/(?:online/)?article")) return delivery(r);
        if (at(r, "PUT", "v1/api/like/(\\w+)/(\\w+)")) return flag(r, "like", groups[2], true);
        if (at(r, "DELETE", "v1/api/flag/(\\w+)/(\\w+)/(\\w+)")) return flag(r, groups[1], groups[3], false);
        if (at(r, "GET", "v1/api/flag/(\\w+)/(\\w+)/(\\w+)")) return flag(r, groups[1], groups[3], null);
        if (at(r, "PUT", "api/mylibrary")) return library(r, b(r, "articleId"), true);
        if (at(r, "DELETE", "api/mylibrary/(\\w+)")) return library(r, groups[1], false);
        if (at(r, "GET", "api/mylibrary/(\\w+)")) return library(r, groups[1], null);
        if (at(r, "POST", "newsletter")) return newsletter(r);
        if (at(r, "PUT", "(?:v1/api/)?subscription/(\\w+)/revert/cancellation")) return changeSubscription(r, groups[1], "revert");
        // gatewayUserData
        if (at(r, "GET", "api/userdata/(\\w+)")) return userDataKey(r, groups[1], false);
        if (at(r, "PUT", "api/userdata/(\\w+)")) return userDataKey(r, groups[1], true);
        if (r.path.startsWith("api/passcode")) return passcode(r);
        if (at(r, "GET", "api/search/history")) return searchHistory(r);
        if (at(r, "POST", "api/search/history")) return saveSearch(r);
        if (r.path.startsWith("device-limitation-api-v1/api/deviceregistration")) return deviceRegistration(r);
        // gatewayPersonalization
        if (r.path.equals("v2/rest/user/personalisation")) return personalisation(r);
        // gatewayVideos
        if (at(r, "POST", "v2/api/streaming/report/(\\S+)")) return streamingReport(r, groups[1]);
        // lcm
        if (at(r, "GET", "user/autologin/(\\S+)")) return autologin(r, groups[1]);
        if (at(r, "GET", "user/info")) { JsonObject u = user(r, true); return json(200, err("displayName", s(u, "msisdn"), "name", s(u, "name"))); }
        if (at(r, "POST", "user/sendPin/(\\w+)")) return sendPin(r, groups[1]);
        if (at(r, "GET", "user/validatePin/(\\w+)/token/(\\S+)")) return validatePin(groups[1], groups[2]);
        if (at(r, "GET", "subscription")) return subscriptions(r);
        if (at(r, "GET", "subscription/type(/purchasable)?")) return subscriptionTypes(r, groups[1] != null || "true".equals(q(r, "purchasableOnly")));
        if (at(r, "POST", "subscription/consumption")) return consume(r, user(r, true), b(r, "articleId"), b(r, "subscriptionId"));
        if (at(r, "POST", "payment/subscription")) return json(200, subscribe(user(r, true), b(r, "typeId")));
        if (at(r, "POST", "payment/subscription/consumption")) return purchaseAndConsume(r);
        if (at(r, "POST", "payment/article")) return payArticle(r);
        if (at(r, "DELETE", "subscription/(\\w+)")) return changeSubscription(r, groups[1], "true".equals(q(r, "immediately")) ? "cancelNow" : "cancel");
        if (at(r, "POST", "subscription/(\\w+)/upgrade")) return upgrade(r, groups[1]);
        if (at(r, "POST", "subscription/verify")) { user(r, true); return json(400, err("error", "PURCHASE_TOKEN_NOT_VALID")); }
        if (at(r, "GET", "web/auth/dialog")) return loginDialog(r);
        if (at(r, "POST", "web/auth/login")) return loginSubmit(r);
        if (at(r, "GET", "web/auth/logout")) return redirect(callback(q(r, "redirectUrl"), "status", "success"));
        if (at(r, "GET", "web/subscribe/dialog")) return subscribeDialog(r);
        if (at(r, "POST", "web/subscribe/confirm")) return subscribeSubmit(r);
        // i18n, kiss
        if (at(r, "GET", "i18next/export/(\\w+)/(\\w+)")) return translation(r, groups[1]);
        if (at(r, "POST", "song/preview")) return preview(r);
        // files
        if (at(r, "GET", "images/(\\w+)/.*")) return file(new File(dataDir, "images/" + groups[1] + ".png"), "image/png", null);
        if (at(r, "GET", "media/preview/(\\w+)\\.mp3")) { article(groups[1]); return file(new File(dataDir, "media/track.mp3"), "audio/mpeg", r); }
        if (at(r, "GET", "media/(?:video|app)/([\\w.-]+)")) return file(new File(dataDir, "media/" + groups[1]), groups[1].endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4", r);
        if (at(r, "GET", "files/(\\w+)/.*")) return deliveredFile(r, groups[1]);
        return null;
    }

    // ---------------------------------------------------------------- state helpers

    private JsonObject read(String name) {
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void index() {
        for (JsonElement e : catalogue.getAsJsonArray("artists")) put(e, "artist", null);
        for (String kind : new String[]{"albums", "audiobooks"}) {
            for (JsonElement e : catalogue.getAsJsonArray(kind)) {
                JsonObject c = put(e, kind.equals("albums") ? "album" : "audiobook", null);
                JsonArray children = c.getAsJsonArray(kind.equals("albums") ? "tracks" : "chapters");
                for (int i = 0; i < children.size(); i++) {
                    JsonObject t = put(children.get(i), kind.equals("albums") ? "track" : "chapter", c);
                    t.addProperty("number", i + 1);
                }
            }
        }
        for (JsonElement u : people.getAsJsonArray("users")) {
            for (JsonElement w : u.getAsJsonObject().getAsJsonArray("wallet")) {
                JsonObject entry = w.getAsJsonObject();
                if (!entry.has("walletId")) walletChildren(entry, article(s(entry, "articleId")));
            }
        }
    }

    private JsonObject put(JsonElement e, String kind, JsonObject parent) {
        JsonObject o = e.getAsJsonObject();
        o.addProperty("kind", kind);
        if (parent != null) {
            o.addProperty("parentId", s(parent, "id"));
            o.addProperty("artistId", s(parent, "artistId"));
        }
        articles.put(s(o, "id"), o);
        return o;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Instant date(String text) {
        return OffsetDateTime.parse(text, DATE).toInstant();
    }

    static String now() {
        return DATE.format(Instant.now());
    }

    JsonObject article(String id) {
        JsonObject a = id == null ? null : articles.get(id);
        if (a == null) fail(404, "ARTICLE_NOT_FOUND");
        return a;
    }

    JsonObject subscriptionType(String id) {
        for (JsonElement t : catalogue.getAsJsonArray("subscriptionTypes")) if (s(t.getAsJsonObject(), "id").equals(id)) return t.getAsJsonObject();
        return null;
    }

    List<JsonObject> users() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement u : people.getAsJsonArray("users")) list.add(u.getAsJsonObject());
        return list;
    }

    JsonObject userByMsisdn(String msisdn) {
        for (JsonObject u : users()) if (s(u, "msisdn").equals(msisdn)) return u;
        return null;
    }

    /** The signed-in user of the request; null for a client token unless required (403). No valid token: 401. */
    JsonObject user(Req r, boolean required) {
        if (r.session == null) throw new Fail(json(401, err("error", "invalid_token")));
        if (r.session.user == null && required) fail(403, "USER_TOKEN_REQUIRED");
        return r.session.user;
    }

    private void gatewayKey(Req r, String service) {
        String key = s(config.getAsJsonObject("gatewayKeys"), service);
        if (key == null || !key.equals(r.headers.get("x-mm-gateway-key"))) fail(403, "INVALID_GATEWAY_KEY");
    }

    private Session newSession(JsonObject user, String client) {
        Session s = new Session();
        s.user = user;
        s.client = client;
        s.access = (user == null ? "C" : "U") + UUID.randomUUID().toString().replace("-", "");
        s.refresh = "R" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.access, s);
        refreshes.put(s.refresh, s);
        return s;
    }

    private Res tokens(Session s) {
        JsonObject o = err("access_token", s.access, "refresh_token", s.refresh, "token_type", "bearer");
        o.addProperty("expires_in", 3600);
        return json(200, o);
    }

    Set<String> owned(JsonObject user) {
        Set<String> ids = new HashSet<>();
        if (user == null) return ids;
        for (JsonElement w : user.getAsJsonArray("wallet")) {
            ids.add(s(w.getAsJsonObject(), "articleId"));
            for (JsonElement c : w.getAsJsonObject().getAsJsonArray("children")) ids.add(s(c.getAsJsonObject(), "articleId"));
        }
        return ids;
    }

    /** A wallet entry or a child entry of the user, by wallet article id or (top level only) by article id. */
    JsonObject walletEntry(JsonObject user, String walletId, String articleId) {
        for (JsonElement w : user.getAsJsonArray("wallet")) {
            JsonObject e = w.getAsJsonObject();
            if (articleId != null && articleId.equals(s(e, "articleId"))) return e;
            if (walletId != null && walletId.equals(s(e, "walletId"))) return e;
            for (JsonElement c : e.getAsJsonArray("children")) if (walletId != null && walletId.equals(s(c.getAsJsonObject(), "walletId"))) return c.getAsJsonObject();
        }
        return null;
    }

    private void walletChildren(JsonObject entry, JsonObject a) {
        entry.addProperty("walletId", String.valueOf(seq.incrementAndGet()));
        JsonArray children = new JsonArray();
        JsonArray parts = a.has("tracks") ? a.getAsJsonArray("tracks") : a.has("chapters") ? a.getAsJsonArray("chapters") : new JsonArray();
        for (JsonElement p : parts) children.add(err("walletId", String.valueOf(seq.incrementAndGet()), "articleId", s(p.getAsJsonObject(), "id")));
        entry.add("children", children);
    }

    private JsonObject addToWallet(JsonObject user, JsonObject a, String via) {
        JsonObject entry = err("articleId", s(a, "id"), "created", now(), "via", via);
        walletChildren(entry, a);
        user.getAsJsonArray("wallet").add(entry);
        return entry;
    }

    private void transaction(JsonObject user, String type, String articleId, String title, BigDecimal amount) {
        JsonObject t = err("id", String.valueOf(seq.incrementAndGet()), "transactionType", type, "transactionDate", now(),
                "articleId", articleId, "title", title, "amount", amount.setScale(2).toPlainString());
        user.getAsJsonArray("transactions").add(t);
    }

    /** Takes the amount off the user's operator balance; null when it does not suffice. */
    private String charge(JsonObject user, String price) {
        if (user.has("blocked") && user.get("blocked").getAsBoolean()) return "CONTENT_BLOCKED";
        BigDecimal balance = new BigDecimal(s(user, "balance")), amount = new BigDecimal(price);
        if (balance.compareTo(amount) < 0) return "INSUFFICIENT_FUNDS";
        user.addProperty("balance", balance.subtract(amount).setScale(2).toPlainString());
        return null;
    }

    String price(JsonObject a) {
        return s(a, "price");
    }

    String contentType(JsonObject a) {
        switch (s(a, "kind")) {
            case "album": return "ALBUM";
            case "track": return "FULL_TRACK_MUSIC";
            case "audiobook": return "AUDIO_BOOK";
            case "chapter": return "AUDIO_BOOK_CHAPTER";
            default: return "ARTIST";
        }
    }

    // ---------------------------------------------------------------- subscriptions

    boolean active(JsonObject sub) {
        return !"CANCELED".equals(s(sub, "state"));
    }

    boolean covers(JsonObject type, String contentType) {
        for (JsonElement c : type.getAsJsonArray("contingents"))
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("contentTypes")) if (t.getAsString().equals(contentType)) return true;
        return false;
    }

    JsonObject userSubscription(JsonObject user, String id) {
        for (JsonElement e : user.getAsJsonArray("subscriptions")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    JsonObject activeOfType(JsonObject user, String typeId) {
        for (JsonElement e : user.getAsJsonArray("subscriptions")) {
            JsonObject sub = e.getAsJsonObject();
            if (active(sub) && s(sub, "typeId").equals(typeId)) return sub;
        }
        return null;
    }

    JsonObject typeJson(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "description", "productCode", "typeCategory", "durationValue", "durationUnit"}) o.addProperty(k, s(t, k));
        o.add("businessModels", t.get("businessModels").deepCopy());
        o.add("contingents", t.get("contingents").deepCopy());
        o.add("subscriptionTypePrice", money(price(t)));
        JsonArray attributes = new JsonArray();
        attributes.add(err("key", "durationUnit", "value", s(t, "durationUnit")));
        attributes.add(err("key", "durationValue", "value", s(t, "durationValue")));
        o.add("attributes", attributes);
        o.addProperty("subscribable", true);
        if (t.has("payment_platform")) o.addProperty("payment_platform", s(t, "payment_platform"));
        return o;
    }

    JsonObject money(String amount) {
        return err("amount", amount, "currency", s(catalogue, "currency"));
    }

    JsonObject subscriptionJson(JsonObject sub) {
        JsonObject t = subscriptionType(s(sub, "typeId")), o = new JsonObject();
        boolean canceled = !active(sub) || sub.has("tagged");
        o.addProperty("id", s(sub, "id"));
        o.addProperty("typeId", s(sub, "typeId"));
        o.addProperty("subscriptionTypeId", s(sub, "typeId"));
        o.addProperty("name", s(t, "name"));
        o.addProperty("created", s(sub, "created"));
        o.addProperty("active", active(sub));
        o.addProperty("canceled", canceled);
        o.addProperty("state", active(sub) ? "ACTIVE" : "CANCELED");
        // Subscriptions renew each period, so the end date is the end of the current period.
        ZonedDateTime end = date(s(sub, "created")).atZone(ZoneOffset.UTC);
        java.time.temporal.ChronoUnit unit = java.time.temporal.ChronoUnit.valueOf(Map.of("DAY", "DAYS", "WEEK", "WEEKS", "YEAR", "YEARS").getOrDefault(s(t, "durationUnit"), "MONTHS"));
        while (!end.toInstant().isAfter(Instant.now())) end = end.plus(Long.parseLong(s(t, "durationValue")), unit);
        o.addProperty("endDate", sub.has("endDate") ? s(sub, "endDate") : DATE.format(end));
        if (sub.has("tagged")) {
            o.addProperty("taggedForCancellation", true);
            o.addProperty("subState", "TAGGED_FOR_CANCEL");
        }
        o.add("price", money(price(t)));
        JsonArray contingents = new JsonArray();
        for (JsonElement c : t.getAsJsonArray("contingents")) {
            JsonObject copy = c.getAsJsonObject().deepCopy();
            copy.addProperty("amount", active(sub) ? sub.get("credits").getAsInt() : 0);
            contingents.add(copy);
        }
        o.add("contingents", contingents);
        o.add("subscriptionType", typeJson(t));
        return o;
    }

    private JsonObject createSubscription(JsonObject user, JsonObject type) {
        JsonObject sub = err("id", String.valueOf(seq.incrementAndGet()), "typeId", s(type, "id"), "created", now());
        int credits = 0;
        for (JsonElement c : type.getAsJsonArray("contingents")) credits += c.getAsJsonObject().get("amount").getAsInt();
        sub.addProperty("credits", credits);
        user.getAsJsonArray("subscriptions").add(sub);
        return sub;
    }

    /** lcm payment/subscription: charges the first period and creates the subscription. */
    JsonObject subscribe(JsonObject user, String typeId) {
        JsonObject type = typeId == null ? null : subscriptionType(typeId);
        if (type == null) fail(404, "SUBSCRIPTION_TYPE_NOT_FOUND");
        JsonObject existing = activeOfType(user, typeId);
        if (existing != null) return err("subscriptionId", s(existing, "id"), "paymentStatus", "CAPTURE_FAILED", "statusReasonCode", "USER_ALREADY_SUBSCRIBED");
        String refused = charge(user, price(type));
        if (refused != null) return err("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", refused);
        JsonObject sub = createSubscription(user, type);
        transaction(user, "PAYMENT_SUBSCRIPTION", typeId, s(type, "name"), new BigDecimal(price(type)));
        return err("subscriptionId", s(sub, "id"), "id", s(sub, "id"), "typeId", typeId, "paymentStatus", "CAPTURED");
    }

    // ---------------------------------------------------------------- police, device, tokens

    private Res versionCheck(Req r) {
        JsonObject release = config.getAsJsonObject("release");
        String version = q(r, "version"), os = q(r, "osVersion");
        if (q(r, "identifier") == null || version == null) fail(400, "MISSING_PARAMETER");
        int v = Integer.parseInt(version), osVersion = os == null ? Integer.MAX_VALUE : Integer.parseInt(os);
        JsonObject o = new JsonObject();
        if (v < release.get("versionCode").getAsInt() && osVersion >= release.get("minOsVersion").getAsInt()) {
            o.addProperty("versionCode", release.get("versionCode").getAsInt());
            o.addProperty("forceUpdate", v < release.get("minVersionCode").getAsInt());
            o.addProperty("urlType", s(release, "urlType"));
            o.addProperty("title", s(release, "title"));
            o.addProperty("url", s(release, "url").replace("{base}", r.base));
        }
        return json(200, o);
    }

    private Res authToken(Req r) {
        boolean known = false;
        for (JsonElement c : config.getAsJsonArray("clients"))
            known |= s(c.getAsJsonObject(), "clientId").equals(b(r, "client_id")) && s(c.getAsJsonObject(), "clientSecret").equals(b(r, "client_secret"));
        if (!known) fail(400, "invalid_client"); // never 401: the app refreshes tokens on any 401, this call included
        if ("client_credentials".equals(b(r, "grant_type"))) return tokens(newSession(null, b(r, "client_id")));
        if (!"refresh_token".equals(b(r, "grant_type"))) fail(400, "unsupported_grant_type");
        Session old = b(r, "refresh_token") == null ? null : refreshes.remove(b(r, "refresh_token"));
        if (old == null) fail(400, "invalid_grant");
        sessions.remove(old.access);
        return tokens(newSession(old.user, old.client));
    }

    private Res device(Req r) {
        gatewayKey(r, "gatewayGames");
        String id = "dev-" + UUID.randomUUID();
        devices.put(id, String.valueOf(q(r, "ua")));
        return json(200, err("id", id, "ua", String.valueOf(q(r, "ua"))));
    }

    private Res tokenDetails(Req r) {
        JsonObject u = user(r, false), o = new JsonObject(), clientConfig = new JsonObject();
        if (u != null) o.addProperty("uuid", s(u, "uuid"));
        o.addProperty("client_id", r.session.client);
        JsonArray codes = new JsonArray();
        for (String lang : languages()) codes.add(lang);
        clientConfig.add("language_codes", codes);
        clientConfig.addProperty("default_language_code", "en");
        o.add("client_config", clientConfig);
        return json(200, o);
    }

    List<String> languages() {
        List<String> langs = new ArrayList<>();
        for (String f : Objects.requireNonNull(new File(dataDir, "i18n").list())) if (f.endsWith(".json")) langs.add(f.replace(".json", ""));
        Collections.sort(langs);
        return langs;
    }

    private Res translation(Req r, String project) {
        gatewayKey(r, "i18n");
        boolean known = false;
        for (JsonElement p : config.getAsJsonArray("localizationProjects")) known |= p.getAsString().equals(project);
        if (!known) fail(404, "PROJECT_NOT_FOUND");
        String lang = Optional.ofNullable(q(r, "lang")).orElse("en");
        return json(200, read("i18n/" + (languages().contains(lang) ? lang : "en") + ".json"));
    }

    // ---------------------------------------------------------------- sign-in

    private Res autologin(Req r, String clientToken) {
        Session client = sessions.get(clientToken);
        if (client == null || client.user != null) fail(401, "token_not_valid");
        JsonObject u = userByMsisdn(String.valueOf(s(people.getAsJsonObject("network"), "msisdn")));
        if (u == null) fail(403, "AUTOLOGIN_NOT_POSSIBLE");
        Session s = newSession(u, client.client);
        return json(200, err("accessToken", s.access, "refreshToken", s.refresh, "msisdn", s(u, "msisdn")));
    }

    private Res sendPin(Req r, String msisdn) {
        user(r, false);
        if (userByMsisdn(msisdn) == null) fail(404, "USER_NOT_FOUND");
        String token = "G" + UUID.randomUUID().toString().replace("-", ""), pin = String.format("%04d", random.nextInt(10000));
        pins.put(token, new String[]{msisdn, pin});
        pinsByMsisdn.put(msisdn, pin);
        return json(200, err("token", token));
    }

    private Res validatePin(String pin, String token) {
        String[] sent = pins.get(token);
        if (sent == null) fail(404, "TOKEN_NOT_FOUND");
        if (!sent[1].equals(pin)) fail(403, "INVALID_PIN");
        pins.remove(token);
        Session s = newSession(userByMsisdn(sent[0]), "pin");
        return json(200, err("access_token", s.access, "refresh_token", s.refresh));
    }

    /** The app watches for navigations to https://redirect.example/callback; results go to /callback on the redirect's host. */
    private String callback(String redirect, String... params) {
        String target = "https://redirect.example/callback";
        try {
            URI uri = URI.create(decode(String.valueOf(redirect)));
            if (uri.getScheme() != null && uri.getHost() != null) target = uri.getScheme() + "://" + uri.getHost() + "/callback";
        } catch (IllegalArgumentException ignored) {
        }
        StringBuilder sb = new StringBuilder(target);
        for (int i = 0; i + 1 < params.length; i += 2) sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
        return sb.toString();
    }

    private Res signedIn(String redirect, JsonObject u, String client) {
        Session s = newSession(u, client);
        return redirect(callback(redirect, "status", "success", "userToken", s.access, "refreshToken", s.refresh, "trackingId", String.valueOf(seq.incrementAndGet())));
    }

    private Res loginDialog(Req r) {
        Session client = sessions.get(String.valueOf(q(r, "access_token")));
        if (client == null) return redirect(callback(q(r, "redirect"), "status", "error", "errorCode", "token_not_valid"));
        JsonObject network = userByMsisdn(String.valueOf(s(people.getAsJsonObject("network"), "msisdn")));
        if (network != null && !"MANUAL".equalsIgnoreCase(q(r, "authMode"))) return signedIn(q(r, "redirect"), network, client.client);
        return page("Sign in", loginForm(q(r, "access_token"), q(r, "redirect"), ""));
    }

    private String loginForm(String token, String redirect, String message) {
        return "<p>" + message + "</p><form method='post' action='login'>"
                + hidden("access_token", token) + hidden("redirect", redirect)
                + "<input name='msisdn' placeholder='Mobile number'><input name='password' type='password' placeholder='Password'>"
                + "<button name='action' value='login'>Sign in</button><button name='action' value='cancel'>Cancel</button></form>";
    }

    private Res loginSubmit(Req r) {
        if ("cancel".equals(b(r, "action"))) return redirect(callback(b(r, "redirect"), "status", "cancelled"));
        Session client = sessions.get(String.valueOf(b(r, "access_token")));
        if (client == null) return redirect(callback(b(r, "redirect"), "status", "error", "errorCode", "token_not_valid"));
        JsonObject u = userByMsisdn(String.valueOf(b(r, "msisdn")));
        if (u == null || !s(u, "password").equals(b(r, "password")))
            return page("Sign in", loginForm(b(r, "access_token"), b(r, "redirect"), "Wrong mobile number or password."));
        return signedIn(b(r, "redirect"), u, client.client);
    }

    private Res subscribeDialog(Req r) {
        Session s = sessions.get(String.valueOf(q(r, "access_token")));
        if (s == null || s.user == null) return redirect(callback(q(r, "redirect"), "status", "error", "errorCode", "token_not_valid"));
        JsonObject t = subscriptionType(String.valueOf(q(r, "subscriptionTypeId")));
        if (t == null) return redirect(callback(q(r, "redirect"), "status", "error", "consumerDescription", "SUBSCRIPTION_TYPE_NOT_FOUND"));
        return page("Subscribe", "<h2>" + s(t, "name") + "</h2><p>" + s(t, "description") + "</p><p>" + price(t) + " " + s(catalogue, "currency")
                + " / " + s(t, "durationUnit").toLowerCase() + "</p><form method='post' action='confirm'>" + hidden("access_token", s.access)
                + hidden("subscriptionTypeId", s(t, "id")) + hidden("redirect", q(r, "redirect"))
                + "<button name='action' value='confirm'>Subscribe</button><button name='action' value='cancel'>Cancel</button></form>");
    }

    private Res subscribeSubmit(Req r) {
        if ("cancel".equals(b(r, "action"))) return redirect(callback(b(r, "redirect"), "status", "cancelled"));
        Session s = sessions.get(String.valueOf(b(r, "access_token")));
        if (s == null || s.user == null) return redirect(callback(b(r, "redirect"), "status", "error", "errorCode", "token_not_valid"));
        JsonObject result;
        try {
            result = subscribe(s.user, b(r, "subscriptionTypeId"));
        } catch (Fail f) {
            result = err("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", "SUBSCRIPTION_TYPE_NOT_FOUND");
        }
        if ("CAPTURED".equals(s(result, "paymentStatus")))
            return redirect(callback(b(r, "redirect"), "status", "success", "subscriptionId", s(result, "subscriptionId"), "userToken", s.access, "refreshToken", s.refresh));
        return redirect(callback(b(r, "redirect"), "status", "error", "consumerDescription", s(result, "statusReasonCode")));
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + String.valueOf(value).replace("'", "&#39;") + "'>";
    }

    private static Res page(String title, String body) {
        return new Res(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- user data

    private Res putUserData(Req r) {
        JsonObject data = user(r, true).getAsJsonObject("userdata");
        r.body.entrySet().forEach(e -> data.addProperty(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        return json(200, data);
    }

    private Res userDataKey(Req r, String key, boolean put) {
        JsonObject data = user(r, true).getAsJsonObject("userdata");
        if (put) {
            if (b(r, "value") == null) fail(400, "VALUE_MISSING");
            data.addProperty(key, b(r, "value"));
        }
        if (!data.has(key)) return json(404, new JsonObject());
        return json(200, err("key", key, "value", s(data, key)));
    }

    private Res passcode(Req r) {
        JsonObject u = user(r, true);
        String code = Optional.ofNullable(b(r, "passcode")).orElse(b(r, "code"));
        if (at(r, "GET", "api/passcode")) return u.has("passcode") ? json(200, err("passcodeSet", "true")) : json(404, new JsonObject());
        if (at(r, "POST", "api/passcode/remind")) {
            if (!u.has("passcode")) fail(404, "PASSCODE_NOT_SET");
            return json(200, err("sentTo", s(u, "msisdn")));
        }
        if (at(r, "GET", "api/passcode/(\\w+)")) {
            if (!groups[1].equals(s(u, "passcode"))) fail(403, "WRONG_PASSCODE");
            return json(200, err("valid", "true"));
        }
        if (at(r, "POST", "api/passcode") || at(r, "PUT", "api/passcode")) {
            if (r.method.equals("PUT") && !String.valueOf(s(u, "passcode")).equals(Optional.ofNullable(b(r, "oldPasscode")).orElse(b(r, "currentPasscode"))))
                fail(403, "WRONG_PASSCODE");
            String next = Optional.ofNullable(b(r, "newPasscode")).orElse(code);
            if (next == null || !next.matches("\\d{4,8}")) fail(400, "INVALID_PASSCODE");
            u.addProperty("passcode", next);
            return json(200, err("passcodeSet", "true"));
        }
        if (at(r, "DELETE", "api/passcode")) {
            u.remove("passcode");
            return json(200, new JsonObject());
        }
        return null;
    }

    private Res searchHistory(Req r) {
        JsonObject u = user(r, true);
        String filter = Optional.ofNullable(q(r, "searchQuery")).orElse("").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("searchHistory")) if (e.getAsString().toLowerCase().contains(filter)) out.add(e);
        return json(200, out);
    }

    private Res saveSearch(Req r) {
        JsonArray history = user(r, true).getAsJsonArray("searchHistory");
        String query = b(r, "searchQuery");
        if (query == null || query.isBlank()) fail(400, "SEARCH_QUERY_MISSING");
        List<JsonElement> list = history.asList();
        list.remove(new JsonPrimitive(query));
        list.add(0, new JsonPrimitive(query));
        while (list.size() > 20) list.remove(20);
        return json(201, err("searchQuery", query));
    }

    private Res deviceRegistration(Req r) {
        JsonObject u = user(r, true);
        JsonArray registered = u.getAsJsonArray("devices");
        if (at(r, "GET", "device-limitation-api-v1/api/deviceregistration")) return json(200, registered);
        if (!at(r, r.method, "device-limitation-api-v1/api/deviceregistration/(.+)")) return null;
        String uuid = groups[1];
        JsonObject existing = null;
        for (JsonElement d : registered) if (s(d.getAsJsonObject(), "installationUuid").equals(uuid)) existing = d.getAsJsonObject();
        if (r.method.equals("DELETE")) {
            if (existing == null) fail(404, "DEVICE_NOT_FOUND");
            registered.remove(existing);
            return json(200, err("installationUuid", uuid));
        }
        if (!r.method.equals("PUT")) return null;
        if (existing != null) return json(200, existing);
        int max = u.has("maxDevices") ? u.get("maxDevices").getAsInt() : 3;
        if (registered.size() >= max) {
            JsonObject o = err("error", "DEVICE_LIMIT_REACHED");
            o.addProperty("maxDevices", max);
            return json(403, o);
        }
        JsonObject d = err("installationUuid", uuid, "deviceId", b(r, "deviceId"), "distributionChannel", b(r, "distributionChannel"), "registered", now());
        registered.add(d);
        return json(201, d);
    }

    private Res personalisation(Req r) {
        JsonObject u = user(r, true);
        if (r.method.equals("PUT")) {
            if (q(r, "activate") == null) fail(400, "ACTIVATE_MISSING");
            u.addProperty("personalisation", Boolean.parseBoolean(q(r, "activate")));
        } else if (r.method.equals("DELETE")) {
            u.remove("personalisation");
        }
        JsonObject o = new JsonObject();
        o.addProperty("userPersonalisationActive", u.has("personalisation") && u.get("personalisation").getAsBoolean());
        return json(200, o);
    }

    private Res streamingReport(Req r, String ticket) {
        user(r, true);
        JsonObject report = r.body.deepCopy();
        report.addProperty("ticket", ticket);
        streamingReports.add(report);
        return json(200, err("ticket", ticket, "status", "RECORDED"));
    }

    private Res flag(Req r, String flagType, String articleId, Boolean set) {
        JsonObject u = user(r, true);
        article(articleId);
        if (!u.has("flags")) u.add("flags", new JsonObject());
        JsonObject flags = u.getAsJsonObject("flags");
        if (!flags.has(flagType)) flags.add(flagType, new JsonArray());
        JsonArray list = flags.getAsJsonArray(flagType);
        JsonPrimitive id = new JsonPrimitive(articleId);
        if (Boolean.TRUE.equals(set) && !list.contains(id)) list.add(id);
        if (Boolean.FALSE.equals(set) && !list.remove(id)) fail(404, "FLAG_NOT_FOUND");
        JsonObject o = err("articleId", articleId, "flagType", flagType);
        o.addProperty("flagged", list.contains(id));
        return json(set == null && !list.contains(id) ? 404 : 200, o);
    }

    private Res library(Req r, String articleId, Boolean add) {
        JsonArray favourites = user(r, true).getAsJsonArray("favourites");
        article(articleId);
        JsonPrimitive id = new JsonPrimitive(articleId);
        if (Boolean.TRUE.equals(add) && !favourites.contains(id)) favourites.add(id);
        if (Boolean.FALSE.equals(add) && !favourites.remove(id)) fail(404, "NOT_IN_LIBRARY");
        JsonObject o = err("articleId", articleId);
        o.addProperty("inLibrary", favourites.contains(id));
        return json(add == null && !favourites.contains(id) ? 404 : 200, o);
    }

    private Res newsletter(Req r) {
        String email = b(r, "email");
        if (email == null || !email.contains("@")) fail(400, "INVALID_EMAIL");
        if (!people.has("newsletter")) people.add("newsletter", new JsonArray());
        people.getAsJsonArray("newsletter").add(r.body);
        return json(200, err("email", email, "status", "SUBSCRIBED"));
    }

    // ---------------------------------------------------------------- purchases

    private Res purchaseOptions(Req r, String articleId) {
        JsonObject u = user(r, true), a = article(articleId), o = err("articleId", articleId);
        String type = contentType(a);
        JsonArray consume = new JsonArray(), purchase = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("subscriptions")) {
            JsonObject sub = e.getAsJsonObject(), t = subscriptionType(s(sub, "typeId"));
            if (active(sub) && covers(t, type) && sub.get("credits").getAsInt() > 0 && price(a) != null) {
                JsonObject c = err("purchaseIdentifier", s(sub, "id"), "businessModel", t.getAsJsonArray("businessModels").get(0).getAsString(), "type", "SUBSCRIPTION_CONSUMPTION", "name", s(t, "name"));
                c.addProperty("remainingCredits", sub.get("credits").getAsInt());
                consume.add(c);
            }
        }
        if (price(a) != null) {
            purchase.add(err("type", "DTO", "amount", price(a), "currency", s(catalogue, "currency"), "name", s(a, "title"),
                    "description", s(a, "title"), "purchaseIdentifier", articleId, "businessModel", "DTO"));
            for (JsonElement e : catalogue.getAsJsonArray("subscriptionTypes")) {
                JsonObject t = e.getAsJsonObject();
                if (covers(t, type) && activeOfType(u, s(t, "id")) == null)
                    purchase.add(err("type", "SUBSCRIPTION", "amount", price(t), "currency", s(catalogue, "currency"), "name", s(t, "name"),
                            "description", s(t, "description"), "purchaseIdentifier", s(t, "id"), "businessModel", t.getAsJsonArray("businessModels").get(0).getAsString()));
            }
        }
        o.add("consume", consume);
        o.add("purchase", purchase);
        return json(200, o);
    }

    private Res payArticle(Req r) {
        JsonObject u = user(r, true), a = article(b(r, "articleId"));
        if (price(a) == null) fail(400, "ARTICLE_NOT_PURCHASABLE");
        if (owned(u).contains(s(a, "id"))) fail(409, "ARTICLE_ALREADY_PURCHASED");
        String refused = charge(u, price(a));
        if (refused != null) return json(200, err("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", refused, "articleId", s(a, "id")));
        JsonObject entry = addToWallet(u, a, "PAYMENT");
        transaction(u, "PAYMENT_ARTICLE", s(a, "id"), Optional.ofNullable(b(r, "billText")).orElse(s(a, "title")), new BigDecimal(price(a)));
        return json(200, err("paymentStatus", "CAPTURED", "articleId", s(a, "id"), "walletArticleId", s(entry, "walletId"),
                "amount", price(a), "currency", s(catalogue, "currency")));
    }

    private Res consume(Req r, JsonObject u, String articleId, String subscriptionId) {
        JsonObject a = article(articleId), sub = subscriptionId == null ? null : userSubscription(u, subscriptionId);
        if (sub == null) fail(404, "SUBSCRIPTION_NOT_FOUND");
        if (!active(sub)) fail(403, "SUBSCRIPTION_NOT_ACTIVE");
        JsonObject t = subscriptionType(s(sub, "typeId"));
        if (!covers(t, contentType(a)) || price(a) == null) fail(403, "CONTENT_TYPE_NOT_COVERED");
        if (owned(u).contains(articleId)) fail(409, "ARTICLE_ALREADY_PURCHASED");
        if (sub.get("credits").getAsInt() <= 0)
            return json(200, err("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", "NO_CREDITS_LEFT", "subscriptionId", subscriptionId));
        sub.addProperty("credits", sub.get("credits").getAsInt() - 1);
        JsonObject entry = addToWallet(u, a, "CONSUMPTION");
        transaction(u, "CONSUMPTION", articleId, s(a, "title"), BigDecimal.ZERO);
        JsonObject o = err("paymentStatus", "CAPTURED", "subscriptionId", subscriptionId, "articleId", articleId, "walletArticleId", s(entry, "walletId"));
        o.addProperty("remainingCredits", sub.get("credits").getAsInt());
        return json(200, o);
    }

    private Res purchaseAndConsume(Req r) {
        JsonObject u = user(r, true), result = subscribe(u, b(r, "typeId"));
        if (!"CAPTURED".equals(s(result, "paymentStatus")) || b(r, "articleId") == null) return json(200, result);
        return consume(r, u, b(r, "articleId"), s(result, "subscriptionId"));
    }

    private void cancel(JsonObject sub, boolean now) {
        if (now) {
            sub.addProperty("state", "CANCELED");
            sub.addProperty("endDate", now());
            sub.remove("tagged");
        } else {
            sub.addProperty("tagged", true);
        }
    }

    private Res changeSubscription(Req r, String id, String action) {
        JsonObject u = user(r, true), sub = userSubscription(u, id);
        if (sub == null) fail(404, "SUBSCRIPTION_NOT_FOUND");
        if (!active(sub)) fail(409, "SUBSCRIPTION_NOT_ACTIVE");
        if (action.equals("revert")) {
            if (!sub.has("tagged")) fail(409, "SUBSCRIPTION_NOT_CANCELLED");
            sub.remove("tagged");
        } else {
            if (sub.has("tagged") && action.equals("cancel")) fail(409, "SUBSCRIPTION_ALREADY_CANCELLED");
            cancel(sub, action.equals("cancelNow"));
        }
        return json(200, subscriptionJson(sub));
    }

    private Res upgrade(Req r, String id) {
        JsonObject u = user(r, true), sub = userSubscription(u, id);
        if (sub == null || !active(sub)) fail(404, "SUBSCRIPTION_NOT_FOUND");
        String typeId = Optional.ofNullable(b(r, "typeId")).orElse(b(r, "id"));
        if (s(sub, "typeId").equals(typeId)) return json(200, err("subscriptionId", id, "paymentStatus", "CAPTURE_FAILED", "statusReasonCode", "USER_ALREADY_SUBSCRIBED"));
        JsonObject type = typeId == null ? null : subscriptionType(typeId);
        if (type == null) fail(404, "SUBSCRIPTION_TYPE_NOT_FOUND");
        String refused = charge(u, price(type));
        if (refused != null) return json(200, err("paymentStatus", "CAPTURE_FAILED", "statusReasonCode", refused));
        cancel(sub, true);
        JsonObject next = createSubscription(u, type);
        transaction(u, "PAYMENT_SUBSCRIPTION", typeId, s(type, "name"), new BigDecimal(price(type)));
        return json(200, err("subscriptionId", s(next, "id"), "id", s(next, "id"), "typeId", typeId, "paymentStatus", "CAPTURED"));
    }

    private Res subscriptions(Req r) {
        JsonObject u = user(r, true);
        List<String> types = r.query.getOrDefault("inclContTypes", List.of());
        JsonArray out = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("subscriptions")) {
            JsonObject sub = e.getAsJsonObject(), t = subscriptionType(s(sub, "typeId"));
            if (!active(sub) && !"true".equals(q(r, "inclCancelled"))) continue;
            if (types.isEmpty() || types.stream().anyMatch(c -> covers(t, c))) out.add(subscriptionJson(sub));
        }
        return json(200, out);
    }

    private Res subscriptionTypes(Req r, boolean purchasableOnly) {
        JsonObject u = user(r, false);
        List<String> types = r.query.getOrDefault("inclContTypes", List.of());
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("subscriptionTypes")) {
            JsonObject t = e.getAsJsonObject();
            if (purchasableOnly && u != null && activeOfType(u, s(t, "id")) != null) continue;
            if (types.isEmpty() || types.stream().anyMatch(c -> covers(t, c))) out.add(typeJson(t));
        }
        return json(200, out);
    }

    private Res walletArticle(Req r, String articleId) {
        JsonObject u = user(r, true), entry = walletEntry(u, null, articleId);
        if (entry == null) return json(404, err("statusReasonCode", "ARTICLE_NOT_IN_WALLET", "articleId", articleId));
        return json(200, new Screens(this, r, u).walletItem(entry));
    }

    private Res wallet(Req r) {
        JsonObject u = user(r, true), o = new JsonObject();
        JsonArray items = new JsonArray();
        Screens screens = new Screens(this, r, u);
        for (JsonElement e : u.getAsJsonArray("wallet")) items.add(screens.walletItem(e.getAsJsonObject()));
        o.add("wallet", items);
        return json(200, o);
    }

    private Res delivery(Req r) {
        JsonObject u = user(r, true);
        String deviceId = b(r, "deviceId"), walletId = b(r, "walletArticleId");
        if (deviceId == null || walletId == null) fail(400, "MISSING_PARAMETER");
        if (!devices.containsKey(deviceId)) fail(403, "DEVICE_UNKNOWN");
        JsonObject entry = walletEntry(u, walletId.replaceAll("\\.0$", ""), null);
        if (entry == null) fail(404, "WALLET_VALID_LICENSE_NOT_FOUND");
        JsonObject a = article(s(entry, "articleId"));
        boolean zip = entry.has("children") && entry.getAsJsonArray("children").size() > 1;
        String token = UUID.randomUUID().toString().replace("-", ""), name = s(a, "title").replaceAll("[^A-Za-z0-9]+", "_") + (zip ? ".zip" : ".mp3");
        files.put(token, new String[]{s(u, "uuid"), s(entry, "walletId")});
        return json(200, err("uri", r.base + "/files/" + token + "/" + name, "walletArticleId", s(entry, "walletId"), "fileName", name));
    }

    private Res preview(Req r) {
        user(r, false);
        JsonObject a = article(b(r, "id"));
        if (!a.has("duration")) fail(400, "NO_PREVIEW");
        return json(200, err("url", r.base + "/media/preview/" + s(a, "id") + ".mp3"));
    }

    // ---------------------------------------------------------------- files

    private Res deliveredFile(Req r, String token) throws IOException {
        String[] f = files.get(token);
        if (f == null) fail(404, "FILE_NOT_FOUND");
        JsonObject u = null;
        for (JsonObject x : users()) if (s(x, "uuid").equals(f[0])) u = x;
        JsonObject entry = u == null ? null : walletEntry(u, f[1], null);
        if (entry == null) fail(410, "WALLET_VALID_LICENSE_NOT_FOUND");
        byte[] track = Files.readAllBytes(new File(dataDir, "media/track.mp3").toPath());
        if (!r.path.endsWith(".zip")) return range(r, track, "audio/mpeg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement c : entry.getAsJsonArray("children")) {
                JsonObject part = article(s(c.getAsJsonObject(), "articleId"));
                zip.putNextEntry(new ZipEntry(String.format("%02d %s.mp3", part.get("number").getAsInt(), s(part, "title").replaceAll("[^A-Za-z0-9]+", " ").trim())));
                zip.write(track);
                zip.closeEntry();
            }
        }
        return range(r, bytes.toByteArray(), "application/zip");
    }

    private Res file(File f, String type, Req r) throws IOException {
        if (!f.isFile()) fail(404, "FILE_NOT_FOUND");
        byte[] bytes = Files.readAllBytes(f.toPath());
        return r == null ? new Res(200, type, bytes) : range(r, bytes, type);
    }

    /** Honours "Range: bytes=<from>-[<to>]", which the app sends to resume a download. */
    private static Res range(Req r, byte[] bytes, String type) {
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.headers.get("range")));
        Res res;
        if (m.matches()) {
            int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(m.group(2)));
            if (from >= bytes.length) {
                res = new Res(416, null, new byte[0]);
                res.headers.put("Content-Range", "bytes */" + bytes.length);
                return res;
            }
            res = new Res(206, type, Arrays.copyOfRange(bytes, from, to + 1));
            res.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        } else {
            res = new Res(200, type, bytes);
        }
        res.headers.put("Accept-Ranges", "bytes");
        return res;
    }
}
