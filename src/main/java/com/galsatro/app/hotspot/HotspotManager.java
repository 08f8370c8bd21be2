package com.galsatro.app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import unnamed.HotspotDiagnostics;
import unnamed.Ipv6Utils;
import unnamed.UserAgentClientHints;

/**
 * Central owner of the hotspot, its HTTP and SOCKS5 proxies and the discovery server. Created once
 * per process through getInstance.
 */
public final class HotspotManager {

    /**
     * Immutable status snapshot handed to listeners. All fields are set once in the constructor.
     */
    public static final class HotspotStatus2 {
        public final boolean enabled;
        public final boolean useConfiguration;
        public final boolean running;
        public final boolean clientsAuthorized;
        public final boolean diagnosticUser;
        public final boolean fromService;
        public final boolean fromVpn;
        public final boolean autoStartOnVpn;
        public final String ssid;
        public final String password;
        public final String gatewayAddress;
        public final boolean idleShutdownEnabled;
        public final int httpPort;
        public final int socksPort;
        public final boolean httpFilterEnabled;
        public final String statusText;
        public final String interfaceName;
        public final String errorMessage;

        public HotspotStatus2(boolean enabled, boolean useConfiguration, boolean running,
                              boolean clientsAuthorized, boolean diagnosticUser, boolean fromService,
                              boolean fromVpn, boolean autoStartOnVpn,
                              String ssid, String password, String gatewayAddress,
                              boolean idleShutdownEnabled, int httpPort, int socksPort,
                              boolean httpFilterEnabled, String statusText, String interfaceName,
                              String errorMessage) {
            this.enabled = enabled;
            this.useConfiguration = useConfiguration;
            this.running = running;
            this.clientsAuthorized = clientsAuthorized;
            this.diagnosticUser = diagnosticUser;
            this.fromService = fromService;
            this.fromVpn = fromVpn;
            this.autoStartOnVpn = autoStartOnVpn;
            this.ssid = ssid;
            this.password = password;
            this.gatewayAddress = gatewayAddress;
            this.idleShutdownEnabled = idleShutdownEnabled;
            this.httpPort = httpPort;
            this.socksPort = socksPort;
            this.httpFilterEnabled = httpFilterEnabled;
            this.statusText = statusText;
            this.interfaceName = interfaceName;
            this.errorMessage = errorMessage;
        }
    }

    public interface Listener {
        void onCredentialsChanged(String network, String password);

        void onReady(HotspotStatus2 status);
    }

    public static final class HotspotConfig {
        public final String network;
        public final String password;
        public final boolean bypassRateLimit;

        public HotspotConfig(String network, String password, boolean bypassRateLimit) {
            this.network = network;
            this.password = password;
            this.bypassRateLimit = bypassRateLimit;
        }
    }

    public static final class PortPair {
        public final int httpPort;
        public final int socksPort;

