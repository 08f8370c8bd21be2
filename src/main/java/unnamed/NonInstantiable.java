/*
 * Holds a single helper that always throws UnsupportedOperationException.
 */
package unnamed;

public final class NonInstantiable {

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }
}
