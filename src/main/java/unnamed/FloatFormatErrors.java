/*
 * Appends the float and content to tag with no separators and always throws the result as an
 * IllegalArgumentException.
 */
package unnamed;

public final class FloatFormatErrors {
    
    public static void throwFloatFormatted(String tag, float num, Object content) {
        StringBuilder message = new StringBuilder(tag);
        message.append(num);
        message.append(content);
        throw new IllegalArgumentException(message.toString());
    }
    
}
