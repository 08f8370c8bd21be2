/*
 * Holds a ConfigPart and a TextRangeParams in two final public fields, each set once by the
 * constructor.
 */
package unnamed;

public class ConfigPair {
    public final ConfigPart first;
    public final TextRangeParams second;

    public ConfigPair(ConfigPart encrypted, TextRangeParams decrypted) {
        this.first = encrypted;
        this.second = decrypted;
    }
}
