/*
 * Static hook taking a hotspot listener, a method name and extra text.
 */
package unnamed;

import com.galsatro.app.hotspot.HotspotManager;

public abstract class EventRecorder {
    public static void record(HotspotManager.Listener listener, String method, String extra) {}
}
