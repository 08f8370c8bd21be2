/*
 * Appends one object to a prefix and always throws an IllegalArgumentException carrying that
 * message.
 */
package unnamed;

public final class SingleArgIllegalArgumentThrower {
    public static void throwWithDetails(String str, Object sb1) {
        final StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(sb1);
        final String s = stringBuilder.toString();
        throw new IllegalArgumentException(s);
    }
}
