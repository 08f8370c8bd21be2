package unnamed;

import android.text.TextUtils;

/**
 * Tells whether a response still belongs to the session it was requested in.
 */
public class SessionChecker {

    public long snapshot() {
        return SessionSync.generation.get();
    }

    /**
     * True when a login or logout happened since the snapshot.
     */
    public boolean isInvalidated(long snapshot) {
        return snapshot != SessionSync.generation.get();
    }

    public boolean isSameSession(long snapshot, String startToken, String currentToken) {
        return !isInvalidated(snapshot) && TextUtils.equals(startToken, currentToken);
    }
}
