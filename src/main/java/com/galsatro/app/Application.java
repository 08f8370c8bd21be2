/*
 * Application start-up: runs integrity checks and kills the process if one fails, then opens the
 * database, loads the token and night mode and, once the user has consented, registers a
 * connectivity callback. That callback forwards network events to the VPN service, hotspot
 * manager, channel guide, NetCoreService and an AppStateMonitor. Static helpers answer whether a
 * usable non-VPN internet network exists. The static created and verified flags are set in
 * onCreate and together gate isReady.
 */
package com.galsatro.app;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.util.ChannelGuideManager;

import unnamed.ChannelDatabaseHelper;
import unnamed.TimedConnectionAlarms;

/**
 * 全局Application类
 */

public class Application extends android.app.Application {
    /**
     * Set at the start of onCreate; getAppContext returns null until then.
     */
    public static Application instance;
    /**
     * Volatile so that writes made in onCreate are seen by other threads calling isReady. created
     * is set even when verification fails, so isReady must also check verified.
     */
    public static volatile boolean created = false;
    public static volatile boolean verified = false;

    public ConnectivityManager connectivityManager;
    public Application.NetworkMonitor networkCallback;
    /**
     * Stops the same callback from being registered twice and lets onTerminate unregister only a
     * callback that was registered.
     */
    public boolean networkCallbackRegistered = false;
    public com.galsatro.app.service.AppStateMonitor backgroundService;

    /**
     * Both dispatch methods do nothing until onCreate has built the AppStateMonitor.
     */
    public final void dispatchAvailable() {
        if (backgroundService != null) {
            backgroundService.requestRefresh();
        }
    }

    public final void dispatchChanged() {
        if (backgroundService != null) {
            backgroundService.requestEvaluate();
        }
    }

