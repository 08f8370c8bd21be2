/*
 * One lock guards the evaluated profile, credentials, counters, connection info and the stop,
 * pause and resume flags. stop() and resume(), called from another thread, notify that lock to
 * wake the loop in connect().
 */
package com.galsatro.app.clientapi;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Plain stand-in for the OpenVPN3 core behind the SWIG director class ClientAPI::OpenVPNClient
 * (the native ovpncli library can't be had here). It evaluates a profile (a profile without a
 * remote is refused), takes the credentials, and connect() runs a session on the calling thread
 * through the director callbacks a subclass overrides: socket protect, the tun builder calls and
 * the events up to CONNECTED. The session then keeps its link alive with one ping a second, counted
 * in the byte and packet statistics, until stop(). pause() and resume() suspend and re-open the
 * link. No packet leaves this machine: there is no server behind it, so the tunnel addresses are
 * the stand-in's own.
 */
public class ClientAPI_OpenVPNClient {
    /**
     * Only four counters; the core's stats_n() reports more, including error and tun counters, so
     * an index here need not name the same counter as in the core.
     */
    private static final String[] STAT_NAMES = {"BYTES_IN", "BYTES_OUT", "PACKETS_IN", "PACKETS_OUT"};
    private static final int PING_SIZE = 41;
    private static final String TUN_ADDRESS = "10.8.0.2";
    private static final String TUN_GATEWAY = "10.8.0.1";

    private final Object lock = new Object();
    private ClientAPI_EvalConfig eval;
    private ClientAPI_ProvideCreds creds;
    private final long[] stats = new long[STAT_NAMES.length];
    private ClientAPI_ConnectionInfo info = new ClientAPI_ConnectionInfo();
    private boolean stopRequested;
    private boolean paused;
    private boolean resumeRequested;
    private int nextSocket = 100;

    public static int stats_n() {
        return STAT_NAMES.length;
    }

    public static String stats_name(int index) {
        return index >= 0 && index < STAT_NAMES.length ? STAT_NAMES[index] : null;
    }

