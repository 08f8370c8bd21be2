package com.galsatro.app.hotspot;
import android.text.TextUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import unnamed.DnsResolver;
import unnamed.ExceptionUtils;
import unnamed.LogText;

/**
 * SOCKS5 server: acceptLoop hands each client socket to the cached pool. In the code here,
 * connectionLock guards userSessions and activeSockets, and metricsLock guards snapshots.
 */
public final class Socks5Server {

    public final Object connectionLock = new Object();
    public final Object metricsLock = new Object();
    public final ExecutorService executor2 = Executors.newCachedThreadPool();
    public final ArrayDeque queue = new ArrayDeque<>();

    public final LinkedHashMap<String, ConnectionHandle> userSessions = new LinkedHashMap<>();
    public final LinkedHashMap snapshots = new LinkedHashMap<>();
    public final LinkedHashMap channels = new LinkedHashMap<>();
    public final SimpleDateFormat timeFormat =
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextId = new AtomicLong(1L);
    public volatile HotspotRateLimiter listener2;
    public volatile ServerSocket serverSocket;
    public volatile boolean running;
    public volatile boolean active;
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";
    public final Set<Socket> activeSockets = new HashSet<>();
    public interface HotspotEventListener {
        boolean authorize(String clientIp, String ssid, HotspotAuthenticationStore.Credential credential);
        void onAuthChange(String clientIp, String ssid, String username);
        void onIdentityEnd(String clientIp, String ssid, String deviceName);
        void onAuthEvent(String clientIp, String ssid, String fingerprintSummary);
        void onTraffic(String clientIp, String ssid, long upBytes, long downBytes);
        void onBackupEvent(String clientIp, String ssid, String selectedDomain);
        void onAuthFailed(String clientIp, String ssid);
        void onDisconnect(String clientIp, String ssid);
        void onClose(String clientIp, String ssid);
        void onAccountControl(String clientIp, String ssid, String username);
    }

