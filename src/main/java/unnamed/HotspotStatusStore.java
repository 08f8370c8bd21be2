/*
 * Holds the newest hotspot status for the whole process, created on first use. publish ignores
 * null, so getLatest returns null until a status arrives and keeps the last real one after that.
 */
package unnamed;

import android.content.Context;

import com.galsatro.app.hotspot.HotspotManager;

/** Holds the last status HotspotManager published, one store per process. */
public final class HotspotStatusStore {
    public static HotspotStatusStore instance;

    /**
     * volatile, so a status published on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile HotspotManager.HotspotStatus2 latest;

    /**
     * synchronized, so threads racing on first use still share one instance.
     */
    public static synchronized HotspotStatusStore get(Context context) {
        if (instance == null) {
            instance = new HotspotStatusStore();
        }
        return instance;
    }

    public void publish(HotspotManager.HotspotStatus2 status) {
        if (status != null) {
            latest = status;
        }
    }

    public HotspotManager.HotspotStatus2 getLatest() {
        return latest;
    }
}
