/*
 * Keeps two package lists, an allow list and a deny list, each with its own on/off flag in the
 * default shared preferences, and resolves them into one effective filter. loadFilterState reads
 * both flags and both sets through isFilterEnabled and loadFilterSet, then picks ALLOW, DENY or
 * NONE. saveFilterSet and setFilterEnabled write the same keys the loaders read, and they use
 * apply, so the value is visible in memory at once but reaches disk later. reconnectIfActive
 * restarts a running VPN connection so that it picks up changed settings.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsatro.app.service.HotspotConnectVpnService;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class HotspotConnectAppFilterStore {
    /**
     * Shared main-looper handler, so the delayed VPN start always runs on the main thread whatever
     * thread called reconnectIfActive.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each constant holds the key of its package set and the key of its enabled flag; the
     * constructor takes the set key first and the flag key second.
     */
    public enum FilterListType {
        ALLOW("hotspot_connect_allowed_packages", "hotspot_connect_allowed_enabled"),
        DENY("hotspot_connect_denied_packages", "hotspot_connect_denied_enabled");

        final String enabledKey;
        final String preferenceKey;

        FilterListType(String str, String str2) {
            this.preferenceKey = str;
            this.enabledKey = str2;
        }
    }

    public enum EffectiveMode {
        NONE,
        ALLOW,
        DENY
    }

    /**
     * Snapshot from loadFilterState. In ALLOW or DENY mode, effective is the same set instance as
     * allowed or denied; in NONE mode it is a new empty set.
     */
    public static final class FilterState {
        public final LinkedHashSet allowed;
        public final boolean allowEnabled;
        public final boolean denyEnabled;
        public final EffectiveMode mode;
        public final LinkedHashSet effective;
        public final LinkedHashSet denied;

        /**
         * Argument order: allow flag, deny flag, allow set, deny set, mode, effective set.
         */
        public FilterState(boolean z, boolean z2, LinkedHashSet linkedHashSet,
                LinkedHashSet linkedHashSet2, EffectiveMode effectiveMode,
                LinkedHashSet linkedHashSet3) {
            this.allowEnabled = z;
            this.denyEnabled = z2;
            this.allowed = linkedHashSet;
            this.denied = linkedHashSet2;
            this.mode = effectiveMode;
            this.effective = linkedHashSet3;
        }
    }

    public static FilterState loadFilterState(Context context) {
        boolean isFilterEnabled = isFilterEnabled(context, FilterListType.ALLOW);
        boolean isFilterEnabled2 = isFilterEnabled(context, FilterListType.DENY);
        LinkedHashSet loadFilterSet = loadFilterSet(context, FilterListType.ALLOW);
        LinkedHashSet loadFilterSet2 = loadFilterSet(context, FilterListType.DENY);
        // The allow list wins whenever it is on and non-empty, even if the deny list is also on;
        // for example, allow on with {a} and deny on with {b} gives ALLOW with effective {a}.
        if (isFilterEnabled && !loadFilterSet.isEmpty()) {
            return new FilterState(isFilterEnabled, isFilterEnabled2, loadFilterSet, loadFilterSet2,
                    EffectiveMode.ALLOW, loadFilterSet);
        }
        // An enabled but empty list counts the same as a disabled one, so an empty deny list also
        // lands in NONE.
        if (!isFilterEnabled2 || loadFilterSet2.isEmpty()) {
            return new FilterState(isFilterEnabled, isFilterEnabled2, loadFilterSet, loadFilterSet2,
                    EffectiveMode.NONE, new LinkedHashSet());
        }
        return new FilterState(isFilterEnabled, isFilterEnabled2, loadFilterSet, loadFilterSet2,
                EffectiveMode.DENY, loadFilterSet2);
    }

    public static LinkedHashSet loadFilterSet(Context context,
            FilterListType filterListType) {
        // getStringSet returns null when the key has never been written; this is handled below as
        // an empty set.
        Set stringSet = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getStringSet(filterListType.preferenceKey, null);
        // The result is always a new set, so a caller can change it without altering the set held
        // by the preferences.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        if (stringSet != null) {
            Iterator it = stringSet.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                // TextUtils.isEmpty is true for both null and "", so neither kind of entry gets
                // through.
                if (!TextUtils.isEmpty(str)) {
                    linkedHashSet.add(str);
                }
            }
        }
        return linkedHashSet;
    }

    /**
     * A flag that was never written reads as false, so both lists start out off.
     */
    public static boolean isFilterEnabled(Context context, FilterListType filterListType) {
        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(filterListType.enabledKey, false);
    }

    /**
     * Returns true only when a restart was scheduled. It returns false when the service is neither
     * CONNECTED nor CONNECTING, or when no usable server and port can be found.
     */
    public static boolean reconnectIfActive(Context context) {
        final Context applicationContext = context.getApplicationContext();
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService
                .getConnectionStatus(applicationContext);
        if (status.state != HotspotConnectVpnService.ConnectionState.CONNECTED
                && status.state != HotspotConnectVpnService.ConnectionState.CONNECTING) {
            return false;
        }
        // The live connection's server and port are preferred. The saved preferences fill in only
        // when the status has an empty server or a port of zero or less.
        String str = status.server;
        if (TextUtils.isEmpty(str)) {
            str = HotspotPreferences.getServer(applicationContext);
        }
        int i = status.port;
        if (i <= 0) {
            i = HotspotPreferences.getPort(applicationContext);
        }
        // This check runs again after the fallback, because the saved values may also be empty or
        // zero.
        if (TextUtils.isEmpty(str) || i <= 0) {
            return false;
        }
        // These final copies exist so the anonymous Runnable can capture the resolved values.
        final String str2 = str;
        final int i2 = i;
        // Stop runs right away on the caller's thread; the matching start runs 300 ms later on the
        // main looper.
        HotspotConnectVpnService.stopVpn(applicationContext);
        // Restart shortly after stopping so the new filter settings take effect.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                HotspotConnectVpnService.startVpn(applicationContext, str2, i2);
            }
        }, 300L);
        return true;
    }

    /**
     * Stores a new set that holds only the non-empty strings from the input, so null and ""
     * entries are dropped. The input set itself must not be null.
     */
    public static void saveFilterSet(Context context, FilterListType filterListType, Set set) {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (!TextUtils.isEmpty(str)) {
                linkedHashSet.add(str);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putStringSet(filterListType.preferenceKey, linkedHashSet).apply();
    }

    /**
     * Only the flag changes; the stored package set is left as it is, so turning a list back on
     * restores its earlier contents.
     */
    public static void setFilterEnabled(Context context, FilterListType filterListType,
            boolean z) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(filterListType.enabledKey, z).apply();
    }
}
