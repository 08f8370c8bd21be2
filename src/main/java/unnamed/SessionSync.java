package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts login sessions: SessionPrefs bumps the generation on every login and logout, and
 * SessionChecker compares a request's snapshot with it.
 */
public final class SessionSync {
    static final AtomicLong generation = new AtomicLong();

    private SessionSync() {
    }

    public static void onSessionChanged(Context context) {
        generation.incrementAndGet();
    }
}
