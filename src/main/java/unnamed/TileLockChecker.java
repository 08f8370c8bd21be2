/*
 * Returns the device lock state as reported by the given quick-settings TileService.
 */
package unnamed;

import android.service.quicksettings.TileService;

public abstract class TileLockChecker {
    public static boolean isTileLocked(TileService service) {
        return service.isLocked();
    }
}
