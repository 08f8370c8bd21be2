package unnamed;

import com.galsatro.app.hotspot.HotspotManager;

/**
 * The shared default handling of HotspotManager.Listener callbacks that a listener does not act on
 * itself. A credentials change needs nothing beyond the status update that follows it.
 */
public abstract class HotspotListenerDefaults {
    public static void onCredentialsChanged(HotspotManager.Listener listener, String ssid, String password) {
    }
}
