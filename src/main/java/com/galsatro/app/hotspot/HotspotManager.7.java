package com.galsatro.app.hotspot;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.HotspotConnectVpnService;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import unnamed.ExceptionUtils;

/**
 * Coordinates the hotspot, its HTTP, SOCKS5 and discovery servers, client records and per-device
 * auth bindings. Fields marked below as guarded are read and written under lock.
 */
public final class HotspotManager {
    public static volatile HotspotManager instance;
    public static final SecureRandom random = new SecureRandom();
    public boolean stopping;
    public boolean starting;
    public int sessionId;
    public int attemptId;
    public HotspotConfig pendingConfig;
    public long lastEventTime;
    public boolean arpDisabled;
    public boolean flushScheduled;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public long idleSince;
    public volatile boolean active;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final LinkedHashMap clientEntries = new LinkedHashMap<>();
    public final LinkedHashMap hostnameEntries = new LinkedHashMap<>();
    public final LinkedHashMap extraAddresses = new LinkedHashMap<>();
    public final LinkedHashMap trafficTotals = new LinkedHashMap<>();
    public final LinkedHashMap pendingTraffic = new LinkedHashMap<>();
    public final LinkedHashMap pendingUsage = new LinkedHashMap<>();
    public final LinkedHashMap authBindings = new LinkedHashMap<>();
    public final Runnable refreshTask;
    public final Runnable flushTask;
    public String lastSelfCheckSummary;
    public int activeChannel;
    public final Context context;
    public final WifiManager wifiManager;
    public final SharedPreferences prefs;
    public final ProxyServer httpProxy;
    public final Socks5Server socksServer;
    public final DiscoveryServer discoveryServer;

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

    public static final class AuthBinding {
        public final String key;
        public final String deviceKey;
        public final String username;

        public AuthBinding(String key, String deviceKey, String username) {
            this.key = key;
            this.deviceKey = deviceKey;
            this.username = username;
        }
    }

    public static final class HotspotStatus {
        public final boolean enabled;
        public final int clientCount;
        public final boolean hiddenSsid;
        public final int socksPort;
        public final boolean autoPause;
        public final String ssid;
        public final String address;
        public final String password;
        public final List clients;

        public HotspotStatus(boolean enabled, int clientCount, boolean hiddenSsid, int socksPort, boolean autoPause,
                String ssid, String address, String password, List clients) {
            this.enabled = enabled;
            this.clientCount = clientCount;
            this.hiddenSsid = hiddenSsid;
            this.socksPort = socksPort;
            this.autoPause = autoPause;
            this.ssid = ssid;
            this.address = address;
            this.password = password;
            this.clients = clients;
        }
    }

    public static final class SelfCheckResult {
        public final boolean httpOk;
        public final String httpResult;
        public final boolean httpsOk;
        public final String httpsResult;
        public final boolean socksOk;
        public final String socksResult;
        public final boolean udpOk;
        public final String udpResult;
        public final String summary;

        public SelfCheckResult(boolean httpOk, String httpResult, boolean httpsOk, String httpsResult, boolean socksOk,
                String socksResult, boolean udpOk, String udpResult, String summary) {
            this.httpOk = httpOk;
            this.httpResult = httpResult;
            this.httpsOk = httpsOk;
            this.httpsResult = httpsResult;
            this.socksOk = socksOk;
            this.socksResult = socksResult;
            this.udpOk = udpOk;
            this.udpResult = udpResult;
            this.summary = summary;
        }
    }

    public static final class ClientRecord {
        public final String address;
        public String alias;
        public final String macAddress;
        public final String reportedMac;
        public final String hostname;
        public long lastSeen;

        public ClientRecord(String address, String alias, String macAddress, String reportedMac, String hostname,
                long lastSeen) {
            this.address = address;
            this.alias = alias;
            this.macAddress = macAddress;
            this.reportedMac = reportedMac;
            this.hostname = hostname;
            this.lastSeen = lastSeen;
        }

