/*
 * Appends three objects to a prefix and always throws an IllegalArgumentException with that text,
 * so it never returns normally.
 */
package unnamed;

public final class IllegalArgumentThrower {
    public static void throwWithDetails(String str, Object sb1, Object sb2, Object sb3) {
        final StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(sb1);
        stringBuilder.append(sb2);
        stringBuilder.append(sb3);
        final String s = stringBuilder.toString();
        throw new IllegalArgumentException(s);
    }
}