    /**
     * Returns true at the first network that is usable (see isUsableNetwork) and carries the given
     * transport. Any Throwable from ConnectivityManager is swallowed and gives false.
     */
    public static boolean hasAnyTransport(Context context, int transport) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        try {
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) {
                return false;
            }
            for (Network network : networks) {
                if (network == null) {
                    continue;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (isUsableNetwork(capabilities) && capabilities.hasTransport(transport)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean hasTransport(Context context, int transport) {
        return hasAnyTransport(context, transport);
    }

    public static boolean hasActiveNetwork(Context context) {
        return getActiveNetwork(context) != null;
    }

    /**
     * On API 23+ it prefers the system's active network when that network is usable. If the active
     * network is a VPN, lacks internet or has no capabilities, it falls back to the first usable
     * entry of getAllNetworks. Example: the active network is a VPN running over Wi-Fi, so the
     * Wi-Fi network is returned. Errors give null.
     */
    public static Network getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network active = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(active);
                if (isUsableNetwork(capabilities)) {
                    return active;
                }
            }
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null) {
                return null;
            }
            for (Network network : networks) {
                if (network == null) {
                    continue;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (isUsableNetwork(capabilities)) {
                    return network;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Context getAppContext() {
        Application app = instance;
        if (app != null) {
            return app.getApplicationContext();
        }
        return null;
    }

    /**
     * A network counts only if its capabilities are known, it is not a VPN transport and it offers
     * internet, so a VPN tunnel never counts as upstream connectivity.
     */
    public static boolean isUsableNetwork(NetworkCapabilities capabilities) {
        return capabilities != null
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isReady() {
        return created && verified;
    }

    public Application() {
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void onInit() {
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // instance is set before verification so that getAppContext works during the checks. A
        // failed check exits before the database, preferences or callbacks are touched.
        instance = this;
        verified = verifyIntegrity();
        created = true;
        if (!verified) {
            killProcess();
            return;
        }

        // Gives RuntimeProtection the app and an action that stops the VPN service. When that
        // action runs is decided inside RuntimeProtection.
        com.galsatro.app.security.RuntimeProtection.attachApplication(this);
        com.galsatro.app.security.RuntimeProtection.registerStopAction(this, () -> com.galsatro.app.service.HotspotConnectVpnService.stopVpn(this));
        ChannelDatabaseHelper.initInstance(getApplicationContext(), "galsatro.db", 8);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        APPV1Client.token = preferences.getString("token", "");

        // Any value other than the three listed keeps AppCompat's current default night mode.
        String mode = preferences.getString("theme_night_mode", "auto_mode");
        switch (mode) {
            case "auto_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "light_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "night_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }

        // The callback and monitor are always built, but registration waits until the
        // "consent_agreement" preference is true. Otherwise registerNetworkCallback has to be
        // called later for network events to arrive.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new NetworkMonitor();
        backgroundService = new com.galsatro.app.service.AppStateMonitor(this);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("consent_agreement", false)) {
            registerNetworkCallback();
        }

        /* 定时任务 */
        TimedConnectionAlarms.reschedule(this);
    }

    /**
     * dispatchChanged runs on every call, even when the callback is already registered.
     * Registration happens once, for Bluetooth, Ethernet, cellular and Wi-Fi, plus USB on API 31+.
     * After it, a registration event is reported to the VPN service and the sync foreground
     * service is started. If registering throws, the flag stays false and a later call tries
     * again.
     */
    public void registerNetworkCallback() {
        dispatchChanged();
        try {
            if (connectivityManager != null && !networkCallbackRegistered) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                if (Build.VERSION.SDK_INT >= 31) builder.addTransportType(NetworkCapabilities.TRANSPORT_USB);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest request = builder.build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
                networkCallbackRegistered = true;
                com.galsatro.app.service.HotspotConnectVpnService.reportNetworkEvent(getApplicationContext(), "app_network_callback_registered");
                com.galsatro.app.service.HotspotConnectForegroundService.startSyncService(getApplicationContext());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Kills this process by its pid; System.exit(0) follows in case the process is still running.
     */
    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Three checks in order: native package and signature binding, native signature, then the
     * Java-layer signature. The first that returns false, or any Throwable, makes the result
     * false.
     */
    public final boolean verifyIntegrity() {
        try {
            /*
             * 检测包名、签名不一致，退出应用
             */
            if (!com.galsatro.app.security.NativeVerifier.isStrictlyBoundToApp(this)) {
                return false;
            }
            /*
             * 检测应用签名不一致，退出应用
             */
            if (!com.galsatro.app.security.NativeVerifier.verifySignature(this)) {
                return false;
            }
            /*
             * 检测Java层签名是否一致，退出应用
             */
            if (!com.galsatro.app.security.SignatureVerifier.verify(this, false)) {
                return false;
            }

        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Releases the monitor first, then unregisters the callback only if it was registered, and
        // clears the flag.
        if (backgroundService != null) {
            backgroundService.release();
        }
        if (connectivityManager != null && networkCallbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallbackRegistered = false;
        }
        super.onTerminate();
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        super.unregisterComponentCallbacks(callback);
    }

    /**
     * Receives connectivity callbacks and fans them out to the app's services. It caches the last
     * capabilities of each network so that hasWifi and hasCellular can still classify a network
     * after ConnectivityManager no longer reports capabilities for it, as in onLost.
     */
    public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
        public final String TAG = NetworkMonitor.class.toString();
        /**
         * Filled in onCapabilitiesChanged and emptied per network in onLost. It is a
         * ConcurrentHashMap because callbacks and these lookups may run on different threads.
         */
        private final java.util.Map<Network, NetworkCapabilities> lastCapabilities = new java.util.concurrent.ConcurrentHashMap<>();

        public final boolean isWifiConnected() {
            return hasTransport(getApplicationContext(), NetworkCapabilities.TRANSPORT_WIFI);
        }

        public final boolean hasWifiTransport(NetworkCapabilities capabilities) {
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        /**
         * A restart is requested when auto-pause is enabled, or when no usable non-VPN network is
         * left.
         */
        public final boolean shouldReport(HotspotManager mgr) {
            return mgr.isAutoPauseEnabled() || !hasActiveNetwork(Application.this);
        }

        /**
         * Cellular is checked before Wi-Fi, so a network that carries both transports reports the
         * cellular reason.
         */
        public final String lostReason(Network network) {
            if (hasCellular(network)) return "app_network_callback_cellular_lost";
            if (hasWifi(network)) return "app_network_callback_wifi_lost";
            return "app_network_callback_lost";
        }

        public final boolean hasCellular(Network network) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) caps = lastCapabilities.get(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }

        public final boolean hasWifi(Network network) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) caps = lastCapabilities.get(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            dispatchAvailable();
            ChannelGuideManager.getInstance(getApplicationContext()).refresh();

            HotspotConnectVpnService.onNetworkAvailable(getApplicationContext());
            HotspotManager.getInstance(getApplicationContext()).refreshAutoStart();
            NetCoreService.requestNetworkSync();
        }

        /**
         * The transport and reason are worked out before the cache entry is removed, because both
         * may depend on it. If a usable Wi-Fi network is still up, it returns after the sync
         * request. Example: cellular drops while Wi-Fi stays up, so only dispatch and sync happen
         * and no restart is requested.
         */
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            dispatchChanged();
            boolean isWifiLost = hasWifi(network);
            String reason = lostReason(network);
            lastCapabilities.remove(network);
            NetCoreService.requestNetworkSync();
            if (isWifiConnected()) {
                return;
            }
            HotspotConnectVpnService.onNetworkLost(getApplicationContext(), "app_network_callback_lost");
            HotspotManager manager = HotspotManager.getInstance(getApplicationContext());
            if (shouldReport(manager)) {
                manager.restartIfNeeded(reason);
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            // Stored first so that later lookups for this network see the newest capabilities. A
            // Wi-Fi network additionally triggers onNetworkAvailable.
            lastCapabilities.put(network, capabilities);
            dispatchChanged();
            ChannelGuideManager.getInstance(getApplicationContext()).refresh();
            HotspotManager.getInstance(getApplicationContext()).refreshAutoStart();
            NetCoreService.requestNetworkSync();

            if (hasWifiTransport(capabilities)) {
                HotspotConnectVpnService.onNetworkAvailable(getApplicationContext());
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        /**
         * Follows the same path as onLost with a fixed reason; no per-network cache entry is
         * involved.
         */
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            dispatchChanged();
            NetCoreService.requestNetworkSync();
            if (isWifiConnected()) {
                return;
            }
            HotspotConnectVpnService.onNetworkLost(getApplicationContext(), "app_network_callback_unavailable");
            HotspotManager manager = HotspotManager.getInstance(getApplicationContext());
            if (shouldReport(manager)) {
                manager.restartIfNeeded("app_network_callback_unavailable");
            }
        }
    }
}
