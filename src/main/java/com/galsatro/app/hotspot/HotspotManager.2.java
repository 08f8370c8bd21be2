package com.galsatro.app.hotspot;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsatro.app.security.RuntimeProtection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HotspotManager {

    public WifiP2pManager.Channel p2pChannel;
    public boolean active;
    public boolean starting;
    public boolean stopping;
    public boolean restarting;
    public int sessionId;
    public int retryCount;
    public HotspotConfig pendingConfig;
    public boolean arpDisabled;
    public boolean startPending;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public volatile boolean shuttingDown;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final LinkedHashMap clients = new LinkedHashMap<>();
    public final LinkedHashMap deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap recentMacs = new LinkedHashMap<>();
    public final LinkedHashMap trafficByClient = new LinkedHashMap<>();
    public final LinkedHashMap trafficByIp = new LinkedHashMap<>();
    public final LinkedHashMap byteCounts = new LinkedHashMap<>();
    public final LinkedHashMap addresses = new LinkedHashMap<>();
    public final LinkedHashMap clientEntries = new LinkedHashMap<>();
    public final LinkedHashMap clientKeys = new LinkedHashMap<>();
    public final LinkedHashMap aliasMap = new LinkedHashMap<>();
    public final Runnable refreshTask;
    public final Runnable delayedRunnable;
    public int startGeneration;
    public final WifiP2pManager p2pManager;
    public final SharedPreferences prefs;
    public final ApController apController;
    public final Socks5Server socksProxy;

    public static final class HotspotConfig {
        public final String ssid;
        public final String passphrase;
        public final boolean persistent;

        public HotspotConfig(String ssid, String passphrase, boolean persistent) {
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.persistent = persistent;
        }
    }

    public static final class PortConfig {
        public final int httpPort;
        public final int socksPort;
        public final boolean httpEnabled;
        public final boolean backoffEnabled;
        public final boolean auto;

        public PortConfig(int httpPort, int socksPort, boolean httpEnabled, boolean backoffEnabled, boolean auto) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
            this.httpEnabled = httpEnabled;
            this.backoffEnabled = backoffEnabled;
            this.auto = auto;
        }
    }

    public static final class ClientEntry {
        public final String name;
        public final String ip;
        public final String deviceAddress;

        public ClientEntry(String name, String ip, String deviceAddress) {
            this.name = name;
            this.ip = ip;
            this.deviceAddress = deviceAddress;
        }
    }

    public static final class StatusReport {
        public final boolean hotspotActive;
        public final String hotspotDetail;
        public final boolean httpProxyActive;
        public final String httpProxyDetail;
        public final boolean socksProxyActive;
        public final String socksProxyDetail;
        public final boolean authActive;
        public final String authDetail;
        public final String summary;

        public StatusReport(boolean hotspotActive, String hotspotDetail, boolean httpProxyActive, String httpProxyDetail,
                boolean socksProxyActive, String socksProxyDetail, boolean authActive, String authDetail, String summary) {
            this.hotspotActive = hotspotActive;
            this.hotspotDetail = hotspotDetail;
            this.httpProxyActive = httpProxyActive;
            this.httpProxyDetail = httpProxyDetail;
            this.socksProxyActive = socksProxyActive;
            this.socksProxyDetail = socksProxyDetail;
            this.authActive = authActive;
            this.authDetail = authDetail;
            this.summary = summary;
        }
    }

    public static final class NeighborEntry {
        public final String address;
        public final String clientId;
        public final String address2;
        public final boolean connected;

        public NeighborEntry(String address, String clientId, String address2, boolean connected) {
            this.address = address;
            this.clientId = clientId;
            this.address2 = address2;
            this.connected = connected;
        }
    }

    public static final class ClientEntry2 {
        public final String macAddress;
        public String alias;
        public final String ip;
        public final String hostname;
        public final String vendor;
        public long lastSeen;

        public ClientEntry2(String macAddress, String alias, String ip, String hostname, String vendor, long lastSeen) {
            this.macAddress = macAddress;
            this.alias = alias;
            this.ip = ip;
            this.hostname = hostname;
            this.vendor = vendor;
            this.lastSeen = lastSeen;
        }

        public String displayName() {
            // The hostname is preferred; the IP is used when the hostname is empty.
            if (!TextUtils.isEmpty(hostname)) {
                return HotspotManager.normalizeUpper(hostname);
            }
            return HotspotManager.normalizeUpper(ip);
        }
    }

    public static final class ClientDetails {
        public final String macAddress;
        public final String ip;
        public final String hostname;
        public final String deviceName;
        public final String vendor;
        public final String iface;
        public final String userName;

        public ClientDetails(String macAddress, String ip, String hostname, String deviceName, String vendor,
                String iface, String userName) {
            this.macAddress = macAddress;
            this.ip = ip;
            this.hostname = hostname;
            this.deviceName = deviceName;
            this.vendor = vendor;
            this.iface = iface;
            this.userName = userName;
        }
    }

    public static final class TrafficCounter {
        public long uploadBytes;
        public long downloadBytes;

        public TrafficCounter() {}
    }

    public static final class ClientSession {
        public final String macAddress;
        public final String ipAddress;
        public final String hostname;
        public final String deviceName;
        public final String vendor;
        public final String authStatus;
        public final boolean authorized;
        public final boolean blocked;
        public final long connectedAt;
        public final long durationMs;
        public final long rxBytes;
        public final long txBytes;

        public ClientSession(String macAddress, String ipAddress, String hostname, String deviceName, String vendor,
                String authStatus, boolean authorized, boolean blocked, long connectedAt, long durationMs,
                long rxBytes, long txBytes) {
            this.macAddress = macAddress;
            this.ipAddress = ipAddress;
            this.hostname = hostname;
            this.deviceName = deviceName;
            this.vendor = vendor;
            this.authStatus = authStatus;
            this.authorized = authorized;
            this.blocked = blocked;
            this.connectedAt = connectedAt;
            // A negative duration is stored as 0.
            this.durationMs = Math.max(0L, durationMs);
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }

        public boolean isAuthenticated() {
            // This needs the authorized flag and a non-empty status that differs from the literal
            // marker string.
            return authorized && !TextUtils.isEmpty(authStatus) && !"未认证".equals(authStatus);
        }
    }

    public static final class DeviceInfo {
        public final String clientKey;
        public final String ip;
        public final String macAddress;

        public DeviceInfo(String clientKey, String ip, String macAddress) {
            this.clientKey = clientKey;
            this.ip = ip;
            this.macAddress = macAddress;
        }
    }

    public static final class TimedEntry {
        public final String ipAddress;
        public final String value;
        public final long expiresAt;

        public TimedEntry(String ipAddress, String value, long expiresAt) {
            this.ipAddress = ipAddress;
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public static final class AccessRule {
        public final String macAddress;
        public final String label;
        public final boolean allowed;

        public AccessRule(String macAddress, String label, boolean allowed) {
            this.macAddress = macAddress;
            this.label = label;
            this.allowed = allowed;
        }
    }

    public final ArrayList collectClientAddresses() {
        ArrayList list = new ArrayList<>();
        // Addresses from the three maps are merged without duplicates and then sorted.
        for (String address : (Collection<String>) addresses.values()) {
            addIfAbsent(list, address);
        }
        for (ClientEntry entry : (Collection<ClientEntry>) clientEntries.values()) {
            if (entry != null && !TextUtils.isEmpty(entry.ip)) {
                addIfAbsent(list, entry.ip);
            }
        }
        for (DeviceInfo info : (Collection<DeviceInfo>) deviceInfos.values()) {
            if (info != null && !TextUtils.isEmpty(info.ip)) {
                addIfAbsent(list, info.ip);
            }
        }
        sortAddresses(list);
        return list;
    }

    public final void removeDeviceInfo(String clientKey) {
        if (!TextUtils.isEmpty(clientKey)) {
            String ip = "";
            synchronized (lock) {
                DeviceInfo info = (DeviceInfo) deviceInfos.remove(clientKey);
                if (info != null) {
                    ip = info.ip;
                    refreshNeighbor(ip);
                }
            }
            // Status is published only when an entry with an IP was actually removed.
            if (!TextUtils.isEmpty(ip)) {
                publishStatus();
            }
        }
    }

    public final boolean isModeAvailable(int mode) {
        // Mode 1 selects local-only and mode 2 tethering; every other value falls back to P2P.
        if (mode == 1) {
            return isLocalOnlyHotspotAvailable();
        }
        if (mode == 2) {
            return isTetheringAvailable();
        }
        return isP2pAvailable();
    }

    public final boolean tryRecover(boolean allowDeferred) {
        if (RuntimeProtection.isBlocked()) {
            return false;
        }
        boolean p2pMode;
        boolean proxiesDown;
        // The state is read under the lock and acted on after it is released. While a start, stop
        // or restart is in progress, nothing is recovered.
        synchronized (lock) {
            if (starting || stopping || restarting) {
                return false;
            }
            // If the hotspot is active and both proxies run, the method returns false further
            // down, because p2pMode stays false.
            if (active) {
                proxiesDown = !(apController.isRunning() && socksProxy.isRunning());
                p2pMode = false;
            } else {
                p2pMode = isP2pModeSelected();
                proxiesDown = false;
            }
        }
        if (proxiesDown) {
            // Hotspot is up but a proxy stopped: restart the proxies only
            String gateway = currentGatewayAddress();
            restartProxies(TextUtils.isEmpty(gateway) ? null : gateway);
            publishStatus();
            return true;
        }
        if (!p2pMode) {
            return false;
        }
        if (!hasRequiredPermissions()) {
            // If permissions are missing, recovery is deferred only when allowed, and that still
            // counts as handled.
            if (allowDeferred) {
                scheduleRecovery();
                return true;
            }
            return false;
        }
        prepareStart();
        startP2pHotspot(allowDeferred);
        return true;
    }

    public void setIpv6SharingDisabled(boolean disabled) {
        // Nothing happens when the setting is unchanged. Otherwise both proxies are updated before
        // the preference is saved.
        if (isIpv6SharingDisabled() == disabled) {
            return;
        }
        apController.setIpv6SharingDisabled(disabled);
        socksProxy.setIpv6SharingDisabled(disabled);
        prefs.edit().putBoolean("mobile_hotspot_disable_ipv6_sharing", disabled).apply();
    }

    public final List buildSessionEntries(String gatewayAddr, String ownMac, String wifiIface) {
        LinkedHashMap entries = new LinkedHashMap<>();
        collectArpNeighbors(gatewayAddr, ownMac, wifiIface, entries);
        // The neighbour command runs only when ARP gave no entries, including when ARP reading is
        // disabled.
        if (entries.isEmpty()) {
            collectIpNeighbors(gatewayAddr, ownMac, wifiIface, entries);
        }
        return new ArrayList<>(entries.values());
    }

    public final void addPendingEntry(String clientKey, String ipAddress, String macAddress) {
        String mac = trimToEmpty(macAddress);
        if (TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(mac)) return;
        clearRefreshTime();
        registerDeviceName(ipAddress);
        synchronized (lock) {
            String normalizedIp = ipAddress.trim();
            // The IP is forgotten before the new MAC and device info are recorded. A second entry
            // with the same client key replaces the first.
            forgetClient(normalizedIp);
            putTimedEntry(normalizedIp, mac);
            deviceInfos.put(clientKey, new DeviceInfo(clientKey, normalizedIp, mac));
            refreshNeighbor(normalizedIp);
        }
        // Status is published outside the lock.
        publishStatus();
    }

    public boolean hasProfileOverride() {
        return isHttpProfileOverridden() || isSocksProfileOverridden();
    }

    /** Adds traffic to a user; returns the user name when this traffic exhausted its quota, else "". */
    public final String addByteCount(String userName, long bytes) {
        // Zero or negative byte counts and blank user names are ignored and report no exhaustion.
        if (TextUtils.isEmpty(userName) || bytes <= 0L) return "";
        String user = userName.trim();
        if (TextUtils.isEmpty(user)) return "";
        HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
        // This records the exhausted state before adding traffic, so the user name is returned
        // only on the call that crosses the quota, not on later calls.
        boolean wasExhausted = false;
        if (store != null) {
            HotspotAuthenticationStore.UserRecord before = store.findUser(user);
            wasExhausted = before != null && before.isTrafficExhausted();
            this.authStore.addTraffic(user, bytes);
        }
        Long current = (Long) byteCounts.get(user);
        byteCounts.put(user, HotspotNativeCore.saturatingAdd(current != null ? current.longValue() : 0L, bytes));
        scheduleRetry();
        // authStore is read again rather than reusing the earlier local, and nothing is returned
        // when it is null.
        HotspotAuthenticationStore.StoreSnapshot latest = this.authStore;
        if (latest == null) return "";
        HotspotAuthenticationStore.UserRecord after = latest.findUser(user);
        return after != null && after.isTrafficExhausted() && !wasExhausted ? user : "";
    }

    public final void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    public final void collectArpNeighbors(String gatewayAddr, String ownMac, String wifiIface, Map entries) {
        if (arpDisabled) return;
        // The columns of /proc/net/arp are IP address, HW type, Flags, HW address, Mask and
        // Device. Rows with fewer than 6 columns are skipped.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("IP address")) continue;
                String[] cols = line.trim().split("\\s+");
                if (cols.length < 6) continue;
                String ip = cols[0];
                String flags = cols[2];
                String mac = normalizeKey(cols[3]);
                String iface = cols[5];
                // An all-zero hardware address marks an incomplete neighbour and is skipped.
                // gatewayAddr must be non-null because equals is called on it.
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) continue;
                if (gatewayAddr.equals(ip)) continue;
                if (!checkAuthResult(ip, ownMac, iface, wifiIface, flags)) continue;
                // Every row kept from the ARP table is marked connected, unlike the ip-neighbour
                // path.
                putNeighborEntry(entries, new NeighborEntry(ip, mac, iface == null ? "" : iface.trim(), true));
            }
            // This is reached only when the whole table was read without an exception. On error,
            // entries added so far stay in the map.
            onArpTableRead();
        } catch (Exception e) {
            handleError("collectHotspotNeighborEntriesFromArp", e);
        }
    }

    public final void onGroupCreateFailed(int reason, HotspotConfig config, int attempt, int session, int token,
            int fallbackAttempts) {
        // A callback from an older start attempt or session must not retry or fail the current
        // one.
        if (!isCurrentAttempt(session, token)) {
            return;
        }
        // reason 2 is WifiP2pManager.BUSY: drop the old group and retry with a growing delay
        if (reason == 2 && attempt < 3 && p2pManager != null && p2pChannel != null) {
            // The retry runs after a delay, so it checks the attempt again; a newer start may have
            // begun meanwhile. A retry passes 0 fallback attempts.
            Runnable retry = () -> {
                if (isCurrentAttempt(session, token)) {
                    startP2pGroup(config, attempt + 1, session, 0);
                }
            };
            try {
                // The retry is scheduled whether or not the old group could be removed. The delay
                // grows with the attempt: attempts 0, 1 and 2 wait 400, 800 and 1200 ms.
                p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onFailure(int failureReason) {
                        HotspotManager.mainHandlerOf(HotspotManager.this).postDelayed(retry, (attempt + 1) * 400L);
                    }

                    @Override
                    public void onSuccess() {
                        HotspotManager.mainHandlerOf(HotspotManager.this).postDelayed(retry, (attempt + 1) * 400L);
                    }
                });
                return;
            } catch (Throwable ignored) {}
        }
        // The fallback restart is only for non-busy reasons. A busy failure that has used up its
        // three retries goes straight to failStart.
        if (fallbackAttempts > 0 && reason != 2) {
            startP2pGroup(config, attempt, session, 0);
            return;
        }
        failStart(p2pFailureMessage(reason));
    }

    public boolean shouldReuseDeviceHttpProfile() {
        // An HTTP or SOCKS profile override always wins over reuse.
        return isReuseDeviceHttpProfileEnabled() && !hasProfileOverride();
    }

    public final void recordTraffic(String ipAddress, String userName, long rxBytes, long txBytes) {
        // Negative counters are clamped to 0. A report where both directions are 0 changes
        // nothing.
        long rx = Math.max(0L, rxBytes);
        long tx = Math.max(0L, txBytes);
        if (TextUtils.isEmpty(ipAddress) || (rx == 0L && tx == 0L)) return;
        clearRefreshTime();
        registerDeviceName(ipAddress);
        String exhaustedUser;
        synchronized (lock) {
            forgetClient(ipAddress);
            // Traffic goes to the client key when the IP has one, otherwise it is kept per IP
            // address.
            String clientKey = (String) clientKeys.get(ipAddress);
            if (TextUtils.isEmpty(clientKey)) {
                addTraffic(trafficByIp, ipAddress, rx, tx);
            } else {
                addTraffic(trafficByClient, clientKey, rx, tx);
            }
            // addByteCount runs here with the lock held.
            exhaustedUser = addByteCount(userName, rx + tx);
        }
        // Proxies are told about exhaustion and clients are republished outside the lock.
        if (!TextUtils.isEmpty(exhaustedUser)) {
            apController.onTrafficExhausted(exhaustedUser);
            socksProxy.onTrafficExhausted(exhaustedUser);
            publishClients();
        }
    }

    public void setNetworkSwitchAutoPauseEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_network_switch_auto_pause_enabled", enabled).apply();
        // Turning the feature off also resumes from any pause it caused.
        if (!enabled) {
            resumeFromNetworkPause();
        }
    }

    public final void collectIpNeighbors(String gatewayAddr, String ownMac, String wifiIface, Map entries) {
        Process process = null;
        try {
            process = startNeighProcess(wifiIface);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is parsed as an address followed by "dev <iface>", "lladdr <mac>"
                    // and a final state token. Lines with fewer than 4 tokens are skipped.
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 4) continue;
                    String ip = cols[0];
                    // Any address containing ':' is skipped, so only IPv4 neighbours are
                    // collected. The gateway itself is excluded.
                    if (TextUtils.isEmpty(ip) || ip.contains(":") || gatewayAddr.equals(ip)) continue;
                    String iface = "";
                    String mac = "";
                    for (int i = 1; i < cols.length; i++) {
                        if ("dev".equals(cols[i]) && i + 1 < cols.length) {
                            iface = cols[i + 1];
                            i++;
                        } else if ("lladdr".equals(cols[i]) && i + 1 < cols.length) {
                            mac = normalizeKey(cols[i + 1]);
                            i++;
                        }
                    }
                    // The last token is taken as the neighbour state whatever precedes it.
                    String stateToken = cols[cols.length - 1];
                    if (TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) continue;
                    if (!isClientAllowed(ip, ownMac, iface, wifiIface, stateToken)) continue;
                    putNeighborEntry(entries, new NeighborEntry(ip, mac, iface.trim(), isNeighborValid(stateToken)));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // the neighbour table is optional; failures leave the entries as they are
        } finally {
            // The process is destroyed on every path, including after a read error.
            if (process != null) process.destroy();
        }
    }

    public final void onGroupInfo(WifiP2pGroup group, boolean recoverIfMissing) {
        if (isP2pModeSelected()) {
            // Only a group this device owns counts as a running hotspot. Otherwise a recovery may
            // be scheduled.
            if (group != null && group.isGroupOwner()) {
                HotspotConfig config;
                synchronized (lock) {
                    config = pendingConfig;
                    if (config == null) {
                        config = defaultConfig();
                    }
                }
                // Empty names or passphrases reported by the group fall back to the config.
                // matchesConfig is false when the group reports different values.
                String ssid = TextUtils.isEmpty(group.getNetworkName()) ? config.ssid : group.getNetworkName();
                String passphrase = TextUtils.isEmpty(group.getPassphrase()) ? config.passphrase : group.getPassphrase();
                boolean matchesConfig = config.ssid.equals(ssid) && config.passphrase.equals(passphrase);
                onHotspotStarted(ssid, passphrase, group.getInterface(), matchesConfig, null,
                        mapClients(group.getClientList()), null);
                return;
            }
            if (recoverIfMissing) {
                scheduleRecovery();
            }
        }
    }

    public boolean isReuseDeviceHttpProfileEnabled() {
        return prefs.getBoolean("mobile_hotspot_reuse_device_http_profile_enabled", false);
    }

    public final void putTimedEntry(String ipAddress, String macAddress) {
        // ipAddress must be non-null; it is trimmed before the empty check.
        String ip = ipAddress.trim();
        String mac = trimToEmpty(macAddress);
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(mac)) return;
        removeStaleEntries();
        // The third argument is the current elapsedRealtime, that is, the time of recording. Stale
        // entries are removed before the new one is added.
        recentMacs.put(ip, new TimedEntry(ip, mac, SystemClock.elapsedRealtime()));
    }

    public void setReuseDeviceHttpProfileEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_reuse_device_http_profile_enabled", enabled).apply();
        // The device profile is refreshed before the settings are applied, so the new profile is
        // used.
        if (enabled) {
            refreshDeviceHttpProfile();
        }
        applyProfileSettings();
    }

    /** Merged proxy log lines, capped at 80, always keeping up to 12 of the newest fingerprint-reuse lines. */
    public final List getLogLines() {
        List list = new ArrayList<>();
        list.addAll(apController.getLogLines());
        list.addAll(socksProxy.getLogLines());
        // Sorting compares whole lines as strings; the trimming below treats the end of the sorted
        // list as the newest lines.
        Collections.sort(list);
        if (list.size() <= 80) {
            return list;
        }
        // There are two passes over the list, both walking from the end. The first reserves up to
        // 12 lines containing the literal marker. The second fills the rest of the 80 slots with
        // the remaining lines, newest first. Example: with 100 lines and 5 marker lines among the
        // oldest 20, the result holds those 5 plus the 75 newest other lines.
        boolean[] keep = new boolean[list.size()];
        int kept = 0;
        for (int i = list.size() - 1; i >= 0 && kept < 12; i--) {
            String line = (String) list.get(i);
            if (line != null && line.contains("HTTP 指纹复用")) {
                keep[i] = true;
                kept++;
            }
        }
        for (int i = list.size() - 1; i >= 0 && kept < 80; i--) {
            if (!keep[i]) {
                keep[i] = true;
                kept++;
            }
        }
        // This copies in ascending index order, so the result keeps the sorted order rather than
        // the order in which lines were selected.
        List result = new ArrayList<>(80);
        for (int i = 0; i < list.size(); i++) {
            if (keep[i]) {
                result.add((String) list.get(i));
            }
        }
        return result;
    }

    public final void onGroupChanged(WifiP2pGroup group) {
        if (RuntimeProtection.isBlocked()) {
            forceStop();
            return;
        }
        if (!isP2pModeSelected()) {
            return;
        }
        boolean retry = false;
        if (group != null && group.isGroupOwner()) {
            // The group is back, so any pending re-check from the missing-group path below is
            // cancelled.
            mainHandler.removeCallbacks(refreshTask);
            HotspotConfig config;
            synchronized (lock) {
                config = pendingConfig;
                if (config == null) {
                    config = defaultConfig();
                }
            }
            if (P2pGroupTracker.isEnabled()) {
                synchronized (lock) {
                    // The tracker only sees groups formed while a start is still in progress.
                    if (starting && !active) {
                        P2pGroupTracker.onGroupFormed(group);
                    }
                }
            }
            String ssid = TextUtils.isEmpty(group.getNetworkName()) ? config.ssid : group.getNetworkName();
            String passphrase = TextUtils.isEmpty(group.getPassphrase()) ? config.passphrase : group.getPassphrase();
            boolean matchesConfig = config.ssid.equals(ssid) && config.passphrase.equals(passphrase);
            onHotspotStarted(ssid, passphrase, group.getInterface(), matchesConfig, null,
                    mapClients(group.getClientList()), null);
            return;
        }
        boolean wasActive;
        synchronized (lock) {
            wasActive = active;
        }
        if (wasActive) {
            // the group may be reported missing briefly; ask again up to two times
            synchronized (lock) {
                // retryCount is not reset on this path. After two re-checks, the next missing
                // report ends the hotspot through onGroupUnavailable.
                int attempts = retryCount;
                if (attempts < 2) {
                    retry = true;
                }
                if (retry) {
                    retryCount = attempts + 1;
                }
            }
            if (retry) {
                mainHandler.postDelayed(refreshTask, 500L);
                return;
            }
            onGroupUnavailable();
            return;
        }
        onGroupLost();
    }

    /** True for "wlanN" with N greater than zero. */
    public final boolean isMobileInterface(String name) {
        // "wlan" alone is false and "wlan0" is false; "wlan1" and "wlan01" are true. Digits too
        // long for an int throw NumberFormatException and give false.
        if (!TextUtils.isEmpty(name) && name.startsWith("wlan") && name.length() > 4) {
            for (int i = 4; i < name.length(); i++) {
                if (!Character.isDigit(name.charAt(i))) return false;
            }
            try {
                if (Integer.parseInt(name.substring(4)) > 0) {
                    return true;
                }
            } catch (NumberFormatException e) {}
        }
        return false;
    }

    public void refreshAll() {
        refreshServices();
        pruneClients();
        publishClients();
        publishStatus();
    }

    public final boolean isClientRecent(ClientEntry2 client) {
        if (client == null) {
            return false;
        }
        // A pinned vendor is always recent. A lastSeen of 0 or less is never recent.
        if (isPinned(client.vendor)) {
            return true;
        }
        if (client.lastSeen <= 0L) {
            return false;
        }
        // This is recent for up to 5000 ms after lastSeen. A lastSeen in the future clamps to 0
        // and counts as recent.
        return Math.max(0L, SystemClock.elapsedRealtime() - client.lastSeen) <= 5000L;
    }

    public final List getSiteLocalAddresses(NetworkInterface networkInterface) {
        ArrayList list = new ArrayList<>();
        try {
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress address = inetAddresses.nextElement();
                // Only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) are listed. An
                // exception returns whatever was collected so far.
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    String hostAddress = address.getHostAddress();
                    if (!TextUtils.isEmpty(hostAddress)) {
                        list.add(hostAddress);
                    }
                }
            }
        } catch (Exception e) {}
        return list;
    }

    public final void onStartFailed(int reason, int session) {
        synchronized (lock) {
            // A failure from an earlier session is ignored.
            if (session != sessionId) {
                return;
            }
        }
        failStart(startFailureMessage(reason));
    }

    public final boolean hasActiveSession(String address) {
        if (TextUtils.isEmpty(address)) return false;
        for (String known : (Collection<String>) addresses.values()) {
            if (TextUtils.equals(known, address)) return true;
        }
        return false;
    }
}
