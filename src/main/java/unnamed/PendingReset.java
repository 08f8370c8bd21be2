package unnamed;

import android.text.TextUtils;

import java.util.UUID;

/**
 * A traffic reset sent to the server and not yet confirmed, kept so the same request can be sent
 * again. cardId is the request id the server de-duplicates on; month is the usage month reset.
 */
public final class PendingReset {
    public final String cardId;
    public final String month;

    public PendingReset(String cardId, String month) {
        this.cardId = cardId;
        this.month = month;
    }

    /** A new reset of the month, with a fresh request id. */
    public static PendingReset fromMonth(String month) {
        return new PendingReset(UUID.randomUUID().toString(), month);
    }

    /** The stored form back, or null when nothing (valid) is stored. */
    public static PendingReset parse(String stored) {
        if (TextUtils.isEmpty(stored)) return null;
        int split = stored.indexOf('\n');
        if (split <= 0 || split == stored.length() - 1) return null;
        return new PendingReset(stored.substring(0, split), stored.substring(split + 1));
    }

    /** The preference key of an account's pending reset. */
    public static String keyFor(String username) {
        return StorageKeys.forAccount(username);
    }

    public String serialize() {
        return cardId + "\n" + month;
    }
}
