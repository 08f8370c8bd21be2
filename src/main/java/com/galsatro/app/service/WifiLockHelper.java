/*
 * Acquires a Wi-Fi lock through LockAcquirer.acquireFirst, supplying a factory that builds an
 * unreference-counted WifiLock for each mode tried. Every failure path returns a NONE acquisition
 * with a null handle instead of throwing.
 */
package com.galsatro.app.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Objects;

public abstract class WifiLockHelper {
    public static LockAcquirer.Acquisition acquireLock(Context context, String tag) {
        if (context == null) return new LockAcquirer.Acquisition(LockAcquirer.LockMode.NONE, null);
        try {
            Context applicationContext = context.getApplicationContext();
            // The application context is preferred, and the given context is used only when that
            // is null.
            WifiManager wifiManager = (WifiManager) (applicationContext != null
                    ? applicationContext : context).getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return new LockAcquirer.Acquisition(LockAcquirer.LockMode.NONE, null);
            // A null or empty tag falls back to a fixed default.
            String lockTag = tag == null || tag.isEmpty() ? "galsatro:latency" : tag;
            LockAcquirer.Acquisition acquisition = LockAcquirer.acquireFirst(Build.VERSION.SDK_INT, mode -> {
                // LOW_LATENCY maps to the full low-latency Wi-Fi mode, and every other mode maps
                // to full high-performance.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                        mode == LockAcquirer.LockMode.LOW_LATENCY
                                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        lockTag);
                // Without reference counting, one release frees the lock however many times
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                return new WifiLockHandle(wifiLock);
            });
            if (acquisition.mode != LockAcquirer.LockMode.NONE) {
                Objects.toString(acquisition.mode);
            }
            return acquisition;
        } catch (RuntimeException | LinkageError ex) {
            // Any runtime or linkage error, such as from getSystemService, becomes a NONE result.
            return new LockAcquirer.Acquisition(LockAcquirer.LockMode.NONE, null);
        }
    }
}
