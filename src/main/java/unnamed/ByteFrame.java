/*
 * Base for frames that carry a one-byte kind and a byte payload; subclasses implement process().
 */
package unnamed;

public abstract class ByteFrame {
    public byte kind;
    public byte[] payload;

    public abstract void process();
}
