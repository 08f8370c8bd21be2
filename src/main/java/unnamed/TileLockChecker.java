package unnamed;

import com.galsatro.app.service.VpnQuickSettingsTileService;

public abstract class TileLockChecker {
    /**
     * Delegates to the service's isLocked; a null service throws NullPointerException.
     */
    public static boolean isTileLocked(VpnQuickSettingsTileService service) {
        return service.isLocked();
    }
}
