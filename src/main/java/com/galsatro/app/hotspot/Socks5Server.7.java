package com.galsatro.app.hotspot;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

import unnamed.UserAgentClientHints;
import unnamed.DnsResolver;

/**
 * Socks5 代理服务，支持连接目标和用户名/密码认证
 */
public final class Socks5Server {
    private static final byte SOCKS_VERSION = 0x05;
    private static final byte ADDRESS_DOMAIN = 0x03;
    private static final byte ADDRESS_IPV6 = 0x04;
    private static final byte COMMAND_CONNECT = 0x01;
    private static final byte COMMAND_UDP_ASSOCIATE = 0x03;
    private static final byte AUTH_METHOD_USER_PASS = 0x02;
    private static final byte AUTH_REPLY_USER_PASS_REQUIRED = (byte) 0x80;
    private static final byte REPLY_HOST_UNREACHABLE = 0x04;
    private static final byte REPLY_CONNECTION_REFUSED = 0x05;
    private static final int DEFAULT_BIND_PORT = 1080;
    private static final String VIRTUAL_DNS_SENTINEL_HOST = "pxwifi-virtual-dns.local";

    public interface HotspotEventListener {
        void onTraffic(String clientHost, String username, long uploadBytes, long downloadBytes);
        void onDisconnect(String clientHost, String username);
        void onAuthFailed(String clientHost, String reason);
        void onAuthChange(String clientHost, String oldUser, String newUser);
        void onIdentityEnd(String clientHost, String username, String reason);
        void onAuthEvent(String clientHost, String username, String keyword);
        void onAccountControl(String clientHost, String username, String keyword);
        void onBackupEvent(String clientHost, String username, String keyword);
        boolean authorize(String username, String password, HotspotAuthenticationStore.Credential credential);
        void onClose(String reason, String clientHost);
    }

    public final HotspotEventListener listener;
    public final Object lock2 = new Object();
    public final Object cacheLock = new Object();
    public final ArrayDeque queue = new ArrayDeque();
    public final LinkedHashMap userSessions = new LinkedHashMap();
    public final LinkedHashMap channels = new LinkedHashMap();
    public final LinkedHashMap connections = new LinkedHashMap();
    public final LinkedHashMap cachedEntries = new LinkedHashMap();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextId = new AtomicLong(1L);
    public volatile boolean active;
    public volatile int activePort = -1;
    public volatile String bindAddress;
    public volatile int listenPort = DEFAULT_BIND_PORT;
    public volatile UserAgentClientHints authService;
    public volatile HotspotAuthenticationStore.AuthSnapshot authConfig = new HotspotAuthenticationStore.AuthSnapshot(false, new ArrayList());
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";
    public volatile String bindAddress2;
    public volatile HotspotRateLimiter listener2;

    public static final class ClientSession {
        public final String key;
        public final String clientHost;
        public final int port;
        public final Socks5UdpPacket firstRequest;
        public Socks5UdpPacket cachedSocket;

        public ClientSession(String key, String clientHost, int port, Socks5UdpPacket packet) {
            this.key = key;
            this.clientHost = clientHost;
            this.port = port;
            this.firstRequest = packet;
            this.cachedSocket = packet;
        }

        public synchronized void attachUdp(Socks5UdpPacket packet) {
            this.cachedSocket = packet;
        }

        /**
         * Hands out the cached packet once. Later calls return null until attachUdp stores
         * another.
         */
        public synchronized Socks5UdpPacket takeCachedSocket() {
            Socks5UdpPacket saved = this.cachedSocket;
            this.cachedSocket = null;
            return saved;
        }
    }

    public static final class AccountControlRequest {
        public final String host;
        public final String message;
        public final boolean hasCredentials;
        public final HotspotAuthenticationStore.Credential credential;
        public final HotspotAuthenticationStore.AuthenticationStatus status;

