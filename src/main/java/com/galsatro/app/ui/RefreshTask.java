/*
 * Runs on the main handler as the activity's only refreshTask and reads and writes the activity's
 * package-private refresh flags and executor directly.
 */
package com.galsatro.app.ui;

import android.os.SystemClock;

import com.galsatro.app.hotspot.HotspotManager;

import java.util.ArrayList;
import java.util.List;

// Loads the connected devices off the main thread and schedules the next refresh.
class RefreshTask implements Runnable {
    private final MobileHotspotDevicesActivity activity;

    RefreshTask(MobileHotspotDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Hotspot off: resets the flags and shows an empty list instead of querying.
        if (!activity.active) {
            activity.refreshing = false;
            activity.refreshPending = false;
            activity.updateDevices(new ArrayList<HotspotManager.ClientSession>());
            return;
        }
        // A query is already running, so this run is turned into a follow-up request.
        if (activity.refreshing) {
            activity.refreshPending = true;
            return;
        }
        activity.refreshing = true;
        // Stamped when the query starts, so requestRefresh measures the minimum gap from start to
        // start.
        activity.lastRefreshTime = SystemClock.elapsedRealtime();
        activity.executor.execute(() -> {
            final List<HotspotManager.ClientSession> devices = activity.hotspotManager.queryConnectedDevices();
            activity.runOnUiThread(() -> {
                // refreshing is cleared before the early returns, so a closing or disabled screen
                // never stays marked busy.
                activity.refreshing = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (!activity.active) {
                    activity.updateDevices(new ArrayList<HotspotManager.ClientSession>());
                    return;
                }
                activity.updateDevices(devices);
                // A pending request goes through requestRefresh, which respects the minimum
                // interval. Otherwise the next poll waits for the idle delay.
                if (activity.refreshPending) {
                    activity.refreshPending = false;
                    activity.requestRefresh();
                } else {
                    activity.scheduleRefresh();
                }
            });
        });
    }
}
