/*
 * Holds a helper that always throws UnsupportedOperationException with the given message.
 */
package unnamed;

public final class Failures {
    public static void failUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }
}
