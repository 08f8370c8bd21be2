/*
 * Tracks a status string with stale and acknowledged flags, and turns a newly reported status into
 * an action. markUpdated, applyStatus and markAcknowledged move the flags. actionFor and isCurrent
 * compare a given status against the stored text.
 */
package com.galsatro.app.util;

public final class ChannelGuideState {
    public enum Action { NONE, STATUS, ACKNOWLEDGE }

    public boolean stale;
    public boolean acknowledged;
    public String statusText;

    public ChannelGuideState(boolean stale, boolean acknowledged, String statusText) {
        this.stale = stale;
        this.acknowledged = acknowledged;
        // Null is stored as empty, so later equals calls on statusText do not fail.
        this.statusText = statusText == null ? "" : statusText;
    }

    public void markUpdated(String currentStatus) {
        statusText = currentStatus;
        stale = true;
        acknowledged = false;
    }

    /** Records a new status; a stale state becomes acknowledged unless a selection is in progress. */
    public void applyStatus(String currentStatus, boolean selectionActionInProgress) {
        statusText = currentStatus;
        // A selection in progress resets acknowledgement even if it was already given.
        if (selectionActionInProgress) {
            stale = true;
            acknowledged = false;
        } else if (stale) {
            acknowledged = true;
        }
    }

    public void markAcknowledged() { stale = true; acknowledged = true; }

    /**
     * Empty or null input gives NONE. Acknowledgement wins over text comparison. Example: stored
     * "A", not acknowledged: "A" gives NONE and "B" gives STATUS.
     */
    public Action actionFor(String currentStatus) {
        if (currentStatus == null || currentStatus.isEmpty()) return Action.NONE;
        if (acknowledged) return Action.ACKNOWLEDGE;
        return currentStatus.equals(statusText) ? Action.NONE : Action.STATUS;
    }

    /**
     * Any stale state counts as not current, even when the text matches.
     */
    public boolean isCurrent(String currentStatus) {
        return !stale && currentStatus != null && !currentStatus.isEmpty()
                && currentStatus.equals(statusText);
    }
}
