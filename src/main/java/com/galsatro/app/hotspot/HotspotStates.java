/*
 * Builds an immutable snapshot of hotspot readiness from system state. The location switch and the
 * fine location permission count only on API 23 to 32, while API 33 and up need the nearby Wi-Fi
 * devices permission instead.
 */
package com.galsatro.app.hotspot;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import unnamed.LocalNetworkPermission;

/** 汇总热点、Wi-Fi、定位开关与缺失权限，得出就绪状态。 */
public abstract class HotspotStates {
    public static HotspotState readState(Context context) {
        // Uses the application context so the result holds no reference to the caller's context.
        Context appContext = context.getApplicationContext();
        boolean enabled = HotspotManager.getInstance(appContext).isHotspotEnabled();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        // Location is required from API 23 (M) up to but not including API 33 (TIRAMISU); outside
        // that range locationEnabled is reported true.
        boolean needsLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        boolean locationEnabled = !needsLocation || isLocationEnabled(appContext);
        ArrayList<String> permissions = new ArrayList<>();
        // The local network permission is checked on every API level.
        if (!LocalNetworkPermission.isGranted(appContext)) {
            permissions.add("android.permission.ACCESS_LOCAL_NETWORK");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.NEARBY_WIFI_DEVICES")
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.NEARBY_WIFI_DEVICES");
            }
        } else if (needsLocation && ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return new HotspotState(enabled, wifiEnabled, needsLocation, locationEnabled, permissions);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // API 28 and later query the manager directly; older versions read LOCATION_MODE, and a
        // missing setting counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException ignored) {
            return false;
        }
    }

    public static final class HotspotState {
        public final boolean enabled;
        public final boolean wifiEnabled;
        public final boolean needsLocation;
        public final boolean locationEnabled;
        public final String[] missingPermissions;

        public HotspotState(boolean enabled, boolean wifiEnabled, boolean needsLocation,
                             boolean locationEnabled, List<String> missingPermissions) {
            this.enabled = enabled;
            this.wifiEnabled = wifiEnabled;
            this.needsLocation = needsLocation;
            this.locationEnabled = locationEnabled;
            // Copies the list into an array, so later changes to the list do not alter this state.
            this.missingPermissions = missingPermissions.toArray(new String[0]);
        }

        public boolean isReady() {
            // Example: hotspot and Wi-Fi on and no missing permissions, but location off on API
            // 29, gives false through needsLocationPrompt.
            return enabled && wifiEnabled && !hasMissingPermissions() && !needsLocationPrompt();
        }

        public boolean hasMissingPermissions() {
            return missingPermissions.length > 0;
        }

        public boolean needsLocationPrompt() {
            return needsLocation && !locationEnabled;
        }
    }
}
