package com.galsatro.app.hotspot;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TextCleaner;
import unnamed.UserAgentClientHints;

public final class Socks5Server {
    public interface HotspotEventListener {
        boolean authorize(String clientKey, String clientHost, HotspotAuthenticationStore.UserRecord record);
        void onTraffic(String clientHost, String clientKey, long downloadDelta, long uploadDelta);
        void onAuthFailed(String clientHost, String clientKey);
        void onAuthEvent(String clientHost, String clientKey, String summary);
        void onIdentityEnd(String clientHost, String clientKey, String summary);
        void onBackupEvent(String clientHost, String clientKey, String summary);
        void onAccountControl(String clientHost, String clientKey, String summary);
        void onClose(String clientHost, String clientKey);
        void onDisconnect(String clientHost, String clientKey);
        void onAuthChange(String clientHost, String clientKey, String summary);
    }

    public interface ByteCountListener {
        void onBytes(long delta);
    }

    public volatile ServerSocket serverSocket;
    public final Object lock = new Object();
    public final Object logLock = new Object();
    public final Context context;
    public final HotspotEventListener listener;
    /**
     * Bounded to 200 entries by log(). Read it only through getLogs, which copies under logLock.
     */
    public final ArrayDeque logs = new ArrayDeque();
    public final Object lock2 = new Object();
    public final Object cacheLock = new Object();
    public final LinkedHashMap channels = new LinkedHashMap();
    public final LinkedHashMap connections = new LinkedHashMap();
    public final LinkedHashMap entryMap = new LinkedHashMap();
    public final LinkedHashMap cachedEntries = new LinkedHashMap();
    public final ExecutorService executor2 = Executors.newCachedThreadPool();

    public int connectTimeout;

    public final AtomicLong nextId = new AtomicLong(1L);
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final Set closingSockets = new HashSet();
    public volatile boolean running;
    public volatile boolean active;
    public volatile String bindAddress;
    public volatile String bindAddress2;
    /**
     * -1 whenever the server is not listening.
     */
    public volatile int activePort = -1;
    public volatile HotspotAuthenticationStore.StoreSnapshot authConfig = new HotspotAuthenticationStore.StoreSnapshot(false, new ArrayList<>());
    public volatile UserAgentClientHints authService;
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";


    public int getPort2() {
        return activePort;
    }

    /**
     * `running` is cleared before the server socket is closed, so the accept loop sees the stop.
     * wasRunning is taken first so the stop is logged only once. Connections and subscribers are
     * closed outside `lock`.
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
        closeTunnels();
        closeAllConnections();
        closeAllSubscribers();
        synchronized (lock2) {
            // Cached entries are cleared last, under their own lock2.
            cachedEntries.clear();
        }
    }

    /**
     * Null, or text that cleans down to empty, keeps the previous hint.
     */
    public final void setFingerprintHint(String value) {
        if (value == null) {
            return;
        }
        String filtered = TextCleaner.clean(value.trim());
        if (!filtered.isEmpty()) {
            fingerprintHint = filtered;
        }
    }

    public String getFingerprintHint() {
        return fingerprintHint;
    }

    public List getLogs() {
        synchronized (logLock) {
            return new ArrayList(logs);
        }
    }

