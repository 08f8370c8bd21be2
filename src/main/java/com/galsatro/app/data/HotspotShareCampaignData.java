/*
 * Describes one hotspot share campaign: its ID and share code, creation and expiry times, mode and
 * status, the texts shown for sharing and for qualification, and the rewards in bytes and in
 * seconds. The accessors keep the snake_case field names, and no field is validated or converted
 * here, so every value reads back exactly as it was set.
 */
package com.galsatro.app.data;

public class HotspotShareCampaignData {
    private String campaign_id;
    private String code;
    private long created_at;
    private long expires_at;
    private String mode;
    private String qualification_text;
    /**
     * Both rewards are strings, unlike the long timestamps, so they stay null when unset instead
     * of reading as 0, and nothing here parses them.
     */
    private String reward_bytes;
    private String reward_seconds;
    private String share_text;
    private String status;

    public String getCampaign_id() {
        return campaign_id;
    }

    public String getCode() {
        return code;
    }

    public long getCreated_at() {
        return created_at;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public String getMode() {
        return mode;
    }

    public String getQualification_text() {
        return qualification_text;
    }

    public String getReward_bytes() {
        return reward_bytes;
    }

    public String getReward_seconds() {
        return reward_seconds;
    }

    public String getShare_text() {
        return share_text;
    }

    public String getStatus() {
        return status;
    }

    public void setCampaign_id(String campaignId) {
        campaign_id = campaignId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreated_at(long createdAt) {
        created_at = createdAt;
    }

    public void setExpires_at(long expiresAt) {
        expires_at = expiresAt;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setQualification_text(String qualificationText) {
        qualification_text = qualificationText;
    }

    public void setReward_bytes(String rewardBytes) {
        reward_bytes = rewardBytes;
    }

    public void setReward_seconds(String rewardSeconds) {
        reward_seconds = rewardSeconds;
    }

    public void setShare_text(String shareText) {
        share_text = shareText;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
