package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galsatro.app.util.AppAccelerationPolicy;
import com.galsatro.app.util.AppAccelerationPrefs;

/**
 * The two ways the app can connect by itself, which exclude each other: the main VPN's
 * auto-connect ("openAutoConnect", with timed connection beside it) and the hotspot connection's
 * auto-connect (the "feature" pair).
 */
public abstract class NetworkFeatureUtil {
    public static final String KEY_MAIN_AUTO_CONNECT = "openAutoConnect";
    public static final String KEY_HOTSPOT_AUTO_CONNECT = "hotspot_connect_auto_connect";

    public static boolean isAutoConnectEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MAIN_AUTO_CONNECT, false);
    }

    public static boolean isFeatureEnabled(Context context) {
        return prefs(context).getBoolean(KEY_HOTSPOT_AUTO_CONNECT, false);
    }

    public static void setFeatureEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HOTSPOT_AUTO_CONNECT, enabled).apply();
    }

    /** Turning on hotspot auto-connect conflicts with the main auto-connect or timed connection. */
    public static boolean isConflicting(Context context) {
        return isAutoConnectEnabled(context) || TimedConnectionAlarms.loadSettings(context).timedEnabled;
    }

    /** Turning on main auto-connect or timed connection conflicts with hotspot auto-connect. */
    public static boolean hasFeatureConflict(Context context) {
        return isFeatureEnabled(context);
    }

    /** Hotspot connecting is closed while the saved hotspot switch says the feature is not on. */
    public static boolean isHotspotConnectBlocked(Context context) {
        return MaintenanceUtils.hasSwitchValue(context)
                && !MaintenanceUtils.isSwitchOn(MaintenanceUtils.getSavedSwitchValue(context));
    }

    public static boolean shouldAutoConnectHotspot(Context context) {
        return isFeatureEnabled(context) && !isHotspotConnectBlocked(context);
    }

    /** True unless every app is accelerated, i.e. the stored app list is in use. */
    public static boolean isAppListEnabled(Context context) {
        return AppAccelerationPrefs.getMode(prefs(context)) != AppAccelerationPolicy.Mode.ALL;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