        // Prefers the reported MAC over the one found locally.
        public String resolvedMac() {
            if (!TextUtils.isEmpty(reportedMac)) {
                return HotspotManager.normalizeUpper(reportedMac);
            }
            return HotspotManager.normalizeUpper(macAddress);
        }
    }

    public static final class ClientView {
        public final String macAddress;
        public final String hostname;
        public final String ipAddress;
        public final String vendor;
        public final String deviceType;
        public final String signal;
        public final String alias;

        public ClientView(String macAddress, String hostname, String ipAddress, String vendor, String deviceType,
                String signal, String alias) {
            this.macAddress = macAddress;
            this.hostname = hostname;
            this.ipAddress = ipAddress;
            this.vendor = vendor;
            this.deviceType = deviceType;
            this.signal = signal;
            this.alias = alias;
        }
    }

    public static final class TrafficCounter {
        public long uploadBytes;
        public long downloadBytes;

        public TrafficCounter() {}
    }

    public static final class ClientStatus {
        public final String id;
        public final String macAddress;
        public final String ipAddress;
        public final String hostname;
        public final String deviceName;
        public final String authUser;
        public final boolean online;
        public final boolean blocked;
        public final long firstSeen;
        public final long connectedDuration;
        public final long uploadBytes;
        public final long downloadBytes;

        public ClientStatus(String id, String macAddress, String ipAddress, String hostname, String deviceName,
                String authUser, boolean online, boolean blocked, long firstSeen, long connectedDuration,
                long uploadBytes, long downloadBytes) {
            this.id = id;
            this.macAddress = macAddress;
            this.ipAddress = ipAddress;
            this.hostname = hostname;
            this.deviceName = deviceName;
            this.authUser = authUser;
            this.online = online;
            this.blocked = blocked;
            this.firstSeen = firstSeen;
            // A negative duration is stored as 0, so callers never see a negative connected time.
            this.connectedDuration = Math.max(0L, connectedDuration);
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
        }

        public boolean isAuthenticated() {
            // This literal must stay identical to the one getAuthUsers returns when no user is
            // bound; that value marks an online client as not authenticated.
            return online && !TextUtils.isEmpty(authUser) && !"\u672a\u8ba4\u8bc1".equals(authUser);
        }
    }

    public static final class HostnameEntry {
        public final String key;
        public final String ipAddress;
        public final String hostname;

