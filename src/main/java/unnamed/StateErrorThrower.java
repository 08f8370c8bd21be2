/*
 * Appends one object to a prefix and always throws an IllegalStateException carrying that text.
 */
package unnamed;

public final class StateErrorThrower {
    public static void throwIllegalState(String str, Object sb1) {
        final StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(sb1);
        final String s = stringBuilder.toString();
        throw new IllegalStateException(s);
    }
}
