/*
 * Assembles a packet by concatenating fields in fixed order and wraps the result in BasePacket.
 * The order is a leading byte 1, two command characters and an 8-byte sequence id, then a two-byte
 * field and the TrackInfo tag, length and data. After these come the crc16 value, another two-byte
 * field, the payload kind and bytes, and a four-byte field.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class FramedPacket extends BasePacket {

    public FramedPacket(byte[] byteData) {
        super(byteData);
    }

    /**
     * extCmdName needs at least two characters. prepare and process must run before their fields
     * are read. The asserts, active only when enabled, expect each segment's byte count to match
     * its length or kind byte read as unsigned, giving 24 bytes plus both variable parts.
     */
    public static FramedPacket build(String extCmdName, long sequenceId, TrackInfo trackInfo, short crc16, ByteFrame payload) throws UnsupportedEncodingException {
        FramedPacket fPkg;

        byte[] seg0 = ByteUtils.fromByte((byte) 1);
        assert seg0.length == 1;

        byte[] seg1 = ByteUtils.fromChars(extCmdName.charAt(0), extCmdName.charAt(1));
        assert seg1.length == 2;

        byte[] seg2 = ByteUtils.fromLong(sequenceId);
        assert seg2.length == 8;

        byte[] seg3 = ByteUtils.twoByteField();
        assert seg3.length == 2;

        trackInfo.prepare();
        byte[] seg4_1 = ByteUtils.fromByte(trackInfo.tag);
        assert seg4_1.length == 1;
        byte[] seg4_2 = ByteUtils.fromByte(trackInfo.length);
        assert seg4_2.length == 1;
        byte[] seg4_3 = trackInfo.data.clone();
        assert seg4_3.length == (trackInfo.length & 0xFF);

        byte[] seg5 = ByteUtils.fromShort(crc16);
        assert seg5.length == 2;
        byte[] seg6 = ByteUtils.twoByteField();
        assert seg6.length == 2;

        payload.process();
        byte[] seg7_1 = ByteUtils.fromByte(payload.kind);
        assert seg7_1.length == 1;
        byte[] seg7_2 = payload.payload.clone();
        assert seg7_2.length == (payload.kind & 0xFF);

        byte[] seg8 = ByteUtils.fourByteField();
        assert seg8.length == 4;

        byte[] finalData = ByteUtils.concat(seg0, seg1, seg2, seg3, seg4_1, seg4_2, seg4_3, seg5, seg6, seg7_1, seg7_2, seg8);
        fPkg = new FramedPacket(finalData);


        return fPkg;
    }

    /**
     * Any exception while building yields null.
     */
    public static FramedPacket createDefault() {
        try {
            return build("EX", 0, new TextTrackInfo(""), (short) 0, new ResettableBuffer());
        } catch (Exception e) {
            return null;
        }
    }
}
