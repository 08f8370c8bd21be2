package com.galsatro.app.hotspot;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.galsatro.app.service.ServiceState;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import unnamed.HotspotCallbackRef;
import unnamed.HotspotDiagnostics;
import unnamed.ExceptionUtils;
import unnamed.Failures;
import unnamed.P2pConfigBuilderFactory;

public final class HotspotManager {
    public static final SecureRandom random = new SecureRandom();
    public boolean running;
    public boolean retryPending;
    public int pollAttempts;
    public boolean shuttingDown;
    public HotspotConfig activeConfig;
    public boolean permissionFailure;
    public boolean permissionFailureReported;
    public boolean restartScheduled;
    public long lastUpdateTime;
    /**
     * Volatile so the flag can be read from threads other than the one that set it, without taking
     * lock.
     */
    public volatile boolean released;
    /**
     * Every runnable below is posted to this handler and so runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This guards running, statusMessage, authSessions and the state read by buildStatus.
     */
    public final Object lock = new Object();
    public final LinkedHashMap clientsByMac = new LinkedHashMap<>();
    public final LinkedHashMap aliasesByMac = new LinkedHashMap<>();
    public final LinkedHashMap trafficByClient = new LinkedHashMap<>();
    public final LinkedHashMap clientHistory = new LinkedHashMap<>();
    public final LinkedHashMap authSessions = new LinkedHashMap<>();
    public final LinkedHashMap neighborsByIp = new LinkedHashMap<>();
    public final LinkedHashMap interfaceStates = new LinkedHashMap<>();
    public final Runnable refreshRunnable;
    public final Runnable pollRunnable;
    public final Runnable retryRunnable;
    public final Runnable checkRunnable;
    public final Runnable restartRunnable;
    public String statusMessage;
    public int retryCount;
    public int failureCount;
    public final Context context;
    public final WifiManager wifiManager;
    public final SharedPreferences prefs;

