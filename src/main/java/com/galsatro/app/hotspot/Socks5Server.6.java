package com.galsatro.app.hotspot;

import android.content.Context;
import android.text.TextUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.UserAgentClientHints;

public final class Socks5Server {
    public static final int[] FALLBACK_PORTS = {1080, 1086, 1090};
    public volatile boolean running;
    public volatile ServerSocket serverSocket;
    public volatile String statusText;
    public final Object cacheLock = new Object();
    public final ArrayDeque recentEvents = new ArrayDeque<>();
    public final LinkedHashMap clientSessions = new LinkedHashMap<>();
    public final LinkedHashMap deviceSessions = new LinkedHashMap<>();
    public final LinkedHashMap<String, LinkedHashMap<String, TimedEntry>> cachedEntries = new LinkedHashMap<>();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextId = new AtomicLong(1L);
    public volatile int boundPort = -1;
    public volatile int preferredPort = 1080;
    public volatile HotspotAuthenticationStore.StoreSnapshot authConfig =
            new HotspotAuthenticationStore.StoreSnapshot(false, new ArrayList<>());
    public final Context context;
    public final HotspotEventListener listener;

    public interface HotspotEventListener {
        boolean authorize(String clientAddress, String username, HotspotAuthenticationStore.UserRecord user);

        void onAuthEvent(String host, String username, String deviceLabel);

        void onAuthChange(String host, String username, String deviceLabel);

        void onAccountControl(String request, String username, String password);

        void onTraffic(String connectionId, String host, long deltaLow, long deltaUp);

        void onIdentityEnd(String host, String connectionId, String detail);

        void onBackupUnsupported(String username, String message);

        void onClose(String host, String connectionId);

        void onDisconnect(String host, String connectionId);

        void onBackupEvent(String remoteAddress, String username, String reason);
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

        public String describe() {
            String commandLabel = isUdpAssociate() ? "UDP_ASSOCIATE" : "CONNECT";
            StringBuilder builder = new StringBuilder()
                    .append(commandLabel)
                    .append(" ")
                    .append(host)
                    .append(":")
                    .append(port)
                    .append(" atyp=")
                    .append(describeAddressType(addressType));
            if (isVirtualDnsHost(host)) {
                builder.append(" virtual_dns=true");
            }
            return builder.toString();
        }

        public boolean isConnect() {
            return command == 1;
        }

        public boolean isUdpAssociate() {
            return command == 3;
        }
    }

    public static final class ParsedRequest {
        public final Socks5Request request;
        public final ConnectionHints hints;

