/*
 * Reads and writes one boolean in the default shared preferences; it is false until first set, and
 * both calls resolve the store from the application context.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether the app opens on the connect-hotspot page at launch. */
public abstract class PreferOpenUtil {
    public static final String KEY_PREFER_OPEN = "hotspot_connect_prefer_open_on_launch";

    public static boolean isPreferOpenEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(KEY_PREFER_OPEN, false);
    }

    public static void setPreferOpenEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory value at once and writes to disk later, so an immediate
        // isPreferOpenEnabled already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(KEY_PREFER_OPEN, enabled).apply();
    }
}
