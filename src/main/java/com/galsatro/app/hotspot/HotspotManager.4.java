package com.galsatro.app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.AppStateMonitor;
import com.galsatro.app.service.MobileHotspotForegroundService;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.HotspotStatusStore;
import unnamed.P2pConfigBuilderFactory;
import unnamed.ServiceNotifier;
import unnamed.TrafficPolicy;

public final class HotspotManager {
    public WifiP2pManager.Channel p2pChannel;
    public boolean groupActive;
    public boolean groupStarting;
    public boolean resumePending;
    public boolean localHotspotActive;
    public boolean recoveryPending;
    public boolean configuredGroup;
    public int startGeneration;
    public int startAttempt;
    public WifiManager.LocalOnlyHotspotReservation reservation;
    public String resumeName;
    public String localHotspotName;
    public String lastError;
    public HotspotConfig pendingGroupConfig;
    public boolean refreshPending;
    public boolean rescanPending;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public volatile boolean controllerActive;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    public final AuthStateHolder authHolder = new AuthStateHolder();
    public final Object lock = new Object();
    public final LinkedHashMap<String, ClientEntry> clients = new LinkedHashMap<>();
    public final LinkedHashMap clientHistory = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> deviceBindings = new LinkedHashMap<>();
    public final LinkedHashMap<String, SessionEntry> sessions = new LinkedHashMap<>();
    public final LinkedHashMap groupHistory = new LinkedHashMap<>();
    public final Runnable pollTask;
    public final Runnable retryTask;
    public final Runnable statusTask;
    public final Runnable startTimeoutTask;
    public final BroadcastReceiver connectStateReceiver;
    public int resumeChannel;
    public int localHotspotChannel;
    public final Context context;
    public final WifiManager wifiManager;
    public final WifiP2pManager p2pManager;
    public final SessionController sessionController;
    public final DeviceController deviceController;
    public final HotspotNotifier notifier;

    public static final class HotspotStatus {
        public final boolean supported;
        public final boolean starting;
        public final boolean running;
        public final boolean blocked;
        public final boolean localStarting;
        public final boolean localRunning;
        public final boolean wifiEnabled;
        public final boolean p2pReady;
        public final String ssid;
        public final String passphrase;
        public final String bssid;
        public final boolean hidden;
        public final int frequency;
        public final int clientCount;
        public final boolean configured;
        public final String interfaceName;
        public final String ipAddress;
        public final String errorMessage;

        public HotspotStatus(boolean supported, boolean starting, boolean running, boolean blocked, boolean localStarting,
                boolean localRunning, boolean wifiEnabled, boolean p2pReady, String ssid, String passphrase, String bssid,
                boolean hidden, int frequency, int clientCount, boolean configured, String interfaceName,
                String ipAddress, String errorMessage) {
            this.supported = supported;
            this.starting = starting;
            this.running = running;
            this.blocked = blocked;
            this.localStarting = localStarting;
            this.localRunning = localRunning;
            this.wifiEnabled = wifiEnabled;
            this.p2pReady = p2pReady;
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.bssid = bssid;
            this.hidden = hidden;
            this.frequency = frequency;
            this.clientCount = clientCount;
            this.configured = configured;
            this.interfaceName = interfaceName;
            this.ipAddress = ipAddress;
            this.errorMessage = errorMessage;
        }
    }

    public interface Listener {
        void onCredentialsChanged(String ssid, String password);

        void onReady(HotspotStatus status);
    }

    public static final class HotspotConfig {
        public final String ssid;
        public final String password;
        public final boolean hidden;

        public HotspotConfig(String ssid, String password, boolean hidden) {
            this.ssid = ssid;
            this.password = password;
            this.hidden = hidden;
        }
    }

    public static final class SessionEntry {
        public final String token;
        public final String deviceId;
        public final String userId;

        public SessionEntry(String token, String deviceId, String userId) {
            this.token = token;
            this.deviceId = deviceId;
            this.userId = userId;
        }
    }

    public static final class ReadinessReport {
        public final boolean wifiOk;
        public final String wifiDetail;
        public final boolean p2pOk;
        public final String p2pDetail;
        public final boolean locationOk;
        public final String locationDetail;
        public final boolean permissionOk;
        public final String permissionDetail;
        public final String summary;

