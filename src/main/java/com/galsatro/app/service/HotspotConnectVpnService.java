/*
 * Runs a VpnService session that carries the device's traffic through the tun2proxy engine to a
 * SOCKS5 proxy on another phone's hotspot. Static commands such as start, stop and onNetworkLost
 * either send an intent or post to the live instance's main handler. State transitions therefore
 * run on the main thread. A session's worker thread checks the host, builds the tun and blocks in
 * Tun2proxyNative.run. When credentials are used, a second thread listens for the host's auth
 * events. Every writer rebuilds the whole RuntimeState from a fresh read under
 * RuntimeStateStore.stateLock, so the engine thread, the event thread and the main thread do not
 * lose each other's fields.
 */
package com.galsatro.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.AccountAuthClient;
import com.galsatro.app.hotspot.HotspotConnectAppFilterStore;
import com.galsatro.app.hotspot.HotspotNativeCore;
import com.galsatro.app.hotspot.HotspotPreferences;
import com.galsatro.app.security.Tun2proxyNativeGuard;
import com.galsatro.app.ui.ConnectHotspotActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.HotspotDiagnostics;
import unnamed.HotspotPrefs;
import unnamed.NotificationChannelFactory;
import unnamed.TileServiceHelper;

/**
 * Connects through another phone's shared hotspot: a VpnService whose tun is carried by the
 * tun2proxy engine to the host's SOCKS5 proxy. Its state lives in RuntimeStateStore, so the pages,
 * tiles and shortcuts read it without binding; each change is broadcast as
 * HOTSPOT_CONNECT_STATE_CHANGED inside the app. A running session holds the service lock file,
 * which lets readers tell a live state from one left by a killed process.
 */
