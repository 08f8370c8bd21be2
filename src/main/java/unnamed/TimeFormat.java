/*
 * Static forwarders to ExpireUtils: formatDate maps to formatMillis, and the other two keep
 * ExpireUtils's names and int argument.
 */
package unnamed;

/**
 * ExpireUtils for UserFragment, whose formatDate takes milliseconds.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String formatDate(long millis) {
        return ExpireUtils.formatMillis(millis);
    }

    public static String formatRemaining(int expireTime) {
        return ExpireUtils.formatRemaining(expireTime);
    }

    public static boolean isExpired(int expireTime) {
        return ExpireUtils.isExpired(expireTime);
    }
}
