package com.galsatro.app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsatro.app.security.RuntimeProtection;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import unnamed.HotspotQuotaManager;

public final class HotspotManager {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final SharedPreferences prefs;
    public final ProxyServer apController;
    public final WifiP2pManager p2pManager;
    public final Socks5Server socksProxy;

    public WifiP2pManager.Channel p2pChannel;

    /**
     * transport is a NetworkCapabilities TRANSPORT_ constant. Before API 23 only Wi-Fi and
     * cellular are mapped, and any other transport returns false.
     */
    public final boolean hasActiveTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(transport);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        return (transport == NetworkCapabilities.TRANSPORT_WIFI && info.getType() == ConnectivityManager.TYPE_WIFI) ||
               (transport == NetworkCapabilities.TRANSPORT_CELLULAR && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public String gatewayAddress;
    public boolean addressResolved;
    public String defaultNetwork;
    public String groupName;
    public String groupOwnerAddress;
    public String restartTarget;
    public String errorMessage;
    public int channelIndex;

    public HotspotConfig pendingConfig;
    public WifiManager.LocalOnlyHotspotReservation reservation;

    public int retryCount;
    public long idleSince;
    public long lastEventTime;
    public boolean startPending;
    public boolean restartPending;
    public boolean starting;
    public boolean receiverRegistered;
    public boolean customConfig;
    public boolean defaultCredentials;
    public boolean allowCustomIp;
    public int sessionId;

    public volatile boolean shuttingDown;

    public final Object lock = new Object();
    public final LinkedHashMap<String, ClientEntry2> clients = new LinkedHashMap<>();

    public final LinkedHashMap<String, DeviceInfo> deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap<String, WifiP2pDevice> knownPeers = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> interfaceRecords = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> addressCache = new LinkedHashMap<>();
    public final LinkedHashMap<String, Long> byteCounts = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> addresses = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> clientEntries = new LinkedHashMap<>();

    public final LinkedHashMap<String, String> listeners2 = new LinkedHashMap<>();
    public final LinkedHashMap<String, ClientEntry> aliasMap = new LinkedHashMap<>();

    public final Runnable refreshTask;
    public final Runnable autoStartTask;
    public final BroadcastReceiver p2pReceiver;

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

        /**
         * The hostname is preferred over the IP, and both are normalized to upper case.
         */
        public String displayName() {
            if (!TextUtils.isEmpty(hostname)) return normalizeUpper(hostname);
            return normalizeUpper(ip);
        }
    }

    public static final class DeviceInfo {
        public final String id;
        public final String hostname;
        public final String band;

        public DeviceInfo(String id, String hostname, String band) {
            this.id = id;
            this.hostname = hostname;
            this.band = band;
        }
    }

    public static final class ConnectionInfo {
        public final boolean enabled;
        public final String ssid;
        public final boolean hidden;
        public final String password;
        public final boolean autoPause;
        public final String band;
        public final boolean authRequired;
        public final String bssid;
        public final String note;

        public ConnectionInfo(boolean enabled, String ssid, boolean hidden,
                              String password, boolean autoPause, String band,
                              boolean authRequired, String bssid, String note) {
            this.enabled = enabled;
            this.ssid = ssid;
            this.hidden = hidden;
            this.password = password;
            this.autoPause = autoPause;
            this.band = band;
            this.authRequired = authRequired;
            this.bssid = bssid;
            this.note = note;
        }
    }

    public static final class NeighborEntry {
        public final String address;
        public final String macAddress;
        public final String network;
        public final boolean connected;

        public NeighborEntry(String address, String macAddress, String network, boolean connected) {
            this.address = address;
            this.macAddress = macAddress;
            this.network = network;
            this.connected = connected;
        }
    }

    public static final class ClientView {
        public final String id;
        public final String host;
        public final String bssid;
        public final String alias;
        public final String ipAddress;
        public final String countryCode;
        public final String group;

