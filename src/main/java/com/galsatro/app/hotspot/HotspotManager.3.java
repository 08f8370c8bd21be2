package com.galsatro.app.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galsatro.app.security.RuntimeProtection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import unnamed.UserAgentClientHints;
import unnamed.LocalNetworkPermission;

public final class HotspotManager {
    public boolean startPending;
    public boolean starting;
    public boolean stopping;
    public boolean idleShutdownEnabled;
    public boolean recheckPending;
    public boolean customConfig;
    public boolean defaultCredentials;
    public int sessionId;
    public int attemptCount;
    public int retryCount;
    public int gatewayRetryCount;
    public String activeSsid;
    public String activePassword;
    public boolean addressResolved;
    public String defaultNetwork;
    public WifiManager.LocalOnlyHotspotReservation reservation;
    public String failureMessage;
    public String lastErrorMessage;
    public String errorMessage;
    public HotspotConfig pendingConfig;
    public long idleSince;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public long lastEventTime;
    public volatile boolean shuttingDown;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final LinkedHashMap clients = new LinkedHashMap<>();
    public final LinkedHashMap deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap knownPeers = new LinkedHashMap<>();
    public final LinkedHashMap interfaceRecords = new LinkedHashMap<>();
    public final LinkedHashMap addressCache = new LinkedHashMap<>();
    public final LinkedHashMap peerRecords = new LinkedHashMap<>();
    public final LinkedHashMap connectedClients = new LinkedHashMap<>();
    public final LinkedHashMap sessionEntries = new LinkedHashMap<>();
    public final LinkedHashMap addresses = new LinkedHashMap<>();
    public final Runnable periodicTask;
    public final Runnable recheckTask;
    public final Runnable authExpiryTask;
    public String gatewayAddress;
    public int channelIndex;
    public int lastErrorCode;
    public int activeChannel;
    public final Context context;
    public final WifiManager wifiManager;
    public final WifiP2pManager p2pManager;
    public final SharedPreferences prefs;
    public final ApController apController;
    public final SocksProxy socksProxy;
    public final DiscoveryServer discoveryServer;
    public volatile UserAgentClientHints cachedHttpProfile;

    public interface StatusListener {
        void onMessage(String tag, String message);

        void onStatusChanged(SnapshotView status);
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

    public static final class ServiceCheckResult {
        public final boolean firstPassed;
        public final String firstDetail;
        public final boolean secondPassed;
        public final String secondDetail;
        public final boolean thirdPassed;
        public final String thirdDetail;
        public final boolean fourthPassed;
        public final String fourthDetail;
        public final String summary;

        public ServiceCheckResult(
            boolean firstPassed,
            String firstDetail,
            boolean secondPassed,
            String secondDetail,
            boolean thirdPassed,
            String thirdDetail,
            boolean fourthPassed,
            String fourthDetail,
            String summary
        ) {
            this.firstPassed = firstPassed;
            this.firstDetail = firstDetail;
            this.secondPassed = secondPassed;
            this.secondDetail = secondDetail;
            this.thirdPassed = thirdPassed;
            this.thirdDetail = thirdDetail;
            this.fourthPassed = fourthPassed;
            this.fourthDetail = fourthDetail;
            this.summary = summary;
        }
    }

    public static final class PeerDevice {
        public final String name;
        public final String address;
        public final String status;
        public final boolean connected;

        public PeerDevice(String name, String address, String status, boolean connected) {
            this.name = name;
            this.address = address;
            this.status = status;
            this.connected = connected;
        }
    }

    public static final class DeviceInfo {
        public final String id;
        public String name;
        public final String primaryMac;
        public final String reportedMac;
        public final String ip;
        public long lastSeen;

        public DeviceInfo(String id, String name, String primaryMac, String reportedMac, String ip, long lastSeen) {
            this.id = id;
            this.name = name;
            this.primaryMac = primaryMac;
            this.reportedMac = reportedMac;
            this.ip = ip;
            this.lastSeen = lastSeen;
        }

