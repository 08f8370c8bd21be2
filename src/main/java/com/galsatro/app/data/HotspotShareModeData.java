/*
 * Describes one sharing mode as a simple bean, and HotspotShareConfigData holds two of these.
 */
package com.galsatro.app.data;

public class HotspotShareModeData {
    private String mode;
    private boolean enabled;
    /**
     * Reward amounts are strings, not numbers, so callers must parse them and handle null, empty
     * or non-numeric text themselves.
     */
    private String reward_seconds;
    private String reward_bytes;
    private String reward_text;
    private String qualification_text;

    public String getMode() { return mode; }
    public boolean isEnabled() { return enabled; }
    public String getReward_seconds() { return reward_seconds; }
    public String getReward_bytes() { return reward_bytes; }
    public String getReward_text() { return reward_text; }
    public String getQualification_text() { return qualification_text; }

    public void setMode(String mode) { this.mode = mode; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setReward_seconds(String reward_seconds) { this.reward_seconds = reward_seconds; }
    public void setReward_bytes(String reward_bytes) { this.reward_bytes = reward_bytes; }
    public void setReward_text(String reward_text) { this.reward_text = reward_text; }
    public void setQualification_text(String qualification_text) { this.qualification_text = qualification_text; }
}
