package unnamed;

import android.content.Intent;
import android.service.quicksettings.TileService;

public abstract class TileIntentLauncher {
    /**
     * Collapses the panel and starts the activity; the form for releases before API 34.
     */
    @SuppressWarnings("deprecation")
    public static void startActivityAndCollapse(TileService service, Intent intent) {
        service.startActivityAndCollapse(intent);
    }
}
