/*
 * Decides whether to start the mobile hotspot automatically, and either starts it or reports
 * through Result why it did not. The checks run in a fixed order: a saved switch value that is
 * off, the auto-start setting, an already running hotspot, then device readiness from
 * HotspotStates. startHotspot is called only after every check passes.
 */
package com.galsatro.app.hotspot;

import android.content.Context;

import unnamed.MaintenanceUtils;

public abstract class MobileHotspotAutoStartHelper {

    public enum Result {
        STARTED,
        ALREADY_ACTIVE,
        DISABLED,
        BLOCKED_UNSUPPORTED,
        BLOCKED_WIFI_DISABLED,
        BLOCKED_PERMISSION_REQUIRED,
        BLOCKED_LOCATION_REQUIRED
    }

    public static Result start(Context context) {
        Context applicationContext = context.getApplicationContext();
        int savedSwitchValue = MaintenanceUtils.getSavedSwitchValue(applicationContext);
        // The saved switch value counts only when one exists; in that case the maintenance state
        // is applied before returning DISABLED.
        if (MaintenanceUtils.hasSwitchValue(applicationContext)
                && !MaintenanceUtils.isSwitchOn(savedSwitchValue)) {
            MaintenanceUtils.applyMaintenanceState(applicationContext, savedSwitchValue);
            return Result.DISABLED;
        }

        HotspotManager hotspotManager = HotspotManager.getInstance(applicationContext);
        if (!hotspotManager.isAutoStartOnVpn()) {
            return Result.DISABLED;
        }

        HotspotManager.HotspotStatus2 snapshot = hotspotManager.getSnapshot();
        // Either DHCP running or a connection counts as active, so a second start is never issued.
        if (snapshot.dhcpEnabled || snapshot.connected) {
            return Result.ALREADY_ACTIVE;
        }

        // Device blockers are checked in order (unsupported, Wi-Fi off, permissions missing,
        // location needed), and the first one that fails is returned.
        HotspotStates.HotspotState state = HotspotStates.readState(applicationContext);
        if (!state.enabled) {
            return Result.BLOCKED_UNSUPPORTED;
        }
        if (!state.wifiEnabled) {
            return Result.BLOCKED_WIFI_DISABLED;
        }
        if (state.hasMissingPermissions()) {
            return Result.BLOCKED_PERMISSION_REQUIRED;
        }
        if (state.needsLocationPrompt()) {
            return Result.BLOCKED_LOCATION_REQUIRED;
        }

        hotspotManager.startHotspot();
        return Result.STARTED;
    }
}
