package com.galsatro.app.hotspot;

import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import unnamed.ExceptionUtils;
import unnamed.P2pConfigBuilderFactory;
import unnamed.UserAgentClientHints;

public final class HotspotManager {

    private static final String IDLE_SHUTDOWN_KEY = "mobile_hotspot_idle_shutdown_enabled";
    private static final String DISABLE_IPV6_SHARING_KEY = "mobile_hotspot_disable_ipv6_sharing";
    private static final String REUSE_DEVICE_HTTP_PROFILE_CACHE_KEY = "mobile_hotspot_reuse_device_http_profile_cache";

    private static final String DEFAULT_AP_IP = "0.0.0.0";

    private static final long PEER_TTL_MS = 3000L;
    private static final int MAX_DEVICE_NAME_LENGTH = 20;
    private static final String UNKNOWN_VALUE = "--";

    public static volatile HotspotManager instance;

    public final SharedPreferences prefs;
    public final WifiManager wifiManager;
    public final WifiP2pManager p2pManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
    public final HotspotRateLimiter authListener = new HotspotRateLimiter();
    public final Object lock = new Object();
    public final LinkedHashMap clients = new LinkedHashMap<>();
    public final LinkedHashMap deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap interfaceRecords = new LinkedHashMap<>();
    public final LinkedHashMap addressCache = new LinkedHashMap<>();
    public final LinkedHashMap byteCounts = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> listeners2 = new LinkedHashMap<>();
    public final Runnable refreshTask;

    public boolean idleShutdownEnabled;
    public boolean startPending;
    public boolean starting;
    public boolean stopping;
    public String defaultNetwork;
    public int proxyPort;
    public int socksPort;
    public HotspotAuthenticationStore.StoreSnapshot authStore;
    public volatile UserAgentClientHints cachedHttpProfile;

