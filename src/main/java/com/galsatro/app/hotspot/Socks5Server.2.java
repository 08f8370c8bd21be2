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
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.UserAgentClientHints;
import unnamed.HotspotDiagnostics;
import unnamed.ExceptionUtils;

public final class Socks5Server {

    public volatile boolean active;
    public int authEpoch;
    public volatile boolean running;
    public volatile ServerSocket serverSocket;
    public volatile String startupMessage;
    public volatile UserAgentClientHints authService;
    public final Object lock = new Object();
    public final Object subscriberLock = new Object();
    public final Object backupOfferLock = new Object();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayDeque logLines = new ArrayDeque<>();
    public final LinkedHashMap authenticatedSessions = new LinkedHashMap<>();
    public final LinkedHashMap backupSubscribers = new LinkedHashMap<>();
    public final LinkedHashMap backupOffers = new LinkedHashMap<>();
    public final LinkedHashMap virtualDnsMappings = new LinkedHashMap<>();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextConnectionId = new AtomicLong(1L);
    /**
     * Stays -1 until start binds a socket.
     */
    public volatile int boundPort = -1;
    public volatile int listenPort = 1080;
    public volatile HotspotAuthenticationStore.StoreSnapshot authConfig = new HotspotAuthenticationStore.StoreSnapshot(false, new ArrayList<>());
    public final Set clientSockets = new HashSet<>();
    public final Set remoteSockets = new HashSet<>();
    public final Context context;
    public final Listener listener;

    public static final class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static final class AuthReply {
        public final boolean success;
        public final boolean closeConnection;
        public final String message;

        public AuthReply(boolean success, boolean closeConnection, String message) {
            this.success = success;
            this.closeConnection = closeConnection;
            this.message = message == null ? "" : message;
        }

        /**
         * ofFlag never asks to close the connection. denied and accepted both do.
         */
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

    public static final class AuthSession {
        public final String key;
        public long expiresAt;

