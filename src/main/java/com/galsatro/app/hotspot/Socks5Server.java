/*
 * Runs a SOCKS5 proxy for hotspot clients: start binds a listening socket and hands acceptLoop to
 * a single-thread executor, which passes each accepted socket to handleClient on a cached pool.
 * handleClient negotiates no-auth, username/password or the 0x80 account-control method against
 * the authConfig snapshot and reads one request. It then serves a reserved .local control target,
 * a DNS-over-TCP relay for port 53, a UDP association, or a CONNECT tunnel whose first bytes may
 * be sniffed for an HTTP Host or TLS server name. Outbound traffic is bound to the upstream
 * Network unless HotspotQuotaGateway is forwarding, relay writes are paced per username by the
 * HotspotRateLimiter, and byte counts and session events go to the HotspotEventListener. Shared
 * state sits behind separate monitors: lock for sockets, connection handles and authEpoch, lock2
 * for event subscribers, authLock for backup offers, cacheLock for Virtual DNS mappings and
 * logLock for the diagnostic log.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DnsResolver;
import unnamed.ExceptionUtils;
import unnamed.HotspotDiagnostics;
import unnamed.ThrowHelper;
import unnamed.UserAgentClientHints;

/**
 * SOCKS5 服务器。
 */
public final class Socks5Server {

    /**
     * Fallback listen ports tried after listenPort by openServerSocket(). The LinkedHashSet there
     * drops a duplicate, so with listenPort 1080 the order is 1080, 1086, 1090, then an ephemeral
     * port.
     */
    public static final int[] DEFAULT_PORTS = new int[]{1080, 1086, 1090};
    /**
     * Each method keeps its trailing space, so detectHttpRequest only matches a complete token
     * such as "GET " and not a longer word that merely starts with the same letters.
     */
    public static final String[] HTTP_METHODS = {"GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "TRACE "};

    /**
     * Callbacks to the owning component. The report* helpers skip calls with empty arguments and
     * swallow any exception the listener throws, while authorize is called directly during
     * authentication and a false result turns a good login into DEVICE_LIMIT_REACHED.
     */
    public interface HotspotEventListener {
        /**
         * Called when a device-name report starts: host is "identity:" plus the connection id,
         * user the client IP and reason the reported name.
         */
        void onAuthChange(String host, String user, String reason);

        /**
         * Called when a proxied connection ends, with the "clientIp#connId" key, the client IP and
         * the username; skipped when the username is empty.
         */
        void onIdentityEnd(String host, String user, String reason);

        /**
         * Receives the client IP, a destination host and a label: "SOCKS5-UDP", "TLS-SNI", or the
         * User-Agent of a sniffed HTTP request.
         */
        void onBackupEvent(String host, String user, String reason);

        /**
         * Receives the client IP, the username, the bytes read from the client and the bytes
         * written back to it; calls where neither count is positive are filtered out.
         */
        void onTraffic(String host, String user, long readBytes, long writeBytes);

        /**
         * Called when a proxied connection starts, with the client IP and the username;
         * reportUserLogin skips it for an empty username.
         */
        void onDisconnect(String host, String user);

        /**
         * Counterpart of onDisconnect, called from the finally block when that proxied connection
         * ends, with the same two arguments.
         */
        void onClose(String host, String user);

        /**
         * Receives the client IP and the rejection reason from handleAuthNegotiation.
         */
        void onAuthFailed(String host, String user);

        /**
         * The callers pass the client IP first and the account name second, followed by the
         * matched record.
         */
        boolean authorize(String username, String password, HotspotAuthenticationStore.UserRecord record);

        /**
         * Called as a proxied connection starts, with its "clientIp#connId" key, the client IP and
         * the username.
         */
        void onAuthEvent(String host, String user, String reason);

        /**
         * Called when a device-name report connection closes, with the same arguments its start
         * was announced with.
         */
        void onAccountControl(String host, String user, String reason);

        /**
         * Called from processControlRequest with the username and the client's reason or a default
         * text.
         */
        void onBackupUnsupported(String username, String message);
    }

    /**
     * One pending backup offer: key is the request id pushed to the user's subscribers, and
     * expiresAt the wall-clock deadline 600000 ms after the offer.
     */
    public static final class AuthSession {
        public final String key;
        public long expiresAt;

        public AuthSession(String key, long expiresAt) {
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Result of handleRequest: the request to connect upstream and, when the target was found by
     * sniffing, the bytes already read from the client, which must still be forwarded.
     */
    public static final class ProxyRequest {
        public final Socks5Request request;
        public final ConnectionHints frame;

        public ProxyRequest(Socks5Request request, ConnectionHints frame) {
            this.request = request;
            this.frame = frame;
        }
    }

    /**
     * A Virtual DNS mapping parsed from a report line: username holds the address in the 198.18/15
     * range and password the real host name it stands for.
     */
    public static final class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Protocol error carrying the SOCKS5 reply code that handleClient sends back before closing,
     * such as 7 for an unsupported command or 8 for an unsupported address type.
     */
    public static final class Socks5Exception extends IOException {
        public final byte requestReply;

        public Socks5Exception(byte requestReply, String message) {
            super(message);
            this.requestReply = requestReply;
        }
    }

    /**
     * Pending state for one UDP destination in the gateway relay, shared by the receiving thread
     * and the worker that opens the channel. cachedSocket holds only the newest packet not yet
     * sent, and both accessors synchronize on the session.
     */
    public static final class ClientSession {
        public final String key;
        public final String clientHost;
        public final int port;
        public final Socks5UdpPacket firstRequest;
        /**
         * Starts as firstRequest, so the worker's first take sends the packet that created the
         * session.
         */
        public Socks5UdpPacket cachedSocket;

        public ClientSession(String key, String clientHost, int port, Socks5UdpPacket firstRequest) {
            this.key = key;
            this.clientHost = clientHost;
            this.port = port;
            this.firstRequest = firstRequest;
            this.cachedSocket = firstRequest;
        }

        public synchronized void setCachedSocket(Socks5UdpPacket packet) {
            cachedSocket = packet;
        }

        /**
         * Returns and clears the pending packet, so each packet is written at most once; null
         * tells the worker the backlog is drained.
         */
        public synchronized Socks5UdpPacket takeCachedSocket() {
            Socks5UdpPacket temp = cachedSocket;
            cachedSocket = null;
            return temp;
        }
    }

    /**
     * A parsed SOCKS5 request. host is never null, and addressType keeps the ATYP byte the client
     * sent, or 3 once a sniffed or mapped host name replaces the placeholder.
     */
    public static final class Socks5Request {
        public final byte command;
        public final String host;
        public final int port;
        public final byte addressType;

        public Socks5Request(byte command, String host, int port, byte atyp) {
            this.command = command;
            this.host = host == null ? "" : host;
            this.port = port;
            this.addressType = atyp;
        }

        /**
         * 0x01 is CONNECT and 0x03 UDP ASSOCIATE in SOCKS5; readSocksRequest refuses every other
         * command, so describe labels anything that is not UDP as CONNECT.
         */
        public boolean isConnect() {
            return command == 0x01;
        }

        public boolean isUdpAssociate() {
            return command == 0x03;
        }

        /**
         * Builds the label used in log lines, for example "CONNECT example.com:443 atyp=DOMAIN",
         * with " virtual_dns=true" appended for a host in the 198.18/15 range.
         */
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append(isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT")
                    .append(" ")
                    .append(host)
                    .append(":")
                    .append(port)
                    .append(" atyp=")
                    .append(formatAddressType(addressType));
            if (isVirtualDnsHost(host)) {
                builder.append(" virtual_dns=true");
            }
            return builder.toString();
        }
    }

    /**
     * Bytes sniffed from the start of a client stream by readClientData. data is everything read,
     * length the index just past the HTTP header or -1, authRequired is set when the bytes began
     * with an HTTP method, chunked when an HTTP header passed 65536 bytes without ending, and
     * message holds a TLS server name when one was found.
     */
    public static final class ConnectionHints {
        public final byte[] data;
        public final int length;
        public final boolean authRequired;
        public final boolean chunked;
        public final String message;

        public ConnectionHints(byte[] data, int length, boolean authRequired, boolean chunked, String message) {
            this.data = data == null ? new byte[0] : data;
            this.length = length;
            this.authRequired = authRequired;
            this.chunked = chunked;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Application context, or null when none was given; used for diagnostics, the authentication
     * store and redemption codes.
     */
    public final Context context;
    public final HotspotEventListener listener;

    /**
     * Guards upstreamSockets, clientSockets, remoteSockets, authEpoch and the start and stop
     * transitions of serverSocket.
     */
    public final Object lock = new Object();
    /**
     * Guards queue, the diagnostic log lines.
     */
    public final Object logLock = new Object();

    /**
     * Guards authEventSubscribers.
     */
    public final Object lock2 = new Object();
    /**
     * Guards authSessions, the pending backup offers.
     */
    public final Object authLock = new Object();

    /**
     * Guards cachedEntries, the Virtual DNS mappings.
     */
    public final Object cacheLock = new Object();
    /**
     * Single thread that runs acceptLoop after start.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs per-client handlers, the client-to-upstream tunnel direction and the UDP relays; a
     * cached pool gives each blocking task its own thread.
     */
    public final ExecutorService executor2 = Executors.newCachedThreadPool();
    /**
     * Diagnostic log lines, oldest first, capped at 200 entries by log().
     */
    public final ArrayDeque queue = new ArrayDeque<>();

    /**
     * Maps the "clientIp#connId" key of each authenticated proxied connection to its
     * ConnectionHandle, so disconnectUser and stop can close its sockets from another thread.
     */
    public final java.util.LinkedHashMap upstreamSockets = new java.util.LinkedHashMap<>();
    /**
     * Username to the list of open event subscriptions; the notify methods remove a user's whole
     * list because each write also closes the subscription.
     */
    public final java.util.LinkedHashMap authEventSubscribers = new java.util.LinkedHashMap<>();

    /**
     * Username to its pending backup offer, spent once by consumeAuthSession.
     */
    public final java.util.LinkedHashMap authSessions = new java.util.LinkedHashMap<>();
    public final java.util.LinkedHashMap cachedClientSessions = new java.util.LinkedHashMap<>();

    /**
     * SimpleDateFormat is not thread-safe, so log() formats inside a block synchronized on this
     * instance.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * One counter for connection ids in handleClient and for the suffix of request ids from
     * newConnectionId, so the two sequences interleave.
     */
    public final AtomicLong nextId = new AtomicLong(1L);

    /**
     * Set by start and cleared by stop or by a failing accept; relay and subscription loops poll
     * it to end.
     */
    public volatile boolean running;
    /**
     * Toggled by setEnabled. While set, UDP packets addressed to IPv6 are dropped and cached UDP
     * targets must be IPv4; the flag is also passed to DnsResolver and the gateway.
     */
    public volatile boolean active;
    /**
     * Bound port of the listening socket, or -1 while stopped.
     */
    public volatile int activePort = -1;
    /**
     * Address to listen on, stored trimmed; null or empty listens on all addresses, and a value
     * that does not resolve is treated the same by resolveOutboundAddress.
     */
    public volatile String bindAddress;
    /**
     * Warning set by openServerSocket when binding bindAddress failed and the wildcard was used
     * instead; start logs it once and stop clears it.
     */
    public volatile String bindAddress2;
    /**
     * Preferred listen port, normalized to 1080 when outside 1..65535.
     */
    public volatile int listenPort = 1080;

    /**
     * User snapshot read by each new connection. setAuthConfig replaces it whole and never stores
     * null.
     */
    public volatile HotspotAuthenticationStore.StoreSnapshot authConfig = new HotspotAuthenticationStore.StoreSnapshot(
            false,
            new ArrayList<>()
    );
    /**
     * Used to rewrite the first HTTP request of a tunnel; null when unset or when the provider
     * reported itself invalid.
     */
    public volatile UserAgentClientHints authService;
    /**
     * Per-username rate limiter consulted by throttle; null turns pacing off.
     */
    public volatile HotspotRateLimiter listener2;
    public volatile Network upstream;
    /**
     * Latest note about HTTP request rewriting, shown by getStatusText and reset by
     * clearDiagnostics.
     */
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";

    /**
     * getApplicationContext keeps a long-lived context, so the server does not pin a shorter-lived
     * one such as an activity.
     */
    public Socks5Server(Context context, HotspotEventListener listener) {
        this.context = context == null ? null : context.getApplicationContext();
        this.listener = listener;
    }

    public static boolean isBenchmarkAddress(String host) {
        if (host == null) {
            return false;
        }
        String normalized = host.trim();
        return normalized.startsWith("198.18.") || normalized.startsWith("198.19.");
    }

    /**
     * Names the SOCKS5 ATYP values 1, 3 and 4; any other byte prints unsigned, so 0xFE gives
     * "UNKNOWN(254)".
     */
    public static String describeAddressType(byte atyp) {
        if (atyp == 0x01) {
            return "IPv4";
        }
        if (atyp == 0x03) {
            return "DOMAIN";
        }
        if (atyp == 0x04) {
            return "IPv6";
        }
        return "UNKNOWN(" + (atyp & 0xFF) + ")";
    }

    public static String formatAddressType(byte atyp) {
        return describeAddressType(atyp);
    }

    public static boolean isVirtualDnsHost(String host) {
        return isBenchmarkAddress(host);
    }

    public final byte[] buildUdpHeader(InetAddress peerAddress, int peerPort, byte[] payload, int offset, int length) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(length + 32);
        buffer.write(new byte[]{0x00, 0x00, 0x00});
        byte[] addressBytes;
        if (peerAddress == null) {
            addressBytes = new byte[]{0x00, 0x00, 0x00, 0x00};
        } else {
            addressBytes = peerAddress.getAddress();
        }
        if (addressBytes.length == 16) {
            buffer.write(0x04);
        } else if (addressBytes.length == 4) {
            buffer.write(0x01);
        } else {
            addressBytes = new byte[]{0x00, 0x00, 0x00, 0x00};
            buffer.write(0x01);
        }
        buffer.write(addressBytes);
        buffer.write((peerPort >> 8) & 0xFF);
        buffer.write(peerPort & 0xFF);
        buffer.write(payload, offset, length);
        return buffer.toByteArray();
    }

    /**
     * Called at the end of each proxied connection; nothing is sent when any argument is empty,
     * which skips connections without a username.
     */
    public final void reportSessionEnd(String host, String user, String reason) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user) || TextUtils.isEmpty(reason)) {
            return;
        }
        try {
            listener.onIdentityEnd(host, user, reason);
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps a UDP association alive for as long as its TCP control connection. The relay runs on
     * the pool while this thread drains and discards control input. When the client closes the
     * connection or reading fails, the relay socket is closed, which ends the relay's receive
     * loop, and the relay gets up to 2000 ms to count down relayDone before the duration is
     * logged.
     */
    public final void monitorUdpAssociation(
            Socket clientSocket,
            InputStream clientInput,
            DatagramSocket relaySocket,
            long connId,
            InetSocketAddress requestedClient,
            String hotspotUser,
            String user
    ) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        CountDownLatch relayDone = new CountDownLatch(1);
        executor2.execute(() -> relayUdp(clientSocket, relaySocket, connId, requestedClient, relayDone, hotspotUser, user));
        long start = System.currentTimeMillis();
        try {
            byte[] sink = new byte[1024];
            while (clientInput.read(sink) != -1) {
                // ignore input from client; association ends when client closes control connection
            }
        } catch (IOException e) {
            logConnection(connId, "SOCKS5 UDP 控制连接结束，原因：" + describeError(e));
        } finally {
            // Closing the relay socket first unblocks the relay thread's receive, so the await
            // below can finish.
            closeQuietly(relaySocket);
            try {
                relayDone.await(2000L, unit);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the calling thread still sees it.
                Thread.currentThread().interrupt();
            }
            long duration = System.currentTimeMillis() - start;
            logConnection(connId, "SOCKS5 UDP 关联已结束 duration=" + duration + "ms");
        }
    }

    /**
     * Classifies up to the first 16 bytes, upper-cased: 1 when they start with a method in
     * HTTP_METHODS, 0 when more bytes are needed, -1 when 16 bytes match none. "GET / HTTP/1.1"
     * gives 1, "GE" gives 0 as a prefix of "GET ", and any unmatched input shorter than 16 bytes
     * also gives 0, so a TLS record only reaches -1 once 16 bytes are buffered.
     */
    public final int detectHttpRequest(byte[] buffer, int length) {
        if (buffer == null || length <= 0) {
            return 0;
        }
        int maxCheck = Math.min(length, 16);
        // ISO-8859-1 maps each byte to one char, so binary input always decodes and the prefix
        // length equals maxCheck.
        String prefix = new String(buffer, 0, maxCheck, StandardCharsets.ISO_8859_1).toUpperCase(Locale.US);
        for (String method : HTTP_METHODS) {
            if (prefix.startsWith(method)) {
                return 1;
            }
            if (method.startsWith(prefix)) {
                return 0;
            }
        }
        return maxCheck < 16 ? 0 : -1;
    }

    /**
     * Called when a device-name report starts; skipped when any argument is empty.
     */
    public final void reportSessionFailure(String host, String user, String reason) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user) || TextUtils.isEmpty(reason)) {
            return;
        }
        try {
            listener.onAuthChange(host, user, reason);
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the trimmed message and falls back to the class name, so a bare
     * SocketTimeoutException logs as "SocketTimeoutException"; describeThrowable includes the
     * class name in both cases.
     */
    public final String describeError(Throwable error) {
        if (error == null) {
            return "未知异常";
        }
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return message.trim();
    }

    /**
     * Detaches every subscription list under lock2, then closes the sockets after releasing it, so
     * socket closes do not run while lock2 is held.
     */
    public final void closeAllSubscribers() {
        ArrayList<AuthEventSubscription> subscribers = new ArrayList<>();
        synchronized (lock2) {
            for (Object value : (Collection<?>) authEventSubscribers.values()) {
                if (value != null && !((ArrayList<?>) value).isEmpty()) {
                    subscribers.addAll((ArrayList<AuthEventSubscription>) value);
                }
            }
            authEventSubscribers.clear();
        }
        for (AuthEventSubscription item : subscribers) {
            if (item != null) {
                item.close();
            }
        }
    }

    /**
     * Pushes "traffic_exhausted|user" to each open subscription of the user. The list is removed
     * under lock2 before writing because each write also closes its subscription, and the number
     * of successful writes is logged.
     */
    public void notifyQuotaExhausted(String user) {
        String normalizedUser = user == null ? "" : user.trim();
        if (TextUtils.isEmpty(normalizedUser)) {
            return;
        }
        ArrayList<AuthEventSubscription> subscribers;
        synchronized (lock2) {
            Object value = authEventSubscribers.remove(normalizedUser);
            if (value == null || ((ArrayList<?>) value).isEmpty()) {
                return;
            }
            subscribers = new ArrayList<>((ArrayList<AuthEventSubscription>) value);
        }
        int delivered = 0;
        for (AuthEventSubscription item : subscribers) {
            if (item != null && item.sendTrafficExhausted()) {
                delivered++;
            }
        }
        log("认证流量耗尽通知已推送 username=" + normalizedUser + " subscribers=" + delivered);
    }

    /**
     * Folds CR, LF and runs of whitespace into single spaces and keeps at most 160 characters, so
     * one message is one short log line; "a\r\n  b" becomes "a b".
     */
    public final String sanitizeLogText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String normalized = text.replace('\r', ' ').replace('\n', ' ').trim().replaceAll("\\s+", " ");
        if (normalized.length() > 160) {
            return normalized.substring(0, 160).trim();
        }
        return normalized;
    }

