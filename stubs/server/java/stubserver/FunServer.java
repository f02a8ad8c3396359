/*
 * Replacement for the app's backend (the server itself cannot be had), written from what the app
 * sends and reads (see shared/server-api.md). This file is the core: HTTP/HTTPS listeners, routing
 * by path (the host is ignored), form parsing, the signature and session checks, the
 * {code,msg,data} envelope, list versions, and the static hooks a test uses. All state lives in
 * memory in the area classes (Accounts, Friends, Snaps, Stories, Mbox, Files, SmsCarrier) and is
 * guarded by LOCK.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FunServer {

    /** The app's OkHttpConfig.OK_HTTP_TOKEN. */
    static final String OK_HTTP_TOKEN = "YOUR_OK_HTTP_TOKEN";
    static final Object LOCK = new Object();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Writes replies: a JSON null put in on purpose (user_info of a failed search) reaches the app. */
    private static final Gson REPLY_GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Paths that need no live session. */
    private static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
            "register_api/request_register_vcode", "register_api/request_reset_passwd_vcode",
            "register_api/request_bind_mobile_vcode", "register_api_v2/check_up_vcode",
            "register_api_v2/mobile_register", "register_api_v2/reset_passwd", "login_api_v2/login",
            "login_api_v2/qq_login", "login_api_v2/wechat_login", "user_api/update_push_info"));

    private static FunServer instance;
    private static final Map<String, String[]> versions = new HashMap<String, String[]>();
    private static long lastTick;

    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    /** One API request: the form (repeated keys keep every value) and the caller, if logged in. */
    static final class Req {
        final String path;
        final Map<String, List<String>> form;
        final long now = System.currentTimeMillis() / 1000;
        Accounts.User me;

        Req(String path, Map<String, List<String>> form) {
            this.path = path;
            this.form = form;
        }

        boolean has(String key) {
            return form.containsKey(key);
        }

        String s(String key) {
            List<String> v = form.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        int i(String key) {
            return Integer.parseInt(s(key).trim());
        }

        long l(String key) {
            String v = s(key).trim();
            return v.isEmpty() ? 0 : Long.parseLong(v);
        }

        float f(String key) {
            String v = s(key).trim();
            return v.isEmpty() ? 0 : Float.parseFloat(v);
        }
    }

    public static synchronized FunServer start() {
        if (instance != null) {
            return instance;
        }
        FunServer s = new FunServer();
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            };
            SSLContext ssl = null;
            String keystore = System.getProperty("fun.server.keystore");
            if (keystore != null && !keystore.isEmpty()) {
                char[] pass = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keystore)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
            }
            s.listen(HttpServer.create(new InetSocketAddress(local, Integer.getInteger("fun.server.http.port", 80)), 0), handler);
            if (ssl != null) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, Integer.getInteger("fun.server.https.port", 443)), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.listen(https, handler);
            }
        } catch (Exception e) {
            for (HttpServer hs : s.servers) {
                hs.stop(0);
            }
            throw new IllegalStateException("FunServer cannot start", e);
        }
        instance = s;
        return s;
    }

    private void listen(HttpServer hs, HttpHandler handler) {
        hs.createContext("/", handler);
        hs.start();
        servers.add(hs);
    }

    public static synchronized void stop() {
        if (instance != null) {
            for (HttpServer hs : instance.servers) {
                hs.stop(0);
            }
            instance = null;
        }
    }

    /** Forgets every user, session, code, friendship, snap, story, box snap and file. */
    public static void reset() {
        synchronized (LOCK) {
            versions.clear();
            Accounts.reset();
            Friends.reset();
            Snaps.reset();
            Stories.reset();
            Mbox.reset();
            Files.reset();
            SmsCarrier.reset();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("FunServer listening on 127.0.0.1");
        Thread.currentThread().join();
    }

    /** Puts up a geo filter: a PNG sticker shown at nine-grid cell 1-9. Answers the sticker's URL. */
    public static String addGeoFilter(String name, byte[] png, int nineGrid) {
        synchronized (LOCK) {
            String url = Files.put("png", png);
            Snaps.geoFilters.add(obj("filter_id", Snaps.geoFilters.size() + 1, "name", name, "url", url,
                    "nine_grid_position", nineGrid, "create_timestamp", System.currentTimeMillis() / 1000));
            return url;
        }
    }

    // ---- static hooks for tests (read only) ----

    /** The user with this mobile or user name as he sees himself, or null. */
    public static JsonObject user(String mobileOrUsername) {
        synchronized (LOCK) {
            Accounts.User u = Accounts.byLogin(mobileOrUsername);
            return u == null ? null : Accounts.json(u, u.uid);
        }
    }

    /** The live session id of a user, "" when logged out. */
    public static String sid(int uid) {
        synchronized (LOCK) {
            Accounts.User u = Accounts.get(uid);
            return u == null ? "" : u.sid;
        }
    }

    /** The push id the app last gave the server for this user, "" if none. */
    public static String pushId(int uid) {
        synchronized (LOCK) {
            Accounts.User u = Accounts.get(uid);
            return u == null ? "" : u.pushId;
        }
    }

    public static boolean follows(int uid, int friendUid) {
        synchronized (LOCK) {
            return Friends.follows(uid, friendUid);
        }
    }

    public static boolean blocks(int uid, int blockUid) {
        synchronized (LOCK) {
            return Friends.blocks(uid, blockUid);
        }
    }

    /** The remark uid gave friendUid, "" if none; null when uid does not follow friendUid. */
    public static String displayName(int uid, int friendUid) {
        synchronized (LOCK) {
            return Friends.follows(uid, friendUid) ? Friends.displayName(uid, friendUid) : null;
        }
    }

    /** The snap_info_list a refresh by this user would get now. */
    public static JsonArray snaps(int uid) {
        synchronized (LOCK) {
            return Snaps.listFor(uid);
        }
    }

    /** The mbox_snap_info_list a refresh by this user would get now. */
    public static JsonArray mboxSnaps(int uid) {
        synchronized (LOCK) {
            return Mbox.listFor(uid);
        }
    }

    /** This user's magic-box state: 1 on, 2 off. */
    public static int mboxState(int uid) {
        synchronized (LOCK) {
            return Mbox.info(uid).get("state").getAsInt();
        }
    }

    /** A merchant puts a coupon into the magic box (deadline in seconds); the next draw hands it out. */
    public static void poolCoupon(String name, String num, String desc, String place, long deadline) {
        synchronized (LOCK) {
            Mbox.coupon(name, num, desc, place, deadline, System.currentTimeMillis() / 1000);
        }
    }

    /** This user's live stories with view and screenshot counts. */
    public static JsonArray stories(int uid) {
        synchronized (LOCK) {
            return Stories.selfList(uid, uid);
        }
    }

    /** The bytes stored for a URL handed out by /upload, or null. */
    public static byte[] file(String url) {
        synchronized (LOCK) {
            return Files.bytes(url);
        }
    }

    // ---- envelope and JSON helpers ----

    static JsonObject reply(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? new JsonObject() : data);
        return o;
    }

    static JsonObject ok() {
        return reply(200, "", null);
    }

    static JsonObject ok(JsonObject data) {
        return reply(200, "", data);
    }

    /** 500 with data.err_field, which several callers need to place the message. */
    static JsonObject fail(String field, String msg) {
        return reply(500, msg, obj("err_field", field));
    }

    /** A JSON object from key, value pairs; values go through Gson. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** A version for one list of one user that changes (and only grows) when its content changes. */
    static long version(String key, JsonElement content) {
        String text = content.toString();
        String[] v = versions.get(key);
        if (v == null || !v[0].equals(text)) {
            v = new String[]{text, "" + tick()};
            versions.put(key, v);
        }
        return Long.parseLong(v[1]);
    }

    private static long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    /** 304 when the client already holds exactly this data, else 200 with a top-level etag. */
    static JsonObject refreshReply(Req q, JsonObject data, boolean versionsMatch) {
        String etag = sha1(data.toString());
        if (versionsMatch && etag.equalsIgnoreCase(q.s("etag"))) {
            return reply(304, "not modified", null);
        }
        JsonObject r = ok(data);
        r.addProperty("etag", etag);
        return r;
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transport ----

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (LOCK) {
                if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
                    Files.get(ex, path);
                    return;
                }
                if ("/upload".equals(path)) {
                    send(ex, 200, "application/json; charset=utf-8",
                            Files.upload(ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String p = path.replaceAll("^/+|/+$", "");
                Map<String, List<String>> form = parseForm(ex.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                JsonObject r = api(new Req(p, form));
                send(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
                        REPLY_GSON.toJson(r == null ? reply(500, "没有这个接口", null) : r).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static JsonObject api(Req q) {
        String sid = q.s("sid");
        if (!sha1(OK_HTTP_TOKEN + q.s("timestamp") + sid).equalsIgnoreCase(q.s("signature"))) {
            return fail("signature", "签名错误");
        }
        try {
            q.me = Accounts.session(q.s("uid"), sid);
            if (q.me == null && !OPEN.contains(q.path)) {
                return reply(401, "登录已失效，请重新登录", null);
            }
            JsonObject r = Accounts.handle(q);
            if (r == null) r = Friends.handle(q);
            if (r == null) r = Snaps.handle(q);
            if (r == null) r = Stories.handle(q);
            if (r == null) r = Mbox.handle(q);
            if (r == null) r = Files.handle(q);
            return r;
        } catch (NumberFormatException e) {
            return fail("param", "参数错误");
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
            return fail("server", "服务器错误");
        }
    }

    static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        if (s == null || s.isEmpty()) {
            return form;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!form.containsKey(k)) form.put(k, new ArrayList<String>());
            form.get(k).add(v);
        }
        return form;
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
