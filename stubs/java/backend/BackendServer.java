package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's vendor backend, which can't be had: a small working server on this
 * machine (com.sun.net.httpserver, 127.0.0.1 only) that the app reaches through the system
 * property "galsatro.base_url". It serves POST /api/v1/&lt;path&gt; with the signed JSON body and the
 * {code, msg, data, time} envelope, GET /api/v1/update/download, and the H5 pages under /h5/.
 * All state is in memory. Tests start it in-process with start() and use the plain Java methods
 * below for what only a test may do (read an SMS code, mark an order paid, move the clock).
 */
public final class BackendServer {
    static final String SIGN_KEY = "galsatro-dev-sign-key";
    static final long SIGN_WINDOW = 600;

    private static final class Route {
        final boolean open;
        final Api.Handler handler;

        Route(boolean open, Api.Handler handler) {
            this.open = open;
            this.handler = handler;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile long clockOffset;
    final Accounts accounts;
    final Shop shop;
    final Catalog catalog;
    final Quotas quotas;

    private BackendServer(int port) throws IOException {
        accounts = new Accounts(this);
        shop = new Shop(this);
        catalog = new Catalog(this);
        quotas = new Quotas(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/api/v1/", this::api);
        http.createContext("/h5/", this::h5);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static BackendServer start() {
        return start(0);
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts on the port given as argument or as system property "backend.port" (default 8089, the
     * app's default base URL; 0 = a free one) and prints it.
     */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8089));
        System.out.println("[backend] listening on port " + server.port() + "; point the app at it with -Dgalsatro.base_url=" + server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app (ApiUrls.baseUrl()) at this server. */
    public BackendServer useAsBaseUrl() {
        System.setProperty("galsatro.base_url", baseUrl());
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    void on(String path, boolean open, Api.Handler handler) {
        routes.put(path, new Route(open, handler));
    }

    void log(String format, Object... args) {
        System.out.println("[backend] " + String.format(format, args));
    }

    /** HMAC-SHA256 (hex) over "k=v&..." of the non-null values in key order, "sign" left out. */
    static String sign(Map<String, ?> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || entry.getValue() == null) continue;
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? baseUrl() : "http://" + host;
    }

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring("/api/v1/".length());
            String token = ex.getRequestHeaders().getFirst("Access-Token");
            if ("update/download".equals(path)) {
                download(ex, token);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject envelope;
            try {
                Route route = routes.get(path);
                if (route == null && path.lastIndexOf('/') > 0) route = routes.get(path.substring(0, path.lastIndexOf('/') + 1) + "*");
                if (route == null) throw new Api.Fail(404, "接口不存在", null);
                if (!"POST".equals(ex.getRequestMethod())) throw new Api.Fail(10000, "请求方式错误", null);
                JSONObject params;
                try {
                    params = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    params = null;
                }
                if (params == null || !(params.get("nonce") instanceof String) || !(params.get("timestamp") instanceof Number)) {
                    throw new Api.Fail(10000, "invalid request", null);
                }
                if (Math.abs(System.currentTimeMillis() / 1000 - params.getLongValue("timestamp")) > SIGN_WINDOW
                        || !sign(params).equals(params.get("sign"))) {
                    throw new Api.Fail(10002, "invalid sign", null);
                }
                synchronized (this) {
                    Accounts.Session session = null;
                    if (!route.open || token != null && !token.isEmpty()) {
                        try {
                            session = accounts.session(token);
                        } catch (Api.Fail f) {
                            if (!route.open) throw f;
                        }
                    }
                    Api.Req req = new Api.Req(path, params, session, base(ex));
                    Object data = route.handler.handle(req);
                    envelope = Api.obj("code", 200, "msg", req.msg, "data", data, "time", now());
                }
            } catch (Api.Fail f) {
                envelope = Api.obj("code", f.code, "msg", f.getMessage(), "data", f.data, "time", now());
            } catch (RuntimeException e) {
                e.printStackTrace();
                envelope = Api.obj("code", 500, "msg", "服务器内部错误", "data", null, "time", now());
            }
            send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(envelope,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange ex, String token) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] apk;
        synchronized (this) {
            try {
                accounts.session(token);
            } catch (Api.Fail f) {
                send(ex, 401, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            apk = catalog.apk(query.get("type"), query.get("version_code"));
        }
        if (apk == null) {
            send(ex, 404, "text/plain; charset=utf-8", "没有该版本".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        }
    }

    private void h5(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring("/h5/".length()).replaceAll("/+$", "");
            String token = ex.getRequestHeaders().getFirst("Access-Token");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if ((token == null || token.isEmpty()) && cookie != null) {
                for (String part : cookie.split(";")) if (part.trim().startsWith("h5_token=")) token = part.trim().substring(9);
            }
            int status = 200;
            String html = H5.open(path);
            if (html == null) {
                synchronized (this) {
                    Accounts.Account account = null;
                    try {
                        account = accounts.session(token).account;
                    } catch (Api.Fail f) {
                        status = 401;
                        html = H5.page("请先登录", "<p>" + H5.esc(f.getMessage()) + "，请在应用内重新打开此页面。</p>");
                    }
                    if (account != null && "authorize".equals(path)) {
                        String target = query(ex.getRequestURI().getRawQuery()).get("redirect_url");
                        if (target != null && target.startsWith(base(ex) + "/h5/")) {
                            ex.getResponseHeaders().set("Location", target);
                            ex.getResponseHeaders().add("Set-Cookie", "h5_token=" + token + "; Path=/h5; HttpOnly");
                            send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                            return;
                        }
                    } else if (account != null) {
                        html = H5.account(this, path, account);
                    }
                }
            }
            if (html == null) {
                status = 404;
                html = H5.page("页面不存在", "<p>" + H5.esc(path) + "</p>");
            }
            send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Accounts.Account account(String username) {
        Accounts.Account a = accounts.find(username);
        if (a == null) throw new IllegalArgumentException("no account " + username);
        return a;
    }

    // ---- Test-only calls: plain Java methods, reachable from no request. ----

    /** The live code sms2/send last sent to this phone on this channel, or null. */
    public synchronized String smsCode(String phone, String channel) {
        return accounts.liveCode(phone, channel);
    }

    /** An account as if registered: an 11-digit phone by SMS (register_type 1), any other name fast (2). */
    public synchronized void createAccount(String username, String password) {
        accounts.create(username, password, username.matches("1[0-9]{10}") ? "1" : "2");
    }

    public synchronized String latestTradeNo(String username) {
        Accounts.Account a = account(username);
        for (int i = shop.orders.size() - 1; i >= 0; i--) if (shop.orders.get(i).account == a) return shop.orders.get(i).tradeNo;
        return null;
    }

    /** The only way an order becomes PAID: the billing stand-in answers every payment unpaid. */
    public synchronized void markPaid(String tradeNo) {
        shop.markPaid(tradeNo);
    }

    /** Ends a refund application under review: approved (REFUNDED) or declined with the reason. */
    public synchronized void settleRefund(String tradeNo, boolean approve, String reason) {
        shop.settleRefund(tradeNo, approve, reason);
    }

    /** Moves the server's clock; the sign's timestamp window stays on real time. */
    public void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    public synchronized void recordTraffic(String username, long bytes) {
        quotas.recordTraffic(account(username), bytes);
    }

    public synchronized void grantHotspotDirectSeconds(String username, long seconds) {
        quotas.grantDirect(account(username), seconds);
    }

    public synchronized void recordHotspotNodeBytes(String username, long bytes) {
        quotas.recordNodeBytes(account(username), bytes);
    }

    public synchronized String issueHotspotResetCode(int cards, long directSeconds) {
        return quotas.issueResetCode(cards, directSeconds);
    }

    /** The gateway a NODE_BYTES session for nodeId (e.g. "gw:127.0.0.1") is told to use. */
    public synchronized void registerQuotaGateway(String nodeId, String host, int port, String certificateSha256) {
        quotas.gateways.put(nodeId, Api.obj("host", host, "port", port, "node_id", nodeId,
                "certificate_sha256", certificateSha256, "version", 1));
    }

    /** mobile_hotspot_switch, allow_normal_register, online_devices_switch or usage_records_switch. */
    public synchronized void setSwitch(String name, int value) {
        if (!catalog.switches.containsKey(name)) throw new IllegalArgumentException("no switch " + name);
        catalog.switches.put(name, value);
    }

    public synchronized int publishNotice(String title, String content) {
        return catalog.publishNotice(title, content);
    }

    public synchronized void publishRelease(int versionCode, String versionName, String desc, boolean force, byte[] apk) {
        catalog.publishRelease(versionCode, versionName, desc, force, apk);
    }
}
