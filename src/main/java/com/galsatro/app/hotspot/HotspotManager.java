/*
 * Runs a phone hotspot that shares the device's connection with nearby clients through an HTTP
 * proxy and a SOCKS5 server bound to the hotspot gateway, with one process-wide instance from
 * getInstance. startHotspot checks the preconditions, bumps sessionId and posts continueStart,
 * which either creates a Wi-Fi Direct group or, when the saved config is hidden, asks for a
 * local-only hotspot through reflected hidden APIs. Both paths end in onHotspotStarted, which
 * resolves the gateway address, starts both proxies and the discovery server, and marks the
 * hotspot up. Shared state sits in fields guarded by lock, and every start and stop bumps
 * sessionId so that callbacks from an older attempt drop themselves. Proxy callbacks feed client
 * sessions, traffic counters and guest-account quota checks, and buildClientList joins them with
 * the kernel neighbour table to build the connected-device rows that publishStatus and getOverview
 * hand out.
 */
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
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import androidx.core.content.ContextCompat;
import com.galsatro.app.service.AppStateMonitor;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.MobileHotspotForegroundService;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import unnamed.AppLog;
import unnamed.ExceptionUtils;
import unnamed.Failures;
import unnamed.HotspotCallbackRef;
import unnamed.HotspotQuotaManager;
import unnamed.LocalNetworkPermission;
import unnamed.P2pConfigBuilderFactory;
import unnamed.ServiceNotifier;

/**
 * Called from UI code, services and proxy callbacks on different threads. Mutable fields are read
 * and written under lock, listener delivery and every scheduled task run on the main looper
 * through mainHandler, and neighbour-table reads, probes and DNS lookups are mostly done outside
 * the lock.
 */
public final class HotspotManager {

    /**
     * publishStatus(HotspotStatus2) calls onReady on the main thread for each published status,
     * and addStatusListener calls it once at once with the current snapshot. In this file
     * onCredentialsChanged is only fed by notifyOnMainThread, which passes a title and a message
     * text, not network credentials.
     */
    public interface Listener {
        void onCredentialsChanged(String network, String password);

        void onReady(HotspotStatus2 status);
    }

    /**
     * One authenticated proxy session, stored in clientEntries. putClientEntry builds it as (key,
     * address, user), so deviceName holds the proxy's session key, deviceAddress the trimmed
     * client address and user the trimmed account name; device-limit checks and auth lookups match
     * on the last two.
     */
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
        /**
         * The list reference is stored as given; the constructor makes no copy.
         */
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
     * Per-interface record from scanNetworkInterfaces: whether the interface was up and its
     * site-local IPv4 addresses at scan time. pickHotspotAddress compares the live interfaces
     * against a map of these to find what appeared after a local-only hotspot started.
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
     * Result of applyProxyPorts: httpPort and socksPort are the ports the servers report,
     * httpEnabled is true when either server runs, backoffEnabled is true when a server ended on a
     * port other than the one requested, and auto is true when new ports were written.
     */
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

