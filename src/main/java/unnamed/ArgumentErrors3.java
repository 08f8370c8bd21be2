/*
 * Always throws IllegalArgumentException whose message joins prefix, id, attr and formatCode with
 * no separators, e.g. "bad", 7, "x", 2 gives "bad7x2".
 */
package unnamed;

public final class ArgumentErrors3 {
    public static void throwIllegalArgumentWithDetails(String prefix, int id, Object attr, int formatCode) {
        String message = new StringBuilder(prefix)
                .append(id)
                .append(attr)
                .append(formatCode)
                .toString();
        throw new IllegalArgumentException(message.toString());
    }
}