public class HotspotConnectVpnService extends VpnService {
    /**
     * Sent only to this app's package by broadcastState; the tile and the pages repaint from
     * getStatus when it arrives.
     */
    public static final String ACTION_STATE_CHANGED = "com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED";
    public static final String ACTION_CONNECT = "com.galsatro.app.action.HOTSPOT_CONNECT";
    public static final String ACTION_DISCONNECT = "com.galsatro.app.action.HOTSPOT_DISCONNECT";
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    /**
     * Set by callers that already reached the proxy themselves; probeNoAuth then ignores its own
     * connection failure.
     */
    public static final String EXTRA_ENDPOINT_PROBED = "endpoint_probed";
    private static final String CHANNEL_ID = "hotspot_connect_channel";
    /**
     * Also used as the request code of both PendingIntents in showForeground; they differ in kind
     * (activity and service), so they do not replace each other.
     */
    private static final int NOTIFY_ID = 997;
    /**
     * Passed both to Builder.setMtu and to Tun2proxyNative.run, so the tun and the engine agree on
     * packet size.
     */
    private static final int TUN_MTU = 1500;
    /**
     * Used as the connect timeout and the read timeout of the probes, and as the pause before
     * runAuthEvents tries its channel again.
     */
    private static final int PROBE_TIMEOUT_MS = 4000;

    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, PAUSED
    }

    /**
     * host and server, message and statusMessage are the same values under the names the pages
     * use. remainingTraffic is -1 while unknown.
     */
    public static final class ConnectionStatus {
        public final ConnectionState state;
        public final String host;
        public final String server;
        public final int port;
        public final String message;
        public final String statusMessage;
        public final long expireTime;
        public final boolean trafficLimited;
        public final long remainingTraffic;

        public ConnectionStatus(ConnectionState state, String server, int port, String message,
                                long expireTime, boolean trafficLimited, long remainingTraffic) {
            this.state = state;
            // host and server get the same argument, as do message and statusMessage below.
            this.host = server;
            this.server = server;
            this.port = port;
            this.message = message;
            this.statusMessage = message;
            this.expireTime = expireTime;
            this.trafficLimited = trafficLimited;
            this.remainingTraffic = remainingTraffic;
        }
    }

    public static final class TrafficStats {
        public final long uploadBytes;
        public final long downloadBytes;
        public final long virtualDnsFailures;
        public final long dnsUpstreamFailures;
        public final long udpSocksFailures;
        public final long tcpSocksFailures;
        public final long connectionRefusedCount;
        public final long ignoredIcmpCount;
        public final List<String> logLines;

        /**
         * Maps the persisted counters to the names the pages read; upload is txBytes and download
         * is rxBytes.
         */
        public TrafficStats(RuntimeStateStore.RuntimeState state) {
            this.uploadBytes = state.txBytes;
            this.downloadBytes = state.rxBytes;
            this.virtualDnsFailures = state.virtualDnsTimeoutCount;
            this.dnsUpstreamFailures = state.dnsUpstreamFailureCount;
            this.udpSocksFailures = state.udpAssociateFailureCount;
            this.tcpSocksFailures = state.tcpSocksFailureCount;
            this.connectionRefusedCount = state.targetConnectionRefusedCount;
            this.ignoredIcmpCount = state.ignoredControlPacketCount;
            this.logLines = state.logs;
        }
    }

    /** Callers show a notice once per id. */
    public static final class RedeemNotice {
        public final long id;
        public final String message;
        public final boolean success;

        public RedeemNotice(long id, String message, boolean success) {
            this.id = id;
            this.message = message;
            this.success = success;
        }

        /**
         * An id of 0 or an empty message is invalid; clearRedeemNotice writes exactly 0 and "" to
         * clear the notice.
         */
        public boolean isValid() {
            return id > 0 && !TextUtils.isEmpty(message);
        }
    }

    /** payload is what AccountAuthClient.receiveBackup sends back to the host. */
    public static final class BackupOffer {
        public final long id;
        public final String message;
        public final String payload;

        public BackupOffer(long id, String message, String payload) {
            this.id = id;
            this.message = message;
            this.payload = payload;
        }

        /**
         * payload is the stored backupNoticeRequestId, which runAuthEvents takes from the last
         * field of a backup_offer line. dismissBackupOffer writes id 0, which makes this false.
         */
        public boolean isValid() {
            return id > 0 && !TextUtils.isEmpty(payload);
        }
    }

    public static final class StatusSnapshot {
        public final ConnectionStatus status;
        public final TrafficStats traffic;
        public final RedeemNotice redeemNotice;
        public final BackupOffer backupOffer;
        public final boolean diagnosticsEnabled;
        public final long remainingMillis;

        public StatusSnapshot(ConnectionStatus status, TrafficStats traffic, RedeemNotice redeemNotice,
                              BackupOffer backupOffer, boolean diagnosticsEnabled, long remainingMillis) {
            this.status = status;
            this.traffic = traffic;
            this.redeemNotice = redeemNotice;
            this.backupOffer = backupOffer;
            this.diagnosticsEnabled = diagnosticsEnabled;
            this.remainingMillis = remainingMillis;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy; the static commands act through it only while the
     * service exists.
     */
    public static volatile HotspotConnectVpnService instance;
    /** The context the engine's callbacks write through; set while a service instance exists. */
    public static volatile Context appContext;

    /**
     * Commands from other threads and the worker's end are posted here, so session changes happen
     * one at a time on the main thread, alongside onStartCommand.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards worker, eventsThread, eventsSocket and tun, which stopEngine and closeTun take and
     * clear from another thread than the worker.
     */
    public final Object sessionLock = new Object();
    /**
     * The current session's thread, or null with no session. startAuthEvents compares against it
     * to tell whether its session is still the current one.
     */
    public Thread worker;
    /** The session's subscription to the host's auth events, and the socket it reads. */
    public Thread eventsThread;
    public Socket eventsSocket;
    public ParcelFileDescriptor tun;
    public String host;
    public int port;
    public boolean endpointProbed;
    /** Set by a local stop or pause; the worker then ends without reporting an interruption. */
    public volatile boolean stopping;
    /**
     * Chooses between startForeground on the first call and a plain notify afterwards; shutdown
     * resets it.
     */
    public boolean foregroundStarted;

    /* Status, read from the persisted state */

    public static ConnectionStatus getStatus(Context context) {
        Context app = applicationOf(context);
        // Read fresh on each call: the state lives in RuntimeStateStore, not in this object, so
        // readers need no bound service.
        RuntimeStateStore.RuntimeState state = RuntimeStateStore.readState(app);
        return new ConnectionStatus(liveState(app, state), state.server, state.port, state.message,
                state.authExpireAtMillis, state.authTrafficLimited, state.authRemainingBytes);
    }

    public static ConnectionStatus getConnectionStatus(Context context) {
        return getStatus(context);
    }

    public static StatusSnapshot getSnapshot(Context context) {
        Context app = applicationOf(context);
        RuntimeStateStore.RuntimeState state = RuntimeStateStore.readState(app);
        // Built from one readState, so status, counters and notices in the snapshot all come from
        // the same write.
        ConnectionStatus status = new ConnectionStatus(liveState(app, state), state.server, state.port, state.message,
                state.authExpireAtMillis, state.authTrafficLimited, state.authRemainingBytes);
        return new StatusSnapshot(status, new TrafficStats(state),
                new RedeemNotice(state.redemptionNoticeId, state.redemptionNoticeMessage, state.redemptionNoticeSuccess),
                new BackupOffer(state.backupNoticeId, state.backupNoticeMessage, state.backupNoticeRequestId),
                HotspotDiagnostics.isActive(app), HotspotDiagnostics.getRemainingTimeMs(app));
    }

    public static StatusSnapshot getStatusSnapshot(Context context) {
        return getSnapshot(context);
    }

    /**
     * An active state whose session no longer holds the service lock was left by a killed process:
     * it reads as DISCONNECTED.
     */
    public static ConnectionState liveState(Context context, RuntimeStateStore.RuntimeState state) {
        // A DISCONNECTED state is returned as stored. Any other state stands only when
        // RuntimeStateStore.tryLock reports true.
        if (state.state != ConnectionState.DISCONNECTED && !RuntimeStateStore.tryLock(context)) {
            return ConnectionState.DISCONNECTED;
        }
        return state.state;
    }

    public static Context applicationOf(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        return app != null ? app : context;
    }

    /* Commands */

    public static void start(Context context, String host, int port) {
        start(context, host, port, false);
    }

    /**
     * endpointProbed says the caller has already reached the host's proxy, so a failed reachability
     * probe here does not end the attempt.
     */
    public static void start(Context context, String host, int port, boolean endpointProbed) {
        Context app = applicationOf(context);
        Intent intent = new Intent(app, HotspotConnectVpnService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_ENDPOINT_PROBED, endpointProbed);
        // A foreground-service start obliges the service to call startForeground soon.
        // onStartCommand therefore shows its notification before it checks the extras.
        ContextCompat.startForegroundService(app, intent);
    }

    public static void startVpn(Context context, String host, int port) {
        start(context, host, port, false);
    }

    /**
     * The shortcut's form: the profile's saved server, on the given port.
     */
    public static void connect(Context context, String profile, int port) {
        // An empty saved host for the profile still starts the service, and onStartCommand then
        // ends it with the invalid-server message.
        start(context, HotspotPrefs.getHostFor(context, profile), port, false);
    }

    public static void stop(Context context) {
        HotspotConnectVpnService service = instance;
        if (service != null) {
            // The stop runs on the main thread of the running service, after any command already
            // posted there.
            service.mainHandler.post(() -> service.stopSession(service.getString(R.string.connect_hotspot_stop_reason)));
            return;
        }
        // With no service instance there is no session to stop, so only an active state left
        // behind is rewritten.
        syncState(context);
    }

    public static void stopVpn(Context context) {
        stop(context);
    }

    public static void disconnect(Context context) {
        stop(context);
    }

    /**
     * Rewrites an active state that no session holds any more as an interruption, and tells the
     * pages.
     */
    public static void syncState(Context context) {
        Context app = applicationOf(context);
        // The read and the rewrite share one lock hold, so no other writer can change the state
        // between the check and updateMessage.
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState state = RuntimeStateStore.readState(app);
            // Nothing to do when the state is already DISCONNECTED, or when tryLock reports true
            // and the state stands as live.
            if (state.state == ConnectionState.DISCONNECTED || RuntimeStateStore.tryLock(app)) return;
            RuntimeStateStore.updateMessage(app, state, app.getString(R.string.connect_hotspot_service_interrupted));
        }
        // Broadcast outside the lock: receivers call getStatus, which reads the state again.
        broadcastState(app);
    }

    public static void clearLogs(Context context) {
        Context app = applicationOf(context);
        // After the reset the pages are told, so they drop the counters and logs they show.
        RuntimeStateStore.resetCounters(app);
        broadcastState(app);
    }

    public static void notifyDiagnosticsChanged(Context context) {
        broadcastState(applicationOf(context));
    }

    public static void dismissBackupOffer(Context context) {
        // Empty strings and id 0 make BackupOffer.isValid false. No broadcast is sent here.
        writeBackupNotice(applicationOf(context), 0L, "", "");
    }

    public static void writeBackupNotice(Context app, long id, String requestId, String message) {
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState s = RuntimeStateStore.readState(app);
            // The RuntimeState constructor is positional; each writer passes every field in the
            // same order and changes only its own, here the three backup fields and the update
            // time.
            RuntimeStateStore.writeState(app, new RuntimeStateStore.RuntimeState(s.state, s.message, s.server, s.port,
                    s.authenticatedUsername, s.authTrafficLimited, s.authRemainingBytes, s.authExpireAtMillis,
                    s.redemptionNoticeId, s.redemptionNoticeMessage, s.redemptionNoticeSuccess, id, requestId, message,
                    s.txBytes, s.rxBytes, s.virtualDnsTimeoutCount, s.dnsUpstreamFailureCount,
                    s.udpAssociateFailureCount, s.tcpSocksFailureCount, s.targetConnectionRefusedCount,
                    s.ignoredControlPacketCount, System.currentTimeMillis(), s.logs));
        }
    }

    public static void clearRedeemNotice(Context context) {
        Context app = applicationOf(context);
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState s = RuntimeStateStore.readState(app);
            // Clears only the redemption notice: id 0, empty message and false, which
            // RedeemNotice.isValid rejects.
            RuntimeStateStore.writeState(app, new RuntimeStateStore.RuntimeState(s.state, s.message, s.server, s.port,
                    s.authenticatedUsername, s.authTrafficLimited, s.authRemainingBytes, s.authExpireAtMillis,
                    0L, "", false, s.backupNoticeId, s.backupNoticeRequestId, s.backupNoticeMessage,
                    s.txBytes, s.rxBytes, s.virtualDnsTimeoutCount, s.dnsUpstreamFailureCount,
                    s.udpAssociateFailureCount, s.tcpSocksFailureCount, s.targetConnectionRefusedCount,
                    s.ignoredControlPacketCount, System.currentTimeMillis(), s.logs));
        }
    }

    /* Network events from the Application's network callback */

    /** A paused session reconnects once a network is back. */
    public static void onNetworkAvailable(Context context) {
        HotspotConnectVpnService service = instance;
        // resumeSession acts only on a PAUSED state, so this is a no-op for a connected or stopped
        // session.
        if (service != null) service.mainHandler.post(service::resumeSession);
    }

    /** A connected session pauses until a network is back. */
    public static void onNetworkLost(Context context, String reason) {
        // The network event is logged even when no service instance exists.
        reportNetworkEvent(context, reason);
        HotspotConnectVpnService service = instance;
        if (service != null) service.mainHandler.post(service::pauseSession);
    }

    public static void reportNetworkEvent(Context context, String event) {
        appendLog(applicationOf(context), "network: " + event);
    }

    /* Engine callbacks (Tun2proxyNative, on the engine's thread) */

    public static void onTun2proxyLog(int level, String message) {
        Context context = appContext;
        // appContext is null when no service instance exists; engine logs that arrive then are
        // dropped.
        if (context != null) appendLog(context, "[" + level + "] " + message);
    }

    /**
     * tx and rx replace the stored byte totals rather than adding to them.
     */
    public static void onTun2proxyTrafficStatus(long tx, long rx) {
        Context context = appContext;
        if (context == null) return;
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState s = RuntimeStateStore.readState(context);
            RuntimeStateStore.writeState(context, new RuntimeStateStore.RuntimeState(s.state, s.message, s.server, s.port,
                    s.authenticatedUsername, s.authTrafficLimited, s.authRemainingBytes, s.authExpireAtMillis,
                    s.redemptionNoticeId, s.redemptionNoticeMessage, s.redemptionNoticeSuccess,
                    s.backupNoticeId, s.backupNoticeRequestId, s.backupNoticeMessage,
                    tx, rx, s.virtualDnsTimeoutCount, s.dnsUpstreamFailureCount,
                    s.udpAssociateFailureCount, s.tcpSocksFailureCount, s.targetConnectionRefusedCount,
                    s.ignoredControlPacketCount, System.currentTimeMillis(), s.logs));
        }
    }

    public static void appendLog(Context context, String line) {
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState s = RuntimeStateStore.readState(context);
            // A new list is built, so the list held by the state just read is left as it was.
            ArrayList<String> logs = new ArrayList<>(s.logs);
            logs.add(line);
            RuntimeStateStore.writeState(context, new RuntimeStateStore.RuntimeState(s.state, s.message, s.server, s.port,
                    s.authenticatedUsername, s.authTrafficLimited, s.authRemainingBytes, s.authExpireAtMillis,
                    s.redemptionNoticeId, s.redemptionNoticeMessage, s.redemptionNoticeSuccess,
                    s.backupNoticeId, s.backupNoticeRequestId, s.backupNoticeMessage,
                    s.txBytes, s.rxBytes, s.virtualDnsTimeoutCount, s.dnsUpstreamFailureCount,
                    s.udpAssociateFailureCount, s.tcpSocksFailureCount, s.targetConnectionRefusedCount,
                    s.ignoredControlPacketCount, System.currentTimeMillis(), logs));
        }
    }

    /**
     * Writes the connection part of the state (keeping notices, counters and logs) and tells the
     * pages and the tile.
     */
    public static void writeConnection(Context context, ConnectionState connection, String message, String server,
                                       int port, String username, boolean limited, long remaining, long expireAt) {
        synchronized (RuntimeStateStore.stateLock) {
            RuntimeStateStore.RuntimeState s = RuntimeStateStore.readState(context);
            // Username, traffic limit and expiry are replaced along with the connection state.
            // Notices, counters and logs are carried over from the fresh read.
            RuntimeStateStore.writeState(context, new RuntimeStateStore.RuntimeState(connection, message, server, port,
                    username, limited, remaining, expireAt,
                    s.redemptionNoticeId, s.redemptionNoticeMessage, s.redemptionNoticeSuccess,
                    s.backupNoticeId, s.backupNoticeRequestId, s.backupNoticeMessage,
                    s.txBytes, s.rxBytes, s.virtualDnsTimeoutCount, s.dnsUpstreamFailureCount,
                    s.udpAssociateFailureCount, s.tcpSocksFailureCount, s.targetConnectionRefusedCount,
                    s.ignoredControlPacketCount, System.currentTimeMillis(), s.logs));
        }
        broadcastState(context);
    }

    public static void broadcastState(Context context) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        // Limited to this app's package, which is why the receivers can be registered as not
        // exported.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // The tile also repaints through TileServiceHelper, even when it is not listening for the
        // broadcast.
        TileServiceHelper.requestTileListeningState(context);
    }

    /* Service */

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Published for the engine callbacks, which run without a service reference.
        appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a service with a null intent; that case falls through to the final
        // check.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            // Foreground first, even for a request rejected below, to keep the
            // startForegroundService contract.
            showForeground(getString(R.string.connect_hotspot_connecting_status));
            String newHost = intent.getStringExtra(EXTRA_HOST);
            int newPort = intent.getIntExtra(EXTRA_PORT, 0);
            // The extra defaults to 0, so a missing port fails here like 0 or 70000 do. An empty
            // host is reported before the port.
            if (TextUtils.isEmpty(newHost) || newPort <= 0 || newPort > 65535) {
                writeConnection(this, ConnectionState.DISCONNECTED,
                        getString(TextUtils.isEmpty(newHost) ? R.string.connect_hotspot_invalid_server
                                : R.string.connect_hotspot_invalid_port), "", 0, "", false, -1L, 0L);
                shutdown();
                return START_NOT_STICKY;
            }
            host = newHost.trim();
            port = newPort;
            // Each connect request sets the flag again; a missing extra means false.
            endpointProbed = intent.getBooleanExtra(EXTRA_ENDPOINT_PROBED, false);
            startSession(getString(R.string.connect_hotspot_connecting_status));
            return START_NOT_STICKY;
        }
        if (ACTION_DISCONNECT.equals(action)) {
            stopSession(getString(R.string.connect_hotspot_stop_reason));
            return START_NOT_STICKY;
        }
        // A restart by the system, or the system's own VPN start, has no session to run.
        if (worker == null) shutdown();
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The system revokes the VPN when the user turns it off or another VPN takes over; the
        // session is recorded as stopped.
        stopSession(getString(R.string.connect_hotspot_stop_reason));
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Set first, so a worker ending during the teardown returns without posting stopSession to
        // a service being destroyed.
        stopping = true;
        stopEngine();
        RuntimeStateStore.releaseLock();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Replaces any running session with a new one to host and port.
     */
    public final void startSession(String message) {
        // The old session is torn down first, and only then is the flag cleared and the lock taken
        // for the new one.
        stopEngine();
        stopping = false;
        RuntimeStateStore.acquireLock(this);
        writeConnection(this, ConnectionState.CONNECTING, message, host, port, "", false, -1L, 0L);
        appendLog(this, "connect " + host + ":" + port);
        // Copied into finals, so the thread runs with this session's values even if the fields
        // change for a later one.
        final String sessionHost = host;
        final int sessionPort = port;
        final boolean probed = endpointProbed;
        Thread thread = new Thread(() -> runSession(sessionHost, sessionPort, probed), "hotspot-connect");
        // worker is set before the thread starts, so the identity check in startAuthEvents, made
        // on the new thread, finds it.
        synchronized (sessionLock) {
            worker = thread;
        }
        thread.start();
    }

    public final void stopSession(String message) {
        // Set before anything else, so the worker, when its engine returns, skips reporting a
        // failure over this stop.
        stopping = true;
        // DISCONNECTED is written before the engine stops, so readers see the stop at once, not
        // after the up-to-two-second join.
        writeConnection(this, ConnectionState.DISCONNECTED, message, host == null ? "" : host, port, "", false, -1L, 0L);
        stopEngine();
        shutdown();
    }

    public final void pauseSession() {
        RuntimeStateStore.RuntimeState state = RuntimeStateStore.readState(this);
        // Only a live or starting session pauses; a DISCONNECTED or already PAUSED state is left
        // alone.
        if (state.state != ConnectionState.CONNECTED && state.state != ConnectionState.CONNECTING) return;
        stopping = true;
        // Keeps the account details from the read state, and the host and port fields stay set for
        // resumeSession.
        writeConnection(this, ConnectionState.PAUSED, getString(R.string.connect_hotspot_paused_waiting_wifi_status),
                host, port, state.authenticatedUsername, state.authTrafficLimited, state.authRemainingBytes,
                state.authExpireAtMillis);
        stopEngine();
        // The service stays in the foreground with the waiting text while paused.
        showForeground(getString(R.string.connect_hotspot_paused_waiting_wifi_status));
    }

    public final void resumeSession() {
        // Both conditions are needed: a PAUSED state to resume, and a host from the last connect
        // request to resume to.
        if (RuntimeStateStore.readState(this).state != ConnectionState.PAUSED || host == null) return;
        showForeground(getString(R.string.connect_hotspot_reconnect_pending_status));
        startSession(getString(R.string.connect_hotspot_reconnect_pending_status));
    }

    /** Stops the engine and waits for the session thread to end. */
    public final void stopEngine() {
        Thread thread;
        Thread events;
        Socket eventsChannel;
        // Every handle is taken and cleared under the lock; the slow stops then run outside it, so
        // the worker and event threads can still take sessionLock meanwhile.
        synchronized (sessionLock) {
            thread = worker;
            worker = null;
            events = eventsThread;
            eventsThread = null;
            eventsChannel = eventsSocket;
            eventsSocket = null;
        }
        // The interrupt only cuts the event thread's retry sleep short; closing its socket ends a
        // blocked connect or read.
        if (events != null) events.interrupt();
        if (eventsChannel != null) {
            try {
                eventsChannel.close();
            } catch (IOException ignored) {
            }
        }
        // Without a worker there is no engine or tun to stop.
        if (thread == null) return;
        // The engine is stopped and the tun closed before the join, so Tun2proxyNative.run can
        // return.
        Tun2proxyNative.stop(this);
        closeTun();
        thread.interrupt();
        try {
            // The wait is capped at two seconds; a thread still running after that is left to
            // finish on its own.
            thread.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    public final void closeTun() {
        ParcelFileDescriptor current;
        synchronized (sessionLock) {
            // Taken and cleared under the lock, so when the worker and stopEngine both call this,
            // only one of them closes the descriptor.
            current = tun;
            tun = null;
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final void shutdown() {
        // Releases the lock the session took in startSession.
        RuntimeStateStore.releaseLock();
        if (foregroundStarted) {
            foregroundStarted = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        stopSelf();
    }

    /**
     * One session on the worker thread: checks the host's proxy, builds the tun and runs the engine
     * until it stops. Failures end the session with the message the pages look for.
     */
    public final void runSession(String sessionHost, int sessionPort, boolean probed) {
        HotspotPreferences.AuthCredentials auth = HotspotPreferences.getAuth(this);
        // Credentials are used only when they are enabled and complete; otherwise the host must
        // accept SOCKS5 without auth.
        boolean useAuth = auth.enabled && auth.isComplete();
        String username = useAuth ? auth.username : "";
        boolean limited = false;
        long remaining = -1L;
        long expireAt = 0L;
        String failure = null;
        if (useAuth) {
            AccountAuthClient.AccountQueryResult result = AccountAuthClient.queryAccount(this, sessionHost, sessionPort, auth);
            AccountAuthClient.AccountInfo account = result.account;
            // Only the exact auth-failed message ends the attempt; any other failed query lets the
            // session continue with unknown account details.
            if (!result.success && TextUtils.equals(result.message, getString(R.string.connect_hotspot_probe_auth_failed))) {
                failure = result.message;
            } else if (result.success && account != null) {
                limited = account.limited;
                remaining = account.remainingBytes;
                expireAt = account.expireAtMillis;
                if (account.expired) {
                    failure = getString(R.string.connect_hotspot_probe_auth_expired);
                } else if (!account.enabled) {
                    failure = getString(R.string.connect_hotspot_probe_auth_user_disabled);
                } else if (account.limited && account.remainingBytes == 0L) {
                    failure = getString(R.string.connect_hotspot_probe_auth_traffic_exhausted);
                }
            }
        } else {
            failure = probeNoAuth(sessionHost, sessionPort, probed);
        }
        // The native guard runs only when the host checks passed.
        if (failure == null && !Tun2proxyNativeGuard.verify(this)) {
            failure = getString(R.string.connect_hotspot_app_verification_failed);
        }
        ParcelFileDescriptor descriptor = null;
        // A stop during the probes skips building the tun.
        if (failure == null && !stopping) {
            try {
                descriptor = buildTun(sessionHost);
            } catch (Exception | LinkageError e) {
                appendLog(this, "tun: " + e.getClass().getSimpleName());
            }
            // Builder.establish returns null when the app has no VPN consent; that ends the
            // session with the establish-failed message.
            if (descriptor == null) failure = getString(R.string.connect_hotspot_vpn_establish_failed);
            synchronized (sessionLock) {
                // Published even when null, so closeTun and stopEngine always see the current
                // descriptor.
                tun = descriptor;
            }
        }
        int code = 0;
        if (failure == null && !stopping) {
            int fd;
            try {
                // A descriptor closed by stopEngine in the meantime can throw here; that is
                // handled like a negative fd.
                fd = descriptor.getFd();
            } catch (RuntimeException e) {
                fd = -1;
            }
            if (fd < 0) {
                failure = getString(R.string.connect_hotspot_vpn_fd_init_failed);
            } else {
                String proxyUrl = HotspotNativeCore.buildSocks5ProxyUrl(sessionHost, sessionPort, useAuth,
                        auth.username, auth.password);
                // CONNECTED is written before the run, because Tun2proxyNative.run blocks until
                // the engine stops.
                writeConnection(this, ConnectionState.CONNECTED, getString(R.string.connect_hotspot_connected_status),
                        sessionHost, sessionPort, username, limited, remaining, expireAt);
                // Notification updates are posted to the main thread, where the other
                // showForeground calls run.
                mainHandler.post(() -> showForeground(getString(R.string.connect_hotspot_connected_status)));
                // Started after CONNECTED is written; startAuthEvents runs here on the worker,
                // which its identity check needs.
                if (useAuth) startAuthEvents(sessionHost, sessionPort, auth);
                code = Tun2proxyNative.run(this, proxyUrl, fd, false, false, Tun2proxyNative.DNS_VIRTUAL,
                        Tun2proxyNative.VERBOSITY_INFO, TUN_MTU);
            }
        }
        // Closed in every case, including failures before the run, since the tun may already be
        // published.
        closeTun();
        // A local stop or pause has already written its own state, so nothing is reported here.
        if (stopping) return;
        if (failure == null) {
            // Maps the engine's exit code: the integrity code gives the verification message, 0
            // gives a plain interruption, and any other code, for example 5, is shown in the
            // interruption message as "5".
            failure = code == Tun2proxyNative.ERROR_INTEGRITY_VERIFY_FAILED
                    ? getString(R.string.connect_hotspot_app_verification_failed)
                    : code == 0 ? getString(R.string.connect_hotspot_service_interrupted)
                    : getString(R.string.connect_hotspot_service_interrupted_with_code, String.valueOf(code));
        }
        final String message = failure;
        appendLog(this, "session ended: " + message);
        mainHandler.post(() -> {
            // stopping is checked again on the main thread, since a stop may have been posted
            // between this thread's check and this task.
            if (!stopping) stopSession(message);
        });
    }

    /** Subscribes for the running session only: a stopped or replaced session has no worker. */
    public final void startAuthEvents(String sessionHost, int sessionPort, HotspotPreferences.AuthCredentials auth) {
        Thread thread = new Thread(() -> runAuthEvents(sessionHost, sessionPort, auth), "hotspot-auth-events");
        synchronized (sessionLock) {
            // Returns without starting the thread when the calling thread is no longer the worker,
            // because the session was stopped or replaced.
            if (worker != Thread.currentThread()) return;
            eventsThread = thread;
        }
        thread.start();
    }

    /**
     * Holds the host's auth event channel: a SOCKS5 CONNECT to pxwifi-auth-events.local:61992 as
     * the session's account, which the host answers with one "event|username[|detail]" line and
     * then closes. A backup offer is kept for the pages and the channel opened again; a traffic or
     * disabled event ends the session with its message. Ends when stopEngine takes it.
     */
    public final void runAuthEvents(String sessionHost, int sessionPort, HotspotPreferences.AuthCredentials auth) {
        while (true) {
            String line = null;
            try (Socket socket = new Socket()) {
                synchronized (sessionLock) {
                    // Checked on each pass: once stopEngine clears eventsThread, the loop ends
                    // before opening another socket.
                    if (eventsThread != Thread.currentThread()) return;
                    // Published so stopEngine can close it and end a blocked connect or read.
                    eventsSocket = socket;
                }
                // Connects with the PROBE_TIMEOUT_MS connect timeout; the address comes from
                // AccountAuthClient.resolveAddress.
                socket.connect(new InetSocketAddress(AccountAuthClient.resolveAddress(sessionHost), sessionPort), PROBE_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                // 0x02 is the SOCKS5 username/password method.
                AccountAuthClient.handshake(this, out, in, (byte) 0x02);
                AccountAuthClient.authenticate(this, out, in, auth);
                AccountAuthClient.sendConnect(out, "pxwifi-auth-events.local", 61992);
                AccountAuthClient.readReply(this, in);
                // The one event line after the SOCKS5 reply; null if the host closes first, and
                // any IOException leaves it null as well.
                line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
            } catch (IOException ignored) {
            }
            // The event is the text before the first '|', or empty without a line.
            String event = line == null ? "" : line.split("\\|")[0];
            if ("backup_offer".equals(event)) {
                // The offer's payload is the text after the last '|'. For "backup_offer|u|r1" that
                // gives "r1"; the id is the current time in milliseconds, which is above 0 and so
                // valid.
                writeBackupNotice(this, System.currentTimeMillis(), line.substring(line.lastIndexOf('|') + 1),
                        getString(R.string.connect_hotspot_backup_offer_message));
                broadcastState(this);
            } else if ("traffic_exhausted".equals(event) || "user_disabled".equals(event)) {
                String message = getString("user_disabled".equals(event)
                        ? R.string.connect_hotspot_auth_user_disabled_disconnect_message_format
                        : R.string.connect_hotspot_auth_traffic_exhausted_disconnect_message_format, auth.username);
                appendLog(this, "auth event: " + event);
                // The session ends on the main thread unless a local stop got there first; this
                // thread ends either way.
                mainHandler.post(() -> {
                    if (!stopping) stopSession(message);
                });
                return;
            } else if (line == null) {
                // Refused or cut off: try again while the session runs.
                try {
                    // Waits PROBE_TIMEOUT_MS before trying again. A line with any other event
                    // skips the wait and reconnects at once, as does a backup offer.
                    Thread.sleep(PROBE_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // An interrupt comes from stopEngine, so the thread ends.
                    return;
                }
            }
        }
    }

    /**
     * Without credentials the host must accept SOCKS5 without authentication. Returns the failure
     * message, or null; an unreachable host counts only when the caller has not reached it itself.
     */
    public final String probeNoAuth(String sessionHost, int sessionPort, boolean probed) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(sessionHost, sessionPort), PROBE_TIMEOUT_MS);
            // Without this read timeout, a host that accepts the connection but never answers
            // would block the session.
            socket.setSoTimeout(PROBE_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication).
            out.write(new byte[]{0x05, 0x01, 0x00});
            out.flush();
            int version = in.read();
            int method = in.read();
            // Only a version-5 reply choosing another method counts as needing auth. A closed
            // stream (read returns -1) or any other reply passes.
            if (version == 0x05 && method != 0x00) {
                return getString(R.string.connect_hotspot_probe_auth_required);
            }
            return null;
        } catch (IOException e) {
            // An unreachable host fails the attempt only when the caller has not reached it
            // already.
            return probed ? null : getString(R.string.connect_hotspot_probe_failed);
        }
    }

    /**
     * The tun carries every app, or only those the app filter allows, or all but those it denies.
     * This app always stays outside, so the engine's own connections reach the host directly.
     */
    public final ParcelFileDescriptor buildTun(String sessionHost) throws PackageManager.NameNotFoundException {
        Builder builder = new Builder();
        // The session name is shown in the system's VPN dialogs.
        builder.setSession(sessionHost);
        builder.setMtu(TUN_MTU);
        builder.addAddress("10.10.10.2", 32);
        // A default route sends all IPv4 traffic of the included apps into the tun.
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("10.10.10.1");
        HotspotConnectAppFilterStore.FilterState filter = HotspotConnectAppFilterStore.loadFilterState(this);
        // Builder forbids mixing allowed and disallowed apps (it throws
        // UnsupportedOperationException). This branch therefore keeps the app out just by never
        // listing it.
        if (filter.mode == HotspotConnectAppFilterStore.EffectiveMode.ALLOW) {
            for (Object packageName : filter.effective) {
                // Skipped even when the filter lists this app, so the engine's own traffic never
                // loops back into the tun.
                if (getPackageName().equals(packageName)) continue;
                try {
                    builder.addAllowedApplication((String) packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // An app removed since it was chosen is skipped.
                }
            }
        } else {
            // In the other modes, this app is always excluded first; DENY then adds the filter's
            // apps.
            builder.addDisallowedApplication(getPackageName());
            if (filter.mode == HotspotConnectAppFilterStore.EffectiveMode.DENY) {
                for (Object packageName : filter.effective) {
                    if (getPackageName().equals(packageName)) continue;
                    try {
                        builder.addDisallowedApplication((String) packageName);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
        }
        // Returns null when the app lacks VPN consent, which runSession reports.
        return builder.establish();
    }

    public final void showForeground(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same channel again on each call is
        // harmless.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.create(CHANNEL_ID,
                    getString(R.string.connect_hotspot_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; UPDATE_CURRENT keeps the
        // extras current.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, 997, new Intent(this, ConnectHotspotActivity.class), flags);
        PendingIntent disconnect = PendingIntent.getService(this, 997,
                new Intent(this, HotspotConnectVpnService.class).setAction(ACTION_DISCONNECT), flags);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.small_icon)
                .setContentTitle(getString(R.string.connect_hotspot_notification_title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(open)
                .addAction(0, getString(R.string.connect_hotspot_notification_action_disconnect), disconnect)
                .build();
        if (!foregroundStarted) {
            // From API 34 a foreground service must state its type; special use is the one passed
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
            foregroundStarted = true;
        } else if (manager != null) {
            // Later calls only replace the notification's text under the same id.
            manager.notify(NOTIFY_ID, notification);
        }
    }
}