    /**
     * As filled by buildDeviceMap the names do not match the contents: macAddress is the map key,
     * ip holds the peer's P2P device address, hostname its interface MAC, vendor its IP address,
     * and lastSeen an elapsedRealtime stamp that forgetClient refreshes. alias is the mutable
     * display name that refreshClientNames rewrites in place.
     */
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
         * Yields the upper-cased interface MAC, or the device address when the interface MAC is
         * empty; getStoredName, buildDeviceKey and primaryMac use it as the device's identity
         * rather than as a readable name.
         */
        public String displayName() {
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

    /**
     * Mutable byte totals: addTraffic grows both fields with saturating addition, and copyTraffic
     * hands out a detached copy for display.
     */
    public static final class TrafficCounter {
        public long uploadBytes;
        public long downloadBytes;

        public TrafficCounter() {}
    }

    /**
     * Recorded by addPendingEntry when the SOCKS server reports a sign-in change: clientKey is the
     * server's key, ip the trimmed client address and mac the trimmed hardware address.
     * collectClientAddresses lists these IPs and removeDeviceInfo drops the record by key.
     */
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

    /**
     * expiresAt holds the elapsedRealtime at which the entry was recorded; pruneStalePeers drops
     * entries older than PEER_TTL_MS. In recentMacs value is the client's MAC, in extraAddresses
     * it is "".
     */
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

    public interface StatusListener {
        void onMessage(String tag, String message);

        void onStatusChanged(HotspotStatus2 status);
    }

    /**
     * Built by loadConfig: ssid already has the "DIRECT-" form of buildDirectSsid, and hidden is
     * true only when the device supports a hidden local-only hotspot. continueStart takes the
     * hidden path when it is set and the Wi-Fi Direct path otherwise.
     */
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

    /**
     * expired is true only when an interface address was actually chosen; fallback results carry
     * false, with "" or the group-owner default as address. onHotspotStarted binds the proxies to
     * the address only when it is true, and refreshGatewayAddress keeps polling while it is false.
     */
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

    /**
     * Callers gate createP2pGroup and getGroupFrequency on isAndroid10OrLater, because
     * WifiP2pConfig.Builder and WifiP2pGroup.getFrequency exist only from API 29.
     */
    public abstract static class P2pCompat {
        public static void createP2pGroup(WifiP2pManager manager, WifiP2pManager.Channel channel,
                HotspotConfig config, int frequency, WifiP2pManager.ActionListener listener) {
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.newBuilder().setNetworkName(config.ssid)
                    .setPassphrase(config.password).enablePersistentMode(false);
            // A frequency of 0 leaves the operating channel to the framework; startP2pGroup passes
            // 0 on its retry paths.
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

    /**
     * Intermediate row inside buildClientList, built as (id, finalName, defaultName, alias,
     * ipAddress, original, key): host carries the shown name, bssid the detected default name,
     * countryCode the device identity from displayName and group the device key that indexes
     * trafficByClient. The later ClientSession is filled from these positions.
     */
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

    /**
     * What the settings and device screens read from a status: whether the hotspot is on.
     */
    public static class Snapshot {
        public final boolean active;
        public final boolean enabled;

        /**
         * enabled mirrors active; HotspotStatus2 passes its hotspot-up flag here.
         */
        public Snapshot(boolean active) {
            this.active = active;
            this.enabled = active;
        }
    }

    /**
     * Built only by buildStatus, whose positional arguments give most fields a meaning other than
     * their names: autoStart is isHotspotEnabled, dhcpEnabled is startPending (the hotspot is up)
     * and also feeds Snapshot.active, connected is starting, mobileEnabled is the pause flag
     * idleShutdownEnabled, bluetoothEnabled and autoStart2 tell whether the HTTP and SOCKS5
     * servers run, bluetoothEnabled2 is customConfig and allowClients is defaultCredentials.
     */
    public static final class HotspotStatus2 extends Snapshot {
        public final boolean autoStart;
        public final boolean dhcpEnabled;
        public final boolean connected;
        public final boolean mobileEnabled;
        public final boolean bluetoothEnabled;
        public final boolean autoStart2;
        public final boolean bluetoothEnabled2;
        public final boolean allowClients;
        /**
         * Continuing the buildStatus mapping: ssid and password are the credentials in use, apBand
         * carries gatewayAddress, autoRenew addressResolved, channel the HTTP proxy's local port,
         * maxClients the SOCKS5 port, autoPause whether the VPN core is CONNECTED, ipAddress the
         * line-state text, bssid lastErrorMessage and band errorMessage.
         */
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
            // Snapshot.active receives the hotspot-up flag, so screens reading only Snapshot see
            // startPending.
            super(dhcpEnabled);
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

    /**
     * Port pair from getSessionInfo, already normalized; proxyPort is the HTTP proxy port.
     */
    public static final class PortPair {
        public final int proxyPort;
        public final int socksPort;

        public PortPair(int proxyPort, int socksPort) {
            this.proxyPort = proxyPort;
            this.socksPort = socksPort;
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

    /**
     * Parsed by readSocksReply; reply 0 means the SOCKS5 request succeeded, and bindAddress with
     * bindPort is the relay endpoint the server announced.
     */
    public static final class SocksReply {
        public final int reply;
        public final String bindAddress;
        public final int bindPort;

        public SocksReply(int reply, String bindAddress, int bindPort) {
            this.reply = reply;
            // An empty bound address is shown as the wildcard host instead of "".
            this.bindAddress = TextUtils.isEmpty(bindAddress) ? WILDCARD_HOST : bindAddress;
            this.bindPort = bindPort;
        }
    }

    /**
     * Returned by runSelfCheck through finishSelfCheck; each flag pairs with the text of the
     * matching probe, and summary is the combined report or the reason no probe ran.
     */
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

    /**
     * Values of hostnameEntries; lookupHostname matches ipAddress and returns hostname.
     */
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

    /**
     * One row of the connected-device list. authStatus and authorized are the names the
     * authentication screen reads for authUsername and socksConnected.
     */
    public static final class ClientSession {
        public final String displayName;
        public final String detectedName;
        public final String remark;
        public final String ipAddress;
        public final String macAddress;
        public final String authUsername;
        public final String authStatus;
        public final boolean socksConnected;
        public final boolean authorized;
        public final boolean trafficLimited;
        public final long remainingTrafficBytes;
        public final long expireTime;
        public final long uploadBytes;
        public final long downloadBytes;

        public ClientSession(
                String displayName,
                String detectedName,
                String remark,
                String ipAddress,
                String macAddress,
                String authUsername,
                boolean socksConnected,
                boolean trafficLimited,
                long remainingTrafficBytes,
                long expireTime,
                long uploadBytes,
                long downloadBytes
        ) {
            this.displayName = displayName;
            this.detectedName = detectedName;
            this.remark = remark;
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
            this.authUsername = authUsername;
            this.authStatus = authUsername;
            this.socksConnected = socksConnected;
            this.authorized = socksConnected;
            this.trafficLimited = trafficLimited;
            this.remainingTrafficBytes = remainingTrafficBytes;
            // Negative expiry times are clamped to 0, the same value buildClientList passes when
            // the client has no account.
            this.expireTime = Math.max(0L, expireTime);
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
        }

        public boolean hasAuthentication() {
            // A row counts as authenticated only while it has a live proxy session and a non-empty
            // account text from getAuthUsers.
            return authorized && !TextUtils.isEmpty(authStatus) && !"".equals(authStatus);
        }
    }

    /**
     * One line of the kernel neighbour table: clientId is the IPv4 address, address the
     * lower-cased MAC, address2 the interface name, and connected whether the neighbour state
     * counts as live. putNeighbor keys these as "ip|mac".
     */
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

    public static final class ProxyPorts {
        public final int httpPort;
        public final int socksPort;

        public ProxyPorts(int httpPort, int socksPort) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
        }
    }

    // Reflective access to the hidden SoftApConfiguration.Builder and local-only hotspot APIs.
    public abstract static class HiddenSoftApCompat {
        /**
         * init runs its lookup once per process; available is true only when the builder and
         * startLocalOnlyHotspot members were all found, while the cancel method is optional and
         * may stay null.
         */
        public static boolean initialized;
        public static boolean available;
        public static Constructor builderConstructor;
        public static Method setSsidMethod;
        public static Method setPassphraseMethod;
        public static Method setHiddenSsidMethod;
        public static Method buildMethod;
        public static Method startLocalOnlyHotspotMethod;
        public static Method cancelLocalOnlyHotspotRequestMethod;

        /**
         * Builds the configuration through the reflected builder; the security type passed to
         * setPassphrase is 1, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK.
         */
        public static SoftApConfiguration buildConfiguration(String ssid, String passphrase, boolean hidden)
                throws IllegalAccessException, InstantiationException, InvocationTargetException {
            init();
            if (available) {
                Constructor constructor = builderConstructor;
                if (constructor != null && setSsidMethod != null && setPassphraseMethod != null
                        && setHiddenSsidMethod != null && buildMethod != null) {
                    // A null argument array invokes the no-argument constructor.
                    Object builder = constructor.newInstance(null);
                    setSsidMethod.invoke(builder, ssid);
                    setPassphraseMethod.invoke(builder, passphrase, 1);
                    setHiddenSsidMethod.invoke(builder, hidden);
                    return (SoftApConfiguration) buildMethod.invoke(builder, null);
                }
            }
            // The only caller, startLocalOnlyHotspot of the manager, catches any Throwable here
            // and stops the hotspot with an unsupported-device message.
            Failures.failUnsupported("Hidden SoftAp builder unavailable");
            return null;
        }

        /**
         * Does nothing when the cancel method was not found; failures of the call are swallowed
         * because the caller goes on to close the reservation anyway.
         */
        public static void cancelRequest(WifiManager manager) {
            init();
            if (manager != null) {
                Method cancelMethod = cancelLocalOnlyHotspotRequestMethod;
                if (cancelMethod != null) {
                    try {
                        cancelMethod.invoke(manager, null);
                    } catch (Throwable ignored) {}
                }
            }
        }

        /**
         * Synchronized so concurrent first callers do not look members up twice. Any failure
         * resets every member to null and marks the feature unavailable; the finally sets
         * initialized in both cases, so a failed lookup is never retried.
         */
        public static synchronized void init() {
            if (initialized) {
                return;
            }
            try {
                Class<?> builderClass = Class.forName("android.net.wifi.SoftApConfiguration$Builder");
                (builderConstructor = builderClass.getDeclaredConstructor(null)).setAccessible(true);
                setSsidMethod = builderClass.getDeclaredMethod("setSsid", String.class);
                setPassphraseMethod = builderClass.getDeclaredMethod("setPassphrase", String.class, int.class);
                setHiddenSsidMethod = builderClass.getDeclaredMethod("setHiddenSsid", boolean.class);
                buildMethod = builderClass.getDeclaredMethod("build", null);
                setSsidMethod.setAccessible(true);
                setPassphraseMethod.setAccessible(true);
                setHiddenSsidMethod.setAccessible(true);
                buildMethod.setAccessible(true);
                Class<WifiManager> managerClass = WifiManager.class;
                Class<SoftApConfiguration> configClass = SoftApConfiguration.class;
                // The callback parameter class of startLocalOnlyHotspot comes from
                // HotspotCallbackRef and must match for getDeclaredMethod to find the overload
                // taking a configuration.
                Class callbackClass = HotspotCallbackRef.hotspotCallbackClass();
                (startLocalOnlyHotspotMethod = managerClass.getDeclaredMethod("startLocalOnlyHotspot", configClass,
                        Executor.class, callbackClass)).setAccessible(true);
                // The cancel method is looked up separately so its absence does not mark the whole
                // feature unavailable.
                try {
                    (cancelLocalOnlyHotspotRequestMethod = WifiManager.class
                            .getDeclaredMethod("cancelLocalOnlyHotspotRequest", null)).setAccessible(true);
                } catch (NoSuchMethodException e1) {
                    cancelLocalOnlyHotspotRequestMethod = null;
                }
                available = true;
            } catch (Throwable e1) {
                available = false;
                builderConstructor = null;
                setSsidMethod = null;
                setPassphraseMethod = null;
                setHiddenSsidMethod = null;
                buildMethod = null;
                startLocalOnlyHotspotMethod = null;
                cancelLocalOnlyHotspotRequestMethod = null;
            } finally {
                initialized = true;
            }
        }

        /**
         * Requires API 30, where SoftApConfiguration exists; on older versions or without a
         * WifiManager it answers false without running init.
         */
        public static boolean isSupported(WifiManager manager) {
            if (manager != null && Build.VERSION.SDK_INT >= 30) {
                init();
                return available;
            }
            return false;
        }

        public static void startLocalOnlyHotspot(WifiManager manager, SoftApConfiguration configuration,
                Executor executor, WifiManager.LocalOnlyHotspotCallback callback)
                throws IllegalAccessException, InvocationTargetException {
            init();
            if (available) {
                Method startMethod = startLocalOnlyHotspotMethod;
                if (startMethod != null) {
                    startMethod.invoke(manager, configuration, executor, callback);
                    return;
                }
            }
            Failures.failUnsupported("startLocalOnlyHotspot unavailable");
        }
    }

    /**
     * Built by getOverview from a HotspotStatus2: httpProxyEnabled and httpProxyPort come from
     * bluetoothEnabled and channel, socksProxyEnabled and socksProxyPort from autoStart2 and
     * maxClients, upstreamConnected from autoPause (VPN connected), upstreamName from the
     * line-state text, and clients is the connected-device list or empty.
     */
    public static final class HotspotOverview {
        public final boolean httpProxyEnabled;
        public final int httpProxyPort;
        public final boolean socksProxyEnabled;
        public final int socksProxyPort;
        public final boolean upstreamConnected;
        public final String upstreamName;
        public final String statusMessage;
        public final String upstreamLabel;
        public final List clients;

        public HotspotOverview(boolean httpProxyEnabled, int httpProxyPort, boolean socksProxyEnabled,
                int socksProxyPort, boolean upstreamConnected, String upstreamName, String statusMessage,
                String upstreamLabel, List clients) {
            this.httpProxyEnabled = httpProxyEnabled;
            this.httpProxyPort = httpProxyPort;
            this.socksProxyEnabled = socksProxyEnabled;
            this.socksProxyPort = socksProxyPort;
            this.upstreamConnected = upstreamConnected;
            this.upstreamName = upstreamName;
            this.statusMessage = statusMessage;
            this.upstreamLabel = upstreamLabel;
            this.clients = clients;
        }
    }

    public static final class UpstreamNetwork {
        public final String ssid;
        public final String bssid;
        public final String security;
        public final boolean connected;

        public UpstreamNetwork(String ssid, String bssid, String security, boolean connected) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.security = security;
            this.connected = connected;
        }
    }

    public static final class DeviceDetails {
        public final String name;
        public final String mac;
        public final String ip;
        public final String vendor;
        public final String model;
        public final String hostname;
        public final String interfaceName;

        public DeviceDetails(String name, String mac, String ip, String vendor, String model, String hostname,
                String interfaceName) {
            this.name = name;
            this.mac = mac;
            this.ip = ip;
            this.vendor = vendor;
            this.model = model;
            this.hostname = hostname;
            this.interfaceName = interfaceName;
        }
    }

    public static final class LogEntry {
        public final String tag;
        public final String message;
        public final long time;

        public LogEntry(String tag, String message, long time) {
            this.tag = tag;
            this.message = message;
            this.time = time;
        }
    }

    public static final class InterfaceInfo {
        public final String name;
        public final String address;
        public final boolean up;

        public InterfaceInfo(String name, String address, boolean up) {
            this.name = name;
            this.address = address;
            this.up = up;
        }
    }

    public static final class ClientScan {
        public final boolean complete;
        public final List clients;

        public ClientScan(boolean complete, List clients) {
            this.complete = complete;
            this.clients = clients;
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile HotspotManager instance;
    /**
     * Source of the random default passphrase and of the five-digit SSID suffix.
     */
    public static final SecureRandom random = new SecureRandom();
    private static final String KEY_PROXY_PORT = "mobile_hotspot_proxy_port";
    private static final String KEY_SOCKS_PORT = "mobile_hotspot_socks_port";
    private static final String KEY_AUTO_START_ON_VPN = "mobile_hotspot_auto_start_on_vpn_connected";
    /**
     * Upstream names that start with this prefix are replaced by a network type name in
     * upstreamDisplayName.
     */
    private static final String PLACEHOLDER_NETWORK_PREFIX = "app_network_callback_";
    private static final String WILDCARD_HOST = "0.0.0.0";
    /**
     * Address used when no hotspot address has been resolved; it is the usual Android Wi-Fi Direct
     * group-owner address, and resolveShareAddress does not keep it as a confirmed share address.
     */
    private static final String FALLBACK_SHARE_IP = "192.168.49.1";
    private static final int DEFAULT_PROXY_PORT = 8282;
    private static final int DEFAULT_SOCKS_PORT = 1080;
    /**
     * Returned by extractField for a label that is present but has an empty value.
     */
    private static final String UNKNOWN_TEXT = "\u672a\u77e5";
    private static final String IDLE_SHUTDOWN_KEY = "mobile_hotspot_idle_shutdown_enabled";
    private static final String DISABLE_IPV6_SHARING_KEY = "mobile_hotspot_disable_ipv6_sharing";
    private static final String REUSE_DEVICE_HTTP_PROFILE_CACHE_KEY = "mobile_hotspot_reuse_device_http_profile_cache";
    private static final String DEFAULT_AP_IP = "0.0.0.0";
    /**
     * Entries in recentMacs older than this many milliseconds are dropped by pruneStalePeers.
     */
    private static final long PEER_TTL_MS = 3000L;
    /**
     * truncateName cuts collapsed names to this many characters; stored aliases and detected names
     * share the limit.
     */
    private static final int MAX_DEVICE_NAME_LENGTH = 20;
    /**
     * Placeholder for a missing address; many checks treat it the same as an empty string.
     */
    private static final String UNKNOWN_VALUE = "--";
    /**
     * Created once by ensureP2pChannel and set back to null when the framework reports the channel
     * disconnected; every Wi-Fi Direct call is skipped while it is null.
     */
    public WifiP2pManager.Channel p2pChannel;
    public boolean receiverRegistered;
    /**
     * True once onHotspotStarted has the hotspot up and the proxies started; resetState and
     * onStartTimeout clear it. Most checks read it as "hotspot active", and it is the hotspot-up
     * flag of every published status.
     */
    public boolean startPending;
    public boolean connectionPending;
    public boolean groupRetryPending;
    public boolean reservationRetryPending;
    public boolean gatewayRetryScheduled;
    public boolean recheckPending;
    public boolean idleShutdownScheduled;
    public int groupFrequency;
    public int groupChannelWidth;
    /**
     * Reason of the last createGroup failure, set by applyHotspotConfig; isP2pBusy compares it
     * with 2, WifiP2pManager.BUSY.
     */
    public int failureReason;
    /**
     * Counts both the group-info rechecks of onGroupChanged (up to 2) and the start-timeout
     * retries of onStartTimeout (up to 8); startHotspot and onHotspotStarted reset it.
     */
    public int retryCount;
    public String groupInterface;
    public String groupOwnerAddress;
    public boolean reservationStarting;
    public String lastError;
    /**
     * Held local-only hotspot reservation; closing it releases the hidden hotspot, so stop paths
     * take it under lock and close it outside.
     */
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
    /**
     * Volatile so a read from any thread sees the latest value without taking lock.
     */
    public volatile boolean released;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets listeners be added or removed while publishStatus iterates it.
     */
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Rate limiter shared by both proxies; reloadAuthentication and pruneAuthFailures sync its
     * buckets with the guest accounts, and applyTrafficPolicy can detach it.
     */
    public final HotspotRateLimiter authListener = new HotspotRateLimiter();

    /**
     * Guards the flags and maps below; callbacks and snapshots take it for short sections and do
     * network or process I/O outside.
     */
    public final Object lock = new Object();
    public final LinkedHashMap addresses = new LinkedHashMap<>();
    /**
     * Live authenticated proxy sessions keyed by the proxy's session key; the device-limit,
     * auth-expiry and user lookups all scan its values.
     */
    public final LinkedHashMap<String, ClientEntry> clientEntries = new LinkedHashMap<>();
    public final LinkedHashMap pendingEntries = new LinkedHashMap<>();
    public final LinkedHashMap aliasMap = new LinkedHashMap<>();
    /**
     * The tasks are stored once as method references so that removeCallbacks finds the same
     * Runnable instance that postDelayed queued.
     */
    public final Runnable groupInfoTask;
    public final Runnable recheckTask;
    public final Runnable gatewayRetryTask;
    public final Runnable idleCheckTask;
    public final Runnable trafficFlushTask;
    public final Runnable clientSweepTask;
    public final BroadcastReceiver stateReceiver;
    public final BroadcastReceiver refreshReceiver;
    /**
     * Current hotspot gateway; the proxies and discovery server are bound to it once it is
     * resolved, and it falls back to the default group-owner address on reset.
     */
    public String gatewayAddress = "192.168.49.1";
    public String statusText = "未运行";
    public int groupRetryCount = 0;
    public int reservationRetryCount = 0;
    public int pendingBand = 0;
    public final Context context;
    public final WifiManager wifiManager;
    public final WifiP2pManager p2pManager;
    public final SharedPreferences prefs;
    /**
     * HTTP proxy server; its local port is reported as the status channel field.
     */
    public final ProxyServer apController;
    public final Socks5Server socksProxy;
    /**
     * Discovery server that announces the gateway and ports; its snapshot provider reads them from
     * this manager.
     */
    public final DiscoveryServer connectionMonitor;
    /**
     * Volatile so the proxy threads that read the profile see a newly cached one without taking
     * lock.
     */
    public volatile UserAgentClientHints cachedHttpProfile;
    /**
     * True from startHotspot until the hotspot is up, a stop, or the start times out;
     * startP2pGroup and continueStart only proceed while it is set.
     */
    public boolean starting;
    public boolean stopping;
    public boolean restarting;
    /**
     * Bumped by every startHotspot and stopHotspot; asynchronous callbacks capture the value they
     * were started with and drop their result when it no longer matches.
     */
    public int sessionId;
    /**
     * Config of the current start; isMode reads its hidden flag to decide between Wi-Fi Direct and
     * the local-only hotspot, falling back to loadConfig when null.
     */
    public HotspotConfig pendingConfig;
    /**
     * Set once reading /proc/net/arp fails with permission denied; from then on
     * collectArpNeighbors returns at once and the ip neigh fallback is used.
     */
    public boolean arpDisabled;
    public volatile boolean shuttingDown;
    /**
     * Client IP to TimedEntry holding its MAC, filled by putTimedEntry and read by lookupArpValue.
     */
    public final LinkedHashMap recentMacs = new LinkedHashMap<>();
    /**
     * Per-device traffic keyed by buildDeviceKey values; trafficByIp holds traffic of IPs without
     * a known key until mergePendingTraffic moves it over.
     */
    public final LinkedHashMap trafficByClient = new LinkedHashMap<>();
    public final LinkedHashMap trafficByIp = new LinkedHashMap<>();
    public final LinkedHashMap clientKeys = new LinkedHashMap<>();
    /**
     * Acts as the pause flag: handleIntent sets it when Wi-Fi Direct turns off under a running
     * hotspot, it appears as mobileEnabled in the status, and idle and status checks skip a paused
     * hotspot.
     */
    public boolean idleShutdownEnabled;
    /**
     * Set when the hidden local-only path starts; defaultCredentials is then true only when the
     * system applied the requested SSID and passphrase unchanged.
     */
    public boolean customConfig;
    public boolean defaultCredentials;
    public int attemptCount;
    public int gatewayRetryCount;
    /**
     * Credentials actually in use, as reported by the group or the reservation, which may differ
     * from the saved config.
     */
    public String activeSsid;
    public String activePassword;
    /**
     * True when gatewayAddress came from a real interface; getActiveGatewayAddress returns null
     * until then.
     */
    public boolean addressResolved;
    /**
     * Name of the interface carrying the hotspot; neighbour lookups and address resolution prefer
     * it.
     */
    public String defaultNetwork;
    public String failureMessage;
    public String lastErrorMessage;
    /**
     * errorMessage is the status text of the last start or stop failure, lastErrorMessage the
     * pause text; both are published in the status.
     */
    public String errorMessage;
    /**
     * elapsedRealtime at which the current idle period began; 0 means clients were seen or no idle
     * check runs.
     */
    public long idleSince;
    /**
     * Time of the last group refresh asked for by refreshState, which throttles refreshes to one
     * per 1.5 s.
     */
    public long lastEventTime;
    public final LinkedHashMap peerRecords = new LinkedHashMap<>();
    public final LinkedHashMap sessionEntries = new LinkedHashMap<>();
    public final Runnable periodicTask;
    public final Runnable authExpiryTask;
    public int channelIndex;
    public int lastErrorCode;
    /**
     * Mode type from getModeType recorded at start; channelFor returns it for the restart target.
     */
    public int activeChannel;
    public boolean resumePending;
    public boolean localHotspotActive;
    public boolean recoveryPending;
    public boolean configuredGroup;
    public String resumeName;
    public String localHotspotName;
    public boolean refreshPending;
    public boolean rescanPending;
    public final LinkedHashMap clientHistory = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> deviceBindings = new LinkedHashMap<>();
    public final LinkedHashMap groupHistory = new LinkedHashMap<>();
    public int resumeChannel;
    public int localHotspotChannel;
    public String groupName;
    public String restartTarget;
    public boolean restartPending;
    public boolean allowCustomIp;
    /**
     * Wi-Fi Direct group clients keyed as in buildDeviceMap; mergeClients replaces the set while
     * keeping names and timestamps.
     */
    public final LinkedHashMap<String, ClientEntry2> clients = new LinkedHashMap<>();
    public final LinkedHashMap<String, DeviceInfo> deviceInfos = new LinkedHashMap<>();
    public final LinkedHashMap<String, WifiP2pDevice> knownPeers = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> interfaceRecords = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> addressCache = new LinkedHashMap<>();
    /**
     * Per-user byte counts not yet written to the account store; flushPendingUsage moves them out.
     */
    public final LinkedHashMap<String, Long> byteCounts = new LinkedHashMap<>();
    /**
     * Client IP to device key from the last buildClientList run.
     */
    public final LinkedHashMap<String, String> listeners2 = new LinkedHashMap<>();
    public final Runnable autoStartTask;
    public boolean groupRequested;
    public boolean shareAddressKnown;
    public long stateChangedAtMs;
    public boolean autoStartPending;
    /**
     * Checked first by findExisting, before the address index of earlier clients.
     */
    public final LinkedHashMap knownClients = new LinkedHashMap<>();
    public final LinkedHashMap cachedClients = new LinkedHashMap<>();
    /**
     * Client IP to the elapsedRealtime at which a proxy callback last touched it.
     */
    public final LinkedHashMap recentNeighbors = new LinkedHashMap<>();
    public final Runnable startTimeoutRunnable;
    public final Runnable refreshRunnable;
    public final Runnable statusRunnable;
    public int upstreamType;
    public boolean upstreamActive;
    public String upstreamName;
    public String pendingUpstreamName;
    public boolean upstreamSwitchPending;
    public int pendingUpstreamType;
    public int p2pFrequency;
    public int attemptId;
    public boolean flushScheduled;
    public final LinkedHashMap hostnameEntries = new LinkedHashMap<>();
    /**
     * Addresses proxy clients connected from, recorded by registerDeviceName and listed by
     * collectExtraAddresses.
     */
    public final LinkedHashMap extraAddresses = new LinkedHashMap<>();
    public final LinkedHashMap trafficTotals = new LinkedHashMap<>();
    public final LinkedHashMap pendingTraffic = new LinkedHashMap<>();
    public String lastSelfCheckSummary;
    public int proxyPort;
    public int socksPort;
    /**
     * The wanted flag written by setStopRequested: true while the user wants the hotspot, and a
     * start in progress continues only while it is set.
     */
    public boolean running;
    public boolean retryPending;
    public int pollAttempts;
    public HotspotConfig activeConfig;
    public boolean permissionFailureReported;
    public boolean restartScheduled;
    public long lastUpdateTime;
    public final LinkedHashMap clientsByMac = new LinkedHashMap<>();
    public final LinkedHashMap aliasesByMac = new LinkedHashMap<>();
    public final LinkedHashMap neighborsByIp = new LinkedHashMap<>();
    public final LinkedHashMap interfaceStates = new LinkedHashMap<>();
    public final Runnable retryRunnable;
    public final Runnable restartRunnable;
    public String statusMessage;
    public int failureCount;

    public HotspotManager(Context context) {
        // Each task is a method reference created once here, so that every later removeCallbacks
        // can cancel the exact Runnable that was posted.
        groupInfoTask = this::requestGroupClients;
        recheckTask = this::recheckHotspot;
        gatewayRetryTask = this::retryGatewayCheck;
        idleCheckTask = this::checkIdleTimeout;
        trafficFlushTask = this::flushPendingUsage;
        clientSweepTask = this::runClientSweep;
        periodicTask = this::checkStatusOnMain;
        authExpiryTask = this::kickRevokedSessions;
        autoStartTask = this::checkAutoStart;
        startTimeoutRunnable = this::onStartTimeout;
        statusRunnable = this::publishStatus;
        refreshRunnable = this::applyPendingConfig;
        // Posted by scheduleRecovery; clears its own pending flag before running so recovery can
        // schedule it again.
        retryRunnable = () -> {
            retryPending = false;
            tryRecover(false);
        };
        // Queued by scheduleRestart after a restart stop finishes; clears the restart target, then
        // runs a full start.
        restartRunnable = () -> {
            restartScheduled = false;
            clearRestartState();
            startHotspot();
        };
        // Handles the Wi-Fi Direct broadcasts registered by registerP2pReceiver.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                handleIntent(intent);
            }
        };
        // Refreshes clients and status when the app's connect-state broadcast arrives; registered
        // by registerConnectStateReceiver.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        // The application context is kept because the instance is held in a static field and
        // outlives any caller's activity.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A keep-alive request left in preferences is dropped on construction; only setEnabled
        // writes it again.
        this.prefs.edit().remove("mobile_hotspot_keep_alive_requested").apply();

        // HTTP proxy callbacks: isAuthorized applies the per-account device limit, the session
        // start and end callbacks add or remove clientEntries, onRequest marks the address as
        // seen, onBytes feeds traffic and quotas, and lookupFingerprint returns the account bound
        // to an address.
        this.apController = new ProxyServer(this.context, new ProxyServer.ProxyCallback() {
            @Override
            public boolean isAuthorized(String cookies, String deviceName, HotspotAuthenticationStore.UserRecord user) {
                return canAcceptDevice(cookies, user);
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

            // The two longs are forwarded positionally to recordTraffic as received and sent byte
            // counts.
            @Override
            public void onBytes(String cookies, String deviceName, long deviceAddress, long user) {
                recordTraffic(cookies, deviceName, deviceAddress, user);
            }

            @Override
            public String lookupFingerprint(String deviceAddress) {
                synchronized (lock) {
                    return getAuthUsername(deviceAddress);
                }
            }
        });
        // SOCKS5 callbacks mirror the HTTP ones and add: onAuthChange records the client's IP and
        // MAC, onAuthFailed and onClose end the sessions of that device and user, onAccountControl
        // drops the device record, and onBackupUnsupported forwards a notice to listeners.
        this.socksProxy = new Socks5Server(this.context, new Socks5Server.HotspotEventListener() {
            @Override
            public boolean authorize(String cookies, String deviceName, HotspotAuthenticationStore.UserRecord user) {
                return canAcceptDevice(cookies, user);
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
                removeClientEntry(cookies);
            }

            @Override
            public void onClose(String cookies, String deviceName) {
                updateLinkMeta(cookies, deviceName);
            }

            @Override
            public void onAccountControl(String cookies, String deviceName, String deviceAddress) {
                removeDeviceInfo(cookies);
            }

            @Override
            public void onBackupUnsupported(String username, String message) {
                notifyOnMainThread(username, message);
            }
        });
        // Called by the discovery server for its current announcement; fields are read under lock
        // and the IPv6 probe runs after the lock is released.
        this.connectionMonitor = new DiscoveryServer(new DiscoveryServer.SnapshotProvider() {
            @Override
            public DiscoveryServer.Snapshot snapshot() {
                boolean pending;
                String gateway;
                boolean userOnly;
                synchronized (lock) {
                    gateway = gatewayAddress;
                    pending = startPending || connectionPending;
                    userOnly = authStore != null && authStore.isActive();
                }

                // IPv6 availability is probed only while the hotspot is up; null tells the
                // discovery server it was not probed.
                Boolean ipv6Available = pending
                        ? Ipv6Utils.checkIpv6Available(HotspotManager.this.context, isIpv6SharingDisabled())
                        : null;

                // A disabled IPv6 sharing setting overrides the probe result.
                if (pending && isIpv6SharingDisabled()) {
                    ipv6Available = false;
                }

                return new DiscoveryServer.Snapshot(
                        pending,
                        gateway,
                        apController.getLocalPort(),
                        socksProxy.getPort2(),
                        userOnly,
                        ipv6Available
                );
            }
        });

        // Both servers start with the shared rate limiter; applyTrafficPolicy can later detach it.
        this.apController.setRateLimiter(authListener);
        this.socksProxy.setHandler(authListener);

        // Defaults must exist before ports and flags are read below, or the reads would fall back
        // to their own defaults without storing them.
        ensureDefaultPrefs();
        apController.setIpv6SharingDisabled(isIpv6SharingDisabled());
        // Socks5Server.setEnabled receives the IPv6-sharing-disabled flag, the same value
        // setIpv6SharingDisabled passes on later changes.
        socksProxy.setEnabled(isIpv6SharingDisabled());
        applyStoredPorts();
        // A missing cache is read as an empty string; getHttpProfile checks isValid before using
        // whatever fromJson returns.
        String cachedProfileJson = prefs.getString("mobile_hotspot_reuse_device_http_profile_cache", "");
        cachedHttpProfile = UserAgentClientHints.fromJson(cachedProfileJson);

        registerConnectStateReceiver();
        updateHotspotInfo();
        reloadAuthentication();
        // Registers disableHotspot as the stop action of RuntimeProtection, the same object that
        // blocks starts through isBlocked.
        RuntimeProtection.registerStopAction(this, this::disableHotspot);
    }

    // Channel centre frequencies of the 2.4 GHz, 5 GHz and 6 GHz bands.
    public static boolean isValidWifiFrequency(int frequencyMHz) {
        // Example: 2437 gives (2437 - 2412) % 5 = 0 and passes; 5180 lies between 4900 and 5900
        // and is a multiple of 5; 2484 is accepted on its own, while 2490 and 0 fail.
        return (frequencyMHz >= 2412 && frequencyMHz <= 2472 && ((frequencyMHz - 2412) % 5) == 0) ||
                frequencyMHz == 2484 ||
                (frequencyMHz > 4900 && frequencyMHz < 5900 && (frequencyMHz % 5) == 0) ||
                frequencyMHz == 5935 ||
                (frequencyMHz >= 5955 && frequencyMHz <= 7115 && ((frequencyMHz - 5955) % 5) == 0);
    }

    // Cuts the text so that its UTF-8 form fits in the given number of bytes.
    public static String truncateUtf8(String text, int maxBytes) {
        // Null or empty input is returned as is. The loop re-encodes the growing prefix and stops
        // at the first character that overflows; for 30 ASCII letters followed by a three-byte
        // character and a limit of 32, 33 bytes exceed the limit and 30 characters remain.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            builder.append(text.charAt(index));
            if (builder.toString().getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                builder.deleteCharAt(builder.length() - 1);
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Locale.US keeps the lower-casing independent of the device language; null and empty give "".
     */
    public static String normalizeKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim().toLowerCase(Locale.US);
    }

    // Keeps printable ASCII only and pads or cuts to the 8..63 length of a WPA passphrase.
    public static String buildWpaPassphrase(String value) {
        // Example: "abc" is padded to "abc12345670". Ten non-ASCII characters are long enough to
        // skip the first pad, the filter removes them all, and the second check pads the empty
        // result to "12345670". Input longer than 63 characters is cut to the 63 allowed in a WPA
        // passphrase.
        String trimmed;
        if (TextUtils.isEmpty(value)) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        String result = (trimmed.length() < 8 ? trimmed.concat("12345670") : trimmed).replaceAll("[^\\x20-\\x7E]", "");
        if (result.length() < 8) {
            result = result.concat("12345670");
        }
        return result.length() > 63 ? result.substring(0, 63) : result;
    }

    // Wi-Fi Direct group names start with "DIRECT-" and are at most 32 bytes long.
    public static String buildDirectSsid(String value) {
        // Examples: "PXWiFi" becomes "DIRECT-PXWiFi", "DIRECT-NS-abc" becomes "DIRECT-abc", and
        // null becomes "DIRECT-". A name past 32 UTF-8 bytes is cut by truncateUtf8 without
        // splitting a character.
        String ssid;
        if (TextUtils.isEmpty(value)) {
            ssid = "";
        } else {
            ssid = value.trim();
        }
        if (ssid.startsWith("DIRECT-NS-")) {
            ssid = "DIRECT-".concat(ssid.substring(10));
        } else if (!ssid.startsWith("DIRECT-")) {
            ssid = "DIRECT-".concat(ssid);
        }
        return ssid.getBytes(StandardCharsets.UTF_8).length > 32 ? truncateUtf8(ssid, 32) : ssid;
    }

    /**
     * Empty values show as the "--" placeholder used elsewhere for a missing address.
     */
    public static String formatAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        }
        return value.toUpperCase(Locale.US);
    }

    /**
     * A null throwable or an empty message yields a fixed fallback text.
     */
    public static String getErrorMessage(Throwable error) {
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        return "未知错误";
    }

    /**
     * Returns null until getInstance has created the manager; it never creates one.
     */
    public static HotspotManager peekInstance() {
        return instance;
    }

    /**
     * Double-checked locking on the class; the volatile field makes the second null check see a
     * fully built instance.
     */
    public static HotspotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HotspotManager.class) {
                if (instance == null) {
                    instance = new HotspotManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Snapshot of every non-loopback interface with its up flag and site-local IPv4 addresses.
     * startLocalOnlyHotspot stores it before asking for the hotspot, so pickHotspotAddress can
     * later spot the interface or address that appeared. An exception ends the scan and returns
     * what was collected.
     */
    public final LinkedHashMap<String, ClientsResult> scanNetworkInterfaces() {
        LinkedHashMap<String, ClientsResult> interfaces = new LinkedHashMap<>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    String name = networkInterface.getName();
                    if (TextUtils.isEmpty(name) || networkInterface.isLoopback()) {
                        continue;
                    }
                    interfaces.put(name, new ClientsResult(networkInterface.isUp(), getSiteLocalAddresses(networkInterface)));
                }
            }
        } catch (Exception ignored) {
        }
        return interfaces;
    }

    /**
     * The client sweep task: prunes stale IP-to-MAC entries, then publishes a fresh status.
     */
    public final void runClientSweep() {
        pruneStaleClients();
        publishStatus();
    }

    /**
     * Reads both stored ports and normalizes them through HotspotNativeCore; when either
     * normalized value differs from the stored one, both are written back so later reads agree.
     */
    public final PortPair getSessionInfo() {
        int httpPort = prefs.getInt("mobile_hotspot_proxy_port", 8282);
        int socksPort = prefs.getInt("mobile_hotspot_socks_port", 1080);
        int cleanHttpPort = normalizePort(httpPort, 8282);
        int cleanSocksPort = normalizePort(socksPort, 1080);
        if (cleanHttpPort != httpPort || cleanSocksPort != socksPort) {
            prefs.edit()
                    .putInt("mobile_hotspot_proxy_port", cleanHttpPort)
                    .putInt("mobile_hotspot_socks_port", cleanSocksPort)
                    .apply();
        }
        return new PortPair(cleanHttpPort, cleanSocksPort);
    }

    /**
     * The flag keeps a second call from queuing another check while one is pending; the check runs
     * after 1.2 s.
     */
    public final void scheduleGatewayRetry() {
        if (gatewayRetryScheduled) {
            return;
        }
        gatewayRetryScheduled = true;
        mainHandler.removeCallbacks(gatewayRetryTask);
        mainHandler.postDelayed(gatewayRetryTask, 1200L);
    }

    /**
     * Clears the group and reservation retry bookkeeping and pending group checks; the stop path
     * and the channel-disconnect path call it under lock.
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

    /**
     * The status is published even when nothing was removed; the expiry check is rescheduled only
     * when a session went away, since the earliest expiry may then lie later.
     */
    public final void removeClientEntry(String key) {
        if (!TextUtils.isEmpty(key)) {
            boolean removed;
            synchronized (lock) {
                removed = clientEntries.remove(key) != null;
            }
            publishStatus();
            if (removed) {
                scheduleAuthExpiryCheck();
            }
        }
    }

    /**
     * Any VPN core state other than UNCONNECTED counts, including CONNECTING, PAUSED and TIMEOUT;
     * a null state counts as not connected.
     */
    public final boolean isVpnConnected() {
        ServiceState.State state = NetCoreService.getState();
        return state != null && state != ServiceState.State.UNCONNECTED;
    }

    /**
     * Maps WifiP2pManager failure reasons to user texts: 2 is BUSY, 1 is P2P_UNSUPPORTED, and any
     * other reason gets a general start-failure text.
     */
    public final String describeStartFailure(int reason) {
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
        // alias is a subnet prefix here; an address in that subnet gains 500.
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
        if (isHotspotSubnet(address)) {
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
        if (isCellularInterface(lowerName)) {
            score -= 260;
        }
        if (address.startsWith("10.") && !isTetherInterface(lowerName) && !isHotspotInterface(lowerName)) {
            score -= 80;
        }
        if ("wlan0".equals(lowerName)) {
            int reduced = score - 120;
            if (!address.endsWith(".1") && !isHotspotSubnet(address)) {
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
        socksProxy.clearDiagnostics();
    }

    /**
     * Only sessions with key, address and user all present are recorded. The address is noted as
     * seen and refreshed on matching group clients before the session is stored under lock; the
     * expiry check is rescheduled because the new user may expire first.
     */
    public final void putClientEntry(String key, String address, String user) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(user)) {
            pruneAuthFailures();
            registerDeviceName(address);
            synchronized (lock) {
                addDeviceEntry(address);
                clientEntries.put(key, new ClientEntry(key, address.trim(), user.trim()));
            }
            publishStatus();
            scheduleAuthExpiryCheck();
        }
    }

    public final boolean isPrivateAddress(String address) {
        return address.startsWith("192.168.") || address.startsWith("10.") || address.matches("^172\\.(1[6-9]|2\\d|3[0-1])\\..*");
    }

    /**
     * Used when the hotspot gateway changes. All three servers are stopped, stored ports restored
     * and both proxies bound to the gateway; each start has its own try so a failure of one is
     * logged without keeping the other down, and discovery is restarted on the same address.
     */
    public final void rebindToGateway(String gateway) {
        if (RuntimeProtection.isBlocked() || TextUtils.isEmpty(gateway)) {
            return;
        }
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        applyStoredPorts();
        apController.setBindAddress(gateway);
        socksProxy.setBindAddress(gateway);
        try {
            apController.start();
            apController.log("\u70ed\u70b9\u7f51\u5173\u5df2\u66f4\u65b0\uff0c\u4ee3\u7406\u6539\u7ed1\u5230 " + gateway + ":" + apController.getLocalPort());
        } catch (Exception e) {
            apController.log("\u70ed\u70b9\u7f51\u5173\u6539\u7ed1\u5931\u8d25\uff1a" + describeError(e));
        }
        try {
            socksProxy.start();
            socksProxy.log("\u70ed\u70b9\u7f51\u5173\u5df2\u66f4\u65b0\uff0cSOCKS5 \u6539\u7ed1\u5230 " + gateway + ":" + socksProxy.getPort2());
        } catch (Exception e) {
            socksProxy.log("\u70ed\u70b9\u7f51\u5173\u6539\u7ed1\u5931\u8d25\uff1a" + describeError(e));
        }
        restartDiscovery();
        applyRouteAddress(gateway);
    }

    public void setAutoStartOnVpn(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_auto_start_on_vpn_connected", enabled).apply();
    }

    /**
     * Closing the reservation releases the local-only hotspot; errors are swallowed because the
     * reservation may already be closed.
     */
    public final void closeReservation(WifiManager.LocalOnlyHotspotReservation reservation) {
        if (reservation == null) {
            return;
        }
        try {
            reservation.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A request from a client marks its address as seen without recording a session.
     */
    public final void handleClientRequest(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        pruneAuthFailures();
        registerDeviceName(key);
        addDeviceEntry(key);
    }

    public boolean isHotspotAvailable() {
        return HotspotDiagnostics.isEnabled(context);
    }

    // Runs the switch on the main thread; from other threads it is posted there.
    public boolean setEnabledAsync(boolean enabled) {
        // From a background thread the switch is posted and true is returned at once, whatever the
        // switch later does.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setEnabled(enabled));
            return true;
        }
        return setEnabled(enabled);
    }

    public void setIdleShutdownEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_idle_shutdown_enabled", enabled).apply();
        // Runs the idle check with the new setting right away.
        checkStatusOnMain();
    }

    /**
     * Union of the session, proxy-session and SOCKS device addresses, trimmed and de-duplicated,
     * then sorted numerically. The maps are read unsynchronized, so callers hold lock, as
     * buildClientList does.
     */
    public final ArrayList collectClientAddresses() {
        ArrayList list = new ArrayList<>();
        for (String address : (Collection<String>) addresses.values()) {
            addIfNotBlank(list, address);
        }
        for (ClientEntry entry : (Collection<ClientEntry>) clientEntries.values()) {
            if (entry != null && !TextUtils.isEmpty(entry.deviceAddress)) {
                addIfNotBlank(list, entry.deviceAddress);
            }
        }
        for (DeviceInfo info : (Collection<DeviceInfo>) deviceInfos.values()) {
            if (info != null && !TextUtils.isEmpty(info.ip)) {
                addIfNotBlank(list, info.ip);
            }
        }
        sortAddresses(list);
        return list;
    }

    /**
     * Dropping a SOCKS device record refreshes its neighbour time; the status is published only
     * when a record with an IP was removed.
     */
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
            if (!TextUtils.isEmpty(ip)) {
                publishStatus();
            }
        }
    }

    /**
     * Mode 1 and 2 both reduce to the hidden local-only hotspot check; any other mode needs both
     * Wi-Fi managers.
     */
    public final boolean isModeAvailable(int mode) {
        if (mode == 1) {
            return isHiddenSsidSupported();
        }
        if (mode == 2) {
            return isHotspotSupported();
        }
        return isHotspotEnabled();
    }

    /**
     * Restores a wanted hotspot: when it is up but a proxy stopped, only the proxies are rebound;
     * when a Wi-Fi Direct hotspot is down, it is started again. Returns true when recovery was
     * started or deferred.
     */
    public final boolean tryRecover(boolean allowDeferred) {
        if (RuntimeProtection.isBlocked()) {
            return false;
        }
        boolean p2pMode;
        boolean proxiesDown;
        synchronized (lock) {
            // A start, stop or restart in progress owns the state, so recovery backs off.
            if (starting || stopping || restarting) {
                return false;
            }
            if (startPending) {
                proxiesDown = !(apController.isRunning() && socksProxy.isRunning());
                p2pMode = false;
            } else {
                p2pMode = isP2pMode();
                proxiesDown = false;
            }
        }
        if (proxiesDown) {
            // Hotspot is up but a proxy stopped: restart the proxies only
            String gateway = getActiveGatewayAddress();
            if (TextUtils.isEmpty(gateway)) {
                // Without a resolved gateway the proxies are rebound with a null address;
                // rebindToGateway would return at once for an empty gateway.
                rebindProxies(null);
            } else {
                rebindToGateway(gateway);
            }
            publishStatus();
            return true;
        }
        // A hidden local-only hotspot that is down is not restarted here.
        if (!p2pMode) {
            return false;
        }
        // Missing permissions would make a start fail, so recovery is either retried after 3 s
        // through scheduleRecovery or given up.
        if (HotspotStates.readState(context).hasMissingPermissions()) {
            if (allowDeferred) {
                scheduleRecovery();
                return true;
            }
            return false;
        }
        setStopRequested(true);
        startHotspot();
        return true;
    }

    /**
     * Unchanged settings are ignored; otherwise both servers get the new flag before it is stored.
     */
    public void setIpv6SharingDisabled(boolean disabled) {
        if (isIpv6SharingDisabled() == disabled) {
            return;
        }
        apController.setIpv6SharingDisabled(disabled);
        socksProxy.setEnabled(disabled);
        prefs.edit().putBoolean("mobile_hotspot_disable_ipv6_sharing", disabled).apply();
    }

    /**
     * ARP is read first and "ip neigh" only when ARP yields nothing, including when ARP access is
     * disabled or failed. Entries are keyed by IP and MAC, so one pair appears once.
     */
    public final List<NeighborEntry> buildSessionEntries(String gatewayAddr, String ownMac, String wifiIface) {
        LinkedHashMap entries = new LinkedHashMap<>();
        collectArpNeighbors(gatewayAddr, ownMac, wifiIface, entries);
        if (entries.isEmpty()) {
            collectIpNeighbors(gatewayAddr, ownMac, wifiIface, entries);
        }
        return new ArrayList<>(entries.values());
    }

    /**
     * Records a SOCKS client's IP and MAC: the matching group clients are marked seen, the
     * IP-to-MAC pair is remembered and the device record is stored under its key.
     */
    public final void addPendingEntry(String clientKey, String ipAddress, String macAddress) {
        String mac = trimToEmpty(macAddress);
        if (TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(mac)) return;
        clearRefreshFlags();
        registerDeviceName(ipAddress);
        synchronized (lock) {
            String normalizedIp = ipAddress.trim();
            forgetClient(normalizedIp);
            putTimedEntry(normalizedIp, mac);
            deviceInfos.put(clientKey, new DeviceInfo(clientKey, normalizedIp, mac));
            refreshNeighbor(normalizedIp);
        }
        publishStatus();
    }

    public boolean hasProfileOverride() {
        return isHttpProfileOverridden() || isSocksProfileOverridden();
    }

    /** Adds traffic to a user; returns the user name when this traffic exhausted its quota, else "". */
    public final String addByteCount(String userName, long bytes) {
        if (TextUtils.isEmpty(userName) || bytes <= 0L) return "";
        String user = userName.trim();
        if (TextUtils.isEmpty(user)) return "";
        HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
        boolean wasExhausted = false;
        if (store != null) {
            // The exhaustion state before this traffic is kept so that only the call that crosses
            // the limit reports the user; for a 100-byte limit with 90 used, adding 20 returns the
            // user once, and later calls return "".
            HotspotAuthenticationStore.UserRecord before = store.findUser(user);
            wasExhausted = before != null && before.isTrafficExhausted();
            this.authStore.addTraffic(user, bytes);
        }
        Long current = (Long) byteCounts.get(user);
        // Per-user counts are kept for the store write that scheduleRetry queues 5 s later;
        // saturatingAdd keeps the total from overflowing. recordTraffic calls this under lock.
        byteCounts.put(user, HotspotNativeCore.saturatingAdd(current != null ? current.longValue() : 0L, bytes));
        scheduleRetry();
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
        // /proc/net/arp columns are IP address, HW type, Flags, HW address, Mask and Device; the
        // header line and short lines are skipped.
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
                // Incomplete entries have an all-zero MAC and are skipped, as is the gateway
                // itself.
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) continue;
                if (gatewayAddr.equals(ip)) continue;
                // The ownMac argument holds a subnet prefix such as "192.168.49." in every caller
                // here; matchesClient keeps complete entries in that subnet or on a hotspot-like
                // interface, and on the hotspot interface when it is known.
                if (!matchesClient(ip, ownMac, iface, wifiIface, flags)) continue;
                putNeighbor(entries, new NeighborEntry(ip, mac, iface == null ? "" : iface.trim(), true));
            }
            onArpTableRead();
        } catch (Exception e) {
            // A permission-denied failure disables ARP reads for later calls.
            onOperationFailed("collectHotspotNeighborEntriesFromArp", e);
        }
    }

    public final void onGroupCreateFailed(int reason, HotspotConfig config, int attempt, int session, int token,
            int fallbackAttempts) {
        // Failures of an older session or attempt are ignored.
        if (!isCurrentAttempt(session, token)) {
            return;
        }
        // reason 2 is WifiP2pManager.BUSY: drop the old group and retry with a growing delay
        if (reason == 2 && attempt < 3 && p2pManager != null && p2pChannel != null) {
            // The retry re-checks the attempt, since a stop may come during the delay. Delays grow
            // as 400, 800 and 1200 ms for attempts 0 to 2; the fourth BUSY failure stops the
            // hotspot.
            Runnable retry = () -> {
                if (isCurrentAttempt(session, token)) {
                    startP2pGroup(config, attempt + 1, session, 0);
                }
            };
            try {
                p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onFailure(int failureReason) {
                        HotspotManager.getHandler(HotspotManager.this).postDelayed(retry, (attempt + 1) * 400L);
                    }

                    @Override
                    public void onSuccess() {
                        HotspotManager.getHandler(HotspotManager.this).postDelayed(retry, (attempt + 1) * 400L);
                    }
                });
                return;
            } catch (Throwable ignored) {}
        }
        // As called from applyHotspotConfig, this argument is the operating frequency of the
        // failed attempt, so a non-BUSY failure on a fixed frequency is retried once with
        // frequency 0.
        if (fallbackAttempts > 0 && reason != 2) {
            startP2pGroup(config, attempt, session, 0);
            return;
        }
        stopHotspot(describeStartFailure(reason));
    }

    /**
     * The device profile is reused only when enabled and no proxy already reuses a client
     * fingerprint.
     */
    public boolean shouldReuseDeviceHttpProfile() {
        return isReuseProfileEnabled() && !hasProfileOverride();
    }

    /**
     * Negative counts become 0 and a call carrying no traffic is ignored. Under lock the client is
     * marked seen, its bytes go to its device-key bucket or, without a key, to its IP bucket, and
     * the account's quota is updated. A user exhausted by this call is then disconnected from both
     * proxies outside the lock.
     */
    public final void recordTraffic(String ipAddress, String userName, long rxBytes, long txBytes) {
        long rx = Math.max(0L, rxBytes);
        long tx = Math.max(0L, txBytes);
        if (TextUtils.isEmpty(ipAddress) || (rx == 0L && tx == 0L)) return;
        clearRefreshFlags();
        registerDeviceName(ipAddress);
        String exhaustedUser;
        synchronized (lock) {
            forgetClient(ipAddress);
            String clientKey = (String) clientKeys.get(ipAddress);
            if (TextUtils.isEmpty(clientKey)) {
                addTraffic(trafficByIp, ipAddress, rx, tx);
            } else {
                addTraffic(trafficByClient, clientKey, rx, tx);
            }
            exhaustedUser = addByteCount(userName, rx + tx);
        }
        if (!TextUtils.isEmpty(exhaustedUser)) {
            apController.onTrafficExhausted(exhaustedUser);
            socksProxy.notifyQuotaExhausted(exhaustedUser);
            scheduleAuthExpiryCheck();
        }
    }

    public void setAutoPauseEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_network_switch_auto_pause_enabled", enabled).apply();
        // Turning the automatic pause off restarts a hotspot that is paused now.
        if (!enabled) {
            resumeFromNetworkPause();
        }
    }

    public final void collectIpNeighbors(String gatewayAddr, String ownMac, String wifiIface, Map entries) {
        Process process = null;
        try {
            process = startNeighborProcess(wifiIface);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 4) continue;
                    String ip = cols[0];
                    // IPv6 neighbours contain ':' and are skipped, as is the gateway.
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
                    String stateToken = cols[cols.length - 1];
                    if (TextUtils.isEmpty(mac) || "00:00:00:00:00:00".equals(mac)) continue;
                    // Admission accepts STALE neighbours through isNeighborReachable, while
                    // isNeighborValid marks only REACHABLE, DELAY, PROBE and PERMANENT as
                    // connected, so a STALE client is listed but not counted as connected.
                    if (!isSessionAllowed(ip, ownMac, iface, wifiIface, stateToken)) continue;
                    putNeighbor(entries, new NeighborEntry(ip, mac, iface.trim(), isNeighborValid(stateToken)));
                }
            }
            // The output is read to its end before waiting, so the process cannot block on a full
            // pipe.
            process.waitFor();
        } catch (Exception e) {
            // the neighbour table is optional; failures leave the entries as they are
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Handles a group-info answer in Wi-Fi Direct mode. As group owner the group's own SSID and
     * passphrase are used, with the config filling empty values, and resolved tells whether they
     * match the config. Without a group a recovery is scheduled when asked for.
     */
    public final void onGroupInfo(WifiP2pGroup group, boolean recoverIfMissing) {
        if (isP2pMode()) {
            if (group != null && group.isGroupOwner()) {
                HotspotConfig config;
                synchronized (lock) {
                    config = pendingConfig;
                    if (config == null) {
                        config = loadConfig();
                    }
                }
                String ssid = TextUtils.isEmpty(group.getNetworkName()) ? config.ssid : group.getNetworkName();
                String passphrase = TextUtils.isEmpty(group.getPassphrase()) ? config.password : group.getPassphrase();
                boolean matchesConfig = config.ssid.equals(ssid) && config.password.equals(passphrase);
                onHotspotStarted(ssid, passphrase, group.getInterface(), matchesConfig, null,
                        buildDeviceMap(group.getClientList()), null);
                return;
            }
            if (recoverIfMissing) {
                scheduleRecovery();
            }
        }
    }

    public boolean isReuseProfileEnabled() {
        return prefs.getBoolean("mobile_hotspot_reuse_device_http_profile_enabled", false);
    }

    /**
     * Stale entries are pruned before each insert so the map stays small.
     */
    public final void putTimedEntry(String ipAddress, String macAddress) {
        String ip = ipAddress.trim();
        String mac = trimToEmpty(macAddress);
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(mac)) return;
        pruneStalePeers();
        recentMacs.put(ip, new TimedEntry(ip, mac, SystemClock.elapsedRealtime()));
    }

    public void setReuseProfileEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_reuse_device_http_profile_enabled", enabled).apply();
        // Enabling first refreshes and caches the device profile, so the proxies get a current
        // one.
        if (enabled) {
            loadDefaultHttpProfile();
        }
        applyProfileSettings();
    }

    /** Merged proxy log lines, capped at 80, always keeping up to 12 of the newest fingerprint-reuse lines. */
    public final List getLogLines() {
        List list = new ArrayList<>();
        list.addAll(apController.getLogLines());
        list.addAll(socksProxy.getLogs());
        Collections.sort(list);
        if (list.size() <= 80) {
            return list;
        }
        boolean[] keep = new boolean[list.size()];
        int kept = 0;
        // First pass: from the newest end, mark up to 12 fingerprint-reuse lines.
        for (int i = list.size() - 1; i >= 0 && kept < 12; i--) {
            String line = (String) list.get(i);
            if (line != null && line.contains("HTTP 指纹复用")) {
                keep[i] = true;
                kept++;
            }
        }
        // Second pass fills from the newest end until 80 lines are kept. Example: 100 lines with 3
        // fingerprint lines among the oldest 20 keep those 3 plus the newest 77 others, in sorted
        // order.
        for (int i = list.size() - 1; i >= 0 && kept < 80; i--) {
            if (!keep[i]) {
                keep[i] = true;
                kept++;
            }
        }
        List result = new ArrayList<>(80);
        for (int i = 0; i < list.size(); i++) {
            if (keep[i]) {
                result.add((String) list.get(i));
            }
        }
        return result;
    }

    /**
     * Called with each group-info answer on the main thread. A blocked runtime disables the
     * hotspot; outside Wi-Fi Direct mode nothing happens.
     */
    public final void onGroupChanged(WifiP2pGroup group) {
        if (RuntimeProtection.isBlocked()) {
            disableHotspot();
            return;
        }
        if (!isP2pMode()) {
            return;
        }
        boolean retry = false;
        if (group != null && group.isGroupOwner()) {
            // The group is there, so a pending recheck is cancelled.
            mainHandler.removeCallbacks(groupInfoTask);
            HotspotConfig config;
            synchronized (lock) {
                config = pendingConfig;
                if (config == null) {
                    config = loadConfig();
                }
            }
            if (P2pCompat.isAndroid10OrLater()) {
                synchronized (lock) {
                    // The operating frequency is recorded only while the start is still running.
                    if (starting && !startPending) {
                        groupFrequency = P2pCompat.getGroupFrequency(group);
                    }
                }
            }
            String ssid = TextUtils.isEmpty(group.getNetworkName()) ? config.ssid : group.getNetworkName();
            String passphrase = TextUtils.isEmpty(group.getPassphrase()) ? config.password : group.getPassphrase();
            boolean matchesConfig = config.ssid.equals(ssid) && config.password.equals(passphrase);
            onHotspotStarted(ssid, passphrase, group.getInterface(), matchesConfig, null,
                    buildDeviceMap(group.getClientList()), null);
            return;
        }
        boolean wasActive;
        synchronized (lock) {
            wasActive = startPending;
        }
        if (wasActive) {
            // the group may be reported missing briefly; ask again up to two times
            synchronized (lock) {
                int attempts = retryCount;
                if (attempts < 2) {
                    retry = true;
                }
                if (retry) {
                    retryCount = attempts + 1;
                }
            }
            if (retry) {
                mainHandler.postDelayed(groupInfoTask, 500L);
                return;
            }
            // After two empty answers the hotspot is treated as gone and stopped without restart.
            stopHotspot(false, null);
            return;
        }
        publishStatus();
    }

    /** True for "wlanN" with N greater than zero. */
    public final boolean isMobileInterface(String name) {
        if (!TextUtils.isEmpty(name) && name.startsWith("wlan") && name.length() > 4) {
            // Examples: "wlan1" is true, while "wlan0" and "wlan1a" are false.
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

    /**
     * Runs on the connect-state broadcast: throttled group refresh, stale-entry pruning, expiry
     * rescheduling and a status publish.
     */
    public void refresh() {
        refreshState();
        pruneStaleClients();
        scheduleAuthExpiryCheck();
        publishStatus();
    }

    public final boolean isClientRecent(ClientEntry2 client) {
        if (client == null) {
            return false;
        }
        // vendor holds the client's IP; an IP with a live proxy session is always recent.
        if (isPinned(client.vendor)) {
            return true;
        }
        if (client.lastSeen <= 0L) {
            return false;
        }
        // Otherwise a client seen within the last 5 s counts; a stamp of 0 means never seen.
        return Math.max(0L, SystemClock.elapsedRealtime() - client.lastSeen) <= 5000L;
    }

    public final List getSiteLocalAddresses(NetworkInterface networkInterface) {
        ArrayList list = new ArrayList<>();
        try {
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress address = inetAddresses.nextElement();
                // IPv4 site-local addresses only: 10/8, 172.16/12 and 192.168/16.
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

    /**
     * Failures of an older session are ignored.
     */
    public final void onStartFailed(int reason, int session) {
        synchronized (lock) {
            if (session != sessionId) {
                return;
            }
        }
        stopHotspot(describeStartFailure(reason));
    }

    /**
     * Reads the addresses map without locking, so callers hold lock when it may change.
     */
    public final boolean hasActiveSession(String address) {
        if (TextUtils.isEmpty(address)) return false;
        for (String known : (Collection<String>) addresses.values()) {
            if (TextUtils.equals(known, address)) return true;
        }
        return false;
    }

    // 按已认证客户端中最早的到期时间安排一次检查（多留 250ms 余量）。
    public final void scheduleAuthExpiryCheck() {
        long delay;
        synchronized (lock) {
            HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
            if (store != null && store.isActive() && !clientEntries.isEmpty()) {
                // Example: the earliest expiry 60 s ahead gives a delay of 60 250 ms; an expiry
                // already past gives 0, so the kick runs at once. Without a pending expiry only
                // the old check is removed.
                long now = System.currentTimeMillis();
                HashSet<String> keys = new HashSet<>();
                for (ClientEntry entry : (Collection<ClientEntry>) clientEntries.values()) {
                    if (entry != null && !TextUtils.isEmpty(entry.user)) {
                        keys.add(entry.user);
                    }
                }
                long earliest = Long.MAX_VALUE;
                for (String key : keys) {
                    HotspotAuthenticationStore.UserRecord session = this.authStore.findUser(key);
                    if (session != null && session.isEnabled() && session.hasExpiry()) {
                        earliest = Math.min(earliest, session.getExpireAt());
                    }
                }
                if (earliest != Long.MAX_VALUE) {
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

    /**
     * Called when the system grants the local-only hotspot. A blocked runtime or a newer session
     * closes the reservation at once.
     */
    public final void onReservationGranted(
        HotspotConfig config,
        WifiManager.LocalOnlyHotspotReservation hotspotReservation,
        int expectedId
    ) {
        synchronized (lock) {
            if (RuntimeProtection.isBlocked() || expectedId != sessionId) {
                closeReservation(hotspotReservation);
                return;
            }
        }
        SoftApConfiguration softApConfig;
        try {
            // Without the applied configuration hidden mode cannot be checked, so the hotspot is
            // released.
            softApConfig = hotspotReservation.getSoftApConfiguration();
        } catch (Throwable error) {
            closeReservation(hotspotReservation);
            stopHotspot("隐藏热点启动失败：无法获取系统热点配置");
            return;
        }
        String actualSsid = softApConfig != null && !TextUtils.isEmpty(softApConfig.getSsid())
            ? softApConfig.getSsid()
            : config.ssid;
        String actualPassword = softApConfig != null && !TextUtils.isEmpty(softApConfig.getPassphrase())
            ? softApConfig.getPassphrase()
            : config.password;
        // The system may ignore the hidden flag; a visible hotspot is released rather than kept.
        if (softApConfig == null || !softApConfig.isHiddenSsid()) {
            closeReservation(hotspotReservation);
            stopHotspot("当前设备未应用隐藏热点，请关闭该功能或更换设备");
            return;
        }
        // Compares live interfaces with the scan taken before the start to find the new hotspot
        // interface and address.
        AddressResult addressResult = loadPreferencesAddress();
        boolean resolved = config.ssid.equals(actualSsid)
            && config.password.equals(actualPassword);
        // The interface name is passed only when a new address was found; otherwise
        // onHotspotStarted resolves one itself.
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

    /**
     * The CONNECT probe needs exactly 200; the plain GET probe accepts any 2xx or 3xx through
     * isSuccessStatus.
     */
    public final boolean isHttpStatusOk(String line) {
        return parseHttpStatus(line) == 200;
    }

    /**
     * The current device profile is cached in memory and preferences when valid; otherwise the
     * last cached profile, possibly null, is returned.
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

    /**
     * Each failed precondition stores its reason as errorMessage, clears the wanted flag and
     * publishes, so the screen shows why nothing started.
     */
    public void startHotspot() {
        if (!RuntimeProtection.checkBeforeOperation()) {
            return;
        }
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
        if (config.hidden && !isHiddenSsidSupported()) {
            synchronized (lock) {
                errorMessage = "当前设备不支持隐藏热点，请先关闭“隐藏热点”后再启动";
            }
            setStopRequested(false);
            publishStatus();
            return;
        }
        // The wanted flag is set before the state reset so that the posted continueStart sees it.
        setStopRequested(true);
        int newSessionId;
        synchronized (lock) {
            mainHandler.removeCallbacks(recheckTask);
            recheckPending = false;
            // A second start while one is running or the hotspot is up does nothing.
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
            // The new session invalidates callbacks still pending from earlier attempts.
            sessionId++;
            newSessionId = sessionId;
            retryCount = 0;
            gatewayRetryCount = 0;
            activeSsid = null;
            activePassword = null;
            gatewayAddress = "192.168.49.1";
            addressResolved = false;
            defaultNetwork = null;
            interfaceStates.clear();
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
        // The rest runs as a posted task, after the "starting" status has been published.
        mainHandler.post(() -> continueStart(newSessionId));
    }

    /**
     * 1 when the last createGroup failed with BUSY, 2 when the HTTP proxy runs, 0 otherwise; the
     * value is recorded as activeChannel and ends up in the restart target.
     */
    public final int getModeType() {
        if (isP2pBusy()) {
            return 1;
        }
        return isPrimaryPortActive() ? 2 : 0;
    }

    /**
     * The local-only hotspot stopped; a wanted hotspot of the same session is restarted.
     */
    public final void onStateChanged(int expectedId) {
        synchronized (lock) {
            if (expectedId != sessionId) {
                return;
            }
        }
        restartIfNeeded(null);
    }

    /**
     * runSelfCheck reads SOCKS test success from this fixed marker in the returned text.
     */
    public final boolean isNormalState(String channel) {
        return !TextUtils.isEmpty(channel) && channel.contains("正常");
    }

    /**
     * Re-resolves the gateway while starting or up, and returns true while no real interface
     * address is known yet so the caller keeps polling.
     */
    public final boolean refreshGatewayAddress() {
        String result;
        boolean wasResolved;
        synchronized (lock) {
            if (!startPending && !starting) {
                return false;
            }
            result = defaultNetwork;
            wasResolved = addressResolved;
        }
        // Without an interface name and before resolution, live interfaces are first compared
        // against the scan taken before the start.
        AddressResult address = TextUtils.isEmpty(result) && !wasResolved
            ? loadPreferencesAddress()
            : new AddressResult("", result, false);
        if (!address.expired) {
            address = resolveAddress(result);
        }
        String nextResult = address.address;
        // Nothing found: keep polling.
        if (TextUtils.isEmpty(nextResult)) {
            return true;
        }
        boolean needsRebind = false;
        boolean needsPublish = false;
        synchronized (lock) {
            if (!TextUtils.equals(gatewayAddress, nextResult)) {
                gatewayAddress = nextResult;
                // The servers are rebound only once the hotspot is up; during the start
                // onHotspotStarted binds them.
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
            // Once resolved, the pre-start scan is no longer needed.
            if (address.expired) {
                interfaceStates.clear();
            }
        }
        if (needsRebind) {
            rebindToGateway(nextResult);
        }
        if (needsPublish) {
            publishStatus();
        }
        return !address.expired;
    }

    /**
     * Start failures are ignored; the discovery server is optional.
     */
    public final void applyRouteAddress(String bindAddress) {
        connectionMonitor.setBindAddress(bindAddress);
        try {
            connectionMonitor.start();
        } catch (Exception error) {
        }
    }

    /**
     * With the refresh flag set, a failed lookup falls back to the default group-owner address
     * with expired false.
     */
    public final AddressResult resolveAddress(String preferredInterface) {
        return findInterfaceAddress(preferredInterface, null, true);
    }

    /**
     * Common end of both start paths. It drops the hotspot if the runtime is blocked or the user
     * no longer wants it, closing any reservation.
     */
    public final void onHotspotStarted(
        String ssid,
        String password,
        String gateway,
        boolean resolved,
        WifiManager.LocalOnlyHotspotReservation startedReservation,
        LinkedHashMap toMergeClients,
        AddressResult addressResult
    ) {
        if (RuntimeProtection.isBlocked() || !isRunning()) {
            closeReservation(startedReservation);
            return;
        }
        AddressResult result = addressResult != null ? addressResult : resolveAddress(gateway);
        String bindIp = result.address;
        String interfaceName = TextUtils.isEmpty(gateway) ? result.interfaceName : gateway;
        updateHotspotInfo();
        applyStoredPorts();
        // Proxies are bound to the address only when a real interface address was found; null
        // otherwise.
        apController.setBindAddress(result.expired ? bindIp : null);
        socksProxy.setBindAddress(result.expired ? bindIp : null);
        try {
            apController.start();
        } catch (Exception error) {
        }
        try {
            socksProxy.start();
        } catch (Exception error) {
        }
        // The servers may report other local ports than the stored ones; those are saved and
        // applied.
        saveAndApplyPorts();
        applyRouteAddress(result.expired ? bindIp : null);
        // The hotspot is marked up only after the servers were started, so the status published
        // next already carries their ports.
        synchronized (lock) {
            startPending = true;
            starting = false;
            retryCount = 0;
            activeSsid = ssid;
            activePassword = password;
            gatewayAddress = TextUtils.isEmpty(bindIp) ? "192.168.49.1" : bindIp;
            addressResolved = result.expired;
            defaultNetwork = interfaceName;
            if (result.expired) {
                interfaceStates.clear();
            }
            this.reservation = startedReservation;
            // True only on the hidden path with the requested credentials applied unchanged.
            defaultCredentials = customConfig && resolved;
            errorMessage = null;
            mergeClients(toMergeClients);
        }
        publishStatus();
        synchronized (lock) {
            // Address polling restarts, once per second through retryGatewayCheck.
            gatewayRetryCount = 0;
            schedulePolling(1000L);
        }
    }

    public boolean isHotspotEnabled() {
        return wifiManager != null && p2pManager != null;
    }

    /**
     * Polls the gateway once per second while it is unresolved and the hotspot is up, at most 20
     * more times, roughly 21 s in all; a resolved address or the limit ends the polling.
     */
    public final void retryGatewayCheck() {
        boolean reachable = refreshGatewayAddress();
        synchronized (lock) {
            if (reachable && startPending && !starting) {
                if (gatewayRetryCount < 20) {
                    gatewayRetryCount++;
                    schedulePolling(1000L);
                    return;
                }
            }
            cancelPolling();
        }
    }

    /**
     * Hidden path: builds a hidden SoftAp configuration through reflection, validates it, and asks
     * for a local-only hotspot whose callbacks carry the session id.
     */
    public final void startLocalOnlyHotspot(HotspotConfig config, int expectedId) {
        if (wifiManager == null || !HiddenSoftApCompat.isSupported(wifiManager)) {
            stopHotspot("当前设备不支持隐藏热点");
            return;
        }
        SoftApConfiguration softApConfig;
        try {
            softApConfig = HiddenSoftApCompat.buildConfiguration(config.ssid, config.password, true);
        } catch (Throwable error) {
            stopHotspot("当前设备不支持隐藏热点");
            return;
        }
        try {
            if (!wifiManager.validateSoftApConfiguration(softApConfig)) {
                stopHotspot("当前设备不支持隐藏热点");
                return;
            }
        } catch (Throwable error) {
            // 校验异常时继续尝试创建。
        }
        // The interface scan taken now lets loadPreferencesAddress identify the interface that
        // appears with the hotspot.
        synchronized (lock) {
            customConfig = true;
            pendingConfig = config;
            interfaceStates.clear();
            interfaceStates.putAll(scanNetworkInterfaces());
        }
        publishStatus();
        try {
            // The callbacks run on the main thread; each checks the session through the static
            // helpers before acting.
            HiddenSoftApCompat.startLocalOnlyHotspot(wifiManager, softApConfig, ContextCompat.getMainExecutor(context), new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation startReservation) {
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
                    if (!(addr instanceof Inet4Address) || !addr.isSiteLocalAddress()) {
                        continue;
                    }
                    String candidate = addr.getHostAddress();
                    if (TextUtils.isEmpty(candidate)) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(targetNetwork) && !matchesGateway(candidate, targetNetwork)) {
                        continue;
                    }
                    int score = scoreInterface(ifaceName, candidate, isPreferredIface, targetNetwork);
                    // Ties keep the first candidate found.
                    if (bestAddress == null || score > bestScore) {
                        bestAddress = candidate;
                        bestInterface = ifaceName;
                        bestScore = score;
                    }
                }
            }
            int minimumScore = TextUtils.isEmpty(targetNetwork) ? 50 : 0;
            if (!TextUtils.isEmpty(bestAddress) && bestScore >= minimumScore) {
                return new AddressResult(bestAddress, bestInterface, true);
            }
        } catch (Exception ignored) {
        }
        return useRefreshInterval
            ? new AddressResult("192.168.49.1", preferredInterface, false)
            : new AddressResult("", preferredInterface, false);
    }

    /**
     * Idle shutdown: while enabled, a hotspot with no live client for 10 minutes is turned off.
     * The state is checked once, then again under lock after the slower preference and neighbour
     * reads, because it may change in between.
     */
    public final void checkIdleTimeout() {
        synchronized (lock) {
            if (!startPending || starting || stopping || idleShutdownEnabled) {
                cancelCheck();
                idleSince = 0L;
                return;
            }
        }
        boolean hasIps = isIdleShutdownEnabled();
        boolean reachable = isGatewayReachable();
        long now = SystemClock.elapsedRealtime();
        boolean shouldDisable = false;
        synchronized (lock) {
            if (!hasIps || !startPending || starting || stopping || idleShutdownEnabled) {
                cancelCheck();
                idleSince = 0L;
                return;
            }
            long nextDelay = 60000L;
            if (reachable) {
                idleSince = 0L;
            } else {
                // Example: idle for 4 minutes gives a next check in min(60 s, 6 min) = 60 s; idle
                // for 9.5 minutes gives 30 s, so the shutdown lands close to the 10-minute mark.
                if (this.idleSince <= 0L) {
                    this.idleSince = now;
                }
                long idleDuration = Math.max(0L, now - this.idleSince);
                if (idleDuration >= 10 * 60 * 1000L) {
                    // 连续 10 分钟无有效连接时关闭热点。
                    cancelCheck();
                    this.idleSince = 0L;
                    shouldDisable = true;
                } else {
                    nextDelay = Math.min(60000L, 10 * 60 * 1000L - idleDuration);
                }
            }
            if (!shouldDisable) {
                scheduleCheck(nextDelay);
            }
        }
        // The hotspot is disabled outside the lock.
        if (shouldDisable) {
            disableHotspot();
        }
    }

    /**
     * Accepts STALE as well, unlike isNeighborValid; a STALE neighbour may still be present.
     */
    public final boolean isNeighborReachable(String neighborState) {
        String mac = normalizeUpper(neighborState);
        return "REACHABLE".equals(mac)
            || "STALE".equals(mac)
            || "DELAY".equals(mac)
            || "PROBE".equals(mac)
            || "PERMANENT".equals(mac);
    }

    /**
     * Entry point after the idle setting or status changes; hops to the main thread first.
     */
    public final void checkStatusOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::checkStatusOnMain);
            return;
        }
        boolean hasIps = isIdleShutdownEnabled();
        HotspotStatus2 snapshot = getSnapshot();
        synchronized (lock) {
            // Only a running, not starting and not paused hotspot with idle shutdown enabled gets
            // an immediate check.
            if (!hasIps || !snapshot.dhcpEnabled || snapshot.connected || snapshot.mobileEnabled) {
                cancelCheck();
                idleSince = 0L;
                return;
            }
            scheduleCheck(0L);
        }
    }

    /**
     * The posted second half of startHotspot. It goes on only while the same start is still
     * running and wanted.
     */
    public final void continueStart(int expectedId) {
        if (RuntimeProtection.isBlocked()) {
            return;
        }
        HotspotConfig config;
        synchronized (lock) {
            if (!starting || expectedId != sessionId || !running) {
                return;
            }
            config = pendingConfig;
            if (config == null) {
                config = loadConfig();
            }
        }
        if (config.hidden) {
            startLocalOnlyHotspot(config, expectedId);
            return;
        }
        if (!ensureP2pChannel()) {
            stopHotspot("Wi-Fi Direct 初始化失败");
            return;
        }
        registerP2pReceiver();
        // currentWifiFrequency gives the frequency of the connected Wi-Fi network, or 0 to let the
        // framework choose.
        startP2pGroup(config, 0, expectedId, currentWifiFrequency());
    }

    /**
     * Despite the name, this compares live interfaces against the scan taken before the start;
     * with no scan it reports nothing found.
     */
    public final AddressResult loadPreferencesAddress() {
        LinkedHashMap snapshot;
        synchronized (lock) {
            if (interfaceStates.isEmpty()) {
                return new AddressResult("", null, false);
            }
            snapshot = new LinkedHashMap<>(interfaceStates);
        }
        AddressResult selected = pickHotspotAddress(snapshot);
        boolean found = selected.expired;
        return selected;
    }

    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Wi-Fi Direct turned off under a running, starting or stopping hotspot marks it
            // paused with reason 1, then restarts it if it is still wanted.
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                synchronized (lock) {
                    if (startPending || starting || idleShutdownEnabled || stopping) {
                        idleShutdownEnabled = true;
                        lastErrorCode = 1;
                        lastErrorMessage = getHotspotPausedMessage(1);
                    }
                }
                restartIfNeeded(null);
                return;
            }
            requestGroupClients();
            return;
        }
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)
            || WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)
            || WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            requestGroupClients();
        }
    }

    public final boolean isValidAddress(String value) {
        return !TextUtils.isEmpty(value) && !"--".equals(value);
    }

    /**
     * Updates the shown name of group clients whose vendor field holds the given address.
     */
    public final void refreshClientNames(String macAddress) {
        if (!TextUtils.isEmpty(macAddress) && !"--".equals(macAddress)) {
            for (ClientEntry2 entry : clients.values()) {
                if (entry != null && TextUtils.equals(entry.vendor, macAddress)) {
                    entry.alias = resolveDisplayName(entry, macAddress, customNameOf(entry));
                }
            }
        }
    }

    // Starts "ip neigh show", trying the absolute binary path first and then the one on PATH.
    public final Process startNeighborProcess(String interfaceName) {
        try {
            String[] binaries = {"/system/bin/ip", "ip"};
            IOException lastError = null;
            int index = 0;
            while (index < 2) {
                String binary = binaries[index];
                ArrayList<String> command = new ArrayList<>();
                command.add(binary);
                command.add("neigh");
                command.add("show");
                // The neighbour listing is limited to the hotspot interface when it is known.
                if (!TextUtils.isEmpty(interfaceName)) {
                    command.add("dev");
                    command.add(interfaceName.trim());
                }
                try {
                    // stderr is merged into the read stream.
                    return new ProcessBuilder(command).redirectErrorStream(true).start();
                } catch (IOException e) {
                    lastError = e;
                    index++;
                }
            }
            throw lastError == null ? new IOException("ip neigh unavailable") : lastError;
        } catch (Throwable undeclared) {
            // Rethrows the last IOException without declaring it.
            throw sneakyThrow(undeclared);
        }
    }

    // Picks the best address, preferring interfaces and addresses that were not seen before.
    public final AddressResult pickHotspotAddress(Map<String, ClientsResult> previous) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return new AddressResult("", null, false);
            }
            int bestScore = Integer.MIN_VALUE;
            AddressResult best = null;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                String name = ni.getName();
                if (!TextUtils.isEmpty(name) && !ni.isLoopback() && ni.isUp()
                        && !isCellularInterface(name.toLowerCase(Locale.US))) {
                    List<String> addresses = getSiteLocalAddresses(ni);
                    if (addresses.isEmpty()) {
                        continue;
                    }
                    ClientsResult state = previous.get(name);
                    boolean newInterface = state == null;
                    boolean previouslyUnused = state != null && !state.up;
                    for (String address : addresses) {
                        boolean newAddress = state == null || !state.addresses.contains(address);
                        // An address already present on an interface that was up before the start
                        // is skipped.
                        if (!newInterface && !newAddress && !previouslyUnused) {
                            continue;
                        }
                        int score = scoreInterface(name, address, false, null);
                        if (newInterface) {
                            score += 1000;
                        }
                        if (newAddress) {
                            score += 800;
                        }
                        if (previouslyUnused) {
                            score += 200;
                        }
                        // A lower or equal score keeps the earlier best.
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

    /**
     * Restarts after a pause when a resume is pending and nothing is running or starting.
     */
    public final void resumeIfIdle() {
        synchronized (lock) {
            recoveryPending = false;
            if (!resumePending || localHotspotActive || startPending || starting) {
                return;
            }
        }
        startHotspot();
    }

    public final boolean isValidMac(String macAddress) {
        return !TextUtils.isEmpty(macAddress) && macAddress.contains(":") && !"00:00:00:00:00:00".equals(macAddress);
    }

    public final void registerConnectStateReceiver() {
        try {
            // Flag 4 is ContextCompat.RECEIVER_NOT_EXPORTED; registration failures are ignored,
            // leaving only the manual refresh paths.
            ContextCompat.registerReceiver(context, refreshReceiver,
                    new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"), 4);
            return;
        } catch (Throwable e) {
            e.getMessage();
            return;
        }
    }

    /**
     * Creates the Wi-Fi Direct group for the current start; called again by retries.
     */
    public final void startP2pGroup(HotspotConfig config, int retries, int generation, int frequency) {
        int attempt;
        synchronized (lock) {
            // Only a running, wanted start of this session that is not up yet may create a group.
            if (RuntimeProtection.isBlocked() || !starting || startPending || !running
                    || generation != sessionId) {
                return;
            }
            // A new attempt id makes isCurrentAttempt reject results from any older attempt.
            attempt = attemptId + 1;
            attemptId = attempt;
            pendingConfig = config;
        }
        if (p2pManager != null && p2pChannel != null) {
            // handled is set on the paths below that retry or stop here.
            AtomicBoolean handled = new AtomicBoolean();
            P2pConnectListener listener = new P2pConnectListener(this, handled, generation, attempt, frequency, config,
                    retries);
            if (P2pCompat.isAndroid10OrLater()) {
                try {
                    // On Android 10 and later the group gets the configured name, passphrase and
                    // optional frequency.
                    P2pCompat.createP2pGroup(p2pManager, p2pChannel, config, frequency, listener);
                    synchronized (lock) {
                        configuredGroup = true;
                    }
                    publishStatus();
                    return;
                } catch (Throwable e) {
                    // Retry once without a fixed operating frequency.
                    if (frequency > 0) {
                        handled.set(true);
                        startP2pGroup(config, retries, generation, 0);
                        return;
                    }
                }
            }
            synchronized (lock) {
                configuredGroup = false;
            }
            // Older devices or a failed builder fall back to createGroup without a config, so the
            // framework picks name and passphrase; onGroupChanged later reads what it chose.
            try {
                p2pManager.createGroup(p2pChannel, listener);
            } catch (Throwable e) {
                handled.set(true);
                if (isCurrentAttempt(generation, attempt)) {
                    stopHotspot("\u79fb\u52a8\u70ed\u70b9\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            }
            return;
        }
        stopHotspot("Wi-Fi Direct \u521d\u59cb\u5316\u5931\u8d25");
    }

    /**
     * Disconnects a user from both proxies and drops their sessions; with block set the SOCKS
     * server is told first that the user is disabled. Counted usage is flushed before returning
     * the number of closed connections.
     */
    public int removeDevice(String userId, boolean block) {
        String trimmed;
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
        if (block) {
            socksProxy.notifyUserDisabled(trimmed);
        }
        int sessionCount = apController.disconnectUser(trimmed);
        int deviceCount = socksProxy.disconnectUser(trimmed);
        synchronized (lock) {
            ArrayList<String> keys = new ArrayList<>();
            for (Map.Entry<String, ClientEntry> entry : clientEntries.entrySet()) {
                ClientEntry value = entry.getValue();
                if (value != null && TextUtils.equals(value.user, trimmed)) {
                    keys.add(entry.getKey());
                }
            }
            for (String key : keys) {
                if (clientEntries.remove(key) != null) {
                    removed = true;
                }
            }
        }
        if (removed) {
            publishStatus();
        }
        flushNow();
        return sessionCount + deviceCount;
    }

    public final void removeBinding(String key) {
        if (!TextUtils.isEmpty(key)) {
            boolean removed;
            synchronized (lock) {
                removed = deviceBindings.remove(key) != null;
            }
            if (removed) {
                publishStatus();
            }
        }
    }

    public boolean isWifiEnabled() {
        WifiManager manager = wifiManager;
        if (manager == null) {
            return false;
        }
        // 3 is WifiManager.WIFI_STATE_ENABLED.
        return manager.getWifiState() == 3;
    }

    public void removeStatusListener(Listener listener) {
        listeners.remove(listener);
    }

    public void stop() {
        stopHotspot(false, null);
    }

    /**
     * Collects signed-in users whose account is disabled, expired or out of traffic and
     * disconnects them outside the lock. Users without an account record are left alone.
     */
    public final void kickRevokedSessions() {
        ArrayList<String> toKick = new ArrayList<>();
        synchronized (lock) {
            HotspotAuthenticationStore.StoreSnapshot store = this.authStore;
            if (store == null || !store.isActive() || clientEntries.isEmpty()) {
                return;
            }
            HashSet<String> userIds = new HashSet<>();
            for (ClientEntry entry : clientEntries.values()) {
                if (entry != null && !TextUtils.isEmpty(entry.user)) {
                    userIds.add(entry.user);
                }
            }
            for (String userId : userIds) {
                HotspotAuthenticationStore.UserRecord record = this.authStore.findUser(userId);
                if (record == null || !record.isDisabled() && !record.isExpired()
                        && !record.isTrafficExhausted()) {
                    continue;
                }
                toKick.add(userId);
            }
        }
        for (String userId : toKick) {
            apController.disconnectUser(userId);
            socksProxy.disconnectUser(userId);
        }
    }

    /**
     * A MAC is bound to one key only: older bindings of the same MAC are removed first.
     */
    public final void bindDevice(String key, String macAddress) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(macAddress)) {
            synchronized (lock) {
                unbindDevice(macAddress);
                deviceBindings.put(key, macAddress.trim());
            }
            publishStatus();
            return;
        }
    }

    /**
     * Kinds from interfaceKind that count as hotspot-like for matchesSession.
     */
    public final boolean isHotspotInterfacePrefix(String prefix) {
        return "p2p".equals(prefix) || "swlan".equals(prefix) || "softap".equals(prefix) || "ap".equals(prefix)
                || "wlan".equals(prefix);
    }

    // Replaces the client list, carrying MAC addresses, timestamps and names over from earlier entries.
    public final void mergeClients(LinkedHashMap<String, ClientEntry2> scanned) {
        // An empty scan leaves the list unchanged, so a group report without clients keeps earlier
        // entries.
        if (scanned.isEmpty()) {
            return;
        }
        LinkedHashMap previousByMac = indexDevicesByAddress(new ArrayList<>(clients.values()));
        AbstractMap<String, ClientEntry2> merged = new LinkedHashMap<>(scanned.size());
        for (ClientEntry2 entry : scanned.values()) {
            if (entry == null) {
                continue;
            }
            ClientEntry2 previous = findExisting(entry, previousByMac);
            String macAddress = entry.vendor;
            long updatedAt = entry.lastSeen;
            // The MAC kept in vendor and the newer of both timestamps carry over from the earlier
            // entry.
            if (previous != null) {
                if (TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(previous.vendor)) {
                    macAddress = previous.vendor;
                }
                long previousUpdatedAt = previous.lastSeen;
                if (previousUpdatedAt > 0L) {
                    updatedAt = Math.max(updatedAt, previousUpdatedAt);
                }
            }
            String displayName = resolveDisplayName(previous, macAddress,
                    !TextUtils.isEmpty(customNameOf(entry)) ? customNameOf(entry) : customNameOf(previous));
            ClientEntry2 result = new ClientEntry2(entry.macAddress, displayName, entry.ip, entry.hostname, macAddress,
                    updatedAt);
            merged.put(result.macAddress, result);
        }
        clients.clear();
        clients.putAll(merged);
    }

    /**
     * Posted to the main thread: a newer session only closes the reservation, the current one also
     * cancels the hotspot request and runs the teardown.
     */
    public final void discardReservation(WifiManager.LocalOnlyHotspotReservation reservation, int session) {
        mainHandler.post(() -> {
            if (!isCurrentSession(session)) {
                closeReservation(reservation);
                return;
            }
            HiddenSoftApCompat.cancelRequest(wifiManager);
            if (reservation != null) {
                try {
                    reservation.close();
                } catch (Throwable e) {}
            }
            stopIfCurrent(session);
        });
    }

    public void clearClientRules() {
        apController.closeAllConnections();
        socksProxy.closeAllConnections();
    }

    /**
     * Teardown of a stop. When automatic pause is on and a local hotspot was active, a resume is
     * pending or a hidden hotspot is up, the name and channel are kept for a later resume;
     * otherwise the state is fully reset.
     */
    public final void stopHotspotInternal() {
        mainHandler.removeCallbacks(groupInfoTask);
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        cancelPendingWork();
        boolean p2pMode = isP2pMode();
        boolean resume;
        WifiManager.LocalOnlyHotspotReservation reservation;
        synchronized (lock) {
            if (isAutoPauseEnabled() && (localHotspotActive || resumePending || (startPending || starting) && !p2pMode)) {
                resume = true;
            } else {
                resume = false;
            }
            int channel;
            if (localHotspotActive) {
                // normalizeChannel keeps the saved channel at 1 or above.
                channel = normalizeChannel(localHotspotChannel);
            } else if (resumePending) {
                channel = resumeChannel;
            } else {
                channel = 1;
            }
            String name;
            if (localHotspotActive) {
                name = localHotspotName;
            } else {
                name = resumeName;
            }
            if (TextUtils.isEmpty(name)) {
                name = getDefaultSsid();
            }
            reservation = this.reservation;
            resetGroupState();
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
            lastError = null;
        }
        closeReservation(reservation);
        // finishStop may queue a restart before the servers go down below.
        finishStop(resume);
        apController.stop();
        socksProxy.stop();
        MobileHotspotForegroundService.startSync(context);
        apController.setBindAddress(null);
        socksProxy.setBindAddress(null);
        requestGroupClients();
        publishStatus();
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
        return socksProxy.disconnectUser(trimmed) > 0;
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

    /**
     * Reasons of LocalOnlyHotspotCallback.onFailed: 1 is ERROR_NO_CHANNEL, 3
     * ERROR_INCOMPATIBLE_MODE and 4 ERROR_TETHERING_DISALLOWED; others get a general text.
     */
    public final String localHotspotErrorMessage(int reason) {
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

    /**
     * The answer is posted to the main thread and dropped if the session changed. When the request
     * cannot be made, the fallback is handled as "no group".
     */
    public final void requestGroupInfo(boolean fallbackOnFailure) {
        if (p2pManager != null && p2pChannel != null) {
            int session = getSessionId();
            try {
                p2pManager.requestGroupInfo(p2pChannel, group -> mainHandler.post(() -> {
                    if (isCurrentSession(session)) {
                        onGroupInfo(group, fallbackOnFailure);
                    }
                }));
                return;
            } catch (Throwable e) {
                if (fallbackOnFailure) {
                    onGroupInfo(null, true);
                }
                return;
            }
        }
        if (fallbackOnFailure) {
            onGroupInfo(null, true);
        }
    }

    /**
     * Pending usage is written to the store first, so the snapshot loaded next already includes
     * it.
     */
    public final void reloadAuthentication() {
        cancelPendingWork();
        HotspotAuthenticationStore.StoreSnapshot store = HotspotAuthenticationStore.loadSnapshot(context);
        synchronized (lock) {
            authStore = store;
        }
        authListener.syncBuckets(store);
        apController.setAuthConfig(store);
        socksProxy.setAuthConfig(store);
    }

    /**
     * Runs on the main thread. A fresh status decides the activity flags: active means not paused
     * and up, starting or with a server running. Listeners get the status passed in.
     */
    public final void publishStatus(HotspotStatus2 status) {
        HotspotStatus2 current = buildStatus();
        RuntimeProtection.setActive(this,
                !current.mobileEnabled && (current.dhcpEnabled || current.connected || current.bluetoothEnabled || current.autoStart2));
        AppStateMonitor.setHotspotActive(this,
                !current.mobileEnabled && (current.dhcpEnabled || current.connected || current.bluetoothEnabled || current.autoStart2));
        updateKeepAlive();
        for (Listener listener : listeners) {
            listener.onReady(status);
        }
        HotspotQuotaManager.getInstance(context).onHotspotStatus(status);
        ServiceNotifier.update(context);
        MobileHotspotForegroundService.startSync(context);
    }

    public final boolean isDeviceBound(String deviceId) {
        if (!TextUtils.isEmpty(deviceId) && !"--".equals(deviceId)) {
            for (String bound : deviceBindings.values()) {
                if (TextUtils.equals(bound, deviceId)) {
                    return true;
                }
            }
            for (ClientEntry entry : clientEntries.values()) {
                if (entry != null && TextUtils.equals(entry.deviceAddress, deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called at the start of the traffic and sign-in callbacks.
     */
    public final void clearRefreshFlags() {
        refreshPending = false;
        rescanPending = false;
    }

    /**
     * Like requestGroupInfo but routes the answer to onGroupChanged; a failed request stops the
     * hotspot.
     */
    public final void requestGroupClients() {
        if (p2pManager != null && p2pChannel != null) {
            int session = getSessionId();
            try {
                p2pManager.requestGroupInfo(p2pChannel, group -> mainHandler.post(() -> {
                    if (isCurrentSession(session)) {
                        onGroupChanged(group);
                    }
                }));
                return;
            } catch (Throwable e) {
                stopHotspot(false, null);
                return;
            }
        }
    }

    /**
     * The rate limiter is attached only while guest authentication is active.
     */
    public final void applyTrafficPolicy() {
        HotspotRateLimiter policy;
        if (isTrafficPolicyEnabled()) {
            policy = authListener;
        } else {
            policy = null;
        }
        apController.setRateLimiter(policy);
        socksProxy.setHandler(policy);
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
        // The disconnect listener runs on the main looper: it forgets the channel, then either
        // keeps resume data for an automatic pause or flushes and resets everything with a visible
        // error.
        WifiP2pManager.Channel channel = manager.initialize(context, Looper.getMainLooper(), () -> {
            synchronized (lock) {
                p2pChannel = null;
                boolean resume = isAutoPauseEnabled() && (localHotspotActive || resumePending);
                resetGroupState();
                if (resume) {
                    resumePending = true;
                    resumeChannel = localHotspotActive ? normalizeChannel(localHotspotChannel) : normalizeChannel(resumeChannel);
                    resumeName = TextUtils.isEmpty(localHotspotName) ? getDefaultSsid() : localHotspotName;
                    localHotspotActive = false;
                    localHotspotChannel = 0;
                    localHotspotName = null;
                    lastError = null;
                } else {
                    flushNow();
                    resetState();
                    lastError = "Wi-Fi Direct \u901a\u9053\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5";
                }
            }
            apController.stop();
            socksProxy.stop();
            MobileHotspotForegroundService.startSync(context);
            requestGroupClients();
            publishStatus();
        });
        synchronized (lock) {
            // Another thread may have stored a channel meanwhile; the first one wins.
            if (p2pChannel == null) {
                p2pChannel = channel;
            }
            if (p2pChannel == null) {
                ready = false;
            }
        }
        return ready;
    }

    /**
     * From API 23 the active network's capabilities decide; older devices map only Wi-Fi and
     * mobile network types.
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

    /**
     * The flag is checked and set under lock, the registration itself runs outside it.
     */
    public final void registerP2pReceiver() {
        synchronized (lock) {
            if (receiverRegistered) return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // From API 33 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, filter);
        }
        synchronized (lock) {
            receiverRegistered = true;
        }
    }

    public final boolean matchesCredentials(String ssid, String prefix, String alias) {
        if (!TextUtils.isEmpty(prefix) && ssid.startsWith(prefix)) return true;
        if (TextUtils.isEmpty(alias)) return false;
        String lower = alias.toLowerCase(Locale.US);
        return isHotspotInterface(lower);
    }

    /**
     * Called under lock. byteCounts is cleared here, so callers flush it first, as
     * stopHotspotInternal does through cancelPendingWork and the channel-disconnect path does
     * directly.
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
        cancelCheck();
        cancelPolling();
    }

    /**
     * Takes the IP-less client whose name matches the name detected for key; otherwise takes the
     * first client once there are at least maxClients of them. buildClientList passes the number
     * of addresses still to place, so 2 clients with 2 addresses left gives the first client,
     * while 1 client with 3 left gives null.
     */
    public final ClientEntry2 findDevice(String key, List<ClientEntry2> entries, int maxClients) {
        if (entries.isEmpty()) return null;
        String normalized = resolveName(getDetectedName(key));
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
        if (entries.size() >= Math.max(1, maxClients)) {
            return entries.remove(0);
        }
        return null;
    }

    /**
     * Each missing default is written on its own, so existing values are never replaced.
     */
    public final void ensureDefaultPrefs() {
        if (TextUtils.isEmpty(prefs.getString("mobile_hotspot_name", null))) {
            prefs.edit().putString("mobile_hotspot_name", getDefaultSsid()).apply();
        }
        if (TextUtils.isEmpty(prefs.getString("mobile_hotspot_password", null))) {
            prefs.edit().putString("mobile_hotspot_password", getDefaultPassphrase()).apply();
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
            prefs.edit().putInt("mobile_hotspot_proxy_port", 8282).apply();
        }
        if (!prefs.contains("mobile_hotspot_socks_port")) {
            prefs.edit().putInt("mobile_hotspot_socks_port", 1080).apply();
        }
    }

    public void migrateDefaultSsid() {
        ensureDefaultPrefs();
        if (prefs.getBoolean("mobile_hotspot_default_ssid_randomized", false)) {
            return;
        }
        // The stored name is normalized before the comparison, so a name saved without the prefix
        // still compares correctly.
        String name = buildDirectSsid(prefs.getString("mobile_hotspot_name", getDefaultSsid()));
        SharedPreferences.Editor editor = prefs.edit();
        // Only replace a name that is still empty or the stock default.
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, getDefaultSsid())) {
            editor.putString("mobile_hotspot_name", generateRandomSuffix());
        }
        // The flag is set even when a custom name is kept, so this runs only once.
        editor.putBoolean("mobile_hotspot_default_ssid_randomized", true).apply();
    }

    public final boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm.getActiveNetwork() != null;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Examples: "p2p-wlan0-0" and "p2p0" share the p2p kind; "wlan1" and "swlan0" differ in kind
     * but both count as hotspot-like; "rndis0" and "wlan0" do not match.
     */
    public final boolean matchesSession(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) return false;
        a = a.trim().toLowerCase(Locale.US);
        b = b.trim().toLowerCase(Locale.US);
        if (TextUtils.equals(a, b)) return true;
        if (a.contains(b) || b.contains(a)) return true;

        String type1 = interfaceKind(a);
        String type2 = interfaceKind(b);
        if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(type2)) {
            if (TextUtils.equals(type1, type2)) return true;
            if (isHotspotInterfacePrefix(type1) && isHotspotInterfacePrefix(type2)) return true;
        }
        return false;
    }

    /**
     * A detected name saved earlier wins; otherwise the normalized fallback is stored for this key
     * and returned.
     */
    public final String resolveAlias(String key, String fallback) {
        String existing = getDetectedName(key);
        if (!TextUtils.isEmpty(existing)) return existing;
        String normalized = resolveName(fallback);
        if (TextUtils.isEmpty(normalized)) return "";
        storeResolvedName(key, normalized);
        return normalized;
    }

    /**
     * Sends a plain GET through the HTTP proxy with credentials when authentication is active and
     * returns the proxy's status line.
     */
    public final String probeHttpProxy(List hosts, int port, HotspotAuthenticationStore.StoreSnapshot credentials) throws IOException {
        try (Socket socket = openProbeSocket(hosts, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET http://www.qq.com/ HTTP/1.1\r\nHost: www.qq.com\r\nUser-Agent: PXWiFi-Diag/1.0\r\n"
                    + buildProxyAuthHeader(credentials) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readStatusLine(socket.getInputStream());
        }
    }

    /**
     * Asks the HTTP proxy for a CONNECT tunnel to port 443 and returns the status line;
     * isHttpStatusOk requires 200.
     */
    public final String probeConnectTunnel(List hosts, int port, HotspotAuthenticationStore.StoreSnapshot credentials) throws IOException {
        try (Socket socket = openProbeSocket(hosts, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT www.qq.com:443 HTTP/1.1\r\nHost: www.qq.com:443\r\nUser-Agent: PXWiFi-Diag/1.0\r\n"
                    + buildProxyAuthHeader(credentials) + "Proxy-Connection: Keep-Alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readStatusLine(socket.getInputStream());
        }
    }

    /**
     * True for a non-empty status text without the fixed "no fingerprint reuse" marker.
     */
    public final boolean hasFingerprintReuseRecord(String summary) {
        return !TextUtils.isEmpty(summary) && !summary.contains("\u6682\u65e0 HTTP \u6307\u7eb9\u590d\u7528\u8bb0\u5f55");
    }

    public final boolean matchesGateway(String gateway, String input) {
        if (TextUtils.isEmpty(gateway)) return false;
        if (TextUtils.isEmpty(input)) return false;
        String formatted = subnetPrefix(gateway);
        return input.equals(formatted);
    }

    /**
     * True when the neighbour table of the hotspot interface has a live client in the gateway's
     * subnet.
     */
    public final boolean isTunnelReachable(String gateway, String mac) {
        String gw = gateway;
        String name = mac;
        String path;
        synchronized (lock) {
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
     * Recently seen group clients answer without reading the neighbour table.
     */
    public final boolean isGatewayReachable() {
        String gateway;
        String remoteMac;
        synchronized (lock) {
            for (ClientEntry2 entry : clients.values()) {
                if (isClientRecent(entry)) return true;
            }
            gateway = TextUtils.isEmpty(gatewayAddress) ? "192.168.49.1" : gatewayAddress;
            remoteMac = subnetPrefix(gateway);
        }
        return isTunnelReachable(gateway, remoteMac);
    }

    /**
     * Null until the address came from a real interface.
     */
    public final String getActiveGatewayAddress() {
        synchronized (lock) {
            if (!addressResolved || TextUtils.isEmpty(gatewayAddress)) return null;
            return gatewayAddress;
        }
    }

    public void requestAutoStart() {
        attemptAutoStart(true);
    }

    /**
     * Posted by scheduleAutoStartRetry; hops to the main thread and starts when a network is up,
     * auto-start is allowed and the permissions are ready.
     */
    public final void checkAutoStart() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::checkAutoStart);
            return;
        }
        synchronized (lock) {
            if (!autoStartPending || restartPending || startPending || starting) return;
        }
        if (hasActiveNetwork() && isAutoStartAllowed() && HotspotStates.readState(context).isReady()) {
            startHotspot();
        }
    }

    // Falls back to the last known mode when the requested one is not 1 or 2.
    public final int resolveUpstreamMode(int mode) {
        // Example: a requested 0 with a last known upstream of 2 gives 2; when both are 0, 0 means
        // any active network.
        if (mode != 1 && mode != 2) {
            mode = upstreamType;
            if (mode != 1 && mode != 2) {
                mode = 0;
            }
        }
        return mode;
    }

    /**
     * Starts a pending auto-start once the wanted upstream is ready; otherwise retries every 3 s
     * while still pending.
     */
    public final void attemptAutoStart(boolean scheduleRetry) {
        if (RuntimeProtection.isBlocked()) return;
        int mode;
        synchronized (lock) {
            if (!autoStartPending || restartPending || startPending || starting) return;
            mode = resolveUpstreamMode(pendingUpstreamType);
        }
        if (isUpstreamReady(mode)) {
            boolean ready = HotspotStates.readState(context).isReady();
            // Without the needed permissions the pending start is dropped instead of retried.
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
                if (autoStartPending && !restartPending && !startPending && !starting) {
                    scheduleAutoStartRetry();
                }
            }
        }
    }

    /**
     * Trims, skips blanks and keeps the list free of duplicates.
     */
    public final void addIfNotBlank(ArrayList<String> list, String value) {
        String trimmed = TextUtils.isEmpty(value) ? "" : value.trim();
        if (!TextUtils.isEmpty(trimmed) && !list.contains(trimmed)) {
            list.add(trimmed);
        }
    }

    public final boolean isKnownDevice2(String key) {
        String remoteAddress = key == null ? "" : key.trim();
        if (hasActiveSession(remoteAddress)) return true;
        if (TextUtils.isEmpty(remoteAddress) || "--".equals(remoteAddress)) return false;
        for (DeviceInfo deviceInfo : deviceInfos.values()) {
            if (deviceInfo == null) continue;
            if (TextUtils.equals(deviceInfo.ip, remoteAddress)) return true;
        }
        // The last check is a reverse DNS lookup, which can block.
        String hostname = lookupDnsName(remoteAddress);
        return !TextUtils.isEmpty(hostname);
    }

    public final void addDeviceEntry(String key) {
        if (TextUtils.isEmpty(key)) return;
        synchronized (lock) {
            forgetClient(key);
        }
    }

    /**
     * Despite the name, marks as seen now every group client whose vendor field holds this
     * address.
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
     * Starts a stop, or with restart set a restart. A plain stop also ends the quota session.
     */
    public final void stopHotspot(boolean restart, String target) {
        mainHandler.removeCallbacks(groupInfoTask);
        onStopRequested(restart);
        if (!restart) {
            HotspotQuotaManager.getInstance(context).stopSession("HOTSPOT_STOP_REQUESTED");
        }
        boolean releaseReservation;
        int session;
        WifiP2pManager.Channel channel;
        WifiManager.LocalOnlyHotspotReservation currentReservation;
        synchronized (lock) {
            clearPendingStart();
            // The new session id invalidates callbacks of the running session and keys the
            // teardown below; a start issued meanwhile cancels it.
            session = sessionId + 1;
            sessionId = session;
            starting = false;
            if (restart) {
                restartPending = true;
                restartTarget = formatRestartTarget(target, channelIndex = channelFor(target));
                errorMessage = null;
            } else {
                clearRestartState();
            }
            channel = p2pChannel;
            currentReservation = reservation;
            HotspotConfig config = pendingConfig;
            // A reservation or a hidden start in progress goes through discardReservation.
            releaseReservation = currentReservation != null || (config != null && config.hidden);
            reservation = null;
        }
        if (releaseReservation) {
            discardReservation(currentReservation, session);
            return;
        }
        // P2P groups are torn down on the main thread, unless a newer stop has superseded this one.
        if (p2pManager != null && channel != null) {
            mainHandler.post(() -> {
                if (!isCurrentSession(session)) {
                    return;
                }
                try {
                    // P2pRetryListener ends the stop on either outcome of removeGroup.
                    p2pManager.removeGroup(channel, new P2pRetryListener(this, session));
                } catch (Throwable error) {
                    stopIfCurrent(session);
                }
            });
            return;
        }
        stopIfCurrent(session);
    }

    /**
     * Asks for group info at most once per 1.5 s while the hotspot is up.
     */
    public final void refreshState() {
        boolean shouldRefresh = false;
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            if (startPending && !starting && now - lastEventTime >= 1500L) {
                shouldRefresh = true;
            }
            if (shouldRefresh) {
                lastEventTime = now;
            }
        }
        if (shouldRefresh) {
            mainHandler.post(this::requestGroupClients);
        }
    }

    /**
     * The servers may be running on other ports than the stored ones; the real ports are saved and
     * set back on the servers.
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
            apController.setPort(proxyPort);
        }
        if (socksPort > 0) {
            socksProxy.setPort(socksPort);
        }
    }

    public final void applyStoredPorts() {
        PortPair ports = getSessionInfo();
        apController.setPort(ports.proxyPort);
        socksProxy.setPort(ports.socksPort);
    }

    /**
     * Runs a full SOCKS5 CONNECT through the server, with authentication when active.
     */
    public final String testSocksConnect(List addresses, int port, HotspotAuthenticationStore.StoreSnapshot settings)
            throws IOException {
        try (Socket socket = openProbeSocket(addresses, port)) {
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            performSocks5Handshake(outputStream, inputStream, settings);
            byte[] host = "www.qq.com".getBytes(StandardCharsets.ISO_8859_1);
            // SOCKS5 CONNECT request to a domain name on port 443
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(5);
            request.write(1);
            request.write(0);
            request.write(3);
            request.write(host.length);
            request.write(host);
            // Port 443 in network byte order: 1 * 256 + 187.
            request.write(1);
            request.write(187);
            outputStream.write(request.toByteArray());
            outputStream.flush();
            SocksReply reply = readSocksReply(inputStream);
            if (reply.reply != 0) {
                throw new IOException("SOCKS5 CONNECT \u5931\u8d25\uff0creply=" + reply.reply);
            }
        }
        return "SOCKS5 CONNECT \u6b63\u5e38";
    }

    /**
     * Indexes group clients by device address and by interface MAC; a later client with the same
     * value replaces an earlier one.
     */
    public final LinkedHashMap<String, ClientEntry2> indexDevicesByAddress(List<ClientEntry2> devices) {
        LinkedHashMap<String, ClientEntry2> map = new LinkedHashMap<>();
        for (ClientEntry2 device : devices) {
            if (device == null) {
                continue;
            }
            if (!TextUtils.isEmpty(device.ip)) {
                map.put(device.ip, device);
            }
            if (!TextUtils.isEmpty(device.hostname)) {
                map.put(device.hostname, device);
            }
        }
        return map;
    }

    /**
     * Each firing while still starting re-runs createGroup, up to 8 times; after that the start is
     * abandoned and everything started so far is stopped.
     */
    public final void onStartTimeout() {
        boolean retry;
        synchronized (lock) {
            retry = starting && retryCount < 8;
            if (retry) {
                retryCount++;
            }
        }
        if (retry) {
            startP2pGroup();
            return;
        }
        synchronized (lock) {
            if (starting) {
                starting = false;
                errorMessage = "\u79fb\u52a8\u70ed\u70b9\u542f\u52a8\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5";
                startPending = false;
                groupRequested = false;
                pendingConfig = null;
            }
        }
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        unregisterP2pReceiver();
        publishStatus();
    }

    /**
     * Order matters: "swlan0" is classified before the "wl" test, "softap0" gives "softap", "ap0"
     * gives "ap", "rndis0" gives "rndis", and "eth0" gives "".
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

    /**
     * The flag is cleared first; an IllegalArgumentException from a receiver that is not
     * registered is ignored.
     */
    public final void unregisterP2pReceiver() {
        synchronized (lock) {
            if (!receiverRegistered) {
                return;
            }
            receiverRegistered = false;
        }
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    public final void putNeighbor(Map<String, NeighborEntry> map, NeighborEntry entry) {
        String key = entry.clientId + "|" + entry.address;
        NeighborEntry existing = map.get(key);
        // A reachable entry is not replaced by an unreachable one
        if (existing != null && (existing.connected || !entry.connected)) {
            return;
        }
        map.put(key, entry);
    }

    public final String testSocksUdp(List addresses, int port, HotspotAuthenticationStore.StoreSnapshot settings)
            throws IOException {
        try (Socket socket = openProbeSocket(addresses, port)) {
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            performSocks5Handshake(outputStream, inputStream, settings);
            // SOCKS5 UDP ASSOCIATE with an empty IPv4 address and port
            outputStream.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            outputStream.flush();
            // On success the report includes the UDP relay address and port the server returned.
            SocksReply reply = readSocksReply(inputStream);
            if (reply.reply != 0) {
                throw new IOException("SOCKS5 UDP \u5931\u8d25\uff0creply=" + reply.reply);
            }
            return "SOCKS5 UDP Relay \u6b63\u5e38\uff08" + reply.bindAddress + ":" + reply.bindPort + "\uff09";
        }
    }

    /**
     * Keeps the current gateway when it is still on the interface and is not the fallback;
     * otherwise picks the best address on that interface, or "" when none scores high enough.
     */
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
            currentAddress = gatewayAddress;
            currentInterface = defaultNetwork;
        }
        if (!TextUtils.isEmpty(currentAddress) && !TextUtils.equals(FALLBACK_SHARE_IP, currentAddress)
                && addressOnInterface(currentAddress, canonicalName)) {
            return currentAddress;
        }
        return findInterfaceAddress(canonicalName, null, false).address;
    }

    /**
     * The first resolution always publishes; later ones publish only on change. The servers are
     * rebound only while the hotspot is up.
     */
    public final void updateShareAddress(String interfaceName) {
        String address = resolveShareAddress(interfaceName);
        if (!TextUtils.isEmpty(address)) {
            boolean notify;
            boolean rebind;
            synchronized (lock) {
                boolean unchanged = TextUtils.equals(gatewayAddress, address);
                notify = true;
                boolean changed;
                if (!unchanged) {
                    gatewayAddress = address;
                    rebind = startPending;
                    changed = true;
                } else {
                    rebind = false;
                    changed = false;
                }
                if (!shareAddressKnown) {
                    shareAddressKnown = true;
                } else {
                    notify = changed;
                }
            }
            if (rebind) {
                rebindToGateway(address);
            }
            if (notify) {
                publishStatus();
            }
        }
    }

    public final String upstreamDisplayName(String name, int networkType) {
        if (!TextUtils.isEmpty(name) && !name.startsWith(PLACEHOLDER_NETWORK_PREFIX)) {
            return name;
        }
        return networkTypeName(networkType);
    }

    /**
     * Equal ports are refused with a log line and null.
     */
    public PortConfig applyProxyPorts(int proxyPort, int socksPort) {
        int normalizedProxyPort = normalizePort(proxyPort, DEFAULT_PROXY_PORT);
        int normalizedSocksPort = normalizePort(socksPort, DEFAULT_SOCKS_PORT);
        if (normalizedProxyPort != normalizedSocksPort) {
            PortPair current = getSessionInfo();
            // Unchanged ports only report what the servers use now.
            if (current.proxyPort == normalizedProxyPort && current.socksPort == normalizedSocksPort) {
                HotspotStatus2 status = getSnapshot();
                return new PortConfig(status.channel <= 0 ? current.proxyPort : status.channel,
                        status.maxClients <= 0 ? current.socksPort : status.maxClients,
                        apController.isRunning() || socksProxy.isRunning(), false, false);
            }
            // Preferences are written before the servers get the new ports, so getSessionInfo()
            // reflects them from here on.
            prefs.edit().putInt(KEY_PROXY_PORT, normalizedProxyPort).putInt(KEY_SOCKS_PORT, normalizedSocksPort).apply();
            apController.setPort(normalizedProxyPort);
            socksProxy.setPort(normalizedSocksPort);
            if (apController.isRunning() || socksProxy.isRunning()) {
                rebindToGateway(getActiveGatewayAddress());
            }
            restartDiscovery();
            publishStatus();
            PortPair updated = getSessionInfo();
            HotspotStatus2 status = getSnapshot();
            boolean running = apController.isRunning() || socksProxy.isRunning();
            int actualProxyPort = status.channel <= 0 ? updated.proxyPort : status.channel;
            int actualSocksPort = status.maxClients <= 0 ? updated.socksPort : status.maxClients;
            // The last flag but one is true when a server ended on another port than requested,
            // for example when the requested one was busy.
            return new PortConfig(actualProxyPort, actualSocksPort, running,
                    actualProxyPort != normalizedProxyPort || actualSocksPort != normalizedSocksPort, true);
        }
        AppLog.log("\u4ee3\u7406\u7aef\u53e3\u548c SOCKS5 \u7aef\u53e3\u4e0d\u80fd\u76f8\u540c");
        return null;
    }

    /**
     * Only strings that look like a MAC are added, upper-cased.
     */
    public final void addMac(Set<String> set, String address) {
        String mac = normalizeUpper(address);
        if (isValidMac(mac)) {
            set.add(mac);
        }
    }

    public final LinkedHashMap<String, ClientEntry2> buildDeviceMap(Collection<WifiP2pDevice> collection) {
        LinkedHashMap<String, ClientEntry2> map = new LinkedHashMap<>();
        if (collection != null) {
            long now = SystemClock.elapsedRealtime();
            // The collection is copied before iterating.
            ArrayList<WifiP2pDevice> devices = new ArrayList<>(collection);
            for (WifiP2pDevice device : devices) {
                if (device != null) {
                    try {
                        String deviceAddress = normalizeUpper(device.deviceAddress);
                        String interfaceAddress = normalizeUpper(getDeviceInterfaceMac(device));
                        String key;
                        // The device address is the key; the interface MAC is used when the device
                        // address is empty.
                        if (!TextUtils.isEmpty(deviceAddress)) {
                            key = deviceAddress;
                        } else {
                            key = interfaceAddress;
                        }
                        if (!TextUtils.isEmpty(key)) {
                            String detail = getDeviceIpAddress(device);
                            String displayName = resolveDisplayName(null, detail,
                                    !TextUtils.isEmpty(interfaceAddress) ? interfaceAddress : deviceAddress);
                            String deviceName = truncateName(device.deviceName);
                            // The peer's own device name, cut to 20 characters, replaces an
                            // unknown label.
                            if (isUnknownDeviceName(displayName) && !TextUtils.isEmpty(deviceName)) {
                                displayName = deviceName;
                            }
                            map.put(key, new ClientEntry2(key, displayName, deviceAddress, interfaceAddress, detail, now));
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        return map;
    }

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
     * Rebuilds a "label：value | ..." text from three known labels in fixed order; an absent label
     * is skipped.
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
     * to resolveUpstreamMode(0).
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
                return resolveUpstreamMode(0);
            }
        }
        return networkType;
    }

    public final void addDeviceMacs(Set<String> set, ClientEntry2 device) {
        if (device == null) {
            return;
        }
        addMac(set, device.ip);
        addMac(set, device.hostname);
    }

    /**
     * Fields are split at '|' and matched by label plus the full-width colon.
     */
    public final String extractField(String info, String label) {
        String prefix = label + "\uff1a";
        String[] parts = info.split("\\|");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length()).trim();
                return TextUtils.isEmpty(value) ? UNKNOWN_TEXT : value;
            }
        }
        return "";
    }

    /**
     * Follows the cause chain, since the permission error may be wrapped.
     */
    public final boolean isArpPermissionDenied(Throwable error) {
        for (; error != null; error = error.getCause()) {
            String message = error.getMessage();
            if (!TextUtils.isEmpty(message)) {
                String lower = message.toLowerCase(Locale.US);
                if (lower.contains("/proc/net/arp") && (lower.contains("permission denied") || lower.contains("eacces"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String normalizeUpper(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim().toUpperCase(Locale.US);
    }

    /**
     * Only a completed association (SupplicantState.COMPLETED) on a valid channel frequency
     * counts; otherwise 0 lets the framework choose.
     */
    public final int currentWifiFrequency() {
        if (P2pCompat.isAndroid10OrLater()) {
            WifiManager wifiManager = this.wifiManager;
            if (wifiManager != null) {
                try {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        int frequency = connectionInfo.getFrequency();
                        if (isValidWifiFrequency(frequency)) {
                            return frequency;
                        }
                    }
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
        return 0;
    }

    public void addStatusListener(Listener listener) {
        listeners.add(listener);
        listener.onReady(getSnapshot());
    }

    /**
     * Accepts an InetAddress or text, as returned by the reflected getter or field; anything else
     * gives "".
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
     * Counts distinct device addresses with a session for this account; it is exceeded only when
     * that count is above the limit.
     */
    public final boolean exceedsDeviceLimit(HotspotAuthenticationStore.UserRecord account) {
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
        for (ClientEntry session : (Collection<ClientEntry>) clientEntries.values()) {
            if (session != null && TextUtils.equals(session.user, trimmed) && !TextUtils.isEmpty(session.deviceAddress)) {
                clients.add(session.deviceAddress);
            }
        }
        return clients.size() > account.getDeviceLimit();
    }

    /**
     * Reads the neighbour table on every call, then looks up the MAC for the address.
     */
    public final String lookupArpValue(String address) {
        if (!TextUtils.isEmpty(address) && !"--".equals(address)) {
            refreshArpCache();
            TimedEntry entry = (TimedEntry) recentMacs.get(address.trim());
            if (entry == null) {
                return "";
            }
            return entry.value;
        }
        return "";
    }

    public final void addTraffic(Map<String, TrafficCounter> map, String key, long download, long upload) {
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

    public final void stopSharing(String error) {
        mainHandler.removeCallbacks(startTimeoutRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(startTimeoutRunnable);
        WifiManager.LocalOnlyHotspotReservation oldReservation;
        boolean active;
        synchronized (lock) {
            oldReservation = reservation;
            // A pending upstream switch takes over the new upstream; otherwise the upstream is
            // cleared and the error kept.
            if (upstreamSwitchPending) {
                clearPendingStart();
                upstreamActive = true;
                upstreamType = resolveUpstreamMode(pendingUpstreamType);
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
        closeReservation(oldReservation);
        onUpstreamStateChanged(active);
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        apController.setUpstream(null);
        socksProxy.setUpstream(null);
        unregisterP2pReceiver();
        publishStatus();
    }

    /**
     * getAuthStore loads the account snapshot on first use.
     */
    public boolean isAuthorized() {
        return getAuthStore().isActive();
    }

    /**
     * Name order: stored alias for the MAC, a name resolved from detail, from the vendor field or
     * from the current alias, then the current alias if known, and finally a fixed unknown label.
     * resolveAlias saves any name it derives for the MAC.
     */
    public final String resolveDisplayName(ClientEntry2 device, String detail, String mac) {
        if (TextUtils.isEmpty(mac)) {
            mac = primaryMac(device);
        }
        String customAlias = getStoredName(mac);
        if (!TextUtils.isEmpty(customAlias)) {
            return customAlias;
        }
        String trimmedDetail = TextUtils.isEmpty(detail) ? "" : detail.trim();
        String alias;
        synchronized (lock) {
            alias = resolveAlias(mac, resolveName(trimmedDetail));
            if (TextUtils.isEmpty(alias)) {
                if (device != null) {
                    String detailAlias = resolveAlias(mac, resolveName(device.vendor));
                    if (!TextUtils.isEmpty(detailAlias)) {
                        return detailAlias;
                    }
                    String nameAlias = resolveAlias(mac, device.alias);
                    if (!TextUtils.isEmpty(nameAlias)) {
                        return nameAlias;
                    }
                    if (!isUnknownDeviceName(device.alias)) {
                        return device.alias;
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
        if (builder.length() > 0) {
            builder.append(" | ");
        }
        builder.append(label);
        builder.append("\uff1a");
        builder.append(value);
    }

    /**
     * Lookup order: knownClients by key, then by primary identity, by device address and by
     * interface MAC in the index of earlier clients.
     */
    public final ClientEntry2 findExisting(ClientEntry2 device, Map<String, ClientEntry2> byAddress) {
        ClientEntry2 known = (ClientEntry2) knownClients.get(device.macAddress);
        if (known != null) {
            return known;
        }
        String mac = primaryMac(device);
        if (!TextUtils.isEmpty(mac)) {
            ClientEntry2 match = byAddress.get(mac);
            if (match != null) {
                return match;
            }
        }
        if (!TextUtils.isEmpty(device.ip)) {
            ClientEntry2 match = byAddress.get(device.ip);
            if (match != null) {
                return match;
            }
        }
        if (!TextUtils.isEmpty(device.hostname)) {
            return byAddress.get(device.hostname);
        }
        return null;
    }

    public boolean isAutoStartOnVpn() {
        return prefs.getBoolean(KEY_AUTO_START_ON_VPN, false);
    }

    public final int normalizePort(int port, int defaultPort) {
        return HotspotNativeCore.normalizePort(port, defaultPort);
    }

    /**
     * The last matching entry wins; without one a reverse DNS lookup, which can block, is tried.
     */
    public final String lookupHostname(String ip) {
        boolean empty = TextUtils.isEmpty(ip);
        String hostname = "";
        if (!empty && !"--".equals(ip)) {
            String trimmed = ip.trim();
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

    /**
     * Adds the addresses of recent proxy clients to list without duplicates.
     */
    public final void collectExtraAddresses(ArrayList list) {
        pruneStalePeers();
        for (TimedEntry entry : (Collection<TimedEntry>) extraAddresses.values()) {
            if (entry == null) {
                continue;
            }
            addIfNotBlank(list, entry.ipAddress);
        }
    }

    /**
     * Keeps the summary and logs it on every running server before building the result.
     */
    public final SelfCheckResult finishSelfCheck(boolean httpOk, String httpResult, boolean httpsOk, String httpsResult,
            boolean socksOk, String socksResult, boolean udpOk, String udpResult, String summary) {
        synchronized (lock) {
            lastSelfCheckSummary = summary;
        }
        if (apController.isRunning()) {
            apController.log("\u5171\u4eab\u81ea\u68c0\u5b8c\u6210\uff1a" + summary);
        }
        if (socksProxy.isRunning()) {
            socksProxy.log("\u5171\u4eab\u81ea\u68c0\u5b8c\u6210\uff1a" + summary);
        }
        return new SelfCheckResult(httpOk, httpResult, httpsOk, httpsResult, socksOk, socksResult, udpOk, udpResult,
                summary);
    }

    public final boolean hasDefaultTransport() {
        // 0 is NetworkCapabilities.TRANSPORT_CELLULAR.
        return hasActiveTransport(0);
    }

    // Returns the account only when the device is bound to exactly one user.
    public final HotspotAuthenticationStore.UserRecord findAuthAccount(String deviceKey) {
        if (!TextUtils.isEmpty(deviceKey) && authStore != null) {
            ArrayList list = new ArrayList<>();
            for (ClientEntry binding : (Collection<ClientEntry>) clientEntries.values()) {
                if (binding != null && !TextUtils.isEmpty(binding.user)
                        && TextUtils.equals(binding.deviceAddress, deviceKey) && !list.contains(binding.user)) {
                    list.add(binding.user);
                }
            }
            if (list.size() != 1) {
                return null;
            }
            return authStore.findUser((String) list.get(0));
        }
        return null;
    }

    /**
     * Lists the distinct accounts signed in from this address, joined with an ideographic comma;
     * none gives a fixed "not signed in" text.
     */
    public final String getAuthUsers(String deviceKey) {
        if (TextUtils.isEmpty(deviceKey)) {
            return "\u672a\u8ba4\u8bc1";
        }
        ArrayList list = new ArrayList<>();
        for (ClientEntry binding : (Collection<ClientEntry>) clientEntries.values()) {
            if (binding != null && !TextUtils.isEmpty(binding.user) && TextUtils.equals(binding.deviceAddress, deviceKey)
                    && !list.contains(binding.user)) {
                list.add(binding.user);
            }
        }
        if (list.isEmpty()) {
            return "\u672a\u8ba4\u8bc1";
        }
        return TextUtils.join("\u3001", list);
    }

    /**
     * The counts are swapped out under lock and written to the store outside it.
     */
    public final void flushPendingUsage() {
        LinkedHashMap map;
        synchronized (lock) {
            flushScheduled = false;
            if (byteCounts.isEmpty()) {
                return;
            }
            map = new LinkedHashMap<>(byteCounts);
            byteCounts.clear();
        }
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Entries with an empty key are dropped, since byteCounts is already cleared.
            // Negative totals are written as 0.
            if (entry != null && !TextUtils.isEmpty((CharSequence) entry.getKey())) {
                HotspotAuthenticationStore.addTraffic(context, (String) entry.getKey(),
                        Math.max(0L, ((Long) entry.getValue()).longValue()));
            }
        }
    }

    /**
     * Only these states count as live; STALE is left out.
     */
    public final boolean isNeighborValid(String address) {
        String state = normalizeUpper(address);
        return "REACHABLE".equals(state) || "DELAY".equals(state) || "PROBE".equals(state)
                || "PERMANENT".equals(state);
    }

    public final void resetLastEventTime() {
        synchronized (lock) {
            lastEventTime = 0L;
        }
    }

    /**
     * The proxy's fingerprint lookup calls this under lock; null means no single account is bound
     * to the address.
     */
    public final String getAuthUsername(String deviceKey) {
        HotspotAuthenticationStore.UserRecord account = findAuthAccount(deviceKey == null ? "" : deviceKey.trim());
        if (account != null && !TextUtils.isEmpty(account.username)) {
            return account.username.trim();
        }
        return null;
    }

    public final String getDefaultPassphrase() {
        // Long.toHexString gives up to 16 hex digits; buildWpaPassphrase pads a short result past
        // 8 characters.
        return buildWpaPassphrase(Long.toHexString(random.nextLong()));
    }

    public final void flushNow() {
        mainHandler.removeCallbacks(trafficFlushTask);
        flushPendingUsage();
    }

    public final boolean isCurrentSession(int session) {
        return session == getSessionId();
    }

    /**
     * An empty message gets a fixed default; listeners receive it through onCredentialsChanged on
     * the main thread.
     */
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
        if (TextUtils.isEmpty(text)) {
            text = "IOS\u4e0d\u652f\u6301\u5907\u4efd\u7528\u6237\u6570\u636e";
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            String finalHeading = heading;
            String finalText = text;
            mainHandler.post(() -> notifyCredentialsChanged(finalHeading, finalText));
            return;
        }
        notifyCredentialsChanged(heading, text);
    }

    // Prefers a MAC-based key and falls back to the IP address.
    public final String buildDeviceKey(ClientEntry2 record, String ip, String mac) {
        String recordMac = normalizeKey(record == null ? "" : record.displayName());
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
        if (!TextUtils.isEmpty(trimmedIp) && !"--".equals(trimmedIp)) {
            return "ip:" + trimmedIp;
        }
        return "";
    }

    /**
     * Yields "DIRECT-PXWiFi".
     */
    public final String getDefaultSsid() {
        return buildDirectSsid("PXWiFi");
    }

    /**
     * Moves traffic counted under an IP to the device key once the key is known.
     */
    public final void mergePendingTraffic(String ip, String deviceKey) {
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(deviceKey)) {
            TrafficCounter counter = (TrafficCounter) trafficByIp.remove(ip);
            if (counter != null) {
                addTraffic(trafficByClient, deviceKey, counter.downloadBytes, counter.uploadBytes);
            }
        }
    }

    /**
     * True only while the start is running, wanted, not stopping and neither session nor attempt
     * has moved on.
     */
    public final boolean isCurrentAttempt(int session, int attempt) {
        boolean current;
        synchronized (lock) {
            current = !RuntimeProtection.isBlocked() && starting && !stopping && running && session == sessionId
                    && attempt == attemptId;
        }
        return current;
    }

    /**
     * The snapshot is taken on the calling thread under lock, then delivered on the main thread.
     */
    public final void publishStatus() {
        HotspotStatus2 status = getSnapshot();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> publishStatus(status));
            return;
        }
        publishStatus(status);
    }

    /**
     * The refresh task: stop, then start again after 700 ms.
     */
    public void applyPendingConfig() {
        disableHotspot();
        mainHandler.postDelayed(this::startHotspot, 700L);
    }

    /**
     * Example: "AA:BB:CC:DD:EE:FF" gives "mobile_hotspot_device_alias_aabbccddeeff".
     */
    public final String aliasPrefKey(String mac) {
        String normalized = normalizeKey(mac);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        return "mobile_hotspot_device_alias_" + normalized.replace(":", "");
    }

    /**
     * The prefix is the same fixed label resolveDisplayName returns for an unknown device.
     */
    public final boolean isUnknownDeviceName(String name) {
        return TextUtils.isEmpty(name) || name.startsWith("\u672a\u8bc6\u522b\u8bbe\u5907");
    }

    public void refreshHotspotInfo() {
        updateHotspotInfo();
    }

    /**
     * Like rebindToGateway but keeps the servers' current ports and accepts a null address.
     */
    public final void rebindProxies(String address) {
        if (RuntimeProtection.isBlocked()) {
            return;
        }
        apController.stop();
        socksProxy.stop();
        connectionMonitor.stop();
        apController.setBindAddress(address);
        socksProxy.setBindAddress(address);
        try {
            apController.start();
            apController.log("\u5171\u4eab\u7aef\u53e3\u5df2\u66f4\u65b0\uff0c\u4ee3\u7406\u5f53\u524d\u76d1\u542c "
                    + apController.getListenAddress());
        } catch (Exception ex) {
            apController.log("\u4ee3\u7406\u7aef\u53e3\u66f4\u65b0\u5931\u8d25\uff1a" + describeError(ex));
        }
        try {
            socksProxy.start();
            socksProxy.log("\u5171\u4eab\u7aef\u53e3\u5df2\u66f4\u65b0\uff0cSOCKS5 \u5f53\u524d\u76d1\u542c "
                    + socksProxy.getListenAddress());
        } catch (Exception ex) {
            socksProxy.log("SOCKS5 \u7aef\u53e3\u66f4\u65b0\u5931\u8d25\uff1a" + describeError(ex));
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

    /**
     * Counts distinct device addresses of this account's sessions.
     */
    public int countDevicesByIp(String username) {
        String trimmed;
        if (username == null) {
            trimmed = "";
        } else {
            trimmed = username.trim();
        }
        if (TextUtils.isEmpty(trimmed)) {
            return 0;
        }
        int size;
        synchronized (lock) {
            HashSet set = new HashSet<>();
            for (ClientEntry binding : (Collection<ClientEntry>) clientEntries.values()) {
                if (binding != null && TextUtils.equals(binding.user, trimmed)
                        && !TextUtils.isEmpty(binding.deviceAddress)) {
                    set.add(binding.deviceAddress);
                }
            }
            size = set.size();
        }
        return size;
    }

    public boolean isHotspotSupported() {
        return HiddenSoftApCompat.isSupported(wifiManager);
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
                    // 5 s connect timeout and 5 s read timeout per address; a failed socket is
                    // closed before the next address.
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
            if (lastError != null) {
                throw lastError;
            }
            AppLog.log("\u5171\u4eab\u81ea\u68c0\u672a\u627e\u5230\u53ef\u7528\u63a2\u6d4b\u5730\u5740");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Probes both proxies over the hotspot gateway. It needs a diagnostic user, a hotspot that is
     * up and at least one server with a port.
     */
    public SelfCheckResult runSelfCheck() {
        if (!isWifiSupported()) {
            return finishSelfCheck(false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e", false,
                    "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e", false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e",
                    false, "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e",
                    "\u5f53\u524d\u8d26\u53f7\u672a\u5f00\u653e\u5171\u4eab\u81ea\u68c0");
        }
        HotspotStatus2 status = getSnapshot();
        if (!status.dhcpEnabled) {
            return finishSelfCheck(false, "\u70ed\u70b9\u672a\u5f00\u542f", false, "\u70ed\u70b9\u672a\u5f00\u542f", false,
                    "\u70ed\u70b9\u672a\u5f00\u542f", false, "\u70ed\u70b9\u672a\u5f00\u542f",
                    "\u70ed\u70b9\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u6267\u884c\u5171\u4eab\u81ea\u68c0");
        }
        // bluetoothEnabled is the HTTP server's running flag and channel its port; autoStart2 and
        // maxClients are the SOCKS5 counterparts.
        boolean httpRunning = status.bluetoothEnabled;
        if (httpRunning && status.channel > 0 || status.autoStart2 && status.maxClients > 0) {
            if (httpRunning && status.channel > 0) {
                apController.log("\u5f00\u59cb\u6267\u884c\u5171\u4eab\u81ea\u68c0\uff0cHTTP \u4ee3\u7406\u76d1\u542c\u7aef\u53e3 "
                        + status.channel);
            }
            if (status.autoStart2 && status.maxClients > 0) {
                socksProxy.log("\u5f00\u59cb\u6267\u884c\u5171\u4eab\u81ea\u68c0\uff0cSOCKS5 \u76d1\u542c\u7aef\u53e3 "
                        + status.maxClients);
            }
            HotspotAuthenticationStore.StoreSnapshot auth = HotspotAuthenticationStore.loadSnapshot(context);
            boolean httpEnabled = status.bluetoothEnabled;
            String httpsResult = "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8";
            boolean udpOk = false;
            String httpResult;
            boolean httpOk;
            if (httpEnabled && status.channel > 0) {
                httpOk = false;
                try {
                    httpResult = probeHttpProxy(buildCandidateList(status.apBand), status.channel, auth);
                    // The GET probe succeeds on any 2xx or 3xx status.
                    httpOk = isSuccessStatus(httpResult);
                    apController.log("HTTP \u81ea\u68c0\u7ed3\u679c\uff1a" + httpResult);
                } catch (Exception ex) {
                    httpResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    apController.log("HTTP \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
            } else {
                httpResult = "\u4ee3\u7406\u670d\u52a1\u672a\u542f\u52a8";
                httpOk = false;
            }
            boolean httpsOk;
            if (status.bluetoothEnabled && status.channel > 0) {
                httpsOk = false;
                try {
                    httpsResult = probeConnectTunnel(buildCandidateList(status.apBand), status.channel, auth);
                    httpsOk = isHttpStatusOk(httpsResult);
                    apController.log("HTTPS CONNECT \u81ea\u68c0\u7ed3\u679c\uff1a" + httpsResult);
                } catch (Exception ex) {
                    httpsResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    apController.log("HTTPS CONNECT \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
            } else {
                httpsOk = false;
            }
            boolean socksOk;
            String udpResult;
            String socksResult;
            // CONNECT and UDP are probed separately, so one failing does not hide the other.
            if (status.autoStart2 && status.maxClients > 0) {
                socksOk = false;
                try {
                    socksResult = testSocksConnect(buildCandidateList(status.apBand), status.maxClients, auth);
                    socksOk = isNormalState(socksResult);
                    socksProxy.log("SOCKS5 CONNECT \u81ea\u68c0\u7ed3\u679c\uff1a" + socksResult);
                } catch (Exception ex) {
                    socksResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    socksProxy.log("SOCKS5 CONNECT \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
                }
                try {
                    udpResult = testSocksUdp(buildCandidateList(status.apBand), status.maxClients, auth);
                    udpOk = isNormalState(udpResult);
                    socksProxy.log("SOCKS5 UDP \u81ea\u68c0\u7ed3\u679c\uff1a" + udpResult);
                } catch (Exception ex) {
                    udpResult = "\u5931\u8d25\uff1a" + describeError(ex);
                    socksProxy.log("SOCKS5 UDP \u81ea\u68c0\u5931\u8d25\uff1a" + describeError(ex));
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

    /**
     * Basic credentials for the active account; flag 2 is Base64.NO_WRAP, which keeps the header
     * on one line.
     */
    public final String buildProxyAuthHeader(HotspotAuthenticationStore.StoreSnapshot snapshot) {
        HotspotAuthenticationStore.UserRecord account = snapshot.findActiveUser();
        if (snapshot.isActive() && account != null) {
            return "Proxy-Authorization: Basic "
                    + Base64.encodeToString((account.username + ":" + account.password)
                            .getBytes(StandardCharsets.ISO_8859_1), 2)
                    + "\r\n";
        }
        return "";
    }

    /**
     * Loads the snapshot on first use and hands out authStore.copy(), not the field itself.
     */
    public HotspotAuthenticationStore.StoreSnapshot getAuthStore() {
        HotspotAuthenticationStore.StoreSnapshot snapshot;
        synchronized (lock) {
            if (authStore == null) {
                authStore = HotspotAuthenticationStore.loadSnapshot(context);
            }
            snapshot = authStore.copy();
        }
        return snapshot;
    }

    public final boolean matchesClient(String first, String second, String third, String session, String flags) {
        // Both isArpEntryComplete(flags) and the credential match are required. With an empty session the
        // match alone is enough.
        if (isArpEntryComplete(flags) && matchesCredentials(first, second, third)) {
            if (TextUtils.isEmpty(session)) {
                return true;
            }
            return matchesSession(session, third);
        }
        return false;
    }

    /**
     * Example: "HTTP/1.1 407 Proxy Authentication Required" gives 407; anything not starting with
     * "HTTP/" gives -1.
     */
    public final int parseHttpStatus(String statusLine) {
        if (!TextUtils.isEmpty(statusLine) && statusLine.startsWith("HTTP/")) {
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

    /**
     * Shows the proxy statuses that have fingerprint-reuse records, or the HTTP status text when
     * neither has one.
     */
    public final String describeProxyStatus() {
        String httpStatus = apController.getStatusText();
        String socksStatus = socksProxy.getStatusText();
        boolean httpUsable = hasFingerprintReuseRecord(httpStatus);
        boolean socksUsable = hasFingerprintReuseRecord(socksStatus);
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

    public final boolean isConnectVpnConnected() {
        HotspotConnectVpnService.ConnectionState state = HotspotConnectVpnService.getStatus(context).state;
        return state != null && state != HotspotConnectVpnService.ConnectionState.DISCONNECTED;
    }

    /**
     * Used for IP octets; a missing or non-numeric part gives 999 so it sorts last.
     */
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

    /**
     * Reason 1 gives an empty text; 2 and other reasons pick one of two fixed texts.
     */
    public final String getHotspotPausedMessage(int port) {
        if (port == 1) {
            return "";
        }
        if (port == 2) {
            return "\u70ed\u70b9\u5df2\u6682\u505c\uff0c\u79fb\u52a8\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u7ee7\u7eed\u3002";
        }
        return "\u70ed\u70b9\u5df2\u6682\u505c\uff0c\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u7ee7\u7eed\u3002";
    }

    /**
     * Builds the connected-device rows in four passes: live neighbours, recent group clients not
     * yet shown, proxy addresses still missing, then the remaining clients without an IP. Traffic,
     * account and quota data are added at the end.
     */
    public List<ClientSession> buildClientList() {
        HotspotStatus2 snapshot = getSnapshot();
        if (!snapshot.dhcpEnabled) {
            return Collections.emptyList();
        }

        refreshState();
        // apBand holds the gateway address; its subnet prefix limits the neighbour table to the
        // hotspot subnet.
        String rawNetwork = snapshot.apBand;
        String network = TextUtils.isEmpty(rawNetwork) ? "" : rawNetwork;
        String formattedNetwork = subnetPrefix(network);
        ArrayList<ClientEntry2> clientsSnapshot = new ArrayList<>();
        String knownPeers;
        synchronized (lock) {
            clientsSnapshot.addAll(clients.values());
            knownPeers = defaultNetwork;
        }

        List<NeighborEntry> neighbors = buildSessionEntries(network, formattedNetwork, knownPeers);
        LinkedHashMap<String, ClientView> rowsByKey = new LinkedHashMap<>();
        LinkedHashMap<String, String> deviceLookup = new LinkedHashMap<>();
        LinkedHashMap<String, ClientEntry2> clientsByMac = indexDevicesByAddress(clientsSnapshot);
        Set<String> usedIps = new HashSet<>();
        Set<String> usedMacs = new HashSet<>();
        ArrayList<String> trustedDevices = new ArrayList<>();
        Set<String> trustedDeviceSet = new HashSet<>();
        List<String> matchedMacs = new ArrayList<>();
        ArrayList<String> staleKeys = new ArrayList<>();
        ArrayList<ClientEntry2> clientsWithoutIp = new ArrayList<>();

        synchronized (lock) {
            trustedDevices.addAll(collectClientAddresses());
            trustedDeviceSet.addAll(trustedDevices);
        }

        for (NeighborEntry client : neighbors) {
            ClientEntry2 entry = clientsByMac.get(client.address);
            boolean known = trustedDeviceSet.contains(client.clientId);
            // A neighbour that is not live, is not a group client and has no proxy session is
            // skipped.
            if (entry == null && !client.connected && !known) {
                continue;
            }

            String id = entry == null ? client.address : entry.macAddress;
            String suggestion = entry == null ? client.address : hostnameOrIp(entry);
            String defaultName = resolveDisplayName(entry, client.clientId, suggestion);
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

            addMac(usedMacs, client.address);
            if (entry != null) {
                matchedMacs.add(entry.macAddress);
                addDeviceMacs(usedMacs, entry);
            }
            // Live or known addresses are marked seen under lock after the loop.
            if (client.connected || known) {
                staleKeys.add(client.clientId);
            }
        }

        synchronized (lock) {
            for (String key : staleKeys) {
                forgetClient(key);
            }

            for (ClientEntry2 client : clientsSnapshot) {
                // Already shown, matching a shown IP or MAC, or not seen recently: skipped.
                if (matchedMacs.contains(client.macAddress)
                        || rowsByKey.containsKey(client.macAddress)
                        || matchesClient(client, usedIps, usedMacs)
                        || !isClientRecent(client)) {
                    continue;
                }

                // Clients with an IP, or any client when there are no proxy addresses, are shown
                // directly; the rest wait for an address to match.
                if (isValidAddress(client.vendor) || trustedDevices.isEmpty()) {
                    String defaultName = resolveDisplayName(client, client.vendor, hostnameOrIp(client));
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
                    addDeviceMacs(usedMacs, client);
                    continue;
                }

                clientsWithoutIp.add(client);
            }

            for (int index = 0; index < trustedDevices.size(); index++) {
                String clientId = trustedDevices.get(index);
                if (TextUtils.isEmpty(clientId) || UNKNOWN_VALUE.equals(clientId) || usedIps.contains(clientId)) {
                    continue;
                }

                // Each address not yet shown takes a waiting client by detected name or by
                // position; with no match it becomes a bare "session:" row.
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
                    defaultName = resolveDisplayName(matched, clientId, hostnameOrIp(matched));
                    alias = getStoredName(original);
                    finalName = TextUtils.isEmpty(alias) ? defaultName : alias;
                    key = buildDeviceKey(matched, clientId, TextUtils.isEmpty(matched.hostname) ? matched.ip : matched.hostname);
                    addDeviceMacs(usedMacs, matched);
                } else {
                    id = "session:" + clientId;
                    finalName = getDetectedName(clientId);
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

            // Clients still without an address are shown on their own.
            for (ClientEntry2 client : clientsWithoutIp) {
                if (client == null || rowsByKey.containsKey(client.macAddress) || matchesClient(client, usedIps, usedMacs)) {
                    continue;
                }

                String defaultName = resolveDisplayName(client, client.vendor, hostnameOrIp(client));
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
                addDeviceMacs(usedMacs, client);
            }
        }

        List<ClientSession> result = new ArrayList<>(rowsByKey.size());
        synchronized (lock) {
            // The IP-to-key map of this run replaces the previous one.
            listeners2.clear();
            listeners2.putAll(deviceLookup);

            HotspotAuthenticationStore.StoreSnapshot store = authStore;
            final boolean authActive = store != null && store.isActive();
            for (Map.Entry<String, String> entry : deviceLookup.entrySet()) {
                mergePendingTraffic(entry.getKey(), entry.getValue());
            }

            for (ClientView client : rowsByKey.values()) {
                TrafficCounter traffic = copyTraffic(client.group);
                // Account data is looked up only while authentication is active, and quotas only
                // for addresses with a live session.
                String token = authActive ? getAuthUsers(client.ipAddress) : "";
                boolean active = hasActiveSession(client.ipAddress);
                HotspotAuthenticationStore.UserRecord record = (authActive && active) ? findAuthAccount(client.ipAddress) : null;
                boolean hasLimit = record != null && record.hasTrafficLimit();
                // -1 marks a client without a traffic limit.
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

        // Rows are ordered by numeric IP.
        Collections.sort(result, (left, right) -> {
            return formatIpAddress(left.ipAddress).compareTo(formatIpAddress(right.ipAddress));
        });
        return result;
    }

    /**
     * Despite the names: username is an IP, password a subnet prefix, mac an interface name, name
     * the hotspot interface and token the neighbour state.
     */
    public final boolean isSessionAllowed(String username, String password, String mac, String name, String token) {
        if (!isNeighborReachable(token) || !matchesCredentials(username, password, mac)) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        return matchesSession(name, mac);
    }

    /**
     * A restart is issued only when the hotspot is wanted, up, starting or paused, and not already
     * stopping.
     */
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
        stopHotspot(true, reason);
    }

    /**
     * Unknown labels and blanks give ""; other names are collapsed and cut to 20 characters.
     */
    public final String resolveName(String value) {
        String normalized = trimToEmpty(value);
        if (TextUtils.isEmpty(normalized) || isUnknownDeviceName(normalized)) {
            return "";
        }

        String limited = truncateName(normalized);
        return TextUtils.isEmpty(limited) ? "" : limited;
    }

    /**
     * Joins the four probe results in HTTP, HTTPS CONNECT, SOCKS5 CONNECT and UDP order.
     */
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
        String storageKey = aliasPrefKey(deviceId);
        if (TextUtils.isEmpty(storageKey)) {
            return "";
        }
        return truncateName(prefs.getString(storageKey, ""));
    }

    /**
     * 2xx and 3xx count as success; 407 does not.
     */
    public final boolean isSuccessStatus(String protocol) {
        int status = parseHttpStatus(protocol);
        return status >= 200 && status < 400;
    }

    public final String trimToEmpty(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim();
    }

    /**
     * Example: 42 gives "00042" and then "DIRECT-00042".
     */
    public final String generateRandomSuffix() {
        int suffix = random.nextInt(100000);
        return buildDirectSsid(String.format(Locale.US, "%05d", suffix));
    }

    public boolean isIdleShutdownEnabled() {
        return prefs.getBoolean(IDLE_SHUTDOWN_KEY, false);
    }

    public final void performSocks5Handshake(OutputStream output, InputStream input, HotspotAuthenticationStore.StoreSnapshot snapshot) throws IOException {
        HotspotAuthenticationStore.UserRecord account = snapshot.findActiveUser();
        // SOCKS5 greeting: version 5, then the offered methods (0 no auth, 2 username/password).
        byte[] methods = snapshot.isActive() && account != null
                ? new byte[]{5, 2, 0, 2}
                : new byte[]{5, 1, 0};
        output.write(methods);
        output.flush();

        // The server replies with version and chosen method; any method other than 0 or 2, such as
        // 0xFF, fails.
        byte[] reply = readExactly(input, 2);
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

            byte[] authReply = readExactly(input, 2);
            // Status 0 in the second byte means the credentials were accepted.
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

        // Example: "  My   Phone  " becomes "My Phone".
        String collapsed = value.trim().replaceAll("\\s+", " ");
        if (collapsed.length() > MAX_DEVICE_NAME_LENGTH) {
            return collapsed.substring(0, MAX_DEVICE_NAME_LENGTH);
        }
        return collapsed;
    }

    /**
     * Ordered without duplicates; openProbeSocket skips empty entries, so only the trimmed
     * requested address is probed.
     */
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

    /**
     * Memory first, then the preference cache, then the device itself.
     */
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
        // Defaults to true when the preference is missing.
        return prefs.getBoolean(DISABLE_IPV6_SHARING_KEY, true);
    }

    /**
     * Returns the interface MAC, or the device address when that is empty.
     */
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
        String storageKey = detectedNamePrefKey(deviceId);
        if (TextUtils.isEmpty(storageKey)) {
            return;
        }

        // Only a usable name that differs from the stored one is written.
        String normalized = resolveName(value);
        if (TextUtils.isEmpty(normalized) || TextUtils.equals(normalized, prefs.getString(storageKey, ""))) {
            return;
        }

        prefs.edit().putString(storageKey, normalized).apply();
    }

    /**
     * The positional arguments decide what each HotspotStatus2 field means; see the mapping noted
     * on that class.
     */
    public final HotspotStatus2 buildStatus() {
        ServiceState.State state = NetCoreService.getState();
        HotspotStatus2 status = new HotspotStatus2(
                isHotspotEnabled(),
                startPending,
                starting,
                idleShutdownEnabled,
                apController.isRunning(),
                socksProxy.isRunning(),
                customConfig,
                defaultCredentials,
                activeSsid,
                activePassword,
                gatewayAddress,
                addressResolved,
                apController.getLocalPort(),
                socksProxy.getPort2(),
                state == ServiceState.State.CONNECTED,
                describeLineState(state),
                lastErrorMessage,
                errorMessage
        );
        return status;
    }

    public HotspotOverview getHotspotInfo() {
        return getOverview();
    }

    public boolean isRunning() {
        return running;
    }

    public final void pruneStalePeers() {
        if (recentMacs.isEmpty()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        ArrayList<String> staleKeys = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) recentMacs.entrySet()) {
            TimedEntry record = (TimedEntry) entry.getValue();
            // Example: an entry recorded at 10 000 ms is dropped at 13 500 ms, since 3500 exceeds
            // the 3000 ms limit. Null records are dropped too.
            if (record != null && now - record.expiresAt <= PEER_TTL_MS) {
                continue;
            }
            staleKeys.add((String) entry.getKey());
        }

        for (String key : staleKeys) {
            recentMacs.remove(key);
        }
    }

    /**
     * An empty remark removes the stored alias.
     */
    public void setDeviceRemark(String mac, String alias) {
        String key = aliasPrefKey(mac);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String value = truncateName(alias);
        boolean empty = TextUtils.isEmpty(value);
        SharedPreferences preferences = prefs;
        if (empty) {
            preferences.edit().remove(key).apply();
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A null state and any state without its own text get "not started" and "not connected" texts.
     */
    public final String describeLineState(ServiceState.State state) {
        if (state == null) {
            return "\u7ebf\u8def\uff1a\u672a\u542f\u52a8";
        }
        switch (state) {
            case CONNECTED:
                return "\u7ebf\u8def\uff1a\u5df2\u8fde\u63a5";
            case CONNECTING:
                return "\u7ebf\u8def\uff1a\u8fde\u63a5\u4e2d";
            case PAUSED:
                return "\u7ebf\u8def\uff1a\u5df2\u6682\u505c";
            case TIMEOUT:
                return "\u7ebf\u8def\uff1a\u8fde\u63a5\u8d85\u65f6";
            default:
                return "\u7ebf\u8def\uff1a\u672a\u8fde\u63a5";
        }
    }

    /**
     * The client list is built only when diagnostics are enabled for this context.
     */
    public HotspotOverview getOverview() {
        HotspotStatus2 status = getSnapshot();
        String message;
        synchronized (lock) {
            message = statusMessage;
        }
        return new HotspotOverview(status.bluetoothEnabled, status.channel, status.autoStart2,
                status.maxClients, status.autoPause, status.ipAddress, message, upstreamDisplayName(upstreamName, upstreamType),
                HotspotDiagnostics.isEnabled(context) ? buildClientList() : new ArrayList<>());
    }

    /**
     * vendor is compared as an IP, ip and hostname as MACs.
     */
    public final boolean matchesClient(ClientEntry2 record, Set ips, Set macs) {
        if (record == null) {
            return false;
        }
        if (isValidAddress(record.vendor) && ips.contains(record.vendor)) {
            return true;
        }
        String mac = normalizeUpper(record.ip);
        if (isValidMac(mac) && macs.contains(mac)) {
            return true;
        }
        String interfaceMac = normalizeUpper(record.hostname);
        return isValidMac(interfaceMac) && macs.contains(interfaceMac);
    }

    // Reads the hidden IP address of a P2P peer, first via its getter, then via the backing field.
    public final String getDeviceIpAddress(WifiP2pDevice device) {
        try {
            String address = addressText(device.getClass().getMethod("getIpAddress", null).invoke(device, null));
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        } catch (Throwable ignored) {}
        try {
            Field declaredField = device.getClass().getDeclaredField("mIpAddress");
            declaredField.setAccessible(true);
            String address = addressText(declaredField.get(device));
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Hidden is stored only when the device supports a hidden local-only hotspot.
     */
    public void saveHotspotConfig(String name, String password, boolean hidden) {
        String ssid = buildDirectSsid(name);
        String passphrase = buildWpaPassphrase(password);
        prefs.edit().putString("mobile_hotspot_name", ssid).putString("mobile_hotspot_password", passphrase)
                .putBoolean("mobile_hotspot_hidden_ssid_enabled", hidden && isHiddenSsidSupported()).apply();
    }

    /**
     * A device that already has a session for the account is always accepted; a new device is
     * refused once the distinct devices reach the limit. With a limit of 2 and sessions on A and
     * B, C is refused and A is accepted.
     */
    public boolean canAcceptDevice(String deviceKey, HotspotAuthenticationStore.UserRecord credential) {
        boolean allowed = true;
        if (credential != null && credential.hasDeviceLimit()) {
            String accountValue = credential.username;
            String account;
            if (accountValue == null) {
                account = "";
            } else {
                account = accountValue.trim();
            }
            if (TextUtils.isEmpty(account)) {
                return true;
            }
            String device;
            if (deviceKey == null) {
                device = "";
            } else {
                device = deviceKey.trim();
            }
            synchronized (lock) {
                HashSet devices = new HashSet<>();
                for (ClientEntry session : (Collection<ClientEntry>) clientEntries.values()) {
                    if (session != null && TextUtils.equals(session.user, account)
                            && !TextUtils.isEmpty(session.deviceAddress)) {
                        if (!TextUtils.isEmpty(device) && TextUtils.equals(session.deviceAddress, device)) {
                            return true;
                        }
                        devices.add(session.deviceAddress);
                    }
                }
                if (devices.size() >= credential.getDeviceLimit()) {
                    allowed = false;
                }
                return allowed;
            }
        }
        return true;
    }

    public HotspotStatus2 getSnapshot() {
        synchronized (lock) {
            return buildStatus();
        }
    }

    /**
     * Subnets commonly used by Android hotspots and Wi-Fi Direct groups.
     */
    public final boolean isHotspotSubnet(String address) {
        return address.startsWith("192.168.49.") || address.startsWith("192.168.43.") || address.startsWith("192.168.42.")
                || address.startsWith("192.168.44.");
    }

    /**
     * Loops over short reads; an early end of stream throws through ExceptionUtils.
     */
    public final byte[] readExactly(InputStream stream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int read;
        for (int offset = 0; offset < length; offset += read) {
            read = stream.read(buffer, offset, length - offset);
            if (read == -1) {
                ExceptionUtils.throwIoException("\u5171\u4eab\u81ea\u68c0\u54cd\u5e94\u957f\u5ea6\u4e0d\u8db3");
                return null;
            }
        }
        return buffer;
    }

    /**
     * The flag blocks a second restart until restartRunnable clears it 1.5 s later.
     */
    public final void scheduleRestart() {
        if (restartScheduled) {
            return;
        }
        restartScheduled = true;
        mainHandler.postDelayed(restartRunnable, 1500L);
    }

    public final void cancelPolling() {
        mainHandler.removeCallbacks(gatewayRetryTask);
        pollAttempts = 0;
    }

    /**
     * A normalized name is written back so preferences match what is used; a stored hidden flag is
     * cleared on devices without hidden support.
     */
    public HotspotConfig loadConfig() {
        ensureDefaultPrefs();
        String storedName = prefs.getString("mobile_hotspot_name", getDefaultSsid());
        String ssid = buildDirectSsid(storedName);
        if (!TextUtils.equals(storedName, ssid)) {
            prefs.edit().putString("mobile_hotspot_name", ssid).apply();
        }
        SharedPreferences preferences = prefs;
        boolean hidden = false;
        boolean storedHidden = preferences.getBoolean("mobile_hotspot_hidden_ssid_enabled", false);
        if (storedHidden && !isHiddenSsidSupported()) {
            prefs.edit().putBoolean("mobile_hotspot_hidden_ssid_enabled", false).apply();
        } else {
            hidden = storedHidden;
        }
        return new HotspotConfig(ssid, prefs.getString("mobile_hotspot_password", getDefaultPassphrase()), hidden);
    }

    /**
     * Broad match: "wlan0" matches through "wl".
     */
    public final boolean isHotspotInterface(String name) {
        return name.contains("p2p") || name.contains("ap") || name.contains("swlan") || name.contains("soft")
                || name.contains("rndis") || name.contains("bt") || name.contains("wl");
    }

    // Reads one CRLF- or LF-terminated line of at most 1024 bytes.
    public final String readStatusLine(InputStream stream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() < 1024) {
            int read = stream.read();
            if (read == -1) {
                break;
            }
            // A CR must be followed by LF; a lone CR throws.
            if (read == 13) {
                if (stream.read() != 10) {
                    ExceptionUtils.throwIoException("\u4ee3\u7406\u81ea\u68c0\u8bfb\u53d6\u72b6\u6001\u884c\u5931\u8d25");
                    return null;
                }
                break;
            }
            if (read == 10) {
                break;
            }
            line.write(read);
        }
        // An empty status line throws.
        String statusLine = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        if (!TextUtils.isEmpty(statusLine)) {
            return statusLine;
        }
        ExceptionUtils.throwIoException("\u4ee3\u7406\u81ea\u68c0\u6ca1\u6709\u6536\u5230\u72b6\u6001\u884c");
        return null;
    }

    public final void schedulePolling(long delayMs) {
        mainHandler.removeCallbacks(gatewayRetryTask);
        mainHandler.postDelayed(gatewayRetryTask, Math.max(0L, delayMs));
    }

    public final void cancelCheck() {
        mainHandler.removeCallbacks(idleCheckTask);
    }

    /**
     * Unknown or empty keys give a zero counter; the copy keeps display code from touching the
     * live counter.
     */
    public final TrafficCounter copyTraffic(String key) {
        TrafficCounter stored;
        if (TextUtils.isEmpty(key)) {
            stored = null;
        } else {
            stored = (TrafficCounter) trafficByClient.get(key);
        }
        TrafficCounter copy = new TrafficCounter();
        if (stored != null) {
            copy.downloadBytes = stored.downloadBytes;
            copy.uploadBytes = stored.uploadBytes;
        }
        return copy;
    }

    /**
     * Cellular data interfaces are excluded from hotspot address candidates.
     */
    public final boolean isCellularInterface(String name) {
        return name.startsWith("rmnet") || name.contains("ccmni") || name.contains("pdp") || name.contains("wwan")
                || name.contains("cell") || name.contains("mobile");
    }

    /**
     * Reads the hidden interface MAC through its getter, then through the backing field.
     */
    public final String getDeviceInterfaceMac(WifiP2pDevice device) {
        String mac = "";
        if (device == null) {
            return "";
        }
        try {
            Object value = device.getClass().getMethod("getInterfaceMacAddress", null).invoke(device, null);
            if (value == null) {
                return "";
            }
            return value.toString();
        } catch (Throwable e1) {
            try {
                Field declaredField = device.getClass().getDeclaredField("mInterfaceMacAddress");
                declaredField.setAccessible(true);
                Object value = declaredField.get(device);
                if (value != null) {
                    mac = value.toString();
                }
            } catch (Throwable ignored) {}
            return mac;
        }
    }

    /**
     * Debounced by 800 ms and skipped when the hotspot is not wanted.
     */
    public final void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshRunnable);
        synchronized (lock) {
            if (!running) {
                return;
            }
        }
        mainHandler.postDelayed(refreshRunnable, 800L);
    }

    public final void cancelRetry() {
        retryPending = false;
        mainHandler.removeCallbacks(retryRunnable);
    }

    /**
     * Only a permission-denied failure on /proc/net/arp disables ARP reads.
     */
    public final void onOperationFailed(String operation, Exception error) {
        if (isArpPermissionDenied(error)) {
            arpDisabled = true;
            if (!permissionFailureReported) {
                permissionFailureReported = true;
            }
        }
    }

    public boolean isAutoPauseEnabled() {
        return prefs.getBoolean("mobile_hotspot_network_switch_auto_pause_enabled", false);
    }

    // Parses a SOCKS5 reply: VER, REP, RSV, ATYP, bound address, bound port.
    public final SocksReply readSocksReply(InputStream stream) throws IOException {
        byte[] header = readExactly(stream, 4);
        if (header[0] == 5) {
            int addressType = header[3] & 0xff;
            String hostAddress;
            if (addressType == 1) {
                hostAddress = InetAddress.getByAddress(readExactly(stream, 4)).getHostAddress();
            } else if (addressType == 3) {
                // A domain reply carries a one-byte length; 0 or end of stream fails.
                int length = stream.read();
                if (length <= 0) {
                    ExceptionUtils.throwIoException("SOCKS5 \u57df\u540d\u54cd\u5e94\u65e0\u6548");
                    return null;
                }
                hostAddress = new String(readExactly(stream, length), StandardCharsets.ISO_8859_1).trim();
            } else {
                if (addressType != 4) {
                    ExceptionUtils.throwIoException("SOCKS5 \u5730\u5740\u7c7b\u578b\u65e0\u6548");
                    return null;
                }
                hostAddress = InetAddress.getByAddress(readExactly(stream, 16)).getHostAddress();
            }
            // Port bytes are big-endian: 0x1F and 0x90 give 8080.
            byte[] portBytes = readExactly(stream, 2);
            int high = (portBytes[0] & 0xff) << 8;
            int port = portBytes[1] & 0xff | high;
            return new SocksReply(header[1] & 0xff, hostAddress, port);
        }
        ExceptionUtils.throwIoException("SOCKS5 \u54cd\u5e94\u7248\u672c\u65e0\u6548");
        return null;
    }

    public final void scheduleCheck(long delayMs) {
        mainHandler.removeCallbacks(idleCheckTask);
        mainHandler.postDelayed(idleCheckTask, Math.max(0L, delayMs));
    }

    /**
     * Static accessors used by the listener classes that reach into this manager.
     */
    public static Handler getHandler(HotspotManager manager) {
        return manager.mainHandler;
    }

    public static Object getStateLock(HotspotManager manager) {
        return manager.lock;
    }

    public static boolean isSameChannel(HotspotManager manager, int session, int attempt) {
        return manager.isCurrentAttempt(session, attempt);
    }

    /**
     * A createGroup that failed: the reason is kept (2 is WifiP2pManager.BUSY, which isP2pBusy
     * reports) and onGroupCreateFailed decides between a retry and giving up.
     */
    public static void applyHotspotConfig(HotspotManager manager, int reason, HotspotConfig config, int retries,
            int session, int attempt, int frequency) {
        manager.failureReason = reason;
        manager.onGroupCreateFailed(reason, config, retries, session, attempt, frequency);
    }

    /**
     * The group was created: it has no clients yet, the start retry is off, and its details are
     * fetched through requestGroupInfo.
     */
    public static void setClientCount(HotspotManager manager, int count) {
        if (count == 0) {
            manager.clients.clear();
        }
    }

    public static void setLastClientIp(HotspotManager manager, String address) {
        manager.groupOwnerAddress = address;
    }

    /**
     * The start got a result: the pending recovery and the start timeout are cancelled.
     */
    public static void onRetryTimeout(HotspotManager manager) {
        manager.cancelRetry();
        manager.mainHandler.removeCallbacks(manager.startTimeoutRunnable);
    }

    public static void onShutdownRequested(HotspotManager manager) {
        manager.setShuttingDown(false);
    }

    /**
     * Asks for group details; an answer without a group schedules recovery.
     */
    public static void onRefreshRequested(HotspotManager manager) {
        manager.requestGroupInfo(true);
    }

    /**
     * P2pRetryListener is the removeGroup callback of a stop; either outcome ends the stop of its
     * session.
     */
    public static void setFailureReason(HotspotManager manager, int session) {
        manager.stopIfCurrent(session);
    }

    /**
     * Forwards the granted reservation with the session it was requested for.
     */
    public static void handleReservation(HotspotManager manager, HotspotConfig config,
            WifiManager.LocalOnlyHotspotReservation reservation, int session) {
        manager.onReservationGranted(config, reservation, session);
    }

    /**
     * A local-only hotspot failure of the current session stops with the reason's text.
     */
    public static void updateRetryState(HotspotManager manager, int reason, int session) {
        if (manager.isCurrentSession(session)) {
            manager.stopHotspot(manager.localHotspotErrorMessage(reason));
        }
    }

    public static void onHotspotStateChanged(HotspotManager manager, int session) {
        manager.onStateChanged(session);
    }

    /**
     * Throws any Throwable without declaring it; the return type only lets callers write
     * "throw sneakyThrow(error)".
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * The real switch behind setEnabledAsync. Turning it on records that the hotspot should be
     * kept alive and brings back a wanted hotspot whose group or proxies went down; true when
     * that recovery started.
     */
    public boolean setEnabled(boolean enabled) {
        prefs.edit().putBoolean("mobile_hotspot_keep_alive_requested", enabled).apply();
        return enabled && isRunning() && tryRecover(false);
    }

    /**
     * True while the hotspot is wanted: isRunning reports it, and a posted start goes on only
     * while it is set.
     */
    public final void setStopRequested(boolean wanted) {
        synchronized (lock) {
            running = wanted;
        }
    }

    /**
     * The wanted flag is cleared first, so posted starts and recoveries drop themselves.
     */
    public void disableHotspot() {
        setStopRequested(false);
        stopHotspot(false, null);
    }

    /**
     * A start that cannot go on: the hotspot is stopped and the reason stays in the status.
     */
    public final void stopHotspot(String error) {
        // The error is stored after the stop request and then published.
        setStopRequested(false);
        stopHotspot(false, null);
        synchronized (lock) {
            errorMessage = error;
        }
        publishStatus();
    }

    /**
     * Re-runs group creation for the current session with the pending or saved config.
     */
    public final void startP2pGroup() {
        HotspotConfig config;
        int session;
        synchronized (lock) {
            config = pendingConfig;
            session = sessionId;
        }
        startP2pGroup(config != null ? config : loadConfig(), 0, session, currentWifiFrequency());
    }

    public final void onStopRequested(boolean restart) {
        synchronized (lock) {
            stopping = true;
            // A stop that is not a restart also ends a pause.
            if (!restart) {
                idleShutdownEnabled = false;
                lastErrorMessage = null;
            }
        }
    }

    /**
     * Runs after the teardown of stopHotspotInternal. A restart asked for by stopHotspot(true, ..)
     * is queued here.
     */
    public final void finishStop(boolean resume) {
        boolean restart;
        synchronized (lock) {
            stopping = false;
            restart = restartPending;
        }
        unregisterP2pReceiver();
        connectionMonitor.stop();
        if (restart) {
            scheduleRestart();
        }
    }

    public final void clearRestartState() {
        restartPending = false;
        restartTarget = null;
    }

    /**
     * The target is not used; the mode recorded at start is returned.
     */
    public final int channelFor(String target) {
        return activeChannel;
    }

    /**
     * Example: a null target with mode 2 gives "#2".
     */
    public final String formatRestartTarget(String target, int channel) {
        return (TextUtils.isEmpty(target) ? "" : target) + "#" + channel;
    }

    /**
     * True during a start or a stop.
     */
    public boolean isBusy() {
        synchronized (lock) {
            return starting || stopping;
        }
    }

    /**
     * Offers a backup to the device signed in as this user; true when the offer was delivered.
     */
    public boolean isBlocked(String username) {
        return socksProxy.pushBackupOffer(username);
    }

    /**
     * Reloads the guest accounts after they changed and disconnects the sessions they no longer
     * allow.
     */
    public void refreshAuthentication() {
        reloadAuthentication();
        kickRevokedSessions();
        scheduleAuthExpiryCheck();
        publishStatus();
    }

    public void onAuthenticationChanged() {
        refreshAuthentication();
    }

    /**
     * The quota session ended: open proxy connections are closed so none outlives it.
     */
    public void releaseResources() {
        apController.closeAllConnections();
        socksProxy.closeAllConnections();
    }

    /**
     * Same rows as the overview's client list.
     */
    public List<ClientSession> queryConnectedDevices() {
        return buildClientList();
    }

    /**
     * Called when the network changes: a hotspot set to start with the VPN is started once the
     * VPN is connected.
     */
    public void refreshAutoStart() {
        if (!isAutoStartAllowed()) {
            return;
        }
        synchronized (lock) {
            autoStartPending = true;
        }
        attemptAutoStart(true);
    }

    /**
     * Needs the auto-start setting and a VPN state other than UNCONNECTED.
     */
    public final boolean isAutoStartAllowed() {
        return isAutoStartOnVpn() && isVpnConnected();
    }

    /**
     * Called under lock: clears the pending auto-start and its queued retry.
     */
    public final void clearPendingStart() {
        autoStartPending = false;
        mainHandler.removeCallbacks(autoStartTask);
    }

    /**
     * The auto-start check is retried in 3 s, replacing any queued one.
     */
    public final void scheduleAutoStartRetry() {
        mainHandler.removeCallbacks(autoStartTask);
        mainHandler.postDelayed(autoStartTask, 3000L);
    }

    /**
     * Mode 1 or 2 asks for Wi-Fi or cellular as the upstream; 0 takes any active network.
     */
    public final boolean isUpstreamReady(int mode) {
        return mode == 0 ? hasActiveNetwork() : currentNetworkType() == mode;
    }

    /**
     * Wi-Fi is checked before cellular; 0 means neither.
     */
    public final int currentNetworkType() {
        if (hasActiveTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        return hasActiveTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 0;
    }

    public final String networkTypeName(int networkType) {
        if (networkType == 1) {
            return "WLAN";
        }
        return networkType == 2 ? "\u79fb\u52a8\u7f51\u7edc" : "";
    }

    public final void resetUpstreamState() {
        upstreamActive = false;
        upstreamType = 0;
        upstreamName = null;
        upstreamSwitchPending = false;
        pendingUpstreamType = 0;
        pendingUpstreamName = null;
    }

    /**
     * Records when the upstream state last changed.
     */
    public final void onUpstreamStateChanged(boolean active) {
        synchronized (lock) {
            stateChangedAtMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * With the automatic pause turned off, a paused hotspot is restarted.
     */
    public final void resumeFromNetworkPause() {
        boolean paused;
        synchronized (lock) {
            paused = idleShutdownEnabled;
            idleShutdownEnabled = false;
            lastErrorMessage = null;
        }
        if (paused && isRunning()) {
            stopHotspot(true, "network_pause_disabled");
        }
    }

    /**
     * The recheck task: a wanted hotspot whose group or proxies went down is brought back.
     */
    public final void recheckHotspot() {
        synchronized (lock) {
            recheckPending = false;
        }
        if (isRunning()) {
            tryRecover(false);
        }
    }

    /**
     * Queues recovery in 3 s, replacing any pending one.
     */
    public final void scheduleRecovery() {
        retryPending = true;
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, 3000L);
    }

    /**
     * Queues one write of the counted usage to the account store; flushPendingUsage clears the
     * flag.
     */
    public final void scheduleRetry() {
        if (flushScheduled) {
            return;
        }
        flushScheduled = true;
        mainHandler.postDelayed(trafficFlushTask, 5000L);
    }

    /**
     * Clears the group-info poll and the recheck task.
     */
    public final void cancelPendingChecks() {
        mainHandler.removeCallbacks(groupInfoTask);
        mainHandler.removeCallbacks(recheckTask);
        recheckPending = false;
    }

    /**
     * Pending auth work: the expiry check is dropped and counted usage is written out.
     */
    public final void cancelPendingWork() {
        mainHandler.removeCallbacks(authExpiryTask);
        flushNow();
    }

    /**
     * Syncs the shared rate limiter with the guest accounts, dropping the buckets of removed
     * users.
     */
    public final void pruneAuthFailures() {
        HotspotAuthenticationStore.StoreSnapshot store = authStore;
        if (store != null) {
            authListener.syncBuckets(store);
        }
    }

    /**
     * Prunes stale IP-to-MAC entries under lock.
     */
    public final void pruneStaleClients() {
        synchronized (lock) {
            pruneStalePeers();
        }
    }

    /**
     * Remembers an address a proxy client came from; collectExtraAddresses lists it.
     */
    public final void registerDeviceName(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        String trimmed = address.trim();
        synchronized (lock) {
            extraAddresses.put(trimmed, new TimedEntry(trimmed, "", SystemClock.elapsedRealtime()));
        }
    }

    /**
     * Notes when a proxy callback last touched this address.
     */
    public final void refreshNeighbor(String address) {
        if (!TextUtils.isEmpty(address)) {
            recentNeighbors.put(address.trim(), SystemClock.elapsedRealtime());
        }
    }

    /**
     * Reads the neighbour table of the hotspot interface into recentMacs (IP to MAC).
     */
    public final void refreshArpCache() {
        String gateway;
        String interfaceName;
        synchronized (lock) {
            gateway = TextUtils.isEmpty(gatewayAddress) ? "192.168.49.1" : gatewayAddress;
            interfaceName = defaultNetwork;
        }
        for (NeighborEntry entry : buildSessionEntries(gateway, subnetPrefix(gateway), interfaceName)) {
            putTimedEntry(entry.clientId, entry.address);
        }
    }

    /**
     * A successful read of the ARP table clears the report latch of onOperationFailed.
     */
    public final void onArpTableRead() {
        permissionFailureReported = false;
    }

    /**
     * A failed sign-in or a sign-out ends the sessions that device held for that user.
     */
    public final void updateLinkMeta(String address, String username) {
        boolean removed = false;
        synchronized (lock) {
            Iterator<ClientEntry> iterator = clientEntries.values().iterator();
            while (iterator.hasNext()) {
                ClientEntry entry = iterator.next();
                if (TextUtils.equals(entry.deviceAddress, address) && TextUtils.equals(entry.user, username)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            publishStatus();
        }
    }

    /**
     * Called under lock by bindDevice.
     */
    public final void unbindDevice(String macAddress) {
        String mac = macAddress.trim();
        Iterator<String> iterator = deviceBindings.values().iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next(), mac)) {
                iterator.remove();
            }
        }
    }

    /**
     * Custom alias stored for the client's identity, or "" for null.
     */
    public final String customNameOf(ClientEntry2 entry) {
        return entry == null ? "" : getStoredName(entry.displayName());
    }

    public final String primaryMac(ClientEntry2 device) {
        return device == null ? "" : device.displayName();
    }

    /**
     * A client vendor field holds its address; addresses with a live proxy session are kept.
     */
    public final boolean isPinned(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        synchronized (lock) {
            for (ClientEntry entry : clientEntries.values()) {
                if (TextUtils.equals(entry.deviceAddress, address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Numeric IP order through formatIpAddress.
     */
    public final void sortAddresses(ArrayList list) {
        Collections.sort((List<String>) list, (left, right) -> formatIpAddress(left).compareTo(formatIpAddress(right)));
    }

    /**
     * Interface aliases such as "wlan0:1" carry the addresses of their base interface.
     */
    public final String canonicalInterface(String name) {
        // Example: "wlan0:1" gives "wlan0"; a name starting with ':' stays unchanged.
        int colon = name.indexOf(':');
        return colon > 0 ? name.substring(0, colon) : name;
    }

    /**
     * False when the interface is missing or the lookup throws.
     */
    public final boolean addressOnInterface(String address, String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            return networkInterface != null && getSiteLocalAddresses(networkInterface).contains(address);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * USB, NCM and Bluetooth tethering interfaces.
     */
    public final boolean isTetherInterface(String name) {
        return name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm") || name.startsWith("bt-pan");
    }

    /**
     * Reverse lookup that can block; a name equal to the input means none was found.
     */
    public final String lookupDnsName(String address) {
        try {
            String name = InetAddress.getByName(address).getCanonicalHostName();
            return TextUtils.equals(name, address) ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 0 and negative channels become 1.
     */
    public final int normalizeChannel(int channel) {
        return channel > 0 ? channel : 1;
    }

    /**
     * Mode 1 is the Wi-Fi Direct group, used whenever the configured hotspot is not hidden; any
     * other mode is the hidden local-only hotspot.
     */
    public final boolean isMode(int mode) {
        HotspotConfig config;
        synchronized (lock) {
            config = pendingConfig;
        }
        boolean group = !(config != null ? config : loadConfig()).hidden;
        return mode == 1 ? group : !group;
    }

    /**
     * 2 is WifiP2pManager.BUSY.
     */
    public final boolean isP2pBusy() {
        return failureReason == 2;
    }

    public final boolean isPrimaryPortActive() {
        return apController.isRunning();
    }

    public boolean isHiddenSsidSupported() {
        return HiddenSoftApCompat.isSupported(wifiManager);
    }

    /**
     * The self check is open only to diagnostic users.
     */
    public boolean isWifiSupported() {
        return HotspotDiagnostics.isDiagnosticUser(context);
    }

    /**
     * Rate limiting follows guest authentication.
     */
    public final boolean isTrafficPolicyEnabled() {
        return isAuthorized();
    }

    /**
     * A client fingerprint that a proxy already reuses takes precedence over the device profile.
     */
    public final boolean isHttpProfileOverridden() {
        return hasFingerprintReuseRecord(apController.getStatusText());
    }

    public final boolean isSocksProfileOverridden() {
        return hasFingerprintReuseRecord(socksProxy.getStatusText());
    }

    /**
     * Hands the device's HTTP profile to both proxies while it is reused, and clears it otherwise.
     */
    public final void applyProfileSettings() {
        UserAgentClientHints profile = shouldReuseDeviceHttpProfile() ? getHttpProfile() : null;
        apController.setProvider(profile);
        socksProxy.setProvider(profile);
    }

    /**
     * Refreshes the share address from the hotspot interface; a changed address rebinds the
     * servers.
     */
    public final void updateHotspotInfo() {
        String interfaceName;
        synchronized (lock) {
            interfaceName = defaultNetwork;
        }
        updateShareAddress(interfaceName);
    }

    /**
     * The discovery server is restarted so that it announces the current address and ports.
     */
    public final void restartDiscovery() {
        connectionMonitor.stop();
        String gateway = getActiveGatewayAddress();
        if (isRunning() && !TextUtils.isEmpty(gateway)) {
            applyRouteAddress(gateway);
        }
    }

    /**
     * Without a running manager no keep-alive request is left standing.
     */
    public final void updateKeepAlive() {
        if (!isRunning()) {
            prefs.edit().remove("mobile_hotspot_keep_alive_requested").apply();
        }
    }
}
