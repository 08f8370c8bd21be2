package unnamed;

public abstract class SafeMath {
    /**
     * Throws ArithmeticException instead of wrapping, e.g. Long.MAX_VALUE plus 1.
     */
    public static long addExact(long x, long y) {
        long result = x + y;
        // overflow only when both operands share a sign that the result lacks
        if (((x ^ y) < 0L | (x ^ result) >= 0L) == false) {
            throw new ArithmeticException();
        }
        return result;
    }
}