        // 优先使用设备上报的 MAC 作为键
        public String macKey() {
            // Falls back to primaryMac when the reported MAC is null or empty.
            if (!TextUtils.isEmpty(reportedMac)) {
                return HotspotManager.toMacKey(reportedMac);
            }
            return HotspotManager.toMacKey(primaryMac);
        }
    }

    public static final class DeviceProfile {
        public final String mac;
        public final String ip;
        public final String hostname;
        public final String vendor;
        public final String model;
        public final String osName;
        public final String label;

        public DeviceProfile(
            String mac,
            String ip,
            String hostname,
            String vendor,
            String model,
            String osName,
            String label
        ) {
            this.mac = mac;
            this.ip = ip;
            this.hostname = hostname;
            this.vendor = vendor;
            this.model = model;
            this.osName = osName;
            this.label = label;
        }
    }

    public static final class ClientStatus {
        public final String mac;
        public final String ip;
        public final String name;
        public final String vendor;
        public final String interfaceName;
        public final String authStatus;
        public final boolean authenticated;
        public final boolean online;
        public final long connectedAt;
        public final long duration;
        public final long rxBytes;
        public final long txBytes;

        public ClientStatus(
            String mac,
            String ip,
            String name,
            String vendor,
            String interfaceName,
            String authStatus,
            boolean authenticated,
            boolean online,
            long connectedAt,
            long duration,
            long rxBytes,
            long txBytes
        ) {
            this.mac = mac;
            this.ip = ip;
            this.name = name;
            this.vendor = vendor;
            this.interfaceName = interfaceName;
            this.authStatus = authStatus;
            this.authenticated = authenticated;
            this.online = online;
            this.connectedAt = connectedAt;
            // Negative durations are stored as 0.
            this.duration = Math.max(0L, duration);
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }

        public boolean isAuthorized() {
            // Requires the flag and a status that is non-empty and not the literal unauthenticated
            // label.
            return authenticated && !TextUtils.isEmpty(authStatus) && !"未认证".equals(authStatus);
        }
    }

    public static final class NeighborEntry {
        public final String ip;
        public final String mac;
        public final String state;

        public NeighborEntry(String ip, String mac, String state) {
            this.ip = ip;
            this.mac = mac;
            this.state = state;
        }
    }

    public static final class TimedValue {
        public final String key;
        public final String value;
        public final long timestamp;

