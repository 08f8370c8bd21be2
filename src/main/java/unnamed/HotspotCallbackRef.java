/*
 * Returns the Class object of WifiManager.LocalOnlyHotspotCallback for callers that need a class
 * reference.
 */
package unnamed;

import android.net.wifi.WifiManager;

public abstract class HotspotCallbackRef {
    public static Class hotspotCallbackClass() {
        return WifiManager.LocalOnlyHotspotCallback.class;
    }
}
