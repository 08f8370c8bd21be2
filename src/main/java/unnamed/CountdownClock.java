package unnamed;

/** Deadlines on the elapsed-realtime clock (milliseconds) and the server-directed retry delay. */
public abstract class CountdownClock {
    public static final int MAX_RETRY_ATTEMPTS = 4;
    public static final long MAX_RETRY_DELAY_SECONDS = 30L;

    /**
     * The deadline leaseSeconds from now. A deadline already running is never pushed later, and a
     * lease of zero or less leaves the current deadline as it is.
     */
    public static long computeDeadline(long leaseSeconds, long nowElapsed, long currentDeadline) {
        if (leaseSeconds <= 0) return currentDeadline;
        long deadline = nowElapsed + leaseSeconds * 1000L;
        return currentDeadline > 0 ? Math.min(currentDeadline, deadline) : deadline;
    }

    /** Whole seconds left until the deadline, rounded up; 0 once it has passed. */
    public static long remaining(long deadline, long nowElapsed) {
        long left = deadline - nowElapsed;
        return left <= 0 ? 0L : (left + 999L) / 1000L;
    }

    /**
     * The wait the server asked for with retry_after_seconds, capped at 30 s. 0 means no
     * server-directed retry: none was asked for, the reason is final, or the attempts are used up.
     */
    public static long computeRetryDelayMillis(String reason, long retryAfterSeconds, int attempt) {
        if (retryAfterSeconds <= 0 || attempt >= MAX_RETRY_ATTEMPTS || LeaseMath.isTerminalErrorCode(reason)) {
            return 0L;
        }
        return Math.min(retryAfterSeconds, MAX_RETRY_DELAY_SECONDS) * 1000L;
    }
}