        public HostnameEntry(String key, String ipAddress, String hostname) {
            this.key = key;
            this.ipAddress = ipAddress;
            this.hostname = hostname;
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

    public final String lookupHostname(String ip) {
        boolean empty = TextUtils.isEmpty(ip);
        String hostname = "";
        if (!empty && !"--".equals(ip)) {
            String trimmed = ip.trim();
            // The loop does not stop at the first match, so the last matching entry in insertion
            // order wins. The DNS lookup runs only when no entry matches.
            for (HostnameEntry entry : (Collection<HostnameEntry>) hostnameEntries.values()) {
                if (entry != null && !TextUtils.isEmpty(entry.hostname) && TextUtils.equals(entry.ipAddress, trimmed)) {
                    hostname = entry.hostname;
                }
            }
            if (!TextUtils.isEmpty(hostname)) {
                return hostname;
            }
            return lookupDnsName(trimmed);
        }
        return "";
    }

    public final void collectExtraAddresses(ArrayList list) {
        // removeStaleEntries runs before the walk, so the list only gets entries left after
        // pruning.
        removeStaleEntries();
        for (TimedEntry entry : (Collection<TimedEntry>) extraAddresses.values()) {
            if (entry == null) {
                continue;
            }
            addIfNotEmpty(list, entry.ipAddress);
        }
    }

    public final SelfCheckResult finishSelfCheck(boolean httpOk, String httpResult, boolean httpsOk, String httpsResult,
            boolean socksOk, String socksResult, boolean udpOk, String udpResult, String summary) {
        // Only the summary is kept under lock; logging goes just to servers that are running.
        synchronized (lock) {
            lastSelfCheckSummary = summary;
        }
        if (httpProxy.isRunning()) {
            httpProxy.log("\u5171\u4eab\u81ea\u68c0\u5b8c\u6210\uff1a" + summary);
        }
        if (socksServer.isRunning()) {
            socksServer.log("\u5171\u4eab\u81ea\u68c0\u5b8c\u6210\uff1a" + summary);
        }
        return new SelfCheckResult(httpOk, httpResult, httpsOk, httpsResult, socksOk, socksResult, udpOk, udpResult,
                summary);
    }

    public final boolean hasDefaultTransport() {
        return hasActiveTransport(0);
    }

    // Returns the account only when the device is bound to exactly one user.
    public final HotspotAuthenticationStore.Account findAuthAccount(String deviceKey) {
        // Returns null when authStore has not been loaded yet. Unlike getAuthSnapshot, this method
        // does not load it.
        if (!TextUtils.isEmpty(deviceKey) && authStore != null) {
            ArrayList list = new ArrayList<>();
            for (AuthBinding binding : (Collection<AuthBinding>) authBindings.values()) {
                if (binding != null && !TextUtils.isEmpty(binding.username)
                        && TextUtils.equals(binding.deviceKey, deviceKey) && !list.contains(binding.username)) {
                    list.add(binding.username);
                }
            }
            // Repeated bindings of the same username count once. A device bound to no user, or to
            // two or more different users, gets no account.
            if (list.size() != 1) {
                return null;
            }
            return authStore.findAccount((String) list.get(0));
        }
        return null;
    }

    /**
     * Lists the distinct usernames bound to the device, in binding insertion order. An empty key
     * or no binding gives the not-authenticated literal.
     */
    public final String getAuthUsers(String deviceKey) {
        if (TextUtils.isEmpty(deviceKey)) {
            return "\u672a\u8ba4\u8bc1";
        }
        ArrayList list = new ArrayList<>();
        for (AuthBinding binding : (Collection<AuthBinding>) authBindings.values()) {
            if (binding != null && !TextUtils.isEmpty(binding.username) && TextUtils.equals(binding.deviceKey, deviceKey)
                    && !list.contains(binding.username)) {
                list.add(binding.username);
            }
        }
        if (list.isEmpty()) {
            return "\u672a\u8ba4\u8bc1";
        }
        return TextUtils.join("\u3001", list);
    }

    public final void flushPendingUsage() {
        LinkedHashMap map;
        synchronized (lock) {
            // Cleared first, even when nothing is pending, so the next usage update can schedule a
            // flush again.
            flushScheduled = false;
            if (pendingUsage.isEmpty()) {
                return;
            }
            // The map is copied and cleared under lock. The store writes below then run without
            // holding it.
            map = new LinkedHashMap<>(pendingUsage);
            pendingUsage.clear();
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Entries with an empty key are dropped, since pendingUsage is already cleared.
            // Negative totals are written as 0.
            if (entry != null && !TextUtils.isEmpty((CharSequence) entry.getKey())) {
                HotspotAuthenticationStore.addUsage(context, (String) entry.getKey(),
                        Math.max(0L, ((Long) entry.getValue()).longValue()));
            }
        }
    }

    public final boolean isNeighborReachable(String address) {
        // The value from normalizeMac is compared against neighbor states. REACHABLE, DELAY, PROBE
        // and PERMANENT count as reachable; any other value, including null, does not.
        String state = normalizeMac(address);
        return "REACHABLE".equals(state) || "DELAY".equals(state) || "PROBE".equals(state)
                || "PERMANENT".equals(state);
    }

    public final void resetLastEventTime() {
        synchronized (lock) {
            lastEventTime = 0L;
        }
    }

    public final String getAuthUsername(String deviceKey) {
        // Null becomes "", which findAuthAccount rejects. The key is trimmed, so it must equal the
        // stored deviceKey after trimming.
        HotspotAuthenticationStore.Account account = findAuthAccount(deviceKey == null ? "" : deviceKey.trim());
        if (account != null && !TextUtils.isEmpty(account.username)) {
            return account.username.trim();
        }
        return null;
    }

    public final String getDefaultPassphrase() {
        return buildWpaPassphrase("12345670");
    }

    public final void flushNow() {
        // Removing the queued task first stops it from running again after this synchronous flush.
        mainHandler.removeCallbacks(flushTask);
        flushPendingUsage();
    }

    public final boolean isCurrentSession(int session) {
        return session == getSessionId();
    }

    public final void notifyOnMainThread(String title, String message) {
        String text = "";
        String heading;
        if (title == null) {
            heading = "";
        } else {
            heading = title.trim();
        }
        if (message != null) {
            text = message.trim();
        }
        // An empty or null message is replaced with a fixed default text. The title may stay
        // empty.
        if (TextUtils.isEmpty(text)) {
            text = "IOS\u4e0d\u652f\u6301\u5907\u4efd\u7528\u6237\u6570\u636e";
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            String finalHeading = heading;
            String finalText = text;
            // Trimmed values go to final locals so the lambda can capture them. Listeners always
            // run on the main thread.
            mainHandler.post(() -> notifyListeners(finalHeading, finalText));
            return;
        }
        notifyListeners(heading, text);
    }

    // Prefers a MAC-based key and falls back to the IP address.
    public final String buildDeviceKey(ClientRecord record, String ip, String mac) {
        String recordMac = normalizeKey(record == null ? "" : record.resolvedMac());
        if (isValidMac(recordMac)) {
            return "mac:" + recordMac;
        }
        String givenMac = normalizeKey(mac);
        if (isValidMac(givenMac)) {
            return "mac:" + givenMac;
        }
        String trimmedIp;
        if (TextUtils.isEmpty(ip)) {
            trimmedIp = "";
        } else {
            trimmedIp = ip.trim();
        }
        // "--" counts as no address, the same as in lookupHostname. With no usable MAC or IP the
        // key is "".
        if (!TextUtils.isEmpty(trimmedIp) && !"--".equals(trimmedIp)) {
            return "ip:" + trimmedIp;
        }
        return "";
    }

    public final String getDefaultSsid() {
        return buildDirectSsid("PXWiFi");
    }

    public final void mergePendingTraffic(String ip, String deviceKey) {
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(deviceKey)) {
            // remove rather than get, so bytes counted against the IP move to the device key's
            // totals only once.
            TrafficCounter counter = (TrafficCounter) pendingTraffic.remove(ip);
            if (counter != null) {
                accumulateTraffic(trafficTotals, deviceKey, counter.uploadBytes, counter.downloadBytes);
            }
        }
    }

