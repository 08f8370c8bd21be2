package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.TileService;

/**
 * Tells the system the mobile hotspot tile has a new status, so it binds the tile service and the
 * tile redraws even while its panel is closed.
 */
public abstract class ServiceNotifier {
    public static void update(Context context) {
        if (context == null || Build.VERSION.SDK_INT < 24) return;
        Context app = context.getApplicationContext();
        try {
            TileService.requestListeningState(app, new ComponentName(app.getPackageName(),
                    "com.galsatro.app.service.MobileHotspotQuickSettingsTileService"));
        } catch (RuntimeException ignored) {
            // Best effort, like the VPN tile's update request.
        }
    }
}
