package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * A byte count as text in binary units: "0 B", "512 B", "1.5 KB", "20.00 GB", ... up to PB.
 */
public final class ByteFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};
    private static final BigInteger K = BigInteger.valueOf(1024);

    private ByteFormatter() {
    }

    public static String format(BigInteger bytes) {
        if (bytes == null || bytes.signum() <= 0) {
            return "0 B";
        }
        int unit = 0;
        BigInteger scale = BigInteger.ONE;
        while (unit < UNITS.length - 1 && bytes.compareTo(scale.multiply(K)) >= 0) {
            scale = scale.multiply(K);
            unit++;
        }
        if (unit == 0) {
            return bytes + " B";
        }
        // One decimal up to MB, two from GB on, as NetworkUtils.formatSize writes them.
        BigDecimal value = new BigDecimal(bytes).divide(new BigDecimal(scale), unit >= 3 ? 2 : 1, RoundingMode.HALF_UP);
        return value.toPlainString() + " " + UNITS[unit];
    }

    public static String formatBytes(BigInteger bytes) {
        return format(bytes);
    }
}