        public TimedValue(String key, String value, long timestamp) {
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    public static final class AddressResult {
        public final String address;
        public final String interfaceName;
        public final boolean expired;

        public AddressResult(String address, String interfaceName, boolean expired) {
            this.address = address;
            this.interfaceName = interfaceName;
            this.expired = expired;
        }
    }

    // 按已认证客户端中最早的到期时间安排一次检查（多留 250ms 余量）。
    public final void scheduleAuthExpiryCheck() {
        // Delay is computed under the lock but posted outside it. Any earlier pending check is
        // always removed, so a result of -1 cancels checking entirely.
        long delay;
        synchronized (lock) {
            HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
            if (store != null && store.isEnabled() && !connectedClients.isEmpty()) {
                long now = System.currentTimeMillis();
                // Several connected entries can share one device address; the set makes each
                // session get looked up once.
                HashSet<String> keys = new HashSet<>();
                for (ClientEntry entry : (Collection<ClientEntry>) connectedClients.values()) {
                    if (entry != null && !TextUtils.isEmpty(entry.deviceAddress)) {
                        keys.add(entry.deviceAddress);
                    }
                }
                long earliest = Long.MAX_VALUE;
                for (String key : keys) {
                    HotspotAuthenticationStore.Session session = this.authStore.getSession(key);
                    // Permanent sessions never expire and unauthenticated ones have nothing to
                    // expire, so neither affects the timer.
                    if (session != null && session.isAuthenticated() && !session.isPermanent()) {
                        earliest = Math.min(earliest, session.getExpiresAt());
                    }
                }
                if (earliest != Long.MAX_VALUE) {
                    // Example: a session expiring 5000 ms from now gives 5250 ms. One that expired
                    // 1000 ms ago gives -750, clamped to 0, so it runs at once.
                    delay = Math.max(0L, earliest - now + 250L);
                } else {
                    delay = -1L;
                }
            } else {
                delay = -1L;
            }
        }
        mainHandler.removeCallbacks(authExpiryTask);
        if (delay >= 0L) {
            mainHandler.postDelayed(authExpiryTask, delay);
        }
    }

    public final String formatIpAddress(String rawIp) {
        // Empty or "--" input maps to a value above any padded real address, so such entries sort
        // last.
        if (TextUtils.isEmpty(rawIp) || "--".equals(rawIp)) {
            return "999.999.999.999";
        }
        return String.format(Locale.US, "%03d.%03d.%03d.%03d",
            parseVersionPart(rawIp, 0),
            parseVersionPart(rawIp, 1),
            parseVersionPart(rawIp, 2),
            parseVersionPart(rawIp, 3));
    }

    public final int getSessionId() {
        synchronized (lock) {
            return sessionId;
        }
    }

    public final void onReservationGranted(
        HotspotConfig config,
        WifiManager.LocalOnlyHotspotReservation hotspotReservation,
        int expectedId
    ) {
        synchronized (lock) {
            // A reservation for an older session, or one granted while blocked, must still be
            // closed or the system keeps the hotspot up.
            if (RuntimeProtection.isBlocked() || expectedId != sessionId) {
                closeReservation(hotspotReservation);
                return;
            }
        }
        SoftApConfiguration softApConfig;
        try {
            softApConfig = hotspotReservation.getSoftApConfiguration();
        } catch (Throwable error) {
            closeReservation(hotspotReservation);
            stopHotspot("隐藏热点启动失败：无法获取系统热点配置");
            return;
        }
        // Fall back to the requested values when the system reports no SSID or passphrase.
        String actualSsid = softApConfig != null && !TextUtils.isEmpty(softApConfig.getSsid())
            ? softApConfig.getSsid()
            : config.ssid;
        String actualPassword = softApConfig != null && !TextUtils.isEmpty(softApConfig.getPassphrase())
            ? softApConfig.getPassphrase()
            : config.password;
        // The system may start the hotspot without honouring the hidden flag; a visible hotspot is
        // not accepted here and is torn down.
        if (softApConfig == null || !softApConfig.isHiddenSsid()) {
            closeReservation(hotspotReservation);
            stopHotspot("当前设备未应用隐藏热点，请关闭该功能或更换设备");
            return;
        }
        AddressResult addressResult = loadPreferencesAddress();
        // True only when the system kept both requested credentials. config.ssid and
        // config.password must be non-null here.
        boolean resolved = config.ssid.equals(actualSsid)
            && config.password.equals(actualPassword);
        onHotspotStarted(
            actualSsid,
            actualPassword,
            addressResult.expired ? addressResult.interfaceName : null,
            resolved,
            hotspotReservation,
            new LinkedHashMap<>(),
            addressResult
        );
    }

    public final boolean isHttpStatusOk(String line) {
        // Only exactly 200 counts; other 2xx codes do not.
        return getStatusCode(line) == 200;
    }

    /**
     * A valid live profile is cached in memory and in prefs; otherwise the last in-memory value is
     * returned, which may be null.
     */
    public final UserAgentClientHints loadDefaultHttpProfile() {
        UserAgentClientHints current = UserAgentClientHints.fromContext(context);
        if (current != null && current.isValid()) {
            cachedHttpProfile = current;
            prefs.edit().putString("mobile_hotspot_reuse_device_http_profile_cache", current.toJson()).apply();
            return current;
        }
        return cachedHttpProfile;
    }

    public void startHotspot() {
        if (!RuntimeProtection.checkBeforeOperation()) {
            return;
        }
        // Each failed precondition leaves a message for the status listener and returns without
        // touching the session state.
        if (!LocalNetworkPermission.isGranted(context)) {
            synchronized (lock) {
                errorMessage = "\u8bf7\u5728\u7cfb\u7edf\u5e94\u7528\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u201c\u9644\u8fd1\u8bbe\u5907\uff08\u5c40\u57df\u7f51\uff09\u201d\u6743\u9650\uff0c\u518d\u91cd\u65b0\u8fde\u63a5\u3002";
            }
            setStopRequested(false);
            publishStatus();
            return;
        }
        if (!isHotspotEnabled()) {
            synchronized (lock) {
                errorMessage = "当前系统不支持移动热点功能";
            }
            setStopRequested(false);
            publishStatus();
            return;
        }
        if (!isWifiEnabled()) {
            synchronized (lock) {
                errorMessage = "请先开启 WLAN，再启动移动热点";
            }
            setStopRequested(false);
            publishStatus();
            return;
        }
        int modeType = getModeType();
        HotspotConfig config = loadConfig();
        if (config.hidden && !isHiddenHotspotSupported()) {
            synchronized (lock) {
                errorMessage = "当前设备不支持隐藏热点，请先关闭“隐藏热点”后再启动";
            }
            setStopRequested(false);
            publishStatus();
            return;
        }
        // This runs before the re-entry guard below, so it takes effect even when a start is
        // already in progress.
        setStopRequested(true);
        int newSessionId;
        synchronized (lock) {
            mainHandler.removeCallbacks(recheckTask);
            recheckPending = false;
            // A start or a running hotspot already exists; this call becomes a no-op.
            if (starting || startPending) {
                return;
            }
            starting = true;
            stopping = false;
            idleShutdownEnabled = false;
            channelIndex = 0;
            lastErrorCode = 0;
            failureMessage = null;
            lastErrorMessage = null;
            customConfig = false;
            defaultCredentials = false;
            // Bumping the id makes callbacks and posted tasks carrying an older id ignore
            // themselves.
            sessionId++;
            newSessionId = sessionId;
            retryCount = 0;
            gatewayRetryCount = 0;
            activeSsid = null;
            activePassword = null;
            // Default gateway shown until a real interface address is resolved.
            gatewayAddress = "192.168.49.1";
            addressResolved = false;
            defaultNetwork = null;
            addresses.clear();
            reservation = null;
            pendingConfig = config;
            clients.clear();
            deviceInfos.clear();
            knownPeers.clear();
            interfaceRecords.clear();
            addressCache.clear();
            sessionEntries.clear();
            lastEventTime = 0L;
            errorMessage = null;
            activeChannel = modeType;
        }
        publishStatus();
        // Posted so the "starting" status is published before the start work runs on the main
        // thread.
        mainHandler.post(() -> continueStart(newSessionId));
    }

    public final int getModeType() {
        // 1 when P2P is busy, 2 when the primary port is active, otherwise 0; stored as
        // activeChannel for this session.
        if (isP2pBusy()) {
            return 1;
        }
        return isPrimaryPortActive() ? 2 : 0;
    }

    public final void onStateChanged(int expectedId) {
        synchronized (lock) {
            // A state change from an earlier session must not restart the current one.
            if (expectedId != sessionId) {
                return;
            }
        }
        restartHotspot();
    }

    public final boolean isNormalState(String channel) {
        // Substring match, so any status containing the marker counts.
        return !TextUtils.isEmpty(channel) && channel.contains("正常");
    }

    public final boolean refreshGatewayAddress() {
        String result;
        boolean wasResolved;
        synchronized (lock) {
            // Only meaningful while starting or running; false also stops retryGatewayCheck.
            if (!startPending && !starting) {
                return false;
            }
            result = defaultNetwork;
            wasResolved = addressResolved;
        }
        // With no known interface and no resolved address, first try the snapshot taken before the
        // start; if it yields nothing, scan live interfaces.
        AddressResult address = TextUtils.isEmpty(result) && !wasResolved
            ? loadPreferencesAddress()
            : new AddressResult("", result, false);
        if (!address.expired) {
            address = resolveAddress(result);
        }
        String nextResult = address.address;
        // No address yet: returning true keeps the retry loop going.
        if (TextUtils.isEmpty(nextResult)) {
            return true;
        }
        boolean needsRebind = false;
        boolean needsPublish = false;
        synchronized (lock) {
            if (!TextUtils.equals(gatewayAddress, nextResult)) {
                gatewayAddress = nextResult;
                // The proxy is rebound only once the hotspot has started; during starting,
                // onHotspotStarted binds it.
                needsRebind = startPending;
                needsPublish = true;
            }
            if (addressResolved != address.expired) {
                addressResolved = address.expired;
                needsPublish = true;
            }
            if (!TextUtils.isEmpty(address.interfaceName)) {
                defaultNetwork = address.interfaceName;
            }
            // Once resolved, the pre-start snapshot is no longer needed.
            if (address.expired) {
                addresses.clear();
            }
        }
        if (needsRebind) {
            rebindProxy(nextResult);
        }
        if (needsPublish) {
            publishStatus();
        }
        // True means still unresolved, so the caller should check again.
        return !address.expired;
    }

    public final void applyRouteAddress(String bindAddress) {
        discoveryServer.setBindAddress(bindAddress);
        try {
            // A start failure is ignored; the hotspot keeps running without this server.
            discoveryServer.start();
        } catch (Exception error) {
        }
    }

    public final AddressResult resolveAddress(String preferredInterface) {
        return findInterfaceAddress(preferredInterface, null, true);
    }

    public final void onHotspotStarted(
        String ssid,
        String password,
        String gateway,
        boolean resolved,
        WifiManager.LocalOnlyHotspotReservation startedReservation,
        LinkedHashMap toMergeClients,
        AddressResult addressResult
    ) {
        // The reservation is closed here because nothing else would own it after this return.
        if (RuntimeProtection.isBlocked() || !isRunning()) {
            closeReservation(startedReservation);
            return;
        }
        AddressResult result = addressResult != null ? addressResult : resolveAddress(gateway);
        String bindIp = result.address;
        String interfaceName = TextUtils.isEmpty(gateway) ? result.interfaceName : gateway;
        updateHotspotInfo();
        applyStoredPorts();
        // Services bind to a specific address only when one was actually resolved; otherwise they
        // get null.
        apController.setBindHost(result.expired ? bindIp : null);
        socksProxy.setBindAddress(result.expired ? bindIp : null);
        // Start failures of the proxies are ignored so the hotspot state below is still recorded.
        try {
            apController.start();
        } catch (Exception error) {
        }
        try {
            socksProxy.start();
        } catch (Exception error) {
        }
        saveAndApplyPorts();
        applyRouteAddress(result.expired ? bindIp : null);
        synchronized (lock) {
            startPending = true;
            starting = false;
            retryCount = 0;
            activeSsid = ssid;
            activePassword = password;
            // Keeps the default gateway when no address was found.
            gatewayAddress = TextUtils.isEmpty(bindIp) ? "192.168.49.1" : bindIp;
            addressResolved = result.expired;
            defaultNetwork = interfaceName;
            if (result.expired) {
                addresses.clear();
            }
            this.reservation = startedReservation;
            // Set only on the local-only path (customConfig) when the system kept the requested
            // credentials.
            defaultCredentials = customConfig && resolved;
            errorMessage = null;
            mergeClients(toMergeClients);
        }
        publishStatus();
        synchronized (lock) {
            // The gateway check starts 1 s after start with a fresh retry budget.
            gatewayRetryCount = 0;
            startScheduledTask(1000L);
        }
    }

    public boolean isHotspotEnabled() {
        // True when both system services exist, not when a hotspot is running.
        return wifiManager != null && p2pManager != null;
    }

    public final void retryGatewayCheck() {
        boolean reachable = refreshGatewayAddress();
        synchronized (lock) {
            if (reachable && startPending && !starting) {
                // Up to 20 further checks while the address is unresolved; after that, or once
                // resolved or stopped, pending checks are cancelled.
                if (gatewayRetryCount < 20) {
                    gatewayRetryCount++;
                    startScheduledTask(1000L);
                    return;
                }
            }
            cancelPending();
        }
    }

    public final void startLocalOnlyHotspot(HotspotConfig config, int expectedId) {
        if (wifiManager == null || !SoftApBuilderCompat.isLocalOnlyHotspotSupported(wifiManager)) {
            stopHotspot("当前设备不支持隐藏热点");
            return;
        }
        SoftApConfiguration softApConfig;
        try {
            softApConfig = SoftApBuilderCompat.buildSoftApConfig(config.ssid, config.password, true);
        } catch (Throwable error) {
            stopHotspot("当前设备不支持隐藏热点");
            return;
        }
        try {
            // A false result stops the start, but a thrown exception does not.
            if (!wifiManager.validateSoftApConfiguration(softApConfig)) {
                stopHotspot("当前设备不支持隐藏热点");
                return;
            }
        } catch (Throwable error) {
            // 校验异常时继续尝试创建。
        }
        synchronized (lock) {
            customConfig = true;
            pendingConfig = config;
            // The interface snapshot is taken before the hotspot exists; loadPreferencesAddress
            // later reads it.
            addresses.clear();
            addresses.putAll(scanNetworkInterfaces());
        }
        publishStatus();
        try {
            SoftApBuilderCompat.startLocalOnlyHotspot(wifiManager, softApConfig, ContextCompat.getMainExecutor(context), new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation startReservation) {
                    // Each callback carries the session id of this attempt so results from an
                    // older attempt can be told apart.
                    HotspotManager.handleReservation(HotspotManager.this, config, startReservation, expectedId);
                }

                @Override
                public void onFailed(int reason) {
                    HotspotManager.updateRetryState(HotspotManager.this, reason, expectedId);
                }

                @Override
                public void onStopped() {
                    HotspotManager.onHotspotStateChanged(HotspotManager.this, expectedId);
                }
            });
        } catch (Throwable error) {
            stopHotspot("隐藏热点启动失败：" + getErrorMessage(error));
        }
    }

