/*
 * Appends the int directly to message and always throws the result as an IllegalArgumentException.
 */
package unnamed;

public final class IntArgErrors {
    public static void throwIntArg(String message, int value) {
        StringBuilder full = new StringBuilder(message);
        full.append(value);
        throw new IllegalArgumentException(full.toString());
    }
}
