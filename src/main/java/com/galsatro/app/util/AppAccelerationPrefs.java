/*
 * Reads and writes the two SharedPreferences booleans that decide the acceleration mode. When
 * "globalProxy" is true the mode is ALL, whatever the exclude flag holds.
 */
package com.galsatro.app.util;

import android.content.SharedPreferences;

public abstract class AppAccelerationPrefs {

    /** A missing globalProxy value means accelerate all. */
    public static AppAccelerationPolicy.Mode getMode(SharedPreferences preferences) {
        // Missing exclude flag defaults to false, so a non-global setup means SELECTED.
        return AppAccelerationPolicy.modeFor(preferences.getBoolean("globalProxy", true),
                isExcludeSelected(preferences));
    }

    public static boolean isExcludeSelected(SharedPreferences preferences) {
        return preferences.getBoolean("app_acceleration_exclude_selected", false);
    }

    public static void setExcludeSelectedMode(SharedPreferences preferences, boolean value) {
        // Both keys go in one edit, so choosing an include or exclude mode also turns global mode
        // off.
        preferences.edit().putBoolean("globalProxy", false)
                .putBoolean("app_acceleration_exclude_selected", value).apply();
    }

    public static void setGlobalProxyOff(SharedPreferences preferences, boolean value) {
        // The stored value is inverted: passing true writes globalProxy false.
        preferences.edit().putBoolean("globalProxy", !value).apply();
    }
}