    /**
     * A MAC that yields no key is ignored. An alias that sanitizes to empty removes the stored
     * alias instead of saving a blank.
     */
    public void saveDeviceAlias(String mac, String alias) {
        String key = aliasKey(mac);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String value = sanitizeAlias(alias);
        boolean empty = TextUtils.isEmpty(value);
        SharedPreferences preferences = prefs;
        if (empty) {
            preferences.edit().remove(key).apply();
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A null state is reported separately from the default branch, which covers every state not
     * listed.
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
     * The client list is built only when HotspotDiagnostics.canReadClients allows it; otherwise an
     * empty list is returned. Status and message are each read under their own acquisition of
     * lock.
     */
    public HotspotOverview getOverview() {
        HotspotStatus status = getStatus();
        String message;
        synchronized (lock) {
            message = statusMessage;
        }
        return new HotspotOverview(status.httpProxyEnabled, status.httpProxyPort, status.socksProxyEnabled,
                status.socksProxyPort, status.upstreamConnected, status.upstreamName, message, getUpstreamName(),
                HotspotDiagnostics.canReadClients(context) ? listClients() : new ArrayList<>());
    }

    /**
     * The IP is tried first, then the normalized MAC, then the normalized interface MAC. The sets
     * must hold values in the same normalized form for the MAC checks to match.
     */
    public final boolean matchesClient(ClientRecord record, Set ips, Set macs) {
        if (record == null) {
            return false;
        }
        if (isValidIpAddress(record.ip) && ips.contains(record.ip)) {
            return true;
        }
        String mac = normalizeMac(record.mac);
        if (isValidMacAddress(mac) && macs.contains(mac)) {
            return true;
        }
        String interfaceMac = normalizeMac(record.interfaceMac);
        return isValidMacAddress(interfaceMac) && macs.contains(interfaceMac);
    }

    // Reads the hidden IP address of a P2P peer, first via its getter, then via the backing field.
    public final String getDeviceIpAddress(WifiP2pDevice device) {
        try {
            // Passing a null parameter array looks up and invokes the no-argument getter. Both
            // attempts catch Throwable, so a null device or a missing member ends in "".
            String address = toAddressString(device.getClass().getMethod("getIpAddress", null).invoke(device, null));
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        } catch (Throwable ignored) {}
        try {
            Field declaredField = device.getClass().getDeclaredField("mIpAddress");
            declaredField.setAccessible(true);
            String address = toAddressString(declaredField.get(device));
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * The hidden flag is stored as true only when the device supports hidden SSIDs, so an
     * unsupported request persists as false.
     */
    public void saveHotspotConfig(String name, String password, boolean hidden) {
        String ssid = sanitizeSsid(name);
        String passphrase = sanitizePassword(password);
        prefs.edit().putString("mobile_hotspot_name", ssid).putString("mobile_hotspot_password", passphrase)
                .putBoolean("mobile_hotspot_hidden_ssid_enabled", hidden && supportsHiddenSsid()).apply();
    }

    /**
     * A credential without a device limit, or one with a blank account, always allows the device.
     * A device key that already has a session for the same account is re-admitted even when the
     * limit is reached. Otherwise the distinct device keys among that account's sessions are
     * counted. For example, with maxDevices 2 and sessions from keys A and B, key B is accepted
     * and key C is refused.
     */
    public boolean canAcceptDevice(String deviceKey, HotspotAuthenticationStore.Credential credential) {
        boolean allowed = true;
        if (credential != null && credential.hasDeviceLimit()) {
            String accountValue = credential.account;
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
                for (AuthSession session : (Collection<AuthSession>) authSessions.values()) {
                    // Sessions with an empty device key are neither counted toward the limit nor
                    // matched.
                    if (session != null && TextUtils.equals(session.account, account)
                            && !TextUtils.isEmpty(session.deviceKey)) {
                        if (!TextUtils.isEmpty(device) && TextUtils.equals(session.deviceKey, device)) {
                            return true;
                        }
                        devices.add(session.deviceKey);
                    }
                }
                if (devices.size() >= credential.maxDevices()) {
                    allowed = false;
                }
                return allowed;
            }
        }
        return true;
    }

    /**
     * buildStatus is always called with lock held.
     */
    public HotspotStatus getStatus() {
        synchronized (lock) {
            return buildStatus();
        }
    }

    public final boolean isHotspotSubnet(String address) {
        return address.startsWith("192.168.49.") || address.startsWith("192.168.43.") || address.startsWith("192.168.42.")
                || address.startsWith("192.168.44.");
    }

    /**
     * This blocks until exactly length bytes have arrived, across as many partial reads as needed.
     * End of stream before that is an error, never a short array.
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

    public final void scheduleRestart() {
        // The flag allows only one queued restart. It must be cleared before another restart can
        // be scheduled.
        if (restartScheduled) {
            return;
        }
        restartScheduled = true;
        handler.postDelayed(restartRunnable, 1500L);
    }

    /**
     * The attempt counter resets together with the callback, so the next polling cycle starts from
     * zero.
     */
    public final void cancelPolling() {
        handler.removeCallbacks(pollRunnable);
        pollAttempts = 0;
    }

    /**
     * Defaults are ensured first. A stored name that changes under sanitizing is written back, so
     * the stored value and the returned value agree afterwards.
     */
    public HotspotConfig loadHotspotConfig() {
        ensureDefaultPrefs();
        String storedName = prefs.getString("mobile_hotspot_name", defaultHotspotName());
        String ssid = sanitizeSsid(storedName);
        if (!TextUtils.equals(storedName, ssid)) {
            prefs.edit().putString("mobile_hotspot_name", ssid).apply();
        }
        SharedPreferences preferences = prefs;
        boolean hidden = false;
        boolean storedHidden = preferences.getBoolean("mobile_hotspot_hidden_ssid_enabled", false);
        // A stored hidden flag that the device cannot honour is reset to false in storage and
        // reported as false.
        if (storedHidden && !supportsHiddenSsid()) {
            prefs.edit().putBoolean("mobile_hotspot_hidden_ssid_enabled", false).apply();
        } else {
            hidden = storedHidden;
        }
        return new HotspotConfig(ssid, prefs.getString("mobile_hotspot_password", defaultPassword()), hidden);
    }

    /**
     * Matching is by substring, so any name containing one of these fragments counts.
     */
    public final boolean isHotspotInterface(String name) {
        return name.contains("p2p") || name.contains("ap") || name.contains("swlan") || name.contains("soft")
                || name.contains("rndis") || name.contains("bt") || name.contains("wl");
    }

    // Reads one CRLF- or LF-terminated line of at most 1024 bytes.
    public final String readStatusLine(InputStream stream) throws IOException {
        // A bare CR not followed by LF is an error. After 1024 bytes the loop stops without error,
        // and the rest of the line stays unread in the stream. End of stream before a newline
        // returns whatever was read.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (line.size() < 1024) {
            int read = stream.read();
            if (read == -1) {
                break;
            }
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
        // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
        // replacement. A line that is empty or only whitespace after trimming is an error.
        String statusLine = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
        if (!TextUtils.isEmpty(statusLine)) {
            return statusLine;
        }
        ExceptionUtils.throwIoException("\u4ee3\u7406\u81ea\u68c0\u6ca1\u6709\u6536\u5230\u72b6\u6001\u884c");
        return null;
    }

    /**
     * Removing first keeps at most one pending poll. A negative delay is clamped to run at the
     * next loop turn.
     */
    public final void schedulePolling(long delayMs) {
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, Math.max(0L, delayMs));
    }

    public final void cancelCheck() {
        handler.removeCallbacks(checkRunnable);
    }

    /**
     * The result is always a new object, so the caller cannot change the stored counters. An empty
     * or unknown key gives zero for both counts.
     */
    public final ClientTraffic copyTraffic(String key) {
        ClientTraffic stored;
        if (TextUtils.isEmpty(key)) {
            stored = null;
        } else {
            stored = (ClientTraffic) trafficByClient.get(key);
        }
        ClientTraffic copy = new ClientTraffic();
        if (stored != null) {
            copy.rxBytes = stored.rxBytes;
            copy.txBytes = stored.txBytes;
        }
        return copy;
    }

    /**
     * Only rmnet is anchored at the start of the name; the other markers match anywhere in it.
     */
    public final boolean isCellularInterface(String name) {
        return name.startsWith("rmnet") || name.contains("ccmni") || name.contains("pdp") || name.contains("wwan")
                || name.contains("cell") || name.contains("mobile");
    }

    public final String getDeviceInterfaceMac(WifiP2pDevice device) {
        String mac = "";
        if (device == null) {
            return "";
        }
        // A getter that returns null yields "" without trying the field. The field is read only
        // when the getter call itself throws.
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
     * The pending refresh is removed before running is checked. A stopped manager therefore also
     * drops a refresh that was already queued, and only one refresh is ever pending.
     */
    public final void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        synchronized (lock) {
            if (!running) {
                return;
            }
        }
        // Posting happens outside the lock, so the main-thread queue is never touched while lock
        // is held.
        handler.postDelayed(refreshRunnable, 800L);
    }

    /**
     * The flag is cleared as well as the callback, so a later retry request is not mistaken for
     * one already pending.
     */
    public final void cancelRetry() {
        retryPending = false;
        handler.removeCallbacks(retryRunnable);
    }

    /**
     * Only permission-denied errors are recorded. permissionFailureReported latches on the first
     * one and is never reset here.
     */
    public final void onOperationFailed(String operation, Exception error) {
        if (isPermissionDenied(error)) {
            permissionFailure = true;
            if (!permissionFailureReported) {
                permissionFailureReported = true;
            }
        }
    }

    public boolean isNetworkSwitchAutoPauseEnabled() {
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
                int length = stream.read();
                // This covers both end of stream (-1) and a zero-length name, so an empty domain
                // is never read.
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
            byte[] portBytes = readExactly(stream, 2);
            // The port is big-endian. For example, bytes 0x1F 0x90 give (0x1F << 8) | 0x90 = 8080.
            // Masking with 0xff keeps bytes above 127 from turning negative.
            int high = (portBytes[0] & 0xff) << 8;
            int port = portBytes[1] & 0xff | high;
            return new SocksReply(header[1] & 0xff, hostAddress, port);
        }
        ExceptionUtils.throwIoException("SOCKS5 \u54cd\u5e94\u7248\u672c\u65e0\u6548");
        return null;
    }

    /**
     * As with polling, there is at most one pending check, and negative delays become zero.
     */
    public final void scheduleCheck(long delayMs) {
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, Math.max(0L, delayMs));
    }

