/*
 * Pure helpers for a time- or byte-based lease: which server codes end it, when quota is spent,
 * how much time is left, and how long to wait after failures.
 */
package unnamed;

import com.galsatro.app.data.HotspotQuotaSessionData;

import java.util.concurrent.TimeUnit;

public abstract class LeaseMath {

    public static boolean isTerminalErrorCode(String code) {
        if (code == null) {
            return false;
        }
        // Matching is exact and case-sensitive against twelve codes, and any other code counts as
        // retryable.
        switch (code) {
            case "SESSION_NOT_ACTIVE":
            case "MODE_DISABLED":
            case "ROLLOUT_NOT_ALLOWED":
            case "AUTH_REQUIRED":
            case "ACCOUNT_DISABLED":
            case "ACCOUNT_FROZEN":
            case "TIME_EXHAUSTED":
            case "QUOTA_EXHAUSTED":
            case "SESSION_EXPIRED":
            case "LEASE_TOKEN_INVALID":
            case "DISABLED":
            case "FROZEN":
                return true;
            default:
                return false;
        }
    }

    public static boolean isQuotaExhausted(HotspotQuotaSessionData data) {
        if (data == null) {
            return false;
        }
        if ("DIRECT_TIME".equals(data.getMode())) {
            return data.getRemaining_seconds() <= 0;
        }
        if ("NODE_BYTES".equals(data.getMode())) {
            // Only the exact string "0" counts, so "00" or "0.0" does not; modes other than these
            // two are never exhausted.
            return "0".equals(data.getEffective_remaining_bytes());
        }
        return false;
    }

    public static long computeRemainingMillis(long nowSeconds, long deadlineSeconds, long lastDownloadEstimateMillis) {
        // A negative estimate is treated as no padding; a missing clock (zero or less) or a past
        // deadline gives 0.
        long reservePadding = Math.max(0L, lastDownloadEstimateMillis);
        if (nowSeconds <= 0 || deadlineSeconds <= nowSeconds) {
            return 0L;
        }
        // For example, now 100, deadline 160 and estimate 5000 give 60000 minus 5000, which is
        // 55000 ms.
        return Math.max(0L, (TimeUnit.SECONDS.toMillis(deadlineSeconds - nowSeconds)) - reservePadding);
    }

    public static long computeBackoffMillis(int consecutiveFailureCount) {
        int n = consecutiveFailureCount;
        // The shift runs from 0 to 4, so failure counts 0, 1, 2 and 3 give 1, 2, 4 and 8 seconds;
        // 4 or more hits the 15-second cap, and negatives give 1 second.
        return Math.min(15_000L, 1000L << Math.min(4, Math.max(0, n)));
    }
}
