package unnamed;

import android.service.quicksettings.TileService;

public abstract class TileUnlockRunner {
    /**
     * Asks the user to unlock the device, then runs the action.
     */
    public static void unlockAndRun(TileService service, Runnable action) {
        service.unlockAndRun(action);
    }
}
