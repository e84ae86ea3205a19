/*
 * Stand-in for the older music app's backend (com.quaravex.android.app.music): its REST API
 * (everything under /api/, after whatever base path the app's resources name), the OAuth
 * /authorize endpoint that sends the SMS code, and the media and image URLs its answers point to.
 * Written from the app's IntentServices and model parsers. Works on the JSON files in
 * stubs/mmms-server/data (catalogue, CMS, texts, packages, users, vouchers, config), held in memory.
 */
package stubs.mmms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class MmmsServer {
    public static final int DEFAULT_PORT = 18081;
    private static final long DAY = 86_400_000L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private final JsonObject config;
    private final JsonObject cms;
    private final List<JsonObject> texts = new ArrayList<>();
    private final Map<Long, JsonObject> artists = new LinkedHashMap<>();
    private final Map<String, JsonObject> genres = new LinkedHashMap<>();
    private final Map<Long, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Long, Article> articles = new LinkedHashMap<>();
    private final Map<String, JsonObject> packages = new LinkedHashMap<>();
    private final Map<String, JsonObject> vouchers = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> smsCodes = new HashMap<>();
    private final Map<String, Long> mediaTokens = new HashMap<>();
    private final Map<String, Integer> faults = new HashMap<>();
    private final Map<String, Long> delays = new java.util.concurrent.ConcurrentHashMap<>();
    private long nextWalletId = 5001;

    static final class Article {
        long id, duration, releaseDate;
        int trackNr;
        String type, title, genre, description;
        long artistId;
        boolean bundleOnly;
        JsonObject price;
        Article album;
        final List<Article> tracks = new ArrayList<>();

        boolean collection() { return type.equals("album") || type.equals("audiobook"); }
        String thumb() { return "/images/album-" + (album != null ? album.id : id) + ".png"; }
    }

    static final class WalletRow {
        long id, purchaseDate;
        int licenses;
        Article article;
        final List<WalletRow> children = new ArrayList<>();
    }

    static final class Sub {
        String packageId;
        int credits;
        long expiry;
        boolean cancelled;

        boolean active() { return !cancelled && expiry > System.currentTimeMillis(); }
    }

    static final class User {
        String msisdn, password, campaignId, pushRegistration;
        BigDecimal chargeLimit;
        final List<Sub> subs = new ArrayList<>();
        final List<WalletRow> wallet = new ArrayList<>();
        final List<JsonObject> payments = new ArrayList<>();
    }

    static final class Session { String id, msisdn; }

    static final class Token {
        final String value, msisdn;
        final long expiry;
        Token(String value, String msisdn, long expiry) { this.value = value; this.msisdn = msisdn; this.expiry = expiry; }
    }

    static final class Req {
        HttpExchange ex;
        String method, path, base, newCookie;
        Map<String, String> query = new HashMap<>();
        Session session;

        String p(String key) { return query.get(key); }
        int i(String key, int def) { String v = query.get(key); return v == null || v.isEmpty() ? def : Integer.parseInt(v); }
    }

    static final class Reply {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8", location;
        Reply(int status, byte[] body) { this.status = status; this.body = body; }
    }

    public MmmsServer(File dataDir) {
        config = read(dataDir, "config.json").getAsJsonObject();
        cms = read(dataDir, "cms.json").getAsJsonObject();
        read(dataDir, "texts.json").getAsJsonArray().forEach(e -> texts.add(e.getAsJsonObject()));
        JsonObject cat = read(dataDir, "catalogue.json").getAsJsonObject();
        cat.getAsJsonArray("artists").forEach(e -> artists.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject()));
        cat.getAsJsonArray("genres").forEach(e -> genres.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
        cat.getAsJsonArray("categories").forEach(e -> categories.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject()));
        for (JsonElement e : cat.getAsJsonArray("albums")) {
            JsonObject o = e.getAsJsonObject();
            Article album = article(o, null);
            int nr = 1;
            for (JsonElement t : o.getAsJsonArray("tracks")) {
                Article track = article(t.getAsJsonObject(), album);
                track.trackNr = nr++;
                album.tracks.add(track);
            }
        }
        read(dataDir, "packages.json").getAsJsonArray().forEach(e -> packages.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
        read(dataDir, "vouchers.json").getAsJsonArray().forEach(e -> vouchers.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject()));
        for (JsonElement e : read(dataDir, "users.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.msisdn = o.get("msisdn").getAsString();
            u.password = o.get("password").getAsString();
            u.chargeLimit = o.has("chargeLimit") ? new BigDecimal(o.get("chargeLimit").getAsString()) : null;
            for (JsonElement s : o.getAsJsonArray("subscriptions")) {
                Sub sub = new Sub();
                sub.packageId = s.getAsJsonObject().get("packageId").getAsString();
                sub.credits = s.getAsJsonObject().get("remainingCredit").getAsInt();
                sub.expiry = System.currentTimeMillis() + s.getAsJsonObject().get("expiresInDays").getAsLong() * DAY;
                sub.cancelled = s.getAsJsonObject().has("cancelled") && s.getAsJsonObject().get("cancelled").getAsBoolean();
                u.subs.add(sub);
            }
            for (JsonElement w : o.getAsJsonArray("wallet")) {
                JsonObject wo = w.getAsJsonObject();
                WalletRow row = addPurchase(u, articles.get(wo.get("articleId").getAsLong()), date(wo.get("purchaseDate").getAsString()));
                if (wo.has("remainingLicenses")) setLicenses(row, wo.get("remainingLicenses").getAsInt());
            }
            users.put(u.msisdn, u);
        }
    }

    private Article article(JsonObject o, Article album) {
        Article a = new Article();
        a.id = o.get("id").getAsLong();
        a.album = album;
        a.type = album == null ? o.get("type").getAsString() : album.type.equals("audiobook") ? "audiobook_chapter" : "track";
        a.title = o.get("title").getAsString();
        a.artistId = o.has("artistId") ? o.get("artistId").getAsLong() : album.artistId;
        a.genre = o.has("genre") ? o.get("genre").getAsString() : album.genre;
        a.releaseDate = o.has("releaseDate") ? date(o.get("releaseDate").getAsString()) : album.releaseDate;
        a.bundleOnly = album != null ? album.bundleOnly : o.has("bundleOnly") && o.get("bundleOnly").getAsBoolean();
        a.price = o.has("price") ? o.getAsJsonObject("price") : null;
        a.duration = o.has("durationInSecs") ? o.get("durationInSecs").getAsLong() : 0;
        a.description = o.has("description") ? o.get("description").getAsString() : "";
        articles.put(a.id, a);
        return a;
    }

    private static JsonElement read(File dir, String name) {
        try (Reader r = Files.newBufferedReader(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    private static long date(String s) {
        return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    /** The SMS code last issued by /authorize for this msisdn (as sent, or with 0/+/00 prefixes), or null. */
    public synchronized String lastSmsCode(String msisdn) {
        Token t = smsCodes.get(norm(msisdn));
        return t == null ? null : t.value;
    }

    /** From now on requests whose path ends with this suffix answer this status, as a failing backend does. */
    public synchronized void fail(String pathSuffix, int status) {
        faults.put(pathSuffix, status);
    }

    /** From now on requests whose path ends with this suffix are answered only after this many milliseconds, as a slow backend does. */
    public void delay(String pathSuffix, long millis) {
        delays.put(pathSuffix, millis);
    }

    /** The push registration id the user's app last registered (notification/register), or null. */
    public synchronized String pushRegistrationOf(String msisdn) {
        User u = users.get(norm(msisdn));
        return u == null ? null : u.pushRegistration;
    }

    /** Forgets every session, as a restarted backend does: each client's next request starts a new one. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** The campaign the user's purchases are credited to (set through setCampaignId), or null. */
    public synchronized String campaignOf(String msisdn) {
        User u = users.get(norm(msisdn));
        return u == null ? null : u.campaignId;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/mmms-server/data");
        if (!dir.isDirectory()) dir = new File("../stubs/mmms-server/data");
        int port = new MmmsServer(dir).start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("mmms stand-in server on http://127.0.0.1:" + port + "/");
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        Req q = new Req();
        try {
            q.ex = ex;
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            q.base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                q.query.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) q.session = sessions.get(kv[1]);
            }
            for (Map.Entry<String, Long> d : delays.entrySet()) {
                if (q.path.endsWith(d.getKey())) java.util.concurrent.locks.LockSupport.parkNanos(d.getValue() * 1_000_000L);
            }
            synchronized (this) {
                r = route(q);
            }
        } catch (IllegalArgumentException e) { // bad numbers or escapes
            r = status(400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = status(500);
        }
        if (q.newCookie != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + q.newCookie + "; Path=/; HttpOnly");
        if (r.location != null) ex.getResponseHeaders().add("Location", r.location);
        if (r.body != null) ex.getResponseHeaders().add("Content-Type", r.type);
        boolean empty = r.body == null || r.body.length == 0 || r.status == 204 || q.method.equals("HEAD");
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) try (OutputStream os = ex.getResponseBody()) { write(os, r.body, q.path.startsWith("/media/") ? mediaBytesPerSecond : 0); }
        ex.close();
    }

    /** How fast media files go out, in bytes per second, as over a slow mobile network; 0 for no limit. */
    public volatile int mediaBytesPerSecond;

    private static void write(OutputStream os, byte[] body, int bytesPerSecond) throws IOException {
        if (bytesPerSecond <= 0) {
            os.write(body);
            return;
        }
        int chunk = Math.max(1, bytesPerSecond / 10);
        for (int i = 0; i < body.length; i += chunk) {
            os.write(body, i, Math.min(chunk, body.length - i));
            os.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Reply status(int status) { return new Reply(status, null); }

    private static Reply json(int status, JsonElement e) {
        return new Reply(status, GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String url) {
        Reply r = new Reply(307, url.getBytes(StandardCharsets.UTF_8));
        r.type = "text/plain; charset=utf-8";
        r.location = url;
        return r;
    }

    private Session newSession(Req q) {
        Session s = new Session();
        s.id = hex(16);
        sessions.put(s.id, s);
        q.session = s;
        q.newCookie = s.id;
        return s;
    }

    /** The logged-in user of the request's session; a request without a valid session gets a new one. */
    private User user(Req q) {
        if (q.session == null) newSession(q);
        return q.session.msisdn == null ? null : users.get(q.session.msisdn);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String norm(String msisdn) {
        if (msisdn == null) return null;
        String d = msisdn.replaceAll("[^0-9]", "");
        if (d.startsWith("00")) d = d.substring(2);
        else if (d.startsWith("0")) d = "49" + d.substring(1);
        return d.isEmpty() ? null : d;
    }

    private int cfg(String key) { return config.get(key).getAsInt(); }

    // ---- routing

    private Reply route(Req q) {
        String path = q.path;
        for (Map.Entry<String, Integer> f : faults.entrySet()) if (path.endsWith(f.getKey())) return status(f.getValue());
        if (path.endsWith("/authorize")) return q.method.equals("GET") ? authorize(q) : status(405);
        if (path.startsWith("/media/")) return media(q);
        if (path.startsWith("/images/")) return image(path);
        int at = path.lastIndexOf("/api/");
        if (at < 0) return status(404);
        String[] s = path.substring(at + 1).split("/");
        String area = s.length > 1 ? s[1] : "", op = s.length > 2 ? s[2] : "", arg = s.length > 3 ? s[3] : null;
        String want = area.equals("voucher") || area.equals("purchase")
                && (op.equals("article") || op.equals("package") || op.equals("setCampaignId")) ? "POST"
                : area.equals("purchase") && op.equals("subscription") ? "DELETE" : "GET";
        if (!want.equals(q.method)) return status(405);
        switch (area) {
            case "login": return login(q);
            case "logout":
                if (q.session != null) q.session.msisdn = null;
                return status(204);
            case "requiredClientMajorVersion": return json(200, config.get("requiredClientMajorVersion"));
            case "cms":
                if (s.length == 2) return json(200, cms.getAsJsonObject("pages"));
                return op.equals("collection") && arg != null ? collection(q, arg) : status(404);
            case "content": return content(q, op, arg);
            case "wallet":
            case "purchase":
            case "voucher":
            case "delivery":
            case "notification":
                if (area.equals("delivery") && op.equals("prelisten")) return prelisten(q, arg);
                if (area.equals("purchase") && op.equals("initialPaymentOptions")) return packageOptions(q);
                User u = user(q);
                if (u == null) return status(403);
                if (area.equals("purchase") && op.equals("subscription")) {
                    return s.length > 4 && arg.equals("cancel") ? cancelSubscription(u, s[4]) : status(404);
                }
                return userCall(q, u, area + "/" + op, arg);
            default: return status(404);
        }
    }

    private Reply userCall(Req q, User u, String call, String arg) {
        switch (call) {
            case "wallet/articles": return walletPage(q, u);
            case "wallet/remainingCredits": return json(200, new JsonPrimitive(credits(u)));
            case "wallet/subscriptions": return subscriptions(q, u);
            case "purchase/paymentOptions": return arg == null ? status(404) : paymentOptions(q, u, Long.parseLong(arg));
            case "purchase/article": return arg == null ? status(404) : pay(q, u, Long.parseLong(arg));
            case "purchase/package": return arg == null ? status(404) : buyPackage(u, arg);
            case "purchase/setCampaignId":
                if (arg == null) return status(404);
                u.campaignId = arg;
                return status(204);
            case "voucher/redeemSubscriptionVoucher": return arg == null ? status(404) : redeem(u, arg);
            case "delivery/download": return arg == null ? status(404) : deliver(q, u, Long.parseLong(arg));
            case "notification/register":
                if (arg == null) return status(404);
                if (q.p("msisdn") != null && !u.msisdn.equals(norm(q.p("msisdn")))) return status(403);
                u.pushRegistration = arg;
                return status(204);
            default: return status(404);
        }
    }

    // ---- OAuth and login

    private Reply authorize(Req q) {
        if (!"mtan".equals(q.p("response_type"))) return status(400);
        boolean client = false;
        for (JsonElement c : config.getAsJsonArray("oauthClients")) {
            client |= c.getAsJsonObject().get("clientId").getAsString().equals(q.p("client_id"))
                    && c.getAsJsonObject().get("clientSecret").getAsString().equals(q.p("client_secret"));
        }
        if (!client) return status(401);
        String msisdn = norm(q.p("login_hint"));
        if (msisdn == null || !users.containsKey(msisdn)) return status(400);
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(msisdn, new Token(code, msisdn, System.currentTimeMillis() + cfg("smsCodeLifetimeMinutes") * 60_000L));
        JsonObject o = new JsonObject();
        o.addProperty("recipient", msisdn);
        return json(200, o);
    }

    private Reply login(Req q) {
        String msisdn = norm(q.p("msisdn")), type = q.p("codeType"), code = q.p("code");
        if (msisdn == null || type == null || code == null) return status(400);
        User u = users.get(msisdn);
        long now = System.currentTimeMillis();
        Token token = null;
        switch (type) {
            case "PASSWORD":
                if (u != null && u.password.equals(code)) token = issueToken(msisdn);
                break;
            case "SMS_CODE":
                Token sms = smsCodes.get(msisdn);
                if (u != null && sms != null && sms.value.equals(code) && sms.expiry > now) {
                    smsCodes.remove(msisdn);
                    token = issueToken(msisdn);
                }
                break;
            case "ACCESS_TOKEN":
                Token old = tokens.get(code);
                if (u != null && old != null && old.msisdn.equals(msisdn) && old.expiry > now) token = old;
                break;
            default:
                return status(400);
        }
        if (token == null) return status(401);
        (q.session != null ? q.session : newSession(q)).msisdn = msisdn;
        JsonObject o = new JsonObject();
        o.addProperty("token", token.value);
        o.addProperty("expirationDate", token.expiry);
        o.addProperty("msisdn", msisdn);
        return json(200, o);
    }

    private Token issueToken(String msisdn) {
        Token t = new Token(hex(20), msisdn, System.currentTimeMillis() + cfg("tokenLifetimeDays") * DAY);
        tokens.put(t.value, t);
        return t;
    }

    // ---- catalogue

    private JsonObject artistRef(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", artistName(id));
        return o;
    }

    private String artistName(long id) {
        JsonObject a = artists.get(id);
        return a == null ? "" : a.get("name").getAsString();
    }

    /** An article as TrackViewModel.parseJSON reads it (tracks, chapters, albums and audiobooks). */
    private JsonObject item(Req q, Article a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("collectionItemType", a.type);
        o.addProperty("title", a.title);
        o.add("artist", artistRef(a.artistId));
        if (a.price != null) o.add("price", a.price.deepCopy());
        o.addProperty("thumbnailURL", q.base + a.thumb());
        o.addProperty("releaseDate", a.releaseDate);
        o.addProperty("bundleOnly", a.bundleOnly);
        if (a.collection()) {
            o.addProperty("nrOfTracks", a.tracks.size());
        } else {
            o.addProperty("durationInSecs", a.duration);
            o.addProperty("trackNr", a.trackNr);
            o.addProperty("albumId", a.album.id);
            o.addProperty("albumArtist", artistName(a.album.artistId));
            o.addProperty("albumTitle", a.album.title);
        }
        return o;
    }

    private JsonObject artistItem(Req q, long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("collectionItemType", "artist");
        o.addProperty("name", artistName(id));
        o.addProperty("thumbnailURL", q.base + "/images/artist-" + id + ".png");
        return o;
    }

    private List<Article> find(Predicate<Article> p) {
        return articles.values().stream().filter(p).collect(Collectors.toList());
    }

    private Reply page(Req q, List<JsonObject> all) {
        return json(200, pageObject(q, all));
    }

    private JsonObject pageObject(Req q, List<JsonObject> all) {
        int offset = Math.max(0, q.i("offset", 0)), limit = q.i("limit", 20);
        if (limit <= 0) limit = 20;
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("numberOfAllItems", all.size());
        o.add("items", items);
        return o;
    }

    private Reply items(Req q, List<Article> list) {
        return page(q, list.stream().map(a -> item(q, a)).collect(Collectors.toList()));
    }

    private static Predicate<Article> ofType(String type) { return a -> a.type.equals(type); }

    private Reply content(Req q, String op, String arg) {
        if (op.startsWith("search")) {
            String phrase = q.p("searchPhrase");
            if (phrase == null || phrase.isBlank()) return status(400);
            String f = phrase.trim().toLowerCase(Locale.ROOT);
            Predicate<String> m = t -> t != null && t.toLowerCase(Locale.ROOT).contains(f);
            switch (op) {
                case "searchArtists":
                    return page(q, artists.keySet().stream().filter(id -> m.test(artistName(id)))
                            .map(id -> artistItem(q, id)).collect(Collectors.toList()));
                case "searchTracks":
                    return items(q, find(a -> a.type.equals("track")
                            && (m.test(a.title) || m.test(artistName(a.artistId)) || m.test(a.album.title))));
                case "searchAlbums":
                case "searchAudiobooks":
                    String type = op.equals("searchAlbums") ? "album" : "audiobook";
                    return items(q, find(a -> a.type.equals(type) && (m.test(a.title) || m.test(artistName(a.artistId)))));
                default: return status(404);
            }
        }
        if (op.equals("textualContent") || op.equals("textualContentGroup")) return text(q, op, arg);
        if (arg == null) return status(404);
        switch (op) {
            case "album":
            case "audiobook":
                Article album = articles.get(Long.parseLong(arg));
                if (album == null || !album.type.equals(op)) return status(404);
                JsonObject o = item(q, album);
                if (!"false".equals(q.p("includeDescription"))) o.addProperty("description", album.description);
                JsonArray tracks = new JsonArray();
                album.tracks.forEach(t -> tracks.add(item(q, t)));
                o.add("tracks", tracks);
                return json(200, o);
            case "track":
                Article t = articles.get(Long.parseLong(arg));
                return t == null || t.collection() ? status(404) : json(200, item(q, t));
            case "artist":
            case "artistTracks":
            case "artistAlbums":
            case "artistAudiobooks":
                long artistId = Long.parseLong(arg);
                if (!artists.containsKey(artistId)) return status(404);
                if (op.equals("artist")) {
                    JsonObject a = new JsonObject();
                    a.addProperty("id", String.valueOf(artistId));
                    a.addProperty("name", artistName(artistId));
                    return json(200, a);
                }
                String type = op.equals("artistTracks") ? "track" : op.equals("artistAlbums") ? "album" : "audiobook";
                return items(q, find(a -> a.artistId == artistId && a.type.equals(type)));
            case "genre":
            case "genreTracks":
            case "genreAlbums":
                JsonObject genre = genres.get(arg);
                if (genre == null) return status(404);
                if (op.equals("genre")) {
                    JsonObject g = new JsonObject();
                    g.addProperty("caption", genre.get("caption").getAsString());
                    return json(200, g);
                }
                String kind = op.equals("genreTracks") ? "track" : "album";
                return items(q, find(a -> a.genre.equals(arg) && a.type.equals(kind)));
            case "captionForCategory":
            case "categoryTracks":
            case "categoryAlbums":
            case "categoryAudiobooks":
                JsonObject category = categories.get(Long.parseLong(arg));
                if (category == null) return status(404);
                if (op.equals("captionForCategory")) return json(200, category.get("caption"));
                String ctype = op.equals("categoryTracks") ? "track" : op.equals("categoryAlbums") ? "album" : "audiobook";
                List<Article> list = new ArrayList<>();
                category.getAsJsonArray("articles").forEach(e -> list.add(articles.get(e.getAsLong())));
                return items(q, list.stream().filter(a -> a != null && a.type.equals(ctype)).collect(Collectors.toList()));
            default: return status(404);
        }
    }

    private Reply text(Req q, String op, String label) {
        if (label == null) return status(404);
        boolean group = op.equals("textualContentGroup");
        List<JsonObject> hits = texts.stream().filter(t -> group
                ? t.has("group") && t.get("group").getAsString().equals(label)
                : t.get("contentLabel").getAsString().equals(label)).collect(Collectors.toList());
        String locale = q.p("locale");
        List<JsonObject> local = hits.stream().filter(t -> locale != null && t.has("locale")
                && locale.toLowerCase(Locale.ROOT).startsWith(t.get("locale").getAsString())).collect(Collectors.toList());
        if (!local.isEmpty()) hits = local;
        if (hits.isEmpty()) return status(404);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : group ? hits : hits.subList(0, 1)) {
            JsonObject o = new JsonObject();
            for (String key : new String[] {"contentLabel", "locale", "mimeType", "headline"}) if (t.has(key)) o.add(key, t.get(key));
            JsonElement c = t.get("content");
            o.addProperty("content", c.isJsonPrimitive() ? c.getAsString() : GSON.toJson(absolute(q, c.deepCopy())));
            out.add(o);
        }
        if (!group) return json(200, out.get(0));
        JsonArray a = new JsonArray();
        out.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("content", a);
        return json(200, o);
    }

    /** Turns /images/ paths inside structured content into URLs on this server. */
    private JsonElement absolute(Req q, JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("/images/")) {
                    en.setValue(new JsonPrimitive(q.base + v.getAsString()));
                } else {
                    absolute(q, v);
                }
            }
        }
        return e;
    }

    // ---- CMS

    private Reply collection(Req q, String pageId) {
        JsonObject c = cms.getAsJsonObject("collections").getAsJsonObject(String.valueOf(Long.parseLong(pageId)));
        if (c == null) return status(404);
        List<JsonObject> all = new ArrayList<>();
        String source = c.has("source") ? c.get("source").getAsString() : "";
        switch (source) {
            case "genres":
                for (JsonObject g : genres.values()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("collectionItemType", "genre");
                    o.addProperty("caption", g.get("caption").getAsString());
                    o.addProperty("genreId", g.get("id").getAsString());
                    o.addProperty("thumbnailURL", q.base + "/images/genre-" + g.get("id").getAsString() + ".png");
                    all.add(o);
                }
                break;
            case "newTracks":
            case "newAlbums":
            case "topTracks":
            case "topAlbums":
                String type = source.endsWith("Tracks") ? "track" : "album";
                Comparator<Article> order = source.startsWith("new")
                        ? Comparator.comparingLong((Article a) -> -a.releaseDate)
                        : Comparator.comparingLong((Article a) -> -sales(a));
                find(ofType(type)).stream().sorted(order.thenComparingLong(a -> a.id)).forEach(a -> all.add(cmsItem(q, a)));
                break;
            default:
                for (JsonElement e : c.getAsJsonArray("items")) {
                    JsonObject ref = e.getAsJsonObject();
                    if (ref.has("article")) {
                        Article a = articles.get(ref.get("article").getAsLong());
                        if (a != null) all.add(cmsItem(q, a));
                    } else if (ref.has("artist")) {
                        long id = ref.get("artist").getAsLong();
                        JsonObject o = new JsonObject();
                        o.addProperty("collectionItemType", "artist");
                        o.addProperty("mapiId", id);
                        o.addProperty("caption", artistName(id));
                        o.addProperty("thumbnailURL", q.base + "/images/artist-" + id + ".png");
                        all.add(o);
                    } else if (ref.has("teaser")) {
                        JsonObject o = ref.getAsJsonObject("teaser").deepCopy();
                        o.addProperty("collectionItemType", "teaser");
                        if (!o.has("thumbnailURL")) o.addProperty("thumbnailURL", q.base + "/images/teaser-" + o.get("mapiId").getAsLong() + ".png");
                        all.add(o);
                    }
                }
        }
        JsonObject o = pageObject(q, all);
        o.remove("numberOfAllItems");
        if (c.has("campaignId")) o.add("campaignId", c.get("campaignId"));
        o.addProperty("bundleOnly", c.has("bundleOnly") && c.get("bundleOnly").getAsBoolean());
        return json(200, o);
    }

    private JsonObject cmsItem(Req q, Article a) {
        JsonObject o = new JsonObject();
        o.addProperty("collectionItemType", a.type);
        o.addProperty("mapiId", a.id);
        o.addProperty("artistMapiId", a.artistId);
        o.addProperty("artistName", artistName(a.artistId));
        o.addProperty("caption", a.title);
        o.addProperty("thumbnailURL", q.base + a.thumb());
        if (a.price != null) o.add("price", a.price.deepCopy());
        if (a.collection()) {
            o.addProperty("nrOfTracks", a.tracks.size());
        } else {
            o.addProperty("albumMapiId", a.album.id);
            o.addProperty("albumTitle", a.album.title);
            o.addProperty("durationInSecs", a.duration);
        }
        return o;
    }

    private long sales(Article a) {
        long n = 0;
        for (User u : users.values()) n += rowOf(u, a) != null ? 1 : 0;
        return n;
    }

    // ---- wallet

    private WalletRow rowOf(User u, Article a) {
        for (WalletRow r : u.wallet) {
            if (r.article == a) return r;
            for (WalletRow c : r.children) if (c.article == a) return c;
        }
        return null;
    }

    private static boolean live(WalletRow r) {
        return r.children.isEmpty() ? r.licenses != 0 : r.children.stream().allMatch(c -> c.licenses != 0);
    }

    /** A collection is delivered track by track: its tracks' rows hold the licences, its own row none. */
    private static void setLicenses(WalletRow r, int n) {
        r.licenses = r.children.isEmpty() ? n : 0;
        r.children.forEach(c -> c.licenses = n);
    }

    /** Adds the article to the user's wallet, or renews the licences of the row that holds it. */
    private WalletRow addPurchase(User u, Article a, long when) {
        WalletRow row = rowOf(u, a);
        if (row == null) {
            row = new WalletRow();
            row.id = nextWalletId++;
            row.article = a;
            for (Article t : a.tracks) {
                WalletRow c = new WalletRow();
                c.id = nextWalletId++;
                c.article = t;
                c.purchaseDate = when;
                row.children.add(c);
            }
            u.wallet.add(0, row);
        }
        row.purchaseDate = when;
        setLicenses(row, cfg("licensesPerPurchase"));
        return row;
    }

    /** Whether the user could buy the album now: not owned with licences left and none of its tracks bought singly. */
    private boolean albumPurchasable(User u, Article album) {
        if (album == null || album.price == null) return false;
        WalletRow own = rowOf(u, album);
        if (own != null && live(own)) return false;
        return album.tracks.stream().noneMatch(t -> u.wallet.stream().anyMatch(r -> r.article == t));
    }

    private JsonObject rowJson(Req q, User u, WalletRow r) {
        Article a = r.article;
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("walletItemType", a.type);
        o.addProperty("articleId", a.id);
        o.addProperty("articleTitle", a.title);
        o.addProperty("artistName", artistName(a.artistId));
        o.addProperty("thumbnailURL", q.base + a.thumb());
        o.addProperty("remainingLicenses", r.licenses);
        o.addProperty("purchaseDate", r.purchaseDate);
        if (a.price != null) o.add("price", a.price.deepCopy());
        if (a.collection()) {
            o.addProperty("nrOfTracks", a.tracks.size());
            o.addProperty("albumId", a.id);
            o.addProperty("albumTitle", a.title);
            o.addProperty("albumArtist", artistName(a.artistId));
            boolean purchasable = albumPurchasable(u, a);
            o.addProperty("isPurchasable", purchasable);
            o.addProperty("isAlbumPurchasable", purchasable);
            JsonArray children = new JsonArray();
            r.children.forEach(c -> children.add(rowJson(q, u, c)));
            o.add("collectionArticles", children);
        } else {
            o.addProperty("durationInSecs", a.duration);
            o.addProperty("trackNr", a.trackNr);
            o.addProperty("albumId", a.album.id);
            o.addProperty("albumTitle", a.album.title);
            o.addProperty("albumArtist", artistName(a.album.artistId));
            o.addProperty("isPurchasable", albumPurchasable(u, a.album));
        }
        return o;
    }

    private Reply walletPage(Req q, User u) {
        String type = q.p("articleType");
        List<JsonObject> rows = u.wallet.stream().filter(r -> type == null || type.isEmpty() || r.article.type.equalsIgnoreCase(type))
                .map(r -> rowJson(q, u, r)).collect(Collectors.toList());
        return page(q, rows);
    }

    private int credits(User u) {
        return u.subs.stream().filter(Sub::active).mapToInt(s -> s.credits).sum();
    }

    private Reply subscriptions(Req q, User u) {
        boolean all = "true".equals(q.p("inclCancelled"));
        String subType = q.p("subTypeId");
        JsonArray a = new JsonArray();
        for (Sub s : u.subs) {
            if (!all && !s.active() || subType != null && !subType.isEmpty() && !subType.equals(s.packageId)) continue;
            JsonObject pkg = packages.get(s.packageId);
            JsonObject o = new JsonObject();
            o.addProperty("id", Long.parseLong(s.packageId));
            o.addProperty("active", s.active());
            o.add("price", pkg.get("price").deepCopy());
            o.addProperty("remainingCredit", s.active() ? s.credits : 0);
            int value = pkg.get("durationValue").getAsInt();
            String unit = pkg.get("durationUnit").getAsString();
            o.addProperty("duration", value);
            o.addProperty("durationUnit", unit);
            o.addProperty("durationLabel", value + " " + (value == 1 && unit.endsWith("s") ? unit.substring(0, unit.length() - 1) : unit));
            o.addProperty("description", pkg.get("description").getAsString());
            o.addProperty("expiryDate", s.expiry);
            o.addProperty("packageName", pkg.get("name").getAsString());
            o.addProperty("cancellable", s.active() && pkg.get("cancellable").getAsBoolean());
            a.add(o);
        }
        return json(200, a);
    }

    private Reply cancelSubscription(User u, String id) {
        for (Sub s : u.subs) {
            if (s.packageId.equals(id) && s.active() && packages.get(id).get("cancellable").getAsBoolean()) {
                s.cancelled = true;
                return status(204);
            }
        }
        return status(404);
    }

    // ---- purchases

    private JsonObject option(String id, String purchaseId, JsonObject pkg, String name, String description, int amount,
                              JsonObject price, String purchaseType, int initial, int remaining) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("purchaseId", purchaseId);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("amount", amount);
        o.add("price", price.deepCopy());
        o.addProperty("purchaseType", purchaseType);
        o.addProperty("initialCredit", initial);
        o.addProperty("remainingCredit", remaining);
        o.addProperty("durationUnit", pkg == null ? "UNKNOWN" : pkg.get("durationUnit").getAsString());
        o.addProperty("durationValue", pkg == null ? 0 : pkg.get("durationValue").getAsInt());
        o.addProperty("packageId", pkg == null ? "SINGLE_PURCHASE" : pkg.get("id").getAsString());
        return o;
    }

    private static int cents(JsonObject price) {
        return new BigDecimal(price.get("price").getAsString()).movePointRight(2).intValue();
    }

    private static boolean isCredit(JsonObject price) { return "credit".equalsIgnoreCase(price.get("priceType").getAsString()); }

    private JsonObject packageOption(Req q, JsonObject pkg, int amount) {
        int credits = pkg.get("initialCredit").getAsInt();
        JsonObject o = option(pkg.get("id").getAsString(), "pkg-" + pkg.get("id").getAsString(), pkg, pkg.get("name").getAsString(),
                pkg.get("description").getAsString(), amount, pkg.getAsJsonObject("price"), "purchase", credits, credits);
        o.addProperty("packetImg", q.base + "/images/package-" + pkg.get("id").getAsString() + ".png");
        return o;
    }

    private Reply packageOptions(Req q) {
        JsonArray a = new JsonArray();
        packages.values().forEach(p -> a.add(packageOption(q, p, cents(p.getAsJsonObject("price")))));
        return a.isEmpty() ? status(204) : json(200, a);
    }

    /** 220 with the wallet rows when the user still owns the article, 230 when an album has tracks bought singly, else null. */
    private Reply ownership(Req q, User u, Article a) {
        WalletRow own = rowOf(u, a);
        if (own != null && live(own)) {
            JsonArray rows = new JsonArray();
            rows.add(rowJson(q, u, own));
            return json(220, rows);
        }
        if (a.collection() && a.tracks.stream().anyMatch(t -> u.wallet.stream().anyMatch(r -> r.article == t))) return status(230);
        return null;
    }

    private Reply paymentOptions(Req q, User u, long articleId) {
        Article a = articles.get(articleId);
        if (a == null) return status(404);
        Reply owned = ownership(q, u, a);
        if (owned != null) return owned;
        JsonArray options = new JsonArray();
        if (a.price != null && !(a.bundleOnly && !a.collection())) {
            if (!isCredit(a.price)) {
                boolean free = cents(a.price) == 0;
                options.add(option(free ? "0" : "SINGLE_PURCHASE", (free ? "free-" : "single-") + a.id, null,
                        free ? "Free download" : "Single purchase", free ? a.title + " is free" : "Pay " + a.price.get("price").getAsString() + " with your phone bill",
                        cents(a.price), a.price, "purchase", 1, 1));
            } else {
                int need = Integer.parseInt(a.price.get("price").getAsString());
                for (Sub s : u.subs) {
                    if (!s.active() || s.credits < need) continue;
                    JsonObject pkg = packages.get(s.packageId);
                    JsonObject price = new JsonObject();
                    price.addProperty("priceType", "credit");
                    price.addProperty("price", String.valueOf(need));
                    JsonObject o = option("sub-" + s.packageId, s.packageId, pkg, pkg.get("name").getAsString(),
                            pkg.get("description").getAsString(), need, price, "usage", pkg.get("initialCredit").getAsInt(), s.credits);
                    o.addProperty("expiryDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(s.expiry)));
                    options.add(o);
                }
                for (JsonObject pkg : packages.values()) {
                    if (pkg.get("initialCredit").getAsInt() >= need) options.add(packageOption(q, pkg, need));
                }
            }
        }
        return options.isEmpty() ? status(204) : json(200, options);
    }

    /** Records a money payment unless it takes the user over the charge limit of the period. */
    private boolean charge(User u, BigDecimal amount, String what, String campaignId) {
        long since = System.currentTimeMillis() - cfg("chargePeriodDays") * DAY;
        BigDecimal spent = u.payments.stream().filter(p -> p.get("date").getAsLong() >= since)
                .map(p -> new BigDecimal(p.get("amount").getAsString())).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (u.chargeLimit != null && amount.signum() > 0 && spent.add(amount).compareTo(u.chargeLimit) > 0) return false;
        JsonObject p = new JsonObject();
        p.addProperty("date", System.currentTimeMillis());
        p.addProperty("amount", amount.toPlainString());
        p.addProperty("for", what);
        if (campaignId != null) p.addProperty("campaignId", campaignId);
        u.payments.add(p);
        return true;
    }

    private Sub addPackage(User u, JsonObject pkg) {
        String id = pkg.get("id").getAsString();
        Sub sub = u.subs.stream().filter(s -> s.packageId.equals(id) && s.active()).findFirst().orElse(null);
        if (sub == null) {
            sub = new Sub();
            sub.packageId = id;
            sub.expiry = System.currentTimeMillis();
            u.subs.add(sub);
        }
        sub.credits += pkg.get("initialCredit").getAsInt();
        int n = pkg.get("durationValue").getAsInt();
        ZonedDateTime from = new Date(Math.max(sub.expiry, System.currentTimeMillis())).toInstant().atZone(ZoneOffset.UTC);
        switch (pkg.get("durationUnit").getAsString().toLowerCase(Locale.ROOT)) {
            case "minutes": from = from.plusMinutes(n); break;
            case "months": from = from.plusMonths(n); break;
            case "years": from = from.plusYears(n); break;
            default: from = from.plusDays(n);
        }
        sub.expiry = from.toInstant().toEpochMilli();
        return sub;
    }

    private Reply pay(Req q, User u, long articleId) {
        Article a = articles.get(articleId);
        if (a == null) return status(404);
        Reply owned = ownership(q, u, a);
        if (owned != null) return owned;
        if (a.price == null || a.bundleOnly && !a.collection()) return status(420);
        String campaign = q.p("campaignId") != null && !q.p("campaignId").isEmpty() && !"null".equals(q.p("campaignId"))
                ? q.p("campaignId") : u.campaignId;
        String type = q.p("purchaseTypeStr"), packageId = q.p("packageId");
        if ("usage".equalsIgnoreCase(type)) {
            if (!isCredit(a.price)) return status(420);
            int need = Integer.parseInt(a.price.get("price").getAsString());
            Sub sub = u.subs.stream().filter(s -> s.active() && s.packageId.equals(packageId)).findFirst().orElse(null);
            if (sub == null || sub.credits < need) return status(420);
            sub.credits -= need;
        } else if ("purchase".equalsIgnoreCase(type)) {
            if ("SINGLE_PURCHASE".equals(packageId)) {
                if (isCredit(a.price)) return status(420);
                if (!charge(u, new BigDecimal(a.price.get("price").getAsString()), "article " + a.id, campaign)) return status(430);
            } else {
                JsonObject pkg = packages.get(packageId);
                if (pkg == null || !isCredit(a.price)) return status(420);
                int need = Integer.parseInt(a.price.get("price").getAsString());
                if (pkg.get("initialCredit").getAsInt() < need) return status(420);
                if (!charge(u, new BigDecimal(pkg.getAsJsonObject("price").get("price").getAsString()), "package " + packageId, campaign)) {
                    return status(430);
                }
                addPackage(u, pkg).credits -= need;
            }
        } else {
            return status(400);
        }
        WalletRow row = addPurchase(u, a, System.currentTimeMillis());
        JsonArray related = new JsonArray();
        related.add(rowJson(q, u, row));
        JsonObject o = new JsonObject();
        o.add("relatedWalletItems", related);
        return json(200, o);
    }

    private Reply buyPackage(User u, String packageId) {
        JsonObject pkg = packages.get(packageId);
        if (pkg == null) return status(404);
        if (!charge(u, new BigDecimal(pkg.getAsJsonObject("price").get("price").getAsString()), "package " + packageId, u.campaignId)) {
            return status(430);
        }
        addPackage(u, pkg);
        return status(204);
    }

    private Reply redeem(User u, String code) {
        JsonObject v = vouchers.get(code.trim().toUpperCase(Locale.ROOT));
        if (v == null) return status(404);
        long now = System.currentTimeMillis();
        if (!"subscription".equals(v.get("type").getAsString())) return status(432);
        if (v.has("redeemedBy")) return status(435);
        if (now < date(v.get("campaignStart").getAsString())) return status(434);
        if (now >= date(v.get("campaignEnd").getAsString()) + DAY) return status(433);
        if (now >= date(v.get("validUntil").getAsString()) + DAY) return status(436);
        JsonObject pkg = packages.get(v.get("packageId").getAsString());
        if (u.subs.stream().anyMatch(s -> s.active() && s.packageId.equals(pkg.get("id").getAsString()))) return status(437);
        addPackage(u, pkg);
        v.addProperty("redeemedBy", u.msisdn);
        JsonObject o = new JsonObject();
        o.addProperty("creditCount", pkg.get("initialCredit").getAsInt());
        return json(200, o);
    }

    // ---- delivery and media

    private Reply deliver(Req q, User u, long walletId) {
        WalletRow row = null;
        for (WalletRow r : u.wallet) {
            if (r.id == walletId) row = r;
            for (WalletRow c : r.children) if (c.id == walletId) row = c;
        }
        if (row == null || !String.valueOf(row.article.id).equals(q.p("articleId"))) return status(404);
        if (row.licenses == 0) return status(402);
        if (row.licenses > 0) row.licenses--;
        String token = hex(12);
        mediaTokens.put(token, row.article.id);
        return redirect(q.base + "/media/download/" + token + "/" + row.article.id + ".wav");
    }

    private Reply prelisten(Req q, String arg) {
        Article a = arg == null ? null : articles.get(Long.parseLong(arg));
        if (a != null && a.collection()) a = a.tracks.isEmpty() ? null : a.tracks.get(0);
        return a == null ? status(404) : redirect(q.base + "/media/prelisten/" + a.id + ".wav");
    }

    private Reply media(Req q) {
        if (!q.method.equals("GET") && !q.method.equals("HEAD")) return status(405);
        String[] s = q.path.split("/"); // "", "media", kind, [token,] "<id>.wav"
        if (!s[s.length - 1].endsWith(".wav")) return status(404);
        long id = Long.parseLong(s[s.length - 1].substring(0, s[s.length - 1].length() - 4));
        Article a = articles.get(id);
        int seconds;
        if (s.length == 4 && s[2].equals("prelisten")) seconds = 1;
        else if (s.length == 5 && s[2].equals("download") && Long.valueOf(id).equals(mediaTokens.get(s[3]))) seconds = 2;
        else return status(404);
        if (a == null) return status(404);
        byte[] all = wav(id, seconds);
        Reply r = new Reply(200, all);
        r.type = "audio/wav";
        String range = q.ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
            int start = Math.min(all.length, Integer.parseInt(from));
            r = new Reply(206, java.util.Arrays.copyOfRange(all, start, all.length));
            r.type = "audio/wav";
            q.ex.getResponseHeaders().add("Content-Range", start < all.length
                    ? "bytes " + start + "-" + (all.length - 1) + "/" + all.length : "bytes */" + all.length);
        }
        q.ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        return r;
    }

    /** A mono 8 kHz 8-bit WAV tone whose pitch depends on the article. */
    private static byte[] wav(long seed, int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        double f = 220 + (seed % 12) * 40;
        for (int i = 0; i < n; i++) b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * f * i / rate)));
        return b.array();
    }

    private Reply image(String path) {
        if (!path.endsWith(".png")) return status(404);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.35f, 0.75f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return status(500);
        }
        Reply r = new Reply(200, out.toByteArray());
        r.type = "image/png";
        return r;
    }
}