        public ClientView(String id, String host, String bssid,
                          String alias, String ipAddress,
                          String countryCode, String group) {
            this.id = id;
            this.host = host;
            this.bssid = bssid;
            this.alias = alias;
            this.ipAddress = ipAddress;
            this.countryCode = countryCode;
            this.group = group;
        }
    }

    public static final class HotspotStatus2 {
        public final boolean autoStart;
        public final boolean dhcpEnabled;
        public final boolean connected;
        public final boolean mobileEnabled;
        public final boolean bluetoothEnabled;
        public final boolean autoStart2;
        public final boolean bluetoothEnabled2;
        public final boolean allowClients;
        public final String ssid;
        public final String password;
        public final String apBand;
        public final boolean autoRenew;
        public final int channel;
        public final int maxClients;
        public final boolean autoPause;
        public final String ipAddress;
        public final String bssid;
        public final String band;

        public HotspotStatus2(boolean autoStart, boolean dhcpEnabled,
                              boolean connected, boolean mobileEnabled,
                              boolean bluetoothEnabled, boolean autoStart2,
                              boolean bluetoothEnabled2, boolean allowClients,
                              String ssid, String password, String apBand,
                              boolean autoRenew, int channel, int maxClients,
                              boolean autoPause, String ipAddress,
                              String bssid, String band) {
            this.autoStart = autoStart;
            this.dhcpEnabled = dhcpEnabled;
            this.connected = connected;
            this.mobileEnabled = mobileEnabled;
            this.bluetoothEnabled = bluetoothEnabled;
            this.autoStart2 = autoStart2;
            this.bluetoothEnabled2 = bluetoothEnabled2;
            this.allowClients = allowClients;
            this.ssid = ssid;
            this.password = password;
            this.apBand = apBand;
            this.autoRenew = autoRenew;
            this.channel = channel;
            this.maxClients = maxClients;
            this.autoPause = autoPause;
            this.ipAddress = ipAddress;
            this.bssid = bssid;
            this.band = band;
        }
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

    public static final class ChannelInfo {
        public final int channel;
        public final String ipAddress;
        public final int port;

        public ChannelInfo(int channel, String ipAddress, int port) {
            this.channel = channel;
            this.ipAddress = TextUtils.isEmpty(ipAddress) ? "0.0.0.0" : ipAddress;
            this.port = port;
        }
    }

    public static final class PortPair {
        public final int proxyPort;
        public final int socksPort;

        public PortPair(int proxyPort, int socksPort) {
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
        }
    }

