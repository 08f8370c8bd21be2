/*
 * Joins a prefix, three values and a closing character into one message and always throws it.
 */
package unnamed;

public final class FormattedArgumentErrors {
    public static void throwWithMessage(String prefix, Object first, Object second, Object third, int lastChar) throws IllegalArgumentException {
        // The cast makes the int append as a character, not digits.
        String text = new StringBuilder(prefix).append(first).append(second).append(third).append((char) lastChar)
                .toString();
        throw new IllegalArgumentException(text);
    }
}