        public ReadinessReport(boolean wifiOk, String wifiDetail, boolean p2pOk, String p2pDetail, boolean locationOk,
                String locationDetail, boolean permissionOk, String permissionDetail, String summary) {
            this.wifiOk = wifiOk;
            this.wifiDetail = wifiDetail;
            this.p2pOk = p2pOk;
            this.p2pDetail = p2pDetail;
            this.locationOk = locationOk;
            this.locationDetail = locationDetail;
            this.permissionOk = permissionOk;
            this.permissionDetail = permissionDetail;
            this.summary = summary;
        }
    }

    public static final class ClientEntry {
        public final String key;
        public String displayName;
        public final String ip;
        public final String hostname;
        public final String macAddress;
        public long updatedAt;

        public ClientEntry(String key, String displayName, String ip, String hostname, String macAddress,
                long updatedAt) {
            this.key = key;
            this.displayName = displayName;
            this.ip = ip;
            this.hostname = hostname;
            this.macAddress = macAddress;
            this.updatedAt = updatedAt;
        }

        public String displayText() {
            if (!TextUtils.isEmpty(hostname)) {
                return HotspotManager.normalizeUpper(hostname);
            }
            return HotspotManager.normalizeUpper(ip);
        }
    }

    public static final class TimedEntry {
        public final String hostname;
        public final String address;
        public final long updatedAt;

        public TimedEntry(String hostname, String address, long updatedAt) {
            this.hostname = hostname;
            this.address = address;
            this.updatedAt = updatedAt;
        }
    }

    public static final class AddressResult {
        public final String ip;
        public final String interfaceName;
        public final boolean ready;

        public AddressResult(String ip, String interfaceName, boolean ready) {
            this.ip = ip;
            this.interfaceName = interfaceName;
            this.ready = ready;
        }
    }

    public abstract static class P2pCompat {
        public static void createP2pGroup(WifiP2pManager manager, WifiP2pManager.Channel channel,
                HotspotConfig config, int frequency, WifiP2pManager.ActionListener listener) {
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.newBuilder().setNetworkName(config.ssid)
                    .setPassphrase(config.password).enablePersistentMode(false);
            if (frequency > 0) {
                builder.setGroupOperatingFrequency(frequency);
            }
            manager.createGroup(channel, builder.build(), listener);
        }

        public static int getGroupFrequency(WifiP2pGroup group) {
            return group.getFrequency();
        }

        public static boolean isAndroid10OrLater() {
            return Build.VERSION.SDK_INT >= 29;
        }
    }

    public static final class InterfaceState {
        public final boolean used;
        public final List<String> addresses;

        public InterfaceState(boolean used, List<String> addresses) {
            this.used = used;
            this.addresses = addresses;
        }
    }

    public final void refreshClientNames(String macAddress) {
        // Empty MACs and the "--" placeholder are ignored, so entries without a known MAC are
        // never renamed.
        if (!TextUtils.isEmpty(macAddress) && !"--".equals(macAddress)) {
            for (ClientEntry entry : clients.values()) {
                if (entry != null && TextUtils.equals(entry.macAddress, macAddress)) {
                    entry.displayName = resolveDisplayName(entry, macAddress, customNameOf(entry));
                }
            }
        }
    }

    // Starts "ip neigh show", trying the absolute binary path first and then the one on PATH.
    public final Process startNeighborProcess(String interfaceName) {
        try {
            // The absolute path is tried first; if starting it throws an IOException, the bare
            // name is resolved through PATH.
            String[] binaries = {"/system/bin/ip", "ip"};
            IOException lastError = null;
            int index = 0;
            while (index < 2) {
                String binary = binaries[index];
                ArrayList<String> command = new ArrayList<>();
                command.add(binary);
                command.add("neigh");
                command.add("show");
                if (!TextUtils.isEmpty(interfaceName)) {
                    command.add("dev");
                    command.add(interfaceName.trim());
                }
                try {
                    // stderr is merged into stdout, so error text from ip shows up in the same
                    // stream as the neighbor lines.
                    return new ProcessBuilder(command).redirectErrorStream(true).start();
                } catch (IOException e) {
                    lastError = e;
                    index++;
                }
            }
            throw lastError == null ? new IOException("ip neigh unavailable") : lastError;
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them on this method.
            throw sneakyThrow(undeclared);
        }
    }