        public static AccountControlRequest ofAuthenticated(String host, HotspotAuthenticationStore.Credential credential, HotspotAuthenticationStore.AuthenticationStatus status) {
            return new AccountControlRequest(host, "", true, credential, status);
        }

        public static AccountControlRequest ofRejected(String message) {
            return new AccountControlRequest("", message, false, null, HotspotAuthenticationStore.AuthenticationStatus.INVALID_CREDENTIALS);
        }

        public static AccountControlRequest ofAccepted(String message, HotspotAuthenticationStore.Credential credential) {
            return new AccountControlRequest(message, "", false, credential, HotspotAuthenticationStore.AuthenticationStatus.SUCCESS);
        }

        /**
         * Null strings become "" and the credential is copied. Later changes to the caller's
         * credential do not reach this request.
         */
        public AccountControlRequest(String host, String message, boolean hasCredentials, HotspotAuthenticationStore.Credential credential, HotspotAuthenticationStore.AuthenticationStatus status) {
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
         * The request's own credential wins. Otherwise the host field is looked up as a user in
         * the snapshot. A copy is returned either way, or null when nothing matches.
         */
        public HotspotAuthenticationStore.Credential resolveSession(HotspotAuthenticationStore.AuthSnapshot snapshot) {
            HotspotAuthenticationStore.Credential found;
            if (this.credential != null) {
                return this.credential.copy();
            }
            if (snapshot == null || TextUtils.isEmpty(this.host) || (found = snapshot.findUser(this.host)) == null) {
                return null;
            }
            return found.copy();
        }

        /**
         * True only with an empty message, hasCredentials false and a non-empty host.
         */
        public boolean needsVirtualDns() {
            return hasNoMessage() && !hasCredentials && !TextUtils.isEmpty(this.host);
        }
    }

    public static final class Socks5UdpPacket {
        public final byte addressType;
        public final String host;
        public final byte[] addressBytes;
        public final int port;
        public final byte[] payload;

        public Socks5UdpPacket(byte atyp, String host, byte[] addressBytes, int port, byte[] payload) {
            this.addressType = atyp;
            this.host = host == null ? "" : host;
            this.addressBytes = addressBytes == null ? new byte[0] : addressBytes;
            this.port = port;
            this.payload = payload == null ? new byte[0] : payload;
        }

        public String describe() {
            return this.host + ":" + this.port + " atyp=" + describeAddressType(this.addressType);
        }
    }