    /**
     * Reads the remote (first "remote host [port] [proto]" line, then "port" and "proto"), and
     * whether the profile asks for credentials (auth-user-pass). Inline blocks such as ca are
     * skipped.
     */
    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        ClientAPI_EvalConfig result = new ClientAPI_EvalConfig();
        // Only the profile text is read, and only its remote, port, proto and auth-user-pass
        // lines. Settings such as connTimeout, tunPersist and the DNS fallback flags never affect
        // this stub's session, while the core applies them when it connects.
        String content = config == null ? null : config.getContent();
        String host = null;
        int port = 1194;
        String proto = "udp";
        boolean remotePortSet = false;
        boolean needsCreds = false;
        String inlineBlock = null;
        if (content != null) {
            for (String raw : content.split("\\r?\\n")) {
                String line = raw.trim();
                if (inlineBlock != null) {
                    if (line.equalsIgnoreCase("</" + inlineBlock + ">")) inlineBlock = null;
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
                if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                    inlineBlock = line.substring(1, line.length() - 1);
                    continue;
                }
                String[] words = line.split("\\s+");
                switch (words[0].toLowerCase(Locale.US)) {
                    case "remote":
                        if (host == null && words.length >= 2) {
                            host = words[1];
                            if (words.length >= 3) {
                                port = parsePort(words[2], -1);
                                remotePortSet = true;
                            }
                            if (words.length >= 4) proto = words[3];
                        }
                        break;
                    case "port":
                        if (!remotePortSet && words.length >= 2) port = parsePort(words[1], -1);
                        break;
                    case "proto":
                        if (words.length >= 2) proto = words[1];
                        break;
                    case "auth-user-pass":
                        needsCreds = true;
                        break;
                    default:
                        break;
                }
            }
        }
        if (content == null || content.trim().isEmpty()) {
            result.setError(true);
            result.setMessage("ERR_PROFILE_GENERIC: profile is empty");
        } else if (host == null) {
            result.setError(true);
            result.setMessage("ERR_PROFILE_NO_REMOTE: profile names no remote");
        } else if (port < 1 || port > 65535) {
            result.setError(true);
            result.setMessage("ERR_PROFILE_GENERIC: bad remote port");
        } else {
            result.setRemoteHost(host);
            result.setRemotePort(port);
            result.setRemoteProto(proto);
            result.setAutologin(!needsCreds);
        }
        synchronized (lock) {
            eval = result;
        }
        return result;
    }

    private static int parsePort(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds value) {
        synchronized (lock) {
            creds = value;
        }
        return new ClientAPI_Status(false, "");
    }

    /**
     * Runs one session on the calling thread and returns how it ended: with no error after stop(),
     * with one when a step fails.
     */
    public ClientAPI_Status connect() {
        ClientAPI_EvalConfig config;
        synchronized (lock) {
            config = eval;
            stopRequested = false;
            paused = false;
            resumeRequested = false;
        }
        if (config == null || config.getError()) {
            return new ClientAPI_Status(true, "ERR_PROFILE_GENERIC: no valid profile evaluated");
        }
        synchronized (lock) {
            if (!config.getAutologin() && (creds == null || creds.getUsername().isEmpty())) {
                return fail("CREDS_ERROR", "profile needs a username and password");
            }
        }
        String host = config.getRemoteHost();
        event("RESOLVE", host, false);
        String serverIp;
        try {
            serverIp = InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return fail("RESOLVE_ERROR", host);
        }
        ClientAPI_Status failure = openLink(config, serverIp);
        if (failure != null) return failure;
        event("GET_CONFIG", "", false);
        event("ASSIGN_IP", "", false);
        if (!call(() -> tun_builder_new())) return fail("TUN_SETUP_FAILED", "tun_builder_new");
        boolean ipv6 = serverIp.indexOf(':') >= 0;
        if (!call(() -> tun_builder_set_remote_address(serverIp, ipv6))
                || !call(() -> tun_builder_add_address(TUN_ADDRESS, 24, TUN_GATEWAY, false, false))) {
            return fail("TUN_SETUP_FAILED", "tun address");
        }
        event("ADD_ROUTES", "", false);
        if (!call(() -> tun_builder_reroute_gw(true, false, 0))
                || !call(() -> tun_builder_add_dns_server(TUN_GATEWAY, false))
                || !call(() -> tun_builder_set_mtu(1500))
                || !call(() -> tun_builder_set_session_name(host))) {
            return fail("TUN_SETUP_FAILED", "tun settings");
        }
        int[] tunFd = {-1};
        call(() -> (tunFd[0] = tun_builder_establish()) >= 0);
        if (tunFd[0] < 0) return fail("TUN_IFACE_CREATE", "tun_builder_establish");
        ClientAPI_ConnectionInfo connected = new ClientAPI_ConnectionInfo();
        connected.setServerIp(serverIp);
        connected.setGw4(TUN_GATEWAY);
        synchronized (lock) {
            info = connected;
        }
        event("CONNECTED", describe(config, serverIp), false);
        // No packets are exchanged and no timeout is detected here, so the session never drops or
        // reconnects on its own, and pause_on_connection_timeout() is never asked. The core does
        // reconnect on keepalive timeout or network loss.
        while (true) {
            boolean reopen;
            synchronized (lock) {
                if (!stopRequested && !resumeRequested) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        stopRequested = true;
                    }
                }
                if (stopRequested) break;
                reopen = resumeRequested;
                resumeRequested = false;
                if (!reopen && !paused) {
                    // one keepalive ping each way
                    stats[0] += PING_SIZE;
                    stats[1] += PING_SIZE;
                    stats[2]++;
                    stats[3]++;
                }
            }
            if (reopen) {
                event("RECONNECTING", "", false);
                failure = openLink(config, serverIp);
                if (failure != null) {
                    call(() -> { tun_builder_teardown(true); return true; });
                    return failure;
                }
                event("CONNECTED", describe(config, serverIp), false);
            }
        }
        call(() -> { tun_builder_teardown(true); return true; });
        synchronized (lock) {
            info = new ClientAPI_ConnectionInfo();
        }
        event("DISCONNECTED", "", false);
        return new ClientAPI_Status(false, "");
    }

    /** Protects a new link socket and reaches the server; null when it worked. */
    private ClientAPI_Status openLink(ClientAPI_EvalConfig config, String serverIp) {
        event("WAIT", "", false);
        int socket;
        synchronized (lock) {
            if (stopRequested) return new ClientAPI_Status(false, "");
            socket = nextSocket++;
        }
        if (!call(() -> socket_protect(socket, serverIp, serverIp.indexOf(':') >= 0))) {
            return fail("SOCKET_PROTECT_ERROR", "socket_protect refused");
        }
        event("CONNECTING", "", false);
        return null;
    }

    private static String describe(ClientAPI_EvalConfig config, String serverIp) {
        return config.getRemoteHost() + ":" + config.getRemotePort() + " (" + serverIp + ") via "
                + config.getRemoteProto().toUpperCase(Locale.US);
    }

    private ClientAPI_Status fail(String name, String detail) {
        event(name, detail, true);
        return new ClientAPI_Status(true, name + ": " + detail);
    }

    private void event(String name, String detail, boolean error) {
        try {
            log(new ClientAPI_LogInfo("EVENT " + name + (detail.isEmpty() ? "" : " " + detail)));
            event(new ClientAPI_Event(name, detail, error, error));
        } catch (Throwable ignored) {
        }
    }

    private interface Step {
        boolean run();
    }

    /** A callback that throws counts as one that failed. */
    private boolean call(Step step) {
        try {
            return step.run();
        } catch (Throwable e) {
            try {
                log(new ClientAPI_LogInfo("callback failed: " + e));
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    public void pause(String reason) {
        synchronized (lock) {
            if (paused || stopRequested) return;
            paused = true;
        }
        event("PAUSE", reason == null ? "" : reason, false);
    }

    public void resume() {
        synchronized (lock) {
            if (!paused || stopRequested) return;
            paused = false;
            resumeRequested = true;
            lock.notifyAll();
        }
        event("RESUME", "", false);
    }

    public ClientAPI_ConnectionInfo connection_info() {
        synchronized (lock) {
            return info;
        }
    }

    public long stats_value(int index) {
        synchronized (lock) {
            return index >= 0 && index < stats.length ? stats[index] : 0;
        }
    }

    // Director callbacks: the app's client thread overrides them.

    public boolean socket_protect(int socket, String remote, boolean ipv6) {
        return false;
    }

    public boolean pause_on_connection_timeout() {
        return false;
    }

    public void event(ClientAPI_Event event) {
    }

    public void log(ClientAPI_LogInfo info) {
    }

    /**
     * Never called by this stub; the core calls it when the profile uses an external certificate.
     */
    public void external_pki_cert_request(ClientAPI_ExternalPKICertRequest request) {
    }

    public void external_pki_sign_request(ClientAPI_ExternalPKISignRequest request) {
    }

    public boolean tun_builder_new() {
        return false;
    }

    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) {
        return false;
    }

    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        return false;
    }

    public boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_exclude_route(String address, int prefixLength, int metric, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        return false;
    }

    public boolean tun_builder_add_search_domain(String domain) {
        return false;
    }

    public boolean tun_builder_set_mtu(int mtu) {
        return false;
    }

    public boolean tun_builder_set_session_name(String name) {
        return false;
    }

    public int tun_builder_establish() {
        return -1;
    }

    public void tun_builder_teardown(boolean disconnect) {
    }
}
