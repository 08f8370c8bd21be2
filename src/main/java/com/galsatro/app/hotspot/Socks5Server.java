package com.galsatro.app.hotspot;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.ExceptionUtils;
import unnamed.UserAgentClientHints;

/**
 * SOCKS5 服务器。
 */
public final class Socks5Server {

    public static final int[] DEFAULT_PORTS = new int[]{1080, 1086, 1090};
    public static final String[] HTTP_METHODS = {"GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "TRACE "};

    public interface HotspotEventListener {
        void onAuthChange(String host, String user, String reason);

        void onIdentityEnd(String host, String user, String reason);

        void onBackupEvent(String host, String user, String reason);

        void onTraffic(String host, String user, long readBytes, long writeBytes);

        void onDisconnect(String host, String user);

        void onClose(String host, String user);

        void onAuthFailed(String host, String user);

        boolean authorize(String username, String password, HotspotAuthenticationStore.UserRecord record);

        void onAuthEvent(String host, String user, String reason);

        void onAccountControl(String host, String user, String reason);
    }

    public static final class AuthSession {
        public final String key;
        public final long expiresAtMs;

        public AuthSession(String key, long expiresAtMs) {
            this.key = key;
            this.expiresAtMs = expiresAtMs;
        }
    }

    public static final class ProxyRequest {
        public final Socks5Request request;
        public final ConnectionHints frame;

        public ProxyRequest(Socks5Request request, ConnectionHints frame) {
            this.request = request;
            this.frame = frame;
        }
    }

    public static final class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static final class Socks5Exception extends IOException {
        public final byte requestReply;

        public Socks5Exception(byte requestReply, String message) {
            super(message);
            this.requestReply = requestReply;
        }
    }

    public static final class ClientSession {
        public final String key;
        public final String clientHost;
        public final int client;
        public final Socks5UdpPacket firstRequest;
        public Socks5UdpPacket cachedSocket;

        public ClientSession(String key, String clientHost, int client, Socks5UdpPacket firstRequest) {
            this.key = key;
            this.clientHost = clientHost;
            this.client = client;
            this.firstRequest = firstRequest;
            this.cachedSocket = firstRequest;
        }

        /**
         * The cached value starts as the first request. takeCachedSocket hands it to exactly one
         * caller and leaves null behind until it is set again.
         */
        public synchronized void setCachedSocket(Socks5UdpPacket request) {
            this.cachedSocket = request;
        }

        public synchronized Socks5UdpPacket takeCachedSocket() {
            Socks5UdpPacket cachedSocket = this.cachedSocket;
            this.cachedSocket = null;
            return cachedSocket;
        }
    }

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

        public boolean isConnect() {
            return command == 0x01;
        }

        public boolean isUdpAssociate() {
            return command == 0x03;
        }

        /**
         * Any command other than UDP ASSOCIATE, including 0x02, is labelled CONNECT.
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

    public static final class ConnectionHints {
        public final byte[] data;
        public final int length;
        public final boolean socks5Hello;
        public final boolean plainTextHint;
        public final String user;

        public ConnectionHints(byte[] data, int length, boolean socks5Hello, boolean plainTextHint, String user) {
            this.data = data == null ? new byte[0] : data;
            this.length = length;
            this.socks5Hello = socks5Hello;
            this.plainTextHint = plainTextHint;
            this.user = user == null ? "" : user;
        }
    }

    public final Context context;
    public final HotspotEventListener listener;
    public final Object lock = new Object();
    public final Object logLock = new Object();
    public final Object lock2 = new Object();
    public final Object authLock = new Object();
    public final Object cacheLock = new Object();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ExecutorService executor2 = Executors.newCachedThreadPool();
    public final ArrayDeque queue = new ArrayDeque<>();
    public final java.util.LinkedHashMap upstreamSockets = new java.util.LinkedHashMap<>();
    public final java.util.LinkedHashMap authEventSubscribers = new java.util.LinkedHashMap<>();
    public final java.util.LinkedHashMap authSessions = new java.util.LinkedHashMap<>();
    public final java.util.LinkedHashMap cachedClientSessions = new java.util.LinkedHashMap<>();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextId = new AtomicLong(1L);

    public volatile boolean running;
    public volatile boolean active;
    public volatile ServerSocket localServerSocket;
    public volatile int activePort = -1;
    public volatile String bindAddress;
    public int connectTimeout;
    public volatile String bindAddress2;
    public volatile int listenPort = 1080;
    public volatile HotspotAuthenticationStore.StoreSnapshot authConfig = new HotspotAuthenticationStore.StoreSnapshot(
            false,
            new ArrayList<>()
    );
    public volatile UserAgentClientHints authService;
    public volatile HotspotRateLimiter listener2;
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";
    public final Set activeSockets2 = new HashSet<>();
    public final Set closingUpstreams = new HashSet<>();

    public Socks5Server(Context context, HotspotEventListener listener) {
        // Keeps the application context rather than the one passed in, so the server holds no
        // shorter-lived context.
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
        // Masks to unsigned, so the byte 0xFF shows as "UNKNOWN(255)".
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
     * The report methods skip the call when the listener is absent or any argument is empty. They
     * swallow listener exceptions so a faulty listener cannot break a connection thread.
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
     * The UDP association lasts as long as the TCP control connection. This thread blocks reading
     * and discarding control input, and the relay runs on executor2 until the control side ends.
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
            // Closing the relay socket stops the relay task. Then the wait for its latch is capped
            // at 2000 ms so teardown cannot hang on it.
            closeQuietly(relaySocket);
            try {
                relayDone.await(2000L, unit);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            long duration = System.currentTimeMillis() - start;
            logConnection(connId, "SOCKS5 UDP 关联已结束 duration=" + duration + "ms");
        }
    }

    /**
     * Returns one of three answers: 1 if the first bytes start with a known method and its
     * trailing space, 0 if more bytes are needed, and -1 if it is not HTTP. Only the first 16
     * bytes are checked, upper-cased so "get " also matches. ISO-8859-1 maps each byte to exactly
     * one char.
     */
    public final int detectHttpRequest(byte[] buffer, int length) {
        if (buffer == null || length <= 0) {
            return 0;
        }
        int maxCheck = Math.min(length, 16);
        String prefix = new String(buffer, 0, maxCheck, StandardCharsets.ISO_8859_1).toUpperCase(Locale.US);
        for (String method : HTTP_METHODS) {
            if (prefix.startsWith(method)) {
                return 1;
            }
            // The prefix is still a possible start of this method, such as "PO" for "POST ", so
            // the answer waits for more data.
            if (method.startsWith(prefix)) {
                return 0;
            }
        }
        // A buffer shorter than 16 bytes that matches nothing still returns 0. -1 is only returned
        // once 16 bytes are available.
        return maxCheck < 16 ? 0 : -1;
    }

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
     * Falls back to the exception's simple class name when its message is null or blank.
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
     * Subscribers are copied and the map cleared under lock2, and closing happens outside the
     * lock. A subscriber that registers after the clear is not closed here.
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
     * Removes the user's subscriber list under lock2 and sends outside it. Subscribers are dropped
     * even if delivery fails, so each list is notified at most once. The log counts only
     * successful sends.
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
            if (item != null && item.sendQuotaExhausted()) {
                delivered++;
            }
        }
        log("认证流量耗尽通知已推送 username=" + normalizedUser + " subscribers=" + delivered);
    }

    /**
     * Folds CR, LF and whitespace runs into single spaces and caps the result at 160 characters,
     * so one log entry stays on one line.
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

    public void clearDiagnostics() {
        clearQueue();
        fingerprintHint = "暂无 HTTP 指纹复用记录";
        log("SOCKS5 诊断日志已清空");
    }

    /**
     * Same removal pattern as notifyQuotaExhausted, except that it writes the line
     * "user_disabled".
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

    /**
     * Lower-cases and drops one trailing dot, so "Example.COM." becomes "example.com". Blank
     * input, anything with a space or '/', and dotted-quad IPv4 literals give "".
     */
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
     * Method-selection reply: version 5 followed by the chosen method byte.
     */
    public final void sendMethodSelection(OutputStream output, byte method) throws IOException {
        output.write(new byte[]{5, method});
        output.flush();
    }

    /**
     * Takes and clears the handles under lock, then closes them outside it. An empty map returns
     * without closing anything.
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
     * Writes the reply VER=5, REP, RSV=0, ATYP, BND.ADDR, BND.PORT. An IPv4 address gives a
     * 10-byte reply and an IPv6 address a 22-byte one. A null or other-length address is sent as
     * IPv4 0.0.0.0. Write failures are swallowed, so the caller is never told.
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
     * Zero and negative counts are not forwarded.
     */
    public final void notifyByteCount(ByteCountListener listener, long count) {
        if (listener == null || count <= 0L) {
            return;
        }
        listener.onBytes(count);
    }

    /**
     * When chunkSize is positive, drainBytes runs before the packet is sent. A null token is
     * passed as "".
     */
    public final void sendUdpPacket(DatagramSocket relaySocket, DatagramPacket packet, String authToken, int chunkSize) throws IOException {
        if (chunkSize > 0) {
            drainBytes(authToken == null ? "" : authToken, chunkSize);
        }
        relaySocket.send(packet);
    }

    public final void closeSocket(Socket socket) {
        SocketHelper.closeQuietly(socket);
    }

    /**
     * Unlike the other report methods, this one accepts an empty user and a null reason. Only a
     * null user or an empty host is skipped.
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
     * Reply for the username/password sub-negotiation. Its version byte is 1, not 5.
     */
    public final void sendAuthStatus(OutputStream output, byte status) throws IOException {
        output.write(new byte[]{1, status});
        output.flush();
    }

    /**
     * Tries each resolved target in order, at most twice per target. A second attempt happens only
     * when the failure is "network unreachable", after a 200 ms pause. Any other failure moves on
     * to the next target. Each connect waits at most 10000 ms. If every target fails, the last
     * error is thrown. If there were no targets at all, ExceptionUtils.fail is called instead.
     */
    public final Socket connectUpstream(Socks5Request request, long connId) {
        try {
            // When SocketHelper reports active, the connection is delegated to it, with no target
            // resolution and no retry here.
            if (SocketHelper.isActive()) {
                return SocketHelper.connect(request.host, request.port, running);
            }
            List targets = resolveTargets(request);
            if (targets.size() > 1) {
                logConnection(connId, "SOCKS5 上游解析候选 " + request.describe() + " targets=" + formatTargets(targets));
            }
            IOException lastError = null;
            for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) {
                InetSocketAddress target = (InetSocketAddress) targets.get(targetIndex);
                int attempt = 1;
                while (attempt <= 2) {
                    Socket socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    try {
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
                        closeSocket(socket);
                        if (attempt < 2 && isNetworkUnreachable(lastError)) {
                            logConnection(connId, "SOCKS5 上游网络不可达，准备重试 "
                                    + request.describe() + " resolved=" + formatAddress(target) + " targetAttempt="
                                    + (targetIndex + 1) + "/" + targets.size() + " connectAttempt=" + attempt
                                    + "/2 delay=200ms，原因：" + formatError(lastError));
                            try {
                                Thread.sleep(200L);
                                attempt++;
                                continue;
                            } catch (InterruptedException interrupted) {
                                // The interrupt flag is restored, and the last connect error is
                                // attached as suppressed so its cause is kept.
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
                                    + nextTarget + "/" + targets.size() + "，原因：" + formatError(lastError));
                        }
                    }
                    // Reached after a success or after a failure that was not retried. It leaves
                    // the attempt loop, so the for loop moves on to the next target.
                    break;
                }
            }
            if (lastError != null) {
                throw lastError;
            }
            ExceptionUtils.fail("SOCKS5 上游连接失败");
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
     * A null snapshot is replaced by a disabled, empty one, so authConfig is never null.
     */
    public void setAuthConfig(HotspotAuthenticationStore.StoreSnapshot authConfig) {
        if (authConfig == null) {
            this.authConfig = new HotspotAuthenticationStore.StoreSnapshot(false, new ArrayList<>());
            return;
        }
        this.authConfig = authConfig;
    }

    /**
     * A session matches only when both the id and the value agree after trimming. A match removes
     * it, so each session can be used once. Expired entries are purged before the lookup, under
     * the same lock.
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
     * Throws when offset and length fall outside source. Otherwise the result is always exactly
     * length bytes.
     */
    public final byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] dest = new byte[length];
        System.arraycopy(source, offset, dest, 0, length);
        return dest;
    }

    /**
     * Skipped when both counts are zero or below. A negative count next to a positive one is sent
     * as 0.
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

    /**
     * Trims the address but keeps null as null.
     */
    public void setBindAddress(String address) {
        bindAddress = address == null ? null : address.trim();
    }

    /**
     * Binds to the given address first. If that fails, or no address is given, it binds to all
     * addresses on the same port and records the fallback reason in bindAddress2. If the wildcard
     * bind also fails, the first, address-specific error is thrown in preference to the second.
     */
    public final ServerSocket openServerSocket(int port, InetAddress address) {
        try {
            IOException bindError;
            if (address != null) {
                try {
                    ServerSocket socket = new ServerSocket();
                    // Reuse-address must be set before bind to take effect.
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(address, port));
                    return socket;
                } catch (IOException e) {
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
}
