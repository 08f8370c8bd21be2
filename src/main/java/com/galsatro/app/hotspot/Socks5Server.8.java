package com.galsatro.app.hotspot;

import android.text.TextUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class Socks5Server {

    public final Object lock = new Object();
    public final ArrayDeque logLines = new ArrayDeque<>();
    public final LinkedHashMap sessions = new LinkedHashMap<>();
    /**
     * SimpleDateFormat is not thread-safe, so threads that share this formatter must synchronise
     * on their own.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public final AtomicLong nextId = new AtomicLong(1L);
    public volatile int localPort = -1;
    public volatile String httpFingerprintReuseStatus = "\u6682\u65e0 HTTP \u6307\u7eb9\u590d\u7528\u8bb0\u5f55";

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

    public static final class AuthEventSubscription {
        public final String name;
        public final Socket socket;
        public final OutputStream output;
        public final Object lock = new Object();
        public boolean closed;

        public AuthEventSubscription(String name, Socket socket, OutputStream output) {
            // A null name throws NullPointerException here.
            this.name = name.trim();
            this.socket = socket;
            this.output = output;
        }

        /**
         * Safe to call more than once; only the first call closes the socket, and close errors are
         * ignored.
         */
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
            // Holding the same lock as close() keeps a line from being written to a socket that is
            // closing.
            synchronized (lock) {
                if (closed) {
                    return false;
                }
                boolean written = false;
                try {
                    String json = line + "|" + name;
                    // A null or empty detail is left out, so writeLine("traffic_exhausted") on a
                    // subscription named " a " sends "traffic_exhausted|a\n" in UTF-8.
                    String text = (!TextUtils.isEmpty(detail) ? json + "|" + detail.trim() : json).concat("\n");
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    output.flush();
                    written = true;
                } catch (IOException ignored) {
                }
                // The subscription is closed even when the write fails, so a broken stream is
                // never written twice and every later call returns false.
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

    public static final class AuthSession {
        public final String key;
        public final long expiresAt;

        public AuthSession(String key, long expiresAt) {
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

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
            // The first request starts out as the cached packet, so the first take returns it;
            // after that, take returns null until a new packet is set.
            this.cachedSocket = firstRequest;
        }

        public synchronized void setCachedSocket(Socks5UdpPacket packet) {
            cachedSocket = packet;
        }

        /**
         * Hands the cached packet out at most once per set.
         */
        public synchronized Socks5UdpPacket takeCachedSocket() {
            Socks5UdpPacket packet = cachedSocket;
            cachedSocket = null;
            return packet;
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
            // Null fields become empty values, so describe() and callers never see null.
            this.host = host == null ? "" : host;
            this.addressBytes = addressBytes == null ? new byte[0] : addressBytes;
            this.port = port;
            this.payload = payload == null ? new byte[0] : payload;
        }

        public String describe() {
            return host + ":" + port + " atyp=" + Socks5Server.describeAddressType(addressType);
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
            // The length is stored as given and is not checked against data.length.
            this.length = length;
            this.authRequired = authRequired;
            this.chunked = chunked;
            this.message = message == null ? "" : message;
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
         * Success that still closes the connection; ofFlag keeps it open whatever the flag, and
         * denied closes it.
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

    public interface ByteCountListener {
        void onBytes(long bytes);
    }
}
