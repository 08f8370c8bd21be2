/*
 * Describes a traffic reset card offer: availability, count, billing month and expiry time.
 * usableFor checks all of these together against a TrafficQuotaSummary.
 */
package com.galsatro.app.data;

/**
 * 额度重置卡信息
 */
public class TrafficResetCards {
    
    private long expires_at;
    private boolean available;
    private Long count;
    private String month;
    
    public Long getCount() {
        return count;
    }
    
    public long getExpires_at() {
        return expires_at;
    }
    
    public String getMonth() {
        return month;
    }
    
    public boolean isAvailable() {
        return available;
    }
    
    public void setAvailable(boolean available) {
        this.available = available;
    }
    
    public void setCount(Long count) {
        this.count = count;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    /**
     * 重置卡可用、属于同一计费月、过期时间与摘要的重置时间一致且尚未过期时返回 true。
     */
    public boolean usableFor(TrafficQuotaSummary summary) {
        // The summary must be non-null once the earlier checks pass. A count of 0 still passes
        // count >= 0. For example, with the summary's reset_at at 1000, a card expiring at 1000 is
        // usable when as_of is 900 but not when as_of is 1000. The month must match the summary's
        // month exactly, after the summary's own trimming.
        return available
                && count != null
                && count >= 0
                && month != null
                && month.equals(summary.getMonth())
                && expires_at == summary.getReset_at()
                && expires_at > summary.getAs_of();
    }
}
