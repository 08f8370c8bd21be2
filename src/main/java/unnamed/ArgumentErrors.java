/*
 * Throws IllegalArgumentException whose message is the prefix, then the value, then a closing
 * double quote.
 */
package unnamed;

public final class ArgumentErrors {

    public static void throwIllegalArgument(String prefix, Object value) {
        StringBuilder sb = new StringBuilder(prefix).append(value).append('"');
        throw new IllegalArgumentException(sb.toString());
    }
}
