package com.galsatro.app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import unnamed.AppLog;
import unnamed.P2pConfigBuilderFactory;

public final class HotspotManager {
    private static final String KEY_PROXY_PORT = "mobile_hotspot_proxy_port";
    private static final String KEY_SOCKS_PORT = "mobile_hotspot_socks_port";
    private static final String KEY_AUTO_START_ON_VPN = "mobile_hotspot_auto_start_on_vpn_connected";
    private static final String PLACEHOLDER_NETWORK_PREFIX = "app_network_callback_";
    private static final String WILDCARD_HOST = "0.0.0.0";
    private static final String FALLBACK_SHARE_IP = "192.168.49.1";
    private static final int DEFAULT_PROXY_PORT = 8282;
    private static final int DEFAULT_SOCKS_PORT = 1080;
    private static final String UNKNOWN_VALUE = "\u672a\u77e5";

    public boolean receiverRegistered;
    public boolean hotspotActive;
    public boolean starting;
    public boolean groupRequested;
    public boolean startPending;
    public int retryCount;
    public boolean shareAddressKnown;
    public String shareInterfaceName;
    public String errorMessage;
    public GroupCredentials pendingGroupCredentials;
    public long stateChangedAtMs;
    public boolean autoStartPending;
    public boolean stopRequested;
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    public final Object lock = new Object();
    public final LinkedHashMap knownClients = new LinkedHashMap<>();
    public final LinkedHashMap cachedClients = new LinkedHashMap<>();
    public final LinkedHashMap authSessions = new LinkedHashMap<>();
    public final LinkedHashMap recentNeighbors = new LinkedHashMap<>();
    public final Runnable startTimeoutRunnable;
    public final Runnable refreshRunnable;
    public final Runnable cleanupRunnable;
    public final Runnable statusRunnable;
    public final BroadcastReceiver p2pReceiver;
    public String shareAddress;
    public int upstreamType;
    public int pendingUpstreamType;
    public int p2pFrequency;
    public final Context context;
    public final WifiManager wm;
    public final SharedPreferences prefs;
    public final ProxyServer apController;
    public final Socks5Server socksProxy;
    public final DiscoveryServer connectionMonitor;

    public static final class HotspotStatus {
        public final boolean active;
        public final boolean starting;
        public final boolean proxyRunning;
        public final boolean socksRunning;
        public final boolean authEnabled;
        public final boolean autoStartOnVpn;
        public final boolean directFallback;
        public final boolean httpConnect;
        public final String ssid;
        public final String passphrase;
        public final String shareAddress;
        public final boolean localOnly;
        public final int proxyPort;
        public final int socksPort;
        public final boolean upstreamActive;
        public final String upstreamName;
        public final String interfaceName;
        public final String errorMessage;

        public HotspotStatus(boolean active, boolean starting, boolean proxyRunning, boolean socksRunning,
                boolean authEnabled, boolean autoStartOnVpn, boolean directFallback, boolean httpConnect,
                String ssid, String passphrase, String shareAddress, boolean localOnly, int proxyPort,
                int socksPort, boolean upstreamActive, String upstreamName, String interfaceName,
                String errorMessage) {
            this.active = active;
            this.starting = starting;
            this.proxyRunning = proxyRunning;
            this.socksRunning = socksRunning;
            this.authEnabled = authEnabled;
            this.autoStartOnVpn = autoStartOnVpn;
            this.directFallback = directFallback;
            this.httpConnect = httpConnect;
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.shareAddress = shareAddress;
            this.localOnly = localOnly;
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
            this.upstreamActive = upstreamActive;
            this.upstreamName = upstreamName;
            this.interfaceName = interfaceName;
            this.errorMessage = errorMessage;
        }
    }

    public interface Listener {
        void onCredentialsChanged(String ssid, String password);

        void onReady(HotspotStatus status);
    }

    public static final class PortPair {
        public final int proxyPort;
        public final int socksPort;

        public PortPair(int proxyPort, int socksPort) {
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
        }
    }

    public static final class PortConfig {
        public final int proxyPort;
        public final int socksPort;
        public final boolean running;
        public final boolean adjusted;
        public final boolean saved;

