/*
 * Stores the last service state as an enum ordinal in private shared preferences. It also notifies
 * one weakly held listener and asks the system to refresh the quick-settings tile. publishState
 * does all three in order: save, notify, then request a tile update.
 */
package com.galsatro.app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.ref.WeakReference;

public abstract class TileStateStore {
    public interface Listener {
        void onStateChanged(ServiceState.State state);
    }

    private static final String PREFS_NAME = "vpn_quick_settings_tile";
    private static final String LAST_STATE = "last_state";
    /**
     * Weak, so registering a listener does not keep it alive; get returns null once it is
     * collected.
     */
    public static WeakReference listener = new WeakReference(null);

    public static ServiceState.State loadState(Context context, ServiceState.State fallback) {
        if (context == null) return fallback;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When nothing is stored, the fallback's own ordinal comes back and maps to the fallback.
        int ordinal = prefs.getInt(LAST_STATE, fallback.ordinal());
        ServiceState.State[] allStates = ServiceState.State.values();
        // A stored ordinal outside the current enum range yields the fallback instead of throwing.
        if (ordinal < 0 || ordinal >= allStates.length) return fallback;
        return allStates[ordinal];
    }

    public static void saveState(Context context, ServiceState.State state) {
        if (context == null || state == null) return;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously, so a loadState right after still sees the new value through
        // the same preferences object.
        prefs.edit().putInt(LAST_STATE, state.ordinal()).apply();
    }

    public static void publishState(Context context, ServiceState.State state) {
        saveState(context, state);
        Listener current = (Listener) listener.get();
        if (current != null) {
            current.onStateChanged(state);
        }
        requestTileUpdate(context);
    }

    public static void setListener(Listener value) {
        listener = new WeakReference(value);
    }

    public static void clearListener(Listener value) {
        // Only the registered instance can clear itself, so an old listener cannot remove a newer
        // one.
        if ((Listener) listener.get() == value) {
            listener.clear();
        }
    }

    public static void requestTileUpdate(Context context) {
        // Below API 24 the tile update is skipped.
        if (context == null || Build.VERSION.SDK_INT < 24) return;
        Context app = context.getApplicationContext();
        try {
            // The call goes through reflection, and any Throwable, including a missing class or
            // method, is swallowed.
            Class.forName("android.service.quicksettings.TileService")
                    .getMethod("requestListeningState", Context.class, ComponentName.class)
                    .invoke(null, app, new ComponentName(app.getPackageName(),
                            "com.galsatro.app.service.VpnQuickSettingsTileService"));
        } catch (Throwable throwable) {
            // Best effort; failures are ignored.
        }
    }
}
