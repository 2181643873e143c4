// Stand-in for the app's servers (wxengine REST API, remote config, install ids, radar dates,
// advisories, alert system, map images, forecasters, web pages): HTTPS on loopback, in-memory
// state seeded from seed.json. Not part of the app.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8443;
    /** Password of target/standin/keystore.p12: the server's key, and the clients' trust store. */
    public static final String STORE_PASSWORD = "standin";
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] NAMES = {"spot_id", "name", "type", "spot_status", "lat", "lon", "provider",
            "region_id", "spot_rank", "avg", "gust", "lull", "dir", "dir_text", "atemp", "wtemp", "pres",
            "wave_height", "wave_period", "timestamp", "last_wind_ob_utc", "current_time_local", "wind_desc",
            "distance", "is_favorite", "fav_spot_id", "fav_sort_order", "wind_alert_exists", "wind_alert_active",
            "upgrade_available", "spot_product_ids", "source_message", "spot_message", "status_message"};
    private static StandInServer running;

    private final HttpsServer http;
    private final ExecutorService pool;
    private final JsonObject seed;
    private final Weather wx;
    private final int freeLevel;
    private final Map<String, Integer> tokens = new HashMap<>(); // token -> member id, 0 for a guest
    private final Map<Integer, JsonObject> members = new LinkedHashMap<>(), profiles = new LinkedHashMap<>(),
            spots = new LinkedHashMap<>(), alerts = new LinkedHashMap<>(), devices = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>(), feedback = new ArrayList<>(), installs = new ArrayList<>(),
            resets = new ArrayList<>();
    private final Map<String, JsonObject> alertUsers = new HashMap<>();
    private int nextId = 5000;

    /** Starts the server once; later calls return the running one. */
    public static synchronized StandInServer start(int port) throws Exception {
        if (running == null) running = new StandInServer(port);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        start(port);
        System.out.println("Stand-in server on https://localhost:" + port + "/ (trust store " + keystore() + ")");
    }

    private StandInServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in == null) in = Files.newInputStream(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json")));
        try (InputStreamReader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(rd).getAsJsonObject();
        }
        wx = new Weather(seed.getAsJsonObject("weather"));
        freeLevel = seed.get("free_level").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("spots")) spots.put(gi(e, "spot_id"), e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            members.put(gi(m, "member_id"), m);
            for (JsonElement p : m.remove("profiles").getAsJsonArray()) {
                int pid = addProfile(gi(m, "member_id"), gs(p, "name"));
                if (!m.has("active_profile_id")) m.addProperty("active_profile_id", pid);
                for (JsonElement s : p.getAsJsonObject().getAsJsonArray("spots")) addFavorite(profiles.get(pid), s.getAsInt());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("onsite_reports")) {
            JsonObject s = spots.get(gi(e, "spot_id"));
            long at = System.currentTimeMillis() - gi(e, "minutes_ago") * 60000L;
            double[] uv = wx.spotWind(s, at / 3600000.0);
            reports.add(o("report_id", ++nextId, "lat", s.get("lat"), "lon", s.get("lon"), "avg_mph", Weather.speed(uv),
                    "dir", Weather.dirFrom(uv), "narrative", e.getAsJsonObject().get("narrative"),
                    "notes", e.getAsJsonObject().get("notes"), "report_type", "human", "time", at, "tz", s.get("tz")));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream k = Files.newInputStream(ensureKeystore())) {
            ks.load(k, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    static Path keystore() {
        return Paths.get(System.getProperty("standin.keystore", "target/standin/keystore.p12")).toAbsolutePath();
    }

    /** The first start makes a self-signed key for localhost with keytool. */
    private static synchronized Path ensureKeystore() throws Exception {
        Path ks = keystore();
        if (Files.exists(ks)) return ks;
        Files.createDirectories(ks.getParent());
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        return ks;
    }

    // ------------------------------------------------------------ plumbing

    static final class Req {
        final String method, path;
        final Map<String, String> p = new HashMap<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String s(String k, String d) {
            String v = p.get(k);
            return v == null || v.isEmpty() || v.equals("null") ? d : v;
        }

        double d(String k, double d) {
            try {
                return Double.parseDouble(s(k, "").replace(',', '.'));
            } catch (NumberFormatException e) {
                return d;
            }
        }

        int i(String k, int d) {
            return (int) d(k, d);
        }

        boolean b(String k) {
            return s(k, "").equalsIgnoreCase("true") || s(k, "").equals("1");
        }
    }

    record Resp(int code, String type, byte[] body) {
    }

    private void handle(HttpExchange ex) {
        Resp out;
        try {
            Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
            form(r, ex.getRequestURI().getRawQuery(), true);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json") && !body.isBlank()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) r.p.put(e.getKey(), e.getValue().getAsString());
            } else {
                form(r, body, false);
            }
            out = route(r);
        } catch (Exception e) {
            out = new Resp(500, "application/json", err(99, String.valueOf(e)).body);
        }
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", out.type);
            ex.sendResponseHeaders(out.code, out.body.length);
            os.write(out.body);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    /**
     * key=value pairs, the last of a repeated key winning; a '+' in a query is a plus (the app sends %2B).
     * The free texts the app encodes itself arrive encoded twice (UrlBuilder quotes their '%' again).
     */
    private static void form(Req r, String raw, boolean query) {
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq > 0 ? decode(kv.substring(0, eq), query) : "", v = eq > 0 ? decode(kv.substring(eq + 1), query) : "";
            if (eq > 0) r.p.put(k, query && k.matches("feedback|narrative|notes") ? decode(v, true) : v);
        }
    }

    private static String decode(String s, boolean query) {
        try {
            return URLDecoder.decode(query ? s.replace("+", "%2B") : s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Resp json(JsonElement e) {
        return new Resp(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp png(byte[] b) {
        return new Resp(200, "image/png", b);
    }

    static Resp missing(String what) {
        return new Resp(404, "application/json", err(9, "Unknown: " + what).body);
    }

    static JsonObject status(int code, String msg) {
        return o("status_code", code, "status_message", msg);
    }

    static Resp ok(JsonObject o) {
        o.add("status", status(0, "OK"));
        return json(o);
    }

    static Resp err(int code, String msg) {
        return json(o("status", status(code, msg)));
    }

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], j(kv[i + 1]));
        return r;
    }

    static JsonArray a(Object... items) {
        JsonArray r = new JsonArray();
        for (Object x : items) r.add(j(x));
        return r;
    }

    static JsonElement j(Object v) {
        if (v == null || v instanceof Double && !Double.isFinite((Double) v)) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return a(((Collection<?>) v).toArray());
        return new JsonPrimitive(v.toString());
    }

    static int gi(JsonElement o, String k) {
        return o.getAsJsonObject().get(k).getAsInt();
    }

    static double gd(JsonElement o, String k) {
        return o.getAsJsonObject().get(k).getAsDouble();
    }

    static String gs(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean gb(JsonElement o, String k) {
        JsonElement e = o.getAsJsonObject().get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static double r1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static List<Integer> ints(String csv) {
        List<Integer> r = new ArrayList<>();
        for (String s : csv.split("[^0-9-]+")) if (s.matches("-?\\d+")) r.add(Integer.parseInt(s));
        return r;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    static String utc(double hours) {
        return Instant.ofEpochMilli(Math.round(hours * 3600000)).atZone(ZoneOffset.UTC).format(TS);
    }

    static String local(JsonObject s, long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.of(gs(s, "tz"))).format(LOCAL);
    }

    /** Hours since the epoch of "yyyy-MM-dd HH:mm:ss" with an optional offset (UTC if none); now if unreadable. */
    static double hours(String s) {
        String t = s.replace('T', ' ').replace("Z", "+0000").trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss"}) {
            try {
                return ZonedDateTime.parse(t, DateTimeFormatter.ofPattern(f).withZone(ZoneOffset.UTC)).toEpochSecond() / 3600.0;
            } catch (RuntimeException ignored) {
                // try the next form
            }
        }
        return Weather.hoursNow();
    }

    // ------------------------------------------------------------ routing

    private Resp route(Req r) {
        String p = r.path;
        if (p.startsWith("/wxengine/rest/")) return rest(r, p.substring(15));
        if (p.startsWith("/alerts/")) return alertSystem(r, p.substring(8));
        if (p.startsWith("/tiles/precip/")) return tile(p.substring(14).replace(".png", "").split("/"), 1, "radar");
        if (p.contains("/MapServer/tile/")) return tile(p.substring(p.indexOf("/tile/") + 6).split("/"), 0, "nautical");
        if (p.startsWith("/pro-forecasts/forecasters/photos/"))
            return png(Images.solid(96, 96, 0xff404040 + (p.hashCode() & 0x7f7f7f)));
        return switch (p) {
            case "/config.json" -> json(seed.get("config"));
            case "/postInstallIDByMemberID" -> install(r);
            case "/radar/timestamps" -> {
                JsonArray out = new JsonArray();
                long last = System.currentTimeMillis() / 600000 * 600000;
                for (int k = 11; k >= 0; k--) out.add(Instant.ofEpochMilli(last - k * 600000L).toString());
                yield json(o("timestamps", out));
            }
            case "/cgi-bin/bubble" -> png(Images.bubble(r.d("s", 0), r.d("d", 0), (int) Math.max(8, Math.min(256, 40 * r.d("sc", 1)))));
            case "/pro-forecasts/forecasters/json-api/forecasters.json" -> json(o("forecasters", seed.get("forecasters")));
            default -> page(r);
        };
    }

    private Resp rest(Req r, String sub) {
        switch (sub) { // these live on hosts of their own and carry no API key
            case "bulletins/getGovAlerts": return govAlerts(r);
            case "sst/getMap": case "satellite/getMap":
                if (r.s("centerLat", null) != null) // satellite frames of the map view
                    return png(Images.map(r.d("centerLat", 0), r.d("centerLon", 0), r.d("zoom", 3), Math.max(1, Math.min(2048, r.i("width", 512))),
                            Math.max(1, Math.min(2048, r.i("height", 512))), field("satellite", hours(r.s("date", "")))));
                return png(Images.tile(r.i("x", 0), r.i("y", 0), r.i("zoom", 0), Math.max(16, Math.min(1024, r.i("width", 256))),
                        field(sub.substring(0, sub.indexOf('/')), hours(r.s("date", "")))));
            case "map/getForecastMap":
                return png(Images.map(r.d("centerLat", 0), r.d("centerLon", 0), r.d("zoom", 3), Math.max(1, Math.min(2048, r.i("width", 512))),
                        Math.max(1, Math.min(2048, r.i("height", 512))), field(r.s("type", "1"), hours(r.s("date", "")))));
            case "map/getLegend": {
                String l = r.s("legend", "wind").toLowerCase();
                return png(Images.legend(l.contains("temp") ? Images.TEMP : l.contains("pres") ? Images.PRES : l.contains("radar") ? Images.RAIN
                        : Images.WIND, Math.max(1, Math.min(4096, r.i("width", 300))), Math.max(1, Math.min(512, r.i("height", 50)))));
            }
            case "model/getAreaForecast": return areaForecast(r);
            case "sst/getDates": {
                JsonArray out = new JsonArray();
                for (int k = 0; k < 7; k++) out.add(LocalDate.now(ZoneOffset.UTC).minusDays(k) + " 00:00:00");
                return ok(o("dates", out));
            }
            default: break;
        }
        if (!r.p.containsKey("wf_apikey")) return err(1, "Invalid API key"); // the app's key may be empty
        synchronized (this) {
            return api(r, sub);
        }
    }

    private Resp api(Req r, String sub) {
        String tok = r.s("wf_token", null);
        Integer mid = tok == null ? Integer.valueOf(0) : tokens.get(tok);
        if (mid == null && !sub.matches("session/(getToken|authUser)|member/(addMember|sendPasswordResetToken|getProducts)"))
            return err(2, "Invalid token");
        JsonObject m = mid == null ? null : members.get(mid);
        if (sub.startsWith("spot/")) return spotSet(r, sub.substring(5), m);
        if (sub.startsWith("profile/")) return profile(r, sub.substring(8), m);
        if (sub.startsWith("alert/")) return alert(r, sub.substring(6), m);
        switch (sub) {
            case "session/getToken": return ok(o("wf_token", session(null, null, 0), "wf_user", wfUser(null)));
            case "session/authUser": {
                JsonObject f = byEmail(r.s("wf_user", null));
                if (r.s("wf_user", null) == null) return err(3, "No username");
                if (r.s("wf_pass", null) == null) return err(4, "No password");
                if (f == null || !gs(f, "password").equals(r.s("wf_pass", ""))) return err(5, "Invalid username or password");
                return ok(o("wf_token", session(tok, mid, gi(f, "member_id")), "wf_user", wfUser(f)));
            }
            case "session/checkToken": return tok == null ? err(2, "Invalid token") : ok(o("wf_token", tok, "wf_user", wfUser(m)));
            case "session/purgeToken":
                tokens.remove(tok);
                return ok(o());
            case "member/getProducts": return ok(o("member_level_kits", seed.get("member_level_kits"), "features", seed.get("features")));
            case "member/addMember": return addMember(r, tok, mid);
            case "member/updateAccount": return updateAccount(r, m);
            case "member/sendPasswordResetToken": {
                JsonObject f = byEmail(r.s("wf_username", null));
                if (f == null) return err(5, "No account with that name");
                resets.add(o("member_id", f.get("member_id"), "reset_token", UUID.randomUUID().toString(), "time", System.currentTimeMillis()));
                return ok(o("sent_to", f.get("email")));
            }
            case "member/deleteMember": {
                JsonObject f = byEmail(r.s("wf_user", null));
                if (f == null || m != f || !gs(f, "password").equals(r.s("wf_pass", ""))) return err(5, "Invalid username or password");
                int id = gi(f, "member_id");
                members.remove(id);
                for (Map<Integer, JsonObject> t : List.of(profiles, alerts, devices)) t.values().removeIf(x -> gi(x, "member_id") == id);
                tokens.values().removeIf(v -> v == id);
                alertUsers.remove("m" + id);
                return ok(o());
            }
            case "model/getAvailableModelsBySpot": case "model/getAvailableModelsByLatLon": return models(r, m);
            case "model/getModelDataBySpot": case "model/getModelDataByLatLon": return modelData(r, m);
            case "forecast/getAvailableOperationalForecasts": return forecasts(r);
            case "forecast/getOperationalForecast": {
                JsonObject f = forecastById(r.i("forecast_id", 0));
                return f == null ? err(9, "No such forecast") : ok(o("daily", forecastJson(f)));
            }
            case "forecast/addFeedback": {
                String text = r.s("feedback", r.s("text", null));
                if (text == null || forecastById(r.i("forecast_id", 0)) == null) return err(9, "Feedback needs a forecast and a text");
                feedback.add(o("forecast_id", r.i("forecast_id", 0), "published_forecast_id", r.i("published_forecast_id", 0),
                        "text", text, "member_id", mid, "time", System.currentTimeMillis()));
                return ok(o("feedback_count", feedback.size()));
            }
            case "report/getOnsiteReportSet": return onsiteReports(r);
            case "collection/onsiteReport": {
                double lat = r.d("lat", Double.NaN), lon = r.d("lon", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lon)) return err(9, "lat and lon are required");
                JsonElement near = seed.getAsJsonArray("spots").asList().stream()
                        .min(Comparator.comparingDouble(s -> Weather.km(lat, lon, gd(s, "lat"), gd(s, "lon")))).get();
                reports.add(o("report_id", ++nextId, "lat", lat, "lon", lon, "avg_mph", r.d("avg", 0) / Weather.toWind(1, r.s("units_wind", "mph")),
                        "dir", r.i("dir", 0), "narrative", r.s("narrative", ""), "notes", r.s("notes", ""),
                        "report_type", r.s("report_type", "human"), "time", System.currentTimeMillis(), "tz", gs(near, "tz"), "member_id", mid));
                return ok(o("report_id", nextId));
            }
            case "common/getPopularSearchRegions": {
                JsonArray out = new JsonArray();
                for (JsonElement g : seed.getAsJsonArray("regions")) {
                    JsonObject x = g.getAsJsonObject().deepCopy();
                    x.addProperty("spot_count", spots.values().stream().filter(s -> gi(s, "region_id") == gi(g, "region_id")).count());
                    out.add(x);
                }
                return ok(o("regions", out));
            }
            case "common/getPrimaryActivityList": return ok(o("activities", seed.get("activities")));
            case "graph/getGraph": return graph(r);
            case "ad/getBannerAd": {
                if (feature(16, level(m))) return err(12, "No ads for this member");
                String[] what = (r.s("what", "_320x45,other") + ",other").split(",");
                return ok(o("ad", o("size", what[0].replace("_", ""), "keyword", what[1], "click_url", "https://localhost:8443/pages/faq",
                        "html", "<div>Plan your next " + esc(what[1]) + " session with the forecast.</div>")));
            }
            default: return missing(sub);
        }
    }

    // ------------------------------------------------------------ members

    private JsonObject byEmail(String name) {
        for (JsonObject m : members.values()) if (name != null && gs(m, "email").equalsIgnoreCase(name.trim())) return m;
        return null;
    }

    private int level(JsonObject m) {
        return m == null ? freeLevel : gi(m, "member_level");
    }

    /** Whether the product catalog gives a feature to a member level. */
    private boolean feature(int id, int level) {
        for (JsonElement f : seed.getAsJsonArray("features"))
            if (gi(f, "feature_id") == id && f.getAsJsonObject().getAsJsonArray("member_levels").contains(new JsonPrimitive(level))) return true;
        return false;
    }

    private JsonObject wfUser(JsonObject m) {
        int level = level(m);
        String name = gs(seed.getAsJsonObject("member_levels"), String.valueOf(level));
        boolean adFree = feature(16, level);
        return o("access_level", m == null ? 0 : 1, "wf_username", m == null ? "Guest" : gs(m, "email"), "email", m == null ? "" : gs(m, "email"),
                "member_id", m == null ? 0 : gi(m, "member_id"), "member_level", level, "member_level_name", name,
                "non_trial_member_level", level, "non_trial_member_level_name", name,
                "active_profile_id", m == null ? 0 : gi(m, "active_profile_id"), "zip", m == null ? 0 : gi(m, "zip"),
                "is_ambassador", m != null && gb(m, "is_ambassador"), "ambassador_link", m == null ? "" : gs(m, "ambassador_link"), "show_ads", "" + !adFree, "show_ads_toggle", "" + adFree,
                "default_ads_toggle_state", adFree ? 0 : 1, "can_ads_toggle", "" + adFree, "is_apple_purchase", "false",
                "is_comp", "false", "is_offline", "false", "trial_message", m == null ? "" : gs(m, "trial_message"),
                "messages", m != null && m.has("messages") ? m.get("messages") : new JsonArray());
    }

    /** Binds a token to a member; a caller's own valid token is upgraded in place, so the app keeps the token it holds. */
    private String session(String tok, Integer mid, int member) {
        String t = tok != null && mid != null ? tok : UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, member);
        return t;
    }

    private Resp addMember(Req r, String tok, Integer mid) {
        String email = r.s("email", ""), pass = r.s("password", null);
        if (!email.contains("@")) return err(3, "A valid e-mail address is required");
        if (pass == null) return err(4, "No password");
        if (pass.length() < 6) return err(11, "The password needs at least 6 characters");
        if (byEmail(email) != null) return err(10, "This e-mail address is already registered");
        int id = ++nextId;
        JsonObject m = o("member_id", id, "email", email.trim(), "password", pass, "member_level", freeLevel, "zip", 0,
                "newsletter", r.b("newsletter"), "activity", r.s("activity", ""), "app_account_token", r.s("app_account_token", ""));
        members.put(id, m);
        m.addProperty("active_profile_id", addProfile(id, "Favorites"));
        return ok(o("wf_token", session(mid != null && mid == 0 ? tok : null, mid, id), "wf_user", wfUser(m)));
    }

    private Resp updateAccount(Req r, JsonObject m) {
        if (m == null) return err(3, "Sign in required");
        String old = r.s("wf_username", gs(m, "email")), nu = r.s("wf_username_new", r.s("email_new", null)), pw = r.s("wf_password", null);
        if (!old.equalsIgnoreCase(gs(m, "email"))) return err(5, "The username does not match this account");
        if (nu != null && !nu.equalsIgnoreCase(gs(m, "email"))) {
            if (!nu.contains("@")) return err(9, "A valid e-mail address is required");
            if (byEmail(nu) != null) return err(10, "This e-mail address is already registered");
            m.addProperty("email", nu.trim());
        }
        if (pw != null && pw.length() < 6) return err(11, "The password needs at least 6 characters");
        if (pw != null) m.addProperty("password", pw);
        m.addProperty("activity", r.s("activity", gs(m, "activity")));
        return ok(o("wf_user", wfUser(m)));
    }

    // ------------------------------------------------------------ profiles

    private int addProfile(int memberId, String name) {
        profiles.put(++nextId, o("profile_id", nextId, "member_id", memberId, "name", name, "spots", new JsonArray(), "containers", new JsonArray()));
        return nextId;
    }

    private JsonObject addFavorite(JsonObject prof, int spotId) {
        for (JsonElement e : prof.getAsJsonArray("spots")) if (gi(e, "spot_id") == spotId) return e.getAsJsonObject();
        JsonObject f = o("spot_id", spotId, "fav_spot_id", ++nextId);
        prof.getAsJsonArray("spots").add(f);
        return f;
    }

    /** The profile named by profile_id when it is the member's, else the member's active one. */
    private JsonObject profileOf(Req r, JsonObject m) {
        if (m == null) return null;
        JsonObject p = profiles.get(r.i("profile_id", 0));
        return p != null && gi(p, "member_id") == gi(m, "member_id") ? p : profiles.get(gi(m, "active_profile_id"));
    }

    private Resp profile(Req r, String op, JsonObject m) {
        if (m == null) return err(3, "Sign in required");
        int mid = gi(m, "member_id"), only = r.i("profile_id", 0);
        JsonObject p = profileOf(r, m);
        JsonArray favs = p == null ? new JsonArray() : p.getAsJsonArray("spots");
        switch (op) {
            case "getProfiles": {
                JsonArray out = new JsonArray();
                for (JsonObject x : profiles.values())
                    if (gi(x, "member_id") == mid && (only <= 0 || gi(x, "profile_id") == only))
                        out.add(o("profile_id", x.get("profile_id"), "name", x.get("name"), "is_my_profile", true,
                                "is_active", gi(x, "profile_id") == gi(m, "active_profile_id"),
                                "spot_count", x.getAsJsonArray("spots").size(), "containers", x.get("containers")));
                return ok(o("profiles", out));
            }
            case "addProfile":
                return r.s("name", "").isBlank() ? err(9, "A profile name is required") : ok(o("profile_id", addProfile(mid, r.s("name", "").trim())));
            case "deleteProfile": {
                JsonObject d = profiles.get(only);
                if (d == null || gi(d, "member_id") != mid) return err(9, "No such profile");
                profiles.remove(only);
                if (gi(m, "active_profile_id") == only) {
                    int next = 0;
                    for (JsonObject x : profiles.values()) if (gi(x, "member_id") == mid) next = gi(x, "profile_id");
                    m.addProperty("active_profile_id", next == 0 ? addProfile(mid, "Favorites") : next);
                }
                return ok(o("active_profile_id", m.get("active_profile_id")));
            }
            case "updateProfile": case "addContainerToProfile": {
                String type = r.s("container_type_id", null), name = r.s("name", "");
                if (p == null || type == null && op.startsWith("add")) return err(9, "No such profile, or no container_type_id");
                if (type == null) { // a plain profile update: rename, or make it the active one
                    p.addProperty("name", r.s("name", gs(p, "name")));
                    if (r.b("active")) m.addProperty("active_profile_id", gi(p, "profile_id"));
                    return ok(o("profile_id", p.get("profile_id")));
                }
                JsonElement opts = JsonParser.parseString(r.s("options", "{}"));
                for (JsonElement c : p.getAsJsonArray("containers")) // same type and name: the options are replaced
                    if (gs(c, "container_type_id").equals(type) && gs(c, "container_name").equals(name)) {
                        c.getAsJsonObject().add("options", opts);
                        return ok(o("container_id", c.getAsJsonObject().get("container_id")));
                    }
                p.getAsJsonArray("containers").add(o("container_id", ++nextId, "container_type_id", type, "container_name", name, "options", opts));
                return ok(o("container_id", nextId));
            }
            case "addSpotToProfile": {
                JsonObject s = spots.get(r.i("spot_id", 0));
                if (s == null && r.s("lat", null) != null) s = customSpot(r.d("lat", 0), r.d("lon", 0), r.s("name", null));
                if (s == null || p == null) return err(9, "No such spot or profile");
                return ok(o("fav_spot_id", addFavorite(p, gi(s, "spot_id")).get("fav_spot_id"), "spot_id", s.get("spot_id")));
            }
            case "removeSpotFromProfile": {
                int sid = r.i("spot_id", -1), fid = r.i("fav_spot_id", -1);
                for (int i = 0; i < favs.size(); i++)
                    if (gi(favs.get(i), "spot_id") == sid || fid > 0 && gi(favs.get(i), "fav_spot_id") == fid) {
                        favs.remove(i);
                        return ok(o("spot_count", favs.size()));
                    }
                return err(9, "The spot is not in this profile");
            }
            case "sortSpotsInProfile": {
                List<Integer> order = ints(r.s("spot_list", ""));
                List<JsonElement> list = new ArrayList<>(favs.asList());
                list.sort(Comparator.comparingInt(e -> order.contains(gi(e, "spot_id")) ? order.indexOf(gi(e, "spot_id")) : Integer.MAX_VALUE));
                favs.asList().clear();
                list.forEach(favs::add);
                return ok(o("spot_count", favs.size()));
            }
            default: return missing("profile/" + op);
        }
    }

    /** A point added by lat/lon becomes a forecast spot (type 101) of its own. */
    private JsonObject customSpot(double lat, double lon, String name) {
        for (JsonObject s : spots.values())
            if (gi(s, "type") == 101 && Math.abs(gd(s, "lat") - lat) < 1e-4 && Math.abs(gd(s, "lon") - lon) < 1e-4) return s;
        JsonObject s = o("spot_id", ++nextId, "name", name != null ? name : String.format(Locale.US, "(%.4f,%.4f)", lat, lon), "lat", lat,
                "lon", lon, "type", 101, "provider", 3, "rank", 1, "region_id", 0, "tz", "UTC", "exposure", 1.0, "onshore", 270);
        spots.put(nextId, s);
        return s;
    }

    // ------------------------------------------------------------ spot sets

    /** What a row depends on besides its spot: units, member level, favourites, alerts, reference point. */
    private final class View {
        final String wind, temp;
        final boolean km, nowcastObs;
        final int level;
        final Map<Integer, int[]> favs = new HashMap<>();
        final List<JsonObject> myAlerts = new ArrayList<>();
        double refLat = Double.NaN, refLon;

        View(Req r, JsonObject m) {
            wind = r.s("units_wind", "mph");
            temp = r.s("units_temp", "F");
            km = r.s("units_distance", "mi").equals("km");
            nowcastObs = !r.s("include_nowcast_obs", "1").equals("0");
            level = level(m);
            JsonObject p = profileOf(r, m);
            JsonArray list = p == null ? new JsonArray() : p.getAsJsonArray("spots");
            for (int i = 0; i < list.size(); i++) favs.put(gi(list.get(i), "spot_id"), new int[]{gi(list.get(i), "fav_spot_id"), i + 1});
            for (JsonObject al : alerts.values()) if (m != null && gi(al, "member_id") == gi(m, "member_id")) myAlerts.add(al);
        }

        Double distance(JsonObject s) {
            return Double.isNaN(refLat) ? null : r1(Weather.km(refLat, refLon, gd(s, "lat"), gd(s, "lon")) / (km ? 1 : 1.609344));
        }

        boolean locked(JsonObject s) {
            return gb(s, "premium") && !feature(11, level);
        }
    }

    private static double obsHour() {
        return Math.floor(Weather.hoursNow() * 12) / 12; // stations report every 5 minutes
    }

    private JsonArray row(JsonObject s, View v) {
        int id = gi(s, "spot_id"), type = gi(s, "type");
        boolean locked = v.locked(s), tide = type == 200, hide = locked || tide || type >= 100 && !v.nowcastObs;
        double t = obsHour(), lat = gd(s, "lat"), lon = gd(s, "lon");
        double[] uv = wx.spotWind(s, t);
        double mph = Weather.speed(uv), avg = r1(Weather.toWind(mph, v.wind)), gust = r1(Weather.toWind(mph * 1.3 + 1.5, v.wind));
        int dir = Weather.dirFrom(uv);
        ZoneId z = ZoneId.of(gs(s, "tz"));
        int[] fav = v.favs.getOrDefault(id, new int[]{0, 0});
        boolean exists = false, active = false;
        for (JsonObject al : v.myAlerts)
            if (gi(al, "spot_id") == id) {
                exists = true;
                active |= triggered(al, s, t);
            }
        List<String> products = new ArrayList<>(tide ? List.of("tide") : List.of(type == 1 ? "obs" : "nowcast", "fx"));
        if (gb(s, "premium")) products.add("premium");
        return a(id, gs(s, "name"), type, 1, lat, lon, gi(s, "provider"), gi(s, "region_id"), gi(s, "rank"),
                hide ? null : avg, hide ? null : gust, hide ? null : r1(Weather.toWind(mph * 0.72, v.wind)), hide ? null : dir,
                hide ? "" : Weather.compass(dir), r1(Weather.toTemp(wx.temperature(lat, lon, t), v.temp)),
                r1(Weather.toTemp(wx.seaTemperature(lat, lon, t), v.temp)), r1(wx.pressure(lat, lon, t)),
                hide ? null : r1(0.018 * Math.pow(mph, 1.6)), hide ? null : r1(3 + mph / 4),
                Instant.ofEpochMilli((long) (t * 3600000)).atZone(z).format(TS), (long) (t * 3600), ZonedDateTime.now(z).format(LOCAL),
                locked ? "Upgrade to see this station" : tide ? "Tide station" : hide ? ""
                        : Weather.compass(dir) + " " + Math.round(avg) + " g" + Math.round(gust) + " " + v.wind,
                v.distance(s), v.favs.containsKey(id), fav[0], fav[1], exists, active, locked, products, "", "", "");
    }

    private Resp spotSet(Req r, String kind, JsonObject m) {
        View v = new View(r, m);
        List<Integer> types = ints(r.s("spot_types", "1"));
        List<JsonObject> typed = new ArrayList<>(), list = new ArrayList<>();
        for (JsonObject s : spots.values()) if (types.contains(gi(s, "type"))) typed.add(s);
        JsonObject out = new JsonObject();
        String sort = r.s("sort", "");
        switch (kind) {
            case "getSpotSetBySearch": {
                String term = r.s("search", "").toLowerCase().trim();
                boolean region = false;
                double la = 0, lo = 0;
                for (JsonObject s : typed) {
                    String hay = (gs(s, "name") + " " + regionName(s)).toLowerCase();
                    boolean all = !term.isEmpty();
                    for (String w : term.split("\\s+")) all &= hay.contains(w);
                    if (all) list.add(s);
                    region |= all && regionName(s).equalsIgnoreCase(term);
                }
                for (JsonObject s : list) {
                    la += gd(s, "lat") / list.size();
                    lo += gd(s, "lon") / list.size();
                }
                if (!list.isEmpty()) {
                    v.refLat = la;
                    v.refLon = lo;
                }
                out = o("search_lat", la, "search_lon", lo, "spot_count", list.size(), "accuracy", list.isEmpty() ? 0 : list.size() == 1 ? 3 : region ? 2 : 1);
                break;
            }
            case "getSpotSetByLatLon":
                v.refLat = r.d("lat", 0);
                v.refLon = r.d("lon", 0);
                for (JsonObject s : typed) if (v.distance(s) <= r.d("search_dist", Double.MAX_VALUE)) list.add(s);
                sort = sort.isEmpty() ? "distance" : sort;
                out = o("search_lat", v.refLat, "search_lon", v.refLon, "spot_count", list.size(), "accuracy", 3);
                break;
            case "getSpotSetByZoomLevel": { // in the box, one marker per marker-sized cell: the best-ranked spot
                double la0 = r.d("lat_min", -90), la1 = r.d("lat_max", 90), lo0 = r.d("lon_min", -180), lo1 = r.d("lon_max", 180);
                double world = 256 * Math.pow(2, r.d("zoom", 3));
                Map<String, JsonObject> cells = new LinkedHashMap<>();
                for (JsonObject s : typed) {
                    double la = gd(s, "lat"), lo = gd(s, "lon");
                    if (la < la0 || la > la1 || (lo0 <= lo1 ? lo < lo0 || lo > lo1 : lo < lo0 && lo > lo1)) continue;
                    double[] px = Images.mercator(la, lo, world);
                    String cell = (int) (px[0] / Math.max(1, r.i("marker_w", 100))) + ":" + (int) (px[1] / Math.max(1, r.i("marker_h", 100)));
                    if (!cells.containsKey(cell) || gi(s, "rank") > gi(cells.get(cell), "rank")) cells.put(cell, s);
                }
                list.addAll(cells.values());
                break;
            }
            case "getSpotSetByList":
                for (String item : r.s("spot_list", "").split(",")) {
                    String[] ll = item.trim().split(":");
                    if (ll.length == 2) list.add(customSpot(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), null));
                    else if (item.trim().matches("\\d+") && spots.containsKey(Integer.parseInt(item.trim()))) list.add(spots.get(Integer.parseInt(item.trim())));
                }
                break;
            case "getSpotSetByProfile": {
                JsonObject p = profileOf(r, m);
                if (p == null) return err(3, "Sign in required");
                for (JsonElement e : p.getAsJsonArray("spots")) if (spots.containsKey(gi(e, "spot_id"))) list.add(spots.get(gi(e, "spot_id")));
                sort = sort.isEmpty() ? "user_defined" : sort;
                out.add("profile", o("profile_id", p.get("profile_id"), "name", p.get("name")));
                break;
            }
            default: return missing("spot/" + kind);
        }
        Comparator<JsonObject> byName = Comparator.comparing(s -> gs(s, "name").toLowerCase());
        switch (sort) {
            case "name" -> list.sort(byName);
            case "provider" -> list.sort(Comparator.<JsonObject>comparingInt(s -> gi(s, "provider")).thenComparing(byName));
            case "rank", "star" -> list.sort(Comparator.<JsonObject>comparingInt(s -> -gi(s, "rank")).thenComparing(byName));
            case "wind_speed", "windspeed" -> list.sort(Comparator.comparingDouble(s -> v.locked(s) ? 1 : -Weather.speed(wx.spotWind(s, obsHour()))));
            case "distance" -> list.sort(Comparator.comparingDouble(s -> v.distance(s) == null ? 0 : v.distance(s)));
            case "user_defined" -> list.sort(Comparator.comparingInt(s -> v.favs.getOrDefault(gi(s, "spot_id"), new int[]{0, 0})[1]));
            default -> { }
        }
        int per = Math.max(1, r.i("num_per_page", 1000)), page = Math.max(1, r.i("page", 1)), from = Math.min(list.size(), (page - 1) * per);
        JsonArray rows = new JsonArray();
        for (JsonObject s : list.subList(from, Math.min(list.size(), from + per))) rows.add(row(s, v));
        out.add("data_names", a((Object[]) NAMES));
        out.add("data_values", rows);
        out.addProperty("total_count", list.size());
        return ok(out);
    }

    private String regionName(JsonObject s) {
        for (JsonElement g : seed.getAsJsonArray("regions")) if (gi(g, "region_id") == gi(s, "region_id")) return gs(g, "name");
        return "";
    }

    // ------------------------------------------------------------ models and forecasts

    private static boolean covers(JsonElement md, double[] pt) {
        JsonArray b = md.getAsJsonObject().getAsJsonArray("box");
        return pt == null || pt[0] >= b.get(0).getAsDouble() && pt[0] <= b.get(1).getAsDouble() && pt[1] >= b.get(2).getAsDouble() && pt[1] <= b.get(3).getAsDouble();
    }

    private boolean locked(JsonElement md, JsonObject m) {
        JsonArray lv = md.getAsJsonObject().getAsJsonArray("member_levels");
        return lv.size() > 0 && !lv.contains(new JsonPrimitive(level(m)));
    }

    /** Start of the latest run that is past its delay, in hours since the epoch. */
    private static double runStart(JsonElement md) {
        return Math.floor((Weather.hoursNow() - gd(md, "delay_h")) / gd(md, "run_every_h")) * gd(md, "run_every_h");
    }

    private double[] point(Req r) {
        JsonObject s = spots.get(r.i("spot_id", 0));
        return s != null ? new double[]{gd(s, "lat"), gd(s, "lon")} : r.s("lat", null) == null ? null : new double[]{r.d("lat", 0), r.d("lon", 0)};
    }

    private Resp models(Req r, JsonObject m) {
        double[] pt = point(r);
        JsonArray summary = new JsonArray(), full = new JsonArray();
        for (JsonElement md : seed.getAsJsonArray("models")) {
            if (!covers(md, pt)) continue;
            double start = runStart(md);
            summary.add(o("model_id", gi(md, "model_id"), "model_name", gs(md, "name"), "model_short_name", gs(md, "short_name")));
            full.add(o("model_id", "" + gi(md, "model_id"), "model_name", gs(md, "name"), "model_short_name", gs(md, "short_name"),
                    "upgrade_available", locked(md, m), "local_timezone", "UTC", "model_runs", a(o("model_run_name", String.format("%02dZ", (int) (start % 24)),
                            "start_time_utc", utc(start), "end_time_utc", utc(start + gd(md, "hours")), "time_step", gi(md, "step_h")))));
        }
        return ok(o("model_summary", summary, "models", full));
    }

    private Resp modelData(Req r, JsonObject m) {
        double[] pt = point(r);
        int want = r.i("model_id", -1);
        String wu = r.s("units_wind", "mph"), tu = r.s("units_temp", "F");
        if (pt == null) return err(9, "spot_id or lat/lon is required");
        JsonArray out = new JsonArray();
        for (JsonElement md : seed.getAsJsonArray("models")) {
            if (want > 0 && gi(md, "model_id") != want || !covers(md, pt)) continue;
            if (locked(md, m) && want > 0) return err(9, "This model needs a membership upgrade");
            if (locked(md, m)) continue;
            double start = runStart(md);
            String run = String.format("%02dZ", (int) (start % 24));
            JsonArray data = new JsonArray();
            for (double t = start; t <= start + gd(md, "hours"); t += gd(md, "step_h")) {
                double[] uv = wx.wind(pt[0], pt[1], t - gd(md, "lag_h"), gd(md, "bias"));
                double mph = Weather.speed(uv);
                data.add(o("model_run_time_utc", utc(t), "model_run_name", run, "wind_speed", r1(Weather.toWind(mph, wu)),
                        "wind_gust", r1(Weather.toWind(mph * 1.3 + 1.5, wu)), "wind_dir", Weather.dirFrom(uv), "wind_dir_text", Weather.compass(Weather.dirFrom(uv)),
                        "temperature", r1(Weather.toTemp(wx.temperature(pt[0], pt[1], t), tu)), "pressure", r1(wx.pressure(pt[0], pt[1], t))));
            }
            out.add(o("model_id", gi(md, "model_id"), "model_name", gs(md, "name"), "model_run_name", run, "model_data", data));
        }
        return ok(o("lat", pt[0], "lon", pt[1], "models", out));
    }

    private JsonObject forecastById(int id) {
        for (JsonElement f : seed.getAsJsonArray("forecasts")) if (gi(f, "forecast_id") == id) return f.getAsJsonObject();
        return null;
    }

    /** A forecast with its headline worked out from the next 24 hours of the model. */
    private JsonObject forecastJson(JsonObject f) {
        double lo = Double.MAX_VALUE, hi = 0, u = 0, v = 0, t0 = Math.floor(Weather.hoursNow());
        for (int h = 0; h < 24; h++) {
            double[] uv = wx.wind(gd(f, "lat_center"), gd(f, "lon_center"), t0 + h, 1);
            lo = Math.min(lo, Weather.speed(uv));
            hi = Math.max(hi, Weather.speed(uv));
            u += uv[0];
            v += uv[1];
        }
        JsonObject x = f.deepCopy();
        x.addProperty("headline", String.format("Winds %d-%d mph from the %s", Math.round(lo), Math.round(hi), Weather.compass(Weather.dirFrom(new double[]{u, v}))));
        x.addProperty("timestamp_published_local_formatted", LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("EEE MMM d, yyyy", Locale.US)));
        return x;
    }

    private Resp forecasts(Req r) {
        double cl = r.d("center_lat", Double.NaN), cn = r.d("center_lon", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("forecasts")) {
            double la = gd(e, "lat_center"), lo = gd(e, "lon_center");
            if (la >= r.d("min_lat", -90) && la <= r.d("max_lat", 90) && lo >= r.d("min_lon", -180) && lo <= r.d("max_lon", 180)
                    && (r.s("type", "all").equals("all") || r.s("type", "").equals(gs(e, "type")))) list.add(forecastJson(e.getAsJsonObject()));
        }
        if (!Double.isNaN(cl)) list.sort(Comparator.comparingDouble(f -> Weather.km(cl, cn, gd(f, "lat_center"), gd(f, "lon_center"))));
        return ok(o("forecasts", list));
    }

    // ------------------------------------------------------------ wind alerts and devices

    /** Whether an alert holds at hour t: thresholds in mph, 16-point directions, days (0 = Monday), local hours. */
    private boolean triggered(JsonObject al, JsonObject s, double t) {
        double[] uv = wx.spotWind(s, t);
        double mph = Weather.speed(uv), val = gs(al, "trigger").equals("Average") ? mph : mph * 1.3 + 1.5;
        ZonedDateTime lt = Instant.ofEpochMilli((long) (t * 3600000)).atZone(ZoneId.of(gs(s, "tz")));
        int hm = lt.getHour() * 60 + lt.getMinute(), from = minutes(gs(al, "start_time")), to = minutes(gs(al, "end_time"));
        JsonArray dirs = al.getAsJsonArray("directions"), days = al.getAsJsonArray("days");
        return gb(al, "enabled") && val >= gd(al, "min_threshold") && (al.get("max_threshold").isJsonNull() || val <= gd(al, "max_threshold"))
                && (from <= to ? hm >= from && hm <= to : hm >= from || hm <= to)
                && (dirs.isEmpty() || dirs.contains(new JsonPrimitive(Math.round(Weather.dirFrom(uv) / 22.5f) % 16)))
                && (days.isEmpty() || days.contains(new JsonPrimitive(lt.getDayOfWeek().getValue() - 1)));
    }

    private static int minutes(String hm) {
        List<Integer> x = ints(hm + ":0");
        return x.isEmpty() ? 0 : x.get(0) * 60 + x.get(1);
    }

    private Resp alert(Req r, String op, JsonObject m) {
        if (m == null) return err(3, "Sign in required");
        int mid = gi(m, "member_id");
        JsonObject al = alerts.get(r.i("alert_id", 0));
        al = al != null && gi(al, "member_id") == mid ? al : null;
        switch (op) {
            case "getAlertDevices": {
                JsonArray out = new JsonArray();
                devices.values().stream().filter(d -> gi(d, "member_id") == mid).forEach(out::add);
                return ok(o("alert_devices", out));
            }
            case "registerAndroidToken": case "unregisterAndroidToken": {
                String key = r.s("android_token", "");
                if (key.replaceFirst("^GCM_", "").isEmpty()) return err(9, "android_token is empty");
                devices.values().removeIf(d -> gs(d, "token").equals(key));
                if (op.startsWith("un")) return ok(o());
                devices.put(++nextId, o("id", nextId, "member_id", mid, "device_type_id", 5, "name", "Android", "token", key));
                return ok(o("alert_device_id", nextId));
            }
            case "getAlerts": {
                List<Integer> types = ints(r.s("device_type_ids", ""));
                JsonArray out = new JsonArray();
                for (JsonObject x : alerts.values()) {
                    boolean bound = false, onType = types.isEmpty();
                    for (JsonElement d : x.getAsJsonArray("alert_devices")) {
                        JsonObject dev = devices.get(d.getAsInt());
                        bound |= dev != null;
                        onType |= dev != null && types.contains(gi(dev, "device_type_id"));
                    }
                    if (gi(x, "member_id") != mid || bound && !onType) continue; // alerts bound to no known device show for every type
                    JsonObject c = x.deepCopy();
                    c.remove("member_id");
                    c.addProperty("active", triggered(x, spots.get(gi(x, "spot_id")), Weather.hoursNow()));
                    c.addProperty("min_threshold", gs(x, "min_threshold"));
                    c.add("max_threshold", x.get("max_threshold").isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(gs(x, "max_threshold")));
                    out.add(c);
                }
                return ok(o("alerts", out));
            }
            case "addAlert": case "updateAlert": {
                JsonObject s = spots.get(al != null ? gi(al, "spot_id") : r.i("spot_id", 0));
                if (op.equals("updateAlert") && al == null || s == null) return err(9, "No such alert or spot");
                if (al == null) alerts.put(++nextId, al = o("id", nextId, "member_id", mid, "enabled", true));
                JsonObject upd = o("spot_id", s.get("spot_id"), "spot_name", s.get("name"), "days", ints(r.s("days", "")),
                        "directions", ints(r.s("directions", "")), "start_time", hhmm(r.s("start_time", "00:00")),
                        "end_time", hhmm(r.s("end_time", "23:59")), "frequency", r.i("frequency", 60),
                        "trigger", r.s("trigger", "").equalsIgnoreCase("Average") ? "Average" : "Gust", "min_threshold", r.d("min_threshold", 0),
                        "max_threshold", r.d("max_threshold", Double.NaN), "model_ids", r.s("model_ids", ""),
                        "is_extended_fx", r.b("is_extended_fx"), "alert_devices", ints(r.s("alert_devices", "")));
                for (Map.Entry<String, JsonElement> e : upd.entrySet()) al.add(e.getKey(), e.getValue());
                return ok(o("alert_id", al.get("id")));
            }
            case "deleteAlert": case "changeAlertStatus": {
                if (al == null) return err(9, "No such alert");
                if (op.equals("deleteAlert")) alerts.remove(gi(al, "id"));
                else al.addProperty("enabled", r.b("enabled"));
                return ok(o("alert_id", al.get("id"), "enabled", al.get("enabled")));
            }
            default: return missing("alert/" + op);
        }
    }

    private static String hhmm(String s) {
        int m = minutes(s);
        return String.format("%02d:%02d", m / 60 % 24, m % 60);
    }

    // ------------------------------------------------------------ alert system (government and wind alert settings)

    private synchronized Resp alertSystem(Req r, String op) {
        String tok = r.s("wf_token", "");
        Integer mid = tokens.get(tok);
        if (mid == null) return new Resp(401, "application/json", err(2, "Invalid token").body);
        JsonObject u = alertUsers.computeIfAbsent(mid > 0 ? "m" + mid : "t" + tok,
                k -> o("gov_alerts", false, "wind_alerts", true, "current_location", o("enabled", false), "devices", new JsonObject(), "gov_spots", new JsonObject()));
        String type = r.s("alert_type", "gov_alerts");
        int sid = r.i("spot_id", 0);
        switch (op) {
            case "hello", "sign_in" -> u.getAsJsonObject("devices").add(r.s("fcm_token", ""), o("lat", r.d("lat", 0), "lon", r.d("lon", 0),
                    "device_name", r.s("device_name", ""), "unique_identifier", r.s("unique_identifier", ""),
                    "timezone", r.s("timezone", "UTC"), "signed_in", op.equals("sign_in")));
            case "sign_out" -> u.getAsJsonObject("devices").remove(r.s("fcm_token", ""));
            case "user_alert_settings" -> {
                if (r.method.equals("POST")) u.addProperty(type, r.b("enabled"));
            }
            case "user_alert_settings/current_location" -> u.add("current_location", o("enabled", r.b("enabled"),
                    "location_name", r.s("location_name", ""), "lat", r.d("lat", 0), "lon", r.d("lon", 0), "timezone", r.s("timezone", "UTC")));
            case "user_alert_settings/spot" -> {
                if (!spots.containsKey(sid)) return err(9, "No such spot");
                boolean del = r.method.equals("DELETE");
                if (type.equals("wind_alerts")) {
                    for (JsonObject al : new ArrayList<>(alerts.values()))
                        if (gi(al, "member_id") == mid && gi(al, "spot_id") == sid) {
                            if (del) alerts.remove(gi(al, "id"));
                            else al.addProperty("enabled", r.b("enabled"));
                        }
                } else if (del) {
                    u.getAsJsonObject("gov_spots").remove("" + sid);
                } else {
                    u.getAsJsonObject("gov_spots").addProperty("" + sid, r.b("enabled"));
                }
            }
            default -> {
                return missing("alerts/" + op);
            }
        }
        return json(alertSettings(u, mid));
    }

    private JsonObject alertSettings(JsonObject u, int mid) {
        double now = Weather.hoursNow();
        JsonArray gov = new JsonArray(), wind = new JsonArray();
        for (Map.Entry<String, JsonElement> e : u.getAsJsonObject("gov_spots").entrySet()) {
            JsonObject s = spots.get(Integer.parseInt(e.getKey()));
            JsonArray active = new JsonArray();
            for (JsonObject adv : advisories(now))
                if (Weather.km(gd(s, "lat"), gd(s, "lon"), gd(adv, "c_lat"), gd(adv, "c_lon")) <= gd(adv, "r_km"))
                    active.add(o("id", adv.get("id"), "event", adv.get("event"), "alert_text", adv.get("description"),
                            "effective_time_local", local(s, gi(adv, "effective_epoch")), "end_time_local", local(s, gi(adv, "ends_epoch")), "timezone", s.get("tz")));
            gov.add(o("enabled", e.getValue(), "name", s.get("name"), "spot_id", s.get("spot_id"), "active", !active.isEmpty(), "active_alerts", active));
        }
        for (JsonObject al : alerts.values()) {
            if (gi(al, "member_id") != mid) continue;
            JsonObject s = spots.get(gi(al, "spot_id"));
            JsonArray history = new JsonArray();
            for (int h = 24; h > 0; h--) // every hour of the last day in which the alert's conditions began to hold
                if (triggered(al, s, Math.floor(now) - h + 1) && !triggered(al, s, Math.floor(now) - h)) {
                    long at = (long) (Math.floor(now) - h + 1) * 3600;
                    history.add(o("alert_id", al.get("id"), "is_fx_alert", false, "observation_time_local", local(s, at),
                            "sent_time_local", local(s, at + 60), "alert_text", gs(s, "name") + ": wind in your range", "timezone", s.get("tz")));
                }
            wind.add(o("enabled", al.get("enabled"), "name", s.get("name"), "spot_id", s.get("spot_id"), "wind_alert_id", al.get("id"),
                    "active", triggered(al, s, now), "notification_history", history));
        }
        return o("app", "stand-in", "status", status(0, "OK"), "user_alert_settings", a(
                o("alert_type", "gov_alerts", "enabled", u.get("gov_alerts"), "spots", gov, "current_location", u.get("current_location")),
                o("alert_type", "wind_alerts", "enabled", u.get("wind_alerts"), "spots", wind)));
    }

    // ------------------------------------------------------------ advisories, reports, install ids

    /** A circular advisory around each pressure system whose winds reach the seed threshold. */
    private List<JsonObject> advisories(double t) {
        JsonObject rule = seed.getAsJsonObject("advisory");
        List<JsonObject> out = new ArrayList<>();
        long start = (long) Math.floor(t / 6) * 6 * 3600;
        for (JsonElement e : wx.systems()) {
            double[] c = Weather.system(e.getAsJsonObject(), t);
            double peak = 0, rkm = c[3] * 1.2, dl = rkm / 111.2, dn = dl / Math.cos(Math.toRadians(c[0]));
            for (int k = 0; k < 8; k++) peak = Math.max(peak, Weather.speed(wx.wind(c[0] + dl * 0.6 * Math.cos(k * 0.785), c[1] + dn * 0.6 * Math.sin(k * 0.785), t, 1)));
            if (peak < gd(rule, "threshold_mph")) continue;
            JsonArray ring = new JsonArray();
            for (int k = 0; k <= 24; k++) ring.add(a(r1((c[1] + dn * Math.sin(k * Math.PI / 12)) * 100) / 100, r1((c[0] + dl * Math.cos(k * Math.PI / 12)) * 100) / 100));
            out.add(o("id", "ADV-" + gs(e, "name").replace(' ', '-') + "-" + start, "event", rule.get("event"),
                    "description", String.format("Winds to %d mph near the %s. Small craft should stay in port.", Math.round(peak), gs(e, "name")),
                    "issuer", rule.get("issuer"), "effective_epoch", start, "start_epoch", start, "ends_epoch", start + 12 * 3600,
                    "priority", rule.get("priority"), "color", rule.get("color"), "c_lat", c[0], "c_lon", c[1], "r_km", rkm,
                    "geom", o("geom", o("type", "MultiPolygon", "coordinates", a(a(ring))),
                            "bounding_box", o("lat_min", c[0] - dl, "lat_max", c[0] + dl, "lon_min", c[1] - dn, "lon_max", c[1] + dn))));
        }
        return out;
    }

    private Resp govAlerts(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject adv : advisories(Weather.hoursNow())) {
            JsonObject b = adv.getAsJsonObject("geom").getAsJsonObject("bounding_box");
            if (gd(b, "lat_max") >= r.d("lat_min", -90) && gd(b, "lat_min") <= r.d("lat_max", 90)
                    && gd(b, "lon_max") >= r.d("lon_min", -180) && gd(b, "lon_min") <= r.d("lon_max", 180)) out.add(adv);
        }
        return ok(o("alerts", out));
    }

    private Resp onsiteReports(Req r) {
        long since = System.currentTimeMillis() - r.i("time_start_offset_minutes", 4320) * 60000L;
        JsonArray out = new JsonArray();
        for (JsonObject x : reports) {
            double la = gd(x, "lat"), lo = gd(x, "lon");
            if (la < r.d("lat_min", -90) || la > r.d("lat_max", 90) || lo < r.d("lon_min", -180) || lo > r.d("lon_max", 180)
                    || x.get("time").getAsLong() < since || !gs(x, "report_type").equals(r.s("report_type", "human"))) continue;
            ZoneId z = ZoneId.of(gs(x, "tz"));
            out.add(o("report_id", x.get("report_id"), "lat", la, "lon", lo, "avg", r1(Weather.toWind(gd(x, "avg_mph"), r.s("units_wind", "mph"))),
                    "dir", x.get("dir"), "narrative", x.get("narrative"), "notes", x.get("notes"),
                    "timestamp_local", Instant.ofEpochMilli(x.get("time").getAsLong()).atZone(z).format(LOCAL), "timezone", z.getId(),
                    "current_time_local", ZonedDateTime.now(z).format(LOCAL)));
        }
        return ok(o("reports", out));
    }

    /** Links attribution ids ("adjust|kochava") to a member before a purchase. */
    private synchronized Resp install(Req r) {
        String member = r.s("member_id", "");
        boolean known = member.matches("\\d+") && members.containsKey(Integer.parseInt(member));
        if (known) installs.add(o("ids", r.s("ids", ""), "member_id", member, "time", System.currentTimeMillis()));
        return json(new JsonPrimitive(known ? "stored " + installs.size() : "unknown member"));
    }

    // ------------------------------------------------------------ images and pages

    private Images.Field field(String kind, double t) {
        return switch (kind) {
            case "radar" -> (la, lo) -> wx.rain(la, lo, t) < 0.05 ? 0 : Images.ramp(Images.RAIN, wx.rain(la, lo, t), 190);
            case "satellite" -> (la, lo) -> (int) (wx.cloud(la, lo, t) * 230) << 24 | 0xf0f0f0;
            case "sst" -> (la, lo) -> Images.ramp(Images.TEMP, wx.seaTemperature(la, lo, t), 200);
            case "nautical" -> (la, lo) -> Math.abs(la * 4 - Math.round(la * 4)) < 0.02 || Math.abs(lo * 4 - Math.round(lo * 4)) < 0.02 ? 0xff7f9fbf : 0xffd8ecf8;
            case "5" -> (la, lo) -> Images.ramp(Images.TEMP, wx.temperature(la, lo, t), 170);
            case "4" -> (la, lo) -> Images.ramp(Images.PRES, wx.pressure(la, lo, t), 170);
            default -> (la, lo) -> Images.ramp(Images.WIND, Weather.speed(wx.wind(la, lo, t, 1)), 170);
        };
    }

    /** Tiles: radar is /{time}/{z}/{x}/{y}, charts are /{z}/{y}/{x}. */
    private Resp tile(String[] parts, int skip, String kind) {
        if (parts.length < skip + 3 || !String.join("", List.of(parts).subList(skip, skip + 3)).matches("\\d+")) return missing("tile");
        int z = Integer.parseInt(parts[skip]), a = Integer.parseInt(parts[skip + 1]), b = Integer.parseInt(parts[skip + 2]);
        Images.Field f = field(kind, skip > 0 ? hours(parts[0]) : Weather.hoursNow());
        return png(kind.equals("nautical") ? Images.tile(b, a, z, 256, f) : Images.tile(a, b, z, 256, f));
    }

    /** Wind on a grid over the map view, [u rows, v rows] in the asked unit. */
    private Resp areaForecast(Req r) {
        int w = r.i("width", 400), h = r.i("height", 400), gx = Math.max(2, Math.min(64, w / 40)), gy = Math.max(2, Math.min(64, h / 40));
        double world = 256 * Math.pow(2, r.d("zoom", 3)), t = hours(r.s("date", ""));
        double[] c = Images.mercator(r.d("center_lat", 0), r.d("center_lon", 0), world);
        JsonArray us = new JsonArray(), vs = new JsonArray();
        for (int y = 0; y < gy; y++) {
            JsonArray ur = new JsonArray(), vr = new JsonArray();
            for (int x = 0; x < gx; x++) {
                double[] ll = Images.unmercator(c[0] + ((x + 0.5) / gx - 0.5) * w, c[1] + ((y + 0.5) / gy - 0.5) * h, world);
                double[] uv = wx.wind(ll[0], ll[1], t, 1);
                ur.add(r1(Weather.toWind(uv[0], r.s("units_wind", "mph"))));
                vr.add(r1(Weather.toWind(uv[1], r.s("units_wind", "mph"))));
            }
            us.add(ur);
            vs.add(vr);
        }
        return ok(o("area_forecast", a(us, vs), "columns", gx, "rows", gy));
    }

    /** The forecast graph of a spot, favourite or point: bars of hourly wind. */
    private Resp graph(Req r) {
        JsonObject s = spots.get(r.i("spot_id", 0));
        for (JsonObject p : profiles.values())
            for (JsonElement f : p.getAsJsonArray("spots")) if (s == null && gi(f, "fav_spot_id") == r.i("fav_spot_id", -1)) s = spots.get(gi(f, "spot_id"));
        if (s == null && r.s("lat", null) != null) s = customSpot(r.d("lat", 0), r.d("lon", 0), null);
        if (s == null) return err(9, "spot_id, fav_spot_id or lat/lon is required");
        int from = r.i("time_start_offset_hours", 0);
        double[] vals = new double[Math.max(1, Math.min(400, r.i("time_end_offset_hours", 24) - from))];
        for (int k = 0; k < vals.length; k++) vals[k] = Weather.toWind(Weather.speed(wx.spotWind(s, Math.floor(Weather.hoursNow()) + from + k)), r.s("units_wind", "mph"));
        String bg = r.s("color_bg", r.s("color_plot_bg", "ffffff"));
        return png(Images.bars(vals, Math.max(8, Math.min(2048, r.i("graph_width", 300))), Math.max(8, Math.min(2048, r.i("graph_height", 160))),
                0xff000000 | (bg.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(bg, 16) : 0xffffff)));
    }

    /**
     * Web pages: /help/faq.html, /legal/terms.html..., community links, and the live pages
     * /{storm-center|storm-track|complete-report|live-wind|pro-forecast}/{version}/index.html.
     */
    private Resp page(Req r) {
        String p = r.path, title, body;
        JsonObject f = forecastById(r.i("pro_forecast_id", 0)), pages = seed.getAsJsonObject("pages");
        String[] seg = p.substring(1).split("/");
        String key = seg[0].equals("en-us") ? "community" : seg[0].matches("storm-.*|complete-report|live-wind|pro-forecast") ? seg[0] : seg[seg.length - 1].replaceAll("\\..*", "");
        double now = Weather.hoursNow();
        if (key.startsWith("storm-")) { // the pressure systems now, each a link to its track; or one system's track over the next two days
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : wx.systems()) {
                String id = gs(e, "name").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
                String name = key.equals("storm-track") ? esc(gs(e, "name")) : "<a href=\"javascript:pick('" + id + "')\">" + esc(gs(e, "name")) + "</a>";
                for (int h = 0; h <= 48; h += 12) {
                    if (h > 0 && !id.equals(r.s("storm_id", ""))) break;
                    double[] c = Weather.system(e.getAsJsonObject(), now + h);
                    sb.append(String.format(Locale.US, "<li>%s +%dh: %.1f, %.1f, %.0f hPa</li>", name, h, c[0], c[1], wx.pressure(c[0], c[1], now + h)));
                }
            }
            title = key.equals("storm-track") ? "Storm track" : "Storm center";
            body = "<ul>" + sb + "</ul>" + (key.equals("storm-track") ? "" : "<script>function pick(id) { alert('storm-id,' + id); }</script>");
        } else if (key.equals("complete-report") || key.equals("live-wind")) { // a spot's report, or the stations near a point
            JsonObject s = spots.get(r.i("spot_id", 0));
            double[] pt = s != null ? new double[]{gd(s, "lat"), gd(s, "lon")} : new double[]{r.d("lat", 0), r.d("lon", 0)};
            StringBuilder sb = new StringBuilder();
            for (JsonObject x : spots.values()) {
                if (s != null ? x != s : gi(x, "type") != 1 || Weather.km(pt[0], pt[1], gd(x, "lat"), gd(x, "lon")) > 100) continue;
                double[] uv = wx.spotWind(x, obsHour());
                sb.append(String.format(Locale.US, "<li>%s: %.0f mph from the %s</li>", esc(gs(x, "name")), Weather.speed(uv), Weather.compass(Weather.dirFrom(uv))));
            }
            for (int h = 3; key.startsWith("complete") && h <= 24; h += 3) {
                double[] uv = wx.wind(pt[0], pt[1], now + h, 1);
                sb.append(String.format(Locale.US, "<li>+%dh: %.0f mph from the %s</li>", h, Weather.speed(uv), Weather.compass(Weather.dirFrom(uv))));
            }
            title = s != null ? gs(s, "name") : String.format(Locale.US, "Wind near %.3f, %.3f", pt[0], pt[1]);
            body = "<ul>" + sb + "</ul>";
        } else if (key.equals("pro-forecast") && f != null) {
            JsonObject x = forecastJson(f);
            title = gs(x, "forecast_name");
            body = "<p>" + esc(gs(x, "headline")) + "</p><p>" + esc(gs(x, "region_name") + ", " + gs(x, "timestamp_published_local_formatted")) + "</p>";
        } else if (pages.has(key)) {
            title = pages.getAsJsonArray(key).get(0).getAsString();
            body = "<p>" + esc(pages.getAsJsonArray(key).get(1).getAsString()) + "</p>";
        } else {
            return missing(p);
        }
        return new Resp(200, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset='utf-8'><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
