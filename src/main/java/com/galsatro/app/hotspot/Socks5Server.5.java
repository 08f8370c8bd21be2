package com.galsatro.app.hotspot;
import android.text.TextUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import unnamed.UserAgentClientHints;

/**
 * Lightweight SOCKS5 server used by the hotspot data plane.
 * It supports username/password negotiation, TCP CONNECT and a
 * UDP ASSOCIATE relay.
 */
public final class Socks5Server {

    public interface ByteCountListener {
        void onBytes(long byteCount);
    }

    /**
     * While set, UDP datagrams aimed at IPv6 addresses are dropped without a reply.
     */
    public volatile boolean ipv6Blocked;
    public volatile boolean running;
    public volatile UserAgentClientHints listener2;
    public volatile HotspotRuntime runtime;
    public final Object lock = new Object();
    public final ArrayDeque queue = new ArrayDeque<>();
    public final LinkedHashMap userSessions = new LinkedHashMap<>();
    public final LinkedHashMap channels = new LinkedHashMap<>();
    public final LinkedHashMap connections = new LinkedHashMap<>();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public volatile String fingerprintHint = "暂无 HTTP 指纹复用记录";
    public final Set activeSockets = new HashSet<>();
    public final HotspotEventListener listener;

    public static final class Socks5Exception extends IOException {
        public final byte code;