    /**
     * The command byte follows SOCKS5: 0x01 is CONNECT, 0x03 is UDP ASSOCIATE.
     */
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
            return command == 0x01;
        }

        public boolean isUdpAssociate() {
            return command == 0x03;
        }

        public String describe() {
            // Every command other than 0x03, including 0x02, is labelled CONNECT.
            String label = isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT";
            StringBuilder description = new StringBuilder();
            description.append(label)
                .append(" ")
                .append(host)
                .append(":")
                .append(port)
                .append(" atyp=")
                .append(describeAddressType(addressType));
            if (isVirtualDnsHost(host)) {
                description.append(" virtual_dns=true");
            }
            return description.toString();
        }
    }

    public static final class Socks5Exception extends IOException {

        public final byte code;

        public Socks5Exception(byte code, String message) {
            super(message);
            this.code = code;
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

    public static final class TimedEntry {

        public final String username;
        public long password;

        public TimedEntry(String username, long password) {
            this.username = username;
            this.password = password;
        }

    }

    /**
     * Null fields become empty values, so readers never need null checks.
     */
    public static final class Socks5UdpPacket {

        public final byte addressType;
        public final String host;
        public final byte[] addressBytes;
        public final int port;
        public final byte[] payload;

        public Socks5UdpPacket(
            byte addressType,
            String host,
            byte[] addressBytes,
            int port,
            byte[] payload
        ) {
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
     * Pending UDP destination while its relay starts. initialPacket stays fixed, and cachedPacket
     * holds the newest packet waiting to be sent. The accessors are synchronized because the
     * receive thread and the relay thread both use it.
     */
    public static final class ClientSession {

        public final String key;
        public final String ssid;
        public final int destinationPort;
        public final Socks5UdpPacket initialPacket;
        public Socks5UdpPacket cachedPacket;

        public ClientSession(
            String key,
            String ssid,
            int destinationPort,
            Socks5UdpPacket initialPacket
        ) {
            this.key = key;
            this.ssid = ssid;
            this.destinationPort = destinationPort;
            this.initialPacket = initialPacket;
            cachedPacket = initialPacket;
        }

        public synchronized void setCachedPacket(Socks5UdpPacket packet) {
            cachedPacket = packet;
        }

        /**
         * Takes and clears the packet, so each cached packet is handed out at most once. Further
         * calls return null until a new one is set.
         */
        public synchronized Socks5UdpPacket copyCachedPacket() {
            Socks5UdpPacket packet = cachedPacket;
            cachedPacket = null;
            return packet;
        }
    }

    public interface ByteCountListener {
        void onBytes(long byteCount);
    }

    public static final class ConnectionHints {
        public final byte[] clientHelloPrefix;
        public final int clientPort;
        public final boolean forwardedFor;
        public final boolean tunnelUpgradeRequested;
        public final String domain;

        public ConnectionHints(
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

    public static final class AuthReply {
        public final boolean authenticated;
        public final boolean authRequired;
        public final String account;

        public AuthReply(boolean authenticated, boolean authRequired, String account) {
            this.authenticated = authenticated;
            this.authRequired = authRequired;
            this.account = account == null ? "" : account;
        }

        public static AuthReply accepted(String username) {
            return new AuthReply(true, true, username);
        }

        /**
         * ofFlag(true) gives authenticated=true and authRequired=false.
         */
        public static AuthReply ofFlag(boolean authRequired) {
            return new AuthReply(authRequired, false, "");
        }

        public static AuthReply denied() {
            return new AuthReply(false, true, "");
        }
    }

    /**
     * Empty IP or ssid, or a null socket, is ignored. A later call for the same IP replaces the
     * earlier handle, and the ssid is stored trimmed.
     */
    public final void addClient(String clientIp, String ssid, Socket socket) {
        if (!TextUtils.isEmpty(clientIp) && !TextUtils.isEmpty(ssid) && socket != null) {
            synchronized (connectionLock) {
                userSessions.put(clientIp, new ConnectionHandle(ssid.trim(), socket));
            }
        }
    }

    /**
     * Replies success before reading the name line. An empty client IP gets reply 0x01 instead.
     * The registration made after a non-empty name is always paired with the call in finally, even
     * when reading fails.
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
            writeSocksReplyWithAddress(output, (byte) 0x01, null, 0);
            return;
        }
        writeSocksReplyWithAddress(output, (byte) 0x00, client.getLocalAddress(), client.getLocalPort());
        String deviceName = readUsernameLine(input);
        // Returning here skips the finally below, which matches nothing having been registered.
        if (TextUtils.isEmpty(deviceName)) {
            logConnection(connectionId, "忽略空设备名上报 clientIp=" + clientIp);
            return;
        }
        String internalId = "identity:" + connectionId;
        reportSessionFailure(internalId, clientIp, deviceName);
        logConnection(connectionId, "客户端设备名已上报 clientIp=" + clientIp + " name=" + deviceName);
        try {
            // The 15 s timeout lets the loop re-check running while an idle client holds the
            // connection open.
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
     * Snapshots are grouped per key in first-seen key order; the list is created on first use.
     */
    public final void addSnapshot(Snapshot snapshot) {
        synchronized (metricsLock) {
            ArrayList list = (ArrayList) snapshots.get(snapshot.key);
            if (list == null) {
                list = new ArrayList<>();
                snapshots.put(snapshot.key, list);
            }
            list.add(snapshot);
        }
    }

    /**
     * DNS over TCP framing: every message has a 2-byte big-endian length prefix, e.g. 0x01 0x2C
     * means 300 bytes. End of stream at a message boundary ends the relay normally. The reply
     * reports bound port 0. Traffic is reported once per query.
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
        writeSocksReplyWithAddress(output, (byte) 0x00, client.getLocalAddress(), 0);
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
            int length = ((first & 0xFF) << 8) | readUnsignedByte(input);
            // Two unsigned bytes give 0 to 65535, so only a zero length is rejected here.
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
     * asks the limiter for up to 8192 bytes.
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
            int allowedBytes = throttle(internalId, 8192);
            // At least 1 byte is requested, because a zero-length read returns 0 at once and the
            // loop would spin without progress.
            int read = input.read(buffer, 0, Math.max(1, allowedBytes));
            if (read == -1) {
                return totalBytes;
            }
            writeThrottled(output, buffer, 0, read, byteCountListener, internalId);
            totalBytes += read;
        }
    }

    /**
     * Reads one line after the success reply. An unparsable line is only logged; nothing more is
     * written to the client.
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
            writeSocksReplyWithAddress(output, (byte) 0x01, null, 0);
            return;
        }
        writeSocksReplyWithAddress(output, (byte) 0x00, client.getLocalAddress(), client.getLocalPort());
        String payload = readHeaderLine(input);
        Credentials credentials = parseCredentials(payload);
        if (credentials == null) {
            logConnection(connectionId, "忽略无效 Virtual DNS 映射上报 clientIp=" + clientIp + " payload=" + LogText.summarize(payload));
            return;
        }
        recordEntry(clientIp, credentials.username, credentials.password);
        logConnection(connectionId, "已接收 Virtual DNS 映射 clientIp=" + clientIp + " " + credentials.username + " -> " + credentials.password);
    }

    /**
     * Order: local answer, then UDP upstream. A response with the flag that the log reports as
     * truncated is re-asked over TCP. A UDP error also falls back to TCP. If TCP fails too, its
     * exception is thrown with the UDP error attached as suppressed.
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
            logConnection(connectionId, "DNS relay UDP 返回截断，改用 TCP " + diagnosticLabel + " upstream=" + formatEndpoint(upstream.getAddress(), upstream.getPort()));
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
     * The server socket is read once per pass. After accept, running and socket identity are
     * re-checked under the lock, so a connection accepted across a stop or restart is closed
     * rather than tracked. Any accept error ends the loop, and errors after running is cleared are
     * not logged.
     */
    public final void acceptLoop() {
        while (running) {
            try {
                ServerSocket currentServerSocket = serverSocket;
                if (currentServerSocket == null) {
                    return;
                }
                Socket client = currentServerSocket.accept();
                synchronized (connectionLock) {
                    if (!running || serverSocket != currentServerSocket) {
                        closeSocket(client);
                        continue;
                    }
                    activeSockets.add(client);
                }
                log("收到 SOCKS5 客户端连接 " + describeSocket(client));
                Socket acceptedClient = client;
                executor2.execute(() -> {
                    try {
                        handleClient(acceptedClient);
                    } finally {
                        synchronized (connectionLock) {
                            this.activeSockets.remove(acceptedClient);
                        }
                    }
                });
            } catch (IOException acceptError) {
                if (running) {
                    log("SOCKS5 接收连接失败：" + describeError(acceptError));
                }
                return;
            }
        }
    }

    // Reads the server_name extension from a TLS ClientHello.
    public final AuthReply parseSni(byte[] data, int length) {
        // Byte offsets used below: 0 is the record type (0x16, handshake), 1 the major version
        // (0x03), 3-4 the record length, 5 the handshake type (0x01, ClientHello), 6-8 the 24-bit
        // handshake length, and 43 the session id length after the 2-byte version and 32-byte
        // random. Null or empty data gives ofFlag(false). A prefix that is still too short gives
        // ofFlag(true). A non-handshake record gives denied(). A ClientHello without server_name
        // gives accepted("").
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
            int recordLength = readUInt16(data, 3);
            // The 5-byte record header is not counted in the length, so a record length of 0x0200
            // (512) ends at offset 517.
            int recordEnd = recordLength + 5;
            if (recordLength <= 0) {
                return AuthReply.accepted("");
            }
            if (length < recordEnd) {
                return AuthReply.ofFlag(true);
            }
            if ((data[5] & 0xFF) != 0x01) {
                return AuthReply.accepted("");
            }
            if (9 > recordEnd) {
                return AuthReply.accepted("");
            }
            // The search is clipped to both the record and the handshake length, so a ClientHello
            // spanning several records is only searched inside the first one.
            int end = Math.min(recordEnd,
                9 + (((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 8) | (data[8] & 0xFF)));
            if (43 > end) {
                return AuthReply.accepted("");
            }
            // Byte 43 (session id length) must be inside the bound before it is read.
            if (44 > end) {
                return AuthReply.accepted("");
            }
            int sessionIdLength = data[43] & 0xFF;
            int cipherSuitesOffset = sessionIdLength + 44;
            // The +46 also covers the 2-byte cipher suite length. A 32-byte session id puts it at
            // 76-77, so end must be at least 78.
            if (sessionIdLength + 46 > end) {
                return AuthReply.accepted("");
            }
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
            // Each extension is a 2-byte type, a 2-byte length, then the value. Both header fields
            // are bounds-checked before reading, and the loop stops at type 0 (server_name).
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
            // valueOffset and valueLength cover only the body of the server_name extension.
            return AuthReply.accepted(parseDnsAnswer(data, valueOffset, valueLength));
        }
        return AuthReply.ofFlag(false);
    }

    /**
     * One thread reads every datagram from the client-facing socket. The first packet for a
     * destination starts relayUdpSession on the pool. Packets arriving before that channel is in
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
        ConcurrentHashMap<String, UdpForwarder.Channel> sessions = new ConcurrentHashMap<>();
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

                // Datagrams from other senders are dropped. The accepted sender becomes the reply
                // address, so a client whose source port changes keeps receiving replies.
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
                // ATYP 4 is IPv6 in SOCKS5; such datagrams are dropped while active is set.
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

                // Port 53 always goes to the fixed resolver whatever host was requested. The
                // session key keeps both the requested host and the real destination.
                String destinationHost = parsedPacket.port == 53 ? "114.114.114.114" : parsedPacket.host;
                if (isBenchmarkAddress(destinationHost)) {
                    destinationHost = getVirtualDnsTarget(initialClientIp, destinationHost);
                    // A benchmark address with no mapped target is dropped rather than sent as is.
                    if (TextUtils.isEmpty(destinationHost)) {
                        continue;
                    }
                }

                String sessionKey = parsedPacket.addressType + ":" + parsedPacket.host + ":"
                    + parsedPacket.port + ":" + destinationHost;
                UdpForwarder.Channel session = sessions.get(sessionKey);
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
                            // putIfAbsent ensures only one relay thread starts per key. If another
                            // entry is already there, this packet falls through and becomes its
                            // pending packet.
                            existing = initialBytes.putIfAbsent(sessionKey, newSession);
                            if (existing == null) {
                                executor2.execute(() -> relayUdpSession(
                                    newSession,
                                    sessions,
                                    initialBytes,
                                    client,
                                    upstream,
                                    connectionId,
                                    internalId,
                                    initialClientIp
                                ));
                                // The first packet travels inside the ClientSession, so it is not
                                // cached a second time.
                                continue;
                            }
                        }
                        existing.setCachedPacket(parsedPacket);
                    } else {
                        reportConnectionMetric(initialClientIp, parsedPacket.host, "SOCKS5-UDP");
                        // Bytes are charged to the limiter before sending; a null id is charged
                        // under "".
                        drainBytes(internalId == null ? "" : internalId, parsedPacket.payload.length);
                        session.send(parsedPacket.payload);
                        reportTrafficStats(initialClientIp, internalId, parsedPacket.payload.length, 0L);
                    }
                } catch (IOException sendFailure) {
                    if (session != null) {
                        // The two-argument remove leaves a channel that was replaced meanwhile
                        // untouched. The next packet for the key then starts a fresh relay.
                        sessions.remove(sessionKey, session);
                        session.close();
                    }
                }
            }
        } catch (IOException relayFailure) {
            // A failed reply to the client ends the relay.
        } finally {
            for (UdpForwarder.Channel session : sessions.values()) {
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
     * Matches only a CONNECT to this exact host and port; a null request gives false.
     */
    public final boolean isAuthAccountRequest(Socks5Request request) {
        return request != null
            && request.isConnect()
            && request.port == 61995
            && TextUtils.equals("pxwifi-auth-account.local", request.host);
    }
}
