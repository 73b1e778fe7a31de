// StubServer: a stand-in, for local runs and tests, for the panel server, the Xtream server and the small outside
// hosts the app names (intro, public IP, speed test, trailer page). It is not part of the app.
// Every answer comes from the JSON files under stubs/server/data/ (panel/ and xtream/); the panel's blobs are
// encoded the way data/panel/PanelCrypto.decode reads them, Xtream checks user and password against its accounts,
// EPG programmes are laid out around the current time, streams are the short test media stubs/with-stubs.sh makes
// (a live channel marked "off_air" answers 503, as a server whose source is down).
// Run (as stubs/with-stubs.sh does): java -cp gson-2.11.0.jar stubs/server/StubServer.java <data dir> <work dir>
// It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key <work dir>/server.p12, password "changeit");
// stubs/hosts points the host names at this machine.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static Path data;
    static Path work;

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        work = Path.of(args.length > 1 ? args[1] : "target/stubs");
        InetAddress lo = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer s : new HttpServer[] { http, https }) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server up: http 127.0.0.1:80, https 127.0.0.1:443, data " + data.toAbsolutePath());
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            status = route(ex, host, path);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            try { send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + status);
    }

    static int route(HttpExchange ex, String host, String path) throws IOException {
        Map<String, String> q = params(ex);
        if (path.startsWith("/images/") && path.endsWith(".png")) return image(ex, path);
        if (host.equals("panel.example")) {
            if (path.equals("/api/ApiIPTV.php")) return panelApi(ex, q);
            if (path.equals("/api/sport.json")) return sendFile(ex, data.resolve("panel/sport.json"), "application/json");
            if (path.equals("/api/activation.php") && ex.getRequestMethod().equals("POST")) return activation(ex);
            if (path.equals("/stub/variant")) return variant(ex, q.getOrDefault("name", ""));
            if (path.matches("/ovpn/[\\w-]+\\.ovpn")) return sendFile(ex, data.resolve("panel" + path), "application/x-openvpn-profile");
        }
        if (host.equals("media.example") && path.equals("/api/intro.php")) return sendFile(ex, work.resolve("media/sample.mp4"), "video/mp4");
        if (host.equals("api.ipify.org") && path.equals("/")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            if ("json".equals(q.get("format"))) return json(ex, obj("ip", ip));
            return send(ex, 200, "text/plain", ip.getBytes(StandardCharsets.UTF_8));
        }
        if (host.equals("speed.cloudflare.com")) {
            if (path.equals("/__down")) return speedDown(ex, Long.parseLong(q.getOrDefault("bytes", "0")));
            if (path.equals("/__up")) {
                long n = ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                return json(ex, obj("bytes", n));
            }
        }
        // Any host ending in youtube.com gets a bare HTML page titled with the video id and no
        // player, unlike YouTube, which serves its full watch or embed player page.
        if (host.endsWith("youtube.com") && (path.equals("/watch") || path.startsWith("/embed/"))) {
            String id = (path.equals("/watch") ? q.getOrDefault("v", "") : path.substring("/embed/".length())).replaceAll("[^\\w-]", "");
            String page = "<!doctype html><html><head><title>Trailer " + id + "</title></head><body>Trailer " + id + "</body></html>";
            return send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        if (xtream("server.json").getAsJsonArray("hosts").contains(new JsonPrimitive(host))) {
            if (path.equals("/player_api.php")) return playerApi(ex, host, q);
            String[] p = path.substring(1).split("/");
            if (p.length >= 4 && p[0].matches("live|movie|series|timeshift")) return stream(ex, host, p);
        }
        return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- panel

    static int panelApi(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject cfg = panel("config.json");
        String an = cfg.get("an").getAsString();
        String cid = cfg.get("cid").getAsString();
        String tag = q.getOrDefault("tag", "");
        if (!an.equals(q.get("an"))) return json(ex, obj("tag", tag, "success", "0", "status", "unknown app"));
        switch (tag) {
            case "licV4": {
                // el/ea/eb carry licence id, app label and package XOR'd with l + an (PanelCrypto.encode); logged only.
                String key = q.getOrDefault("l", "") + an;
                System.out.println("licV4 el=" + unxor(q.get("el"), key) + " ea=" + unxor(q.get("ea"), key) + " eb=" + unxor(q.get("eb"), key));
                JsonObject out = cfg.deepCopy();
                String v = VARIANTS.isEmpty() ? null : VARIANTS.get(clientPid(ex));
                if (v != null) merge(out, panel("variants/" + v + ".json"));
                out.remove("an");
                for (String[] b : new String[][] { { "portal", "portal" }, { "button", "buttons" }, { "settings", "sett" }, { "app", "app" }, { "urls", "urls" } }) {
                    if (out.has(b[0]) && out.get(b[0]).isJsonObject())
                        out.addProperty(b[0], xor(GSON.toJson(out.get(b[0])), an + cid + b[1]));
                }
                return json(ex, out);
            }
            case "connv2": {
                if (!cid.equals(q.get("customerid"))) return json(ex, obj("tag", tag, "success", "0"));
                JsonObject out = panel("heartbeat.json");
                out.addProperty("tag", tag);
                return json(ex, out);
            }
            case "ovpn": {
                if (!cid.equals(q.get("customerid"))) return json(ex, obj("ovpn", new JsonArray()));
                return json(ex, panel("ovpn.json"));
            }
            default:
                return json(ex, obj("tag", tag, "success", "0", "status", "unknown tag"));
        }
    }

    // Tests of panel variations: a process asks GET /stub/variant?name=N (N = a file in data/panel/variants/, empty to
    // go back) and from then on its own licV4 calls get config.json with that file merged over it. The calling process
    // is found from the connection (Linux /proc), so tests running at the same time each keep their own config.
    static final Map<Long, String> VARIANTS = new java.util.concurrent.ConcurrentHashMap<>();

    static int variant(HttpExchange ex, String name) throws IOException {
        long pid = clientPid(ex);
        if (name.isEmpty()) VARIANTS.remove(pid); else VARIANTS.put(pid, name.replaceAll("[^\\w-]", ""));
        return json(ex, obj("pid", pid, "variant", name));
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (e.getValue().isJsonObject() && into.has(e.getKey()) && into.get(e.getKey()).isJsonObject())
                merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** The process on this machine holding the client end of the exchange's connection, or -1. */
    static long clientPid(HttpExchange ex) throws IOException {
        String mine = String.format(":%04X", ex.getRemoteAddress().getPort());
        String server = String.format(":%04X", ex.getLocalAddress().getPort());
        String inode = null;
        for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String line : Files.readAllLines(Path.of(f))) {
                String[] c = line.trim().split("\\s+");
                if (c.length > 9 && c[1].endsWith(mine) && c[2].endsWith(server)) inode = c[9];
            }
        }
        if (inode == null) return -1;
        String socket = "socket:[" + inode + "]";
        try (java.util.stream.Stream<Path> procs = Files.list(Path.of("/proc"))) {
            for (Path p : (Iterable<Path>) procs::iterator) {
                if (!p.getFileName().toString().matches("\\d+")) continue;
                try (java.util.stream.Stream<Path> fds = Files.list(p.resolve("fd"))) {
                    for (Path fd : (Iterable<Path>) fds::iterator) {
                        try {
                            if (Files.readSymbolicLink(fd).toString().equals(socket)) return Long.parseLong(p.getFileName().toString());
                        } catch (IOException ignored) { }
                    }
                } catch (IOException ignored) { }
            }
        }
        return -1;
    }

    /** Inverse of PanelCrypto.decode: byte i of the UTF-8 text XOR char (i % len) of the key, then base64. */
    static String xor(String plain, String key) {
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ key.charAt(i % key.length()));
        return Base64.getEncoder().encodeToString(b);
    }

    /** Reads PanelCrypto.encode's output back: base64 → UTF-8 chars → XOR key byte. */
    static String unxor(String b64, String key) {
        if (b64 == null) return null;
        String s = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) sb.append((char) (s.charAt(i) ^ (k[i % k.length] & 0xFF)));
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static int activation(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject act = panel("activation.json");
        String mode = str(body, "mode");
        JsonElement hit = JsonNull.INSTANCE;
        if ("activation".equals(mode) && body.has("code")) hit = act.getAsJsonObject("codes").get(str(body, "code").trim());
        if ("mac".equals(mode) && body.has("mac")) hit = act.getAsJsonObject("macs").get(str(body, "mac").trim().toUpperCase());
        if (hit == null || !hit.isJsonObject()) {
            JsonObject err = act.getAsJsonObject("mac".equals(mode) ? "unknown_mac" : "invalid_code").deepCopy();
            return json(ex, err);
        }
        JsonObject ok = hit.getAsJsonObject().deepCopy();
        ok.addProperty("status", "ok");
        return json(ex, ok);
    }

    // ---------------------------------------------------------------- xtream

    static int playerApi(HttpExchange ex, String host, Map<String, String> q) throws IOException {
        JsonObject acc = account(host, q.get("username"), q.get("password"));
        if (acc == null) return json(ex, obj("user_info", obj("auth", 0)));
        String action = q.getOrDefault("action", "");
        if (!action.isEmpty() && !"Active".equals(status(acc))) return json(ex, obj("user_info", obj("auth", 0)));
        String cat = q.get("category_id");
        switch (action) {
            case "": return json(ex, login(host, acc));
            case "get_live_categories": return json(ex, xtreamArr("live_categories.json"));
            case "get_vod_categories": return json(ex, xtreamArr("vod_categories.json"));
            case "get_series_categories": return json(ex, xtreamArr("series_categories.json"));
            case "get_live_streams": return json(ex, listing(xtreamArr("live.json"), cat));
            case "get_vod_streams": return json(ex, listing(xtreamArr("vod.json"), cat));
            case "get_series": return json(ex, listing(xtreamArr("series.json"), cat));
            case "get_vod_info": return json(ex, vodInfo(q.get("vod_id")));
            case "get_series_info": return json(ex, seriesInfo(q.get("series_id")));
            case "get_short_epg": return json(ex, epg(q.get("stream_id"), Integer.parseInt(q.getOrDefault("limit", "4")), false));
            case "get_simple_data_table": return json(ex, epg(q.get("stream_id"), 0, true));
            default: return json(ex, new JsonArray());
        }
    }

    static JsonObject account(String host, String user, String pass) throws IOException {
        for (JsonElement e : xtreamArr("accounts.json")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "username").equals(user) && str(a, "password").equals(pass)
                && a.getAsJsonArray("portals").contains(new JsonPrimitive(host))) return a;
        }
        return null;
    }

    /** The account's status, "Expired" once exp_date has passed. */
    static String status(JsonObject acc) {
        String exp = str(acc, "exp_date");
        if (!exp.isEmpty() && Long.parseLong(exp) * 1000 < System.currentTimeMillis()) return "Expired";
        return str(acc, "status");
    }

    static JsonObject login(String host, JsonObject acc) throws IOException {
        JsonObject server = xtream("server.json");
        JsonObject ui = acc.deepCopy();
        ui.remove("portals");
        ui.addProperty("auth", 1);
        ui.addProperty("status", status(acc));
        if (str(acc, "exp_date").isEmpty()) ui.add("exp_date", JsonNull.INSTANCE);
        long now = System.currentTimeMillis();
        JsonObject si = obj("url", host, "port", "80", "https_port", "443", "server_protocol", "http",
            "timezone", str(server, "timezone"), "timestamp_now", now / 1000, "time_now", fmt(server, "yyyy-MM-dd HH:mm:ss", now));
        return obj("user_info", ui, "server_info", si);
    }

    /** Catalogue rows without their detail parts, filtered by category when one is asked for. */
    static JsonArray listing(JsonArray all, String cat) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (cat != null && !cat.isEmpty() && !cat.equals(str(o, "category_id"))) continue;
            o.remove("info");
            o.remove("episodes");
            out.add(o);
        }
        return out;
    }

    static JsonObject find(JsonArray all, String idKey, String id) {
        for (JsonElement e : all) if (str(e.getAsJsonObject(), idKey).equals(id)) return e.getAsJsonObject();
        return null;
    }

    static JsonElement vodInfo(String id) throws IOException {
        JsonObject v = find(xtreamArr("vod.json"), "stream_id", String.valueOf(id));
        if (v == null) return new JsonArray();
        JsonObject info = v.has("info") ? v.getAsJsonObject("info").deepCopy() : new JsonObject();
        info.addProperty("name", str(v, "name"));
        if (!info.has("movie_image")) info.addProperty("movie_image", str(v, "stream_icon"));
        JsonObject md = new JsonObject();
        for (String k : new String[] { "stream_id", "name", "added", "category_id", "container_extension", "custom_sid", "direct_source" })
            if (v.has(k)) md.add(k, v.get(k));
        return obj("info", info, "movie_data", md);
    }

    static JsonElement seriesInfo(String id) throws IOException {
        JsonObject s = find(xtreamArr("series.json"), "series_id", String.valueOf(id));
        if (s == null) return new JsonArray();
        JsonObject info = s.deepCopy();
        info.remove("episodes");
        info.remove("num");
        JsonObject eps = new JsonObject();
        JsonArray seasons = new JsonArray();
        for (Map.Entry<String, JsonElement> season : s.getAsJsonObject("episodes").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement e : season.getValue().getAsJsonArray()) {
                JsonObject ep = e.getAsJsonObject().deepCopy();
                ep.addProperty("season", Integer.parseInt(season.getKey()));
                list.add(ep);
            }
            eps.add(season.getKey(), list);
            seasons.add(obj("season_number", Integer.parseInt(season.getKey()), "name", "Temporada " + season.getKey(),
                "episode_count", list.size(), "cover", str(s, "cover")));
        }
        return obj("seasons", seasons, "info", info, "episodes", eps);
    }

    /**
     * Programmes of a live stream's EPG channel, in fixed slots counted from the epoch, so "now" always has one.
     * Short EPG: from the programme on now, `limit` of them. Data table: from the start of the archive window
     * (or one day back) to one day ahead, with has_archive.
     */
    static JsonObject epg(String streamId, int limit, boolean table) throws IOException {
        JsonArray listings = new JsonArray();
        JsonObject st = find(xtreamArr("live.json"), "stream_id", String.valueOf(streamId));
        JsonObject chans = xtream("epg.json");
        JsonObject ch = st == null ? null : chans.getAsJsonObject(str(st, "epg_channel_id"));
        if (ch == null) return obj("epg_listings", listings);
        JsonObject server = xtream("server.json");
        boolean archive = "1".equals(str(st, "tv_archive"));
        int days = archive ? Integer.parseInt(str(st, "tv_archive_duration")) : 1;
        JsonArray progs = ch.getAsJsonArray("programmes");
        long slot = ch.get("slot_minutes").getAsLong() * 60;
        long now = System.currentTimeMillis() / 1000;
        long first = table ? (now - days * 86400L) / slot : now / slot;
        long last = table ? (now + 86400L) / slot : first + limit - 1;
        for (long i = first; i <= last; i++) {
            long start = i * slot, stop = start + slot;
            JsonObject p = progs.get((int) (i % progs.size())).getAsJsonObject();
            JsonObject l = obj("id", String.valueOf(i), "epg_id", str(st, "stream_id"), "lang", "pt",
                "title", b64(str(p, "title")), "description", b64(str(p, "description")),
                "start", fmt(server, "yyyy-MM-dd HH:mm:ss", start * 1000), "end", fmt(server, "yyyy-MM-dd HH:mm:ss", stop * 1000),
                "channel_id", str(st, "epg_channel_id"), "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop));
            if (table) {
                l.addProperty("now_playing", start <= now && now < stop ? 1 : 0);
                l.addProperty("has_archive", archive && stop <= now && start >= now - days * 86400L ? 1 : 0);
            }
            listings.add(l);
        }
        return obj("epg_listings", listings);
    }

    /** /live|movie|series/U/P/ID.ext and /timeshift/U/P/DURATION/yyyy-MM-dd:HH-mm/ID.ts */
    static int stream(HttpExchange ex, String host, String[] p) throws IOException {
        JsonObject acc = account(host, p[1], p[2]);
        if (acc == null || !"Active".equals(status(acc))) return send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        String file = p[p.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        boolean known;
        JsonObject live = p[0].equals("live") ? find(xtreamArr("live.json"), "stream_id", id) : null;
        switch (p[0]) {
            case "live": known = p.length == 4 && live != null; break;
            case "movie": known = p.length == 4 && find(xtreamArr("vod.json"), "stream_id", id) != null; break;
            case "series": known = p.length == 4 && episodeIds().contains(id); break;
            default: known = p.length == 6 && timeshiftOk(id, p[3], p[4]);
        }
        if (!known) return send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
        if (live != null && "true".equals(str(live, "off_air")))
            return send(ex, 503, "text/plain", "source off air".getBytes(StandardCharsets.UTF_8));
        // The playlist always holds one 5 s segment and ends with EXT-X-ENDLIST, live channels
        // included; a live HLS playlist has no ENDLIST tag and keeps gaining segments.
        if (ext.equals("m3u8")) {
            String pl = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:5.0,\n"
                + id + ".ts?segment\n#EXT-X-ENDLIST\n";
            return send(ex, 200, "application/vnd.apple.mpegurl", pl.getBytes(StandardCharsets.UTF_8));
        }
        // The stream id picks nothing here: every known live, catch-up or series stream plays the
        // same test clip, and every film plays the same film file.
        if (p[0].equals("live") && ext.equals("ts") && ex.getRequestURI().getQuery() == null) return live(ex, work.resolve("media/sample.ts"));
        if (ext.equals("ts") || p[0].equals("live")) return sendFile(ex, work.resolve("media/sample.ts"), "video/mp2t");
        if (p[0].equals("movie")) return sendFile(ex, work.resolve("media/film.mp4"), "video/mp4");
        return sendFile(ex, work.resolve("media/sample.mp4"), "video/mp4");
    }

    /**
     * A live channel: no length, the test clip over and over until the client leaves; the first pass at once (as a
     * server's start-up burst), then at the clip's own pace (a tenth of it every half second).
     */
    static int live(HttpExchange ex, Path f) throws IOException {
        byte[] clip = Files.readAllBytes(f);
        int piece = clip.length / 10;
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(clip);
            for (int at = 0; ; at = (at + piece) % clip.length) {
                out.flush();
                Thread.sleep(500);
                out.write(clip, at, Math.min(piece, clip.length - at));
            }
        } catch (IOException | InterruptedException closedByClient) {
            // a live stream ends when the client leaves
        }
        return 200;
    }

    static java.util.Set<String> episodeIds() throws IOException {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (JsonElement s : xtreamArr("series.json"))
            for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("episodes").entrySet())
                for (JsonElement e : season.getValue().getAsJsonArray()) ids.add(str(e.getAsJsonObject(), "id"));
        return ids;
    }

    /** A catch-up request names an archived stream and a past start inside its archive window. */
    static boolean timeshiftOk(String id, String duration, String start) throws IOException {
        JsonObject st = find(xtreamArr("live.json"), "stream_id", id);
        if (st == null || !"1".equals(str(st, "tv_archive")) || !duration.matches("\\d+")) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        f.setTimeZone(TimeZone.getTimeZone(str(xtream("server.json"), "timezone")));
        f.setLenient(false);
        try {
            long t = f.parse(start).getTime(), now = System.currentTimeMillis();
            return t < now && t >= now - Long.parseLong(str(st, "tv_archive_duration")) * 86_400_000L;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- small hosts

    static int speedDown(HttpExchange ex, long n) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] buf = new byte[65536];
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = n; left > 0; left -= buf.length) {
                out.write(buf, 0, (int) Math.min(buf.length, left));
                Thread.sleep(1); // paced like a network link (some 500 Mbps), not at loopback speed
            }
        } catch (InterruptedException | IOException closedByClient) {
            // the speed test stops reading after a few seconds
        }
        return 200;
    }

    /** A solid-colour PNG, its colour taken from the file name. */
    static int image(HttpExchange ex, String path) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return send(ex, 200, "image/png", png.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject panel(String name) throws IOException { return read(data.resolve("panel/" + name)).getAsJsonObject(); }
    static JsonObject xtream(String name) throws IOException { return read(data.resolve("xtream/" + name)).getAsJsonObject(); }
    static JsonArray xtreamArr(String name) throws IOException { return read(data.resolve("xtream/" + name)).getAsJsonArray(); }
    static JsonElement read(Path f) throws IOException { return JsonParser.parseString(Files.readString(f)); }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String fmt(JsonObject server, String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(str(server, "timezone")));
        return f.format(new Date(ms));
    }

    /** obj("k1", v1, "k2", v2, ...) with strings, numbers and JSON values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    /** Query parameters, plus form fields of a form POST to player_api.php. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ex.getRequestMethod().equals("POST") && type.startsWith("application/x-www-form-urlencoded")
            && ex.getRequestURI().getPath().equals("/player_api.php"))
            raw = (raw == null ? "" : raw + "&") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static int json(HttpExchange ex, JsonElement body) throws IOException {
        return send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return code;
    }

    /** A file, with single byte ranges ("Range: bytes=a-b") for players that seek. */
    static int sendFile(HttpExchange ex, Path f, String type) throws IOException {
        if (!Files.isRegularFile(f)) return send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        long size = Files.size(f), from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, size - Long.parseLong(r[1]));
            else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1])); }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                return send(ex, 416, "text/plain", new byte[0]);
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = to - from + 1;
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (long left = len; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException closedByClient) {
            // players drop a connection when they seek
        }
        return code;
    }
}
