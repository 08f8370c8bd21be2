/*
 * Reads and writes one boolean in the default SharedPreferences of the application context, so any
 * context passed in reaches the same store. MainIntents reads it to open the hotspot create page.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether the app opens on the mobile-hotspot page at launch. */
public abstract class MobileHotspotPreferences {
    public static final String KEY_PREFER_OPEN = "mobile_hotspot_prefer_open_on_launch";

    public static boolean isPreferOpenMobileHotspot(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(KEY_PREFER_OPEN, false);
    }

    public static void setPreferOpenMobileHotspot(Context context, boolean enabled) {
        // apply writes to disk in the background, and a read made straight after still returns the
        // new value from memory.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(KEY_PREFER_OPEN, enabled).apply();
    }
}