    public static final String[] httpMethodPrefixes = new String[]{"GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "TRACE "};

    /**
     * Reads up to LF, drops CR, and stops at 4096 bytes. Bytes past the cap stay in the stream for
     * the next reader, and a multi-byte UTF-8 character may be cut at the cap. EOF returns
     * whatever was read, possibly "".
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

    public final void handleAccountControl(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, AccountControlRequest control, String clientHost) throws IOException {
        if (!control.isDenied()) {
            logConnection(connId, "拒绝账号控制请求：当前连接未使用账号控制认证 " + request.describe());
            // Reply code 1 is SOCKS5 general failure, with a null bound address and port 0.
            writeSocksReplyWithAddress(output, (byte) 1, null, 0);
            return;
        }
        writeSocksReplyWithAddress(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String line = readRequestLine(input);
        String response = processControlRequest(control, line, clientHost);
        output.write(response.getBytes(StandardCharsets.UTF_8));
        output.flush();
        String action = "unknown";
        // A body that is not JSON leaves action "unknown". JSON without an action field logs
        // "query".
        try { action = new JSONObject(line).optString("action", "query"); } catch (Throwable ignored) { }
        logConnection(connId, "账号控制请求已处理 username=" + control.host + " action=" + action + " status=" + control.status.name());
    }

    /**
     * A non-empty requested username, trimmed, wins over the record's name. A null user counts as
     * enabled and unlimited.
     */
    public final void putAccountJson(JSONObject target, HotspotAuthenticationStore.UserRecord user, String requestedUsername, HotspotAuthenticationStore.AuthenticationStatus status) throws JSONException {
        String username = TextUtils.isEmpty(requestedUsername)
                ? (user == null ? "" : user.username)
                : requestedUsername.trim();
        boolean enabled = user == null || user.isEnabled();
        boolean hasLimit = user != null && user.hasTrafficLimit();
        // remainingBytes is -1 when there is no limit and is clamped at 0 once usage passes the
        // limit. For example, limit 1000 and used 1200 give 0.
        long remain = hasLimit ? Math.max(0L, user.getTrafficLimit() - user.getUsedTraffic()) : -1L;
        long expireAt = user == null ? 0L : user.getExpireAt();
        int deviceLimit = user == null ? 0 : user.getDeviceLimit();
        HotspotManager manager2 = HotspotManager.peekInstance();
        // Online count is 0 when no manager instance exists or the username is empty.
        int online = manager2 == null || TextUtils.isEmpty(username) ? 0 : manager2.countDevicesByIp(username);
        target.put("username", username);
        target.put("nickname", user == null ? "" : user.nickname);
        target.put("status", statusCode(status));
        target.put("enabled", enabled);
        target.put("limited", hasLimit);
        target.put("remainingBytes", remain);
        target.put("expireAtMillis", expireAt);
        target.put("expired", user != null && user.isExpired());
        target.put("deviceLimitCount", deviceLimit);
        target.put("onlineDeviceCount", online);
    }

    /**
     * Same line rule with a 160-byte cap, and the result passes through sanitizeLogText.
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
     * Holds the connection open as an event push channel until the peer closes, the server stops
     * or the subscriber is closed. Bytes the client sends are read and discarded.
     */
    public final void handleTrafficSubscribe(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝认证流量事件订阅：当前连接未完成身份认证 " + request.describe());
            writeSocksReplyWithAddress(output, (byte) 1, null, 0);
            return;
        }
        writeSocksReplyWithAddress(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        AuthEventSubscription subscriber = new AuthEventSubscription(clientHost, socket, output);
        addChannel(subscriber);
        logConnection(connId, "认证流量事件订阅已建立 username=" + clientHost);
        try {
            // The 15 s read timeout only wakes the loop to recheck `running`. A timeout is not
            // treated as an error.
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
            // Runs on every exit path so a dead subscriber never stays registered.
            unsubscribe(subscriber);
            logConnection(connId, "认证流量事件订阅已结束 username=" + clientHost);
        }
    }

    /**
     * Drops the per-name list once it empties so `channels` does not keep stale keys.
     */
    public final void unsubscribe(AuthEventSubscription subscription) {
        subscription.close();
        synchronized (cacheLock) {
            ArrayList list = (ArrayList) channels.get(subscription.name);
            if (list != null) {
                list.remove(subscription);
                if (list.isEmpty()) {
                    channels.remove(subscription.name);
                }
            }
        }
    }

    public final void handleStatusQuery(Socket socket, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝认证流量状态查询：当前连接未完成身份认证 " + request.describe());
            writeSocksReplyWithAddress(output, (byte) 1, null, 0);
            return;
        }
        // Reads the volatile snapshot once, so a concurrent setAuthConfig cannot mix two configs
        // within one reply. The user may be null, and buildStatusLine receives that null.
        HotspotAuthenticationStore.StoreSnapshot current = authConfig;
        HotspotAuthenticationStore.UserRecord user = current == null ? null : current.findUser(clientHost);
        writeSocksReplyWithAddress(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String line = buildStatusLine(user, clientHost);
        output.write(line.getBytes(StandardCharsets.UTF_8));
        output.flush();
        logConnection(connId, "认证流量状态查询已返回 username=" + clientHost + " payload=" + line.trim());
    }

    public final void handleRedeemRequest(Socket socket, InputStream input, OutputStream output, Socks5Request request, long connId, String clientHost) throws IOException {
        if (TextUtils.isEmpty(clientHost)) {
            logConnection(connId, "拒绝兑换码请求：当前连接未完成身份认证 " + request.describe());
            writeSocksReplyWithAddress(output, (byte) 1, null, 0);
            return;
        }
        // The success reply is sent before the code is read. Any redemption failure is reported
        // only in the JSON body.
        writeSocksReplyWithAddress(output, (byte) 0, socket.getLocalAddress(), socket.getLocalPort());
        String code = readRedemptionCode(input);
        HotspotRedemptionCodeStore.RedemptionResult result = HotspotRedemptionCodeStore.redeem(context, code, clientHost);
        // Auth state is reloaded only after a successful redemption.
        if (result.isSuccess()) {
            refreshAuthState();
        }
        output.write(buildRedeemJson(result).getBytes(StandardCharsets.UTF_8));
        output.flush();
        logConnection(connId, "兑换码请求已处理 username=" + clientHost + " code=" + HotspotRedemptionCodeStore.normalizeCode(code) + " result=" + result.status.name());
    }

    /**
     * Same line rule with a 64-byte cap. The result is already normalized, so callers get the
     * stored form.
     */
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

    public final void refreshAuthState() {
        setAuthConfig(HotspotAuthenticationStore.load(context));
        HotspotManager manager = HotspotManager.peekInstance();
        if (manager != null) {
            manager.onAuthenticationChanged();
        }
    }

    public final void logConnection(long connId, String message) {
        log("#" + connId + " " + message);
    }

    /**
     * Keeps the upstream socket only if the client socket is still open and connectTimeout still
     * equals the value the caller read. Otherwise the upstream is closed here and false is
     * returned. The check and the add share `lock` so stop-side code sees a consistent set.
     */
    public final boolean registerTunnel(Socket local, Socket other, int previousTimeout) {
        synchronized (lock) {
            if (local.isClosed() || previousTimeout != connectTimeout) {
                closeSocket(other);
                return false;
            }
            closingSockets.add(other);
            return true;
        }
    }

    public final void removeConnection(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (lock) {
            connections.remove(key);
        }
    }

    /**
     * Wire layout is VER CMD RSV ATYP ADDR PORT. The reserved byte is read and ignored. Port is
     * big-endian, so bytes 0x01 0xBB give 443.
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
        // Only CONNECT needs a non-zero port. UDP ASSOCIATE may send port 0.
        if (command == 1 && port <= 0) {
            throw new Socks5Exception((byte) 1, "SOCKS5 端口无效");
        }
        // Reply code 7 is SOCKS5 "command not supported". Only CONNECT (1) and UDP ASSOCIATE (3)
        // get through.
        if (command != 1 && command != 3) {
            throw new Socks5Exception((byte) 7, "SOCKS5 命令暂不支持");
        }
        return new Socks5Request((byte) command, host, port, (byte) addressType);
    }

    /**
     * Clears read timeouts so idle tunnels are not dropped. The client-to-upstream direction runs
     * on executor2 and upstream-to-client runs on this thread. Once this thread's direction
     * returns, it waits at most 5 s for the other. On timeout it only logs; it does not close
     * either socket.
     */
    public final void relayTunnel(Socket client, Socket upstream, long connId, String clientHost, String socketHost, Socks5Request request, ProxyRequest request2) throws IOException {
        client.setSoTimeout(0);
        upstream.setSoTimeout(0);
        CountDownLatch latch = new CountDownLatch(2);
        executor2.execute(() -> pipeTcp(client, upstream, latch, connId, clientHost, socketHost, request, request2, true));
        pipeTcp(upstream, client, latch, connId, clientHost, socketHost, request, request2, false);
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
     * Bridges one UDP association through a quota-gateway channel. A background task carries
     * gateway frames back to the client, and this thread carries client packets out. Every reply
     * header uses firstRequest's address and port, whatever the frame's real source.
     */
    public final void relayUdp(ClientSession session, ConcurrentHashMap map, ConcurrentHashMap map2, Socket controlSocket, DatagramSocket udpSocket, AtomicReference targetRef, String clientHost, String clientHost2) {
        HotspotQuotaGateway.UdpChannel channel = null;
        try {
            channel = HotspotQuotaGateway.openUdpResolved(session.clientHost, session.port, active);
            map.put(session.key, channel);
            HotspotQuotaGateway.UdpChannel channel2 = channel;
            executor2.execute(() -> {
                try {
                    while (running && !udpSocket.isClosed() && !controlSocket.isClosed()) {
                        byte[] payload = channel2.readFrame();
                        InetSocketAddress target = (InetSocketAddress) targetRef.get();
                        // Frames that arrive before the client's UDP address is known are dropped,
                        // not queued.
                        if (target == null) continue;
                        byte[] response = buildUdpPacket(session.firstRequest.addressType, session.firstRequest.addressBytes, session.firstRequest.port, payload, 0, payload.length);
                        sendUdpPacket(udpSocket, new DatagramPacket(response, response.length, target), clientHost, payload.length);
                        reportTrafficStats(clientHost2, clientHost, 0L, (long) payload.length);
                    }
                } catch (IOException ignored) {
                } finally {
                    channel2.close();
                    // The two-argument remove drops the entry only while it still maps to this
                    // channel, so a newer channel stored under the same key survives.
                    map.remove(session.key, channel2);
                }
            });
            // takeCachedSocket hands over at most one pending packet and clears it. The loop
            // returns as soon as none is pending.
            while (true) {
                Socks5UdpPacket current = session.takeCachedSocket();
                if (current == null || !running || udpSocket.isClosed() || controlSocket.isClosed()) {
                    return;
                }
                reportConnectionMetric(clientHost2, current.host, "SOCKS5-UDP");
                drainBytes(clientHost == null ? "" : clientHost, current.payload.length);
                channel.writeFrame(current.payload);
                reportTrafficStats(clientHost2, clientHost, (long) current.payload.length, 0L);
            }
        } catch (IOException ignored) {
            if (channel != null) {
                map.remove(session.key, channel);
                channel.close();
            }
        } finally {
            // Removes the session only if it is still the mapped one, for the same reason as the
            // channel map.
            map2.remove(session.key, session);
        }
    }

    /** Returns the index just past the first CRLFCRLF in the buffer, or -1 if none is found. */
    public final int findHeaderEnd(byte[] data, int length) {
        if (data != null && length >= 4) {
            // For a buffer holding exactly CR LF CR LF, this matches at index 3 and returns 4.
            for (int index = 3; index < length; index++) {
                if (data[index - 3] == 13 && data[index - 2] == 10 && data[index - 1] == 13 && data[index] == 10) {
                    return index + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Binary units. 1536 gives "1.5KB", 1024 gives "1.0KB", and negative values fall into the
     * first branch as "<n>B".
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
     * Big-endian. {0x01, 0xBB} gives 443. Out-of-range input returns 0, which looks the same as a
     * real zero.
     */
    public final int readUInt16(byte[] payload, int begin) {
        if (payload == null || begin < 0 || begin + 1 >= payload.length) {
            return 0;
        }
        return ((payload[begin] & 0xFF) << 8) | (payload[begin + 1] & 0xFF);
    }

    /**
     * Turns EOF into EOFException so a truncated handshake never reads as byte value -1.
     */
    public final int readUnsignedByte(InputStream inputStream) throws IOException {
        int value = inputStream.read();
        if (value == -1) {
            throw new EOFException("Unexpected EOF");
        }
        return value & 0xFF;
    }

    /**
     * Blocks until exactly `length` bytes arrive. 0 returns an empty array, and a negative length
     * throws NegativeArraySizeException.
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
     * The already-read first chunk goes out before the rest of the source is piped. The return
     * value is the total of both. firstChunk must be non-null.
     */
    public final long relayDuplex(byte[] firstChunk, OutputStream target, ByteCountListener listener, InputStream source, String clientHost) throws IOException {
        return sendBytes(target, listener, firstChunk, 0, firstChunk.length, clientHost) + pipe(source, target, listener, clientHost);
    }

    /**
     * Messages are dropped entirely while the hotspot is not ready. SimpleDateFormat is not
     * thread-safe, hence the lock on timeFormat.
     */
    public final void log(String message) {
        if (!isHotspotReady() || message == null) return;
        String text = TextCleaner.clean(message.trim());
        if (text.isEmpty()) return;
        String value;
        synchronized (timeFormat) {
            value = timeFormat.format(new Date()) + "  " + text;
        }
        synchronized (logLock) {
            // Keeps at most 200 lines, evicting the oldest first.
            while (logs.size() >= 200) {
                logs.removeFirst();
            }
            logs.addLast(value);
        }
    }

    /**
     * Writes in pieces sized by throttle(), flushing and reporting each piece. With length 1000
     * and throttle returning 400, the pieces are 400, 400 and 200. A null stream, null buffer or
     * non-positive length writes nothing.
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
     * Returns the requested length, not bytes actually written. The length is clamped to 0 if
     * negative and is still counted when the stream was null.
     */
    public final long sendBytes(OutputStream outputStream, ByteCountListener listener, byte[] data, int offset, int length, String clientHost) throws IOException {
        writeThrottled(outputStream, data, offset, length, listener, clientHost);
        return Math.max(0L, length);
    }

    public static final class ProxyRequest {
        public final Socks5Request request;
        public final ConnectionHints frame;

        public ProxyRequest(Socks5Request request, ConnectionHints frame) {
            this.request = request;
            this.frame = frame;
        }
    }

    public static final class ConnectionHints {
        public final byte[] data;
        public final int length;
        public final boolean authRequired;
        public final boolean chunked;
        public final String message;

        /**
         * Null data and message become empty. `length` is not checked against data.length.
         */
        public ConnectionHints(byte[] data, int length, boolean authRequired, boolean chunked, String message) {
            this.data = data == null ? new byte[0] : data;
            this.length = length;
            this.authRequired = authRequired;
            this.chunked = chunked;
            this.message = message == null ? "" : message;
        }
    }

    public static final class Socks5Exception extends IOException {
        /**
         * SOCKS5 reply code to send back for this failure.
         */
        public final byte code;

        public Socks5Exception(byte code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Socks5Request {
        public final byte command;
        public final String host;
        public final int port;
        public final byte addressType;

        public Socks5Request(byte command, String host, int port, byte addressType) {
            this.command = command;
            this.host = host == null ? "" : host;
            this.port = port;
            this.addressType = addressType;
        }

        public boolean isConnect() {
            return command == 1;
        }

        public boolean isUdpAssociate() {
            return command == 3;
        }

        public String describe() {
            String prefix = isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT";
            StringBuilder builder = new StringBuilder();
            builder.append(prefix);
            builder.append(" ");
            builder.append(host);
            builder.append(":");
            builder.append(port);
            builder.append(" atyp=");
            builder.append(describeAddressType(addressType));
            if (isVirtualDnsHost(host)) {
                builder.append(" virtual_dns=true");
            }
            return builder.toString();
        }
    }

    /**
     * Holds at most one pending UDP packet. set overwrites any unread one, and take returns it and
     * clears the slot. The first request starts out pending.
     */
    public static final class ClientSession {
        public final String key;
        public final String clientHost;
        public final int port;
        public final Socks5UdpPacket firstRequest;
        public Socks5UdpPacket cachedSocket;

        public ClientSession(String key, String clientHost, int port, Socks5UdpPacket firstRequest) {
            this.key = key;
            this.clientHost = clientHost;
            this.port = port;
            this.firstRequest = firstRequest;
            this.cachedSocket = firstRequest;
        }

        /**
         * Synchronized with takeCachedSocket so the receive thread and relay thread never lose or
         * duplicate a handoff.
         */
        public synchronized void setCachedSocket(Socks5UdpPacket packet) {
            cachedSocket = packet;
        }

        public synchronized Socks5UdpPacket takeCachedSocket() {
            Socks5UdpPacket temp = cachedSocket;
            cachedSocket = null;
            return temp;
        }
    }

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

    public static final class TimedEntry {
        public final String key;
        public long lastSeen;

        public TimedEntry(String key, long lastSeen) {
            this.key = key;
            this.lastSeen = lastSeen;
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
}
