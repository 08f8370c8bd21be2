package unnamed;

import com.galsatro.app.util.ChannelGuideManager;

/**
 * Preference key of one login session ("username:token"): its SHA-256 hex.
 */
public final class SessionKeys {
    private SessionKeys() {
    }

    public static String derive(String session) {
        return ChannelGuideManager.sha256Hex(session);
    }
}
