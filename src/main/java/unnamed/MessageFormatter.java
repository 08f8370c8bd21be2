package unnamed;

/**
 * Text from the other phone's hotspot or the tunnel, made fit to show: no control characters, no
 * surrounding blanks, at most MAX_LENGTH characters.
 */
public final class MessageFormatter {
    public static final int MAX_LENGTH = 300;

    private MessageFormatter() {
    }

    public static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        String text = message.replaceAll("[\\p{Cntrl}&&[^\\n]]", "").trim();
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) + "…" : text;
    }

    public static String formatDisconnectNotice(String detail) {
        String text = sanitize(detail);
        return text.isEmpty() ? "连接已断开。" : text;
    }

    /**
     * A status on one line.
     */
    public static String formatStatus(String status) {
        return sanitize(status).replace('\n', ' ');
    }
}
