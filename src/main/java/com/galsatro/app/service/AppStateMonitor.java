package com.galsatro.app.service;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

/**
 * Keeps a low-latency Wi-Fi lock while anything that needs steady latency is active (the Home
 * screen in view, the VPN's latency probing, the shared hotspot) and the device is on Wi-Fi. Owners
 * report themselves through the static calls; the Application's instance evaluates the lock when
 * they change and when the network does.
 */
public final class AppStateMonitor {
    public static final LockAcquirer.LockTracker tracker = new LockAcquirer.LockTracker();
    public static volatile AppStateMonitor instance;
    public final Context context;
    public final ConnectivityManager connectivityManager;

    public AppStateMonitor(Application application) {
        this.context = application;
        this.connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        instance = this;
    }

    public static void reportEvent(Object owner, boolean active) {
        synchronized (tracker.monitor) {
            tracker.setHolder(owner, active);
        }
        AppStateMonitor current = instance;
        if (current != null) current.requestEvaluate();
    }

    public static void setHotspotActive(Object owner, boolean active) {
        reportEvent(owner, active);
    }

    /**
     * A network came up: the lock is taken again for it, within the throttle.
     */
    public void requestRefresh() {
        synchronized (tracker.monitor) {
            tracker.requestRelease();
        }
        requestEvaluate();
    }

    public void requestEvaluate() {
        boolean onWifi = isOnWifi();
        synchronized (tracker.monitor) {
            tracker.refresh(onWifi, SystemClock.elapsedRealtime(),
                    () -> WifiLockHelper.acquireLock(context, "galsatro:latency"));
        }
    }

    public void release() {
        synchronized (tracker.monitor) {
            tracker.dispose();
        }
        if (instance == this) instance = null;
    }

    public final boolean isOnWifi() {
        if (connectivityManager == null) return false;
        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