        public AuthSession(String key, long expiresAt) {
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    // Walks a server-name list (1-byte type, 2-byte length, name) and returns the first host name entry.
    public final String parseDnsAnswer(byte[] data, int offset, int responseLength) {
        // The 5-byte floor covers the 2-byte list length plus one 3-byte entry header (type and
        // name length).
        if (data == null || offset < 0 || responseLength < 5) {
            return "";
        }
        int end = responseLength + offset;
        if (end > data.length) {
            return "";
        }
        int cursor = offset + 2;
        // The scan stops at whichever comes first, the declared list end or the response end. A
        // list claiming 30 bytes at offset 0 of a 20-byte response gives limit = min(20, 32) = 20,
        // so nothing is read past the data.
        int limit = Math.min(end, readUInt16(data, offset) + cursor);
        int nameOffset;
        int nameType;
        int nameLength;
        do {
            // Each entry needs its 3-byte header inside the limit before its type and length are
            // read.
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
        // ISO-8859-1 maps each byte to exactly one char, so the string length equals nameLength.
        return normalizeHost(new String(data, nameOffset, nameLength, StandardCharsets.ISO_8859_1).trim());
    }

    public void setEnabled(boolean enabled) {
        boolean changed;
        synchronized (lock) {
            // Returning early when nothing changes keeps authEpoch from advancing on repeated
            // calls.
            changed = active != enabled;
            if (!changed) {
                return;
            }
            active = enabled;
            // authEpoch is not volatile and is only changed while holding lock.
            authEpoch++;
        }
        // This runs after lock is released. closePendingSockets takes the lock only to snapshot
        // and clear the sets, and closes the sockets outside it.
        closePendingSockets();
    }

    public final Socks5UdpPacket parseUdpPacket(byte[] data, int offset, int length) throws UnknownHostException {
        // Comparing offset against data.length - length avoids the int overflow that offset +
        // length could hit.
        if (data == null || offset < 0 || length < 4 || offset > data.length - length) {
            return null;
        }
        int end = offset + length;
        // The header is RSV (2 zero bytes), FRAG (1 byte) and ATYP (1 byte), so the address starts
        // at offset + 4.
        if (data[offset] != 0 || data[offset + 1] != 0) {
            ExceptionUtils.report("SOCKS5 UDP 保留字段无效");
            return null;
        }
        if ((data[offset + 2] & 0xFF) != 0) {
            ExceptionUtils.report("SOCKS5 UDP 分片暂不支持");
            return null;
        }
        int cursor = offset + 3;
        byte addressType = (byte) (data[cursor] & 0xFF);
        cursor++;
        String host;
        byte[] rawAddress;
        if (addressType == 1) {
            // 6 = 4 IPv4 bytes + 2 port bytes.
            if (end - cursor < 6) {
                ExceptionUtils.report("SOCKS5 UDP IPv4 请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, 4);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            cursor += 4;
        } else if (addressType == 3) {
            if (end - cursor < 1) {
                ExceptionUtils.report("SOCKS5 UDP 域名请求长度不足");
                return null;
            }
            int domainLength = data[cursor] & 0xFF;
            cursor++;
            // A zero-length domain is rejected, and the domain bytes plus the 2 port bytes must
            // fit before end.
            if (domainLength == 0 || end - cursor < domainLength + 2) {
                ExceptionUtils.report("SOCKS5 UDP 域名请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, domainLength);
            host = new String(rawAddress, StandardCharsets.ISO_8859_1).trim();
            cursor += domainLength;
        } else if (addressType == 4) {
            // 18 = 16 IPv6 bytes + 2 port bytes.
            if (end - cursor < 18) {
                ExceptionUtils.report("SOCKS5 UDP IPv6 请求长度不足");
                return null;
            }
            rawAddress = copyBytes(data, cursor, 16);
            host = InetAddress.getByAddress(rawAddress).getHostAddress();
            cursor += 16;
        } else {
            ExceptionUtils.report("SOCKS5 UDP 地址类型暂不支持");
            return null;
        }
        if (cursor + 2 > end) {
            ExceptionUtils.report("SOCKS5 UDP 请求长度不足");
            return null;
        }
        int port = ((data[cursor] & 0xFF) << 8) | (data[cursor + 1] & 0xFF);
        int payloadOffset = cursor + 2;
        int payloadLength = end - payloadOffset;
        // Port 0 is rejected. An empty payload is still accepted.
        if (port <= 0) {
            ExceptionUtils.report("SOCKS5 UDP 端口无效");
            return null;
        }
        if (payloadLength < 0) {
            ExceptionUtils.report("SOCKS5 UDP 负载长度无效");
            return null;
        }
        return new Socks5UdpPacket(addressType, host, rawAddress, port, copyBytes(data, payloadOffset, payloadLength));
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
        // The limit of 2 splits on the first '|' only, so the password may itself contain '|'.
        String[] parts = bindAddress.split("\\|", 2);
        if (parts.length < 2) {
            return null;
        }
        String username = parts[0] == null ? "" : parts[0].trim();
        String password = parts[1] == null ? "" : parts[1].trim();
        // The trimmed username must pass isBenchmarkAddress, and the password must be non-empty
        // and must not pass it.
        if (!isBenchmarkAddress(username) || TextUtils.isEmpty(password) || isBenchmarkAddress(password)) {
            return null;
        }
        return new Credentials(username, password);
    }

    public void setProvider(UserAgentClientHints provider) {
        // An invalid provider is stored as null rather than kept.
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
        // Only CONNECT requests whose host passes isBenchmarkAddress are rewritten. Every other
        // request gets null.
        if (!request.isConnect() || !isBenchmarkAddress(request.host)) {
            return null;
        }
        String virtualTarget = getVirtualDnsTarget(authSessionKey, request.host);
        if (!TextUtils.isEmpty(virtualTarget)) {
            String hostValue = virtualTarget.trim();
            if (!hostValue.isEmpty() && !isBenchmarkAddress(hostValue)) {
                logConnection(requestStartedAt, "SOCKS5 Virtual DNS 目标已解析 " + request.describe()
                        + " -> " + hostValue + ":" + request.port + " source=client_report");
                // A client-reported target is sent on as a domain request (ATYP 3). No payload has
                // been read, so frame is null.
                return new ProxyRequest(new Socks5Request(request.command, hostValue, request.port, (byte) 3), null);
            }
        }

        // If getSoTimeout fails, 0 is restored afterwards, which means no read timeout.
        int originalTimeout = 0;
        try {
            originalTimeout = socket.getSoTimeout();
        } catch (SocketException ignored) {
        }
        try {
            // Sniffing waits at most 1.5 s per read. The finally block puts the caller's timeout
            // back even when reading throws.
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

    public interface ByteCountListener {
        void onBytes(long bytes);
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

        public ConnectionHints(byte[] data, int length, boolean authRequired, boolean chunked, String message) {
            this.data = data == null ? new byte[0] : data;
            this.length = length;
            this.authRequired = authRequired;
            this.chunked = chunked;
            this.message = message == null ? "" : message;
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

        /**
         * In SOCKS5, command 1 is CONNECT and 3 is UDP ASSOCIATE. describe labels every command
         * other than 3 as CONNECT.
         */
        public boolean isConnect() {
            return command == 1;
        }

        public boolean isUdpAssociate() {
            return command == 3;
        }

        public String describe() {
            String commandText = isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT";
            StringBuilder sb = new StringBuilder();
            sb.append(commandText)
                    .append(" ").append(host).append(":").append(port)
                    .append(" atyp=").append(describeAddressType(addressType));
            if (isVirtualDnsHost(host)) {
                sb.append(" virtual_dns=true");
            }
            return sb.toString();
        }
    }

    public static final class Socks5Exception extends IOException {
        public final byte code;

        public Socks5Exception(byte code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class BackupOffer {
        public final String requestId;
        public final long createdAt;

        public BackupOffer(String requestId, long createdAt) {
            this.requestId = requestId;
            this.createdAt = createdAt;
        }
    }

    public final boolean isDiagnosticsReady() {
        return HotspotDiagnostics.isReady(context);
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

    public final void pruneVirtualDnsMappings(long now) {
        Iterator iterator = virtualDnsMappings.entrySet().iterator();
        while (iterator.hasNext()) {
            LinkedHashMap mappings = (LinkedHashMap) ((Map.Entry) iterator.next()).getValue();
            if (mappings == null || mappings.isEmpty()) {
                iterator.remove();
                continue;
            }
            Iterator entries = mappings.entrySet().iterator();
            while (entries.hasNext()) {
                AuthSession session = (AuthSession) ((Map.Entry) entries.next()).getValue();
                // Entries are kept for a 10-minute grace (600000 ms) after expiresAt. Removal goes
                // through the iterators so the maps can be edited while they are walked.
                if (session == null || now - session.expiresAt > 600000L) {
                    entries.remove();
                }
            }
            // An outer entry is dropped once its inner map has been emptied.
            if (mappings.isEmpty()) {
                iterator.remove();
            }
        }
    }

    public final boolean isNetworkUnreachable(IOException e) {
        // SOCKS5 reply code 3 means network unreachable.
        return toReplyCode(e) == 3;
    }

    public final String formatBindAddress(InetAddress address, int port) {
        if (address == null) {
            // A null address is shown as the IPv4 wildcard.
            return "0.0.0.0:" + port;
        }
        return address.getHostAddress() + ":" + port;
    }

    public final void pruneBackupOffers(long now) {
        Iterator iterator = backupOffers.entrySet().iterator();
        while (iterator.hasNext()) {
            BackupOffer offer = (BackupOffer) ((Map.Entry) iterator.next()).getValue();
            // Offers expire 10 minutes after createdAt. A null offer is removed too.
            if (offer == null || now - offer.createdAt > 600000L) {
                iterator.remove();
            }
        }
    }

    public final void shutdownOutputQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    public void closePendingSockets() {
        ArrayList sockets;
        // The sets are copied and cleared under lock, so sockets registered after this point are
        // not closed by this call.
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

    public final byte[] queryDnsOverTcp(InetSocketAddress address, byte[] query) throws IOException {
        boolean relayEnabled = UpstreamRelay.isEnabled();
        Socket socket;
        // A relayed socket comes from openTcp and is not connected here. Only a direct socket gets
        // connect with the 3 s timeout.
        if (relayEnabled) {
            socket = UpstreamRelay.openTcp(address.getHostString(), address.getPort());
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
            // DNS over TCP prefixes each message with a 2-byte big-endian length. A 300-byte query
            // writes 0x01, 0x2C.
            output.write(query.length >> 8 & 0xFF);
            output.write(query.length & 0xFF);
            output.write(query);
            output.flush();
            InputStream input = socket.getInputStream();
            int responseLength = readByte(input) << 8 | readByte(input);
            // A zero-length response is rejected. The socket is closed in finally on every path.
            if (responseLength <= 0) {
                throw new IOException("DNS over TCP 响应长度无效");
            }
            return readBytes(input, responseLength);
        } finally {
            closeSocket(socket);
        }
    }

    public final ConnectionHints readClientData(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        AuthReply inspection = AuthReply.ofFlag(false);
        int protocol = 0;
        // The size cap is checked before each read, so the buffer can end up to 2047 bytes past
        // 65536.
        while (buffer.size() < 65536) {
            int read;
            try {
                read = input.read(chunk);
            } catch (SocketTimeoutException e) {
                byte[] data = buffer.toByteArray();
                return new ConnectionHints(data, sniffLength(data, data.length), protocol == 1, false, inspection.message);
            }
            if (read == -1) {
                // At end of stream the length is -1 and no message is set.
                return new ConnectionHints(buffer.toByteArray(), -1, protocol == 1, false, "");
            }
            buffer.write(chunk, 0, read);
            byte[] data = buffer.toByteArray();
            // Once detectProtocol has returned 1, it is not run again on later reads.
            if (protocol != 1) {
                protocol = detectProtocol(data, data.length);
                if (protocol == -1) {
                    inspection = inspectPayload(data, data.length);
                    // An undetected payload that inspects as success without requesting a close
                    // keeps being read. Any other result ends the sniff with length -1.
                    if (inspection.success && !inspection.closeConnection) {
                        continue;
                    }
                    return new ConnectionHints(data, -1, false, false, inspection.message);
                }
            }
            int length = sniffLength(data, data.length);
            // The first positive sniffed length ends reading, even if more data is still to come.
            if (length > 0) {
                return new ConnectionHints(data, length, protocol == 1, false, "");
            }
            inspection = inspectPayload(data, data.length);
            if (inspection.closeConnection) {
                return new ConnectionHints(data, -1, false, false, inspection.message);
            }
            if (protocol == -1 && !inspection.success && data.length >= 16) {
                return new ConnectionHints(data, -1, false, false, "");
            }
            // Data that is not protocol 1 gives up after 8192 bytes. Only protocol 1 can run on to
            // the 64 KiB cap.
            if (protocol != 1 && data.length >= 8192) {
                return new ConnectionHints(data, -1, false, false, inspection.message);
            }
        }
        // chunked is set only here, when protocol 1 data fills the cap without a sniffed length.
        return new ConnectionHints(buffer.toByteArray(), -1, protocol == 1, protocol == 1, "");
    }

    public int disconnectUser(String username) {
        String name = username == null ? "" : username.trim();
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        ArrayList sessions = new ArrayList<>();
        // Matching sessions are removed under lock. disconnect runs after the lock is released.
        synchronized (lock) {
            ArrayList keys = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) authenticatedSessions.entrySet()) {
                ClientSession session = (ClientSession) entry.getValue();
                // The trimmed name must match exactly. The return value counts every removed
                // session.
                if (session != null && TextUtils.equals(session.username, name)) {
                    keys.add((String) entry.getKey());
                    sessions.add(session);
                }
            }
            for (Object key : keys) {
                authenticatedSessions.remove((String) key);
            }
        }
        for (Object item : sessions) {
            ClientSession session = (ClientSession) item;
            if (session != null) {
                session.disconnect();
            }
        }
        if (!sessions.isEmpty()) {
            appendLog("已强制断开 SOCKS5 认证连接 username=" + name + " sessions=" + sessions.size());
        }
        return sessions.size();
    }

    public final byte[] queryDnsOverUdp(InetSocketAddress address, byte[] query) throws IOException {
        if (UpstreamRelay.isEnabled()) {
            try (UpstreamRelay.UdpChannel channel = UpstreamRelay.openUdp(address.getHostString(), address.getPort())) {
                channel.setTimeout(3000);
                channel.send(query);
                return channel.receive();
            }
        }
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(query, query.length, address.getAddress(), address.getPort()));
            // The receive buffer holds 4096 bytes, and any longer datagram is cut to that size.
            // Only the received length is copied out.
            byte[] response = new byte[4096];
            DatagramPacket packet = new DatagramPacket(response, 4096);
            socket.receive(packet);
            return copyBytes(packet.getData(), packet.getOffset(), packet.getLength());
        } finally {
            closeDatagramSocket(socket);
        }
    }

    public void start() {
        synchronized (lock) {
            // A second start while running does nothing.
            if (isRunning()) {
                return;
            }
            // startupMessage is cleared before createServerSocket and read back afterwards, so
            // only a message set during this start is logged.
            this.startupMessage = null;
            ServerSocket socket = createServerSocket();
            serverSocket = socket;
            this.boundPort = socket.getLocalPort();
            running = true;
            String host;
            if (socket.getInetAddress() == null) {
                host = "";
            } else {
                host = socket.getInetAddress().getHostAddress();
            }
            if (host != null && !host.isEmpty() && !"0.0.0.0".equals(host) && !"::".equals(host)) {
                appendLog("SOCKS5 服务已启动，监听地址 " + host + ":" + this.boundPort);
            } else {
                appendLog("SOCKS5 服务已启动，监听端口 " + this.boundPort);
            }
            String message = this.startupMessage;
            if (message != null && !message.isEmpty()) {
                appendLog(message);
            }
            // The accept loop runs on the single-thread executor while start returns.
            executor.execute(this::runAcceptLoop);
        }
    }

    public boolean pushBackupOffer(String username) {
        String name = username == null ? "" : username.trim();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        ArrayList subscribers;
        synchronized (subscriberLock) {
            // Subscribers are removed before sending, so each registration gets one offer. If none
            // is delivered, they are still gone and no offer is recorded.
            ArrayList registered = (ArrayList) backupSubscribers.remove(name);
            if (registered == null || registered.isEmpty()) {
                return false;
            }
            subscribers = new ArrayList<>(registered);
        }
        String requestId = generateRequestId();
        int delivered = 0;
        for (Object item : subscribers) {
            BackupSubscriber subscriber = (BackupSubscriber) item;
            if (subscriber != null && subscriber.send("backup_offer", requestId)) {
                delivered++;
            }
        }
        if (delivered <= 0) {
            return false;
        }
        synchronized (backupOfferLock) {
            pruneBackupOffers(System.currentTimeMillis());
            // One offer per username. A new push replaces the earlier requestId.
            backupOffers.put(name, new BackupOffer(requestId, System.currentTimeMillis()));
        }
        appendLog("用户备份邀请已推送 username=" + name + " requestId=" + requestId
                + " subscribers=" + delivered);
        return true;
    }

    public final String readAddress(InputStream input, int addressType) throws IOException {
        if (addressType == 1) {
            return InetAddress.getByAddress(readBytes(input, 4)).getHostAddress();
        }
        if (addressType == 3) {
            int length = readByte(input);
            if (length <= 0) {
                // Code 8 is the SOCKS5 reply "address type not supported". A length byte of 0 is
                // rejected before anything is read.
                throw new Socks5Exception((byte) 8, "SOCKS5 域名长度无效");
            }
            byte[] bytes = readBytes(input, length);
            String host = new String(bytes, StandardCharsets.ISO_8859_1).trim();
            // A domain made only of whitespace is rejected after trimming.
            if (host.isEmpty()) {
                throw new Socks5Exception((byte) 8, "SOCKS5 域名为空");
            }
            return host;
        }
        if (addressType != 4) {
            throw new Socks5Exception((byte) 8, "SOCKS5 地址类型暂不支持");
        }
        return InetAddress.getByAddress(readBytes(input, 16)).getHostAddress();
    }

}
