package unnamed;

import android.content.Context;

/**
 * Login analytics hook. This build reports to no analytics service; the login itself is recorded
 * on the server by login/record.
 */
public final class LoginTracker {
    private LoginTracker() {
    }

    public static void trackLogin(Context context) {
    }
}