    public static final class HotspotStatus {
        public final boolean active;
        public final boolean starting;
        public final boolean groupFormed;
        public final boolean localOnly;
        public final boolean httpProxyEnabled;
        public final boolean socksProxyEnabled;
        public final boolean hiddenSsid;
        public final boolean authEnabled;
        public final String ssid;
        public final String password;
        public final String address;
        public final boolean p2p;
        public final int httpProxyPort;
        public final int socksProxyPort;
        public final boolean upstreamConnected;
        public final String upstreamName;
        public final String interfaceName;
        public final String errorMessage;

        public HotspotStatus(boolean active, boolean starting, boolean groupFormed, boolean localOnly,
                boolean httpProxyEnabled, boolean socksProxyEnabled, boolean hiddenSsid, boolean authEnabled,
                String ssid, String password, String address, boolean p2p, int httpProxyPort, int socksProxyPort,
                boolean upstreamConnected, String upstreamName, String interfaceName, String errorMessage) {
            this.active = active;
            this.starting = starting;
            this.groupFormed = groupFormed;
            this.localOnly = localOnly;
            this.httpProxyEnabled = httpProxyEnabled;
            this.socksProxyEnabled = socksProxyEnabled;
            this.hiddenSsid = hiddenSsid;
            this.authEnabled = authEnabled;
            this.ssid = ssid;
            this.password = password;
            this.address = address;
            this.p2p = p2p;
            this.httpProxyPort = httpProxyPort;
            this.socksProxyPort = socksProxyPort;
            this.upstreamConnected = upstreamConnected;
            this.upstreamName = upstreamName;
            this.interfaceName = interfaceName;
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

    public static final class ProxyPorts {
        public final int httpPort;
        public final int socksPort;

        public ProxyPorts(int httpPort, int socksPort) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
        }
    }

