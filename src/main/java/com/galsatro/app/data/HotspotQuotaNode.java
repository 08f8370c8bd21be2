/*
 * Describes the node, byte-based hotspot quota: an enabled flag, the effective remaining bytes,
 * the last accounting time, and daily and monthly HotspotQuotaBucket limits;
 * HotspotQuotaSummaryData carries one as its node part.
 */
package com.galsatro.app.data;

public class HotspotQuotaNode {
    private HotspotQuotaBucket daily;
    /**
     * Kept as a string; in HotspotQuotaSessionData the field of the same name is read as unlimited
     * when it is "-1" and must otherwise be all digits.
     */
    private String effective_remaining_bytes;
    private boolean enabled;
    private long last_accounted_at;
    private HotspotQuotaBucket monthly;

    public HotspotQuotaBucket getDaily() {
        return daily;
    }

    public String getEffective_remaining_bytes() {
        return effective_remaining_bytes;
    }

    public long getLast_accounted_at() {
        return last_accounted_at;
    }

    public HotspotQuotaBucket getMonthly() {
        return monthly;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDaily(HotspotQuotaBucket daily) {
        this.daily = daily;
    }

    public void setEffective_remaining_bytes(String effectiveRemainingBytes) {
        effective_remaining_bytes = effectiveRemainingBytes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLast_accounted_at(long lastAccountedAt) {
        last_accounted_at = lastAccountedAt;
    }

    public void setMonthly(HotspotQuotaBucket monthly) {
        this.monthly = monthly;
    }
}
