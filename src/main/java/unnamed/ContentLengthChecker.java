/*
 * Never returns normally: it throws an IOException such as "Content-Length (10) and stream length
 * (8) disagree".
 */
package unnamed;

import java.io.IOException;

public final class ContentLengthChecker {

    private static final String PREFIX = "Content-Length (";
    private static final String MID =    ") and stream length (";
    private static final String SUFFIX = ") disagree";

    public static void throwLengthMismatch(long expected, int read) throws IOException {
        throw new IOException(PREFIX + expected + MID + read + SUFFIX);
    }
}