    // Picks the best address, preferring interfaces and addresses that were not seen before.
    public final AddressResult pickHotspotAddress(Map<String, InterfaceState> previous) {
        // Interfaces that are loopback, down, unnamed, excluded by name, or without addresses are
        // never picked.
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return new AddressResult("", null, false);
            }
            // Ties keep the earlier candidate: a later address replaces best only with a strictly
            // higher score, and bestScore never decreases.
            int bestScore = Integer.MIN_VALUE;
            AddressResult best = null;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                String name = ni.getName();
                if (!TextUtils.isEmpty(name) && !ni.isLoopback() && ni.isUp()
                        && !isExcludedInterface(name.toLowerCase(Locale.US))) {
                    List<String> addresses = listAddresses(ni);
                    if (addresses.isEmpty()) {
                        continue;
                    }
                    InterfaceState state = previous.get(name);
                    boolean newInterface = state == null;
                    boolean previouslyUnused = state != null && !state.used;
                    for (String address : addresses) {
                        boolean newAddress = state == null || !state.addresses.contains(address);
                        // Addresses already seen on an interface that was already in use are
                        // skipped, so only something that changed since the snapshot can win.
                        if (!newInterface && !newAddress && !previouslyUnused) {
                            continue;
                        }
                        // Bonuses are added to the base score, e.g. an address on a new interface
                        // gets +1000 and +800 for being new, so +1800 in total; a new address on a
                        // previously unused interface gets +800 and +200.
                        int score = scoreAddress(name, address, false, null);
                        if (newInterface) {
                            score += 1000;
                        }
                        if (newAddress) {
                            score += 800;
                        }
                        if (previouslyUnused) {
                            score += 200;
                        }
                        if (best != null && score <= bestScore) {
                            score = bestScore;
                        } else {
                            best = new AddressResult(address, name, true);
                        }
                        bestScore = score;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        } catch (Exception e) {}
        return new AddressResult("", null, false);
    }

    public final void resumeIfIdle() {
        // recoveryPending is cleared even when no resume follows.
        synchronized (lock) {
            recoveryPending = false;
            if (!resumePending || localHotspotActive || groupActive || groupStarting) {
                return;
            }
        }
        // startHotspot is called after the lock is released.
        startHotspot(false);
    }

    public final boolean isValidMac(String macAddress) {
        return !TextUtils.isEmpty(macAddress) && macAddress.contains(":") && !"00:00:00:00:00:00".equals(macAddress);
    }

