package unnamed;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

public abstract class TilePendingIntentLauncher {
    /**
     * Collapses the panel and starts the activity through a PendingIntent, as API 34 requires.
     */
    @RequiresApi(api = 34)
    public static void startActivityAndCollapse(TileService service, PendingIntent pendingIntent) {
        service.startActivityAndCollapse(pendingIntent);
    }
}