    public final int parseVersionPart(String version, int index) {
        String[] parts = version.split("\\.");
        if (parts.length <= index) {
            return 999;
        }

        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException ignored) {
            return 999;
        }
    }

    public final String describeError(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String message = throwable.getMessage();
        if (TextUtils.isEmpty(message)) {
            return throwable.getClass().getSimpleName();
        }
        return message.trim();
    }

    public final String getHotspotPausedMessage(int port) {
        if (port == 1) {
            return "";
        }
        if (port == 2) {
            return "\u70ed\u70b9\u5df2\u6682\u505c\uff0c\u79fb\u52a8\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u7ee7\u7eed\u3002";
        }
        return "\u70ed\u70b9\u5df2\u6682\u505c\uff0c\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u7ee7\u7eed\u3002";
    }

    public List buildClientList() {
        HotspotStatus2 snapshot = getSnapshot();
        if (!snapshot.dhcpEnabled) {
            return Collections.emptyList();
        }

        refreshState();
        String rawNetwork = snapshot.apBand;
        String network = TextUtils.isEmpty(rawNetwork) ? "" : rawNetwork;
        String formattedNetwork = formatName(network);
        ArrayList<ClientEntry2> clientsSnapshot = new ArrayList<>();
        String knownPeers;
        synchronized (lock) {
            clientsSnapshot.addAll(clients.values());
            knownPeers = defaultNetwork;
        }

        List<NeighborEntry> neighbors = buildSessionEntries(network, formattedNetwork, knownPeers);
        LinkedHashMap<String, ClientView> rowsByKey = new LinkedHashMap<>();
        LinkedHashMap<String, String> deviceLookup = new LinkedHashMap<>();
        LinkedHashMap<String, ClientEntry2> clientsByMac = indexByMac(clientsSnapshot);
        Set<String> usedIps = new HashSet<>();
        Set<String> usedMacs = new HashSet<>();
        ArrayList<String> trustedDevices = new ArrayList<>();
        Set<String> trustedDeviceSet = new HashSet<>();
        List<String> matchedMacs = new ArrayList<>();
        ArrayList<String> staleKeys = new ArrayList<>();
        ArrayList<ClientEntry2> clientsWithoutIp = new ArrayList<>();

        synchronized (lock) {
            trustedDevices.addAll(collectKnownNames());
            trustedDeviceSet.addAll(trustedDevices);
        }

        for (NeighborEntry client : neighbors) {
            ClientEntry2 entry = clientsByMac.get(client.address);
            boolean known = trustedDeviceSet.contains(client.clientId);
            if (entry == null && !client.connected && !known) {
                continue;
            }

            String id = entry == null ? client.address : entry.macAddress;
            String suggestion = entry == null ? client.address : hostnameOrIp(entry);
            String defaultName = resolveDeviceName(entry, client.clientId, suggestion);
            String original = entry == null ? normalizeUpper(client.address) : entry.displayName();
            String alias = getStoredName(original);
            String finalName = TextUtils.isEmpty(alias) ? defaultName : alias;
            String key = buildDeviceKey(entry, client.clientId, client.address);
            rowsByKey.put(id, new ClientView(
                    id,
                    finalName,
                    defaultName,
                    alias,
                    client.clientId,
                    original,
                    key
            ));

            if (!TextUtils.isEmpty(client.clientId) && !TextUtils.isEmpty(key)) {
                deviceLookup.put(client.clientId, key);
                usedIps.add(client.clientId);
            }

            addValidAddress(usedMacs, client.address);
            if (entry != null) {
                matchedMacs.add(entry.macAddress);
                addPeerAddresses(usedMacs, entry);
            }
            if (client.connected || known) {
                staleKeys.add(client.clientId);
            }
        }

        synchronized (lock) {
            for (String key : staleKeys) {
                forgetClient(key);
            }

            for (ClientEntry2 client : clientsSnapshot) {
                if (matchedMacs.contains(client.macAddress)
                        || rowsByKey.containsKey(client.macAddress)
                        || isExcluded(client, usedIps, usedMacs)
                        || !isAllowedDevice(client)) {
                    continue;
                }

                if (isResolvedHost(client.vendor) || trustedDevices.isEmpty()) {
                    String defaultName = resolveDeviceName(client, client.vendor, hostnameOrIp(client));
                    String original = client.displayName();
                    String alias = getStoredName(original);
                    String finalName = TextUtils.isEmpty(alias) ? defaultName : alias;
                    String host = TextUtils.isEmpty(client.vendor) ? UNKNOWN_VALUE : client.vendor;
                    String key = buildDeviceKey(client, TextUtils.isEmpty(client.vendor) ? "" : client.vendor, TextUtils.isEmpty(client.hostname) ? client.ip : client.hostname);
                    rowsByKey.put(client.macAddress, new ClientView(
                            client.macAddress,
                            finalName,
                            defaultName,
                            alias,
                            host,
                            original,
                            key
                    ));
                    if (!UNKNOWN_VALUE.equals(host) && !TextUtils.isEmpty(key)) {
                        deviceLookup.put(host, key);
                        usedIps.add(host);
                    }
                    addPeerAddresses(usedMacs, client);
                    continue;
                }

                clientsWithoutIp.add(client);
            }

            for (int index = 0; index < trustedDevices.size(); index++) {
                String clientId = trustedDevices.get(index);
                if (TextUtils.isEmpty(clientId) || UNKNOWN_VALUE.equals(clientId) || usedIps.contains(clientId)) {
                    continue;
                }

                ClientEntry2 matched = findDevice(clientId, clientsWithoutIp, trustedDevices.size() - index);
                String id;
                String finalName;
                String defaultName;
                String alias;
                String original = UNKNOWN_VALUE;
                String key;
                if (matched != null) {
                    id = matched.macAddress;
                    original = matched.displayName();
                    defaultName = resolveDeviceName(matched, clientId, hostnameOrIp(matched));
                    alias = getStoredName(original);
                    finalName = TextUtils.isEmpty(alias) ? defaultName : alias;
                    key = buildDeviceKey(matched, clientId, TextUtils.isEmpty(matched.hostname) ? matched.ip : matched.hostname);
                    addPeerAddresses(usedMacs, matched);
                } else {
                    id = "session:" + clientId;
                    finalName = getDeviceName(clientId);
                    if (TextUtils.isEmpty(finalName)) {
                        finalName = "";
                    }
                    key = buildDeviceKey(null, clientId, "");
                    defaultName = finalName;
                    alias = "";
                }

                rowsByKey.put(id, new ClientView(
                        id,
                        finalName,
                        defaultName,
                        alias,
                        clientId,
                        original,
                        key
                ));

                if (!TextUtils.isEmpty(key)) {
                    deviceLookup.put(clientId, key);
                }
                usedIps.add(clientId);
                forgetClient(clientId);
            }

            for (ClientEntry2 client : clientsWithoutIp) {
                if (client == null || rowsByKey.containsKey(client.macAddress) || isExcluded(client, usedIps, usedMacs)) {
                    continue;
                }

                String defaultName = resolveDeviceName(client, client.vendor, hostnameOrIp(client));
                String original = client.displayName();
                String alias = getStoredName(original);
                String finalName = TextUtils.isEmpty(alias) ? defaultName : alias;
                String host = TextUtils.isEmpty(client.vendor) ? UNKNOWN_VALUE : client.vendor;
                String key = buildDeviceKey(client, TextUtils.isEmpty(client.vendor) ? "" : client.vendor, TextUtils.isEmpty(client.hostname) ? client.ip : client.hostname);
                rowsByKey.put(client.macAddress, new ClientView(
                        client.macAddress,
                        finalName,
                        defaultName,
                        alias,
                        host,
                        original,
                        key
                ));
                addPeerAddresses(usedMacs, client);
            }
        }

        List<ClientSession> result = new ArrayList<>(rowsByKey.size());
        synchronized (lock) {
            listeners2.clear();
            listeners2.putAll(deviceLookup);

            HotspotAuthenticationStore.StoreSnapshot store = authStore;
            final boolean authActive = store != null && store.isActive();
            for (Map.Entry<String, String> entry : deviceLookup.entrySet()) {
                applyPendingConnection(entry.getKey(), entry.getValue());
            }

            for (ClientView client : rowsByKey.values()) {
                TrafficCounter traffic = copyEntry(client.group);
                String token = authActive ? getClientToken(client.ipAddress) : "";
                boolean active = hasActiveSession(client.ipAddress);
                HotspotAuthenticationStore.UserRecord record = (authActive && active) ? findAuthEntry(client.ipAddress) : null;
                boolean hasLimit = record != null && record.hasTrafficLimit();
                long remainingBytes = hasLimit
                        ? Math.max(0L, record.getTrafficLimit() - record.getUsedTraffic())
                        : -1L;
                long expireAt = record == null ? 0L : record.getExpireAt();
                result.add(new ClientSession(
                        client.host,
                        client.bssid,
                        client.alias,
                        client.ipAddress,
                        client.countryCode,
                        token,
                        active,
                        hasLimit,
                        remainingBytes,
                        expireAt,
                        traffic.uploadBytes,
                        traffic.downloadBytes
                ));
            }
        }

        Collections.sort(result, (left, right) -> {
            return formatIpAddress(left.deviceName).compareTo(formatIpAddress(right.deviceName));
        });
        return result;
    }

    public final boolean isSessionAllowed(String username, String password, String mac, String name, String token) {
        if (!isNeighborReachable(token) || !matchesCredentials(username, password, mac)) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        return matchesSession(name, mac);
    }

    public void restartIfNeeded(String reason) {
        boolean shouldRestart;
        synchronized (lock) {
            shouldRestart = isRunning()
                    && (startPending || starting || idleShutdownEnabled)
                    && !stopping;
        }

        if (!shouldRestart) {
            return;
        }
        restartHotspot(true, reason);
    }

    public final String resolveName(String value) {
        String normalized = trimToEmpty(value);
        if (TextUtils.isEmpty(normalized) || isPlaceholder(normalized)) {
            return "";
        }

        String limited = formatDeviceInfo(normalized);
        return TextUtils.isEmpty(limited) ? "" : limited;
    }

    public final String buildConnectionReport(
            boolean httpSuccess,
            String httpDetails,
            boolean httpsSuccess,
            String httpsDetails,
            boolean socksSuccess,
            String details,
            boolean udpSuccess,
            String udpDetails
    ) {
        StringBuilder report = new StringBuilder();
        report.append(httpSuccess ? "" : "")
                .append("")
                .append(httpDetails)
                .append("");
        report.append(httpsSuccess ? "HTTPS CONNECT \u6b63\u5e38" : "HTTPS CONNECT \u5f02\u5e38")
                .append("")
                .append(httpsDetails)
                .append("");
        report.append(socksSuccess ? "SOCKS5 CONNECT \u6b63\u5e38" : "SOCKS5 CONNECT \u5f02\u5e38")
                .append("")
                .append(details)
                .append("");
        report.append(udpSuccess ? "SOCKS5 UDP \u6b63\u5e38" : "SOCKS5 UDP \u5f02\u5e38")
                .append("")
                .append(udpDetails)
                .append("");
        return report.toString();
    }

    public String getStoredName(String deviceId) {
        String storageKey = buildPrefKey(deviceId);
        if (TextUtils.isEmpty(storageKey)) {
            return "";
        }
        return truncateName(prefs.getString(storageKey, ""));
    }

    public final boolean isSuccessStatus(String protocol) {
        int status = getStatusCode(protocol);
        return status >= 200 && status < 400;
    }

    public final String trimToEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim();
    }

    public final String generateRandomSuffix() {
        int suffix = random.nextInt(100000);
        return buildDirectSsid("" + String.format(Locale.US, "", suffix));
    }

    public boolean isIdleShutdownEnabled() {
        return prefs.getBoolean(IDLE_SHUTDOWN_KEY, false);
    }

    public final void performSocks5Handshake(OutputStream output, InputStream input, HotspotAuthenticationStore.StoreSnapshot snapshot) throws IOException {
        HotspotAuthenticationStore.UserRecord account = snapshot.findActiveUser();
        byte[] methods = snapshot.isActive() && account != null
                ? new byte[]{}
                : new byte[]{};
        output.write(methods);
        output.flush();

        byte[] reply = readFully(input, 2);
        if (reply[0] != 0x05) {
            ExceptionUtils.throwIoException("");
            return;
        }

        byte methodResult = reply[1];
        if (methodResult == 0x02) {
            if (account == null) {
                ExceptionUtils.throwIoException("");
                return;
            }

            Charset charset = StandardCharsets.ISO_8859_1;
            byte[] username = account.username.getBytes(charset);
            byte[] password = account.password.getBytes(charset);
            if (username.length <= 0 || username.length > 255 || password.length > 255) {
                ExceptionUtils.throwIoException("SOCKS5 \u8eab\u4efd\u8ba4\u8bc1\u4fe1\u606f\u65e0\u6548");
                return;
            }

            // Username/password sub-negotiation request
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(0x01);
            auth.write(username.length);
            auth.write(username);
            auth.write(password.length);
            auth.write(password);
            output.write(auth.toByteArray());
            output.flush();

            byte[] authReply = readFully(input, 2);
            if (authReply[1] != 0) {
                ExceptionUtils.throwIoException("");
                return;
            }
            return;
        }

        if (methodResult != 0x00) {
            ExceptionUtils.throwIoException("");
        }
    }

    public final String truncateName(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        String collapsed = value.trim().replaceAll("", " ");
        if (collapsed.length() > MAX_DEVICE_NAME_LENGTH) {
            return collapsed.substring(0, MAX_DEVICE_NAME_LENGTH);
        }
        return collapsed;
    }

    public final List buildCandidateList(String requested) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add("");
        String trimmed = requested == null ? "" : requested.trim();
        if (!TextUtils.isEmpty(trimmed)) {
            candidates.add(trimmed);
        }
        if (!TextUtils.equals("", trimmed)) {
            candidates.add("");
        }
        return new ArrayList<>(candidates);
    }

    public final UserAgentClientHints getHttpProfile() {
        UserAgentClientHints dynamicProfile = cachedHttpProfile;
        if (dynamicProfile != null && dynamicProfile.isValid()) {
            return dynamicProfile;
        }

        final UserAgentClientHints persistedProfile = UserAgentClientHints.fromJson(
                prefs.getString(REUSE_DEVICE_HTTP_PROFILE_CACHE_KEY, "")
        );
        if (persistedProfile != null && persistedProfile.isValid()) {
            cachedHttpProfile = persistedProfile;
            return persistedProfile;
        }

        return loadDefaultHttpProfile();
    }

    public boolean isIpv6SharingDisabled() {
        return prefs.getBoolean(DISABLE_IPV6_SHARING_KEY, true);
    }

    public final String hostnameOrIp(ClientEntry2 entry) {
        if (entry == null) {
            return "";
        }
        if (!TextUtils.isEmpty(entry.hostname)) {
            return entry.hostname;
        }
        return entry.ip;
    }

    public final void storeResolvedName(String deviceId, String value) {
        String storageKey = buildStorageKey(deviceId);
        if (TextUtils.isEmpty(storageKey)) {
            return;
        }

        String normalized = resolveName(value);
        if (TextUtils.isEmpty(normalized) || TextUtils.equals(normalized, prefs.getString(storageKey, ""))) {
            return;
        }

        prefs.edit().putString(storageKey, normalized).apply();
    }

    public final HotspotStatus2 buildStatus() {
        ServiceState.State state = NetCoreService.i0();
        HotspotStatus2 status = new HotspotStatus2(
                isHotspotEnabled(),
                startPending,
                starting,
                stopping,
                apController.isRunning(),
                socksProxy.isRunning(),
                customConfig,
                defaultCredentials,
                groupOwnerAddress,
                hotspotPassword,
                gatewayAddress,
                addressResolved,
                apController.getLocalPort(),
                socksProxy.getPort2(),
                state == ServiceState.State.CONNECTED,
                describeState(state),
                activeSsid,
                errorMessage
        );
        return status;
    }

    public HotspotInfo getHotspotInfo() {
        return buildHotspotInfo();
    }

    public boolean isRunning() {
        return running;
    }

    public final void pruneStalePeers() {
        if (recentPeers.isEmpty()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        ArrayList<String> staleKeys = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) recentPeers.entrySet()) {
            PeerRecord record = (PeerRecord) entry.getValue();
            if (record != null && now - record.updatedAt <= PEER_TTL_MS) {
                continue;
            }
            staleKeys.add((String) entry.getKey());
        }

        for (String key : staleKeys) {
            recentPeers.remove(key);
        }
    }

    public abstract static class P2pCompat {

        public static void createGroup(WifiP2pManager manager, WifiP2pManager.Channel channel, GroupCredentials credentials,
                int frequency, WifiP2pManager.ActionListener listener) {
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.newBuilder()
                    .setNetworkName(credentials.networkName)
                    .setPassphrase(credentials.passphrase)
                    .enablePersistentMode(false);
            // A non-positive frequency leaves the band choice to the system
            if (frequency > 0) {
                builder.setGroupOperatingFrequency(frequency);
            }
            manager.createGroup(channel, builder.build(), listener);
        }

        public static int getGroupFrequency(WifiP2pGroup group) {
            return group.getFrequency();
        }

        public static boolean isAndroid10OrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
    }

    public static final class ChannelInfo {
        public final int channel;
        public final String ipAddress;
        public final int port;

        public ChannelInfo(int channel, String ipAddress, int port) {
            this.channel = channel;
            this.ipAddress = TextUtils.isEmpty(ipAddress) ? DEFAULT_AP_IP : ipAddress;
            this.port = port;
        }
    }

    public static final class StringTriple {
        public final String first;
        public final String second;
        public final String third;

        public StringTriple(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    public static final class ClientSession {
        public final String macAddress;
        public final String ipAddress;
        public final String hostname;
        public final String deviceName;
        public final String vendor;
        public final String authStatus;
        public final boolean authorized;
        public final boolean expired;
        public final long remainingBytes;
        public final long expiration;
        public final long uploadSpeedBps;
        public final long downloadSpeedBps;

        public ClientSession(
                String macAddress,
                String ipAddress,
                String hostname,
                String deviceName,
                String vendor,
                String authStatus,
                boolean authorized,
                boolean expired,
                long remainingBytes,
                long expiration,
                long uploadSpeedBps,
                long downloadSpeedBps
        ) {
            this.macAddress = macAddress;
            this.ipAddress = ipAddress;
            this.hostname = hostname;
            this.deviceName = deviceName;
            this.vendor = vendor;
            this.authStatus = authStatus;
            this.authorized = authorized;
            this.expired = expired;
            this.remainingBytes = remainingBytes;
            this.expiration = Math.max(0L, expiration);
            this.uploadSpeedBps = uploadSpeedBps;
            this.downloadSpeedBps = downloadSpeedBps;
        }

        public boolean isAuthenticated() {
            return authorized && !TextUtils.isEmpty(authStatus) && !"".equals(authStatus);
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
            if (!TextUtils.isEmpty(hostname)) {
                return normalizeAddress(hostname);
            }
            return normalizeAddress(ip);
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

        public ClientView(String id, String host, String bssid, String alias, String ipAddress, String countryCode, String group) {
            this.id = id;
            this.host = host;
            this.bssid = bssid;
            this.alias = alias;
            this.ipAddress = ipAddress;
            this.countryCode = countryCode;
            this.group = group;
        }
    }

    public static final class NeighborEntry {
        public final String clientId;
        public final String address;
        public final String address2;
        public final boolean connected;

        public NeighborEntry(String clientId, String address, String address2, boolean connected) {
            this.clientId = clientId;
            this.address = address;
            this.address2 = address2;
            this.connected = connected;
        }
    }

    public static final class TrafficCounter {
        public long uploadBytes;
        public long downloadBytes;

        public TrafficCounter() {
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
        public final boolean autoRenew;
        public final boolean autoPause;
        public final int channel;
        public final int maxClients;
        public final String ssid;
        public final String password;
        public final String apBand;
        public final String ipAddress;
        public final String bssid;
        public final String band;

        public HotspotStatus2(
                boolean autoStart,
                boolean dhcpEnabled,
                boolean connected,
                boolean mobileEnabled,
                boolean bluetoothEnabled,
                boolean autoStart2,
                boolean bluetoothEnabled2,
                boolean allowClients,
                String ssid,
                String password,
                String apBand,
                boolean autoRenew,
                int channel,
                int maxClients,
                boolean autoPause,
                String ipAddress,
                String bssid,
                String band
        ) {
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
}
