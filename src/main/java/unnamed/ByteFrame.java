package unnamed;

/**
 * Pairs a one-byte number with a byte payload; subclasses define process.
 */
public abstract class ByteFrame {
    public byte num;
    public byte[] data;

    public abstract void process();
}