        public PortConfig(int proxyPort, int socksPort, boolean running, boolean adjusted, boolean saved) {
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
            this.running = running;
            this.adjusted = adjusted;
            this.saved = saved;
        }
    }

    public static final class AuthSession {
        public final String id;
        public final String clientAddress;
        public final String username;

        public AuthSession(String id, String clientAddress, String username) {
            this.id = id;
            this.clientAddress = clientAddress;
            this.username = username;
        }
    }

    public static final class SelfTestResult {
        public final boolean httpOk;
        public final String httpDetail;
        public final boolean socksOk;
        public final String socksDetail;
        public final boolean connectOk;
        public final String connectDetail;
        public final boolean udpOk;
        public final String udpDetail;
        public final String summary;

        public SelfTestResult(boolean httpOk, String httpDetail, boolean socksOk, String socksDetail,
                boolean connectOk, String connectDetail, boolean udpOk, String udpDetail, String summary) {
            this.httpOk = httpOk;
            this.httpDetail = httpDetail;
            this.socksOk = socksOk;
            this.socksDetail = socksDetail;
            this.connectOk = connectOk;
            this.connectDetail = connectDetail;
            this.udpOk = udpOk;
            this.udpDetail = udpDetail;
            this.summary = summary;
        }
    }

    public static final class NeighborEntry {
        public final String address;
        public final String macAddress;
        public final String interfaceName;
        public final boolean reachable;

        public NeighborEntry(String address, String macAddress, String interfaceName, boolean reachable) {
            this.address = address;
            this.macAddress = macAddress;
            this.interfaceName = interfaceName;
            this.reachable = reachable;
        }
    }

    public static final class ClientDevice {
        public final String key;
        public String displayName;
        public final String deviceAddress;
        public final String interfaceAddress;
        public final String detail;
        public long lastSeenAt;

        public ClientDevice(String key, String displayName, String deviceAddress, String interfaceAddress,
                String detail, long lastSeenAt) {
            this.key = key;
            this.displayName = displayName;
            this.deviceAddress = deviceAddress;
            this.interfaceAddress = interfaceAddress;
            this.detail = detail;
            this.lastSeenAt = lastSeenAt;
        }

