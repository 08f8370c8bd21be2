/*
 * Joins tag, cls and bridge with no separators and always throws the result as an
 * IllegalArgumentException.
 */
package unnamed;

public final class ArgErrors {
    public static void throwArg(String tag, Object cls, Object bridge) {
        StringBuilder message = new StringBuilder();
        message.append(tag).append(cls).append(bridge);
        throw new IllegalArgumentException(message.toString());
    }
}
