/*
 * Keeps a ten-minute detailed-diagnostics window in the default shared preferences, open only to
 * the user whose stored username matches a fixed value. activate stores an absolute expiry time,
 * and getRemainingTimeMs reads it back. isActive and isEnabled both reduce to the remaining time
 * being above zero. Reading also cleans up: a non-matching user or an elapsed window removes the
 * stored expiry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galsatro.app.data.UserData;

public abstract class HotspotDiagnostics {
    private static final String KEY_DETAILED_DIAGNOSTIC_EXPIRES_AT = "hotspot_detailed_diagnostic_expires_at";
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private static final long DETAIL_DURATION_MS = 10L * 60L * 1000L;

    public static boolean isDiagnosticUser(Context context) {
        if (context == null) {
            return false;
        }

        Context appContext = context.getApplicationContext();
        UserData userData = SessionPrefs.getUserData(appContext);

        if (userData == null) {
            return false;
        }

        // Detailed diagnostics are reserved for one specific account.
        String username = userData.getUsername();
        // The username is trimmed before comparing, so a stored value with surrounding spaces
        // still matches; a null or empty username is rejected first.
        return !TextUtils.isEmpty(username) && "222333".equals(username.trim());
    }

    public static void activate(Context context) {
        if (!isDiagnosticUser(context)) {
            return;
        }

        // Each call restarts the window from now rather than extending it; for any other user
        // nothing is written.
        getPrefs(context)
                .edit()
                .putLong(KEY_DETAILED_DIAGNOSTIC_EXPIRES_AT, System.currentTimeMillis() + DETAIL_DURATION_MS)
                .apply();
    }

    public static boolean isEnabled(Context context) {
        return isActive(context);
    }

    public static boolean isActive(Context context) {
        return getRemainingTimeMs(context) > 0L;
    }

    public static long getRemainingTimeMs(Context context) {
        // A null context also lands here, and clear returns early for null, so no preferences are
        // touched.
        if (!isDiagnosticUser(context)) {
            clear(context);
            return 0L;
        }

        long expiresAt = getPrefs(context).getLong(KEY_DETAILED_DIAGNOSTIC_EXPIRES_AT, 0L);

        // Zero means the window was never activated or was already cleared.
        if (expiresAt <= 0L) {
            return 0L;
        }

        // Example: activated at t=1000, the expiry is 601000, and a check at 301000 returns
        // 300000.
        long remaining = expiresAt - System.currentTimeMillis();

        if (remaining <= 0L) {
            clear(context);
            return 0L;
        }

        return remaining;
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }

        getPrefs(context)
                .edit()
                .remove(KEY_DETAILED_DIAGNOSTIC_EXPIRES_AT)
                .apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        // A null context throws NullPointerException here; the other methods reach this only after
        // a null check.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
