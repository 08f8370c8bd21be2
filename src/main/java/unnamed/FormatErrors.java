/*
 * Joins prefix and the three suffixes without separators, each in its string form, and always
 * throws the result as an IllegalArgumentException.
 */
package unnamed;

public final class FormatErrors {
    
    public static void throwFormatted(String prefix, Object suffix1, Object suffix2, Object suffix3) {
        StringBuilder message = new StringBuilder(prefix);
        message.append(suffix1).append(suffix2).append(suffix3);
        throw new IllegalArgumentException(message.toString());
    }
    
}
