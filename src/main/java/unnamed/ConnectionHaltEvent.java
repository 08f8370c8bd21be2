/*
 * Turns halt notices, plain text such as "HALT: reason" or JSON objects, into immutable events.
 * Each event holds a reason code from a fixed set, a connection id, a generation and a SHA-256
 * digest of the raw message. fromHaltMessage and fromRawHalt decide whether a message is a halt
 * and extract its parts, then hand off to create, which maps unknown reasons to SERVER_HALT and
 * fills a blank id. The static normalizing, prefix, JSON and hashing helpers are shared by these
 * paths and by isQuotaExhausted.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ConnectionHaltEvent {
    /**
     * Held in normalizeReason's output form, since every lookup compares a normalized string.
     */
    public static final Set<String> KNOWN_REASON_CODES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "ACCOUNT_DISABLED",
            "ACCOUNT_EXPIRED",
            "ACCOUNT_REMOVED",
            "CREDENTIAL_REVOKED",
            "LEASE_EXPIRED",
            "RESERVATION_EXPIRED",
            "SESSION_REVOKED",
            "SESSION_DETACHED",
            "SESSION_NOT_FOUND",
            "DEVICE_NOT_SUPPORTED",
            "PLAN_NOT_SUPPORTED",
            "WORKER_HEARTBEAT_TIMEOUT",
            "RATE_CONTROL_TIMEOUT",
            "RECOVERY_TIMEOUT",
            "AUTHORITATIVE_EXPIRY",
            "QUOTA_EXHAUSTED",
            "SERVER_HALT"
    )));

    public final String reasonCode;
    public final String connectionId;
    public final long generation;
    /**
     * Hex SHA-256 of at most the first 512 characters of the raw message, or empty when that
     * message is null or blank.
     */
    public final String messageHash;

    public ConnectionHaltEvent(String reasonCode, String connectionId, long generation, String messageHash) {
        this.reasonCode = reasonCode;
        this.connectionId = connectionId;
        this.generation = generation;
        this.messageHash = messageHash;
    }

    /**
     * Example: create("lease-expired", " c1 ", 3, m) gives LEASE_EXPIRED and "c1". create("bogus",
     * null, -2, m) gives SERVER_HALT and "local-0", because Math.max clamps only the id text while
     * the stored generation stays -2.
     */
    public static ConnectionHaltEvent create(String reasonCode, String connectionId, long generation, String rawMessage) {
        String normalizedReason = normalizeReason(reasonCode);
        if (!KNOWN_REASON_CODES.contains(normalizedReason)) {
            normalizedReason = "SERVER_HALT";
        }
        String normalizedConnectionId = connectionId == null || connectionId.trim().isEmpty()
                ? "local-" + Math.max(0L, generation)
                : connectionId.trim();
        return new ConnectionHaltEvent(normalizedReason, normalizedConnectionId, generation, sha256Hex(rawMessage));
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * First 12 hex characters of the id's digest, or empty for a null or blank id.
     */
    public String getConnectionIdHash() {
        String hash = sha256Hex(connectionId);
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }

    public long getGeneration() {
        return generation;
    }

    public String getMessageHash() {
        return messageHash;
    }

    public String getConnectionKey() {
        return connectionId + ":" + generation;
    }

    public boolean matches(String otherConnectionId, long otherGeneration) {
        return connectionId.equals(otherConnectionId) && generation == otherGeneration;
    }

    /**
     * Only stages that normalize to SERVER_HALT or CLIENT_HALT produce an event. The reason is the
     * JSON field reasonCode for JSON messages, otherwise the text after an optional HALT prefix.
     * Example: stage "server-halt" with {"reasonCode":"lease expired","generation":"7"} yields
     * LEASE_EXPIRED, the fallback id and generation 7.
     */
    public static ConnectionHaltEvent fromHaltMessage(String stage, String message, String fallbackConnectionId, long fallbackGeneration) {
        String standardName = normalizeReason(stage);
        JSONObject payload = parseJsonObject(message);
        String event = payload == null ? "" : normalizeReason(stringOf(payload.get("event")));
        String reason;
        if ("SERVER_HALT".equals(standardName)) {
            reason = payload == null ? stripHaltPrefix(message) : stringOf(payload.get("reasonCode"));
            if ((reason == null || reason.trim().isEmpty()) && "SERVER_HALT".equals(event)) {
                reason = "SERVER_HALT";
            }
        } else if ("CLIENT_HALT".equals(standardName)) {
            if ("SSL Close Notify received".equals(message)) {
                return null;
            }
            reason = payload == null ? stripHaltPrefix(message) : stringOf(payload.get("reasonCode"));
        } else {
            return null;
        }
        // Blank reasons become SERVER_HALT here; non-blank unknown ones are mapped later by
        // create.
        if (reason == null || reason.trim().isEmpty()) {
            reason = "SERVER_HALT";
        }
        // Id and generation come from the payload only for JSON messages, with the fallbacks used
        // for missing, blank or unparsable fields.
        String connectionId = payload == null ? null : stringOf(payload.get("connectionId"));
        return create(
                reason,
                connectionId == null || connectionId.trim().isEmpty() ? fallbackConnectionId : connectionId,
                payload == null ? fallbackGeneration : parseGeneration(payload, fallbackGeneration),
                message
        );
    }

    /**
     * Accepts text whose reason normalizes to a known code, the bare word HALT, or a
     * case-insensitive HALT: or HALT, prefix; anything else, including empty input, gives null.
     * "halt: quota exhausted" yields QUOTA_EXHAUSTED, while bare "HALT" normalizes to HALT, which
     * create turns into SERVER_HALT.
     */
    public static ConnectionHaltEvent fromRawHalt(String rawMessage, String fallbackConnectionId, long fallbackGeneration) {
        String message = rawMessage == null ? "" : rawMessage.trim();
        String candidate = normalizeReason(stripHaltPrefix(message));
        if (KNOWN_REASON_CODES.contains(candidate) || "HALT".equalsIgnoreCase(message)
                || message.regionMatches(true, 0, "HALT:", 0, 5)
                || message.regionMatches(true, 0, "HALT,", 0, 5)) {
            return create(candidate, fallbackConnectionId, fallbackGeneration, rawMessage);
        }
        return null;
    }

    /**
     * Checks the text form first, then each JSON key in order. "HALT,quota-exhausted" and
     * {"reason":"quota exhausted"} both return true.
     */
    public static boolean isQuotaExhausted(String message) {
        if (message == null) {
            return false;
        }
        if ("QUOTA_EXHAUSTED".equals(normalizeReason(stripHaltPrefix(message)))) {
            return true;
        }
        JSONObject payload = parseJsonObject(message);
        if (payload == null) {
            return false;
        }
        for (String key : Arrays.asList("reason", "reasonCode", "reason_code", "quota_reason")) {
            if ("QUOTA_EXHAUSTED".equals(normalizeReason(stringOf(payload.get(key))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or blank input gives null. "halt:" gives an empty string, since only the five prefix
     * characters are removed before trimming.
     */
    public static String stripHaltPrefix(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.regionMatches(true, 0, "HALT:", 0, 5)
                || trimmed.regionMatches(true, 0, "HALT,", 0, 5)) {
            return trimmed.substring(5).trim();
        }
        return trimmed;
    }

    /**
     * Example: " Quota-Exhausted! " becomes QUOTA-EXHAUSTED!, then QUOTA_EXHAUSTED_ after
     * replacing and collapsing, then QUOTA_EXHAUSTED once the edge underscore is dropped.
     * Locale.US keeps casing independent of the device locale; non-ASCII letters become
     * underscores.
     */
    public static String normalizeReason(String reason) {
        if (reason == null) {
            return "";
        }
        String normalized = reason.trim()
                .toUpperCase(Locale.US)
                .replace('-', '_')
                .replace(' ', '_')
                .replaceAll("[^A-Z0-9_]", "_")
                .replaceAll("_+", "_");
        if (normalized.startsWith("_") && normalized.length() > 1) {
            normalized = normalized.substring(1);
        }
        if (normalized.endsWith("_") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Only brace-wrapped text is parsed, and any parse failure returns null, so callers treat the
     * message as plain text.
     */
    public static JSONObject parseJsonObject(String message) {
        if (message == null) {
            return null;
        }
        String trimmed = message.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return null;
        }
        try {
            return JSON.parseObject(trimmed);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Numbers are truncated (7.9 gives 7) and strings are trimmed and parsed (" 12 " gives 12); a
     * missing or unparsable value gives the fallback.
     */
    public static long parseGeneration(JSONObject payload, long fallback) {
        Object value = payload.get("generation");
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    public static String stringOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Only the first 512 characters are hashed, so messages sharing that prefix get equal digests.
     * Blank input or any failure gives an empty string.
     */
    public static String sha256Hex(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String input = value.substring(0, Math.min(value.length(), 512));
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte aByte : bytes) {
                builder.append(String.format(Locale.US, "%02x", aByte & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Prints the hashed id prefix rather than the raw id.
     */
    @Override
    public String toString() {
        return "LineEndedConnectionEvent{" +
                "reasonCode='" + reasonCode + '\'' +
                ", connectionIdHash='" + getConnectionIdHash() + '\'' +
                ", generation=" + generation +
                '}';
    }
}