    /**
     * The confirmation is logged after the clear, so it becomes the only entry when diagnostics
     * are active.
     */
    public void clearDiagnostics() {
        clearQueue();
        fingerprintHint = "暂无 HTTP 指纹复用记录";
        log("SOCKS5 诊断日志已清空");
    }

    /**
     * Same flow as notifyQuotaExhausted with the event "user_disabled"; afterwards the user has no
     * registered subscriptions.
     */
    public void notifyUserDisabled(String user) {
        String normalizedUser = user == null ? "" : user.trim();
        if (TextUtils.isEmpty(normalizedUser)) {
            return;
        }
        ArrayList<AuthEventSubscription> subscribers;
        synchronized (lock2) {
            Object value = authEventSubscribers.remove(normalizedUser);
            if (value == null || ((ArrayList<?>) value).isEmpty()) {
                return;
            }
            subscribers = new ArrayList<>((ArrayList<AuthEventSubscription>) value);
        }
        int delivered = 0;
        for (AuthEventSubscription item : subscribers) {
            if (item != null && item.writeLine("user_disabled")) {
                delivered++;
            }
        }
        log("认证用户禁用通知已推送 username=" + normalizedUser + " subscribers=" + delivered);
    }

    public final String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        String normalized = host.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) {
            return "";
        }
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.contains(" ") || normalized.contains("/") || normalized.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
            return "";
        }
        return normalized;
    }

    public final void clearQueue() {
        synchronized (logLock) {
            queue.clear();
        }
    }

    /**
     * Called when a device-name report connection ends, pairing with reportSessionFailure; skipped
     * when any argument is empty.
     */
    public final void reportRelayError(String host, String user, String reason) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user) || TextUtils.isEmpty(reason)) {
            return;
        }
        try {
            listener.onAccountControl(host, user, reason);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the two-byte method selection reply: version 5 and the chosen method, where 0xFF
     * means no offered method is acceptable.
     */
    public final void sendMethodSelection(OutputStream output, byte method) throws IOException {
        output.write(new byte[]{5, method});
        output.flush();
    }

    /**
     * Takes every handle out of the map under lock, then closes each after releasing it; closing a
     * handle also closes its client socket, which ends that handleClient.
     */
    public final void closeAllConnections() {
        ArrayList<ConnectionHandle> handles = new ArrayList<>();
        synchronized (lock) {
            if (upstreamSockets.isEmpty()) {
                return;
            }
            handles.addAll(upstreamSockets.values());
            upstreamSockets.clear();
        }
        for (ConnectionHandle handle : handles) {
            if (handle != null) {
                handle.closeAll();
            }
        }
    }

    /**
     * Called as a tracked proxied connection starts, with its "clientIp#connId" key, the client IP
     * and the username; skipped when any is empty, as for connections without authentication.
     */
    public final void reportSessionStart(String host, String user, String reason) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user) || TextUtils.isEmpty(reason)) {
            return;
        }
        try {
            listener.onAuthEvent(host, user, reason);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes a SOCKS5 reply: version 5, the reply code, a reserved zero, ATYP, the bound address
     * and the port. A null or non-16-byte address is sent as IPv4, as zeros when its length is not
     * 4, so a failure reply is the 10 bytes 05 rr 00 01 00 00 00 00 00 00. Write errors are
     * ignored, so callers on an error path get no second exception.
     */
    public final void sendSocksReply(OutputStream output, byte reply, InetAddress boundAddress, int boundPort) {
        if (output == null) {
            return;
        }
        byte[] addressBytes = {0, 0, 0, 0};
        int addressType;
        if (boundAddress != null) {
            byte[] rawAddress = boundAddress.getAddress();
            if (rawAddress != null && rawAddress.length == 16) {
                addressBytes = rawAddress;
                addressType = 4;
            } else {
                if (rawAddress != null && rawAddress.length == 4) {
                    addressBytes = rawAddress;
                }
                addressType = 1;
            }
        } else {
            addressType = 1;
        }
        int length = addressBytes.length;
        byte[] response = new byte[length + 6];
        response[0] = 5;
        response[1] = reply;
        response[2] = 0;
        response[3] = (byte) addressType;
        System.arraycopy(addressBytes, 0, response, 4, addressBytes.length);
        response[length + 4] = (byte) (boundPort >> 8 & 0xFF);
        response[length + 5] = (byte) (boundPort & 0xFF);
        try {
            output.write(response);
            output.flush();
        } catch (IOException ignored) {
        }
    }

    public final void closeQuietly(DatagramSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Zero and negative counts are skipped, so listeners only see real transfers.
     */
    public final void notifyByteCount(ByteCountListener listener, long count) {
        if (listener == null || count <= 0L) {
            return;
        }
        listener.onBytes(count);
    }

    /**
     * When chunkSize is positive, consumeRemaining runs before the packet is sent. A null token is
     * passed as "".
     */
    public final void sendUdpPacket(DatagramSocket relaySocket, DatagramPacket packet, String authToken, int chunkSize) throws IOException {
        if (chunkSize > 0) {
            consumeRemaining(authToken == null ? "" : authToken, chunkSize);
        }
        relaySocket.send(packet);
    }

    /**
     * Every TCP socket is released through HotspotQuotaGateway, including the ones connectUpstream
     * creates directly.
     */
    public final void closeSocket(Socket socket) {
        HotspotQuotaGateway.releaseSocket(socket);
    }

    /**
     * Unlike the other report helpers, an empty user or reason still passes; only a null user, or
     * a null or empty host, is dropped.
     */
    public final void reportConnectionMetric(String host, String user, String reason) {
        if (listener == null) {
            return;
        }
        if (user == null || host == null || host.isEmpty()) {
            return;
        }
        try {
            listener.onBackupEvent(host, user, reason);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the username/password sub-negotiation reply, version 1 and a status; 0 is success and
     * the other values used here tell the rejection reasons apart.
     */
    public final void sendAuthStatus(OutputStream output, byte status) throws IOException {
        output.write(new byte[]{1, status});
        output.flush();
    }

    /**
     * Tries each resolved target in order, at most twice per target. A second attempt happens only
     * when the failure is "network unreachable", after a 200 ms pause. Any other failure moves on
     * to the next target. Each connect waits at most 10000 ms. If every target fails, the last
     * error is thrown. If there were no targets at all, ThrowHelper.fail is called instead.
     */
    public final Socket connectUpstream(Socks5Request request, long connId) {
        try {
            // While the quota gateway forwards, the connection is delegated to it, with no target
            // resolution and no retry here.
            if (HotspotQuotaGateway.isForwarding()) {
                return HotspotQuotaGateway.openSocket(request.host, request.port, running);
            }
            // Targets come IPv4 first, then the others, without duplicates; a host that does not
            // resolve throws UnknownHostException, which mapSocksError turns into reply 4.
            List targets = resolveSocketAddresses(request);
            if (targets.size() > 1) {
                logConnection(connId, "SOCKS5 上游解析候选 " + request.describe() + " targets=" + formatAddresses(targets));
            }
            IOException lastError = null;
            for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) {
                InetSocketAddress target = (InetSocketAddress) targets.get(targetIndex);
                // With targets A and B: A fails with "network is unreachable", waits 200 ms and is
                // tried again; if that attempt is refused, B is tried, and if B fails too its
                // error is the one thrown.
                int attempt = 1;
                while (attempt <= 2) {
                    Socket socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    try {
                        // Binding to the chosen Network routes the connection over it instead of
                        // the default route; null keeps the default.
                        Network network = upstream;
                        if (network != null) {
                            network.bindSocket(socket);
                        }
                        socket.connect(target, 10000);
                        String resolved = formatAddress(target);
                        if (targetIndex == 0 && attempt == 1) {
                            logConnection(connId, "SOCKS5 上游连接成功 " + request.describe() + " resolved=" + resolved);
                        } else {
                            logConnection(connId, "SOCKS5 上游重试成功 " + request.describe() + " resolved=" + resolved
                                    + " targetAttempt=" + (targetIndex + 1) + "/" + targets.size()
                                    + " connectAttempt=" + attempt + "/2");
                        }
                        return socket;
                    } catch (IOException e) {
                        lastError = e;
                        // The failed socket is released before any retry, so each attempt uses a
                        // new Socket.
                        closeSocket(socket);
                        if (attempt < 2 && isNetworkUnreachable(lastError)) {
                            logConnection(connId, "SOCKS5 上游网络不可达，准备重试 "
                                    + request.describe() + " resolved=" + formatAddress(target) + " targetAttempt="
                                    + (targetIndex + 1) + "/" + targets.size() + " connectAttempt=" + attempt
                                    + "/2 delay=200ms，原因：" + describeError(lastError));
                            try {
                                Thread.sleep(200L);
                                attempt++;
                                continue;
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                Throwable failure = new IOException("SOCKS5 上游重试被中断", interrupted);
                                failure.addSuppressed(lastError);
                                throw failure;
                            }
                        }
                        int nextTarget = targetIndex + 1;
                        if (nextTarget < targets.size()) {
                            logConnection(connId, "SOCKS5 上游目标失败，尝试下一解析地址 "
                                    + request.describe() + " resolved=" + formatAddress(target) + " targetAttempt="
                                    + nextTarget + "/" + targets.size() + "，原因：" + describeError(lastError));
                        }
                    }
                    // Reached after a failure that is not retried; leaving the attempt loop moves
                    // on to the next target.
                    break;
                }
            }
            if (lastError != null) {
                throw lastError;
            }
            // Only reached when no connect attempt ran at all.
            ThrowHelper.fail("SOCKS5 上游连接失败");
            return null;
        } catch (Throwable thrown) {
            // checked exceptions pass through undeclared
            throw rethrow(thrown);
        }
    }

    public final void reportUserLogin(String host, String user) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user)) {
            return;
        }
        try {
            listener.onDisconnect(host, user);
        } catch (Exception ignored) {
        }
    }

    /**
     * Null becomes an empty snapshot built with false, so readers of authConfig never see null.
     */
    public void setAuthConfig(HotspotAuthenticationStore.StoreSnapshot authConfig) {
        if (authConfig == null) {
            this.authConfig = new HotspotAuthenticationStore.StoreSnapshot(false, new ArrayList<>());
            return;
        }
        this.authConfig = authConfig;
    }

    /**
     * Checks a backup request id for a user and spends it: after expired offers are dropped, it
     * succeeds only when the stored key equals the trimmed value, and the offer is then removed so
     * the same id cannot be used twice. A wrong id leaves the offer in place until it expires.
     */
    public final boolean consumeAuthSession(String sessionId, String value) {
        String normalizedId = sessionId == null ? "" : sessionId.trim();
        String normalizedValue = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(normalizedId) || TextUtils.isEmpty(normalizedValue)) {
            return false;
        }
        synchronized (authLock) {
            purgeExpiredAuthSessions(System.currentTimeMillis());
            AuthSession session = (AuthSession) authSessions.get(normalizedId);
            if (session == null || !TextUtils.equals(session.key, normalizedValue)) {
                return false;
            }
            authSessions.remove(normalizedId);
        }
        return true;
    }

    public final void reportUserLogout(String host, String user) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(user)) {
            return;
        }
        try {
            listener.onClose(host, user);
        } catch (Exception ignored) {
        }
    }

    public void setHandler(HotspotRateLimiter handler) {
        listener2 = handler;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the range falls outside source; the parsers check
     * their bounds before calling.
     */
    public final byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] dest = new byte[length];
        System.arraycopy(source, offset, dest, 0, length);
        return dest;
    }

    /**
     * Skips a null or empty client host and calls where neither count is positive; a negative
     * count is clamped to 0 before it reaches the listener.
     */
    public final void reportTrafficStats(String host, String user, long readBytes, long writeBytes) {
        if (listener == null || host == null || host.isEmpty() || (readBytes <= 0 && writeBytes <= 0)) {
            return;
        }
        try {
            listener.onTraffic(host, user, Math.max(0L, readBytes), Math.max(0L, writeBytes));
        } catch (Exception ignored) {
        }
    }

    public void setBindAddress(String address) {
        bindAddress = address == null ? null : address.trim();
    }

    /**
     * Tries the given address first, then the wildcard on the same port. SO_REUSEADDR is set
     * before bind so a recently closed listener on that port does not block it. If only the
     * wildcard works, bindAddress2 records why; if both fail, the error from the specific address
     * is thrown ahead of the wildcard's.
     */
    public final ServerSocket openServerSocket(int port, InetAddress address) {
        try {
            IOException bindError;
            if (address != null) {
                ServerSocket socket = null;
                try {
                    socket = new ServerSocket();
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(address, port));
                    return socket;
                } catch (IOException e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    bindError = e;
                }
            } else {
                bindError = null;
            }
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(port));
                if (bindError != null && address != null) {
                    bindAddress2 = "热点地址 " + address.getHostAddress()
                            + " 绑定失败，已回退为任意地址监听，原因："
                            + describeError(bindError);
                }
                return socket;
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (bindError != null) {
                    throw bindError;
                }
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public interface ByteCountListener {
        void onBytes(long count);
    }

    /**
     * Incremented by setEnabled under lock; a tunnel whose epoch changed while it was connecting
     * is discarded by registerTunnel.
     */
    public int authEpoch;
    /**
     * Current listener; acceptLoop compares against it to notice a stop or a restart.
     */
    public volatile ServerSocket serverSocket;

    /**
     * Accepted client sockets whose handler is still running, closed in bulk by
     * closePendingSockets.
     */
    public final Set clientSockets = new HashSet<>();
    /**
     * Upstream sockets of live CONNECT tunnels, added by registerTunnel and removed when the
     * tunnel ends.
     */
    public final Set remoteSockets = new HashSet<>();

    /**
     * Result type of parseSni with three meanings: ofFlag(true) asks for more bytes because a
     * ClientHello may still follow, denied() says the data is not a TLS handshake, and
     * accepted(name) ends parsing with the server name or "". ofFlag(false) is the neutral
     * starting value.
     */
    public static final class AuthReply {
        public final boolean success;
        public final boolean closeConnection;
        public final String message;

        public AuthReply(boolean success, boolean closeConnection, String message) {
            this.success = success;
            this.closeConnection = closeConnection;
            this.message = message == null ? "" : message;
        }

        public static AuthReply ofFlag(boolean success) {
            return new AuthReply(success, false, "");
        }

        public static AuthReply denied() {
            return new AuthReply(false, true, "");
        }

        public static AuthReply accepted(String message) {
            return new AuthReply(true, true, message);
        }
    }

    // Walks a server-name list (1-byte type, 2-byte length, name) and returns the first host name entry.
    public final String parseDnsAnswer(byte[] data, int offset, int responseLength) {
        if (data == null || offset < 0 || responseLength < 5) {
            return "";
        }
        int end = responseLength + offset;
        if (end > data.length) {
            return "";
        }
        // The first two bytes give the list length; limit takes the smaller of that and the
        // extension end, so a large inner length cannot read past the extension.
        int cursor = offset + 2;
        int limit = Math.min(end, readUInt16(data, offset) + cursor);
        int nameOffset;
        int nameType;
        int nameLength;
        // Entries that are not type 0, or are empty, are skipped. For the list 00 0e, 00, 00 0b,
        // "example.com", the first entry has type 0 and length 11, so "example.com" is returned.
        do {
            nameOffset = cursor + 3;
            if (nameOffset > limit) {
                return "";
            }
            nameType = data[cursor] & 0xFF;
            nameLength = readUInt16(data, cursor + 1);
            cursor = nameOffset + nameLength;
            if (cursor > limit) {
                return "";
            }
        } while (nameType != 0 || nameLength <= 0);
        return normalizeHost(new String(data, nameOffset, nameLength, StandardCharsets.ISO_8859_1).trim());
    }

    /**
     * A real change flips active, bumps authEpoch and closes every tracked client and upstream
     * socket, so connections made under the old setting are cut; setting the current value does
     * nothing.
     */
    public void setEnabled(boolean enabled) {
        boolean changed;
        synchronized (lock) {
            changed = active != enabled;
            if (!changed) {
                return;
            }
            active = enabled;
            authEpoch++;
        }
        closePendingSockets();
    }

    public final Socks5UdpPacket parseUdpPacket(byte[] data, int offset, int length) throws UnknownHostException {
        // Writing the range test as offset > data.length - length keeps offset + length from
        // overflowing.
        if (data == null || offset < 0 || length < 4 || offset > data.length - length) {
            return null;
        }
        int end = offset + length;
        if (data[offset] != 0 || data[offset + 1] != 0) {
            ExceptionUtils.throwIoException("SOCKS5 UDP 保留字段无效");
            return null;
        }
        if ((data[offset + 2] & 0xFF) != 0) {
            ExceptionUtils.throwIoException("SOCKS5 UDP 分片暂不支持");
            return null;
        }
        int cursor = offset + 3;
        byte addressType = (byte) (data[cursor] & 0xFF);
        cursor++;
        String host;
        byte[] rawAddress;
        if (addressType == 1) {
            // Six bytes are needed after ATYP: four of address and two of port.
            if (end - cursor < 6) {
                ExceptionUtils.throwIoException("SOCKS5 UDP IPv4 请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, 4);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            cursor += 4;
        } else if (addressType == 3) {
            if (end - cursor < 1) {
                ExceptionUtils.throwIoException("SOCKS5 UDP 域名请求长度不足");
                return null;
            }
            int domainLength = data[cursor] & 0xFF;
            cursor++;
            // A zero-length name is refused, and the name plus the two port bytes must fit.
            if (domainLength == 0 || end - cursor < domainLength + 2) {
                ExceptionUtils.throwIoException("SOCKS5 UDP 域名请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, domainLength);
            host = new String(rawAddress, StandardCharsets.ISO_8859_1).trim();
            cursor += domainLength;
        } else if (addressType == 4) {
            if (end - cursor < 18) {
                ExceptionUtils.throwIoException("SOCKS5 UDP IPv6 请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, 16);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            cursor += 16;
        } else {
            ExceptionUtils.throwIoException("SOCKS5 UDP 地址类型暂不支持");
            return null;
        }
        if (cursor + 2 > end) {
            ExceptionUtils.throwIoException("SOCKS5 UDP 请求长度不足");
            return null;
        }
        int port = ((data[cursor] & 0xFF) << 8) | (data[cursor + 1] & 0xFF);
        int payloadOffset = cursor + 2;
        int payloadLength = end - payloadOffset;
        if (port <= 0) {
            ExceptionUtils.throwIoException("SOCKS5 UDP 端口无效");
            return null;
        }
        if (payloadLength < 0) {
            ExceptionUtils.throwIoException("SOCKS5 UDP 负载长度无效");
            return null;
        }
        return new Socks5UdpPacket(addressType, host, rawAddress, port, copyBytes(data, payloadOffset, payloadLength));
    }

    /**
     * One parsed client datagram. addressBytes keeps the raw destination form, 4 or 16 bytes or
     * the name bytes, so replies can be addressed exactly as the client wrote the destination.
     */
    public static final class Socks5UdpPacket {
        public final byte addressType;
        public final String host;
        public final byte[] addressBytes;
        public final int port;
        public final byte[] payload;

        public Socks5UdpPacket(byte addressType, String host, byte[] addressBytes, int port, byte[] payload) {
            this.addressType = addressType;
            this.host = host == null ? "" : host;
            this.addressBytes = addressBytes == null ? new byte[0] : addressBytes;
            this.port = port;
            this.payload = payload == null ? new byte[0] : payload;
        }

        public String describe() {
            return host + ":" + port + " atyp=" + describeAddressType(addressType);
        }
    }

    /**
     * Takes effect at the next start; a running listener keeps its port.
     */
    public void setPort(int port) {
        listenPort = normalizePort(port);
    }

    public final String formatAddress(InetSocketAddress address) {
        if (address == null) {
            return "unknown";
        }
        InetAddress inetAddress = address.getAddress();
        if (inetAddress == null) {
            return address.getHostString() + ":" + address.getPort();
        }
        String hostAddress = inetAddress.getHostAddress();
        return hostAddress + ":" + address.getPort();
    }

    public final Credentials parseCredentials(String bindAddress) {
        if (TextUtils.isEmpty(bindAddress)) {
            return null;
        }
        String[] parts = bindAddress.split("\\|", 2);
        if (parts.length < 2) {
            return null;
        }
        String username = parts[0] == null ? "" : parts[0].trim();
        String password = parts[1] == null ? "" : parts[1].trim();
        if (!isBenchmarkAddress(username) || TextUtils.isEmpty(password) || isBenchmarkAddress(password)) {
            return null;
        }
        return new Credentials(username, password);
    }

    /**
     * An invalid provider is stored as null, which makes relayCachedConnection forward HTTP
     * requests unchanged.
     */
    public void setProvider(UserAgentClientHints provider) {
        this.authService = provider == null || !provider.isValid() ? null : provider;
    }

    public final String formatAddresses(List addresses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(formatAddress((InetSocketAddress) addresses.get(i)));
        }
        return sb.toString();
    }

    // Resolves a virtual DNS target from the client's report, or else by sniffing the first payload.
    public final ProxyRequest handleRequest(Socket socket, InputStream input, Socks5Request request,
                                            long requestStartedAt, String authSessionKey) throws IOException {
        // Only CONNECT requests to a 198.18/15 placeholder qualify; for anything else the caller
        // keeps the original request.
        if (!request.isConnect() || !isBenchmarkAddress(request.host)) {
            return null;
        }
        // The mapping is looked up by the client IP the caller passes, the key
        // handleVirtualDnsReport stores it under.
        String virtualTarget = getVirtualDnsTarget(authSessionKey, request.host);
        if (!TextUtils.isEmpty(virtualTarget)) {
            String hostValue = virtualTarget.trim();
            if (!hostValue.isEmpty() && !isBenchmarkAddress(hostValue)) {
                logConnection(requestStartedAt, "SOCKS5 Virtual DNS 目标已解析 " + request.describe()
                        + " -> " + hostValue + ":" + request.port + " source=client_report");
                // Nothing has been read from the stream on this path, so no sniffed bytes are
                // carried and the tunnel reads the first bytes itself.
                return new ProxyRequest(new Socks5Request(request.command, hostValue, request.port, (byte) 3), null);
            }
        }

        int originalTimeout = 0;
        try {
            originalTimeout = socket.getSoTimeout();
        } catch (SocketException ignored) {
        }
        try {
            // The 1500 ms read timeout bounds how long sniffing waits on a client that sends
            // nothing first; the previous timeout is restored in every case.
            socket.setSoTimeout(1500);
            ConnectionHints hints = readClientData(input);
            Socks5Request target = resolveSniffedTarget(request, hints, requestStartedAt);
            return new ProxyRequest(target, hints);
        } finally {
            try {
                socket.setSoTimeout(originalTimeout);
            } catch (SocketException ignored) {
            }
        }
    }

    /**
     * log() drops every message unless this returns true.
     */
    public final boolean isDiagnosticsReady() {
        return HotspotDiagnostics.isActive(context);
    }

    public final String describeSocket(Socket socket) {
        if (socket == null) {
            return "--";
        }
        try {
            InetAddress inetAddress = socket.getInetAddress();
            return (inetAddress == null ? "unknown" : inetAddress.getHostAddress()) + ":" + socket.getPort();
        } catch (Exception e) {
            return "unknown";
        }
    }

    public final void purgeExpiredSessions(long now) {
        // Only recordEntry calls this, while holding cacheLock; groups left empty are dropped so
        // the outer map only holds clients with live entries.
        Iterator iterator = cachedEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            LinkedHashMap mappings = (LinkedHashMap) ((Map.Entry) iterator.next()).getValue();
            if (mappings == null || mappings.isEmpty()) {
                iterator.remove();
                continue;
            }
            Iterator entries = mappings.entrySet().iterator();
            while (entries.hasNext()) {
                TimedEntry entry = (TimedEntry) ((Map.Entry) entries.next()).getValue();
                // Entries are kept for 10 minutes (600000 ms) after lastSeen. Removal goes
                // through the iterators so the maps can be edited while they are walked.
                if (entry == null || now - entry.lastSeen > 600000L) {
                    entries.remove();
                }
            }
            if (mappings.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Relies on mapSocksError returning 3, which only happens through message text, so an
     * exception typed ConnectException or NoRouteToHostException never counts as unreachable here.
     */
    public final boolean isNetworkUnreachable(IOException e) {
        return mapSocksError(e) == 3;
    }

    public final String formatBindAddress(InetAddress address, int port) {
        if (address == null) {
            return "0.0.0.0:" + port;
        }
        return address.getHostAddress() + ":" + port;
    }

    public final void purgeExpiredAuthSessions(long now) {
        // Callers hold authLock while this runs.
        Iterator iterator = authSessions.entrySet().iterator();
        while (iterator.hasNext()) {
            AuthSession session = (AuthSession) ((Map.Entry) iterator.next()).getValue();
            // Sessions expire at expiresAt, 10 minutes after the offer. A null session is removed too.
            if (session == null || now > session.expiresAt) {
                iterator.remove();
            }
        }
    }

    /**
     * Half-closes, so the peer sees end of stream while the other tunnel direction can still
     * deliver data.
     */
    public final void shutdownOutputQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    /**
     * Snapshots and clears both socket sets under lock, then closes them after releasing it; a
     * closed client socket makes its handler's blocking reads fail so the handler unwinds.
     */
    public void closePendingSockets() {
        ArrayList sockets;
        synchronized (lock) {
            sockets = new ArrayList<>(clientSockets);
            sockets.addAll(remoteSockets);
            clientSockets.clear();
            remoteSockets.clear();
        }
        for (Object socket : sockets) {
            closeSocket((Socket) socket);
        }
    }

    /**
     * Sends one DNS query over TCP with a two-byte big-endian length prefix and reads one
     * length-prefixed answer, so a 300-byte query goes out as 01 2c then the query. Through the
     * gateway the socket arrives already connected, so connect runs only on the direct path; both
     * paths use 3000 ms timeouts.
     */
    public final byte[] queryDnsOverTcp(InetSocketAddress address, byte[] query) throws IOException {
        boolean relayEnabled = HotspotQuotaGateway.isForwarding();
        Socket socket;
        if (relayEnabled) {
            socket = HotspotQuotaGateway.openTcpSocket(address.getHostString(), address.getPort());
        } else {
            socket = new Socket();
        }
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            if (!relayEnabled) {
                socket.connect(address, 3000);
            }
            socket.setSoTimeout(3000);
            OutputStream output = socket.getOutputStream();
            output.write(query.length >> 8 & 0xFF);
            output.write(query.length & 0xFF);
            output.write(query);
            output.flush();
            InputStream input = socket.getInputStream();
            int responseLength = readUnsignedByte(input) << 8 | readUnsignedByte(input);
            if (responseLength <= 0) {
                throw new IOException("DNS over TCP 响应长度无效");
            }
            return readFully(input, responseLength);
        } finally {
            closeSocket(socket);
        }
    }

    /**
     * Reads the first bytes of a client stream, stopping once 65536 bytes are buffered, until they
     * can be classed as an HTTP request or a TLS ClientHello. It returns when an HTTP header ends,
     * a ClientHello is parsed or ruled out, 8192 non-HTTP bytes are buffered, the stream ends or a
     * read times out. The caller's socket timeout sets the wait: handleRequest uses 1500 ms, while
     * relayTunnel clears the timeout, so a silent client blocks here.
     */
    public final ConnectionHints readClientData(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        AuthReply inspection = AuthReply.ofFlag(false);
        int protocol = 0;
        while (buffer.size() < 65536) {
            int read;
            try {
                read = input.read(chunk);
            } catch (SocketTimeoutException e) {
                // On timeout whatever arrived is returned, with the header end found so far or -1.
                byte[] data = buffer.toByteArray();
                return new ConnectionHints(data, findHeaderEnd(data, data.length), protocol == 1, false, inspection.message);
            }
            if (read == -1) {
                // End of stream returns the data as read, with no header length and no server
                // name.
                return new ConnectionHints(buffer.toByteArray(), -1, protocol == 1, false, "");
            }
            buffer.write(chunk, 0, read);
            byte[] data = buffer.toByteArray();
            // Once detectHttpRequest has returned 1, it is not run again on later reads.
            if (protocol != 1) {
                protocol = detectHttpRequest(data, data.length);
                if (protocol == -1) {
                    // Data that is not HTTP is tried as TLS: while parseSni still needs bytes
                    // reading continues, otherwise its result and any server name are returned.
                    inspection = parseSni(data, data.length);
                    if (inspection.success && !inspection.closeConnection) {
                        continue;
                    }
                    return new ConnectionHints(data, -1, false, false, inspection.message);
                }
            }
            // A complete HTTP header is returned with its length, which relayCachedConnection uses
            // to split the header from what follows.
            int length = findHeaderEnd(data, data.length);
            if (length > 0) {
                return new ConnectionHints(data, length, protocol == 1, false, "");
            }
            // An unfinished HTTP header just waits for more, while undecided data is tried as TLS
            // so a ClientHello can end the read early.
            inspection = protocol == 1 ? AuthReply.ofFlag(false) : parseSni(data, data.length);
            if (inspection.closeConnection) {
                return new ConnectionHints(data, -1, false, false, inspection.message);
            }
            if (protocol == -1 && !inspection.success && data.length >= 16) {
                return new ConnectionHints(data, -1, false, false, "");
            }
            // Non-HTTP data stops at 8192 bytes, so a long ClientHello or an unknown protocol does
            // not hold the tunnel back.
            if (protocol != 1 && data.length >= 8192) {
                return new ConnectionHints(data, -1, false, false, inspection.message);
            }
        }
        // Only reached with 65536 or more bytes buffered; an HTTP header that long is marked
        // chunked so relayCachedConnection forwards it unchanged.
        return new ConnectionHints(buffer.toByteArray(), -1, protocol == 1, protocol == 1, "");
    }

    /**
     * Closes every tracked connection whose handle label equals the trimmed username and returns
     * how many there were. Only authenticated connections are tracked, since addClient ignores an
     * empty username.
     */
    public int disconnectUser(String username) {
        String name = username == null ? "" : username.trim();
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        ArrayList sessions = new ArrayList<>();
        // Matching sessions are removed under lock. closeAll runs after the lock is released.
        synchronized (lock) {
            ArrayList keys = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) upstreamSockets.entrySet()) {
                ConnectionHandle session = (ConnectionHandle) entry.getValue();
                if (session != null && TextUtils.equals(session.label, name)) {
                    keys.add((String) entry.getKey());
                    sessions.add(session);
                }
            }
            for (Object key : keys) {
                upstreamSockets.remove((String) key);
            }
        }
        for (Object item : sessions) {
            ConnectionHandle session = (ConnectionHandle) item;
            if (session != null) {
                session.closeAll();
            }
        }
        if (!sessions.isEmpty()) {
            log("已强制断开 SOCKS5 认证连接 username=" + name + " sessions=" + sessions.size());
        }
        return sessions.size();
    }

    /**
     * Sends one query and takes the first datagram back, read into a 4096-byte buffer, within 3000
     * ms. Through the gateway the exchange uses one framed UDP channel that try-with-resources
     * closes.
     */
    public final byte[] queryDnsOverUdp(InetSocketAddress address, byte[] query) throws IOException {
        if (HotspotQuotaGateway.isForwarding()) {
            try (HotspotQuotaGateway.UdpChannel channel = HotspotQuotaGateway.openUdp(address.getHostString(), address.getPort())) {
                channel.setTimeout(3000);
                channel.writeFrame(query);
                return channel.readFrame();
            }
        }
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(query, query.length, address.getAddress(), address.getPort()));
            byte[] response = new byte[4096];
            DatagramPacket packet = new DatagramPacket(response, 4096);
            socket.receive(packet);
            return copyBytes(packet.getData(), packet.getOffset(), packet.getLength());
        } finally {
            closeQuietly(socket);
        }
    }

    /**
     * Does nothing while already running. Binding, the running flag, the startup log and
     * scheduling acceptLoop all happen under lock, so stop cannot interleave; a bind failure
     * propagates before running is set.
     */
    public void start() {
        synchronized (lock) {
            if (isRunning()) {
                return;
            }
            // bindAddress2 is cleared before openServerSocket and read back afterwards, so only a
            // message set during this start is logged.
            this.bindAddress2 = null;
            ServerSocket socket = openServerSocket();
            serverSocket = socket;
            this.activePort = socket.getLocalPort();
            running = true;
            String host;
            if (socket.getInetAddress() == null) {
                host = "";
            } else {
                host = socket.getInetAddress().getHostAddress();
            }
            if (host != null && !host.isEmpty() && !"0.0.0.0".equals(host) && !"::".equals(host)) {
                log("SOCKS5 服务已启动，监听地址 " + host + ":" + this.activePort);
            } else {
                log("SOCKS5 服务已启动，监听端口 " + this.activePort);
            }
            String message = this.bindAddress2;
            if (message != null && !message.isEmpty()) {
                log(message);
            }
            executor.execute(this::acceptLoop);
        }
    }

    /**
     * Sends "backup_offer|user|requestId" to the user's open subscriptions and, when at least one
     * write succeeded, records the id as a one-time offer valid for 600000 ms. The subscriptions
     * are removed first because each write closes its connection, and a later offer for the same
     * user replaces the earlier one. Returns false when there are no subscribers or no write
     * succeeded.
     */
    public boolean pushBackupOffer(String username) {
        String name = username == null ? "" : username.trim();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        ArrayList subscribers;
        synchronized (lock2) {
            ArrayList registered = (ArrayList) authEventSubscribers.remove(name);
            if (registered == null || registered.isEmpty()) {
                return false;
            }
            subscribers = new ArrayList<>(registered);
        }
        String requestId = newConnectionId();
        int delivered = 0;
        for (Object item : subscribers) {
            AuthEventSubscription subscriber = (AuthEventSubscription) item;
            if (subscriber != null && subscriber.writeLine("backup_offer", requestId)) {
                delivered++;
            }
        }
        if (delivered <= 0) {
            return false;
        }
        synchronized (authLock) {
            purgeExpiredAuthSessions(System.currentTimeMillis());
            authSessions.put(name, new AuthSession(requestId, System.currentTimeMillis() + 600000L));
        }
        log("用户备份邀请已推送 username=" + name + " requestId=" + requestId
                + " subscribers=" + delivered);
        return true;
    }

    /**
     * Reads DST.ADDR by ATYP: four bytes for 1, a length byte and that many name bytes for 3,
     * sixteen bytes for 4. Every problem throws Socks5Exception with reply 8, so the client is
     * told the address was refused.
     */
    public final String readAddress(InputStream input, int addressType) throws IOException {
        if (addressType == 1) {
            return InetAddress.getByAddress(readFully(input, 4)).getHostAddress();
        }
        if (addressType == 3) {
            int length = readUnsignedByte(input);
            if (length <= 0) {
                throw new Socks5Exception((byte) 8, "SOCKS5 域名长度无效");
            }
            byte[] bytes = readFully(input, length);
            String host = new String(bytes, StandardCharsets.ISO_8859_1).trim();
            if (host.isEmpty()) {
                throw new Socks5Exception((byte) 8, "SOCKS5 域名为空");
            }
            return host;
        }
        if (addressType != 4) {
            throw new Socks5Exception((byte) 8, "SOCKS5 地址类型暂不支持");
        }
        return InetAddress.getByAddress(readFully(input, 16)).getHostAddress();
    }

    /**
     * Virtual DNS mappings: client IP, then placeholder address, then a TimedEntry whose key holds
     * the real host. Entries live 600000 ms after their last use and are guarded by cacheLock.
     */
    public final LinkedHashMap<String, LinkedHashMap<String, TimedEntry>> cachedEntries = new LinkedHashMap<>();

    /**
     * Same value as activePort: the bound port, or -1 when stopped.
     */
    public int getPort2() {
        return activePort;
    }

    /**
     * "address:port" of the listening socket, or "未运行" while nothing is bound.
     */
    public String getListenAddress() {
        ServerSocket socket = serverSocket;
        if (socket == null || activePort <= 0) {
            return "未运行";
        }
        return formatBindAddress(socket.getInetAddress(), activePort);
    }

    /**
     * The network outbound connections are bound to; null uses the default network.
     */
    public void setUpstream(Network network) {
        upstream = network;
    }

    /**
     * Clears running before closing the listener, so acceptLoop treats its failing accept as a
     * stop and logs no error. Socket sets, tracked connections and subscriptions are closed after
     * lock is released.
     */
    public void stop() {
        synchronized (lock) {
            boolean wasRunning = isRunning();
            running = false;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
                serverSocket = null;
            }
            activePort = -1;
            bindAddress2 = null;
            if (wasRunning) {
                log("SOCKS5 服务已停止");
            }
        }
        closePendingSockets();
        closeAllConnections();
        closeAllSubscribers();
        synchronized (cacheLock) {
            // Cached entries are cleared last, under their own cacheLock.
            cachedEntries.clear();
        }
    }

    /**
     * Null, or text that sanitizes to empty, leaves the previous hint in place.
     */
    public final void setFingerprintHint(String value) {
        if (value == null) {
            return;
        }
        String filtered = sanitizeLogText(value.trim());
        if (!filtered.isEmpty()) {
            fingerprintHint = filtered;
        }
    }

    public String getStatusText() {
        return fingerprintHint;
    }

    /**
     * Returns a copy, so callers can iterate while new lines arrive.
     */
    public List getLogs() {
        synchronized (logLock) {
            return new ArrayList(queue);
        }
    }

    /**
     * Reads one LF-terminated line, dropping CRs, until 4096 bytes or end of stream, and decodes
     * it as UTF-8; the other line readers below use the same loop with caps of 320, 160 and 64
     * bytes.
     */
    public final String readRequestLine(InputStream input) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (stream.size() < 4096) {
            int ch = input.read();
            if (ch < 0 || ch == 10) break;
            if (ch != 13) {
                stream.write(ch);
            }
        }
        return stream.toString(StandardCharsets.UTF_8.name()).trim();
    }

    public final String readControlLine(InputStream input) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (stream.size() < 320) {
            int ch = input.read();
            if (ch < 0 || ch == 10) break;
            if (ch != 13) {
                stream.write(ch);
            }
        }
        return stream.toString(StandardCharsets.UTF_8.name()).trim();
    }

    /**
     * Serves account-control connections. Only connections that authenticated with method 0x80 get
     * a success reply and one JSON request line, answered with one JSON line from
     * processControlRequest; any other caller gets reply 1. The line is parsed again only for the
     * log, which shows "unknown" when it is not JSON.
     */
    public final void handleAccountControl(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, AccountControlRequest control, String clientHost) throws IOException {
        if (!control.isDenied()) {
            logConnection(connId, "拒绝账号控制请求：当前连接未使用账号控制认证 " + request.describe());
            sendSocksReply(output, (byte) 1, null, 0);
            return;
        }
        sendSocksReply(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String line = readRequestLine(input);
        String response = processControlRequest(control, line, clientHost);
        output.write(response.getBytes(StandardCharsets.UTF_8));
        output.flush();
        String action = "unknown";
        try { action = new JSONObject(line).optString("action", "query"); } catch (Throwable ignored) { }
        logConnection(connId, "账号控制请求已处理 username=" + control.host + " action=" + action + " status=" + control.status.name());
    }

    /**
     * Adds the account fields to a response. A null record still yields every field: enabled true,
     * limited false, remainingBytes -1, expiry 0 and device limit 0. remainingBytes is the limit
     * minus used, clamped at 0, so 500 used of 2000 gives 1500; onlineDeviceCount comes from
     * HotspotManager when an instance exists, else 0.
     */
    public final void putAccountJson(JSONObject target, HotspotAuthenticationStore.UserRecord user, String requestedUsername, HotspotAuthenticationStore.AuthenticationStatus status) throws JSONException {
        String username = TextUtils.isEmpty(requestedUsername)
                ? (user == null ? "" : user.username)
                : requestedUsername.trim();
        boolean enabled = user == null || user.isEnabled();
        boolean hasLimit = user != null && user.hasTrafficLimit();
        long remain = hasLimit ? Math.max(0L, user.getTrafficLimit() - user.getUsedTraffic()) : -1L;
        long expireAt = user == null ? 0L : user.getExpireAt();
        int deviceLimit = user == null ? 0 : user.getDeviceLimit();
        HotspotManager manager2 = HotspotManager.peekInstance();
        int online = manager2 == null || TextUtils.isEmpty(username) ? 0 : manager2.countDevicesByIp(username);
        target.put("username", username);
        target.put("nickname", user == null ? "" : user.nickname);
        target.put("status", statusKey(status));
        target.put("enabled", enabled);
        target.put("limited", hasLimit);
        target.put("remainingBytes", remain);
        target.put("expireAtMillis", expireAt);
        target.put("expired", user != null && user.isExpired());
        target.put("deviceLimitCount", deviceLimit);
        target.put("onlineDeviceCount", online);
    }

    /**
     * Reads a line of at most 160 bytes and passes it through sanitizeLogText, so the reported
     * device name is a single line.
     */
    public final String readUsernameLine(InputStream input) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (stream.size() < 160) {
            int value = input.read();
            if (value < 0 || value == 10) {
                break;
            }
            if (value != 13) {
                stream.write(value);
            }
        }
        return sanitizeLogText(stream.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * Keeps an authenticated connection open as an event channel. After the success reply the
     * subscription is registered under the username, and the loop only watches for the client
     * closing, with 15000 ms timeouts to recheck running and whether a pushed event already closed
     * the subscription. Unsubscribing in finally also closes the socket.
     */
    public final void handleTrafficSubscribe(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝认证流量事件订阅：当前连接未完成身份认证 " + request.describe());
            sendSocksReply(output, (byte) 1, null, 0);
            return;
        }
        sendSocksReply(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        AuthEventSubscription subscriber = new AuthEventSubscription(clientHost, socket, output);
        addChannel(subscriber);
        logConnection(connId, "认证流量事件订阅已建立 username=" + clientHost);
        try {
            socket.setSoTimeout(15000);
            while (running && !subscriber.isClosed()) {
                try {
                    int read = input.read();
                    if (read < 0) {
                        break;
                    }
                } catch (SocketTimeoutException ignored) {
                }
            }
        } finally {
            unsubscribe(subscriber);
            logConnection(connId, "认证流量事件订阅已结束 username=" + clientHost);
        }
    }

    /**
     * Appends under lock2 and creates the user's list on first use, so several devices of one user
     * each receive pushed events.
     */
    public final void addChannel(AuthEventSubscription subscription) {
        synchronized (lock2) {
            ArrayList list = (ArrayList) authEventSubscribers.get(subscription.name);
            if (list == null) {
                list = new ArrayList<>();
                authEventSubscribers.put(subscription.name, list);
            }
            list.add(subscription);
        }
    }

    /**
     * Drops the per-name list once it empties so `authEventSubscribers` does not keep stale keys.
     */
    public final void unsubscribe(AuthEventSubscription subscription) {
        subscription.close();
        synchronized (lock2) {
            ArrayList list = (ArrayList) authEventSubscribers.get(subscription.name);
            if (list != null) {
                list.remove(subscription);
                if (list.isEmpty()) {
                    authEventSubscribers.remove(subscription.name);
                }
            }
        }
    }

    /**
     * Answers an authenticated connection with one status line from buildStatusLine for the
     * username's record in the current snapshot; a user missing from the snapshot still gets a
     * line, with a zero-valued record part.
     */
    public final void handleStatusQuery(Socket socket, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝认证流量状态查询：当前连接未完成身份认证 " + request.describe());
            sendSocksReply(output, (byte) 1, null, 0);
            return;
        }
        HotspotAuthenticationStore.StoreSnapshot current = authConfig;
        HotspotAuthenticationStore.UserRecord user = current == null ? null : current.findUser(clientHost);
        sendSocksReply(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String line = buildStatusLine(user, clientHost);
        output.write(line.getBytes(StandardCharsets.UTF_8));
        output.flush();
        logConnection(connId, "认证流量状态查询已返回 username=" + clientHost + " payload=" + line.trim());
    }

    /**
     * Reads one code line of at most 64 bytes, redeems it for the authenticated username and, on
     * success, reloads the snapshot so the new limits apply to later connections. The reply is one
     * JSON line from buildRedeemJson.
     */
    public final void handleRedeemRequest(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝兑换码请求：当前连接未完成身份认证 " + request.describe());
            sendSocksReply(output, (byte) 1, null, 0);
            return;
        }
        sendSocksReply(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String code = readRedemptionCode(input);
        HotspotRedemptionCodeStore.RedemptionResult result = HotspotRedemptionCodeStore.redeemCode(context, code, clientHost);
        if (result.isSuccess()) {
            refreshAuthState();
        }
        output.write(buildRedeemJson(result).getBytes(StandardCharsets.UTF_8));
        output.flush();
        logConnection(connId, "兑换码请求已处理 username=" + clientHost + " code=" + HotspotRedemptionCodeStore.normalizeCode(code) + " result=" + result.status.name());
    }

    public final String readRedemptionCode(InputStream input) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (stream.size() < 64) {
            int value = input.read();
            if (value < 0 || value == 10) {
                break;
            }
            if (value != 13) {
                stream.write(value);
            }
        }
        return HotspotRedemptionCodeStore.normalizeCode(stream.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * Reloads the user store into authConfig, then tells HotspotManager when an instance exists.
     */
    public final void refreshAuthState() {
        setAuthConfig(HotspotAuthenticationStore.loadSnapshot(context));
        HotspotManager manager = HotspotManager.peekInstance();
        if (manager != null) {
            manager.onAuthenticationChanged();
        }
    }

    /**
     * Prefixes the connection id, as in "#17 ...", so lines from concurrent connections can be
     * told apart.
     */
    public final void logConnection(long connId, String message) {
        log("#" + connId + " " + message);
    }

    /**
     * Keeps the upstream socket only if the client socket is still open and authEpoch still
     * equals the value the caller read. Otherwise the upstream is closed here and false is
     * returned. The check and the add share `lock` so stop-side code sees a consistent set.
     */
    public final boolean registerTunnel(Socket local, Socket other, int previousTimeout) {
        synchronized (lock) {
            if (local.isClosed() || previousTimeout != authEpoch) {
                closeSocket(other);
                return false;
            }
            remoteSockets.add(other);
            return true;
        }
    }

    public final void removeConnection(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (lock) {
            upstreamSockets.remove(key);
        }
    }

    /**
     * Reads VER, CMD, RSV, ATYP, DST.ADDR and DST.PORT. The address is read before the command is
     * checked, so an unsupported command fails with reply 7 only after the whole request is
     * consumed. Port 0 is refused only for CONNECT, since UDP ASSOCIATE may carry 0 when the
     * client does not yet know its own port.
     */
    public final Socks5Request readSocksRequest(InputStream inputStream) throws IOException {
        int version = readUnsignedByte(inputStream);
        if (version != 5) {
            throw new Socks5Exception((byte) 1, "SOCKS5 版本不匹配");
        }
        int command = readUnsignedByte(inputStream);
        readUnsignedByte(inputStream);
        int addressType = readUnsignedByte(inputStream);
        String host = readAddress(inputStream, addressType);
        int port = (readUnsignedByte(inputStream) << 8) | readUnsignedByte(inputStream);
        if (command == 1 && port <= 0) {
            throw new Socks5Exception((byte) 1, "SOCKS5 端口无效");
        }
        if (command != 1 && command != 3) {
            throw new Socks5Exception((byte) 7, "SOCKS5 命令暂不支持");
        }
        return new Socks5Request((byte) command, host, port, (byte) addressType);
    }

    /**
     * Runs the two directions of a CONNECT tunnel, client to upstream on the pool and upstream to
     * client on this thread. Each direction half-closes its target when it ends and counts down
     * the latch. After this thread's direction ends the other gets 5000 ms; on timeout only a log
     * line is written, and the caller's finally closes the sockets, which ends the other
     * direction.
     */
    public final void relayTunnel(Socket client, Socket upstream, long connId, String clientHost, String socketHost, Socks5Request request, ProxyRequest request2) throws IOException {
        // Clearing the read timeouts lets an idle tunnel stay open; the 15000 ms set during the
        // handshake would otherwise end it.
        client.setSoTimeout(0);
        upstream.setSoTimeout(0);
        CountDownLatch latch = new CountDownLatch(2);
        executor2.execute(() -> pumpTcpDirection(client, upstream, latch, connId, clientHost, socketHost, request, request2, true));
        pumpTcpDirection(upstream, client, latch, connId, clientHost, socketHost, request, request2, false);
        try {
            if (!latch.await(5000L, TimeUnit.MILLISECONDS)) {
                logConnection(connId, "SOCKS5 隧道等待超时，准备主动关闭 " + describeSocket(client) + " <-> " + describeSocket(upstream));
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("SOCKS5 tunnel relay interrupted", error);
        }
    }

    /**
     * Worker for one gateway UDP destination. It opens the channel and publishes it in map, so the
     * receiving loop writes later packets straight to it, and starts a reader that wraps each
     * reply in a SOCKS5 header carrying the destination the client first addressed and sends it to
     * the current client address. It then drains pending packets; when none is left it returns and
     * the finally removes the pending session from map2.
     */
    public final void relayUdp(ClientSession session, ConcurrentHashMap map, ConcurrentHashMap map2, Socket controlSocket, DatagramSocket udpSocket, AtomicReference targetRef, String clientHost, String clientHost2) {
        HotspotQuotaGateway.UdpChannel channel = null;
        try {
            // The session's clientHost field carries the destination host picked by the receiving
            // loop, which the gateway resolves.
            channel = HotspotQuotaGateway.openUdpResolved(session.clientHost, session.port, active);
            map.put(session.key, channel);
            HotspotQuotaGateway.UdpChannel channel2 = channel;
            executor2.execute(() -> {
                try {
                    while (running && !udpSocket.isClosed() && !controlSocket.isClosed()) {
                        byte[] payload = channel2.readFrame();
                        InetSocketAddress target = (InetSocketAddress) targetRef.get();
                        // With no client address known yet the reply is dropped and the next one
                        // read.
                        if (target == null) continue;
                        byte[] response = buildUdpPacket(session.firstRequest.addressType, session.firstRequest.addressBytes, session.firstRequest.port, payload, 0, payload.length);
                        // The whole reply is charged to the username through consumeRemaining
                        // before it is sent.
                        sendUdpPacket(udpSocket, new DatagramPacket(response, response.length, target), clientHost, payload.length);
                        reportTrafficStats(clientHost2, clientHost, 0L, (long) payload.length);
                    }
                } catch (IOException ignored) {
                } finally {
                    channel2.close();
                    map.remove(session.key, channel2);
                }
            });
            // The first take returns firstRequest; later takes return only the newest packet that
            // arrived before the channel was published.
            while (true) {
                Socks5UdpPacket current = session.takeCachedSocket();
                if (current == null || !running || udpSocket.isClosed() || controlSocket.isClosed()) {
                    return;
                }
                reportConnectionMetric(clientHost2, current.host, "SOCKS5-UDP");
                consumeRemaining(clientHost == null ? "" : clientHost, current.payload.length);
                channel.writeFrame(current.payload);
                reportTrafficStats(clientHost2, clientHost, (long) current.payload.length, 0L);
            }
        } catch (IOException ignored) {
            // A failed write drops this channel from map, so the next packet for the destination
            // starts a new worker; removing by key and value leaves a newer channel in place.
            if (channel != null) {
                map.remove(session.key, channel);
                channel.close();
            }
        } finally {
            // Removes the pending session only if the map still holds this one.
            map2.remove(session.key, session);
        }
    }

    /** Returns the index just past the first CRLFCRLF in the buffer, or -1 if none is found. */
    public final int findHeaderEnd(byte[] data, int length) {
        if (data != null && length >= 4) {
            for (int index = 3; index < length; index++) {
                if (data[index - 3] == 13 && data[index - 2] == 10 && data[index - 1] == 13 && data[index] == 10) {
                    return index + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the largest unit the value reaches: 512 gives "512B", 1536 gives "1.5KB", 1048576
     * gives "1.00MB".
     */
    public final String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1048576L) {
            return String.format(Locale.US, "%.1fKB", Float.valueOf(bytes / 1024.0F));
        }
        if (bytes < 1073741824L) {
            return String.format(Locale.US, "%.2fMB", Float.valueOf(bytes / 1024.0F / 1024.0F));
        }
        return String.format(Locale.US, "%.2fGB", Float.valueOf(bytes / 1024.0F / 1024.0F / 1024.0F));
    }

    /**
     * Reads a big-endian 16-bit value and returns 0 when both bytes are not inside payload, so the
     * TLS parsers see a short buffer as a zero length.
     */
    public final int readUInt16(byte[] payload, int begin) {
        if (payload == null || begin < 0 || begin + 1 >= payload.length) {
            return 0;
        }
        return ((payload[begin] & 0xFF) << 8) | (payload[begin + 1] & 0xFF);
    }

    /**
     * End of stream becomes EOFException, so a client that hangs up mid-handshake ends
     * handleClient through its generic catch.
     */
    public final int readUnsignedByte(InputStream inputStream) throws IOException {
        int value = inputStream.read();
        if (value == -1) {
            throw new EOFException("Unexpected EOF");
        }
        return value & 0xFF;
    }

    /**
     * Loops because one read may return fewer bytes than asked for.
     */
    public final byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = inputStream.read(data, offset, length - offset);
            if (read == -1) {
                throw new EOFException("Unexpected EOF");
            }
            offset += read;
        }
        return data;
    }

    /**
     * Forwards one direction: writes the already-read bytes, then pipes the rest of the stream,
     * and returns the sum; both parts go through the rate limiter.
     */
    public final long relayDuplex(byte[] firstChunk, OutputStream target, ByteCountListener listener, InputStream source, String clientHost) throws IOException {
        return sendBytes(target, listener, firstChunk, 0, firstChunk.length, clientHost) + pipe(source, target, listener, clientHost);
    }

    /**
     * Drops everything unless diagnostics are active. Each line is cleaned to at most 160
     * characters, stamped "HH:mm:ss.SSS" and appended, and once 200 lines are held the oldest are
     * removed first.
     */
    public final void log(String message) {
        if (!isDiagnosticsReady() || message == null) return;
        String text = sanitizeLogText(message.trim());
        if (text.isEmpty()) return;
        String value;
        synchronized (timeFormat) {
            value = timeFormat.format(new Date()) + "  " + text;
        }
        synchronized (logLock) {
            while (queue.size() >= 200) {
                queue.removeFirst();
            }
            queue.addLast(value);
        }
    }

    /**
     * Writes in the pieces the limiter grants, flushing and counting each. With a grant of 1000
     * for an 8192-byte buffer, 1000 bytes go out, then 7192 are asked for, and so on until
     * everything is written; with no limiter or an empty label one write covers the whole length.
     */
    public final void writeThrottled(OutputStream outputStream, byte[] buffer, int offset, int length, ByteCountListener listener, String clientHost) throws IOException {
        if (outputStream == null || buffer == null || length <= 0) {
            return;
        }
        int remaining = length;
        while (remaining > 0) {
            int chunk = Math.min(remaining, throttle(clientHost, remaining));
            outputStream.write(buffer, offset, chunk);
            outputStream.flush();
            notifyByteCount(listener, chunk);
            offset += chunk;
            remaining -= chunk;
        }
    }

    /**
     * Returns the requested length rather than a measured one, since writeThrottled either writes
     * everything or throws.
     */
    public final long sendBytes(OutputStream outputStream, ByteCountListener listener, byte[] data, int offset, int length, String clientHost) throws IOException {
        writeThrottled(outputStream, data, offset, length, listener, clientHost);
        return Math.max(0L, length);
    }

    /**
     * Value of a Virtual DNS mapping: key holds the real host and lastSeen the last time it was
     * stored or looked up.
     */
    public static final class TimedEntry {
        public final String key;
        public long lastSeen;

        public TimedEntry(String key, long lastSeen) {
            this.key = key;
            this.lastSeen = lastSeen;
        }
    }

    public static final class ConnectionHints4 {
        public final byte[] clientHelloPrefix;
        public final int clientPort;
        public final boolean forwardedFor;
        public final boolean tunnelUpgradeRequested;
        public final String domain;

        public ConnectionHints4(
            byte[] clientHelloPrefix,
            int clientPort,
            boolean forwardedFor,
            boolean tunnelUpgradeRequested,
            String domain
        ) {
            this.clientHelloPrefix = clientHelloPrefix == null ? new byte[0] : clientHelloPrefix;
            this.clientPort = clientPort;
            this.forwardedFor = forwardedFor;
            this.tunnelUpgradeRequested = tunnelUpgradeRequested;
            this.domain = domain == null ? "" : domain;
        }
    }

    /**
     * Empty key or ssid, or a null socket, is ignored. A later call for the same key replaces the
     * earlier handle, and the ssid is stored trimmed.
     */
    public final void addClient(String key, String ssid, Socket socket) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(ssid) && socket != null) {
            synchronized (lock) {
                upstreamSockets.put(key, new ConnectionHandle(ssid.trim(), socket));
            }
        }
    }

    /**
     * Lets a client report its device name for its IP. After the success reply one line of at most
     * 160 bytes is read, and an empty name ends the connection. Otherwise the name is announced
     * with an "identity:" key and held until the client disconnects or the server stops, and the
     * end is announced in finally with the same arguments.
     */
    public final void handleIdentityReport(
        Socket client,
        InputStream input,
        OutputStream output,
        Socks5Request request,
        long connectionId,
        String clientIp
    ) throws IOException {
        if (TextUtils.isEmpty(clientIp)) {
            logConnection(connectionId, "拒绝客户端设备名上报：未能解析客户端 IP " + request.describe());
            sendSocksReply(output, (byte) 0x01, null, 0);
            return;
        }
        sendSocksReply(output, (byte) 0x00, client.getLocalAddress(), client.getLocalPort());
        String deviceName = readUsernameLine(input);
        if (TextUtils.isEmpty(deviceName)) {
            logConnection(connectionId, "忽略空设备名上报 clientIp=" + clientIp);
            return;
        }
        String internalId = "identity:" + connectionId;
        reportSessionFailure(internalId, clientIp, deviceName);
        logConnection(connectionId, "客户端设备名已上报 clientIp=" + clientIp + " name=" + deviceName);
        try {
            client.setSoTimeout(15000);
            // The report stays registered until the client closes the connection.
            while (running) {
                try {
                    if (input.read() < 0) {
                        return;
                    }
                } catch (SocketTimeoutException ignored) {
                }
            }
        } finally {
            reportRelayError(internalId, clientIp, deviceName);
            logConnection(connectionId, "客户端设备名上报连接已结束 clientIp=" + clientIp + " name=" + deviceName);
        }
    }

    /**
     * Serves CONNECT requests to port 53 as DNS over TCP without opening a tunnel: each
     * length-prefixed query is answered by resolveDnsUpstream whatever host the client named, and
     * the answer goes back length-prefixed and paced under the username. End of stream between
     * queries ends the relay normally.
     */
    public final void relayDnsOverTcp(
        Socket client,
        InputStream input,
        OutputStream output,
        Socks5Request request,
        long connectionId,
        String clientIp,
        String internalId
    ) throws IOException {
        // The bound port is sent as 0 because no upstream socket exists.
        sendSocksReply(output, (byte) 0x00, client.getLocalAddress(), 0);
        logConnection(connectionId, "SOCKS5 DNS relay 已建立 " + request.describe() + " upstream=114.114.114.114:53");
        long startedAt = System.currentTimeMillis();
        long requestBytes = 0;
        long responseBytes = 0;
        long queryCount = 0;
        while (true) {
            int first = input.read();
            if (first == -1) {
                break;
            }
            // The first length byte was already read to detect end of stream, so only the second
            // is read here; 01 2c announces a 300-byte query.
            int length = ((first & 0xFF) << 8) | readUnsignedByte(input);
            if (length <= 0) {
                ExceptionUtils.throwIoException("DNS over TCP 请求长度无效");
                return;
            }
            byte[] query = readFully(input, length);
            byte[] response = resolveDnsUpstream(query, connectionId, request.describe());
            byte[] lengthPrefix = new byte[] {
                (byte) ((response.length >> 8) & 0xFF),
                (byte) (response.length & 0xFF)
            };
            writeThrottled(output, lengthPrefix, 0, lengthPrefix.length, null, internalId);
            writeThrottled(output, response, 0, response.length, null, internalId);
            output.flush();
            ++queryCount;
            requestBytes += query.length;
            responseBytes += response.length;
            reportTrafficStats(clientIp, internalId, query.length, response.length);
        }
        long duration = System.currentTimeMillis() - startedAt;
        logConnection(connectionId, "SOCKS5 DNS relay 已结束 " + request.describe() + " queries=" + queryCount + " requestBytes=" + requestBytes + " responseBytes=" + responseBytes + " duration=" + duration + "ms");
    }

    /**
     * Copies until end of stream and returns the byte count; neither stream is closed. Every read
     * takes up to 8192 bytes, and the limiter is charged as they are written.
     */
    public final long pipe(
        InputStream input,
        OutputStream output,
        ByteCountListener byteCountListener,
        String internalId
    ) throws IOException {
        byte[] buffer = new byte[8192];
        long totalBytes = 0;

        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return totalBytes;
            }
            writeThrottled(output, buffer, 0, read, byteCountListener, internalId);
            totalBytes += read;
        }
    }

    /**
     * Receives a "placeholder|host" line and stores the mapping under the client's IP for later
     * CONNECT and UDP requests to that placeholder; invalid lines are only logged. No reply
     * follows, and the connection ends when this returns.
     */
    public final void handleVirtualDnsReport(
        Socket client,
        InputStream input,
        OutputStream output,
        Socks5Request request,
        long connectionId,
        String clientIp
    ) throws IOException {
        if (TextUtils.isEmpty(clientIp)) {
            logConnection(connectionId, "拒绝 Virtual DNS 映射上报：未能解析客户端 IP " + request.describe());
            sendSocksReply(output, (byte) 0x01, null, 0);
            return;
        }
        sendSocksReply(output, (byte) 0x00, client.getLocalAddress(), client.getLocalPort());
        String payload = readControlLine(input);
        Credentials credentials = parseCredentials(payload);
        if (credentials == null) {
            logConnection(connectionId, "忽略无效 Virtual DNS 映射上报 clientIp=" + clientIp + " payload=" + sanitizeLogText(payload));
            return;
        }
        recordEntry(clientIp, credentials.username, credentials.password);
        logConnection(connectionId, "已接收 Virtual DNS 映射 clientIp=" + clientIp + " " + credentials.username + " -> " + credentials.password);
    }

    /**
     * Answers a DNS query from DnsResolver.resolveLocally first, then over UDP to the fixed
     * upstream on port 53, switching to TCP when the answer has the truncation bit set or the UDP
     * exchange fails. When TCP fails as well, its exception is thrown with the UDP failure
     * attached as suppressed.
     */
    public final byte[] resolveDnsUpstream(byte[] query, long connectionId, String diagnosticLabel) throws IOException {
        byte[] response = DnsResolver.resolveLocally(query, active);
        if (response != null) {
            return response;
        }

        InetSocketAddress upstream = new InetSocketAddress("114.114.114.114", 53);
        try {
            response = queryDnsOverUdp(upstream, query);
            if (!hasFragmentFlag(response)) {
                return response;
            }
            logConnection(connectionId, "DNS relay UDP 返回截断，改用 TCP " + diagnosticLabel + " upstream=" + formatBindAddress(upstream.getAddress(), upstream.getPort()));
            return queryDnsOverTcp(upstream, query);
        } catch (IOException udpFailure) {
            logConnection(connectionId, "DNS relay UDP 上游失败 " + diagnosticLabel + " upstream=114.114.114.114:53，原因：" + describeThrowable(udpFailure));
            try {
                byte[] tcpResponse = queryDnsOverTcp(upstream, query);
                logConnection(connectionId, "DNS relay 已回退 TCP " + diagnosticLabel + " upstream=114.114.114.114:53");
                return tcpResponse;
            } catch (IOException tcpFailure) {
                tcpFailure.addSuppressed(udpFailure);
                throw tcpFailure;
            }
        }
    }

    /**
     * Runs on executor until running is cleared or the listener is replaced. Each accepted socket
     * is checked under lock against the current listener, so one accepted during stop is closed,
     * and is tracked in clientSockets for the life of its handler. An accept failure while still
     * running marks the server stopped, but only when the failing listener is still the current
     * one.
     */
    public final void acceptLoop() {
        while (running) {
            ServerSocket currentServerSocket = serverSocket;
            if (currentServerSocket == null) {
                return;
            }
            try {
                Socket client = currentServerSocket.accept();
                synchronized (lock) {
                    if (!running || serverSocket != currentServerSocket) {
                        closeSocket(client);
                        continue;
                    }
                    clientSockets.add(client);
                }
                log("收到 SOCKS5 客户端连接 " + describeSocket(client));
                Socket acceptedClient = client;
                executor2.execute(() -> {
                    try {
                        handleClient(acceptedClient);
                    } finally {
                        synchronized (lock) {
                            this.clientSockets.remove(acceptedClient);
                        }
                    }
                });
            } catch (IOException acceptError) {
                if (running) {
                    log("SOCKS5 接收连接失败：" + describeError(acceptError));
                    synchronized (lock) {
                        if (serverSocket == currentServerSocket) {
                            running = false;
                            try {
                                currentServerSocket.close();
                            } catch (IOException ignored) {
                            }
                            serverSocket = null;
                            activePort = -1;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * One client connection: the greeting with its authentication, then one request. A connection
     * authenticated with method 0x80 only carries account-control requests. The reserved
     * pxwifi-*.local targets reach the status, event, device-report, redeem, account and Virtual
     * DNS handlers, port 53 is relayed as DNS over TCP, and anything else is a CONNECT tunnel or a
     * UDP association. The client socket is closed on every path.
     */
    public final void handleClient(Socket client) {
        long connId = nextId.getAndIncrement();
        String clientIp = remoteHostAddress(client);
        String sessionKey = clientIp + "#" + connId;
        OutputStream output = null;
        try {
            client.setTcpNoDelay(true);
            // 15000 ms bounds each handshake read; the long-lived paths later clear or reset it.
            client.setSoTimeout(15000);
            InputStream input = client.getInputStream();
            output = client.getOutputStream();
            AccountControlRequest auth = handleAuthNegotiation(input, output, clientIp);
            // An empty message means negotiation succeeded; every rejection in this class carries
            // a reason.
            if (!auth.hasNoMessage()) {
                logConnection(connId, "SOCKS5 认证失败 " + describeSocket(client) + "，原因：" + auth.message);
                if (listener != null) {
                    try {
                        listener.onAuthFailed(clientIp, auth.message);
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            String username = auth.host;
            Socks5Request request = readSocksRequest(input);
            logConnection(connId, "SOCKS5 请求 " + request.describe()
                    + (TextUtils.isEmpty(username) ? "" : " username=" + username));
            // A connection that authenticated with method 0x80 always goes to account control,
            // whatever target it names.
            if (auth.isDenied() || isAuthAccountRequest(request)) {
                handleAccountControl(client, input, output, request, connId, auth, clientIp);
            } else if (isStatusRequest(request)) {
                handleStatusQuery(client, output, request, connId, username);
            } else if (isEventsRequest(request)) {
                handleTrafficSubscribe(client, input, output, request, connId, username);
            } else if (isRedeemRequest(request)) {
                handleRedeemRequest(client, input, output, request, connId, username);
            } else if (isReportRequest(request)) {
                handleIdentityReport(client, input, output, request, connId, clientIp);
            } else if (isVirtualDnsTarget(request)) {
                handleVirtualDnsReport(client, input, output, request, connId, clientIp);
            } else {
                // From here disconnectUser and stop can close the connection, even before its
                // reply is sent; addClient ignores an empty username.
                addClient(sessionKey, username, client);
                reportUserLogin(clientIp, username);
                reportSessionStart(sessionKey, clientIp, username);
                try {
                    if (request.isUdpAssociate()) {
                        // The relay socket binds to the local address the client reached, on an
                        // ephemeral port announced in the reply.
                        DatagramSocket relaySocket = new DatagramSocket(0, client.getLocalAddress());
                        relaySocket.setSoTimeout(1000);
                        registerUserUdpSocket(sessionKey, relaySocket);
                        sendSocksReply(output, (byte) 0, client.getLocalAddress(), relaySocket.getLocalPort());
                        // The control connection may stay silent for the whole association, so its
                        // read timeout is cleared.
                        client.setSoTimeout(0);
                        monitorUdpAssociation(client, input, relaySocket, connId,
                                resolveTargetAddress(client, request), clientIp, username);
                    } else if (request.port == 53) {
                        relayDnsOverTcp(client, input, output, request, connId, clientIp, username);
                    } else {
                        int epoch;
                        // The epoch is read before connecting so registerTunnel can tell whether
                        // setEnabled ran in the meantime.
                        synchronized (lock) {
                            epoch = authEpoch;
                        }
                        // A Virtual DNS address is answered first, so the client sends the bytes
                        // that name the real target.
                        ProxyRequest sniffed = null;
                        boolean replied = false;
                        if (isBenchmarkAddress(request.host)) {
                            sendSocksReply(output, (byte) 0, client.getLocalAddress(), client.getLocalPort());
                            replied = true;
                            sniffed = handleRequest(client, input, request, connId, clientIp);
                            if (sniffed != null) {
                                request = sniffed.request;
                            }
                        }
                        Socket upstreamSocket;
                        try {
                            upstreamSocket = connectUpstream(request, connId);
                        } catch (Exception e) {
                            logConnection(connId, "SOCKS5 上游连接失败 " + request.describe() + "，原因：" + describeThrowable(e));
                            // When the placeholder path already sent success, closing the
                            // connection is the only signal left.
                            if (!replied) {
                                sendSocksReply(output, e instanceof IOException ? mapSocksError((IOException) e) : (byte) 1, null, 0);
                            }
                            return;
                        }
                        // False means the client went away or the epoch changed; the upstream
                        // socket is already closed by then.
                        if (!registerTunnel(client, upstreamSocket, epoch)) {
                            return;
                        }
                        try {
                            registerUserSocket(sessionKey, upstreamSocket);
                            if (!replied) {
                                sendSocksReply(output, (byte) 0, upstreamSocket.getLocalAddress(), upstreamSocket.getLocalPort());
                            }
                            relayTunnel(client, upstreamSocket, connId, clientIp, username, request, sniffed);
                        } finally {
                            // The upstream is untracked and closed together; closing it also ends
                            // the other tunnel direction if that is still running.
                            synchronized (lock) {
                                remoteSockets.remove(upstreamSocket);
                            }
                            closeSocket(upstreamSocket);
                        }
                    }
                } finally {
                    // Runs on every path once the connection was registered.
                    removeConnection(sessionKey);
                    reportSessionEnd(sessionKey, clientIp, username);
                    reportUserLogout(clientIp, username);
                }
            }
        } catch (Socks5Exception e) {
            logConnection(connId, "SOCKS5 请求无效 " + describeSocket(client) + "，原因：" + describeError(e));
            // A Socks5Exception arises before any reply to the request, so its code is sent now.
            sendSocksReply(output, e.requestReply, null, 0);
        } catch (Exception e) {
            logConnection(connId, "SOCKS5 连接结束 " + describeSocket(client) + "，原因：" + describeThrowable(e));
        } finally {
            closeSocket(client);
        }
    }

    // Reads the server_name extension from a TLS ClientHello.
    public final AuthReply parseSni(byte[] data, int length) {
        // Walks a TLS record: byte 0 must be 0x16 (handshake) and byte 1 0x03, else the data is
        // denied; a buffer too short for the next check returns ofFlag(true) to ask for more.
        if (data != null && length > 0) {
            if ((data[0] & 0xFF) != 0x16) {
                return AuthReply.denied();
            }
            if (length < 2) {
                return AuthReply.ofFlag(true);
            }
            if ((data[1] & 0xFF) != 0x03) {
                return AuthReply.denied();
            }
            if (length < 5) {
                return AuthReply.ofFlag(true);
            }
            // The record length at bytes 3 and 4 sets recordEnd, and until the whole record is
            // buffered the answer stays "need more".
            int recordLength = readUInt16(data, 3);
            int recordEnd = recordLength + 5;
            if (recordLength <= 0) {
                return AuthReply.accepted("");
            }
            if (length < recordEnd) {
                return AuthReply.ofFlag(true);
            }
            // Byte 5 is the handshake type, 1 for ClientHello, and its 3-byte length at bytes 6 to
            // 8 is clamped to the record.
            if ((data[5] & 0xFF) != 0x01) {
                return AuthReply.accepted("");
            }
            if (9 > recordEnd) {
                return AuthReply.accepted("");
            }
            int end = Math.min(recordEnd,
                9 + (((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 8) | (data[8] & 0xFF)));
            // Bytes 9 to 42 hold the 2-byte version and 32-byte random, so the session-id length
            // sits at 43; with a 32-byte session id the cipher suites start at 76.
            if (43 > end) {
                return AuthReply.accepted("");
            }
            if (44 > end) {
                return AuthReply.accepted("");
            }
            int sessionIdLength = data[43] & 0xFF;
            int cipherSuitesOffset = sessionIdLength + 44;
            if (sessionIdLength + 46 > end) {
                return AuthReply.accepted("");
            }
            // The cipher-suite list is two length bytes plus its length; then come one
            // compression-length byte with that many methods and the 2-byte extensions length.
            int compressionOffset = cipherSuitesOffset + (readUInt16(data, cipherSuitesOffset) + 2);
            if (compressionOffset + 1 > end) {
                return AuthReply.accepted("");
            }
            int extensionsLengthOffset = compressionOffset + ((data[compressionOffset] & 0xFF) + 1);
            int offset = extensionsLengthOffset + 2;
            if (offset > end) {
                return AuthReply.accepted("");
            }
            int extensionsEnd = Math.min(end, readUInt16(data, extensionsLengthOffset) + offset);
            int valueOffset;
            int extensionType;
            int valueLength;
            // Each extension is a 2-byte type and a 2-byte length; the walk stops at type 0,
            // server_name, whose value goes to parseDnsAnswer.
            do {
                valueOffset = offset + 4;
                if (valueOffset > extensionsEnd) {
                    return AuthReply.accepted("");
                }
                extensionType = readUInt16(data, offset);
                offset += 2;
                valueLength = readUInt16(data, offset);
                offset = valueOffset + valueLength;
                if (offset > extensionsEnd) {
                    return AuthReply.accepted("");
                }
            } while (extensionType != 0);
            return AuthReply.accepted(parseDnsAnswer(data, valueOffset, valueLength));
        }
        return AuthReply.ofFlag(false);
    }

    /**
     * One thread reads every datagram from the client-facing socket. The first packet for a
     * destination starts the gateway relay on the pool. Packets arriving before that channel is in
     * sessions replace the pending packet, so only the newest is kept. Receive timeouts only
     * re-check running and the sockets; any other receive error ends the relay. The finally block
     * closes every channel and releases completion even on failure.
     */
    public final void relayUdp(
        Socket client,
        DatagramSocket upstream,
        InetSocketAddress initialPeer,
        CountDownLatch completion,
        String initialClientIp,
        String internalId
    ) {
        // sessions holds open gateway channels and initialBytes the sessions still waiting for
        // theirs, both keyed by destination; connectionId holds the client's UDP address, updated
        // on each accepted packet and read by the reply threads.
        ConcurrentHashMap<String, HotspotQuotaGateway.UdpChannel> sessions = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, ClientSession> initialBytes = new ConcurrentHashMap<>();
        AtomicReference<InetSocketAddress> connectionId = new AtomicReference<>(initialPeer);
        try {
            byte[] buffer = new byte[65535];
            while (running && !upstream.isClosed() && !client.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, 65535);
                try {
                    upstream.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                } catch (IOException ignored) {
                    break;
                }

                // Packets not from the client are ignored, since in this mode replies return
                // through the gateway channels rather than this socket.
                if (!matchesPeer(client, connectionId.get(), packet)) {
                    continue;
                }
                connectionId.set(new InetSocketAddress(packet.getAddress(), packet.getPort()));

                Socks5UdpPacket parsedPacket;
                try {
                    parsedPacket = parseUdpPacket(packet.getData(), packet.getOffset(), packet.getLength());
                } catch (IOException ignored) {
                    continue;
                }
                if (parsedPacket == null) {
                    continue;
                }
                // While active is set, IPv6 destinations are dropped, as in the direct relay.
                if (active && parsedPacket.addressType == 4) {
                    continue;
                }

                // DNS queries that can be answered locally never reach the upstream.
                byte[] localResponse = parsedPacket.port == 53
                    ? DnsResolver.resolveLocally(parsedPacket.payload, active)
                    : null;
                if (localResponse != null) {
                    byte[] responsePacket = buildUdpPacket(
                        parsedPacket.addressType,
                        parsedPacket.addressBytes,
                        parsedPacket.port,
                        localResponse,
                        0,
                        localResponse.length
                    );
                    sendUdpPacket(
                        upstream,
                        new DatagramPacket(
                            responsePacket,
                            responsePacket.length,
                            connectionId.get().getAddress(),
                            connectionId.get().getPort()
                        ),
                        internalId,
                        parsedPacket.payload.length
                    );
                    reportTrafficStats(initialClientIp, internalId, parsedPacket.payload.length, localResponse.length);
                    continue;
                }

                // Port 53 traffic goes to the fixed upstream resolver whatever the client named; a
                // placeholder is swapped for its mapped host, and an unmapped one is dropped.
                String destinationHost = parsedPacket.port == 53 ? "114.114.114.114" : parsedPacket.host;
                if (isBenchmarkAddress(destinationHost)) {
                    destinationHost = getVirtualDnsTarget(initialClientIp, destinationHost);
                    if (TextUtils.isEmpty(destinationHost)) {
                        continue;
                    }
                }

                String sessionKey = parsedPacket.addressType + ":" + parsedPacket.host + ":"
                    + parsedPacket.port + ":" + destinationHost;
                HotspotQuotaGateway.UdpChannel session = sessions.get(sessionKey);
                try {
                    if (session == null) {
                        // The first packet for a destination starts its relay; later ones wait in the pending session.
                        ClientSession existing = initialBytes.get(sessionKey);
                        if (existing == null) {
                            ClientSession newSession = new ClientSession(
                                sessionKey,
                                destinationHost,
                                parsedPacket.port,
                                parsedPacket
                            );
                            // putIfAbsent settles a race without locking: only the thread that
                            // inserted starts the worker, and a losing thread stores its packet as
                            // pending.
                            existing = initialBytes.putIfAbsent(sessionKey, newSession);
                            if (existing == null) {
                                executor2.execute(() -> relayUdp(
                                    newSession,
                                    sessions,
                                    initialBytes,
                                    client,
                                    upstream,
                                    connectionId,
                                    internalId,
                                    initialClientIp
                                ));
                                continue;
                            }
                        }
                        existing.setCachedSocket(parsedPacket);
                    } else {
                        reportConnectionMetric(initialClientIp, parsedPacket.host, "SOCKS5-UDP");
                        // The packet is charged to the username in full before it is written.
                        consumeRemaining(internalId == null ? "" : internalId, parsedPacket.payload.length);
                        session.writeFrame(parsedPacket.payload);
                        reportTrafficStats(initialClientIp, internalId, parsedPacket.payload.length, 0L);
                    }
                } catch (IOException sendFailure) {
                    // A failed write drops the channel, so the next packet for the destination
                    // starts a new session.
                    if (session != null) {
                        sessions.remove(sessionKey, session);
                        session.close();
                    }
                }
            }
        } catch (IOException relayFailure) {
            // A failed reply to the client ends the relay.
        } finally {
            for (HotspotQuotaGateway.UdpChannel session : sessions.values()) {
                session.close();
            }
            sessions.clear();
            completion.countDown();
        }
    }

    public void logMessage(String message) {
        log(message);
    }

    /**
     * Each is*Request check in this class matches one reserved CONNECT target by exact host text
     * and its fixed port; any other host and port pair is proxied normally.
     */
    public final boolean isAuthAccountRequest(Socks5Request request) {
        return request != null
            && request.isConnect()
            && request.port == 61995
            && TextUtils.equals("pxwifi-auth-account.local", request.host);
    }

    public final boolean isRedeemRequest(Socks5Request request) {
        return request != null
                && request.isConnect()
                && request.port == 61994
                && TextUtils.equals("pxwifi-auth-redeem.local", request.host);
    }

    public final boolean isEventsRequest(Socks5Request request) {
        return request != null
                && request.isConnect()
                && request.port == 61992
                && TextUtils.equals("pxwifi-auth-events.local", request.host);
    }

    public final boolean isStatusRequest(Socks5Request request) {
        return request != null
                && request.isConnect()
                && request.port == 61991
                && TextUtils.equals("pxwifi-auth-status.local", request.host);
    }

    /**
     * Copies one tunnel direction and, even on error, half-closes the target, logs the byte count
     * and counts down the latch. The counter reports into the read column for client to upstream
     * and the write column for the reverse. Only client to upstream passes through
     * relayClientToRemote, which may rewrite the first HTTP request or note the TLS server name.
     */
    public final void pumpTcpDirection(Socket source, Socket target, CountDownLatch latch, long connectionId,
            String userKey, String connectionKey, Socks5Request request, ProxyRequest proxyRequest,
            boolean clientToRemote) {
        String sourceLabel = describeSocket(source);
        String targetLabel = describeSocket(target);
        long startedAt = System.currentTimeMillis();
        long transferred = 0L;
        // Stays "eof" on a normal end; an IOException replaces it with its class and message.
        String result = "eof";
        try {
            try {
                InputStream input = source.getInputStream();
                OutputStream output = target.getOutputStream();
                ByteCountListener counter = byteCount -> {
                    if (clientToRemote) {
                        reportTrafficStats(userKey, connectionKey, byteCount, 0L);
                        return;
                    }
                    reportTrafficStats(userKey, connectionKey, 0L, byteCount);
                };
                if (clientToRemote) {
                    transferred = relayClientToRemote(input, output, counter, connectionId, request, userKey,
                            connectionKey, proxyRequest == null ? null : proxyRequest.frame);
                } else {
                    transferred = pipe(input, output, counter, connectionKey);
                }
            } catch (IOException e) {
                result = "io:" + describeThrowable(e);
            }
        } finally {
            shutdownOutputQuietly(target);
            logConnection(connectionId, "SOCKS5 \u96a7\u9053\u65b9\u5411\u7ed3\u675f " + sourceLabel + " -> "
                    + targetLabel + " bytes=" + transferred + " result=" + result + " duration="
                    + (System.currentTimeMillis() - startedAt) + "ms");
            latch.countDown();
        }
    }

    /**
     * Attaches the upstream socket to the connection's handle so disconnectUser also closes it.
     * The map is read under lock while register runs outside it, and the handle itself closes a
     * socket registered after closeAll.
     */
    public final void registerUserSocket(String userKey, Socket socket) {
        if (!TextUtils.isEmpty(userKey) && socket != null) {
            ConnectionHandle handle;
            synchronized (lock) {
                handle = (ConnectionHandle) upstreamSockets.get(userKey);
            }
            if (handle != null) {
                handle.register(socket);
            }
        }
    }

    /**
     * Direct UDP relay used when the gateway is not forwarding. One socket serves both sides:
     * datagrams from the client are parsed and sent to their destination, and anything else counts
     * as a remote reply, wrapped with buildUdpHeader and sent to the client's last known address.
     * The 1000 ms receive timeout set in handleClient makes the loop recheck running and the
     * socket.
     */
    public final void relayUdp(Socket controlSocket, DatagramSocket udpSocket, long connectionId,
            InetSocketAddress clientAddressHint, CountDownLatch latch, String userKey, String connectionKey) {
        if (HotspotQuotaGateway.isForwarding()) {
            relayUdp(controlSocket, udpSocket, clientAddressHint, latch, userKey, connectionKey);
            return;
        }
        // Caches host to address for this association, at most 64 hosts; see resolveDestination.
        LinkedHashMap resolvedTargets = new LinkedHashMap<>();
        long remoteBytes = 0L;
        long remotePackets = 0L;
        long clientBytes = 0L;
        long clientPackets = 0L;
        try {
            byte[] buffer = new byte[65535];
            InetSocketAddress clientAddress = clientAddressHint;
            while (running && udpSocket != null && !udpSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, 65535);
                try {
                    udpSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Anything not from the client is a remote reply, wrapped back into a SOCKS5 UDP datagram.
                if (!matchesPeer(controlSocket, clientAddress, packet)) {
                    // Without a known client address a reply has nowhere to go and is dropped.
                    if (clientAddress == null) {
                        continue;
                    }
                    byte[] response = buildUdpHeader(packet.getAddress(), packet.getPort(), packet.getData(),
                            packet.getOffset(), packet.getLength());
                    sendUdpPacket(udpSocket, new DatagramPacket(response, response.length,
                            clientAddress.getAddress(), clientAddress.getPort()), connectionKey, packet.getLength());
                    remotePackets += 1L;
                    remoteBytes += (long) packet.getLength();
                    reportTrafficStats(userKey, connectionKey, 0L, packet.getLength());
                    continue;
                }
                InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
                // The client address follows the latest packet from it, so a client whose port
                // changes keeps getting replies.
                if (clientAddress == null || !clientAddress.equals(sender)) {
                    logConnection(connectionId, "SOCKS5 UDP \u5ba2\u6237\u7aef\u5730\u5740 "
                            + formatBindAddress(packet.getAddress(), packet.getPort()));
                    clientAddress = sender;
                }
                Socks5UdpPacket udpPacket;
                try {
                    udpPacket = parseUdpPacket(packet.getData(), packet.getOffset(), packet.getLength());
                    if (udpPacket == null) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
                // Address type 4 is IPv6 in SOCKS5, so IPv6 targets are silently dropped while
                // active is set.
                if (active && udpPacket.addressType == 4) {
                    continue;
                }
                reportConnectionMetric(userKey, udpPacket.host, "SOCKS5-UDP");
                // DNS queries are answered locally instead of being forwarded.
                if (udpPacket.port == 53) {
                    try {
                        // resolveDnsUpstream tries the local resolver, then the fixed upstream
                        // over UDP and TCP; the reply is addressed as if it came from the
                        // destination the client used.
                        byte[] answer = resolveDnsUpstream(udpPacket.payload, connectionId, udpPacket.describe());
                        byte[] reply = buildUdpPacket(udpPacket.addressType, udpPacket.addressBytes,
                                udpPacket.port, answer, 0, answer.length);
                        sendUdpPacket(udpSocket, new DatagramPacket(reply, reply.length,
                                clientAddress.getAddress(), clientAddress.getPort()), connectionKey,
                                udpPacket.payload.length);
                        clientPackets += 1L;
                        clientBytes += (long) udpPacket.payload.length;
                        remotePackets += 1L;
                        remoteBytes += answer.length;
                        reportTrafficStats(userKey, connectionKey, udpPacket.payload.length, answer.length);
                    } catch (IOException e) {
                        logConnection(connectionId, "SOCKS5 UDP DNS relay \u5931\u8d25 " + udpPacket.describe()
                                + "\uff0c\u539f\u56e0\uff1a" + describeThrowable(e));
                    }
                    continue;
                }
                try {
                    // Placeholders resolve through the client's Virtual DNS entries, and the
                    // payload goes out without the SOCKS header.
                    InetAddress target = resolveDestination(udpPacket, userKey, resolvedTargets);
                    sendUdpPacket(udpSocket, new DatagramPacket(udpPacket.payload, udpPacket.payload.length,
                            target, udpPacket.port), connectionKey, udpPacket.payload.length);
                    clientPackets += 1L;
                    clientBytes += (long) udpPacket.payload.length;
                    reportTrafficStats(userKey, connectionKey, udpPacket.payload.length, 0L);
                } catch (IOException e) {
                    logConnection(connectionId, "SOCKS5 UDP \u4e0a\u6e38\u53d1\u9001\u5931\u8d25 "
                            + udpPacket.describe() + "\uff0c\u539f\u56e0\uff1a" + describeThrowable(e));
                }
            }
        } catch (Exception e) {
            // An error after the socket was closed is the normal way this loop ends and is not
            // logged.
            if (udpSocket != null && !udpSocket.isClosed()) {
                logConnection(connectionId, "SOCKS5 UDP \u4e2d\u7ee7\u5f02\u5e38\uff0c\u539f\u56e0\uff1a"
                        + describeThrowable(e));
            }
        } finally {
            logConnection(connectionId, "SOCKS5 UDP \u4e2d\u7ee7\u7ed3\u675f clientPackets=" + clientPackets
                    + " clientBytes=" + clientBytes + " remotePackets=" + remotePackets + " remoteBytes="
                    + remoteBytes);
            latch.countDown();
        }
    }

    /**
     * Same as registerUserSocket, for the association's relay socket.
     */
    public final void registerUserUdpSocket(String userKey, DatagramSocket udpSocket) {
        if (!TextUtils.isEmpty(userKey) && udpSocket != null) {
            ConnectionHandle handle;
            synchronized (lock) {
                handle = (ConnectionHandle) upstreamSockets.get(userKey);
            }
            if (handle != null) {
                handle.registerUdp(udpSocket);
            }
        }
    }

    /**
     * CONNECT tunnels go through relayCachedConnection with the bytes already sniffed, reading
     * them now when none were passed; anything else is copied as it is.
     */
    public final long relayClientToRemote(InputStream input, OutputStream output, ByteCountListener counter,
            long connectionId, Socks5Request request, String userKey, String connectionKey, ConnectionHints hints)
            throws IOException {
        if (request != null && request.isConnect()) {
            UserAgentClientHints clientHints = this.authService;
            return relayCachedConnection(hints == null ? readClientData(input) : hints, input, output, counter,
                    connectionId, request, userKey, connectionKey, clientHints);
        }
        return pipe(input, output, counter, connectionKey);
    }

    /**
     * Reads the username/password sub-negotiation for method 0x80. Unlike authenticateUser it only
     * compares the password with the stored record, so an expired, disabled or exhausted account
     * still authenticates, and its state travels in the result's status for processControlRequest
     * to report.
     */
    public final AccountControlRequest authenticateUserPassword(InputStream input, OutputStream output,
            HotspotAuthenticationStore.StoreSnapshot store, String userKey) throws IOException {
        if (readUnsignedByte(input) != 1) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("\u8d26\u53f7\u63a7\u5236\u8ba4\u8bc1\u7248\u672c\u65e0\u6548");
        }
        int usernameLength = readUnsignedByte(input);
        if (usernameLength <= 0) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("\u8d26\u53f7\u63a7\u5236\u7528\u6237\u540d\u4e3a\u7a7a");
        }
        Charset charset;
        // ISO-8859-1 keeps each byte as one char, so names compare byte for byte.
        String username = new String(readFully(input, usernameLength), charset = StandardCharsets.ISO_8859_1);
        int passwordLength = readUnsignedByte(input);
        if (passwordLength < 0) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("\u8d26\u53f7\u63a7\u5236\u5bc6\u7801\u957f\u5ea6\u65e0\u6548");
        }
        String password = new String(readFully(input, passwordLength), charset);
        HotspotAuthenticationStore.UserRecord record;
        if (store == null) {
            record = null;
        } else {
            record = store.findUser(username);
        }
        if (record != null && TextUtils.equals(record.password, password)) {
            sendAuthStatus(output, (byte) 0);
            return AccountControlRequest.ofAuthenticated(username, record,
                    authenticationStatusOf(userKey, record));
        }
        sendAuthStatus(output, (byte) 1);
        return AccountControlRequest.ofRejected("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef");
    }

    public static final class ParsedRequest {
        public final Socks5Request request;
        public final ConnectionHints hints;

        public ParsedRequest(Socks5Request request, ConnectionHints hints) {
            this.request = request;
            this.hints = hints;
        }
    }

    /**
     * Forwards the client side of a CONNECT tunnel after the sniffed first bytes. For HTTP, the
     * first request header is parsed, its host and User-Agent reported, and, when authService is
     * set, the header is rewritten by toBytesForward before the bytes that followed it and the
     * rest of the stream. A header that is too long, unparsable or has no provider is forwarded
     * unchanged; for other data a found TLS server name is reported and logged before the bytes
     * pass unchanged.
     */
    public final long relayCachedConnection(
            ConnectionHints initialHints,
            InputStream clientInput,
            OutputStream upstreamOutput,
            ByteCountListener byteCountListener,
            long sessionStartedAt,
            Socks5Request request,
            String username,
            String label,
            UserAgentClientHints clientHints
    ) throws IOException {
        if (initialHints.authRequired) {
            if (initialHints.chunked) {
                String hint = "SOCKS5 HTTP \u6307\u7eb9\u590d\u7528\u672a\u5e94\u7528\uff1a\u8bf7\u6c42\u5934\u8d85\u8fc765536\u5b57\u8282 target="
                        + request.host + ":" + request.port
                        + "\uff0c\u4fdd\u6301\u76f4\u901a";
                setFingerprintHint(hint);
                logConnection(sessionStartedAt, hint);
                return relayDuplex(
                        initialHints.data,
                        upstreamOutput,
                        byteCountListener,
                        clientInput,
                        label
                );
            }
            // A length of 0 or less means no complete header was seen, so nothing can be
            // rewritten.
            int initialLength = initialHints.length;
            byte[] initialData = initialHints.data;
            if (initialLength <= 0) {
                return relayDuplex(
                        initialData,
                        upstreamOutput,
                        byteCountListener,
                        clientInput,
                        label
                );
            }

            ProxyServer.ProxyRequest firstProxyRequest = ProxyServer.ProxyRequest.parse(copyBytes(initialData, 0, initialLength));
            if (firstProxyRequest == null) {
                String hint = "SOCKS5 HTTP \u6307\u7eb9\u590d\u7528\u672a\u5e94\u7528\uff1a\u8bf7\u6c42\u5934\u89e3\u6790\u5931\u8d25 target="
                        + request.host + ":" + request.port
                        + "\uff0c\u4fdd\u6301\u76f4\u901a";
                setFingerprintHint(hint);
                logConnection(sessionStartedAt, hint);
                return relayDuplex(
                        initialHints.data,
                        upstreamOutput,
                        byteCountListener,
                        clientInput,
                        label
                );
            }

            reportConnectionMetric(username, firstProxyRequest.host, firstProxyRequest.userAgent);
            if (clientHints == null) {
                return relayDuplex(
                        initialHints.data,
                        upstreamOutput,
                        byteCountListener,
                        clientInput,
                        label
                );
            }

            byte[] forwarded = firstProxyRequest.toBytesForward(clientHints);
            long totalUp = 0;
            totalUp += sendBytes(
                    upstreamOutput,
                    byteCountListener,
                    forwarded,
                    0,
                    forwarded.length,
                    label
            );

            // Bytes past the header end, such as the start of a body, follow the rewritten header
            // unchanged; with 700 bytes read and a 512-byte header, 188 bytes follow.
            int remaining = initialHints.data.length - initialHints.length;
            if (remaining > 0) {
                totalUp += sendBytes(
                        upstreamOutput,
                        byteCountListener,
                        initialHints.data,
                        initialHints.length,
                        remaining,
                        label
                );
            }

            String fingerprintNote = firstProxyRequest.fingerprintNote(clientHints);
            if (fingerprintNote != null && !fingerprintNote.isEmpty()) {
                String appliedHint = "SOCKS5 " + fingerprintNote;
                setFingerprintHint(appliedHint);
                logConnection(sessionStartedAt, appliedHint);
            }

            // Only the first request is rewritten; later requests on the connection pass through
            // pipe as they are.
            totalUp += pipe(clientInput, upstreamOutput, byteCountListener, label);
            return totalUp;

        } else if (!TextUtils.isEmpty(initialHints.message)) {
            reportConnectionMetric(username, initialHints.message, "TLS-SNI");
            logConnection(
                    sessionStartedAt,
                    "SOCKS5 TLS SNI \u5df2\u8bc6\u522b target="
                            + request.host
                            + ":"
                            + request.port
                            + " sni="
                            + initialHints.message
            );
        }
        return relayDuplex(
                initialHints.data,
                upstreamOutput,
                byteCountListener,
                clientInput,
                label
        );
    }

    /**
     * Reads the standard username/password sub-negotiation and checks it against the snapshot; a
     * success still needs listener.authorize, whose refusal is reported as a device limit. Each
     * outcome gets its own status byte, 0 success, 3 expired, 5 disabled, 2 traffic exhausted, 4
     * device limit and 1 otherwise, plus a rejection message that handleClient logs.
     */
    public final AccountControlRequest authenticateUser(
            InputStream input,
            OutputStream output,
            HotspotAuthenticationStore.StoreSnapshot storeSnapshot,
            String remoteHost
    ) throws IOException {
        int version = readUnsignedByte(input);
        if (version != 1) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("用户名密码认证版本无效");
        }

        int usernameLength = readUnsignedByte(input);
        if (usernameLength <= 0) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("用户名为空");
        }

        // The name's bytes are decoded as ISO-8859-1, one char per byte.
        String username = new String(readFully(input, usernameLength), StandardCharsets.ISO_8859_1);
        int passwordLength = readUnsignedByte(input);
        if (passwordLength < 0) {
            sendAuthStatus(output, (byte) 1);
            return AccountControlRequest.ofRejected("密码长度无效");
        }

        String password = new String(readFully(input, passwordLength), StandardCharsets.ISO_8859_1);
        HotspotAuthenticationStore.AuthResult authResult =
                storeSnapshot == null
                        ? HotspotAuthenticationStore.AuthResult.invalidCredentials()
                        : storeSnapshot.authenticate(username, password);
        if (authResult.isSuccess()
                && authResult.user != null
                && listener != null
                && !listener.authorize(remoteHost, username, authResult.user)) {
            authResult = HotspotAuthenticationStore.AuthResult.deviceLimitReached(authResult.user);
        }

        if (authResult.isSuccess()) {
            sendAuthStatus(output, (byte) 0);
            // ofAccepted stores the username as host with hasCredentials false, which routes the
            // connection to normal proxying.
            return AccountControlRequest.ofAccepted(username, authResult.user);
        }

        if (authResult.isExpired()) {
            sendAuthStatus(output, (byte) 3);
            return AccountControlRequest.ofRejected("已到期");
        }
        if (authResult.isDisabled()) {
            sendAuthStatus(output, (byte) 5);
            return AccountControlRequest.ofRejected("用户已禁用");
        }
        if (authResult.isTrafficExhausted()) {
            sendAuthStatus(output, (byte) 2);
            return AccountControlRequest.ofRejected("流量已耗尽");
        }
        if (authResult.isDeviceLimitReached()) {
            sendAuthStatus(output, (byte) 4);
            return AccountControlRequest.ofRejected("允许设备数量已达上限");
        }
        sendAuthStatus(output, (byte) 1);
        return AccountControlRequest.ofRejected("用户名或密码错误");
    }

    public final boolean isReportRequest(Socks5Request request) {
        return request != null
                && request.isConnect()
                && request.port == 61993
                && TextUtils.equals("pxwifi-device-report.local", request.host);
    }

    /**
     * Stores a placeholder mapping for a client IP after purging expired ones; remove before put
     * moves an updated placeholder to the end of the insertion order with a fresh time.
     */
    public final void recordEntry(String key, String nodeId, String packData) {
        long now = System.currentTimeMillis();
        synchronized (cacheLock) {
            purgeExpiredSessions(now);
            LinkedHashMap<String, TimedEntry> group = cachedEntries.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                cachedEntries.put(key, group);
            }
            group.remove(nodeId);
            group.put(nodeId, new TimedEntry(packData, now));
        }
    }

    /**
     * Loops until throttle has accounted for the whole count.
     */
    public final void consumeRemaining(String label, int remaining) throws IOException {
        // With 3000 bytes and grants of 1000, throttle is called three times before the loop ends.
        for (; remaining > 0; remaining -= throttle(label, remaining)) {}
    }

    /**
     * Compares IP addresses only, so a datagram from any port of the control connection's remote
     * host matches.
     */
    public final boolean sameAddress(Socket socket, DatagramPacket packet) {
        if (socket != null && packet != null) {
            InetAddress socketAddress = socket.getInetAddress();
            InetAddress packetAddress = packet.getAddress();
            if (socketAddress != null && packetAddress != null) {
                return socketAddress.equals(packetAddress);
            }
        }
        return false;
    }

    /**
     * Derives the account state in a fixed order: missing, disabled, expired, traffic exhausted,
     * then the listener's device check. The first that applies wins, so an account both disabled
     * and expired reports DISABLED.
     */
    public final HotspotAuthenticationStore.AuthenticationStatus authenticationStatusOf(
            String remoteHost,
            HotspotAuthenticationStore.UserRecord account
    ) {
        if (account == null) {
            return HotspotAuthenticationStore.AuthenticationStatus.INVALID_CREDENTIALS;
        }
        if (account.isDisabled()) {
            return HotspotAuthenticationStore.AuthenticationStatus.DISABLED;
        }
        if (account.isExpired()) {
            return HotspotAuthenticationStore.AuthenticationStatus.EXPIRED;
        }
        if (account.isTrafficExhausted()) {
            return HotspotAuthenticationStore.AuthenticationStatus.TRAFFIC_EXHAUSTED;
        }
        HotspotEventListener currentListener = listener;
        if (currentListener != null && !currentListener.authorize(remoteHost, account.username, account)) {
            return HotspotAuthenticationStore.AuthenticationStatus.DEVICE_LIMIT_REACHED;
        }
        return HotspotAuthenticationStore.AuthenticationStatus.SUCCESS;
    }

    /**
     * Tries listenPort, then each default port, each with the wildcard fallback inside
     * openServerSocket(port, address); if all fail, an ephemeral port on the address, then on the
     * wildcard. With listenPort 1090 the order is 1090, 1080, 1086, then port 0.
     */
    public final ServerSocket openServerSocket() {
        try {
            InetAddress address = resolveOutboundAddress();
            LinkedHashSet<Integer> candidatePorts = new LinkedHashSet<>();
            candidatePorts.add(normalizePort(listenPort));
            for (int port : DEFAULT_PORTS) {
                candidatePorts.add(port);
            }
            IOException lastError = null;
            for (Integer candidatePort : candidatePorts) {
                int port = candidatePort;
                try {
                    return openServerSocket(port, address);
                } catch (Exception exception) {
                    // openServerSocket may throw IOException without declaring it
                    if (!(exception instanceof IOException)) {
                        throw exception;
                    }
                    lastError = (IOException) exception;
                }
            }
            ServerSocket socket;
            try {
                socket = openServerSocket(0, address);
            } catch (Exception exception) {
                if (!(exception instanceof IOException)) {
                    throw exception;
                }
                lastError = (IOException) exception;
                socket = openServerSocket(0, null);
            }
            if (socket.getLocalPort() <= 0 && lastError != null) {
                throw lastError;
            }
            return socket;
        } catch (Throwable throwable) {
            // The method declares no checked exception, so every failure leaves through
            // rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * Decides whether a datagram came from the UDP client. When the preferred address has the same
     * IP, a port of 0 or less accepts any port and otherwise the port must match, so a matching IP
     * on the wrong port is refused; when the IPs differ, the sender only needs the same IP as the
     * TCP control connection.
     */
    public final boolean matchesPeer(Socket socket, InetSocketAddress preferredPeer, DatagramPacket packet) {
        if (packet == null) {
            return false;
        }
        if (preferredPeer != null) {
            InetAddress peerAddress = preferredPeer.getAddress();
            InetAddress packetAddress = packet.getAddress();
            if (peerAddress != null && packetAddress != null && peerAddress.equals(packetAddress)) {
                return preferredPeer.getPort() <= 0 || preferredPeer.getPort() == packet.getPort();
            }
        }
        return sameAddress(socket, packet);
    }

    /**
     * Maps the status to the lower-case key sent in account JSON; SUCCESS and any status not
     * listed give "success".
     */
    public final String statusKey(HotspotAuthenticationStore.AuthenticationStatus status) {
        switch (status) {
            case DISABLED:
                return "disabled";
            case EXPIRED:
                return "expired";
            case TRAFFIC_EXHAUSTED:
                return "traffic_exhausted";
            case DEVICE_LIMIT_REACHED:
                return "device_limit_reached";
            case INVALID_CREDENTIALS:
                return "invalid_credentials";
            default:
                return "success";
        }
    }

    /**
     * Builds the JSON answer to one account-control line. The account and its status come from the
     * authenticated session before the action runs, and redeem and change_password refresh them
     * afterwards. Any exception, malformed JSON included, becomes the message, and the account
     * fields are added whatever the outcome.
     */
    public final String processControlRequest(
            AccountControlRequest authRequest,
            String requestJson,
            String remoteHost
    ) {
        JSONObject response = new JSONObject();
        String action = "query";
        boolean success = false;
        String message = "备份请求无效，请重新发起。";
        HotspotAuthenticationStore.UserRecord account = authRequest.resolveSession(authConfig);
        HotspotAuthenticationStore.AuthenticationStatus status = authenticationStatusOf(remoteHost, account);

        try {
            if (TextUtils.isEmpty(requestJson)) {
                throw new IllegalArgumentException("账号控制请求为空");
            }
            JSONObject request = new JSONObject(requestJson);
            action = request.optString("action", "query").trim().toLowerCase(Locale.US);
            if (TextUtils.isEmpty(action)) {
                action = "query";
            }

            switch (action) {
                case "receive_backup": {
                    // An empty requestId leaves the default invalid-request message.
                    String requestId = request.optString("requestId", "").trim();
                    if (TextUtils.isEmpty(requestId)) {
                        break;
                    }
                    // The id must match the offer pushBackupOffer made for this username, and it
                    // is spent on success.
                    if (!consumeAuthSession(authRequest.host, requestId)) {
                        message = "当前没有可接收的用户备份，请让热点端重新发起。";
                        break;
                    }
                    JSONArray usersJson = HotspotAuthenticationStore.getUsersJson(context);
                    JSONArray codesJson = HotspotRedemptionCodeStore.getCodesAsJson(context);
                    response.put("backupRequestId", requestId);
                    response.put("authenticationEnabled", HotspotAuthenticationStore.isAuthenticationEnabled(context));
                    response.put("users", usersJson);
                    response.put("codes", codesJson);
                    success = true;
                    message = "用户数据备份已准备完成。";
                    break;
                }
                case "backup_unsupported": {
                    String requestId = request.optString("requestId", "").trim();
                    if (TextUtils.isEmpty(requestId)) {
                        break;
                    }
                    if (!consumeAuthSession(authRequest.host, requestId)) {
                        message = "当前没有待处理的用户备份邀请。";
                        break;
                    }
                    String reason = request.optString("message", "").trim();
                    message = TextUtils.isEmpty(reason) ? "IOS不支持备份用户数据" : reason;
                    if (listener != null) {
                        listener.onBackupUnsupported(authRequest.host, message);
                    }
                    log("用户备份邀请收到不支持回执 username=" + authRequest.host + " requestId=" + requestId);
                    success = true;
                    break;
                }
                case "redeem": {
                    String code = HotspotRedemptionCodeStore.normalizeCode(request.optString("code", ""));
                    if (TextUtils.isEmpty(code)) {
                        message = "请输入正确的兑换码。";
                        break;
                    }
                    HotspotRedemptionCodeStore.RedemptionResult redemption =
                            HotspotRedemptionCodeStore.redeemCode(context, code, authRequest.host);
                    if (redemption.isSuccess()) {
                        refreshAuthState();
                    }
                    // Uses the redeemed account when the store returned one, else rereads the
                    // session's record.
                    account = redemption.account != null
                            ? redemption.account.copy()
                            : authRequest.resolveSession(authConfig);
                    status = authenticationStatusOf(remoteHost, account);
                    success = redemption.isSuccess();
                    if (success) {
                        message = buildRedeemMessage(redemption.code, account);
                    } else {
                        message = redemptionMessage(redemption.status);
                    }
                    break;
                }
                case "query":
                    success = true;
                    message = describeStatus(status);
                    break;
                case "change_password": {
                    String newPassword = request.optString("newPassword", "").trim();
                    // New passwords must be 1 to 64 printable ASCII characters, with no spaces.
                    if (!isPrintableToken(newPassword)) {
                        message = "新密码需为 1-64 位可见 ASCII 字符。";
                        break;
                    }
                    HotspotAuthenticationStore.UserRecord updatedUser =
                            HotspotAuthenticationStore.changePassword(
                                    context,
                                    authRequest.host,
                                    newPassword
                            );
                    if (updatedUser == null) {
                        account = authRequest.resolveSession(authConfig);
                        status = authenticationStatusOf(remoteHost, account);
                        message = "当前账号不存在，无法修改密码。";
                        break;
                    }
                    refreshAuthState();
                    account = updatedUser.copy();
                    status = authenticationStatusOf(remoteHost, account);
                    success = true;
                    message = "密码已修改，请使用新密码继续连接。";
                    break;
                }
                default:
                    message = "当前热点端不支持该账号操作。";
                    break;
            }
        } catch (Throwable throwable) {
            message =
                    TextUtils.isEmpty(throwable.getMessage())
                            ? "账号操作失败，请稍后重试。"
                            : throwable.getMessage().trim();
        }

        try {
            response.put("success", success);
            response.put("action", action);
            response.put("message", message);
            putAccountJson(response, account, authRequest.host, status);
        } catch (Throwable ignored) {
        }

        // The trailing newline ends the single response line the client reads.
        return response.toString() + "\n";
    }

    public boolean isRunning() {
        return running && serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * Returns "" instead of null, which the later emptiness checks treat as an unknown client.
     */
    public final String remoteHostAddress(Socket socket) {
        if (socket == null) {
            return "";
        }
        try {
            InetAddress remoteAddress = socket.getInetAddress();
            return remoteAddress == null ? "" : remoteAddress.getHostAddress();
        } catch (Exception ignored) {
            return "";
        }
    }

    public final String describeStatus(HotspotAuthenticationStore.AuthenticationStatus status) {
        switch (status) {
            case SUCCESS:
                return "账号查询成功。";
            case EXPIRED:
                return "该身份认证账号已到期。";
            case TRAFFIC_EXHAUSTED:
                return "该身份认证账号剩余流量已耗尽。";
            case DISABLED:
                return "该身份认证账号已被禁用。";
            case DEVICE_LIMIT_REACHED:
                return "该身份认证账号允许设备数量已达上限。";
            case INVALID_CREDENTIALS:
            default:
                return "用户名或密码错误。";
        }
    }

    /**
     * Tests bit 0x02 of the third byte of a DNS message, the TC (truncated) flag, which makes
     * resolveDnsUpstream retry over TCP; a buffer of 2 bytes or fewer counts as not truncated.
     */
    public final boolean hasFragmentFlag(byte[] data) {
        return data != null && data.length > 2 && (data[2] & (1 << 1)) != 0;
    }

    private static final byte SOCKS_VERSION = 0x05;
    private static final byte ADDRESS_DOMAIN = 0x03;
    private static final byte ADDRESS_IPV6 = 0x04;
    private static final byte COMMAND_CONNECT = 0x01;
    private static final byte COMMAND_UDP_ASSOCIATE = 0x03;
    private static final byte AUTH_METHOD_USER_PASS = 0x02;
    /**
     * Method byte chosen when the client offers 0x80; it leads to authenticateUserPassword.
     */
    private static final byte AUTH_REPLY_USER_PASS_REQUIRED = (byte) 0x80;
    /**
     * SOCKS5 reply codes: 4 is host unreachable and 5 connection refused.
     */
    private static final byte REPLY_HOST_UNREACHABLE = 0x04;
    private static final byte REPLY_CONNECTION_REFUSED = 0x05;
    private static final int DEFAULT_BIND_PORT = 1080;
    /**
     * Reserved host a client contacts to report Virtual DNS mappings.
     */
    private static final String VIRTUAL_DNS_SENTINEL_HOST = "pxwifi-virtual-dns.local";

    /**
     * Result of authentication. message is empty on success and holds the reason on rejection, and
     * host is the username. hasCredentials is true only for method 0x80 logins, which isDenied
     * reports and handleClient routes to account control; credential is a copy of the stored
     * record.
     */
    public static final class AccountControlRequest {
        public final String host;
        public final String message;
        public final boolean hasCredentials;
        public final HotspotAuthenticationStore.UserRecord credential;
        public final HotspotAuthenticationStore.AuthenticationStatus status;

        public static AccountControlRequest ofAuthenticated(String host, HotspotAuthenticationStore.UserRecord credential, HotspotAuthenticationStore.AuthenticationStatus status) {
            return new AccountControlRequest(host, "", true, credential, status);
        }

        public static AccountControlRequest ofRejected(String message) {
            return new AccountControlRequest("", message, false, null, HotspotAuthenticationStore.AuthenticationStatus.INVALID_CREDENTIALS);
        }

        public static AccountControlRequest ofAccepted(String message, HotspotAuthenticationStore.UserRecord credential) {
            return new AccountControlRequest(message, "", false, credential, HotspotAuthenticationStore.AuthenticationStatus.SUCCESS);
        }

        public AccountControlRequest(String host, String message, boolean hasCredentials, HotspotAuthenticationStore.UserRecord credential, HotspotAuthenticationStore.AuthenticationStatus status) {
            this.host = host == null ? "" : host;
            this.message = message == null ? "" : message;
            this.hasCredentials = hasCredentials;
            this.credential = credential == null ? null : credential.copy();
            this.status = status;
        }

        public boolean isDenied() {
            return this.hasCredentials;
        }

        public boolean hasNoMessage() {
            return TextUtils.isEmpty(this.message);
        }

        /**
         * Prefers the record captured at login and otherwise looks the username up in the given
         * snapshot; either way a copy is returned, so callers may change it freely.
         */
        public HotspotAuthenticationStore.UserRecord resolveSession(HotspotAuthenticationStore.StoreSnapshot snapshot) {
            HotspotAuthenticationStore.UserRecord found;
            if (this.credential != null) {
                return this.credential.copy();
            }
            if (snapshot == null || TextUtils.isEmpty(this.host) || (found = snapshot.findUser(this.host)) == null) {
                return null;
            }
            return found.copy();
        }

        /**
         * True only for a successful username/password login: not for 0x80 logins, rejections or
         * anonymous access.
         */
        public boolean needsVirtualDns() {
            return hasNoMessage() && !hasCredentials && !TextUtils.isEmpty(this.host);
        }
    }

    /**
     * Looks up the real host for a placeholder this client reported. An entry older than 600000 ms
     * is removed and null returned, while a hit refreshes lastSeen, so a mapping in regular use
     * does not expire.
     */
    public final String getVirtualDnsTarget(String clientHost, String query) {
        if (TextUtils.isEmpty(clientHost) || TextUtils.isEmpty(query)) {
            return null;
        }
        synchronized (this.cacheLock) {
            LinkedHashMap clientCache = (LinkedHashMap) this.cachedEntries.get(clientHost);
            if (clientCache == null) {
                return null;
            }
            TimedEntry entry = (TimedEntry) clientCache.get(query);
            if (entry == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            if (now - entry.lastSeen > 600000L) {
                clientCache.remove(query);
                if (clientCache.isEmpty()) {
                    this.cachedEntries.remove(clientHost);
                }
                return null;
            }
            entry.lastSeen = now;
            return entry.key;
        }
    }

    public final String redemptionMessage(HotspotRedemptionCodeStore.RedemptionStatus redemptionStatus) {
        switch (redemptionStatus) {
            case CODE_EXPIRED:
                return "兑换码已过期，无法继续使用。";
            case CODE_ALREADY_REDEEMED:
                return "该兑换码已使用，无法重复兑换。";
            case USER_NOT_FOUND:
                return "当前认证用户不存在，无法兑换。";
            case USER_EXPIRED_REQUIRES_DAYS:
                return "当前用户已到期，该兑换码未包含可用天数，无法完成兑换。";
            case INVALID_BENEFITS:
                return "兑换码内容无效，无法完成兑换。";
            default:
                return "兑换码无效，请检查后重新输入。";
        }
    }

    public final List<InetSocketAddress> resolveSocketAddresses(Socks5Request request) throws UnknownHostException {
        ArrayList<InetSocketAddress> result = new ArrayList<>();
        InetAddress[] addresses = DnsResolver.resolveAll(request.host, this.active);
        if (addresses == null || addresses.length == 0) {
            throw new UnknownHostException(request.host);
        }
        LinkedHashSet<String> added = new LinkedHashSet<>();
        for (InetAddress address : addresses) {
            if ((address instanceof Inet4Address) && added.add(address.getHostAddress())) {
                result.add(new InetSocketAddress(address, request.port));
            }
        }
        for (InetAddress address2 : addresses) {
            if (!(address2 instanceof Inet4Address) && added.add(address2.getHostAddress())) {
                result.add(new InetSocketAddress(address2, request.port));
            }
        }
        if (result.isEmpty()) {
            throw new UnknownHostException(request.host);
        }
        return result;
    }

    /**
     * Serializes a redemption result as one JSON line: success, the status name, the code when
     * present, and either the account's traffic and expiry or authenticated false with the failure
     * text. JSON errors are ignored, so at worst a partial object is sent.
     */
    public final String buildRedeemJson(HotspotRedemptionCodeStore.RedemptionResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", result.isSuccess());
            json.put("status", result.status.name());
            if (result.code != null) {
                json.put("code", result.code.code);
            }
            if (result.account != null) {
                HotspotAuthenticationStore.UserRecord account = result.account;
                boolean hasLimit = account.hasTrafficLimit();
                long remaining = hasLimit ? Math.max(0L, account.getTrafficLimit() - account.getUsedTraffic()) : -1L;
                json.put("authenticated", true);
                json.put("username", account.username);
                json.put("limited", hasLimit);
                json.put("remainingBytes", remaining);
                json.put("expireAtMillis", account.getExpireAt());
                json.put("message", buildRedeemMessage(result.code, account));
            } else {
                json.put("authenticated", false);
                json.put("message", redemptionMessage(result.status));
            }
        } catch (Throwable ignored) {
        }
        return json.toString() + '\n';
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * leave methods that declare none, and callers write throw rethrow(...) so the compiler sees
     * the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Matches the reserved mapping-report target on its fixed port.
     */
    public final boolean isVirtualDnsTarget(Socks5Request request) {
        boolean z = false;
        if (request != null && request.isConnect() && request.port == 61996 && TextUtils.equals(VIRTUAL_DNS_SENTINEL_HOST, request.host)) {
            z = true;
        }
        return z;
    }

    /**
     * Null means listen on all addresses; a lookup failure also gives null.
     */
    public final InetAddress resolveOutboundAddress() {
        String str = this.bindAddress;
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return InetAddress.getByName(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Composes the success text: days added, traffic added through formatBytes, then the expiry
     * date and the remaining traffic when the account has them.
     */
    public final String buildRedeemMessage(HotspotRedemptionCodeStore.RedemptionCode code, HotspotAuthenticationStore.UserRecord account) {
        StringBuilder sb = new StringBuilder("兑换成功");
        if (code != null) {
            if (code.addedDays > 0) {
                sb.append("，已增加 ").append(code.addedDays).append(" 天");
            }
            if (code.trafficBytes > 0) {
                sb.append(code.addedDays > 0 ? "，" : "，已").append("增加 ").append(formatBytes(code.trafficBytes)).append(" 可用流量");
            }
        }
        if (account.getExpireAt() > 0) {
            sb.append("。到期时间：").append(HotspotAuthenticationStore.formatDate(account.getExpireAt()));
        }
        if (account.hasTrafficLimit()) {
            sb.append("。剩余可用流量：").append(formatBytes(Math.max(0L, account.getTrafficLimit() - account.getUsedTraffic())));
        }
        return sb.toString();
    }

    /**
     * Accepts 1 to 64 characters from '!' to '~', so spaces, control characters and non-ASCII are
     * refused.
     */
    public final boolean isPrintableToken(String token) {
        if (TextUtils.isEmpty(token) || token.length() > 64) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c < '!' || c > '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first IPv4 address, else the first address of any family.
     */
    public final InetAddress resolveIpv4Preferred(String host) throws UnknownHostException {
        InetAddress[] addresses;
        InetAddress[] addresses2 = DnsResolver.resolveAll(host, this.active);
        addresses = addresses2;
        if (addresses2 == null || addresses.length == 0) {
            throw new UnknownHostException(host);
        }
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return addresses[0];
    }

    /**
     * Builds the pipe-separated status line: limited flag, remaining bytes or -1, limit, used,
     * expiry, expired flag, a record-found flag, then the message. With limit 2000 and 500 used,
     * not expired, user "user1" gets "1|1500|2000|500|<expireAt>|0|1|user1"; with no record the
     * line is "0|-1|0|0|0|0|" followed by "0|" or "1|" and the message.
     */
    public final String buildStatusLine(HotspotAuthenticationStore.UserRecord account, String message) {
        if (account == null) {
            return "0|-1|0|0|0|0|" + (TextUtils.isEmpty(message) ? "0|" : "1|" + message) + '\n';
        }
        boolean limited = account.hasTrafficLimit();
        long limit = limited ? account.getTrafficLimit() : 0L;
        long used = account.getUsedTraffic();
        long remaining = limited ? Math.max(0L, limit - used) : -1L;
        return (limited ? "1" : "0") + "|" + remaining + "|" + limit + "|" + used + "|" + account.getExpireAt() + "|" + (account.isExpired() ? 1 : 0) + "|1|" + message + '\n';
    }

    /**
     * Null, empty and the usual wildcard spellings count as any-local; other text goes through
     * InetAddress.getByName, and a failed lookup counts as not local.
     */
    public final boolean isAnyLocalHost(String host) {
        if (host == null) {
            return true;
        }
        String normalized = host.trim();
        if (normalized.isEmpty() || "0.0.0.0".equals(normalized) || "::".equals(normalized) || "0:0:0:0:0:0:0:0".equals(normalized)) {
            return true;
        }
        try {
            return InetAddress.getByName(normalized).isAnyLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns how many of max bytes may go now. With no limiter or an empty label all are granted,
     * so connections without a username are not paced; otherwise the limiter's grant, at least 1.
     * A max of 0 or less returns 1, and an interrupt while waiting becomes an IOException with the
     * flag restored.
     */
    public final int throttle(String str, int max) throws IOException {
        int available = max;
        if (available <= 0) {
            return 1;
        }
        HotspotRateLimiter limiter = this.listener2;
        if (limiter == null || TextUtils.isEmpty(str)) {
            return available;
        }
        try {
            return Math.max(1, limiter.acquire(str, available));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Rate limited relay interrupted", interrupted);
        }
    }

    /**
     * Hex millisecond time, a dash and the hex counter, so a counter value of 42 ends in "-2a".
     */
    public final String newConnectionId() {
        return Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(this.nextId.getAndIncrement());
    }

    /**
     * Maps a connect failure to a SOCKS5 reply code. Exception types are checked first: unknown
     * host, timeout and no route give 4, ConnectException gives 5. The message is then searched
     * case-insensitively for the usual errno texts, 3 for network unreachable, and anything else
     * is 1, general failure.
     */
    public final byte mapSocksError(IOException e) {
        if (e instanceof UnknownHostException) {
            return REPLY_HOST_UNREACHABLE;
        }
        if ((e instanceof SocketTimeoutException) || (e instanceof NoRouteToHostException)) {
            return REPLY_HOST_UNREACHABLE;
        }
        if (e instanceof ConnectException) {
            return REPLY_CONNECTION_REFUSED;
        }
        String text2 = describeThrowable(e).toLowerCase(Locale.US);
        if (text2.contains("network is unreachable") || text2.contains("enetunreach")) {
            return 3;
        }
        if (text2.contains("no route to host") || text2.contains("host is unreachable") || text2.contains("ehostunreach")) {
            return REPLY_HOST_UNREACHABLE;
        }
        if (text2.contains("connection refused") || text2.contains("econnrefused")) {
            return REPLY_CONNECTION_REFUSED;
        }
        return 1;
    }

    /**
     * Works out where the UDP client will send from. A wildcard or empty host in the request means
     * the control connection's IP with the given port, and a host that does not resolve falls back
     * the same way; a port of 0 returns null, leaving matchesPeer to match by the control
     * connection's IP.
     */
    public final InetSocketAddress resolveTargetAddress(Socket socket, Socks5Request socks5Request) {
        if (socket == null || socks5Request == null || !socks5Request.isUdpAssociate() || socks5Request.port <= 0) {
            return null;
        }
        InetAddress clientAddress = socket.getInetAddress();
        if (isAnyLocalHost(socks5Request.host)) {
            if (clientAddress == null) {
                return null;
            }
            return new InetSocketAddress(clientAddress, socks5Request.port);
        }
        try {
            return new InetSocketAddress(InetAddress.getByName(socks5Request.host), socks5Request.port);
        } catch (Exception ignored) {
            return clientAddress == null ? null : new InetSocketAddress(clientAddress, socks5Request.port);
        }
    }

    /**
     * Unlike describeError, keeps the class name, as in "ConnectException: Connection refused".
     */
    public final String describeThrowable(Throwable th) {
        if (th == null) {
            return "未知异常";
        }
        String str = th.getMessage();
        if (str == null || str.trim().isEmpty()) {
            return th.getClass().getSimpleName();
        }
        return th.getClass().getSimpleName() + ": " + str.trim();
    }

    /**
     * Reads the greeting (version, method count, methods) and picks a method. With an active
     * store, username/password wins over 0x80 and no-auth is never chosen; otherwise only no-auth
     * is accepted. A refused choice sends 0xFF, while a wrong version returns a rejection without
     * writing anything.
     */
    public final AccountControlRequest handleAuthNegotiation(InputStream inputStream, OutputStream outputStream, String str) throws IOException {
        int i = readUnsignedByte(inputStream);
        if (i != SOCKS_VERSION) {
            return AccountControlRequest.ofRejected("SOCKS5 版本不匹配");
        }
        int i2 = readUnsignedByte(inputStream);
        boolean userPassAllowed = false;
        boolean noAuthAllowed = false;
        boolean customAuthAllowed = false;
        for (int i3 = 0; i3 < i2; i3++) {
            int i4 = readUnsignedByte(inputStream);
            if (i4 == 0) {
                noAuthAllowed = true;
            }
            if (i4 == 2) {
                userPassAllowed = true;
            }
            if (i4 == 0x80) {
                customAuthAllowed = true;
            }
        }
        HotspotAuthenticationStore.StoreSnapshot authSnapshot = this.authConfig;
        if (authSnapshot != null && authSnapshot.isActive()) {
            if (userPassAllowed) {
                sendMethodSelection(outputStream, AUTH_METHOD_USER_PASS);
                return authenticateUser(inputStream, outputStream, authSnapshot, str);
            } else if (customAuthAllowed) {
                sendMethodSelection(outputStream, AUTH_REPLY_USER_PASS_REQUIRED);
                return authenticateUserPassword(inputStream, outputStream, authSnapshot, str);
            } else {
                sendMethodSelection(outputStream, (byte) 0xFF);
                return AccountControlRequest.ofRejected("客户端未提供用户名密码认证方法");
            }
        } else {
            sendMethodSelection(outputStream, !noAuthAllowed ? (byte) 0xFF : (byte) 0);
            return noAuthAllowed ? AccountControlRequest.ofAccepted("", null) : AccountControlRequest.ofRejected("客户端不支持无认证");
        }
    }

    /**
     * Resolves a UDP destination, first replacing a placeholder by its mapping and letting
     * DnsResolver.checkHost vet the host. Addresses are cached per association, a cached non-IPv4
     * entry is ignored while active is set, and once 64 hosts are cached the oldest insertion is
     * dropped before adding.
     */
    public final InetAddress resolveDestination(Socks5UdpPacket udpPacket, String str, LinkedHashMap linkedHashMap) throws UnknownHostException {
        String target = udpPacket.host;
        if (isVirtualDnsHost(target)) {
            String virtualTarget = getVirtualDnsTarget(str, target);
            if (TextUtils.isEmpty(virtualTarget)) {
                throw new UnknownHostException("SOCKS5 UDP Virtual DNS 缺少映射 " + target);
            }
            target = virtualTarget;
        }
        DnsResolver.checkHost(target, active);
        InetAddress cached = (InetAddress) linkedHashMap.get(target);
        if (cached != null && (!active || (cached instanceof Inet4Address))) {
            return cached;
        }
        InetAddress preferred = resolveIpv4Preferred(target);
        // Evict the oldest entry once the cache holds 64 hosts
        if (linkedHashMap.size() >= 64) {
            Iterator it = linkedHashMap.entrySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        linkedHashMap.put(target, preferred);
        return preferred;
    }

    /**
     * Builds a SOCKS5 UDP reply addressed in the given ATYP form: a domain is written with its
     * length byte and at most 255 bytes, while IPv6 and IPv4 must be 16 and 4 bytes or are
     * replaced by zeros. A reply for example.com:53 with a 40-byte answer is 3 + 1 + 1 + 11 + 2 +
     * 40 = 58 bytes.
     */
    public final byte[] buildUdpPacket(byte addressType, byte[] addressBytes, int port, byte[] payload, int offset, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 32);
        out.write(0x00);
        out.write(0x00);
        out.write(0x00);
        out.write(addressType & 0xFF);
        if (addressType == ADDRESS_DOMAIN) {
            int len = Math.min(addressBytes == null ? 0 : addressBytes.length, 0xFF);
            out.write(len);
            if (len > 0) {
                out.write(addressBytes, 0, len);
            }
        } else if (addressType == ADDRESS_IPV6) {
            byte[] bytes = addressBytes;
            if (bytes == null || bytes.length != 16) {
                bytes = new byte[16];
            }
            out.write(bytes);
        } else {
            byte[] bytes2 = addressBytes;
            if (bytes2 == null || bytes2.length != 4) {
                bytes2 = new byte[4];
            }
            out.write(bytes2);
        }
        out.write((port >> 8) & 0xFF);
        out.write(port & 0xFF);
        out.write(payload, offset, length);
        return out.toByteArray();
    }

    /**
     * Out-of-range values, 0 included, become 1080, so 70000 gives 1080 while 8080 stays.
     */
    public final int normalizePort(int value) {
        return (value <= 0 || value > 65535) ? DEFAULT_BIND_PORT : value;
    }

    /**
     * Picks the real target for a placeholder from the sniffed bytes: the HTTP Host with its port,
     * or the requested port when none is given, else the TLS server name. When neither gives a
     * name outside the placeholder range, the original request is kept; a found name becomes a
     * domain-type request.
     */
    public final Socks5Request resolveSniffedTarget(Socks5Request socks5Request, ConnectionHints connectionHints, long connectionId) {
        int resolvedPort = socks5Request.port;
        String resolvedHost = "";
        String source = "";
        if (connectionHints.authRequired && connectionHints.length > 0) {
            byte[] headerBytes = copyBytes(connectionHints.data, 0, connectionHints.length);
            ProxyServer.ProxyRequest proxyRequest = ProxyServer.ProxyRequest.parse(headerBytes);
            if (proxyRequest != null && !TextUtils.isEmpty(proxyRequest.host)) {
                resolvedHost = proxyRequest.host.trim();
                resolvedPort = proxyRequest.port > 0 ? proxyRequest.port : socks5Request.port;
                source = "http_host";
            }
        }
        if (TextUtils.isEmpty(resolvedHost) && !TextUtils.isEmpty(connectionHints.message)) {
            resolvedHost = connectionHints.message.trim();
            source = "tls_sni";
        }
        if (TextUtils.isEmpty(resolvedHost) || isVirtualDnsHost(resolvedHost)) {
            if (connectionHints.data.length > 0) {
                logConnection(connectionId, "SOCKS5 Virtual DNS 首包未识别真实目标，继续使用 " + socks5Request.describe());
            }
            return socks5Request;
        }
        logConnection(connectionId, "SOCKS5 Virtual DNS 目标已解析 " + socks5Request.describe() + " -> " + resolvedHost + ":" + resolvedPort + " source=" + source);
        return new Socks5Request(socks5Request.command, resolvedHost, resolvedPort, ADDRESS_DOMAIN);
    }

    /**
     * Owns the sockets of one tracked connection so they can be closed together from another
     * thread. closed is set once under the handle's lock, sockets registered after that are closed
     * at once, and closeAll does its closing after leaving the lock.
     */
    public static final class ConnectionHandle {
        public final Socket clientSocket;
        public final String label;
        public final Object lock = new Object();
        public boolean closed;
        public Socket tcpSocket;
        public DatagramSocket udpSocket;

        public ConnectionHandle(String label2, Socket clientSocket2) {
            this.label = label2;
            this.clientSocket = clientSocket2;
        }

        public void register(Socket socket) {
            synchronized (this.lock) {
                if (this.closed) {
                    closeTcpQuietly(socket);
                } else {
                    this.tcpSocket = socket;
                }
            }
        }

        public void registerUdp(DatagramSocket socket) {
            synchronized (this.lock) {
                if (this.closed) {
                    closeUdpQuietly(socket);
                } else {
                    this.udpSocket = socket;
                }
            }
        }

        public void closeAll() {
            DatagramSocket datagram;
            Socket tcp;
            synchronized (this.lock) {
                if (!this.closed) {
                    this.closed = true;
                    tcp = this.tcpSocket;
                    this.tcpSocket = null;
                    datagram = this.udpSocket;
                    this.udpSocket = null;
                } else {
                    return;
                }
            }
            closeUdpQuietly(datagram);
            closeTcpQuietly(tcp);
            // Closing the client socket makes handleClient's pending reads fail, which ends the
            // connection on that side too.
            closeTcpQuietly(this.clientSocket);
        }

        public static void closeTcpQuietly(Socket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        public static void closeUdpQuietly(DatagramSocket datagramSocket) {
            if (datagramSocket != null) {
                try {
                    datagramSocket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * One event channel to a client. Writes and close share lock and closed only goes from false
     * to true, so each subscription carries at most one event line.
     */
    public static final class AuthEventSubscription {
        public final String name;
        public final Socket socket;
        public final OutputStream output;
        public final Object lock = new Object();
        public boolean closed;

        public AuthEventSubscription(String name, Socket socket, OutputStream output) {
            // The name is trimmed to match the trimmed user keys the notify methods look up.
            this.name = name.trim();
            this.socket = socket;
            this.output = output;
        }

        public void close() {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        public boolean writeLine(String line) {
            return writeLine(line, "");
        }

        /** Writes one "event|name[|detail]" line, then closes the subscription. */
        public boolean writeLine(String line, String detail) {
            synchronized (lock) {
                if (closed) {
                    return false;
                }
                boolean written = false;
                try {
                    String json = line + "|" + name;
                    String text = (!TextUtils.isEmpty(detail) ? json + "|" + detail.trim() : json).concat("\n");
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                    written = true;
                } catch (IOException ignored) {
                }
                closed = true;
                try {
                    socket.close();
                } catch (IOException ignored2) {
                }
                return written;
            }
        }

        public boolean sendTrafficExhausted() {
            return writeLine("traffic_exhausted");
        }

        public boolean isClosed() {
            synchronized (lock) {
                return closed;
            }
        }
    }
}
