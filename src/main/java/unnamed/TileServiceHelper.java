/*
 * Asks the system to re-query a fixed quick-settings tile service in this app's package, doing
 * nothing on failure.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public abstract class TileServiceHelper {
    public static void requestTileListeningState(Context ctx) {
        if (ctx == null) {
            return;
        }
        // TileService exists only from API level 24, so older devices return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        Context appContext = ctx.getApplicationContext();
        try {
            // Reflection keeps the call from linking directly to the class, and any failure is
            // swallowed.
            Class<?> tileServiceClass = Class.forName("android.service.quicksettings.TileService");
            Method requestListeningState = tileServiceClass.getMethod("requestListeningState", Context.class, ComponentName.class);
            requestListeningState.invoke(null, appContext, new ComponentName(appContext.getPackageName(), "com.galsatro.app.service.HotspotConnectQuickSettingsTileService"));
        } catch (Throwable ignored) {
        }
    }
}
