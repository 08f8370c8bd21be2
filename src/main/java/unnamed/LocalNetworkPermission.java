package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The "nearby devices (local network)" permission that reaching devices on the local network needs
 * from Android 16 (API 36). Earlier releases have no such runtime permission, so it counts as held.
 */
public abstract class LocalNetworkPermission {
    public static final String PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK";

    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT < 36) {
            return true;
        }
        return context != null
                && ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }
}
