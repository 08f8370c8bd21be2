package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The account's expiry (UserData.getExpireTime(), epoch seconds): expired, near its end, and as
 * text. ExpireTimeUtils, TimeFormat and TimeUtils are its other names.
 */
public class ExpireUtils {
    /**
     * The last days before expiry: Home shows the expiry notice, and a normal account may renew
     * into a VIP package.
     */
    public static final long RENEW_WINDOW_SECONDS = 3L * 24 * 3600;

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static boolean isExpired(int expireTime) {
        return expireTime <= nowSeconds();
    }

    public static boolean isWithinRenewWindow(int expireTime) {
        long left = expireTime - nowSeconds();
        return left > 0 && left <= RENEW_WINDOW_SECONDS;
    }

    public static boolean shouldShowExpireNotice(int expireTime) {
        return isExpired(expireTime) || isWithinRenewWindow(expireTime);
    }

    public static String format(int expireTime) {
        return formatMillis(expireTime * 1000L);
    }

    public static String formatDate(int expireTime) {
        return format(expireTime);
    }

    static String formatMillis(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    /**
     * "N天N小时" left until expiry, "N小时N分钟" within the last day, "已到期" when passed.
     */
    public static String formatRemaining(int expireTime) {
        long left = expireTime - nowSeconds();
        if (left <= 0) {
            return "已到期";
        }
        long days = left / 86400;
        long hours = left % 86400 / 3600;
        if (days > 0) {
            return days + "天" + hours + "小时";
        }
        return hours + "小时" + Math.max(1, left % 3600 / 60) + "分钟";
    }

    /**
     * A duration in seconds as HH:MM:SS (hours grow past 24).
     */
    public static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }
}
