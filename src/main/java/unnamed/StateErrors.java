/*
 * Appends arg to the caller's builder, which stays modified, and throws its text as an
 * IllegalStateException.
 */
package unnamed;

public final class StateErrors {
    public static void throwState(StringBuilder msg, Object arg) {
        msg.append(arg);
        throw new IllegalStateException(msg.toString());
    }
}