        public ParsedRequest(Socks5Request request, ConnectionHints hints) {
            this.request = request;
            this.hints = hints;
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
        public final String value;
        public long timestampMs;

        public TimedEntry(String value, long timestampMs) {
            this.value = value;
            this.timestampMs = timestampMs;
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

    public interface ByteCountListener {
        void onBytes(long bytes);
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
        // Every path below ends in one relay call, and the returned count is only what went
        // upstream. The header is rewritten only when the flag is set, the data is not chunked,
        // the length is positive, the header parses and client hints exist. Every other case sends
        // the buffered bytes unchanged.
        if (initialHints.authRequired) {
            // Chunked data is sent as it was read, because no complete header is available to
            // rewrite.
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
            // data can hold more than the header: the first length bytes are the header, and the
            // rest is already-read body.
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

            // Only the header prefix is parsed; the trailing body bytes are sent separately below.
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

            // The metric is reported once the header parses, even when no rewrite follows because
            // clientHints is null.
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

            // The rewritten header replaces the first length bytes of data. It is not sent in
            // addition to them.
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

            // Worked example: data of 900 bytes with length 600 sends the rewritten header, then
            // data[600..899], which is 300 bytes.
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

            // The hint is logged only after the rewritten bytes are written, so a failed write
            // leaves no note.
            String fingerprintNote = firstProxyRequest.fingerprintNote(clientHints);
            if (fingerprintNote != null && !fingerprintNote.isEmpty()) {
                String appliedHint = "SOCKS5 " + fingerprintNote;
                setFingerprintHint(appliedHint);
                logConnection(sessionStartedAt, appliedHint);
            }

            // From here on, client bytes pass through unchanged, and they are added to the same
            // upload total.
            totalUp += pipe(clientInput, upstreamOutput, byteCountListener, label);
            return totalUp;

        } else if (!TextUtils.isEmpty(initialHints.message)) {
            // A non-empty message without the header flag is treated as a TLS server name, and it
            // is reported with the "TLS-SNI" tag.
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
     * This follows the SOCKS5 username/password subnegotiation: version 1, a one-byte length and
     * the name, then a one-byte length and the password. It writes exactly one reply byte on every
     * path. 0 means accepted; the nonzero codes tell the failure reasons apart.
     */
    public final AccountControlRequest authenticateUser(
            InputStream input,
            OutputStream output,
            HotspotAuthenticationStore.StoreSnapshot storeSnapshot,
            String remoteHost
    ) throws IOException {
        int version = readUnsignedByte(input);
        if (version != 1) {
            writeAuthReply(output, (byte) 1);
            return AccountControlRequest.ofRejected("用户名密码认证版本无效");
        }

        int usernameLength = readUnsignedByte(input);
        // An empty username is rejected before anything is read. An empty password is still read
        // and passed to the store.
        if (usernameLength <= 0) {
            writeAuthReply(output, (byte) 1);
            return AccountControlRequest.ofRejected("用户名为空");
        }

        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without loss.
        String username = new String(readFully(input, usernameLength), StandardCharsets.ISO_8859_1);
        int passwordLength = readUnsignedByte(input);
        if (passwordLength < 0) {
            writeAuthReply(output, (byte) 1);
            return AccountControlRequest.ofRejected("密码长度无效");
        }

        String password = new String(readFully(input, passwordLength), StandardCharsets.ISO_8859_1);
        // A null snapshot makes every login fail with reply 1.
        HotspotAuthenticationStore.AuthResult authResult =
                storeSnapshot == null
                        ? HotspotAuthenticationStore.AuthResult.invalidCredentials()
                        : storeSnapshot.authenticate(username, password);
        // The device limit is checked only after the credentials succeed, and it turns that
        // success into a device-limit failure.
        if (authResult.isSuccess()
                && authResult.user != null
                && listener != null
                && !listener.authorize(remoteHost, username, authResult.user)) {
            authResult = HotspotAuthenticationStore.AuthResult.deviceLimitReached(authResult.user);
        }

        if (authResult.isSuccess()) {
            writeAuthReply(output, (byte) 0);
            return AccountControlRequest.ofAccepted(username, authResult.user);
        }

        // This order decides the code when several reasons apply: expired, then disabled, then
        // traffic, then device limit. authenticationStatusOf checks disabled before expired.
        if (authResult.isExpired()) {
            writeAuthReply(output, (byte) 3);
            return AccountControlRequest.ofRejected("已到期");
        }
        if (authResult.isDisabled()) {
            writeAuthReply(output, (byte) 5);
            return AccountControlRequest.ofRejected("用户已禁用");
        }
        if (authResult.isTrafficExhausted()) {
            writeAuthReply(output, (byte) 2);
            return AccountControlRequest.ofRejected("流量已耗尽");
        }
        if (authResult.isDeviceLimitReached()) {
            writeAuthReply(output, (byte) 4);
            return AccountControlRequest.ofRejected("允许设备数量已达上限");
        }
        writeAuthReply(output, (byte) 1);
        return AccountControlRequest.ofRejected("用户名或密码错误");
    }

    /**
     * Only a CONNECT to exactly this host and port matches. A UDP associate or any other port does
     * not.
     */
    public final boolean isReportRequest(Socks5Request request) {
        return request != null
                && request.isConnect()
                && request.port == 61993
                && TextUtils.equals("pxwifi-device-report.local", request.host);
    }

    public final void recordEntry(String key, String nodeId, String packData) {
        long now = System.currentTimeMillis();
        // Expired sessions are purged before the insert, under the same lock that guards
        // cachedEntries.
        synchronized (cacheLock) {
            purgeExpiredSessions(now);
            LinkedHashMap<String, TimedEntry> group = cachedEntries.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                cachedEntries.put(key, group);
            }
            // Putting an existing key into an insertion-ordered LinkedHashMap keeps its old
            // position. Removing it first moves nodeId to the end, so the order follows the most
            // recent record.
            group.remove(nodeId);
            group.put(nodeId, new TimedEntry(packData, now));
        }
    }

    /**
     * Loops until consumeChunk has accounted for the whole count.
     */
    public final void consumeRemaining(String label, int remaining) throws IOException {
        for (; remaining > 0; remaining -= consumeChunk(label, remaining)) {}
    }

    /**
     * Only addresses are compared, not ports. A null socket, packet or address gives false.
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

    public final HotspotAuthenticationStore.AuthenticationStatus authenticationStatusOf(
            String remoteHost,
            HotspotAuthenticationStore.UserRecord account
    ) {
        // Checks run in the order disabled, expired, traffic, then the listener's device check,
        // and the first match wins. The listener is consulted only when the account passes the
        // other checks.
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
     * Candidate order is the normalized preferred port, then 1080, 1086, 1090, with duplicates
     * dropped. For example, preferred 1086 tries 1086, 1080, 1090. If all fail, an ephemeral port
     * is tried on the outbound address, then on an unspecified (null) address.
     */
    public final ServerSocket openServerSocket() {
        try {
            InetAddress address = resolveOutboundAddress();
            LinkedHashSet<Integer> candidatePorts = new LinkedHashSet<>();
            candidatePorts.add(normalizePort(preferredPort));
            for (int port : FALLBACK_PORTS) {
                candidatePorts.add(port);
            }
            IOException lastError = null;
            for (Integer candidatePort : candidatePorts) {
                int port = candidatePort;
                try {
                    return bindServerSocket(port, address);
                } catch (Exception exception) {
                    // bindServerSocket may throw IOException without declaring it
                    if (!(exception instanceof IOException)) {
                        // Only IOException means "try the next port"; any other failure ends the
                        // search at once.
                        throw exception;
                    }
                    lastError = (IOException) exception;
                }
            }
            ServerSocket socket;
            try {
                socket = bindServerSocket(0, address);
            } catch (Exception exception) {
                if (!(exception instanceof IOException)) {
                    throw exception;
                }
                lastError = (IOException) exception;
                socket = bindServerSocket(0, null);
            }
            // The last bind error is thrown only if the fallback socket reports no real port.
            if (socket.getLocalPort() <= 0 && lastError != null) {
                throw lastError;
            }
            return socket;
        } catch (Throwable throwable) {
            // The method declares no checked exception, so every failure leaves through
            // sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    public final boolean matchesPeer(Socket socket, InetSocketAddress preferredPeer, DatagramPacket packet) {
        if (packet == null) {
            return false;
        }
        // When the packet comes from the preferred peer's address, the port decides and there is
        // no fallback. A port of 0 or less accepts any source port.
        if (preferredPeer != null) {
            InetAddress peerAddress = preferredPeer.getAddress();
            InetAddress packetAddress = packet.getAddress();
            if (peerAddress != null && packetAddress != null && peerAddress.equals(packetAddress)) {
                return preferredPeer.getPort() <= 0 || preferredPeer.getPort() == packet.getPort();
            }
        }
        // Without a usable preferred peer, a packet from the control connection's address is
        // accepted.
        return sameAddress(socket, packet);
    }

    public final String statusKey(HotspotAuthenticationStore.AuthenticationStatus status) {
        // SUCCESS and any status not listed here map to "success".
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

    public final String processControlRequest(
            AccountControlRequest authRequest,
            String requestJson,
            String remoteHost
    ) {
        // Account and status are resolved before the request is parsed, so even a malformed or
        // failed request returns account data.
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
            // The action is lower-cased with Locale.US, so matching does not depend on the device
            // locale. A missing or blank action means "query".
            action = request.optString("action", "query").trim().toLowerCase(Locale.US);
            if (TextUtils.isEmpty(action)) {
                action = "query";
            }

            switch (action) {
                case "receive_backup": {
                    String requestId = request.optString("requestId", "").trim();
                    // A blank requestId keeps the generic invalid-request message and success
                    // stays false.
                    if (TextUtils.isEmpty(requestId)) {
                        break;
                    }
                    // Backup data is returned only when consumeAuthSession accepts this username
                    // and requestId pair.
                    if (!consumeAuthSession(authRequest.username, requestId)) {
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
                    if (!consumeAuthSession(authRequest.username, requestId)) {
                        message = "当前没有待处理的用户备份邀请。";
                        break;
                    }
                    String reason = request.optString("message", "").trim();
                    message = TextUtils.isEmpty(reason) ? "IOS不支持备份用户数据" : reason;
                    if (listener != null) {
                        listener.onBackupUnsupported(authRequest.username, message);
                    }
                    log("用户备份邀请收到不支持回执 username=" + authRequest.username + " requestId=" + requestId);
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
                            HotspotRedemptionCodeStore.redeemCode(context, code, authRequest.username);
                    if (redemption.isSuccess()) {
                        // The auth state is refreshed before the account is re-read, so the
                        // reported status reflects the redemption.
                        refreshAuthState();
                    }
                    account = redemption.account != null
                            ? redemption.account.copy()
                            : authRequest.resolveSession(authConfig);
                    status = authenticationStatusOf(remoteHost, account);
                    success = redemption.isSuccess();
                    if (success) {
                        message = describeRedemptionSuccess(redemption.redeemedCode, account);
                    } else {
                        message = describeRedemptionStatus(redemption.status);
                    }
                    break;
                }
                case "query":
                    success = true;
                    message = describeStatus(status);
                    break;
                case "change_password": {
                    // The password is trimmed before validation, so leading and trailing spaces
                    // never become part of it.
                    String newPassword = request.optString("newPassword", "").trim();
                    if (!isPrintableToken(newPassword)) {
                        message = "新密码需为 1-64 位可见 ASCII 字符。";
                        break;
                    }
                    HotspotAuthenticationStore.UserRecord updatedUser =
                            HotspotAuthenticationStore.changePassword(
                                    context,
                                    authRequest.username,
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
            // Any failure, including bad JSON, becomes the response message; the fields gathered
            // so far are still sent.
            message =
                    TextUtils.isEmpty(throwable.getMessage())
                            ? "账号操作失败，请稍后重试。"
                            : throwable.getMessage().trim();
        }

        try {
            response.put("success", success);
            response.put("action", action);
            response.put("message", message);
            // A failure while filling the response is swallowed, so the reply may lack some fields
            // but is always sent.
            putAccountJson(response, account, authRequest.username, status);
        } catch (Throwable ignored) {
        }

        // The trailing newline makes each response exactly one line.
        return response.toString() + "\n";
    }

    public boolean isRunning() {
        // Running only if the flag is set and the socket exists and is not closed.
        return running && serverSocket != null && !serverSocket.isClosed();
    }

    public final String remoteHostAddress(Socket socket) {
        // Returns an empty string, never null, when the address cannot be read.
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

    public final boolean hasFragmentFlag(byte[] data) {
        // Tests bit 0x02 of the third byte. Arrays shorter than three bytes, and null, give false.
        return data != null && data.length > 2 && (data[2] & (1 << 1)) != 0;
    }
}