    public static final class PortConfig {
        public final int httpPort;
        public final int socksPort;
        public final boolean auto;
        public final boolean httpEnabled;
        public final boolean backoffEnabled;

        public PortConfig(int httpPort, int socksPort, boolean auto, boolean httpEnabled, boolean backoffEnabled) {
            this.httpPort = httpPort;
            this.socksPort = socksPort;
            this.auto = auto;
            this.httpEnabled = httpEnabled;
            this.backoffEnabled = backoffEnabled;
        }
    }

    // Reflective access to the hidden SoftApConfiguration.Builder and local-only hotspot APIs.
    public abstract static class HiddenSoftApCompat {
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
         * This throws through Failures.unsupported when any reflected member is missing. The
         * passphrase is set together with the fixed second argument the hidden setter takes.
         */
        public static SoftApConfiguration buildConfiguration(String ssid, String passphrase, boolean hidden)
                throws IllegalAccessException, InstantiationException, InvocationTargetException {
            init();
            if (available) {
                Constructor constructor = builderConstructor;
                if (constructor != null && setSsidMethod != null && setPassphraseMethod != null
                        && setHiddenSsidMethod != null && buildMethod != null) {
                    // Passing null as the varargs array calls the no-argument constructor.
                    Object builder = constructor.newInstance(null);
                    setSsidMethod.invoke(builder, ssid);
                    setPassphraseMethod.invoke(builder, passphrase, 1);
                    setHiddenSsidMethod.invoke(builder, hidden);
                    return (SoftApConfiguration) buildMethod.invoke(builder, null);
                }
            }
            Failures.unsupported("Hidden SoftAp builder unavailable");
            return null;
        }

        /**
         * A null manager or a missing cancel method makes this do nothing, and any failure of the
         * reflective call is swallowed.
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
         * This runs at most once per process because initialized is set in finally, even when a
         * lookup fails. A failed lookup is never retried.
         */
        public static synchronized void init() {
            if (initialized) {
                return;
            }
            try {
                // Every builder member and startLocalOnlyHotspot must resolve for available to be
                // true. If any one is missing, the catch clears all cached members. Only the
                // cancel method is optional.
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
                Class callbackClass = HotspotCallbackRef.callbackClass();
                (startLocalOnlyHotspotMethod = managerClass.getDeclaredMethod("startLocalOnlyHotspot", configClass,
                        Executor.class, callbackClass)).setAccessible(true);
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

        public static boolean isSupported(WifiManager manager) {
            // SoftApConfiguration exists only from API 30. Below that, or with no manager, this
            // returns false without touching reflection.
            if (manager != null && Build.VERSION.SDK_INT >= 30) {
                init();
                return available;
            }
            return false;
        }

        /**
         * The hidden overload is invoked with an explicit configuration, executor and callback. It
         * throws through Failures.unsupported when the method was not resolved.
         */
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
            Failures.unsupported("startLocalOnlyHotspot unavailable");
        }
    }

    public static final class AuthSession {
        public final String sessionId;
        public final String deviceKey;
        public final String account;

        public AuthSession(String sessionId, String deviceKey, String account) {
            this.sessionId = sessionId;
            this.deviceKey = deviceKey;
            this.account = account;
        }
    }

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