    // 在已启用的非回环接口中按评分挑选局域网 IPv4 地址。
    public final AddressResult findInterfaceAddress(
        String preferredInterface,
        String targetNetwork,
        boolean useRefreshInterval
    ) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return useRefreshInterval
                    ? new AddressResult("192.168.49.1", preferredInterface, false)
                    : new AddressResult("", preferredInterface, false);
            }
            String bestAddress = null;
            String bestInterface = null;
            int bestScore = Integer.MIN_VALUE;
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                String ifaceName = iface.getName();
                if (TextUtils.isEmpty(ifaceName)) {
                    continue;
                }
                boolean isPreferredIface = !TextUtils.isEmpty(preferredInterface) && preferredInterface.equals(ifaceName);
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // Only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) are candidates.
                    if (!(addr instanceof Inet4Address) || !addr.isSiteLocalAddress()) {
                        continue;
                    }
                    String candidate = addr.getHostAddress();
                    if (TextUtils.isEmpty(candidate)) {
                        continue;
                    }
                    // With a target network, only addresses matching it are considered, and any
                    // score is accepted below.
                    if (!TextUtils.isEmpty(targetNetwork) && !matchesGateway(candidate, targetNetwork)) {
                        continue;
                    }
                    int score = scoreInterface(ifaceName, candidate, isPreferredIface, targetNetwork);
                    // On equal scores the first address seen is kept.
                    if (bestAddress == null || score > bestScore) {
                        bestAddress = candidate;
                        bestInterface = ifaceName;
                        bestScore = score;
                    }
                }
            }
            // Without a target network the best candidate must score at least 50 to count as
            // found.
            int minimumScore = TextUtils.isEmpty(targetNetwork) ? 50 : 0;
            if (!TextUtils.isEmpty(bestAddress) && bestScore >= minimumScore) {
                return new AddressResult(bestAddress, bestInterface, true);
            }
        } catch (Exception ignored) {
        }
        // Failure and exceptions return a not-found result with the default gateway only when
        // useRefreshInterval is set, otherwise with an empty address.
        return useRefreshInterval
            ? new AddressResult("192.168.49.1", preferredInterface, false)
            : new AddressResult("", preferredInterface, false);
    }

    public final void checkIdleTimeout() {
        synchronized (lock) {
            if (!startPending || starting || stopping || idleShutdownEnabled) {
                cancelScheduledTask();
                idleSince = 0L;
                return;
            }
        }
        // These probes run outside the lock, so the state is checked again afterwards.
        boolean hasIps = isIdleShutdownEnabled();
        boolean reachable = isGatewayReachable();
        long now = SystemClock.elapsedRealtime();
        boolean shouldDisable = false;
        synchronized (lock) {
            if (!hasIps || !startPending || starting || stopping || idleShutdownEnabled) {
                cancelScheduledTask();
                idleSince = 0L;
                return;
            }
            long nextDelay = 60000L;
            if (reachable) {
                idleSince = 0L;
            } else {
                // The idle clock starts at the first unreachable check and resets whenever the
                // gateway is reachable.
                if (this.idleSince <= 0L) {
                    this.idleSince = now;
                }
                long idleDuration = Math.max(0L, now - this.idleSince);
                if (idleDuration >= 10 * 60 * 1000L) {
                    // 连续 10 分钟无有效连接时关闭热点。
                    cancelScheduledTask();
                    this.idleSince = 0L;
                    shouldDisable = true;
                } else {
                    // Example: idle for 9.5 minutes gives a 30000 ms delay, so the next check
                    // lands on the 10-minute mark.
                    nextDelay = Math.min(60000L, 10 * 60 * 1000L - idleDuration);
                }
            }
            if (!shouldDisable) {
                scheduleTask(nextDelay);
            }
        }
        // Called outside the lock.
        if (shouldDisable) {
            disableHotspot();
        }
    }

    public final boolean isNeighborReachable(String neighborState) {
        // Neighbour states that count as present; states such as FAILED or INCOMPLETE do not.
        String mac = normalizeMac(neighborState);
        return "REACHABLE".equals(mac)
            || "STALE".equals(mac)
            || "DELAY".equals(mac)
            || "PROBE".equals(mac)
            || "PERMANENT".equals(mac);
    }

    public final void checkStatusOnMain() {
        // Reposts itself so the snapshot and scheduling always happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::checkStatusOnMain);
            return;
        }
        boolean hasIps = isIdleShutdownEnabled();
        SnapshotView snapshot = getSnapshot();
        synchronized (lock) {
            if (!hasIps || !snapshot.running || snapshot.starting || snapshot.stopping) {
                cancelScheduledTask();
                idleSince = 0L;
                return;
            }
            // A zero delay starts the idle check immediately.
            scheduleTask(0L);
        }
    }

    public final void continueStart(int expectedId) {
        if (RuntimeProtection.isBlocked()) {
            return;
        }
        HotspotConfig config;
        synchronized (lock) {
            // Proceeds only for the current session while starting and with shuttingDown set;
            // anything else drops the posted start.
            if (!starting || expectedId != sessionId || !shuttingDown) {
                return;
            }
            config = pendingConfig;
            if (config == null) {
                config = loadConfig();
            }
        }
        // Hidden hotspots need the local-only API; the rest use a Wi-Fi Direct group.
        if (config.hidden) {
            startLocalOnlyHotspot(config, expectedId);
            return;
        }
        if (!registerP2pReceiverIfReady()) {
            stopHotspot("Wi-Fi Direct 初始化失败");
            return;
        }
        registerP2pReceiver();
        startWifiDirectGroup(config, 0, expectedId, getCurrentFrequency());
    }

    public final AddressResult loadPreferencesAddress() {
        LinkedHashMap snapshot;
        synchronized (lock) {
            // Empty snapshot means not found.
            if (addresses.isEmpty()) {
                return new AddressResult("", null, false);
            }
            // Copied so findBestInterface runs without holding the lock.
            snapshot = new LinkedHashMap<>(addresses);
        }
        AddressResult selected = findBestInterface(snapshot);
        boolean found = selected.expired;
        return selected;
    }

    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // P2P turned off while active marks the hotspot paused with error code 1;
            // restartHotspot is called in every case.
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                synchronized (lock) {
                    if (startPending || starting || idleShutdownEnabled || stopping) {
                        idleShutdownEnabled = true;
                        lastErrorCode = 1;
                        lastErrorMessage = getHotspotPausedMessage(1);
                    }
                }
                restartHotspot();
                return;
            }
            fetchGroupInfo();
            return;
        }
        // Other P2P changes only refresh group information.
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)
            || WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)
            || WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            fetchGroupInfo();
        }
    }

    public final boolean isValidAddress(String value) {
        // "--" is the placeholder for a missing value, as in formatIpAddress.
        return !TextUtils.isEmpty(value) && !"--".equals(value);
    }

}
