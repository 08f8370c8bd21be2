package unnamed;

public final class ThrowHelper {
    /**
     * Never returns; always throws an unchecked RuntimeException with the message.
     */
    public static void fail(String message) {
        throw new RuntimeException(message);
    }
}
