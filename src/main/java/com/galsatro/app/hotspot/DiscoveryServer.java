/*
 * Runs a small TCP service that, for each accepted connection, writes one JSON line describing the
 * current proxy session and then closes that connection. start binds the first free port from
 * discoveryPorts, optionally on the address given to setBindAddress, and starts a daemon thread
 * that runs acceptLoop. stop and every restart go through releaseLocked. All mutable fields are
 * guarded by lock. Each accept thread is tied to the ServerSocket it was handed, and it exits once
 * isActive sees that socket replaced or closed.
 */
package com.galsatro.app.hotspot;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.json.JSONObject;

import unnamed.ExceptionUtils;

public final class DiscoveryServer {
    /**
     * Tried in array order by bindSocket; the first port that binds is used and published through
     * boundPort.
     */
    public static final int[] discoveryPorts = {61997, 61998, 61999, 62000, 62001, 62002, 62003, 62004};

    public interface SnapshotProvider {
        Snapshot snapshot();
    }

    /**
     * Immutable values that buildPayload copies into the JSON reply; gatewayIp is trimmed and a
     * null becomes an empty string.
     */
    public static final class Snapshot {
        public final boolean success;
        public final String gatewayIp;
        public final int proxyPort;
        public final int socksPort;
        public final boolean authEnabled;
        public final Boolean ipv6Supported;

        public Snapshot(boolean success, String gatewayIp, int proxyPort, int socksPort, boolean authEnabled, Boolean ipv6Supported) {
            this.success = success;
            this.gatewayIp = normalize(gatewayIp);
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
            this.authEnabled = authEnabled;
            this.ipv6Supported = ipv6Supported;
        }
    }

    public final SnapshotProvider sessionProvider;
    public final Object lock = new Object();
    public ServerSocket serverSocket;
    /**
     * Zero while stopped; volatile so it can be read without taking lock.
     */
    public volatile int boundPort;
    public Thread listenThread;
    public String bindAddress = "";
    public String startedAddress = "";
    /**
     * The connection currently being answered, kept so releaseLocked can close it and cut short a
     * pending write.
     */
    public Socket clientSocket;

    public DiscoveryServer(SnapshotProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * Takes effect on the next start, which rebinds whenever this differs from startedAddress.
     */
    public void setBindAddress(String address) {
        synchronized (lock) {
            bindAddress = normalize(address);
        }
    }

    public void start() {
        synchronized (lock) {
            // 监听仍在运行且绑定地址未变时无需重启
            if (serverSocket != null
                    && !serverSocket.isClosed()
                    && listenThread != null
                    && listenThread.isAlive()
                    && startedAddress.equals(bindAddress)) {
                return;
            }
            // Tears down any stale socket, client and thread first, so a dead thread or a changed
            // address always ends in a fresh listener.
            releaseLocked();

            // If bindSocket throws, start exits with every field still in the released state.
            ServerSocket socket = bindSocket();
            serverSocket = socket;
            startedAddress = bindAddress;
            boundPort = socket.getLocalPort();
            // The lambda captures this particular socket; acceptLoop keeps running only while it
            // is still the current serverSocket.
            Thread thread = new Thread(() -> acceptLoop(socket), "HotspotEndpointDiscovery");
            thread.setDaemon(true);
            listenThread = thread;
            thread.start();
        }
    }

    public void stop() {
        synchronized (lock) {
            releaseLocked();
        }
    }

    /**
     * Caller must hold lock. Fields are cleared first so isActive turns false for the old socket;
     * closing the sockets then makes a blocked accept or write fail, and the thread is interrupted
     * last.
     */
    public void releaseLocked() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        startedAddress = "";
        boundPort = 0;
        Socket client = clientSocket;
        clientSocket = null;
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        Thread thread = listenThread;
        listenThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @SneakyThrows
    public ServerSocket bindSocket() {
        // An empty bind address gives a wildcard bind on all interfaces.
        InetAddress address = TextUtils.isEmpty(bindAddress) ? null : InetAddress.getByName(bindAddress);
        IOException last = null;
        // 依次尝试候选端口，第一个绑定成功的即被使用
        for (int port : discoveryPorts) {
            ServerSocket socket = new ServerSocket();
            try {
                socket.setReuseAddress(true);
                InetSocketAddress localAddress = address == null
                        ? new InetSocketAddress(port)
                        : new InetSocketAddress(address, port);
                socket.bind(localAddress);
                // The one-second accept timeout wakes acceptLoop regularly so it can recheck
                // isActive.
                socket.setSoTimeout(1000);
                return socket;
            } catch (IOException ex) {
                last = ex;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reports the last port's failure; the generic error is reached only when discoveryPorts
        // is empty.
        if (last != null) {
            throw last;
        }
        ExceptionUtils.throwIoException("no_available_discovery_port");
        return null;
    }

    public void acceptLoop(ServerSocket owner) {
        while (isActive(owner)) {
            try {
                Socket socket = owner.accept();
                synchronized (lock) {
                    // Rechecked under lock because stop may have run while accept was returning;
                    // such a late connection is closed without a reply.
                    if (!isActive(owner)) {
                        socket.close();
                        return;
                    }
                    clientSocket = socket;
                }
                try {
                    respond(socket);
                } finally {
                    synchronized (lock) {
                        // Cleared only if it still refers to this socket, since releaseLocked may
                        // already have replaced or nulled it.
                        if (clientSocket == socket) {
                            clientSocket = null;
                        }
                    }
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException ex) {
                // Errors from a socket that has been replaced or closed end the loop; any other
                // error just continues accepting.
                if (!isActive(owner)) break;
            } catch (Throwable ignored) {
                if (!isActive(owner)) break;
            }
        }
    }

    public void respond(Socket socket) {
        try (Socket client = socket) {
            // The two-second timeout bounds the exchange; errors are swallowed and
            // try-with-resources closes the connection either way.
            client.setSoTimeout(2000);
            OutputStream output = client.getOutputStream();
            output.write(buildPayload().getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (Throwable ignored) {
        }
    }

    public String buildPayload() {
        Snapshot snapshot = sessionProvider.snapshot();
        JSONObject response = new JSONObject();
        try {
            // Reported true only when the provider says success and a positive SOCKS port exists;
            // for example success true with socksPort 0 sends false. A null ipv6Supported leaves
            // that key out.
            response.put("success", snapshot.success && snapshot.socksPort > 0);
            response.put("gatewayIp", snapshot.gatewayIp);
            response.put("proxyPort", snapshot.proxyPort);
            response.put("socksPort", snapshot.socksPort);
            response.put("authEnabled", snapshot.authEnabled);
            if (snapshot.ipv6Supported != null) {
                response.put("ipv6Supported", snapshot.ipv6Supported);
            }
        } catch (Throwable ignored) {
        }
        // The newline ends the reply so a client can read it as a single line.
        return response.toString() + "\n";
    }

    public boolean isActive(ServerSocket owner) {
        synchronized (lock) {
            return serverSocket == owner && !owner.isClosed();
        }
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
