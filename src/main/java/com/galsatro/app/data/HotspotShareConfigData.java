/*
 * Holds a hotspot-sharing configuration as plain mutable fields with getters and setters and no
 * logic of its own. Two HotspotShareModeData objects, direct and node, carry the per-mode
 * settings, and the other fields are scalars. Nothing here validates a value or fills in a default
 * beyond Java's own zero, false and null.
 */
package com.galsatro.app.data;

public class HotspotShareConfigData {
    private boolean enabled;
    private boolean quota_enabled;
    /**
     * Both mode objects stay null until their setters run, so readers must check before
     * dereferencing them.
     */
    private HotspotShareModeData direct;
    private HotspotShareModeData node;
    /**
     * These are stored as longs, with no unit conversion or range check, and are zero when never
     * set.
     */
    private long cooldown_seconds;
    private long campaign_expire_seconds;
    private String qualification_event;
    private int reward_rule_version;
    /**
     * The value is kept exactly as given, and nothing in this class compares it with the device
     * clock.
     */
    private long server_time;

    public boolean isEnabled() { return enabled; }
    public boolean isQuota_enabled() { return quota_enabled; }
    public HotspotShareModeData getDirect() { return direct; }
    public HotspotShareModeData getNode() { return node; }
    public long getCooldown_seconds() { return cooldown_seconds; }
    public long getCampaign_expire_seconds() { return campaign_expire_seconds; }
    public String getQualification_event() { return qualification_event; }
    public int getReward_rule_version() { return reward_rule_version; }
    public long getServer_time() { return server_time; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setQuota_enabled(boolean quota_enabled) { this.quota_enabled = quota_enabled; }
    public void setDirect(HotspotShareModeData direct) { this.direct = direct; }
    public void setNode(HotspotShareModeData node) { this.node = node; }
    public void setCooldown_seconds(long cooldown_seconds) { this.cooldown_seconds = cooldown_seconds; }
    public void setCampaign_expire_seconds(long campaign_expire_seconds) { this.campaign_expire_seconds = campaign_expire_seconds; }
    public void setQualification_event(String qualification_event) { this.qualification_event = qualification_event; }
    public void setReward_rule_version(int reward_rule_version) { this.reward_rule_version = reward_rule_version; }
    public void setServer_time(long server_time) { this.server_time = server_time; }
}
