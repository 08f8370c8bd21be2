package unnamed;

import com.galsatro.app.util.ChannelGuideManager;

/**
 * Preference keys that stand for an account without holding its name: its SHA-256 hex.
 */
public final class StorageKeys {
    private StorageKeys() {
    }

    public static String forAccount(String account) {
        return ChannelGuideManager.sha256Hex(account);
    }
}
