/*
 * Formats template with args through String.format and throws the text as an
 * IllegalStateException.
 */
package unnamed;

public final class FormatStateErrors {
    public static void throwFormatState(String template, Object[] args) {
        throw new IllegalStateException(String.format(template, args));
    }
}
