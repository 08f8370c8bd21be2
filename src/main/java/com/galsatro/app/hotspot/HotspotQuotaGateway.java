/*
 * Keeps one process-wide quota session and opens connections tunnelled through that session's
 * gateway over TLS with a pinned certificate. updateSession replaces the session; when its id,
 * token, node or gateway change it bumps sessionGeneration, drops the cached capability and closes
 * every tracked socket. openGatewaySocket checks the session, connects, handshakes, sends a
 * length-prefixed JSON request and returns the TLS socket only after the gateway grants
 * forwarding. TCP, UDP and capability probes all pass through it. Shared static state is guarded
 * by the class monitor, and TLS closes run on closeExecutor.
 */
package com.galsatro.app.hotspot;

import com.alibaba.fastjson.JSON;
import com.galsatro.app.data.HotspotQuotaSessionData;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.DnsResolver;
import unnamed.ExceptionUtils;
import unnamed.LeaseMath;

public abstract class HotspotQuotaGateway {
    /**
     * Runs closes of TLS sockets on one daemon thread instead of on the caller.
     */
    public static final ExecutorService closeExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "hotspot-tls-close");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs capability probes one at a time on a daemon thread; capabilityProbing keeps at most one
     * outstanding.
     */
    public static final ExecutorService capabilityExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "hotspot-capability");
        thread.setDaemon(true);
        return thread;
    });

    public static HotspotQuotaSessionData sessionData;
    /**
     * Deadline on the System.nanoTime clock, so wall-clock changes do not move it.
     */
    public static long expiresAtNanos;
    public static Boolean cachedCapability;
    /**
     * nanoTime deadline for cachedCapability: 60 s after a definite answer, 5 s after an unknown
     * one.
     */
    public static long capabilityCacheUntil;
    /**
     * Incremented on each session change; a probe started under an older generation discards its
     * result.
     */
    public static long sessionGeneration;
    public static boolean capabilityProbing;
    // TLS 套接字到其底层 TCP 套接字的映射
    public static final Map<Socket, Socket> socketOwners = new HashMap<>();

    public static synchronized void setSession(HotspotQuotaSessionData data) {
        updateSession(data, 0L);
    }

    public static synchronized void updateSession(HotspotQuotaSessionData data, long serverNowMillis) {
        // With no data the remaining time is zero, so expiresAtNanos becomes now and every
        // liveness check fails.
        long remaining = data == null
                ? 0L
                : LeaseMath.computeRemainingMillis(data.getServer_time(), data.getExpires_at(), serverNowMillis);
        // A refresh of the same forwardable, unexpired session keeps open connections and the
        // cached capability; gateways are compared through their JSON form.
        boolean sameDirectSession = sessionData != null
                && data != null
                && data.isCan_forward()
                && remaining != 0L
                && Objects.equals(sessionData.getSession_id(), data.getSession_id())
                && Objects.equals(sessionData.getLease_token(), data.getLease_token())
                && Objects.equals(sessionData.getNode_id(), data.getNode_id())
                && Objects.equals(JSON.toJSONString(sessionData.getGateway()), JSON.toJSONString(data.getGateway()));
        if (!sameDirectSession) {
            // 会话变化：清空能力缓存并关闭所有旧连接
            cachedCapability = null;
            capabilityCacheUntil = 0L;
            sessionGeneration++;
            // Iterates over a copy because releaseSocket removes entries; its own lock on the
            // class is reentrant here.
            for (Socket socket : socketOwners.keySet().toArray(new Socket[0])) {
                releaseSocket(socket);
            }
        } else {
            pruneClosedSockets();
        }
        sessionData = data;
        // Capping the remaining time at 4,611,686,018,427 ms keeps the nanosecond product just
        // under 2^62, so the multiplication cannot overflow a long.
        expiresAtNanos = System.nanoTime() + Math.min(remaining, 4_611_686_018_427L) * 1_000_000L;
    }

    /**
     * A missing session counts as exhausted.
     */
    public static synchronized boolean isDirectTimeExhausted() {
        return sessionData == null
                || !"DIRECT_TIME".equals(sessionData.getMode())
                || !sessionData.isCan_forward()
                || System.nanoTime() >= expiresAtNanos;
    }

    public static Socket openTcpSocket(String host, int port) throws IOException {
        return openGatewaySocket("tcp", host, port);
    }

    /**
     * With ipv4Only, tries each resolved IPv4 address in order and returns the first connection.
     * Throws the last failure, or a new IOException when resolution yields nothing.
     */
    public static Socket openSocket(String host, int port, boolean ipv4Only) throws IOException {
        if (!ipv4Only) return openTcpSocket(host, port);
        IOException last = null;
        for (InetAddress address : DnsResolver.resolveAll(host, true)) {
            try {
                return openTcpSocket(address.getHostAddress(), port);
            } catch (IOException ex) {
                last = ex;
            }
        }
        throw last == null ? new IOException("没有可用的 IPv4 地址") : last;
    }

    /**
     * True while a forwardable NODE_BYTES session is live: guest traffic then goes through the
     * gateway, so the node counts it.
     */
    public static synchronized boolean isForwarding() {
        return sessionData != null
                && "NODE_BYTES".equals(sessionData.getMode())
                && sessionData.isCan_forward()
                && System.nanoTime() < expiresAtNanos;
    }

    /**
     * True while a forwardable NODE_BYTES session is live: IPv6 then goes through the gateway, and
     * its capability (getIpv6Override) stands for the local network's.
     */
    public static boolean hasIpv6Override() {
        return isForwarding();
    }

    public static Boolean getIpv6Override() {
        return queryForwardCapability();
    }

    /**
     * Returns null when not forwarding and the cached value while it is fresh; otherwise it starts
     * at most one background probe and returns null, so callers see the new value only on a later
     * call.
     */
    public static synchronized Boolean queryForwardCapability() {
        if (!isForwarding()) {
            return null;
        }
        if (System.nanoTime() < capabilityCacheUntil) return cachedCapability;
        // 缓存失效时在后台探测，本次调用先返回 null
        if (!capabilityProbing) {
            // The generation is captured now so a probe that finishes after a session change is
            // ignored.
            long generation = sessionGeneration;
            capabilityProbing = true;
            capabilityExecutor.execute(() -> {
                try {
                    probeCapability(generation);
                } finally {
                    synchronized (HotspotQuotaGateway.class) {
                        capabilityProbing = false;
                    }
                }
            });
        }
        return null;
    }

    /**
     * Accepts the TLS socket or the raw transport. For a tracked TLS socket the transport is
     * closed at once under the lock and the TLS close is queued; any SSLSocket is also closed on
     * closeExecutor, while untracked plain sockets close on the caller.
     */
    public static void releaseSocket(Socket socket) {
        if (socket == null) return;
        boolean queueClose;
        synchronized (HotspotQuotaGateway.class) {
            Socket owner = socketOwners.remove(socket);
            queueClose = owner != null || socket instanceof SSLSocket;
            if (owner != null) {
                try {
                    owner.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (queueClose) closeExecutor.execute(() -> closeSocket(socket));
        else closeSocket(socket);
    }

    /**
     * Drops entries whose transport is already closed; both callers hold the class monitor, which
     * the HashMap needs.
     */
    public static void pruneClosedSockets() {
        Iterator<Map.Entry<Socket, Socket>> iterator = socketOwners.entrySet().iterator();
        while (iterator.hasNext()) if (iterator.next().getValue().isClosed()) iterator.remove();
    }

    /**
     * Swallows IO and runtime errors so a failed close never reaches the caller.
     */
    public static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public static Socket openGatewaySocket(String network, String host, int port) throws IOException {
        HotspotQuotaSessionData snapshot;
        // The session is copied under the lock and the copy is used afterwards, so network work
        // runs without holding the monitor.
        synchronized (HotspotQuotaGateway.class) {
            snapshot = sessionData;
            if (snapshot == null
                    || !"NODE_BYTES".equals(snapshot.getMode())
                    || !snapshot.isCan_forward()
                    || System.nanoTime() >= expiresAtNanos
                    || snapshot.getGateway() == null
                    || !snapshot.getGateway().validFor(snapshot.getNode_id())
                    || snapshot.getLease_token() == null) {
                throw new IOException("共享额度会话不可用，请重新开启移动热点。");
            }
        }
        HotspotQuotaSessionData.Gateway gateway = snapshot.getGateway();
        Socket encrypted = null;
        Socket transport = new Socket();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PinnedTrustManager(gateway.certificate_sha256)}, null);
            // Capability probes get a 1 s connect and read timeout; real connections get 10 s.
            int connectTimeout = "capabilities".equals(network) ? 1000 : 10000;
            transport.connect(new InetSocketAddress(gateway.host, gateway.port), connectTimeout);
            SSLSocket tlsSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(transport, gateway.host, gateway.port, true);
            encrypted = tlsSocket;
            ArrayList<String> protocols = new ArrayList<>();
            // Limits the handshake to TLS 1.2 and 1.3, among those the provider supports.
            for (String protocol : tlsSocket.getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) protocols.add(protocol);
            }
            tlsSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            tlsSocket.setSoTimeout(connectTimeout);
            tlsSocket.setTcpNoDelay(true);
            synchronized (HotspotQuotaGateway.class) {
                // Rechecked after the connect because the session may have changed meanwhile;
                // registering under the same session means a later change will find and close this
                // socket.
                if (!isSameSession(sessionData, snapshot)
                        || !sessionData.isCan_forward()
                        || System.nanoTime() >= expiresAtNanos) {
                    throw new IOException("共享会话已变化");
                }
                pruneClosedSockets();
                socketOwners.put(tlsSocket, transport);
            }
            // The handshake runs after registration, so a session change can close the socket
            // while it is still pending.
            tlsSocket.startHandshake();

            // 请求以两字节长度前缀的 JSON 发送，网关回复单字节 0 表示允许转发
            LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
            payload.put("version", 1);
            payload.put("node_id", snapshot.getNode_id());
            payload.put("session_id", snapshot.getSession_id());
            payload.put("lease_token", snapshot.getLease_token());
            payload.put("network", network);
            payload.put("host", host);
            payload.put("port", port);
            byte[] request = com.alibaba.fastjson.JSON.toJSONString(payload).getBytes(StandardCharsets.UTF_8);
            // The body is sent after a two-byte big-endian length; for example a 120-byte body
            // goes out as 0x00 0x78 followed by the body.
            if (request.length > 4096) throw new IOException("共享请求过长");
            DataOutputStream output = new DataOutputStream(tlsSocket.getOutputStream());
            output.writeShort(request.length);
            output.write(request);
            output.flush();
            // Any byte other than 0, including -1 at end of stream, is treated as refusal.
            if (tlsSocket.getInputStream().read() != 0) throw new IOException("共享网关未允许转发");

            // Clears the read timeout so the returned tunnel may stay idle indefinitely.
            tlsSocket.setSoTimeout(0);
            return tlsSocket;
        } catch (Exception ex) {
            releaseSocket(transport);
            releaseSocket(encrypted);
            ExceptionUtils.throwIoException("共享网关连接失败，请检查线路或额度。");
            return null;
        }
    }

    /**
     * Returns early for a stale generation or a still-fresh cache. A capabilities connection is
     * opened and one byte read: 1 gives true, 0 gives false, anything else or an IO error gives
     * null. The result is stored only if the same live session is still in place.
     */
    public static Boolean probeCapability(long generation) {
        HotspotQuotaSessionData snapshot;
        synchronized (HotspotQuotaGateway.class) {
            if (generation != sessionGeneration) return null;
            snapshot = sessionData;
            if (System.nanoTime() < capabilityCacheUntil) return cachedCapability;
        }
        Boolean capability = null;
        try (Socket socket = openGatewaySocket("capabilities", "", 0)) {
            socket.setSoTimeout(1000);
            int value = socket.getInputStream().read();
            capability = value == 0 || value == 1 ? value == 1 : null;
        } catch (IOException ignored) {
        }
        synchronized (HotspotQuotaGateway.class) {
            if (generation != sessionGeneration
                    || !isSameSession(sessionData, snapshot)
                    || !sessionData.isCan_forward()
                    || System.nanoTime() >= expiresAtNanos) return null;
            cachedCapability = capability;
            // Example: a true answer is cached for 60 s and a null one for 5 s, so an unknown
            // answer is retried sooner.
            capabilityCacheUntil = System.nanoTime() + (capability == null ? 5L : 60L) * 1_000_000_000L;
        }
        return capability;
    }

    /**
     * Unlike the check in updateSession, this ignores can_forward and expiry; callers test those
     * separately.
     */
    public static boolean isSameSession(HotspotQuotaSessionData left, HotspotQuotaSessionData right) {
        return left != null && right != null
                && Objects.equals(left.getSession_id(), right.getSession_id())
                && Objects.equals(left.getLease_token(), right.getLease_token())
                && Objects.equals(left.getNode_id(), right.getNode_id())
                && Objects.equals(JSON.toJSONString(left.getGateway()), JSON.toJSONString(right.getGateway()));
    }

    public static UdpChannel openUdp(String targetHost, int targetPort) throws IOException {
        return new UdpChannel(openGatewaySocket("udp", targetHost, targetPort));
    }

    public static UdpChannel openUdpResolved(String host, int port, boolean ipv6) throws IOException {
        if (!ipv6) return openUdp(host, port);
        // Uses the first address that DnsResolver.resolveAll(host, true) returns.
        return openUdp(DnsResolver.resolveAll(host, true)[0].getHostAddress(), port);
    }

    /**
     * Carries datagrams over the TCP tunnel as frames of an unsigned 16-bit length followed by
     * that many bytes; sizes 1 to 65507, the largest IPv4 UDP payload, are accepted.
     */
    public static final class UdpChannel implements Closeable {
        public final Socket socket;
        public final DataInputStream input;
        public final DataOutputStream output;

        public UdpChannel(Socket socket) throws IOException {
            this.socket = socket;
            this.input = new DataInputStream(socket.getInputStream());
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        public byte[] readFrame() throws IOException {
            // Example: header bytes 0x01 0x00 mean a 256-byte payload; readFully then blocks until
            // all of it arrives or throws at end of stream.
            int size = input.readUnsignedShort();
            if (size == 0 || size > 65507) {
                ExceptionUtils.throwIoException("invalid UDP frame");
                return null;
            }
            byte[] payload = new byte[size];
            input.readFully(payload);
            return payload;
        }

        /**
         * Synchronized so frames from concurrent writers cannot interleave.
         */
        public synchronized void writeFrame(byte[] payload) throws IOException {
            if (payload.length == 0 || payload.length > 65507) throw new IOException("invalid UDP size");
            output.writeShort(payload.length);
            output.write(payload);
            output.flush();
        }

        public void setTimeout(int milliseconds) throws SocketException {
            socket.setSoTimeout(milliseconds);
        }

        @Override public void close() {
            // Goes through releaseSocket so the socket leaves socketOwners and its transport is
            // closed as well.
            releaseSocket(socket);
        }
    }

    /** 只信任 SHA-256 指纹与网关下发值一致的服务器证书。 */
    public static final class PinnedTrustManager implements X509TrustManager {
        /**
         * Compared with the leaf certificate's SHA-256 written as lowercase hex, so the pin must
         * use lowercase digits.
         */
        public final String expectedPin;

        public PinnedTrustManager(String expectedPin) {
            this.expectedPin = expectedPin;
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client certificate unsupported");
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("missing certificate");
            // Only the leaf certificate is checked, first its validity dates and then its
            // fingerprint; the rest of the chain is not examined.
            chain[0].checkValidity();
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                StringBuilder value = new StringBuilder();
                for (byte part : digest) value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
                // A null pin throws inside this try and surfaces as certificate verification
                // failed.
                if (!MessageDigest.isEqual(value.toString().getBytes(StandardCharsets.US_ASCII),
                        expectedPin.getBytes(StandardCharsets.US_ASCII))) {
                    throw new CertificateException("certificate pin mismatch");
                }
            } catch (CertificateException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CertificateException("certificate verification failed");
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