    public final boolean isCurrentAttempt(int session, int attempt) {
        boolean current;
        synchronized (lock) {
            // All flags and both ids are read under one lock, so they form one consistent view. A
            // caller holding an older session or attempt id gets false.
            current = !RuntimeProtection.isBlocked() && starting && !stopping && active && session == sessionId
                    && attempt == attemptId;
        }
        return current;
    }

    public final void publishStatus() {
        // The snapshot is taken on the calling thread; only applying it moves to the main thread.
        RuntimeStatus status = getSnapshot();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> applyStatus(status));
            return;
        }
        applyStatus(status);
    }

    public void applyPendingConfig() {
        disableHotspot();
        // disableHotspot runs on the caller's thread. startHotspot follows on the main thread 700
        // ms later.
        mainHandler.postDelayed(this::startHotspot, 700L);
    }

    public final String aliasPrefKey(String mac) {
        String normalized = normalizeKey(mac);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        // Colons are removed. Example: a normalized key "AA:BB:CC:DD:EE:FF" gives
        // "mobile_hotspot_device_alias_AABBCCDDEEFF". An empty key gives "", which callers check
        // before using prefs.
        return "mobile_hotspot_device_alias_" + normalized.replace(":", "");
    }

    public final boolean isUnknownDeviceName(String name) {
        return TextUtils.isEmpty(name) || name.startsWith("\u672a\u8bc6\u522b\u8bbe\u5907");
    }

    public void refreshHotspotInfo() {
        updateHotspotInfo();
    }

    public final void rebindProxies(String address) {
        // When blocked, nothing is stopped or rebound; running servers keep their current
        // addresses.
        if (RuntimeProtection.isBlocked()) {
            return;
        }
        httpProxy.stop();
        socksServer.stop();
        // The discovery server is stopped here but is neither rebound nor restarted in this
        // method.
        discoveryServer.stop();
        httpProxy.setBindAddress(address);
        socksServer.setBindAddress(address);
        // Each server starts in its own try, so one failing to bind does not keep the other down.
        // applyRouteAddress runs whatever the outcome.
        try {
            httpProxy.start();
            httpProxy.log("\u5171\u4eab\u7aef\u53e3\u5df2\u66f4\u65b0\uff0c\u4ee3\u7406\u5f53\u524d\u76d1\u542c "
                    + httpProxy.getListenAddress());
        } catch (Exception ex) {
            httpProxy.log("\u4ee3\u7406\u7aef\u53e3\u66f4\u65b0\u5931\u8d25\uff1a" + describeError(ex));
        }
        try {
            socksServer.start();
            socksServer.log("\u5171\u4eab\u7aef\u53e3\u5df2\u66f4\u65b0\uff0cSOCKS5 \u5f53\u524d\u76d1\u542c "
                    + socksServer.getListenAddress());
        } catch (Exception ex) {
            socksServer.log("SOCKS5 \u7aef\u53e3\u66f4\u65b0\u5931\u8d25\uff1a" + describeError(ex));
        }
        applyRouteAddress(address);
    }

    public final String detectedNamePrefKey(String mac) {
        String normalized = normalizeKey(mac);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        return "mobile_hotspot_device_detected_name_" + normalized.replace(":", "");
    }

    public int countDevicesForUser(String username) {
        String trimmed;
        if (username == null) {
            trimmed = "";
        } else {
            trimmed = username.trim();
        }
        // A null or blank username gives 0. Otherwise the trimmed name must equal the binding's
        // username exactly.
        if (TextUtils.isEmpty(trimmed)) {
            return 0;
        }
        int size;
        synchronized (lock) {
            // The set counts a device key bound more than once to this user only once.
            HashSet set = new HashSet<>();
            for (AuthBinding binding : (Collection<AuthBinding>) authBindings.values()) {
                if (binding != null && TextUtils.equals(binding.username, trimmed)
                        && !TextUtils.isEmpty(binding.deviceKey)) {
                    set.add(binding.deviceKey);
                }
            }
            size = set.size();
        }
        return size;
    }

    public boolean isHotspotSupported() {
        return SoftApBuilderCompat.isLocalOnlyHotspotSupported(wifiManager);
    }

    // Tries each candidate address in turn and returns the first connected socket.
    public final Socket openProbeSocket(List addresses, int port) {
        try {
            IOException lastError = null;
            for (String address : (List<String>) addresses) {
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                Socket socket = new Socket();
                try {
                    // Connect and read timeouts are both 5000 ms. A socket that fails to connect
                    // is closed before the next address is tried.
                    socket.connect(new InetSocketAddress(address, port), 5000);
                    socket.setSoTimeout(5000);
                    return socket;
                } catch (IOException ex) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {}
                    lastError = ex;
                }
            }
            // If any attempt failed, the last IOException is thrown. Only when no non-empty
            // address was tried is the report made and null returned, so callers must handle null.
            if (lastError != null) {
                throw lastError;
            }
            ExceptionUtils.report("\u5171\u4eab\u81ea\u68c0\u672a\u627e\u5230\u53ef\u7528\u63a2\u6d4b\u5730\u5740");
            return null;
        } catch (Throwable thrown) {
            // Checked exceptions leave this method unchecked through rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The gates run in order: wifi support, hotspot enabled, then at least one of HTTP or SOCKS5
     * running with a port above 0. Each failed gate fills every result with the same text.
     */
    public SelfCheckResult runSelfCheck() {
        if (!isWifiSupported()) {
            return finishSelfCheck(false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e", false,
                    "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e", false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e",
                    false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e",
                    "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e\u5171\u4eab\u81ea\u68c0");
        }
        RuntimeStatus status = getSnapshot();
        if (!status.hotspotEnabled) {
            return finishSelfCheck(false, "\u70ed\u70b9\u672a\u5f00\u542f", false, "\u70ed\u70b9\u672a\u5f00\u542f", false,
                    "\u70ed\u70b9\u672a\u5f00\u542f", false, "\u70ed\u70b9\u672a\u5f00\u542f",
                    "\u70ed\u70b9\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u6267\u884c\u5171\u4eab\u81ea\u68c0");
        }
        boolean httpRunning = status.httpRunning;
        if (httpRunning && status.httpPort > 0 || status.socksRunning && status.socksPort > 0) {
            if (httpRunning && status.httpPort > 0) {
                httpProxy.log("\u5f00\u59cb\u6267\u884c\u5171\u4eab\u81ea\u68c0\uff0cHTTP \u4ee3\u7406\u76d1\u542c\u7aef\u53e3 "
                        + status.httpPort);
            }
            if (status.socksRunning && status.socksPort > 0) {
                socksServer.log("\u5f00\u59cb\u6267\u884c\u5171\u4eab\u81ea\u68c0\uff0cSOCKS5 \u76d1\u542c\u7aef\u53e3 "
                        + status.socksPort);
            }
            // Credentials are loaded fresh from the store rather than from the cached authStore,
            // so the probes use what is saved.
            HotspotAuthenticationStore.StoreSnapshot auth = HotspotAuthenticationStore.load(context);
            boolean httpEnabled = status.httpRunning;
            String httpsResult = "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8";
            boolean udpOk = false;
            String httpResult;
            boolean httpOk;
            // Each probe has its own try, so a thrown error becomes that probe's result string and
            // the other probes still run.
            if (httpEnabled && status.httpPort > 0) {
                httpOk = false;
                try {
                    httpResult = probeHttpGet(buildCandidateList(status.address), status.httpPort, auth);
                    // HTTP GET success is judged by isSuccessStatus; the CONNECT probe below uses
                    // isHttpStatusOk instead.
                    httpOk = isSuccessStatus(httpResult);
                    httpProxy.log("HTTP \u81ea\u68c0\u7ed3\u679c\uff1a" + httpResult);
                } catch (Exception ex) {
                    httpResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    httpProxy.log("HTTP \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
            } else {
                httpResult = "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8";
                httpOk = false;
            }
            boolean httpsOk;
            if (status.httpRunning && status.httpPort > 0) {
                httpsOk = false;
                try {
                    httpsResult = probeHttpConnect(buildCandidateList(status.address), status.httpPort, auth);
                    httpsOk = isHttpStatusOk(httpsResult);
                    httpProxy.log("HTTPS CONNECT \u81ea\u68c0\u7ed3\u679c\uff1a" + httpsResult);
                } catch (Exception ex) {
                    httpsResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    httpProxy.log("HTTPS CONNECT \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
            } else {
                httpsOk = false;
            }
            boolean socksOk;
            String udpResult;
            String socksResult;
            if (status.socksRunning && status.socksPort > 0) {
                socksOk = false;
                try {
                    socksResult = connectTcpViaSocks(buildCandidateList(status.address), status.socksPort, auth);
                    socksOk = isNormalState(socksResult);
                    socksServer.log("SOCKS5 CONNECT \u81ea\u68c0\u7ed3\u679c\uff1a" + socksResult);
                } catch (Exception ex) {
                    socksResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    socksServer.log("SOCKS5 CONNECT \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
                // UDP ASSOCIATE is probed only when SOCKS5 is running, and even when the CONNECT
                // probe failed.
                try {
                    udpResult = udpAssociateViaSocks(buildCandidateList(status.address), status.socksPort, auth);
                    udpOk = isNormalState(udpResult);
                    socksServer.log("SOCKS5 UDP \u81ea\u68c0\u7ed3\u679c\uff1a" + udpResult);
                } catch (Exception ex) {
                    udpResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    socksServer.log("SOCKS5 UDP \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
            } else {
                udpResult = "SOCKS5 \u672a\u542f\u52a8";
                socksOk = false;
                udpOk = false;
                socksResult = "SOCKS5 \u672a\u542f\u52a8";
            }
            return finishSelfCheck(httpOk, httpResult, httpsOk, httpsResult, socksOk, socksResult, udpOk, udpResult,
                    buildConnectionReport(httpOk, httpResult, httpsOk, httpsResult, socksOk, socksResult, udpOk,
                            udpResult));
        }
        return finishSelfCheck(false, "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8", false,
                "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8", false, "SOCKS5 \u672a\u542f\u52a8", false,
                "SOCKS5 \u672a\u542f\u52a8",
                "\u5171\u4eab\u901a\u9053\u672a\u542f\u52a8\uff0c\u65e0\u6cd5\u6267\u884c\u81ea\u68c0");
    }

    public final String buildProxyAuthHeader(HotspotAuthenticationStore.StoreSnapshot snapshot) {
        HotspotAuthenticationStore.Account account = snapshot.getFirstAccount();
        // Only the first account is used. The header is "" when auth is off or there is no
        // account.
        if (snapshot.isAuthEnabled() && account != null) {
            return "Proxy-Authorization: Basic "
                    + Base64.encodeToString((account.username + ":" + account.password)
                            .getBytes(StandardCharsets.ISO_8859_1), 2)
                    + "\r\n";
        }
        return "";
    }

    public HotspotAuthenticationStore.StoreSnapshot getAuthSnapshot() {
        HotspotAuthenticationStore.StoreSnapshot snapshot;
        synchronized (lock) {
            // The store is loaded lazily under lock on first use; callers get authStore.copy(),
            // not the cached instance.
            if (authStore == null) {
                authStore = HotspotAuthenticationStore.load(context);
            }
            snapshot = authStore.copy();
        }
        return snapshot;
    }

    public final boolean matchesClient(String first, String second, String third, String session, String flags) {
        // Both isBitTwoSet(flags) and the credential match are required. With an empty session the
        // match alone is enough.
        if (isBitTwoSet(flags) && matchesCredentials(first, second, third)) {
            if (TextUtils.isEmpty(session)) {
                return true;
            }
            return matchesSession(session, third);
        }
        return false;
    }

    public final int parseHttpStatus(String statusLine) {
        if (!TextUtils.isEmpty(statusLine) && statusLine.startsWith("HTTP/")) {
            // Example: "HTTP/1.1 200 OK" gives 200. A line that does not start with "HTTP/", has
            // no second field or has a non-numeric code gives -1.
            String[] parts = statusLine.split(" ");
            if (parts.length < 2) {
                return -1;
            }
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return -1;
    }

    public final String describeProxyStatus() {
        String httpStatus = httpProxy.getStatusText();
        String socksStatus = socksServer.getStatusText();
        boolean httpUsable = isUsableHeader(httpStatus);
        boolean socksUsable = isUsableHeader(socksStatus);
        // Both usable gives both; only SOCKS5 usable gives SOCKS5 alone. Otherwise the HTTP text
        // is returned, with its prefix only when it is usable.
        if (httpUsable && socksUsable) {
            return "HTTP\u4ee3\u7406\uff1a" + httpStatus + " | SOCKS5\uff1a" + socksStatus;
        }
        if (socksUsable) {
            return "SOCKS5\uff1a" + socksStatus;
        }
        return httpUsable ? "HTTP\u4ee3\u7406\uff1a" + httpStatus : httpStatus;
    }

    public final String getDetectedName(String mac) {
        String key = detectedNamePrefKey(mac);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return resolveName(prefs.getString(key, ""));
    }

    public final boolean isVpnConnected() {
        HotspotConnectVpnService.ConnectionState state = HotspotConnectVpnService.getStatus(context).state;
        // A null state counts as not connected. Every state other than DISCONNECTED counts as
        // connected.
        return state != null && state != HotspotConnectVpnService.ConnectionState.DISCONNECTED;
    }
}
