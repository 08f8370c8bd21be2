/*
 * Always throws an IllegalArgumentException reading "<first> to <second> unknown", using each
 * element's string form.
 */
package unnamed;

public final class UnknownPairErrors {
    
    public static void throwUnknown(Object firstElement, Object secondElement) {
        StringBuilder message = new StringBuilder();
        message.append(firstElement).append(" to ").append(secondElement).append(" unknown");
        throw new IllegalArgumentException(message.toString());
    }
    
}
