/*
 * Holds account deletion progress in snake_case fields (deletion time, days remaining, a status
 * code and optional tips), exposed through camelCase accessors.
 */
package com.galsatro.app.data;

/** Account deletion progress. */
public class DeleteAccountData {
    private long delete_at;
    private int remaining_days;
    private int status;
    /**
     * tips is an Integer, so it stays null when unset, while the primitive fields default to 0.
     */
    private Integer tips;

    public long getDeleteAt() {
        return delete_at;
    }

    public int getRemainingDays() {
        return remaining_days;
    }

    public int getStatus() {
        return status;
    }

    public Integer getTips() {
        return tips;
    }

    public void setDeleteAt(long deleteAt) {
        delete_at = deleteAt;
    }

    public void setRemainingDays(int remainingDays) {
        remaining_days = remainingDays;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTips(Integer tips) {
        this.tips = tips;
    }
}
