/*
 * Describes one quota bucket: limit, used and remaining byte counts kept as strings, a reset time
 * and an unlimited flag; HotspotQuotaNode and HotspotQuotaSessionData each hold a daily and a
 * monthly bucket.
 */
package com.galsatro.app.data;

public class HotspotQuotaBucket {
    /**
     * Byte counts stay strings with no parsing or format check here, so values wider than a long
     * pass through unchanged.
     */
    private String limit_bytes;
    private String remaining_bytes;
    private long reset_at;
    private boolean unlimited;
    private String used_bytes;

    public String getLimit_bytes() {
        return limit_bytes;
    }

    public String getRemaining_bytes() {
        return remaining_bytes;
    }

    public long getReset_at() {
        return reset_at;
    }

    public String getUsed_bytes() {
        return used_bytes;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setLimit_bytes(String limitBytes) {
        limit_bytes = limitBytes;
    }

    public void setRemaining_bytes(String remainingBytes) {
        remaining_bytes = remainingBytes;
    }

    public void setReset_at(long resetAt) {
        reset_at = resetAt;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public void setUsed_bytes(String usedBytes) {
        used_bytes = usedBytes;
    }
}
