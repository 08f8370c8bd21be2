/*
 * Describes the direct, time-based hotspot quota: an enabled flag, the active session ID, an
 * expiry time, the seconds remaining and whether traffic is unlimited; HotspotQuotaSummaryData
 * carries one as its direct part.
 */
package com.galsatro.app.data;

public class HotspotQuotaDirect {
    private String active_session_id;
    private boolean enabled;
    private long expires_at;
    /**
     * The primitive fields keep their Java defaults of 0 or false when never set, so an unset
     * record reads as disabled with no time left.
     */
    private long remaining_seconds;
    private boolean traffic_unlimited;

    public String getActive_session_id() {
        return active_session_id;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public long getRemaining_seconds() {
        return remaining_seconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTraffic_unlimited() {
        return traffic_unlimited;
    }

    public void setActive_session_id(String activeSessionId) {
        active_session_id = activeSessionId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpires_at(long expiresAt) {
        expires_at = expiresAt;
    }

    public void setRemaining_seconds(long remainingSeconds) {
        remaining_seconds = remainingSeconds;
    }

    public void setTraffic_unlimited(boolean trafficUnlimited) {
        traffic_unlimited = trafficUnlimited;
    }
}
