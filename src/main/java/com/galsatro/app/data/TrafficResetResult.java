/*
 * Holds the outcome of using a reset card: the month it applied to, whether it was consumed, and
 * the used_at time, with setters named after the snake_case keys.
 */
package com.galsatro.app.data;

/**
 * 使用重置卡结果
 */
public class TrafficResetResult {
    
    private String month;
    /**
     * A missing key leaves false.
     */
    private boolean consumed;
    private long used_at;
    
    public String getMonth() {
        return month;
    }
    
    public long getUsed_at() {
        return used_at;
    }
    
    public boolean isConsumed() {
        return consumed;
    }
    
    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setUsed_at(long used_at) {
        this.used_at = used_at;
    }
}
