/*
 * Throws IllegalArgumentException with first's text; a null first throws NullPointerException
 * instead.
 */
package unnamed;

public final class ObjectArgumentChecks {
    public static void throwIllegalArgument(Object first) throws IllegalArgumentException {
        throw new IllegalArgumentException(first.toString());
    }
}