        public PortPair(int httpPort, int socksPort) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
        }
    }

    public static final class PortConfig {
        public final int httpPort;
        public final int socksPort;
        public final boolean httpEnabled;
        public final boolean socksEnabled;
        public final boolean restartRequired;

        public PortConfig(int httpPort, int socksPort, boolean httpEnabled, boolean socksEnabled,
                          boolean restartRequired) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
            this.httpEnabled = httpEnabled;
            this.socksEnabled = socksEnabled;
            this.restartRequired = restartRequired;
        }
    }

    public static final class ClientEntry {
        public final String deviceName;
        public final String deviceAddress;
        public final String user;

        public ClientEntry(String deviceName, String deviceAddress, String user) {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
            this.user = user;
        }
    }

    public static final class HotspotStatus {
        public final boolean enabled;
        public final int clientCount;
        public final boolean hiddenSsid;
        public final int socksPort;
        public final boolean autoPause;
        public final String ssid;
        public final String password;
        public final String statusText;
        public final List clients;

        public HotspotStatus(boolean enabled, int clientCount, boolean hiddenSsid,
                             int socksPort, boolean autoPause, String ssid,
                             String password, String statusText, List clients) {
            this.enabled = enabled;
            this.clientCount = clientCount;
            this.hiddenSsid = hiddenSsid;
            this.socksPort = socksPort;
            this.autoPause = autoPause;
            this.ssid = ssid;
            this.password = password;
            this.statusText = statusText;
            this.clients = clients;
        }
    }

    public static final class TimedEntry {
        public final String user;
        public final String password;
        public final long timestamp;

        public TimedEntry(String user, String password, long timestamp) {
            this.user = user;
            this.password = password;
            this.timestamp = timestamp;
        }
    }

    public static final class ChannelInfo {
        public final int channel;
        public final String ipAddress;
        public final int frequency;

        public ChannelInfo(int channel, String ipAddress, int frequency) {
            this.channel = channel;
            this.ipAddress = TextUtils.isEmpty(ipAddress) ? "0.0.0.0" : ipAddress;
            this.frequency = frequency;
        }
    }

    /**
     * Whether one network interface is up, plus the addresses returned for it by getAddresses.
     */
    public static final class ClientsResult {
        public final boolean up;
        public final List addresses;

        public ClientsResult(boolean up, List addresses) {
            this.up = up;
            this.addresses = addresses;
        }
    }

    /**
     * Volatile so the unlocked read in getInstance sees a fully built object.
     */
    public static volatile HotspotManager instance;
    public static final SecureRandom random = new SecureRandom();
    public WifiP2pManager.Channel p2pChannel;
    public boolean receiverRegistered;
    public boolean startPending;
    public boolean connectionPending;
    public boolean groupRetryPending;
    public boolean reservationRetryPending;
    public boolean gatewayRetryScheduled;
    public boolean recheckPending;
    public boolean idleShutdownScheduled;
    public int groupFrequency;
    public int groupChannelWidth;
    public int failureReason;
    public int retryCount;
    public String groupInterface;
    public String groupOwnerAddress;
    public boolean reservationStarting;
    public String lastError;
    public WifiManager.LocalOnlyHotspotReservation reservation;
    public String pendingSsid;
    public String pendingPassphrase;
    public String lastStatusMessage;
    public HotspotConfig currentConfig;
    public long lastRefreshTime;
    public boolean clientsDirty;
    public boolean discoveryRunning;
    public boolean stopRequested;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public long authStoreLoadedAt;
    public volatile boolean released;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    public final HotspotRateLimiter authListener = new HotspotRateLimiter();
    /**
     * Guards clientEntries, statusText, gatewayAddress, the pending flags and authStore whenever
     * other threads read or change them.
     */
    public final Object lock = new Object();
    public final LinkedHashMap clients = new LinkedHashMap<>();
    public final LinkedHashMap deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap knownPeers = new LinkedHashMap<>();
    public final LinkedHashMap interfaceRecords = new LinkedHashMap<>();
    public final LinkedHashMap addressCache = new LinkedHashMap<>();
    public final LinkedHashMap byteCounts = new LinkedHashMap<>();
    public final LinkedHashMap addresses = new LinkedHashMap<>();
    public final LinkedHashMap<String, ClientEntry> clientEntries = new LinkedHashMap<>();
    public final LinkedHashMap pendingEntries = new LinkedHashMap<>();
    public final LinkedHashMap aliasMap = new LinkedHashMap<>();
    public final Runnable groupInfoTask;
    public final Runnable recheckTask;
    public final Runnable gatewayRetryTask;
    public final Runnable idleCheckTask;
    public final Runnable trafficFlushTask;
    public final Runnable clientSweepTask;
    public final BroadcastReceiver stateReceiver;
    public final BroadcastReceiver refreshReceiver;
    public String gatewayAddress = "192.168.49.1";
    public String statusText = "未运行";
    public int groupRetryCount = 0;
    public int reservationRetryCount = 0;
    public int pendingBand = 0;
    public final Context context;
    public final WifiManager wifiManager;
    public final WifiP2pManager p2pManager;
    public final SharedPreferences prefs;
    public final ProxyServer apController;
    public final Socks5Server socksProxy;
    public final DiscoveryServer connectionMonitor;
    public volatile UserAgentClientHints cachedHttpProfile;

    public HotspotManager(Context context) {
        groupInfoTask = this::fetchGroupInfo;
        recheckTask = this::recheckHotspot;
        gatewayRetryTask = this::retryGatewayCheck;
        idleCheckTask = this::checkIdleTimeout;
        trafficFlushTask = this::flushPendingTraffic;
        clientSweepTask = this::runClientSweep;
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                handleIntent(intent);
            }
        };
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        // The application context is kept, so the long-lived singleton does not hold on to the
        // caller's activity.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Any earlier keep-alive request is dropped every time the manager is created.
        this.prefs.edit().remove("mobile_hotspot_keep_alive_requested").apply();

        this.apController = new ProxyServer(this.context, new ProxyServer.ProxyCallback() {
            @Override
            public boolean isAuthorized(String cookies, String deviceName, HotspotAuthenticationStore.UserRecord user) {
                return canAcceptClient(cookies, user);
            }

            @Override
            public void onSessionStart(String cookies, String deviceName, String deviceAddress) {
                putClientEntry(cookies, deviceName, deviceAddress);
            }

            @Override
            public void onSessionEnd(String cookies, String deviceName, String deviceAddress) {
                removeClientEntry(cookies);
            }

            @Override
            public void onRequest(String cookies, String deviceName, String deviceAddress) {
                handleClientRequest(cookies);
            }

            @Override
            public void onBytes(String cookies, String deviceName, long deviceAddress, long user) {
                recordTraffic(cookies, deviceName, deviceAddress, user);
            }

            @Override
            public String lookupFingerprint(String deviceAddress) {
                synchronized (lock) {
                    return getAuthUser(deviceAddress);
                }
            }
        });
        this.socksProxy = new Socks5Server(this.context, new Socks5Server.HotspotEventListener() {
            @Override
            public boolean authorize(String cookies, String deviceName, HotspotAuthenticationStore.UserRecord user) {
                return canAcceptClient(cookies, user);
            }

            @Override
            public void onAuthEvent(String cookies, String deviceName, String deviceAddress) {
                putClientEntry(cookies, deviceName, deviceAddress);
            }

            @Override
            public void onIdentityEnd(String cookies, String deviceName, String deviceAddress) {
                removeClientEntry(cookies);
            }

            @Override
            public void onBackupEvent(String cookies, String deviceName, String deviceAddress) {
                handleClientRequest(cookies);
            }

            @Override
            public void onTraffic(String cookies, String deviceName, long deviceAddress, long user) {
                recordTraffic(cookies, deviceName, deviceAddress, user);
            }

            @Override
            public void onAuthChange(String cookies, String deviceName, String deviceAddress) {
                addPendingEntry(cookies, deviceName, deviceAddress);
            }

            @Override
            public void onAuthFailed(String cookies, String deviceName) {
                updateLinkMeta(cookies, deviceName);
            }

            @Override
            public void onDisconnect(String cookies, String deviceName) {
                onInterfaceGone(cookies);
            }

            @Override
            public void onClose(String cookies, String deviceName) {
                putOverride(cookies, deviceName);
            }

            @Override
            public void onAccountControl(String cookies, String deviceName, String deviceAddress) {
                removeDevice(cookies);
            }
        });
        this.connectionMonitor = new DiscoveryServer(new DiscoveryServer.SnapshotProvider() {
            @Override
            public DiscoveryServer.Snapshot snapshot() {
                // Shared fields are copied under the lock first. The IPv6 check below then runs
                // without holding it.
                boolean pending;
                String gateway;
                boolean userOnly;
                synchronized (lock) {
                    gateway = gatewayAddress;
                    pending = startPending || connectionPending;
                    userOnly = authStore != null && authStore.userOnly();
                }

                // Null means "not checked" and is used while neither a start nor a connection is
                // pending.
                Boolean ipv6Available = pending
                        ? Ipv6Utils.checkIpv6Available(HotspotManager.this.context, isIpv6SharingDisabled())
                        : null;

                // With IPv6 sharing disabled the snapshot always reports false, whatever the check
                // returned.
                if (pending && isIpv6SharingDisabled()) {
                    ipv6Available = false;
                }

                return new DiscoveryServer.Snapshot(
                        pending,
                        gateway,
                        apController.getLocalPort(),
                        socksProxy.getPort(),
                        userOnly,
                        ipv6Available
                );
            }
        });

        // Both servers share one rate limiter, so HTTP and SOCKS attempts from a client count
        // together.
        this.apController.setRateLimiter(authListener);
        this.socksProxy.setHandler(authListener);

        ensureDefaultPrefs();
        // Both servers are switched by the same IPv6-sharing preference.
        apController.setAllowLan(isIpv6SharingDisabled());
        socksProxy.setEnabled(isIpv6SharingDisabled());
        // Ports are applied after the default preferences exist, so clamped defaults are in place
        // first.
        applyStoredPorts();
        String cachedProfileJson = prefs.getString("mobile_hotspot_reuse_device_http_profile_cache", "");
        cachedHttpProfile = UserAgentClientHints.fromJson(cachedProfileJson);

        registerStateReceiver();
        updateHotspotInfo();
        reloadAuthStore();
        RuntimeProtection.registerStopAction(this, this::disableHotspot);
    }

    // Channel centre frequencies of the 2.4 GHz, 5 GHz and 6 GHz bands.
    public static boolean isValidWifiFrequency(int frequencyMHz) {
        // For example, 2437 and 5180 pass, while 2470 fails because (2470 - 2412) % 5 is 3. 2484
        // and 5935 are accepted as single values.
        return (frequencyMHz >= 2412 && frequencyMHz <= 2472 && ((frequencyMHz - 2412) % 5) == 0) ||
                frequencyMHz == 2484 ||
                (frequencyMHz > 4900 && frequencyMHz < 5900 && (frequencyMHz % 5) == 0) ||
                frequencyMHz == 5935 ||
                (frequencyMHz >= 5955 && frequencyMHz <= 7115 && ((frequencyMHz - 5955) % 5) == 0);
    }

    // Cuts the text so that its UTF-8 form fits in the given number of bytes.
    public static String truncateUtf8(String text, int maxBytes) {
        // Null and empty input are returned unchanged.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        // Characters are added one at a time until the UTF-8 size passes maxBytes. For example,
        // "热点ab" with 7 bytes gives "热点a" (3 + 3 + 1 bytes). If the first character alone is too
        // large, the result is "".
        for (int index = 0; index < text.length(); index++) {
            builder.append(text.charAt(index));
            if (builder.toString().getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                builder.deleteCharAt(builder.length() - 1);
                break;
            }
        }
        return builder.toString();
    }

    public static String normalizeKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Locale.US keeps case folding independent of the device locale. For example, with a
        // Turkish locale "I" would not map to "i".
        return value.trim().toLowerCase(Locale.US);
    }

    // Keeps printable ASCII only and pads or cuts to the 8..63 length of a WPA passphrase.
    public static String sanitizePassphrase(String value) {
        String trimmed;
        if (TextUtils.isEmpty(value)) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        // Padding happens before and after non-ASCII characters are removed. "abc" becomes
        // "abc12345670". Eight Chinese characters are not padded at first, are then stripped to
        // "", and finally become "12345670".
        String result = (trimmed.length() < 8 ? trimmed.concat("12345670") : trimmed).replaceAll("[^\\x20-\\x7E]", "");
        if (result.length() < 8) {
            result = result.concat("12345670");
        }
        // The cut keeps the result at no more than 63 characters.
        return result.length() > 63 ? result.substring(0, 63) : result;
    }

    // Wi-Fi Direct group names start with "DIRECT-" and are at most 32 bytes long.
    public static String toDirectSsid(String value) {
        String ssid;
        if (TextUtils.isEmpty(value)) {
            ssid = "";
        } else {
            ssid = value.trim();
        }
        // A "DIRECT-NS-" prefix is reduced to "DIRECT-", so "DIRECT-NS-abc" becomes "DIRECT-abc",
        // and "Home" becomes "DIRECT-Home".
        if (ssid.startsWith("DIRECT-NS-")) {
            ssid = "DIRECT-".concat(ssid.substring(10));
        } else if (!ssid.startsWith("DIRECT-")) {
            ssid = "DIRECT-".concat(ssid);
        }
        // For example, a 40-character ASCII name becomes "DIRECT-" plus its first 25 characters.
        return ssid.getBytes(StandardCharsets.UTF_8).length > 32 ? truncateUtf8(ssid, 32) : ssid;
    }

    public static String formatAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        return value.toUpperCase(Locale.US);
    }

    public static String getErrorMessage(Throwable error) {
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        return "未知错误";
    }

    public static HotspotManager getInstanceIfCreated() {
        return instance;
    }

    public static HotspotManager getInstance(Context context) {
        // Double-checked locking. Only the first caller's context is used; later contexts are
        // ignored.
        if (instance == null) {
            synchronized (HotspotManager.class) {
                if (instance == null) {
                    instance = new HotspotManager(context);
                }
            }
        }
        return instance;
    }

    public final LinkedHashMap<String, ClientsResult> scanNetworkInterfaces() {
        LinkedHashMap<String, ClientsResult> interfaces = new LinkedHashMap<>();
        // Any exception ends the scan and returns whatever interfaces were collected so far. The
        // map keeps enumeration order.
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    String name = networkInterface.getName();
                    // Loopback and unnamed interfaces are never listed.
                    if (TextUtils.isEmpty(name) || networkInterface.isLoopback()) {
                        continue;
                    }
                    interfaces.put(name, new ClientsResult(networkInterface.isUp(), getAddresses(networkInterface)));
                }
            }
        } catch (Exception ignored) {
        }
        return interfaces;
    }

    public final void runClientSweep() {
        pruneStaleClients();
        publishStatus();
    }

    public final PortPair readSessionInfo() {
        int httpPort = prefs.getInt("mobile_hotspot_proxy_port", 8282);
        int socksPort = prefs.getInt("mobile_hotspot_socks_port", 1080);
        // Stored values that need clamping are written back, so the next read returns them
        // unchanged. Defaults are 8282 for HTTP and 1080 for SOCKS.
        int cleanHttpPort = clampPort(httpPort, 8282);
        int cleanSocksPort = clampPort(socksPort, 1080);
        if (cleanHttpPort != httpPort || cleanSocksPort != socksPort) {
            prefs.edit()
                    .putInt("mobile_hotspot_proxy_port", cleanHttpPort)
                    .putInt("mobile_hotspot_socks_port", cleanSocksPort)
                    .apply();
        }
        return new PortPair(cleanHttpPort, cleanSocksPort);
    }

    public final void scheduleGatewayRetry() {
        // While the flag stays set, further calls do nothing, so at most one retry is queued.
        if (gatewayRetryScheduled) {
            return;
        }
        gatewayRetryScheduled = true;
        // Removing first prevents a second copy of the task from being queued.
        mainHandler.removeCallbacks(gatewayRetryTask);
        mainHandler.postDelayed(gatewayRetryTask, 1200L);
    }

    /**
     * Cancels pending checks and clears both retry counters and the pending group credentials.
     */
    public final void resetGroupState() {
        cancelPendingChecks();
        groupRetryPending = false;
        groupRetryCount = 0;
        reservationRetryPending = false;
        reservationRetryCount = 0;
        pendingSsid = null;
        pendingPassphrase = null;
        pendingBand = 0;
    }

    public final void removeClientEntry(String key) {
        if (!TextUtils.isEmpty(key)) {
            boolean removed;
            synchronized (lock) {
                // Only the map change is locked. Publishing and notifying run outside the lock.
                removed = clientEntries.remove(key) != null;
            }
            // Status is published even when nothing was removed. Listeners are told only on an
            // actual removal.
            publishStatus();
            if (removed) {
                notifyClientsChanged();
            }
        }
    }

    public final boolean isVpnConnected() {
        ServiceState.State state = NetCoreService.getState();
        // A null state counts as not connected. Every state other than UNCONNECTED counts as
        // connected.
        return state != null && state != ServiceState.State.UNCONNECTED;
    }

    public final String describeStartFailure(int reason) {
        // Reasons other than 1 and 2 share one generic message.
        if (reason == 2) {
            return "\u5f53\u524d Wi-Fi Direct \u6b63\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        if (reason == 1) {
            return "\u5f53\u524d\u7cfb\u7edf\u4e0d\u652f\u6301\u79fb\u52a8\u70ed\u70b9\u529f\u80fd";
        }
        return "\u79fb\u52a8\u70ed\u70b9\u542f\u52a8\u5931\u8d25";
    }

    // Higher scores mark interfaces that more likely carry the hotspot.
    public final int scoreInterface(String name, String address, boolean up, String alias) {
        String lowerName = name.toLowerCase(Locale.US);
        int score;
        if (up) {
            score = 1000;
        } else {
            score = 0;
        }
        if (!TextUtils.isEmpty(alias) && matchesGateway(address, alias)) {
            score += 500;
        }
        if (lowerName.startsWith("p2p")) {
            score += 260;
        }
        if (lowerName.contains("soft") || lowerName.contains("swlan") || lowerName.contains("ap")) {
            score += 220;
        }
        if (isHotspotInterface(lowerName)) {
            score += 200;
        }
        if (lowerName.contains("rndis") || lowerName.contains("bt")) {
            score += 160;
        }
        if (isTetherInterface(lowerName)) {
            score += 120;
        }
        if (isSharedNetwork(address)) {
            score += 80;
        }
        if (address.startsWith("192.168.")) {
            score += 40;
        }
        if (isPrivateAddress(address)) {
            score += 10;
        }
        if (address.endsWith(".1")) {
            score += 20;
        }
        // A cellular name cancels the "p2p" bonus exactly.
        if (isCellularInterface(lowerName)) {
            score -= 260;
        }
        if (address.startsWith("10.") && !isTetherInterface(lowerName) && !isHotspotInterface(lowerName)) {
            score -= 80;
        }
        if ("wlan0".equals(lowerName)) {
            int reduced = score - 120;
            if (!address.endsWith(".1") && !isSharedNetwork(address)) {
                score -= 360;
                return score;
            }
            return reduced;
        }
        return score;
    }

    public void clearLogs() {
        synchronized (lock) {
            statusText = "未运行";
        }
        apController.clearLog();
        socksProxy.clearLog();
    }

    public final void putClientEntry(String key, String address, String user) {
        // Entries are stored only when the key, address and user are all non-empty. Re-putting an
        // existing key replaces its entry but keeps its place in the map.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(user)) {
            pruneAuthFailures();
            registerDeviceName(address);
            synchronized (lock) {
                addDeviceEntry(address);
                clientEntries.put(key, new ClientEntry(key, address.trim(), user.trim()));
            }
            publishStatus();
            notifyClientsChanged();
        }
    }

    public final boolean isPrivateAddress(String address) {
        return address.startsWith("192.168.") || address.startsWith("10.") || address.matches("^172\\.(1[6-9]|2\\d|3[0-1])\\..*");
    }

    public final void rebindToGateway(String gateway) {
        // When blocked, or when no gateway is given, the running servers are left untouched.
        if (RuntimeProtection.isBlocked() || TextUtils.isEmpty(gateway)) {
            return;
        }
        // All three servers stop before binding again, so the old ports are free when the new ones
        // open.
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        // Ports are re-read from preferences, so changed port settings take effect on every
        // rebind.
        applyStoredPorts();
        apController.setBindAddress(gateway);
        socksProxy.setBindAddress(gateway);
        // Each server starts in its own try block, so a failure of one does not keep the other
        // from starting.
        try {
            apController.start();
            apController.log("\u70ed\u70b9\u7f51\u5173\u5df2\u66f4\u65b0\uff0c\u4ee3\u7406\u6539\u7ed1\u5230 " + gateway + ":" + apController.getLocalPort());
        } catch (Exception e) {
            apController.log("\u70ed\u70b9\u7f51\u5173\u6539\u7ed1\u5931\u8d25\uff1a" + describeError(e));
        }
        try {
            socksProxy.start();
            socksProxy.log("\u70ed\u70b9\u7f51\u5173\u5df2\u66f4\u65b0\uff0cSOCKS5 \u6539\u7ed1\u5230 " + gateway + ":" + socksProxy.getPort());
        } catch (Exception e) {
            socksProxy.log("\u70ed\u70b9\u7f51\u5173\u6539\u7ed1\u5931\u8d25\uff1a" + describeError(e));
        }
        restartDiscovery();
        applyRouteAddress(gateway);
    }

    public void setAutoStartOnVpnConnected(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_auto_start_on_vpn_connected", enabled).apply();
    }

    public final void closeReservation(WifiManager.LocalOnlyHotspotReservation reservation) {
        if (reservation == null) {
            return;
        }
        // Every Throwable from close is swallowed, so teardown always continues.
        try {
            reservation.close();
        } catch (Throwable ignored) {
        }
    }

    public final void handleClientRequest(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        pruneAuthFailures();
        registerDeviceName(key);
        forgetClient(key);
    }

    public boolean isHotspotAvailable() {
        return HotspotDiagnostics.isAvailable(context);
    }

    // Runs the switch on the main thread; from other threads it is posted there.
    public boolean requestEnabled(boolean enabled) {
        // Off the main thread the call returns true at once, before the switch has run, so the
        // result does not reflect success.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setEnabled(enabled));
            return true;
        }
        return setEnabled(enabled);
    }

    public void setIdleShutdownEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_idle_shutdown_enabled", enabled).apply();
        rescheduleIdleShutdown();
    }
}