        /**
         * Prefers the interface address and falls back to the device address.
         */
        public String preferredAddress() {
            if (!TextUtils.isEmpty(interfaceAddress)) {
                return HotspotManager.formatAddress(interfaceAddress);
            }
            return HotspotManager.formatAddress(deviceAddress);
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

    public abstract static class P2pCompat {
        public static void createP2pGroup(WifiP2pManager manager, WifiP2pManager.Channel channel,
                GroupCredentials credentials, int frequency, WifiP2pManager.ActionListener listener) {
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.create()
                    .setNetworkName(credentials.networkName)
                    .setPassphrase(credentials.passphrase)
                    .enablePersistentMode(false);
            // The frequency is applied only when positive. Persistent mode is always off.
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

    public static final class SocksReply {
        public final int reply;
        public final String bindAddress;
        public final int bindPort;

        public SocksReply(int reply, String bindAddress, int bindPort) {
            this.reply = reply;
            this.bindAddress = TextUtils.isEmpty(bindAddress) ? WILDCARD_HOST : bindAddress;
            this.bindPort = bindPort;
        }
    }

    public final String testSocksConnect(List addresses, int port, HotspotAuthenticationStore.Settings settings)
            throws IOException {
        try (Socket socket = connectToAny(addresses, port)) {
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            socksHandshake(outputStream, inputStream, settings);
            // ISO-8859-1 gives exactly one byte per character, so host.length equals the character
            // count.
            byte[] host = "www.qq.com".getBytes(StandardCharsets.ISO_8859_1);
            // SOCKS5 CONNECT request to a domain name on port 443
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(5);
            request.write(1);
            request.write(0);
            request.write(3);
            // The domain length is a single byte, so the host name must be at most 255 bytes. ATYP
            // 3 marks a domain name.
            request.write(host.length);
            request.write(host);
            // The port is two big-endian bytes: 1 * 256 + 187 = 443.
            request.write(1);
            request.write(187);
            outputStream.write(request.toByteArray());
            outputStream.flush();
            SocksReply reply = readSocksReply(inputStream);
            // A non-zero reply code throws. try-with-resources closes the socket on both paths.
            if (reply.reply != 0) {
                throw new IOException("SOCKS5 CONNECT \u5931\u8d25\uff0creply=" + reply.reply);
            }
        }
        return "SOCKS5 CONNECT \u6b63\u5e38";
    }

    /**
     * Each device is indexed under both of its addresses. A later device sharing an address
     * overwrites the earlier entry, and null entries are skipped.
     */
    public final LinkedHashMap<String, ClientDevice> indexDevicesByAddress(List<ClientDevice> devices) {
        LinkedHashMap<String, ClientDevice> map = new LinkedHashMap<>();
        for (ClientDevice device : devices) {
            if (device == null) {
                continue;
            }
            if (!TextUtils.isEmpty(device.deviceAddress)) {
                map.put(device.deviceAddress, device);
            }
            if (!TextUtils.isEmpty(device.interfaceAddress)) {
                map.put(device.interfaceAddress, device);
            }
        }
        return map;
    }

    public final void onStartTimeout() {
        boolean retry;
        synchronized (lock) {
            // Retries at most 8 times. The counter is bumped under the lock, but startP2pGroup
            // runs outside it. On the timeout after the 8th retry the start is abandoned.
            retry = starting && retryCount < 8;
            if (retry) {
                retryCount++;
            }
        }
        if (retry) {
            startP2pGroup();
            return;
        }
        // Takes the lock again because state may have changed since the first block. Teardown
        // below still runs when starting is already false.
        synchronized (lock) {
            if (starting) {
                starting = false;
                errorMessage = "\u79fb\u52a8\u70ed\u70b9\u542f\u52a8\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5";
                startPending = false;
                groupRequested = false;
                pendingGroupCredentials = null;
            }
        }
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        unregisterP2pReceiver();
        publishStatus();
    }

    /**
     * Order matters. "swlan" must be tested before the wlan/"wl" branch, and "soft" before "ap"
     * because "softap" also contains "ap". A name matching none of the patterns gives "". A null
     * name throws.
     */
    public final String interfaceKind(String name) {
        if (name.startsWith("p2p")) {
            return "p2p";
        }
        if (name.contains("swlan")) {
            return "swlan";
        }
        if (name.contains("soft")) {
            return "softap";
        }
        if (name.contains("ap")) {
            return "ap";
        }
        // Only names that neither start with "wlan" nor contain "wl" reach here. For example,
        // "rndis0" gives "rndis" and "bt-pan" gives "bt".
        if (!name.startsWith("wlan") && !name.contains("wl")) {
            if (name.contains("rndis")) {
                return "rndis";
            }
            if (name.contains("bt")) {
                return "bt";
            }
            return "";
        }
        return "wlan";
    }

    public final void unregisterP2pReceiver() {
        synchronized (lock) {
            // The flag is cleared under the lock, so only one caller goes on to unregister.
            // IllegalArgumentException covers a receiver the context no longer holds.
            if (!receiverRegistered) {
                return;
            }
            receiverRegistered = false;
        }
        try {
            context.unregisterReceiver(p2pReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    public final void putNeighbor(Map<String, NeighborEntry> map, NeighborEntry entry) {
        // The key combines IP and MAC, so one IP with two MACs gives two entries. With equal
        // reachability the first entry stays.
        String key = entry.address + "|" + entry.macAddress;
        NeighborEntry existing = map.get(key);
        // A reachable entry is not replaced by an unreachable one
        if (existing != null && (existing.reachable || !entry.reachable)) {
            return;
        }
        map.put(key, entry);
    }

    public final String testSocksUdp(List addresses, int port, HotspotAuthenticationStore.Settings settings)
            throws IOException {
        try (Socket socket = connectToAny(addresses, port)) {
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            socksHandshake(outputStream, inputStream, settings);
            // SOCKS5 UDP ASSOCIATE with an empty IPv4 address and port
            outputStream.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            outputStream.flush();
            SocksReply reply = readSocksReply(inputStream);
            if (reply.reply != 0) {
                throw new IOException("SOCKS5 UDP \u5931\u8d25\uff0creply=" + reply.reply);
            }
            // The bind address is never empty here, because SocksReply substitutes the wildcard
            // host.
            return "SOCKS5 UDP Relay \u6b63\u5e38\uff08" + reply.bindAddress + ":" + reply.bindPort + "\uff09";
        }
    }

    public final String resolveShareAddress(String interfaceName) {
        if (TextUtils.isEmpty(interfaceName)) {
            return "";
        }
        String canonicalName = canonicalInterface(interfaceName.trim());
        if (TextUtils.isEmpty(canonicalName)) {
            return "";
        }
        String currentAddress;
        String currentInterface;
        synchronized (lock) {
            currentAddress = shareAddress;
            currentInterface = shareInterfaceName;
        }
        // The current address is kept only if it is non-empty, is not the fallback IP and is still
        // on the interface. The fallback IP is therefore never kept, so it is resolved again on
        // every call.
        if (!TextUtils.isEmpty(currentAddress) && !TextUtils.equals(FALLBACK_SHARE_IP, currentAddress)
                && addressOnInterface(currentAddress, canonicalName)) {
            return currentAddress;
        }
        return pickInterfaceAddress(currentInterface, canonicalName, false).address;
    }

    public final void updateShareAddress(String interfaceName) {
        String address = resolveShareAddress(interfaceName);
        if (!TextUtils.isEmpty(address)) {
            boolean notify;
            boolean rebind;
            synchronized (lock) {
                boolean unchanged = TextUtils.equals(shareAddress, address);
                notify = true;
                boolean changed;
                if (!unchanged) {
                    shareAddress = address;
                    rebind = hotspotActive;
                    changed = true;
                } else {
                    rebind = false;
                    changed = false;
                }
                // The first successful resolve always publishes, even when the address is
                // unchanged. After that, publishing happens only on a change. Servers are rebound
                // only when the address changed while the hotspot is active.
                if (!shareAddressKnown) {
                    shareAddressKnown = true;
                } else {
                    notify = changed;
                }
            }
            // The rebind and the publish run after the lock is released.
            if (rebind) {
                applyShareAddress(address);
            }
            if (notify) {
                publishStatus();
            }
        }
    }

    public final String upstreamDisplayName(String name, int networkType) {
        // Names with the callback prefix are placeholders and are shown as the network type name
        // instead.
        if (!TextUtils.isEmpty(name) && !name.startsWith(PLACEHOLDER_NETWORK_PREFIX)) {
            return name;
        }
        return networkTypeName(networkType);
    }

    public PortConfig updatePorts(int proxyPort, int socksPort) {
        int normalizedProxyPort = normalizePort(proxyPort, DEFAULT_PROXY_PORT);
        int normalizedSocksPort = normalizePort(socksPort, DEFAULT_SOCKS_PORT);
        // Both ports are compared after normalisation. If they end up equal, nothing is saved or
        // restarted and null is returned.
        if (normalizedProxyPort != normalizedSocksPort) {
            PortPair current = configuredPorts();
            // If the configured ports are already the requested ones, nothing is saved. It reports
            // the live ports when the status has them (positive), and otherwise the configured
            // ones, with adjusted and saved false.
            if (current.proxyPort == normalizedProxyPort && current.socksPort == normalizedSocksPort) {
                HotspotStatus status = getStatus();
                return new PortConfig(status.proxyPort <= 0 ? current.proxyPort : status.proxyPort,
                        status.socksPort <= 0 ? current.socksPort : status.socksPort,
                        apController.isRunning() || socksProxy.isRunning(), false, false);
            }
            // Preferences are written before the servers get the new ports, so configuredPorts()
            // reflects them from here on.
            prefs.edit().putInt(KEY_PROXY_PORT, normalizedProxyPort).putInt(KEY_SOCKS_PORT, normalizedSocksPort).apply();
            apController.setPort(normalizedProxyPort);
            socksProxy.setPort(normalizedSocksPort);
            if (apController.isRunning() || socksProxy.isRunning()) {
                rebindServers(currentBindAddress());
            }
            restartServers();
            publishStatus();
            PortPair updated = configuredPorts();
            HotspotStatus status = getStatus();
            boolean running = apController.isRunning() || socksProxy.isRunning();
            int actualProxyPort = status.proxyPort <= 0 ? updated.proxyPort : status.proxyPort;
            int actualSocksPort = status.socksPort <= 0 ? updated.socksPort : status.socksPort;
            // adjusted is true when the live ports differ from the requested ones. For example,
            // 8282 was requested but the status reports a different proxy port.
            return new PortConfig(actualProxyPort, actualSocksPort, running,
                    actualProxyPort != normalizedProxyPort || actualSocksPort != normalizedSocksPort, true);
        }
        AppLog.log("\u4ee3\u7406\u7aef\u53e3\u548c SOCKS5 \u7aef\u53e3\u4e0d\u80fd\u76f8\u540c");
        return null;
    }

    public final void addMac(Set<String> set, String address) {
        String mac = normalizeMac(address);
        if (isValidMac(mac)) {
            set.add(mac);
        }
    }

    /**
     * The collection is copied before iterating. Devices are keyed by device address, or by
     * interface address when that is empty, and devices with neither address are skipped. Any
     * Throwable from one device drops only that device.
     */
    public final LinkedHashMap<String, ClientDevice> buildDeviceMap(Collection<WifiP2pDevice> collection) {
        LinkedHashMap<String, ClientDevice> map = new LinkedHashMap<>();
        if (collection != null) {
            // elapsedRealtime is monotonic, not wall-clock time. Every device in this batch gets
            // the same lastSeenAt.
            long now = SystemClock.elapsedRealtime();
            ArrayList<WifiP2pDevice> devices = new ArrayList<>(collection);
            for (WifiP2pDevice device : devices) {
                if (device != null) {
                    try {
                        String deviceAddress = normalizeMac(device.deviceAddress);
                        String interfaceAddress = normalizeMac(deviceInterfaceAddress(device));
                        String key;
                        if (!TextUtils.isEmpty(deviceAddress)) {
                            key = deviceAddress;
                        } else {
                            key = interfaceAddress;
                        }
                        if (!TextUtils.isEmpty(key)) {
                            String detail = describeDevice(device);
                            // The name is resolved against the interface address when there is
                            // one. A generic result is replaced by the sanitised P2P device name
                            // if that is non-empty.
                            String displayName = resolveDisplayName(null, detail,
                                    !TextUtils.isEmpty(interfaceAddress) ? interfaceAddress : deviceAddress);
                            String deviceName = sanitizeDeviceName(device.deviceName);
                            if (isGenericName(displayName) && !TextUtils.isEmpty(deviceName)) {
                                displayName = deviceName;
                            }
                            map.put(key, new ClientDevice(key, displayName, deviceAddress, interfaceAddress, detail, now));
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        return map;
    }

    /**
     * Integer.decode accepts hex, so "0x2" gives 2 and counts as complete, while "0x0" does not.
     * Non-numeric or empty flags give false.
     */
    public final boolean isArpEntryComplete(String flags) {
        if (TextUtils.isEmpty(flags)) {
            return false;
        }
        try {
            // ARP flag 0x2 marks a completed entry
            if ((Integer.decode(flags.trim()).intValue() & 2) != 0) {
                return true;
            }
        } catch (NumberFormatException ignored) {}
        return false;
    }

    /**
     * Missing labels give "" and are left out. A label present with an empty value shows as the
     * unknown placeholder. The output uses the same "label + full-width colon" form that
     * extractField parses.
     */
    public final String summarizeDeviceInfo(String info) {
        String deviceName = extractField(info, "\u8bbe\u5907\u540d");
        String vendor = extractField(info, "\u5382\u5546");
        String system = extractField(info, "\u7cfb\u7edf");
        StringBuilder builder = new StringBuilder();
        appendField(builder, "\u8bbe\u5907\u540d", deviceName);
        appendField(builder, "\u5382\u5546", vendor);
        appendField(builder, "\u7cfb\u7edf", system);
        return builder.toString();
    }

    /**
     * Name substrings decide between 1 and 2 first. Any current type other than 1 or 2 falls back
     * to normalizeNetworkType(0).
     */
    public final int resolveNetworkType(String networkName) {
        if (!TextUtils.isEmpty(networkName)) {
            if (networkName.contains("_wifi_")) {
                return 1;
            }
            if (networkName.contains("_cellular_")) {
                return 2;
            }
        }
        int networkType = currentNetworkType();
        if (networkType != 1 && networkType != 2) {
            synchronized (lock) {
                return normalizeNetworkType(0);
            }
        }
        return networkType;
    }

    public final void addDeviceMacs(Set<String> set, ClientDevice device) {
        if (device == null) {
            return;
        }
        addMac(set, device.deviceAddress);
        addMac(set, device.interfaceAddress);
    }

    public final String extractField(String info, String label) {
        // The "|" is escaped because split takes a regex. The first part with the prefix wins. A
        // null info throws.
        String prefix = label + "\uff1a";
        String[] parts = info.split("\\|");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length()).trim();
                return TextUtils.isEmpty(value) ? UNKNOWN_VALUE : value;
            }
        }
        return "";
    }

    /**
     * Walks the whole cause chain. A match needs both the ARP path and a permission error in the
     * same message.
     */
    public final boolean isArpPermissionDenied(Throwable error) {
        for (; error != null; error = error.getCause()) {
            String message = error.getMessage();
            if (!TextUtils.isEmpty(message)) {
                // Locale.US keeps the case mapping independent of the device locale, which matters
                // for characters like the Turkish dotless i.
                String lower = message.toLowerCase(Locale.US);
                if (lower.contains("/proc/net/arp") && (lower.contains("permission denied") || lower.contains("eacces"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String normalizeUpper(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim().toUpperCase(Locale.US);
    }

    /**
     * The frequency is read only on Android 10+ and only once the supplicant has COMPLETED. 0
     * means no usable frequency.
     */
    public final int currentWifiFrequency() {
        if (P2pCompat.isAndroid10OrLater()) {
            WifiManager wifiManager = wm;
            if (wifiManager != null) {
                try {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        int frequency = connectionInfo.getFrequency();
                        if (isValidFrequency(frequency)) {
                            return frequency;
                        }
                    }
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
        return 0;
    }

    /**
     * A new listener gets the current status right away. Re-adding an existing listener is ignored
     * by the set but still triggers onReady.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        listener.onReady(getStatus());
    }

    /**
     * Returns "" for null, for other types and for blank text.
     */
    public final String addressText(Object value) {
        if (value instanceof InetAddress) {
            String hostAddress = ((InetAddress) value).getHostAddress();
            if (TextUtils.isEmpty(hostAddress)) {
                return "";
            }
            return hostAddress;
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            return text;
        }
        return "";
    }

    /**
     * Counts distinct client addresses among sessions whose username equals the trimmed name. The
     * limit is exceeded only when that count is strictly greater than maxDevices(). A blank
     * username never exceeds it.
     */
    public final boolean exceedsDeviceLimit(HotspotAuthenticationStore.Account account) {
        if (!account.hasDeviceLimit()) {
            return false;
        }
        String username = account.username;
        String trimmed;
        if (username == null) {
            trimmed = "";
        } else {
            trimmed = username.trim();
        }
        if (TextUtils.isEmpty(trimmed)) {
            return false;
        }
        HashSet<String> clients = new HashSet<>();
        for (AuthSession session : (Collection<AuthSession>) authSessions.values()) {
            if (session != null && TextUtils.equals(session.username, trimmed) && !TextUtils.isEmpty(session.clientAddress)) {
                clients.add(session.clientAddress);
            }
        }
        return clients.size() > account.maxDevices();
    }

    public final String lookupArpValue(String address) {
        // "--" counts as no address. The cache is refreshed before every lookup, and the key is
        // trimmed.
        if (!TextUtils.isEmpty(address) && !"--".equals(address)) {
            refreshArpCache();
            TimedEntry entry = (TimedEntry) arpCache.get(address.trim());
            if (entry == null) {
                return "";
            }
            return entry.value;
        }
        return "";
    }

    public final void addTraffic(Map<String, TrafficCounter> map, String key, long download, long upload) {
        // Updates with no positive amount are ignored, so no empty counter is created. The
        // additions saturate instead of overflowing.
        if (map != null && !TextUtils.isEmpty(key) && (download > 0L || upload > 0L)) {
            TrafficCounter counter = map.get(key);
            if (counter == null) {
                counter = new TrafficCounter();
                map.put(key, counter);
            }
            counter.downloadBytes = HotspotNativeCore.saturatingAdd(counter.downloadBytes, download);
            counter.uploadBytes = HotspotNativeCore.saturatingAdd(counter.uploadBytes, upload);
        }
    }

    /**
     * Pending start, retry and local-only timeouts are cancelled first so none of them fires
     * during teardown.
     */
    public final void stopSharing(String error) {
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(startRetryRunnable);
        mainHandler.removeCallbacks(localOnlyTimeoutRunnable);
        WifiManager.LocalOnlyHotspotReservation oldReservation;
        boolean active;
        synchronized (lock) {
            oldReservation = reservation;
            // If an upstream switch is pending, the pending upstream becomes the active one and
            // the error is cleared instead of recorded. Otherwise the upstream state is reset and
            // the error stored.
            if (upstreamSwitchPending) {
                clearPendingStart();
                upstreamActive = true;
                upstreamType = normalizeNetworkType(pendingUpstreamType);
                upstreamName = TextUtils.isEmpty(pendingUpstreamName) ? networkTypeName(upstreamType) : pendingUpstreamName;
                upstreamSwitchPending = false;
                pendingUpstreamType = 0;
                pendingUpstreamName = null;
                errorMessage = null;
            } else {
                clearPendingStart();
                resetUpstreamState();
                errorMessage = error;
            }
            active = upstreamActive;
        }
        // The reservation is captured under the lock but released outside it. The servers'
        // upstream is cleared only after they have stopped.
        releaseReservation(oldReservation);
        onUpstreamStateChanged(active);
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        apController.setUpstream(null);
        socksProxy.setUpstream(null);
        unregisterP2pReceiver();
        publishStatus();
    }

    public boolean isAuthEnabled() {
        return authSettings().isEnabled();
    }

    /**
     * Priority order: custom alias, alias from detail, alias from the device's detail, alias from
     * its display name, a non-generic display name, and finally the fixed fallback text.
     */
    public final String resolveDisplayName(ClientDevice device, String detail, String mac) {
        if (TextUtils.isEmpty(mac)) {
            mac = primaryMac(device);
        }
        String customAlias = customAliasFor(mac);
        if (!TextUtils.isEmpty(customAlias)) {
            return customAlias;
        }
        String trimmedDetail = TextUtils.isEmpty(detail) ? "" : detail.trim();
        String alias;
        synchronized (lock) {
            alias = aliasFor(mac, cleanName(trimmedDetail));
            if (TextUtils.isEmpty(alias)) {
                if (device != null) {
                    String detailAlias = aliasFor(mac, cleanName(device.detail));
                    if (!TextUtils.isEmpty(detailAlias)) {
                        return detailAlias;
                    }
                    String nameAlias = aliasFor(mac, device.displayName);
                    if (!TextUtils.isEmpty(nameAlias)) {
                        return nameAlias;
                    }
                    if (!isGenericName(device.displayName)) {
                        return device.displayName;
                    }
                }
                return "\u672a\u8bc6\u522b\u8bbe\u5907";
            }
        }
        return alias;
    }

    public final void appendField(StringBuilder builder, String label, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The separator goes only between fields, never before the first one.
        if (builder.length() > 0) {
            builder.append(" | ");
        }
        builder.append(label);
        builder.append("\uff1a");
        builder.append(value);
    }

    /**
     * Lookup order: known client by key, then primary MAC, then device address, then interface
     * address. Returns null when nothing matches.
     */
    public final ClientDevice findExisting(ClientDevice device, Map<String, ClientDevice> byAddress) {
        ClientDevice known = (ClientDevice) knownClients.get(device.key);
        if (known != null) {
            return known;
        }
        String mac = primaryMac(device);
        if (!TextUtils.isEmpty(mac)) {
            ClientDevice match = byAddress.get(mac);
            if (match != null) {
                return match;
            }
        }
        if (!TextUtils.isEmpty(device.deviceAddress)) {
            ClientDevice match = byAddress.get(device.deviceAddress);
            if (match != null) {
                return match;
            }
        }
        if (!TextUtils.isEmpty(device.interfaceAddress)) {
            return byAddress.get(device.interfaceAddress);
        }
        return null;
    }

    public boolean isAutoStartOnVpnConnected() {
        return prefs.getBoolean(KEY_AUTO_START_ON_VPN, false);
    }

    public final int normalizePort(int port, int defaultPort) {
        return HotspotNativeCore.normalizePort(port, defaultPort);
    }
}