    /**
     * Returns null for empty input, an unknown client, an unknown query or an expired entry.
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
            // Entries expire after 600000 ms (10 minutes) without a lookup. Each hit resets
            // lastSeen, so an entry used at least every 10 minutes never expires. A client's map
            // is dropped once its last entry goes.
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

    /**
     * Returns each distinct resolved address once, IPv4 first and then the others, each in
     * resolver order, all with the request's port. Duplicates are detected by their textual form.
     * Throws UnknownHostException when the resolver gives nothing.
     */
    public final List<InetSocketAddress> resolveSocketAddresses(Socks5Request request) throws UnknownHostException {
        ArrayList<InetSocketAddress> result = new ArrayList<>();
        InetAddress[] addresses = DnsResolver.resolve(request.host, this.active);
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
     * remainingBytes is -1 for unlimited accounts and clamped at 0 otherwise. Any exception while
     * filling the object is swallowed, so the keys written before it are still returned. The
     * output is newline-terminated.
     */
    public final String buildRedeemJson(HotspotRedemptionCodeStore.RedeemResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", result.isSuccess());
            json.put("status", result.status.name());
            if (result.code != null) {
                json.put("code", result.code.code);
            }
            if (result.account != null) {
                HotspotAuthenticationStore.Credential account = result.account;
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
     * Throws a checked exception without declaring it; the generic cast is unchecked and erased.
     * The return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * True only for a CONNECT to the sentinel host on port 61996. Both must match exactly.
     */
    public final boolean isVirtualDnsTarget(Socks5Request request) {
        boolean z = false;
        if (request != null && request.isConnect() && request.port == 61996 && TextUtils.equals(VIRTUAL_DNS_SENTINEL_HOST, request.host)) {
            z = true;
        }
        return z;
    }

    /**
     * Null when no bind address is set or it cannot be parsed or resolved.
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
     * When days were added, the traffic part starts with "，增加". Otherwise it starts with "，已增加",
     * so "已" appears once.
     */
    public final String buildRedeemMessage(HotspotRedemptionCodeStore.RedeemCode code, HotspotAuthenticationStore.Credential account) {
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
     * Accepts 1 to 64 characters, each printable ASCII from '!' to '~'. Spaces and control
     * characters are rejected.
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
     * Returns the first IPv4 address, or the first address of any family when none is IPv4.
     */
    public final InetAddress resolveIpv4Preferred(String host) throws UnknownHostException {
        InetAddress[] addresses;
        InetAddress[] addresses2 = DnsResolver.resolve(host, this.active);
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
     * One pipe-separated line: limited|remaining|limit|used|expireAt|expired|hasMessage|message.
     * remaining is -1 when unlimited and never below 0 when limited. With limit 1000 and used 1200
     * it is 0. With no account the line is "0|-1|0|0|0|0|0|" or "0|-1|0|0|0|0|1|msg".
     */
    public final String buildStatusLine(HotspotAuthenticationStore.Credential account, String message) {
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
     * Null, blank and the textual IPv4/IPv6 wildcards count as "any". Other text goes through
     * InetAddress.getByName, which may do a DNS lookup. An unresolvable name counts as not
     * wildcard.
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
     * Returns how many bytes the caller may move now, never less than 1, so a relay loop always
     * makes progress. A non-positive max still yields 1. With no limiter or no key, max is
     * returned unthrottled.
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
            // Restores the interrupt flag before converting to IOException, so the relay thread
            // still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Rate limited relay interrupted", interrupted);
        }
    }

    /**
     * Hex milliseconds, a dash, then a hex counter starting at 1. The counter keeps ids unique
     * within one millisecond. The 255th id ends in "-ff".
     */
    public final String newConnectionId() {
        return Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(this.nextId.getAndIncrement());
    }

    /**
     * Maps a failed outbound connect to a SOCKS5 reply code: 1 general failure, 3 network
     * unreachable, 4 host unreachable, 5 connection refused. Exception types are checked first.
     * The lowercased message text is only a fallback for exceptions that carry the reason in their
     * text.
     */
    public final byte mapSocksError(IOException e) {
        if (e instanceof UnknownHostException) {
            return REPLY_HOST_UNREACHABLE;
        }
        if ((e instanceof SocketTimeoutException) || (e instanceof NoRouteToHostException)) {
            return 3;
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
     * Only for UDP ASSOCIATE with a positive port. A wildcard or empty host means the client did
     * not name its UDP source, so the TCP peer's address is used. If the named host cannot be
     * resolved, the peer's address is used as well.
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
     * Uses the simple class name, adding the trimmed message only when it is not blank.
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
     * Reads the greeting: version byte, method count, then that many method bytes. All methods are
     * read before replying so the stream stays aligned. With auth active, username/password is
     * preferred over method 0x80. Without it, only no-auth is accepted. 0xFF tells the client no
     * offered method is acceptable.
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
        HotspotAuthenticationStore.AuthSnapshot authSnapshot = this.authConfig;
        if (authSnapshot != null && authSnapshot.isActive()) {
            if (userPassAllowed) {
                writeSocksReply(outputStream, AUTH_METHOD_USER_PASS);
                return authenticateUser(inputStream, outputStream, authSnapshot, str);
            } else if (customAuthAllowed) {
                writeSocksReply(outputStream, AUTH_REPLY_USER_PASS_REQUIRED);
                return authenticateAccount(inputStream, outputStream, authSnapshot, str);
            } else {
                writeSocksReply(outputStream, (byte) 0xFF);
                return AccountControlRequest.ofRejected("客户端未提供用户名密码认证方法");
            }
        } else {
            // Auth is inactive here, so a client offering only username/password is still refused.
            writeSocksReply(outputStream, !noAuthAllowed ? (byte) 0xFF : (byte) 0);
            return noAuthAllowed ? AccountControlRequest.ofAccepted("", null) : AccountControlRequest.ofRejected("客户端不支持无认证");
        }
    }

    /**
     * A virtual name must have a live mapping for this client, otherwise the packet fails with
     * UnknownHostException. The mapped name is checked and cached, never the virtual one.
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
        // A cached address is reused only when the active flag is off or the address is IPv4. With
        // the flag on, a cached IPv6 entry is resolved again and overwritten.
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
     * Builds a SOCKS5 UDP datagram: two reserved zero bytes, a zero fragment byte, the address
     * type, the address, a big-endian port, then the payload slice. For port 443 the port bytes
     * are 0x01 then 0xBB. Domain names are cut to 255 bytes. An IPv6 or IPv4 address of the wrong
     * length is replaced by zero bytes of the right length, so the header is always well formed.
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
     * Ports outside 1..65535 fall back to 1080.
     */
    public final int normalizePort(int value) {
        return (value <= 0 || value > 65535) ? DEFAULT_BIND_PORT : value;
    }

    /**
     * Picks the real target for a Virtual DNS connection from the first bytes sent. The HTTP Host
     * header wins over TLS SNI, and its port is used when positive. If neither gives a name, or
     * the name is still a virtual one, the original request is returned unchanged.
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
        // The sniffed result is always a domain-name request, even when the sniffed host is an IP
        // literal.
        return new Socks5Request(socks5Request.command, resolvedHost, resolvedPort, ADDRESS_DOMAIN);
    }

    public interface ByteCountListener {
        void onBytes(long bytes);
    }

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

        /**
         * A socket registered after closeAll is closed at once, so a connect that finishes late
         * cannot leak.
         */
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

        /**
         * Idempotent. The closed flag is set under the lock, but sockets are closed outside it so
         * a slow close cannot block register calls. The client socket is closed on every first
         * call.
         */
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

    public static final class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username2, String password2) {
            this.username = username2;
            this.password = password2;
        }
    }

    public static final class AuthReply {
        public final boolean success;
        public final boolean closeConnection;
        public final String message;

        public static AuthReply accepted(String message) {
            return new AuthReply(true, true, message);
        }

        public static AuthReply ofFlag(boolean success) {
            return new AuthReply(success, false, "");
        }

        public static AuthReply denied() {
            return new AuthReply(false, true, "");
        }

        public AuthReply(boolean success2, boolean closeConnection2, String message) {
            this.success = success2;
            this.closeConnection = closeConnection2;
            this.message = message == null ? "" : message;
        }
    }

    public static final class ProxyRequest {
        public final Socks5Request request;
        public final ConnectionHints frame;

        public ProxyRequest(Socks5Request request, ConnectionHints hints) {
            this.request = request;
            this.frame = hints;
        }
    }

    public static final class Socks5Exception extends IOException {
        public final byte code;

        public Socks5Exception(byte code, String message) {
            super(message);
            this.code = code;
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

        public boolean isConnect() {
            return this.command == COMMAND_CONNECT;
        }

        public boolean isUdpAssociate() {
            return this.command == COMMAND_UDP_ASSOCIATE;
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT");
            sb.append(" ").append(this.host).append(":").append(this.port);
            sb.append(" atyp=").append(describeAddressType(this.addressType));
            if (isVirtualDnsName(this.host)) {
                sb.append(" virtual_dns=true");
            }
            return sb.toString();
        }
    }
}
