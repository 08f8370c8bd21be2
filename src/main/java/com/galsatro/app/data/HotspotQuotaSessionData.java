/*
 * Mirrors one hotspot quota session: its mode, state, lease and sequence values, time and byte
 * budgets, daily and monthly buckets, and a Gateway description for gateway nodes. canStartForMode
 * is the only decision made here, combining state, mode, budget and gateway checks to say whether
 * the session may start in a requested mode. Gateway.validFor checks the gateway description
 * against the node ID the session names.
 */
package com.galsatro.app.data;

import java.math.BigInteger;

public class HotspotQuotaSessionData {
    /**
     * Byte amounts stay strings; only effective_remaining_bytes is parsed, by canStartForMode
     * through BigInteger, so it may exceed the range of a long.
     */
    private String accounted_bytes;
    private boolean can_forward;
    private String client_seq;
    private String close_reason;
    private HotspotQuotaBucket daily;
    private String effective_remaining_bytes;
    private long expires_at;
    /**
     * gateway is consulted only when node_id starts with "gw:".
     */
    private Gateway gateway;
    private boolean idempotent;
    private String lease_token;
    /**
     * mode selects which budget canStartForMode checks: "DIRECT_TIME" uses remaining_seconds and
     * "NODE_BYTES" uses effective_remaining_bytes.
     */
    private String mode;
    private HotspotQuotaBucket monthly;
    private String node_id;
    private String reason;
    private long remaining_seconds;
    private String reserved_bytes;
    private long retry_after_seconds;
    private long server_time;
    private String session_id;
    /**
     * Only "OPEN" and "ACTIVE" allow a start; any other state, including null, blocks it.
     */
    private String state;
    private boolean traffic_unlimited;

    public String getAccounted_bytes() {
        return accounted_bytes;
    }

    public String getClient_seq() {
        return client_seq;
    }

    public String getClose_reason() {
        return close_reason;
    }

    public HotspotQuotaBucket getDaily() {
        return daily;
    }

    public String getEffective_remaining_bytes() {
        return effective_remaining_bytes;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public String getLease_token() {
        return lease_token;
    }

    public String getMode() {
        return mode;
    }

    public HotspotQuotaBucket getMonthly() {
        return monthly;
    }

    public String getNode_id() {
        return node_id;
    }

    public String getReason() {
        return reason;
    }

    public long getRemaining_seconds() {
        return remaining_seconds;
    }

    public String getReserved_bytes() {
        return reserved_bytes;
    }

    public long getRetry_after_seconds() {
        return retry_after_seconds;
    }

    public long getServer_time() {
        return server_time;
    }

    public String getSession_id() {
        return session_id;
    }

    public String getState() {
        return state;
    }

    public boolean isCan_forward() {
        return can_forward;
    }

    public boolean isIdempotent() {
        return idempotent;
    }

    public boolean isTraffic_unlimited() {
        return traffic_unlimited;
    }

    public void setAccounted_bytes(String accountedBytes) {
        accounted_bytes = accountedBytes;
    }

    public void setCan_forward(boolean canForward) {
        can_forward = canForward;
    }

    public void setClient_seq(String clientSeq) {
        client_seq = clientSeq;
    }

    public void setClose_reason(String closeReason) {
        close_reason = closeReason;
    }

    public void setDaily(HotspotQuotaBucket daily) {
        this.daily = daily;
    }

    public void setEffective_remaining_bytes(String effectiveRemainingBytes) {
        effective_remaining_bytes = effectiveRemainingBytes;
    }

    public void setExpires_at(long expiresAt) {
        expires_at = expiresAt;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    public void setIdempotent(boolean idempotent) {
        this.idempotent = idempotent;
    }

    public void setLease_token(String leaseToken) {
        lease_token = leaseToken;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setMonthly(HotspotQuotaBucket monthly) {
        this.monthly = monthly;
    }

    public void setNode_id(String nodeId) {
        node_id = nodeId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRemaining_seconds(long remainingSeconds) {
        remaining_seconds = remainingSeconds;
    }

    public void setReserved_bytes(String reservedBytes) {
        reserved_bytes = reservedBytes;
    }

    public void setRetry_after_seconds(long retryAfterSeconds) {
        retry_after_seconds = retryAfterSeconds;
    }

    public void setServer_time(long serverTime) {
        server_time = serverTime;
    }

    public void setSession_id(String sessionId) {
        session_id = sessionId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTraffic_unlimited(boolean trafficUnlimited) {
        traffic_unlimited = trafficUnlimited;
    }

    public static class Gateway {
        public String host;
        public int port;
        public String node_id;
        public String certificate_sha256;
        public int version;

        public boolean validFor(String expectedNodeId) {
            return version == 1 && expectedNodeId != null && expectedNodeId.startsWith("gw:")
                    && expectedNodeId.equals(node_id) && host != null
                    && host.matches("[A-Za-z0-9.:-]{1,253}") && port > 0 && port <= 65535
                    && certificate_sha256 != null && certificate_sha256.matches("[a-f0-9]{64}");
        }
    }

    /**
     * Runs its checks in order and returns false at the first one that fails.
     */
    public boolean canStartForMode(String targetMode) {
        // Calling equals on the literals keeps a null state from throwing, and a null targetMode
        // fails explicitly, so a session whose mode is null never starts.
        if (!("OPEN".equals(state) || "ACTIVE".equals(state)) || targetMode == null
                || !targetMode.equals(mode)) return false;
        // DIRECT_TIME sessions need only time left and skip the byte and gateway checks:
        // remaining_seconds 0 gives false, 30 gives true.
        if ("DIRECT_TIME".equals(mode)) return remaining_seconds > 0L;
        // Any mode other than DIRECT_TIME and NODE_BYTES is refused, as is NODE_BYTES with no
        // remaining-bytes value.
        if (!"NODE_BYTES".equals(mode) || effective_remaining_bytes == null) {
            return false;
        }
        // Gateway nodes need a valid gateway description and forwarding permission.
        if (node_id != null && node_id.startsWith("gw:")
                && (gateway == null || !gateway.validFor(node_id) || !can_forward)) {
            return false;
        }
        // "-1" means unlimited bytes.
        if ("-1".equals(effective_remaining_bytes)) return true;
        // Any other value must be all digits, so "-5", "+3", "1e9" and the empty string fail here.
        if (!effective_remaining_bytes.matches("[0-9]+")) return false;
        // BigInteger parses digit strings of any length without overflow; the result is true only
        // when positive, so "0" and "000" give false and "1048576" gives true.
        return new BigInteger(effective_remaining_bytes).signum() > 0;
    }
}
