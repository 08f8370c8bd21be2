/*
 * Caches a remote off/on/offline switch for the hotspot feature, plus a maintenance title and
 * text, in the default SharedPreferences. fetchMaintenance requests the setting, normalizes it and
 * rewrites the cache only when it differs, then calls applyMaintenanceState and the optional
 * callback. Whenever the value is anything other than SWITCH_ON, applyMaintenanceState turns the
 * hotspot features off and showBlocked shows the cached text. The read methods fall back to the
 * default constants when the context is null or the stored text is blank.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.api.ApiServer;
import com.galsatro.app.api.SettingApi;
import com.galsatro.app.data.SettingValue;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.service.HotspotConnectVpnService;

public abstract class MaintenanceUtils {

    public static final String MAINTENANCE_DEFAULT_CONTENT = "\u8be5\u529f\u80fd\u6682\u672a\u5f00\u653e\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002";

    public static final String MAINTENANCE_DEFAULT_TITLE = "\u529f\u80fd\u7ef4\u62a4\u4e2d";

    /**
     * Only these three values are kept; sanitizeSwitchValue maps any other integer to SWITCH_OFF.
     */
    public static final int SWITCH_OFF = 0;

    public static final int SWITCH_ON = 1;

    public static final int OFFLINE_MODE = 2;

    /**
     * These three keys are always written together by fetchMaintenance and read back by the
     * getters below.
     */
    private static final String PREF_MAINTENANCE_CONTENT = "mobile_hotspot_maintenance_content";

    private static final String PREF_MAINTENANCE_TITLE = "mobile_hotspot_maintenance_title";

    private static final String PREF_SWITCH_VALUE = "mobile_hotspot_switch_value";

    /**
     * This method and the next two forward unchanged to sanitizeSwitchValue, trimOrDefault and
     * getDefaultPrefs.
     */
    public static int normalizeSwitchValue(int switchValue) {
        return sanitizeSwitchValue(switchValue);
    }

    public static String nonBlankOrDefault(String value, String defaultValue) {
        return trimOrDefault(value, defaultValue);
    }

    public static SharedPreferences getPrefs(Context context) {
        return getDefaultPrefs(context);
    }

    public static void applyMaintenanceState(Context context, int switchValue) {
        // Returns early only for SWITCH_ON. Both SWITCH_OFF and OFFLINE_MODE fall through and shut
        // the hotspot features down.
        if (context == null || isSwitchOn(switchValue)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        HotspotManager hotspotManager = HotspotManager.getInstance(appContext);
        hotspotManager.setAutoStartOnVpn(false);
        MobileHotspotPreferences.setPreferOpenMobileHotspot(appContext, false);
        NetworkFeatureUtil.setFeatureEnabled(appContext, false);
        hotspotManager.setAutoStartOnVpn(false);

        HotspotManager.HotspotStatus2 snapshot = hotspotManager.getSnapshot();
        // Disables the hotspot if any one of the three snapshot fields reports it as active.
        if (snapshot.dhcpEnabled || snapshot.connected || snapshot.mobileEnabled) {
            hotspotManager.disableHotspot();
        }

        HotspotConnectVpnService.ConnectionState connectionState = HotspotConnectVpnService.getStatus(appContext).state;
        // Disconnects only from the CONNECTED, CONNECTING or PAUSED states; any other state is
        // left as it is.
        if (connectionState == HotspotConnectVpnService.ConnectionState.CONNECTED ||
                connectionState == HotspotConnectVpnService.ConnectionState.CONNECTING ||
                connectionState == HotspotConnectVpnService.ConnectionState.PAUSED) {
            HotspotConnectVpnService.disconnect(appContext);
        }
    }

    public static String getMaintenanceContent(Context context) {
        if (context == null) {
            return MAINTENANCE_DEFAULT_CONTENT;
        }
        // The stored text is trimmed, so a missing, empty or whitespace-only entry falls back to
        // the default content.
        return trimOrDefault(getDefaultPrefs(context).getString(PREF_MAINTENANCE_CONTENT, MAINTENANCE_DEFAULT_CONTENT), MAINTENANCE_DEFAULT_CONTENT);
    }

    public static String getMaintenanceTitle(Context context) {
        if (context == null) {
            return MAINTENANCE_DEFAULT_TITLE;
        }
        return trimOrDefault(getDefaultPrefs(context).getString(PREF_MAINTENANCE_TITLE, MAINTENANCE_DEFAULT_TITLE), MAINTENANCE_DEFAULT_TITLE);
    }

    /** Tells the user that the hotspot features are closed, with the saved maintenance text. */
    public static void showBlocked(Context context, int switchValue) {
        if (context == null || isSwitchOn(switchValue)) {
            return;
        }
        Toast.makeText(context, getMaintenanceContent(context), Toast.LENGTH_LONG).show();
    }

    public static int getSavedSwitchValue(Context context) {
        if (context == null) {
            return SWITCH_OFF;
        }
        // A missing key reads as SWITCH_OFF, and an out-of-range stored value such as 5 is also
        // sanitized to SWITCH_OFF.
        return sanitizeSwitchValue(getDefaultPrefs(context).getInt(PREF_SWITCH_VALUE, SWITCH_OFF));
    }

    /**
     * Tells "never stored" apart from a stored SWITCH_OFF, which getSavedSwitchValue alone cannot
     * do.
     */
    public static boolean hasSwitchValue(Context context) {
        return context != null && getDefaultPrefs(context).contains(PREF_SWITCH_VALUE);
    }

    public static boolean isSwitchOn(int switchValue) {
        return sanitizeSwitchValue(switchValue) == SWITCH_ON;
    }

    public static boolean isOfflineMode(int switchValue) {
        return sanitizeSwitchValue(switchValue) == OFFLINE_MODE;
    }

    /**
     * Whitelist: 1 and 2 pass through unchanged, while 0, -1, 3 or any other value becomes 0.
     */
    public static int sanitizeSwitchValue(int switchValue) {
        if (switchValue == SWITCH_ON || switchValue == OFFLINE_MODE) {
            return switchValue;
        }
        return SWITCH_OFF;
    }

    /**
     * For example, "  Title " gives "Title", while null, "" and "   " all give defaultValue.
     */
    public static String trimOrDefault(String value, String defaultValue) {
        if (value != null) {
            String trimmed = value.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return defaultValue;
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        // Always resolves through the application context, so every Context passed in reaches the
        // same preference file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Refreshes without lifecycle binding or a callback. On success it still updates the cache and
     * runs applyMaintenanceState.
     */
    public static void refreshMaintenance(Context context) {
        fetchMaintenance(context, null, null);
    }

    public static void fetchMaintenance(Context context, LifecycleOwner owner, final MaintenanceCallback callback) {
        if (context == null) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        ApiServer.ApiHandler handler = new SettingApi().getMobileHotspotSwitch();
        // Binding to a lifecycle is optional; refreshMaintenance passes no owner.
        if (owner != null) {
            handler.bindLifecycle(owner);
        }

        handler.start(new ApiCallback<SettingValue>() {
            @Override
            public void onSuccess(SettingValue setting) {
                super.onSuccess(setting);
                // A null setting counts as SWITCH_OFF with the default title and content, so it
                // also triggers the shutdown.
                int remoteValue = normalizeSwitchValue(setting == null ? SWITCH_OFF : setting.getValue());
                int cachedValue = getSavedSwitchValue(appContext);
                String remoteTitle = nonBlankOrDefault(setting == null ? null : setting.getMaintenanceTitle(), MAINTENANCE_DEFAULT_TITLE);
                String remoteContent = nonBlankOrDefault(setting != null ? setting.getMaintenanceContent() : null, MAINTENANCE_DEFAULT_CONTENT);
                String cachedTitle = getMaintenanceTitle(appContext);
                String cachedContent = getMaintenanceContent(appContext);
                // Compares against the cached values after defaults have been applied. For
                // example, a blank remote title and a missing cached title both resolve to the
                // default and count as unchanged.
                boolean changed = cachedValue != remoteValue
                        || !TextUtils.equals(cachedTitle, remoteTitle)
                        || !TextUtils.equals(cachedContent, remoteContent);

                if (changed) {
                    // The three keys are written in one asynchronous apply() call, and only when
                    // something differs.
                    getPrefs(appContext).edit()
                            .putInt(PREF_SWITCH_VALUE, remoteValue)
                            .putString(PREF_MAINTENANCE_TITLE, remoteTitle)
                            .putString(PREF_MAINTENANCE_CONTENT, remoteContent)
                            .apply();
                }

                // Runs on every successful fetch, even when nothing changed, so the shutdown is
                // applied again each time the switch is not on.
                applyMaintenanceState(appContext, remoteValue);
                if (callback != null) {
                    // changed tells the caller whether the cache was rewritten.
                    callback.onResult(remoteValue, changed);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures leave the cached values and the hotspot state untouched; only the
                // callback is told.
                super.onError(e);
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onServerError(int errorCode, String errorMsg) {
                super.onServerError(errorCode, errorMsg);
                if (callback != null) {
                    callback.onServerError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Only onResult must be implemented; both failure hooks do nothing by default.
     */
    public interface MaintenanceCallback {
        void onResult(int switchValue, boolean changed);

        default void onFailure(Exception exception) {
        }

        default void onServerError(int errorCode, String errorMsg) {
        }
    }
}
