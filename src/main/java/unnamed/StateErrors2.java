/*
 * Always throws IllegalStateException whose message joins message, stateInfo and arg with no
 * separators; for example, "bad", 3, "x" gives "bad3x".
 */
package unnamed;

public final class StateErrors2 {
    public static void failIllegalState(String message, Object stateInfo, Object arg) {
        String errorMsg = new StringBuilder(message).append(stateInfo).append(arg).toString();
        throw new IllegalStateException(errorMsg);
    }
}