    public final void registerP2pReceiver() {
        synchronized (lock) {
            if (receiverRegistered) return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(p2pReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(p2pReceiver, filter);
        }
        synchronized (lock) {
            receiverRegistered = true;
        }
    }

    /**
     * When prefix is non-empty, ssid must be non-null. The alias test is case-insensitive because
     * the alias is lowercased first.
     */
    public final boolean matchesCredentials(String ssid, String prefix, String alias) {
        if (!TextUtils.isEmpty(prefix) && ssid.startsWith(prefix)) return true;
        if (TextUtils.isEmpty(alias)) return false;
        String lower = alias.toLowerCase(Locale.US);
        return isHotspotInterface(lower);
    }

    /**
     * This restores start-up state. The gateway reverts to the default with addressResolved false.
     * sessionId, restartPending and shuttingDown are not touched.
     */
    public final void resetState() {
        startPending = false;
        starting = false;
        customConfig = false;
        defaultCredentials = false;
        retryCount = 0;
        groupOwnerAddress = null;
        groupName = null;
        gatewayAddress = "192.168.49.1";
        addressResolved = false;
        defaultNetwork = null;
        aliasMap.clear();
        reservation = null;
        pendingConfig = null;
        clients.clear();
        deviceInfos.clear();
        knownPeers.clear();
        interfaceRecords.clear();
        addressCache.clear();
        byteCounts.clear();
        addresses.clear();
        clientEntries.clear();
        listeners2.clear();
        allowCustomIp = false;
        idleSince = 0L;
        lastEventTime = 0L;
        cancelScheduledTask();
        cancelPending();
    }

    /**
     * This removes and returns an entry from the caller's list. It first looks for an entry whose
     * resolved alias equals the resolved name for key. Failing that, once the list is full, it
     * evicts the oldest entry at index 0. It returns null when nothing is removed.
     */
    public final ClientEntry2 findDevice(String key, List<ClientEntry2> entries, int maxClients) {
        if (entries.isEmpty()) return null;
        String normalized = resolveName(getDeviceName(key));
        if (!TextUtils.isEmpty(normalized)) {
            for (int i = 0; i < entries.size(); i++) {
                ClientEntry2 entry = entries.get(i);
                if (entry == null) continue;
                String candidate = resolveName(entry.alias);
                if (!TextUtils.isEmpty(candidate) && TextUtils.equals(normalized, candidate)) {
                    return entries.remove(i);
                }
            }
        }
        // A maxClients of zero or less counts as 1. Example: with maxClients 3, a list of 3 loses
        // element 0, while a list of 2 yields null.
        if (entries.size() >= Math.max(1, maxClients)) {
            return entries.remove(0);
        }
        return null;
    }

    /**
     * Only missing values are written. Name and password are also replaced when they are stored as
     * empty, while booleans and ports are written only when the key is absent, so stored values
     * survive.
     */
    public final void ensureDefaultPrefs() {
        if (TextUtils.isEmpty(prefs.getString("mobile_hotspot_name", null))) {
            prefs.edit().putString("mobile_hotspot_name", getApName()).apply();
        }
        if (TextUtils.isEmpty(prefs.getString("mobile_hotspot_password", null))) {
            prefs.edit().putString("mobile_hotspot_password", getDefaultPassword()).apply();
        }
        if (!prefs.contains("mobile_hotspot_auto_start_on_vpn_connected")) {
            prefs.edit().putBoolean("mobile_hotspot_auto_start_on_vpn_connected", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_idle_shutdown_enabled")) {
            prefs.edit().putBoolean("mobile_hotspot_idle_shutdown_enabled", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_hidden_ssid_enabled")) {
            prefs.edit().putBoolean("mobile_hotspot_hidden_ssid_enabled", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_network_switch_auto_pause_enabled")) {
            prefs.edit().putBoolean("mobile_hotspot_network_switch_auto_pause_enabled", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_reuse_device_http_profile_enabled")) {
            prefs.edit().putBoolean("mobile_hotspot_reuse_device_http_profile_enabled", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_default_ssid_randomized")) {
            prefs.edit().putBoolean("mobile_hotspot_default_ssid_randomized", false).apply();
        }
        if (!prefs.contains("mobile_hotspot_proxy_port")) {
            // The defaults 8282 and 1080 must match the fallbacks read in saveAndApplyPorts.
            prefs.edit().putInt("mobile_hotspot_proxy_port", 8282).apply();
        }
        if (!prefs.contains("mobile_hotspot_socks_port")) {
            prefs.edit().putInt("mobile_hotspot_socks_port", 1080).apply();
        }
    }

    /**
     * This runs once. The flag is set even when the name is kept, so a name the user chose is
     * never replaced later.
     */
    public void randomizeDefaultSsid() {
        ensureDefaultPrefs();
        if (prefs.getBoolean("mobile_hotspot_default_ssid_randomized", false)) {
            return;
        }
        String name = sanitizeSsid(prefs.getString("mobile_hotspot_name", getApName()));
        SharedPreferences.Editor editor = prefs.edit();
        // Only replace a name that is still empty or the stock default.
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, getApName())) {
            editor.putString("mobile_hotspot_name", generateRandomApName());
        }
        editor.putBoolean("mobile_hotspot_default_ssid_randomized", true).apply();
    }

    public final boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // On API 23 and later, any active network counts, connected or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm.getActiveNetwork() != null;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Empty input on either side gives false. Besides equality, containment in either direction
     * matches, so "wlan" and "wlan0" match. Failing that, the classified interface types are
     * compared.
     */
    public final boolean matchesSession(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return false;
        a = a.trim().toLowerCase(Locale.US);
        b = b.trim().toLowerCase(Locale.US);
        if (TextUtils.equals(a, b)) return true;
        if (a.contains(b) || b.contains(a)) return true;

        String type1 = classifyInterface(a);
        String type2 = classifyInterface(b);
        if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(type2)) {
            if (TextUtils.equals(type1, type2)) return true;
            if (isVirtualInterface(type1) && isVirtualInterface(type2)) return true;
        }
        return false;
    }

    /**
     * A stored alias wins. Otherwise the normalized fallback is stored under key; an empty result
     * returns "" and stores nothing.
     */
    public final String resolveAlias(String key, String fallback) {
        String existing = lookupAlias(key);
        if (!TextUtils.isEmpty(existing)) return existing;
        String normalized = resolveName(fallback);
        if (TextUtils.isEmpty(normalized)) return "";
        storeAlias(key, normalized);
        return normalized;
    }

    /**
     * This sends an absolute-form GET through the proxy with Connection: close and returns only
     * the response head. ISO-8859-1 maps each character to a single byte.
     */
    public final String probeHttpProxy(List hosts, int port, HotspotAuthenticationStore.Credentials credentials) throws IOException {
        try (Socket socket = openProxySocket(hosts, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET http://www.qq.com/ HTTP/1.1\r\nHost: www.qq.com\r\nUser-Agent: PXWiFi-Diag/1.0\r\n"
                    + buildProxyAuthHeader(credentials) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readResponseHead(socket.getInputStream());
        }
    }

    /**
     * Only the CONNECT response head is read. The tunnel itself is never used, and
     * try-with-resources closes the socket.
     */
    public final String probeConnectTunnel(List hosts, int port, HotspotAuthenticationStore.Credentials credentials) throws IOException {
        try (Socket socket = openProxySocket(hosts, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT www.qq.com:443 HTTP/1.1\r\nHost: www.qq.com:443\r\nUser-Agent: PXWiFi-Diag/1.0\r\n"
                    + buildProxyAuthHeader(credentials) + "Proxy-Connection: Keep-Alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readResponseHead(socket.getInputStream());
        }
    }

    public final boolean hasFingerprintReuseRecord(String summary) {
        // This is true for any non-empty summary that does not contain the fixed no-record text.
        return !TextUtils.isEmpty(summary) && !summary.contains("\u6682\u65e0 HTTP \u6307\u7eb9\u590d\u7528\u8bb0\u5f55");
    }

    public final boolean matchesGateway(String gateway, String input) {
        if (TextUtils.isEmpty(gateway)) return false;
        if (TextUtils.isEmpty(input)) return false;
        String formatted = formatName(gateway);
        return input.equals(formatted);
    }

    public final boolean isTunnelReachable(String gateway, String mac) {
        String gw = gateway;
        String name = mac;
        String path;
        synchronized (lock) {
            // defaultNetwork is snapshotted under the lock so that the neighbor lookup holds no
            // lock.
            path = defaultNetwork;
        }
        boolean found = false;
        for (NeighborEntry entry : buildSessionEntries(gw, name, path)) {
            if (entry.connected) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Any allowed client counts as reachable without probing. Otherwise the default gateway is
     * used when none is set, and the neighbor lookup runs outside the lock.
     */
    public final boolean isGatewayReachable() {
        String gateway;
        String remoteMac;
        synchronized (lock) {
            for (ClientEntry2 entry : clients.values()) {
                if (isAllowedDevice(entry)) return true;
            }
            gateway = TextUtils.isEmpty(gatewayAddress) ? "192.168.49.1" : gatewayAddress;
            remoteMac = formatName(gateway);
        }
        return isTunnelReachable(gateway, remoteMac);
    }

    public final String getActiveGatewayAddress() {
        synchronized (lock) {
            // This returns null until the address is resolved, even though resetState leaves the
            // default address in gatewayAddress.
            if (!addressResolved || TextUtils.isEmpty(gatewayAddress)) return null;
            return gatewayAddress;
        }
    }

    public void requestAutoStart() {
        attemptAutoStart(true);
    }

    public final void checkAutoStart() {
        // The auto-start check runs only on the main thread and reposts itself from any other
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::checkAutoStart);
            return;
        }
        synchronized (lock) {
            if (!autoStartEnabled || restartPending || startPending || starting) return;
        }
        if (hasActiveNetwork() && isAutoStartAllowed() && HotspotEnvironment.of(context).isReady()) {
            startHotspot();
        }
    }

    // Falls back to the last known mode when the requested one is not 1 or 2.
    public final int resolveUpstreamMode(int mode) {
        if (mode != 1 && mode != 2) {
            mode = fallbackUpstreamMode;
            // When the fallback is also outside 1 and 2, the result is 0.
            if (mode != 1 && mode != 2) {
                mode = 0;
            }
        }
        return mode;
    }

    /**
     * Nothing happens while RuntimeProtection blocks. A pending start is cleared whether or not
     * the environment is ready. When it is not ready, no start is made and no retry is scheduled.
     */
    public final void attemptAutoStart(boolean scheduleRetry) {
        if (RuntimeProtection.isBlocked()) return;
        int mode;
        synchronized (lock) {
            if (!autoStartEnabled || restartPending || startPending || starting) return;
            mode = resolveUpstreamMode(upstreamMode);
        }
        if (isUpstreamReady(mode)) {
            boolean ready = HotspotEnvironment.of(context).isReady();
            if (!ready) {
                synchronized (lock) {
                    clearPendingStart();
                }
                return;
            }
            synchronized (lock) {
                clearPendingStart();
            }
            startHotspot();
            return;
        }
        if (scheduleRetry) {
            synchronized (lock) {
                // These conditions are checked again because the lock was released while the
                // upstream check ran.
                if (autoStartEnabled && !restartPending && !startPending && !starting) {
                    scheduleAutoStartRetry();
                }
            }
        }
    }

    /**
     * Values are trimmed; blanks and duplicates are skipped, and insertion order is kept.
     */
    public final void addIfNotBlank(ArrayList<String> list, String value) {
        String trimmed = TextUtils.isEmpty(value) ? "" : value.trim();
        if (!TextUtils.isEmpty(trimmed) && !list.contains(trimmed)) {
            list.add(trimmed);
        }
    }

    /**
     * A null key becomes "" and is still passed to isKnownDevice. "--" stands for no address.
     * Hostnames are checked before the DNS lookup.
     */
    public final boolean isKnownDevice2(String key) {
        String remoteAddress = key == null ? "" : key.trim();
        if (isKnownDevice(remoteAddress)) return true;
        if (TextUtils.isEmpty(remoteAddress) || "--".equals(remoteAddress)) return false;
        for (DeviceInfo deviceInfo : deviceInfos.values()) {
            if (deviceInfo == null) continue;
            if (TextUtils.equals(deviceInfo.hostname, remoteAddress)) return true;
        }
        String hostname = lookupDnsName(remoteAddress);
        return !TextUtils.isEmpty(hostname);
    }

    /**
     * This takes the lock and refreshes lastSeen through forgetClient; no entry is added here.
     */
    public final void addDeviceEntry(String key) {
        if (TextUtils.isEmpty(key)) return;
        synchronized (lock) {
            forgetClient(key);
        }
    }

    /**
     * The caller must hold lock, since clients is iterated. Matching uses the vendor field.
     * elapsedRealtime keeps lastSeen monotonic across wall-clock changes.
     */
    public final void forgetClient(String key) {
        if (TextUtils.isEmpty(key) || "--".equals(key)) return;
        long now = SystemClock.elapsedRealtime();
        for (ClientEntry2 record : clients.values()) {
            if (record == null) continue;
            if (!TextUtils.equals(record.vendor, key)) continue;
            record.lastSeen = now;
        }
    }

    /**
     * Each call bumps sessionId, so listeners and posted work tied to an older session treat
     * themselves as stale. Exactly one teardown path runs afterwards: close the reservation,
     * remove the P2P group, or finish the stop directly.
     */
    public final void stopHotspot(boolean restart, String target) {
        mainHandler.removeCallbacks(refreshTask);
        onStopRequested(restart);
        if (!restart) {
            HotspotQuotaManager.getInstance(context).recordEvent("HOTSPOT_STOP_REQUESTED");
        }
        boolean releaseReservation;
        int session;
        WifiP2pManager.Channel channel;
        WifiManager.LocalOnlyHotspotReservation currentReservation;
        synchronized (lock) {
            clearPendingStart();
            // isSessionCurrent compares against this value, so any stop or restart callback still
            // queued for the previous session becomes a no-op.
            session = sessionId + 1;
            sessionId = session;
            starting = false;
            if (restart) {
                restartPending = true;
                // channelIndex is assigned before the target is formatted, so the restart target
                // and the stored index always describe the same channel.
                restartTarget = formatRestartTarget(target, channelIndex = channelFor(target));
                errorMessage = null;
            } else {
                clearRestartState();
            }
            channel = p2pChannel;
            currentReservation = reservation;
            HotspotConfig config = pendingConfig;
            // A pending hidden-SSID config also takes the reservation path when no reservation is
            // held; closeReservation may then receive null.
            releaseReservation = currentReservation != null || (config != null && config.hidden);
            // The reservation is cleared under the lock, so a second stop cannot close the same
            // one again.
            reservation = null;
        }
        // This path returns early, so the P2P group is not removed when a reservation or hidden
        // config was involved.
        if (releaseReservation) {
            closeReservation(currentReservation, session);
            return;
        }
        // P2P groups are torn down on the main thread, unless a newer stop has superseded this one.
        if (p2pManager != null && channel != null) {
            mainHandler.post(() -> {
                // A newer stop posted in the meantime has already taken over, so this one must not
                // remove the group again.
                if (!isSessionCurrent(session)) {
                    return;
                }
                try {
                    p2pManager.removeGroup(channel, new RemoveGroupListener(this, session));
                } catch (Throwable error) {
                    // If removeGroup throws, the stop still completes for this session instead of
                    // waiting for a listener that may never fire.
                    completeStop(session);
                }
            });
            return;
        }
        completeStop(session);
    }

    public final void refreshState() {
        boolean shouldRefresh = false;
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            // This throttles group-info fetches to at most one per 1500 ms, and only while a start
            // is pending but not yet running. Example: with the last event at 10000 ms, a call at
            // 11000 does nothing; a call at 11500 posts a fetch and records 11500.
            if (startPending && !starting && now - lastEventTime >= 1500L) {
                shouldRefresh = true;
            }
            if (shouldRefresh) {
                // The timestamp is updated in the same locked block that made the decision, so two
                // concurrent callers cannot both post a fetch.
                lastEventTime = now;
            }
        }
        if (shouldRefresh) {
            mainHandler.post(this::fetchGroupInfo);
        }
    }

    /**
     * A port of zero or less means the server reported none; such a value is neither stored nor
     * applied. Preferences are written in one apply, and only when a value changed.
     */
    public final void saveAndApplyPorts() {
        int proxyPort = apController.getLocalPort();
        int socksPort = socksProxy.getPort2();
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;

        if (proxyPort > 0 && prefs.getInt("mobile_hotspot_proxy_port", 8282) != proxyPort) {
            editor.putInt("mobile_hotspot_proxy_port", proxyPort);
            changed = true;
        }
        if (socksPort > 0 && prefs.getInt("mobile_hotspot_socks_port", 1080) != socksPort) {
            editor.putInt("mobile_hotspot_socks_port", socksPort);
            changed = true;
        }
        if (changed) {
            editor.apply();
        }

        if (proxyPort > 0) {
            apController.setPreferredPort(proxyPort);
        }
        if (socksPort > 0) {
            socksProxy.setPort(socksPort);
        }
    }

    /**
     * Stored ports are applied without the positivity check that saveAndApplyPorts performs.
     */
    public final void applyStoredPorts() {
        PortPair ports = readSessionInfo();
        apController.setPreferredPort(ports.proxyPort);
        socksProxy.setPort(ports.socksPort);
    }
}