    public final void registerConnectStateReceiver() {
        try {
            ContextCompat.registerReceiver(context, connectStateReceiver,
                    new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"), 4);
            return;
        } catch (Throwable e) {
            e.getMessage();
            return;
        }
    }

    public final void startP2pGroup(HotspotConfig config, int retries, int generation, int frequency) {
        int attempt;
        synchronized (lock) {
            // Stale calls are dropped here: a start from an older generation, or one arriving
            // after the group is up or the controller stopped, does nothing.
            if (RuntimeProtection.isBlocked() || !groupStarting || groupActive || !controllerActive
                    || generation != startGeneration) {
                return;
            }
            // Each call gets a new attempt number, so callbacks from an earlier attempt can be
            // told apart through isCurrentAttempt.
            attempt = startAttempt + 1;
            startAttempt = attempt;
            pendingGroupConfig = config;
        }
        if (p2pManager != null && p2pChannel != null) {
            AtomicBoolean handled = new AtomicBoolean();
            P2pConnectListener listener = new P2pConnectListener(this, handled, generation, attempt, frequency, config,
                    retries);
            // The configured builder path needs API 29 (Android 10); older releases go straight to
            // the plain createGroup below.
            if (P2pCompat.isAndroid10OrLater()) {
                try {
                    P2pCompat.createP2pGroup(p2pManager, p2pChannel, config, frequency, listener);
                    synchronized (lock) {
                        configuredGroup = true;
                    }
                    notifyStateChanged();
                    return;
                } catch (Throwable e) {
                    // Retry once without a fixed operating frequency.
                    if (frequency > 0) {
                        handled.set(true);
                        // With frequency 0 no operating frequency is set on the builder, so this
                        // recursion runs at most one level deep.
                        startP2pGroup(config, retries, generation, 0);
                        return;
                    }
                }
            }
            // Reached on pre-Android 10, or when the builder path failed with frequency 0; this
            // group uses system-chosen credentials, so configuredGroup is false.
            synchronized (lock) {
                configuredGroup = false;
            }
            try {
                p2pManager.createGroup(p2pChannel, listener);
            } catch (Throwable e) {
                handled.set(true);
                // A failure is reported only if no newer attempt or generation has started since.
                if (isCurrentAttempt(generation, attempt)) {
                    failStart("\u79fb\u52a8\u70ed\u70b9\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            }
            return;
        }
        // Reached when the P2P manager or channel is missing; no attempt is counted in that case.
        failStart("Wi-Fi Direct \u521d\u59cb\u5316\u5931\u8d25");
    }

    public int disconnectUser(String userId, boolean block) {
        String trimmed;
        // Null and blank ids are treated the same: nothing is disconnected and 0 is returned.
        if (userId == null) {
            trimmed = "";
        } else {
            trimmed = userId.trim();
        }
        boolean empty = TextUtils.isEmpty(trimmed);
        boolean removed = false;
        if (empty) {
            return 0;
        }
        // The block is applied before any sessions or devices are disconnected.
        if (block) {
            deviceController.block(trimmed);
        }
        int sessionCount = sessionController.disconnect(trimmed);
        int deviceCount = deviceController.disconnect(trimmed);
        // Local session entries for the user are removed as well, but the count returned only
        // covers the two controllers.
        synchronized (lock) {
            ArrayList<String> keys = new ArrayList<>();
            for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
                SessionEntry value = entry.getValue();
                if (value != null && TextUtils.equals(value.userId, trimmed)) {
                    keys.add(entry.getKey());
                }
            }
            for (String key : keys) {
                if (sessions.remove(key) != null) {
                    removed = true;
                }
            }
        }
        if (removed) {
            notifyStateChanged();
        }
        // State is saved even when nothing was removed.
        saveState();
        return sessionCount + deviceCount;
    }

    public final void removeBinding(String key) {
        if (!TextUtils.isEmpty(key)) {
            boolean removed;
            synchronized (lock) {
                removed = deviceBindings.remove(key) != null;
            }
            if (removed) {
                notifyStateChanged();
            }
        }
    }

    public boolean isWifiEnabled() {
        WifiManager manager = wifiManager;
        if (manager == null) {
            return false;
        }
        // 3 is WifiManager.WIFI_STATE_ENABLED; enabling or disabling counts as off.
        return manager.getWifiState() == 3;
    }

    public void removeStatusListener(Listener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        requestStop(false, null);
    }

    public final void kickRevokedSessions() {
        ArrayList<String> toKick = new ArrayList<>();
        // User ids are collected under the lock and disconnected after it; the set keeps each user
        // from being disconnected twice.
        synchronized (lock) {
            HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
            if (store == null || !store.isEnabled() || sessions.isEmpty()) {
                return;
            }
            HashSet<String> userIds = new HashSet<>();
            for (SessionEntry entry : sessions.values()) {
                if (entry != null && !TextUtils.isEmpty(entry.userId)) {
                    userIds.add(entry.userId);
                }
            }
            for (String userId : userIds) {
                HotspotAuthenticationStore.ClientRecord record = this.authStore.find(userId);
                // Users with no record are left connected; a user is kicked if blocked, expired,
                // revoked or over quota.
                if (record == null || !record.isBlocked() && !record.isExpired() && !record.isRevoked()
                        && !isOverQuota(record)) {
                    continue;
                }
                toKick.add(userId);
            }
        }
        for (String userId : toKick) {
            sessionController.disconnect(userId);
        }
    }

    public final void bindDevice(String key, String macAddress) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(macAddress)) {
            synchronized (lock) {
                unbindDevice(macAddress);
                deviceBindings.put(key, macAddress.trim());
            }
            notifyStateChanged();
            return;
        }
    }

    public final boolean isHotspotInterfacePrefix(String prefix) {
        // The prefix must match exactly; it is not a startsWith test.
        return "p2p".equals(prefix) || "swlan".equals(prefix) || "softap".equals(prefix) || "ap".equals(prefix)
                || "wlan".equals(prefix);
    }

    // Replaces the client list, carrying MAC addresses, timestamps and names over from earlier entries.
    public final void mergeClients(LinkedHashMap<String, ClientEntry> scanned) {
        // An empty scan leaves the current list untouched rather than clearing it.
        if (scanned.isEmpty()) {
            return;
        }
        LinkedHashMap previousByMac = indexByMac(new ArrayList<>(clients.values()));
        AbstractMap<String, ClientEntry> merged = new LinkedHashMap<>(scanned.size());
        for (ClientEntry entry : scanned.values()) {
            if (entry == null) {
                continue;
            }
            ClientEntry previous = findPrevious(entry, previousByMac);
            String macAddress = entry.macAddress;
            long updatedAt = entry.updatedAt;
            if (previous != null) {
                // A MAC address known from the earlier entry is kept when the new scan has none.
                if (TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(previous.macAddress)) {
                    macAddress = previous.macAddress;
                }
                long previousUpdatedAt = previous.updatedAt;
                if (previousUpdatedAt > 0L) {
                    // A timestamp of 0 or less on the earlier entry is ignored; otherwise
                    // updatedAt never moves backwards.
                    updatedAt = Math.max(updatedAt, previousUpdatedAt);
                }
            }
            String displayName = resolveDisplayName(previous, macAddress,
                    !TextUtils.isEmpty(customNameOf(entry)) ? customNameOf(entry) : customNameOf(previous));
            ClientEntry result = new ClientEntry(entry.key, displayName, entry.ip, entry.hostname, macAddress,
                    updatedAt);
            merged.put(result.key, result);
        }
        // Clients missing from this scan are dropped, since the map is replaced as a whole.
        clients.clear();
        clients.putAll(merged);
    }

    public final void discardReservation(WifiManager.LocalOnlyHotspotReservation reservation, int session) {
        // Runs on the main thread. A reservation from an older session is only released; the
        // current session also cancels the local-only hotspot, closes the reservation and stops.
        mainHandler.post(() -> {
            if (!isCurrentSession(session)) {
                releaseReservation(reservation);
                return;
            }
            SoftApBuilderCompat.cancelLocalOnlyHotspot(wifiManager);
            if (reservation != null) {
                try {
                    reservation.close();
                } catch (Throwable e) {}
            }
            stopIfCurrent(session);
        });
    }

    public void clearClientRules() {
        sessionController.clear();
        deviceController.clear();
    }

    public final void stopHotspotInternal() {
        // Pending poll, retry and start timeout callbacks are removed first so none of them runs
        // during or after teardown.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(retryTask);
        mainHandler.removeCallbacks(startTimeoutTask);
        cancelPendingWork();
        boolean p2pMode = isP2pMode();
        boolean resume;
        WifiManager.LocalOnlyHotspotReservation reservation;
        synchronized (lock) {
            // A resume is kept only with auto resume enabled, and only for a local hotspot, a
            // resume already pending, or a group that is active or starting outside P2P mode.
            if (isAutoResumeEnabled() && (localHotspotActive || resumePending || (groupActive || groupStarting) && !p2pMode)) {
                resume = true;
            } else {
                resume = false;
            }
            int channel;
            if (localHotspotActive) {
                channel = normalizeChannel(localHotspotChannel);
            } else if (resumePending) {
                channel = resumeChannel;
            } else {
                // Channel 1 is the fallback when there is neither an active local hotspot nor a
                // pending resume.
                channel = 1;
            }
            String name;
            if (localHotspotActive) {
                name = localHotspotName;
            } else {
                name = resumeName;
            }
            if (TextUtils.isEmpty(name)) {
                name = defaultHotspotName(channel);
            }
            // The reservation is read under the lock but released after it, so close() is never
            // called while holding the lock.
            reservation = this.reservation;
            clearGroupState();
            if (resume) {
                resumePending = true;
                resumeChannel = channel;
                resumeName = name;
                localHotspotActive = false;
                localHotspotChannel = 0;
                localHotspotName = null;
            } else {
                resetState();
            }
            // lastError is cleared on both paths, so a stop never leaves an old error behind.
            lastError = null;
        }
        releaseReservation(reservation);
        finishStop(resume);
        sessionController.stop();
        deviceController.stop();
        notifier.reset();
        sessionController.setInterface(null);
        deviceController.setInterface(null);
        refreshClients();
        notifyStateChanged();
    }

    public final boolean isP2pMode() {
        return isMode(1);
    }

    public boolean releaseUser(String userId) {
        String trimmed;
        if (userId == null) {
            trimmed = "";
        } else {
            trimmed = userId.trim();
        }
        if (TextUtils.isEmpty(trimmed)) {
            return false;
        }
        return deviceController.unblock(trimmed);
    }

    // Returns the address up to and including its last dot, e.g. the subnet prefix of an IPv4 address.
    public final String subnetPrefix(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        int lastIndexOf = address.lastIndexOf(46);
        if (lastIndexOf <= 0) {
            return address;
        }
        lastIndexOf++;
        return address.substring(0, lastIndexOf);
    }

    public final void notifyCredentialsChanged(String ssid, String password) {
        for (Listener listener : listeners) {
            listener.onCredentialsChanged(ssid, password);
        }
    }

    public final void stopIfCurrent(int session) {
        if (isCurrentSession(session)) {
            stopHotspotInternal();
        }
    }

    public final String localHotspotErrorMessage(int reason) {
        // The reason codes are LocalOnlyHotspotCallback errors: 3 incompatible mode, 1 no channel,
        // 4 tethering disallowed; others get the generic text.
        if (reason == 3) {
            return "\u5f53\u524d\u7cfb\u7edf\u70ed\u70b9\u6a21\u5f0f\u51b2\u7a81\uff0c\u65e0\u6cd5\u5f00\u542f\u9690\u85cf\u70ed\u70b9";
        }
        if (reason == 1) {
            return "\u5f53\u524d\u8bbe\u5907\u6682\u65f6\u65e0\u6cd5\u5206\u914d\u70ed\u70b9\u4fe1\u9053\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        if (reason == 4) {
            return "\u7cfb\u7edf\u9650\u5236\u4e86\u672c\u673a\u70ed\u70b9\u80fd\u529b\uff0c\u65e0\u6cd5\u5f00\u542f\u9690\u85cf\u70ed\u70b9";
        }
        return "\u9690\u85cf\u70ed\u70b9\u542f\u52a8\u5931\u8d25";
    }

    public final void requestGroupInfo(boolean fallbackOnFailure) {
        if (p2pManager != null && p2pChannel != null) {
            int session = currentSession();
            try {
                // The session is read before the request; a reply that arrives after a newer
                // session started is dropped.
                p2pManager.requestGroupInfo(p2pChannel, group -> mainHandler.post(() -> {
                    if (isCurrentSession(session)) {
                        onGroupInfo(group, fallbackOnFailure);
                    }
                }));
                return;
            } catch (Throwable e) {
                if (fallbackOnFailure) {
                    onGroupInfoUnavailable();
                }
                return;
            }
        }
        if (fallbackOnFailure) {
            onGroupInfoUnavailable();
        }
    }

    public final void reloadAuthStore() {
        // Pending work is cancelled before the new store is loaded and handed to both controllers.
        cancelPendingWork();
        HotspotAuthenticationStore.StoreSnapshot store = HotspotAuthenticationStore.load(context);
        synchronized (lock) {
            authStore = store;
        }
        authHolder.update(store);
        sessionController.setAuthStore(store);
        deviceController.setAuthStore(store);
    }

    public final void publishStatus(HotspotStatus status) {
        HotspotStatus current = buildStatus();
        // The active flags come from a freshly built status, while listeners and the store get the
        // status passed in; the two can differ.
        RuntimeProtection.setActive(this,
                !current.blocked && (current.running || current.starting || current.localStarting || current.localRunning));
        AppStateMonitor.setHotspotActive(this,
                !current.blocked && (current.running || current.starting || current.localStarting || current.localRunning));
        updateKeepAlive();
        for (Listener listener : listeners) {
            listener.onReady(status);
        }
        HotspotStatusStore.get(context).publish(status);
        ServiceNotifier.update(context);
        MobileHotspotForegroundService.refresh(context);
    }

    public final boolean isDeviceBound(String deviceId) {
        // Empty ids and the "--" placeholder never count as bound. This reads the maps without
        // taking the lock.
        if (!TextUtils.isEmpty(deviceId) && !"--".equals(deviceId)) {
            for (String bound : deviceBindings.values()) {
                if (TextUtils.equals(bound, deviceId)) {
                    return true;
                }
            }
            for (SessionEntry entry : sessions.values()) {
                if (entry != null && TextUtils.equals(entry.deviceId, deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void clearRefreshFlags() {
        refreshPending = false;
        rescanPending = false;
    }

    public final void requestGroupClients() {
        if (p2pManager != null && p2pChannel != null) {
            int session = currentSession();
            try {
                // Replies from an older session are dropped; a missing manager or channel does
                // nothing, unlike a failed request.
                p2pManager.requestGroupInfo(p2pChannel, group -> mainHandler.post(() -> {
                    if (isCurrentSession(session)) {
                        onGroupClients(group);
                    }
                }));
                return;
            } catch (Throwable e) {
                onClientQueryFailed();
                return;
            }
        }
    }

    public final void applyTrafficPolicy() {
        TrafficPolicy policy;
        // A null policy is passed when the policy is disabled, so both controllers always receive
        // the same value.
        if (isTrafficPolicyEnabled()) {
            policy = buildTrafficPolicy();
        } else {
            policy = null;
        }
        sessionController.setTrafficPolicy(policy);
        deviceController.setTrafficPolicy(policy);
    }

    public final boolean ensureP2pChannel() {
        boolean ready;
        synchronized (lock) {
            WifiP2pManager.Channel channel = p2pChannel;
            ready = true;
            if (channel != null) {
                return true;
            }
        }
        WifiP2pManager manager = p2pManager;
        if (manager == null) {
            return false;
        }
        // initialize is called outside the lock; the lambda runs when the channel is lost and
        // rebuilds the state on the main looper.
        WifiP2pManager.Channel channel = manager.initialize(context, Looper.getMainLooper(), () -> {
            synchronized (lock) {
                p2pChannel = null;
                // With auto resume on, an active local hotspot or a pending resume turns into a
                // pending resume with its channel and name kept; otherwise all state is reset and
                // an error is set.
                boolean resume = isAutoResumeEnabled() && (localHotspotActive || resumePending);
                clearGroupState();
                if (resume) {
                    resumePending = true;
                    resumeChannel = localHotspotActive ? normalizeChannel(localHotspotChannel) : normalizeChannel(resumeChannel);
                    // resumeChannel has already been updated on the line above, so the default
                    // name uses the new channel.
                    resumeName = TextUtils.isEmpty(localHotspotName) ? defaultHotspotName(resumeChannel) : localHotspotName;
                    localHotspotActive = false;
                    localHotspotChannel = 0;
                    localHotspotName = null;
                    lastError = null;
                } else {
                    resetState();
                    lastError = "Wi-Fi Direct \u901a\u9053\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5";
                }
            }
            sessionController.stop();
            deviceController.stop();
            notifier.reset();
            refreshClients();
            notifyStateChanged();
        });
        synchronized (lock) {
            // Another caller may have stored a channel while initialize ran without the lock; the
            // first stored channel is kept.
            if (p2pChannel == null) {
                p2pChannel = channel;
            }
            if (p2pChannel == null) {
                // Only false when initialize gave no channel and no other caller set one.
                ready = false;
            }
        }
        return ready;
    }
}
