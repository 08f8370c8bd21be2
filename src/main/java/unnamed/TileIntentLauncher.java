package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

public abstract class TileIntentLauncher {
    /**
     * Collapses the panel and starts the activity; the form for releases before API 34.
     */
    @SuppressWarnings("deprecation")
    public static void startActivityAndCollapse(TileService service, Intent intent) {
        service.startActivityAndCollapse(intent);
    }

    /**
     * Collapses the panel and starts the activity in the form the release takes: from API 34
     * through a PendingIntent.
     */
    public static void launch(TileService service, Intent intent) {
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            TilePendingIntentLauncher.startActivityAndCollapse(service, pendingIntent);
        } else {
            startActivityAndCollapse(service, intent);
        }
    }
}