    public static final class SelfCheckResult {
        public final boolean httpOk;
        public final String httpMessage;
        public final boolean socksOk;
        public final String socksMessage;
        public final boolean upstreamOk;
        public final String upstreamMessage;
        public final boolean dnsOk;
        public final String dnsMessage;
        public final String summary;

        public SelfCheckResult(boolean httpOk, String httpMessage, boolean socksOk, String socksMessage,
                boolean upstreamOk, String upstreamMessage, boolean dnsOk, String dnsMessage, String summary) {
            this.httpOk = httpOk;
            this.httpMessage = httpMessage;
            this.socksOk = socksOk;
            this.socksMessage = socksMessage;
            this.upstreamOk = upstreamOk;
            this.upstreamMessage = upstreamMessage;
            this.dnsOk = dnsOk;
            this.dnsMessage = dnsMessage;
            this.summary = summary;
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

    public static final class ClientRecord {
        public final String deviceName;
        public String alias;
        public final String mac;
        public final String interfaceMac;
        public final String ip;
        public long lastSeen;

        public ClientRecord(String deviceName, String alias, String mac, String interfaceMac, String ip,
                long lastSeen) {
            this.deviceName = deviceName;
            this.alias = alias;
            this.mac = mac;
            this.interfaceMac = interfaceMac;
            this.ip = ip;
            this.lastSeen = lastSeen;
        }

        /**
         * The interface MAC is preferred when present; otherwise the device MAC is used.
         */
        public String displayMac() {
            if (!TextUtils.isEmpty(interfaceMac)) {
                return HotspotManager.normalizeUpper(interfaceMac);
            }
            return HotspotManager.normalizeUpper(mac);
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

    public static final class ClientTraffic {
        public long rxBytes;
        public long txBytes;

        public ClientTraffic() {}
    }

    public static final class ClientSession {
        public final String mac;
        public final String ip;
        public final String name;
        public final String alias;
        public final String vendor;
        public final String account;
        public final boolean authEnabled;
        public final boolean blocked;
        public final long connectedAt;
        public final long durationMs;
        public final long rxBytes;
        public final long txBytes;

        public ClientSession(String mac, String ip, String name, String alias, String vendor, String account,
                boolean authEnabled, boolean blocked, long connectedAt, long durationMs, long rxBytes,
                long txBytes) {
            this.mac = mac;
            this.ip = ip;
            this.name = name;
            this.alias = alias;
            this.vendor = vendor;
            this.account = account;
            this.authEnabled = authEnabled;
            this.blocked = blocked;
            this.connectedAt = connectedAt;
            // A negative duration, for example when clocks disagree, is stored as 0.
            this.durationMs = Math.max(0L, durationMs);
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }

        /**
         * This requires authentication to be enabled, a non-empty account, and an account that is
         * not the fixed placeholder label.
         */
        public boolean isAuthenticated() {
            return authEnabled && !TextUtils.isEmpty(account) && !"\u672a\u8ba4\u8bc1".equals(account);
        }
    }

    public static final class NeighborEntry {
        public final String ip;
        public final String mac;
        public final String interfaceName;

        public NeighborEntry(String ip, String mac, String interfaceName) {
            this.ip = ip;
            this.mac = mac;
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

    /**
     * WifiP2pConfig.Builder and WifiP2pGroup.getFrequency exist only from API 29, so callers gate
     * on isSupported.
     */
    public abstract static class P2pGroupCompat {
        public static void createGroup(WifiP2pManager manager, WifiP2pManager.Channel channel, HotspotConfig config,
                int frequency, WifiP2pManager.ActionListener listener) {
            WifiP2pConfig.Builder builder = P2pConfigBuilderFactory.newBuilder().setNetworkName(config.ssid)
                    .setPassphrase(config.password).enablePersistentMode(false);
            // A frequency of zero or below leaves the operating channel to the framework. The
            // group is never made persistent.
            if (frequency > 0) {
                builder.setGroupOperatingFrequency(frequency);
            }
            manager.createGroup(channel, builder.build(), listener);
        }

        public static int getFrequency(WifiP2pGroup group) {
            return group.getFrequency();
        }

        public static boolean isSupported() {
            return Build.VERSION.SDK_INT >= 29;
        }
    }

    public static final class SocksReply {
        public final int reply;
        public final String address;
        public final int port;

        public SocksReply(int reply, String address, int port) {
            this.reply = reply;
            this.address = TextUtils.isEmpty(address) ? "0.0.0.0" : address;
            this.port = port;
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
}