        public Socks5Exception(byte code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class ConnectionHints {
        public final byte[] data;
        public final int length;
        public final boolean authRequired;
        public final boolean chunked;
        public final String message;

        public ConnectionHints(byte[] data, int length, boolean authRequired, boolean chunked, String message) {
            // A null array becomes empty, but length is stored as given and is not checked against
            // data.
            this.data = data == null ? new byte[0] : data;
            this.length = length;
            this.authRequired = authRequired;
            this.chunked = chunked;
            this.message = message == null ? "" : message;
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
         * accepted succeeds but closes the connection, ofFlag keeps it open whatever the result,
         * and denied fails and closes.
         */
        public static AuthReply accepted(String message) {
            return new AuthReply(true, true, message);
        }

        public static AuthReply ofFlag(boolean success) {
            return new AuthReply(success, false, "");
        }

        public static AuthReply denied() {
            return new AuthReply(false, true, "");
        }
    }

    /**
     * A match needs CONNECT together with the exact host and port. Either one alone does not
     * match.
     */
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
         * Any command other than 3 is shown as CONNECT.
         */
        public String describe() {
            String commandName = isUdpAssociate()
                    ? "UDP_ASSOCIATE"
                    : "CONNECT";
            return commandName + " " + host + ":" + port
                    + " atyp=" + describeAddressType(addressType)
                    + (isVirtualDnsHost(host) ? " virtual_dns=true" : "");
        }

        /**
         * In SOCKS5, command 1 is CONNECT and command 3 is UDP ASSOCIATE.
         */
        public boolean isConnect() {
            return command == 1;
        }

        public boolean isUdpAssociate() {
            return command == 3;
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

    public final void pumpTcpDirection(Socket source, Socket target, CountDownLatch latch, long connectionId,
            String userKey, String connectionKey, Socks5Request request, ProxyRequest proxyRequest,
            boolean clientToRemote) {
        String sourceLabel = describeSocket(source);
        String targetLabel = describeSocket(target);
        long startedAt = System.currentTimeMillis();
        long transferred = 0L;
        String result = "eof";
        try {
            try {
                InputStream input = source.getInputStream();
                OutputStream output = target.getOutputStream();
                // Bytes read from the client count as upload and bytes read from the remote count
                // as download.
                ByteCountListener counter = byteCount -> {
                    if (clientToRemote) {
                        recordTraffic(userKey, connectionKey, byteCount, 0L);
                        return;
                    }
                    recordTraffic(userKey, connectionKey, 0L, byteCount);
                };
                // Only the client-to-remote direction goes through request inspection. Remote
                // replies are copied as they are.
                if (clientToRemote) {
                    transferred = relayClientToRemote(input, output, counter, connectionId, request, userKey,
                            connectionKey, proxyRequest == null ? null : proxyRequest.frame);
                } else {
                    transferred = relayStream(input, output, counter, connectionKey);
                }
            } catch (IOException e) {
                result = "io:" + describeThrowable(e);
            }
        } finally {
            // Half-closing the target passes EOF to the peer while the opposite direction keeps
            // running. The latch is released in finally so a waiter sees this direction end even
            // after an error.
            shutdownOutputQuietly(target);
            logConnection(connectionId, "SOCKS5 \u96a7\u9053\u65b9\u5411\u7ed3\u675f " + sourceLabel + " -> "
                    + targetLabel + " bytes=" + transferred + " result=" + result + " duration="
                    + (System.currentTimeMillis() - startedAt) + "ms");
            latch.countDown();
        }
    }

    /**
     * Registration is skipped when the key is empty or no session exists. The lookup happens under
     * lock, but the register call runs outside it.
     */
    public final void registerUserSocket(String userKey, Socket socket) {
        if (!TextUtils.isEmpty(userKey) && socket != null) {
            ConnectionHandle handle;
            synchronized (lock) {
                handle = (ConnectionHandle) userSessions.get(userKey);
            }
            if (handle != null) {
                handle.register(socket);
            }
        }
    }

    public final void relayUdp(Socket controlSocket, DatagramSocket udpSocket, long connectionId,
            InetSocketAddress clientAddressHint, CountDownLatch latch, String userKey, String connectionKey) {
        if (HotspotFeatures.useAlternateUdpRelay()) {
            relayUdpAlternate(controlSocket, udpSocket, clientAddressHint, latch, userKey, connectionKey);
            return;
        }
        LinkedHashMap resolvedTargets = new LinkedHashMap<>();
        long remoteBytes = 0L;
        long remotePackets = 0L;
        long clientBytes = 0L;
        long clientPackets = 0L;
        try {
            byte[] buffer = new byte[65535];
            InetSocketAddress clientAddress = clientAddressHint;
            // The loop ends once running is cleared or the socket closes. A receive timeout only
            // sends control back here so those conditions are checked again.
            while (running && udpSocket != null && !udpSocket.isClosed()) {
                // The 65535-byte buffer is shared by every receive, so each datagram must be fully
                // used before the next receive overwrites it. A new packet is built each time so
                // its length starts again at the full buffer size.
                DatagramPacket packet = new DatagramPacket(buffer, 65535);
                try {
                    udpSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Anything not from the client is a remote reply, wrapped back into a SOCKS5 UDP datagram.
                if (!isFromClient(controlSocket, clientAddress, packet)) {
                    // A remote reply that arrives before any client datagram has nowhere to go, so
                    // it is dropped.
                    if (clientAddress == null) {
                        continue;
                    }
                    byte[] response = encodeUdpResponse(packet.getAddress(), packet.getPort(), packet.getData(),
                            packet.getOffset(), packet.getLength());
                    // Traffic is counted by the remote payload length, not the larger encoded
                    // reply that includes the SOCKS5 UDP header.
                    sendUdpPacket(udpSocket, new DatagramPacket(response, response.length,
                            clientAddress.getAddress(), clientAddress.getPort()), connectionKey, packet.getLength());
                    remotePackets += 1L;
                    remoteBytes += (long) packet.getLength();
                    recordTraffic(userKey, connectionKey, 0L, packet.getLength());
                    continue;
                }
                InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
                // The client address comes from the first client datagram and follows the sender
                // if it later changes. Each change is logged.
                if (clientAddress == null || !clientAddress.equals(sender)) {
                    logConnection(connectionId, "SOCKS5 UDP \u5ba2\u6237\u7aef\u5730\u5740 "
                            + formatAddress(packet.getAddress(), packet.getPort()));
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
                // ipv6Blocked is set.
                if (ipv6Blocked && udpPacket.addressType == 4) {
                    continue;
                }
                recordHostAccess(userKey, udpPacket.host, "SOCKS5-UDP");
                // DNS queries are answered locally instead of being forwarded.
                if (udpPacket.port == 53) {
                    try {
                        byte[] answer = resolveDnsQuery(udpPacket.payload, connectionId, udpPacket.describe());
                        byte[] reply = encodeUdpDatagram(udpPacket.addressType, udpPacket.addressBytes,
                                udpPacket.port, answer, 0, answer.length);
                        sendUdpPacket(udpSocket, new DatagramPacket(reply, reply.length,
                                clientAddress.getAddress(), clientAddress.getPort()), connectionKey,
                                udpPacket.payload.length);
                        clientPackets += 1L;
                        clientBytes += (long) udpPacket.payload.length;
                        remotePackets += 1L;
                        remoteBytes += answer.length;
                        recordTraffic(userKey, connectionKey, udpPacket.payload.length, answer.length);
                    } catch (IOException e) {
                        logConnection(connectionId, "SOCKS5 UDP DNS relay \u5931\u8d25 " + udpPacket.describe()
                                + "\uff0c\u539f\u56e0\uff1a" + summarizeThrowable(e));
                    }
                    continue;
                }
                try {
                    // resolvedTargets lives only for this relay call, so resolved names are cached
                    // per association.
                    InetAddress target = resolveUdpTarget(udpPacket, userKey, resolvedTargets);
                    sendUdpPacket(udpSocket, new DatagramPacket(udpPacket.payload, udpPacket.payload.length,
                            target, udpPacket.port), connectionKey, udpPacket.payload.length);
                    clientPackets += 1L;
                    clientBytes += (long) udpPacket.payload.length;
                    recordTraffic(userKey, connectionKey, udpPacket.payload.length, 0L);
                } catch (IOException e) {
                    logConnection(connectionId, "SOCKS5 UDP \u4e0a\u6e38\u53d1\u9001\u5931\u8d25 "
                            + udpPacket.describe() + "\uff0c\u539f\u56e0\uff1a" + summarizeThrowable(e));
                }
            }
        } catch (Exception e) {
            // An error after the socket has been closed is the normal way this loop ends, so only
            // errors on an open socket are logged.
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

    public final void registerUserUdpSocket(String userKey, DatagramSocket udpSocket) {
        if (!TextUtils.isEmpty(userKey) && udpSocket != null) {
            ConnectionHandle handle;
            synchronized (lock) {
                handle = (ConnectionHandle) userSessions.get(userKey);
            }
            if (handle != null) {
                handle.registerUdp(udpSocket);
            }
        }
    }

    public final long relayClientToRemote(InputStream input, OutputStream output, ByteCountListener counter,
            long connectionId, Socks5Request request, String userKey, String connectionKey, ConnectionHints hints)
            throws IOException {
        if (request != null && request.isConnect()) {
            // The volatile field is read once, so one relay sees a single value even if it is
            // replaced meanwhile.
            UserAgentClientHints clientHints = this.listener2;
            // When no frame was captured beforehand, the first client data is read here before
            // relaying starts.
            return relayInspected(hints == null ? readClientData(input) : hints, input, output, counter,
                    connectionId, request, userKey, connectionKey, clientHints);
        }
        return relayStream(input, output, counter, connectionKey);
    }

    public final AuthorizationDecision authenticateUserPassword(InputStream input, OutputStream output,
            HotspotAuthenticationStore.StoreSnapshot store, String userKey) throws IOException {
        // The username/password sub-negotiation must use version 1. A status of 0 means success
        // and any other value means failure.
        if (readUnsignedByte(input) != 1) {
            writeAuthStatus(output, (byte) 1);
            return AuthorizationDecision.rejected("\u8d26\u53f7\u63a7\u5236\u8ba4\u8bc1\u7248\u672c\u65e0\u6548");
        }
        int usernameLength = readUnsignedByte(input);
        // An empty username is rejected, but an empty password is accepted as long as the stored
        // password matches.
        if (usernameLength <= 0) {
            writeAuthStatus(output, (byte) 1);
            return AuthorizationDecision.rejected("\u8d26\u53f7\u63a7\u5236\u7528\u6237\u540d\u4e3a\u7a7a");
        }
        Charset charset;
        // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
        // error and the length is unchanged.
        String username = new String(readExactly(input, usernameLength), charset = StandardCharsets.ISO_8859_1);
        int passwordLength = readUnsignedByte(input);
        if (passwordLength < 0) {
            writeAuthStatus(output, (byte) 1);
            return AuthorizationDecision.rejected("\u8d26\u53f7\u63a7\u5236\u5bc6\u7801\u957f\u5ea6\u65e0\u6548");
        }
        String password = new String(readExactly(input, passwordLength), charset);
        HotspotAuthenticationStore.UserRecord record;
        // With no store, every login is rejected.
        if (store == null) {
            record = null;
        } else {
            record = store.findUser(username);
        }
        if (record != null && TextUtils.equals(record.password, password)) {
            writeAuthStatus(output, (byte) 0);
            return AuthorizationDecision.accepted(username, record.accountId(),
                    checkAuthenticationStatus(userKey, record));
        }
        // An unknown user and a wrong password get the same status and message.
        writeAuthStatus(output, (byte) 1);
        return AuthorizationDecision.rejected("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef");
    }
}
