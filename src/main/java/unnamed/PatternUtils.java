/*
 * Offers whole-string checks against two precompiled patterns: matches() must cover the entire
 * input. For example, "abc123" passes the alphanumeric check, while "abc12" (five characters) and
 * "abc 123" fail.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class PatternUtils {
    public static final Pattern alphaNumPattern = Pattern.compile("^[A-Za-z0-9]{6,32}$"); //最小6位，最大32位
    //最小6位，最多24位，数字、大小写字母、以及以下特殊符号 `~!@#$%^&*()_+=-?\|}{][;:）
    public static final Pattern specialPasswordPattern = Pattern.compile("^[A-Za-z0-9`~!@#$%^&*()_+=\\-?\\\\|}{\\]\\[;:）]{6,24}$");

    /**
     * This method and isAlphaNumeric both return false for null.
     */
    public static boolean isAlphaNumericOrNull(String input) {
        return input != null && alphaNumPattern.matcher(input).matches();
    }

    public static boolean isAlphaNumeric(String input) {
        if (null == input) {
            return false;
        }
        return alphaNumPattern.matcher(input).matches();
    }

    /**
     * Has no null check, so a null pwd makes Pattern.matcher throw NullPointerException.
     */
    public static boolean matchesSpecialPassword(String pwd) {
        return specialPasswordPattern.matcher(pwd).matches();
    }
}
