/*
 * process sets kind to 0 and swaps in a new empty payload array; the old array itself is left
 * unchanged.
 */
package unnamed;

public final class ResettableBuffer extends ByteFrame {
    @Override
    public void process() {
        kind = 0;
        payload = new byte[0];
    }
}
