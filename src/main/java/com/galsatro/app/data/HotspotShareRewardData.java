/*
 * Holds one reward entry as a plain bean with no logic. It keeps string identifiers, status and
 * reason text, reward amounts stored as strings, a rule version number and two long timestamps.
 */
package com.galsatro.app.data;

public class HotspotShareRewardData {
    /**
     * reward_id and the later id field are separate, each with its own setter. Nothing here keeps
     * them equal or chooses between them, so a caller must decide which one to read.
     */
    private String reward_id;
    private String campaign_id;
    private String mode;
    private String reward_type;
    private String role;
    private String status;
    private String reason;
    /**
     * Amounts are strings, as in HotspotShareModeData, so callers must parse them and handle null
     * or malformed text.
     */
    private String reward_seconds;
    private String reward_bytes;
    private int reward_rule_version;
    /**
     * The masked account strings are stored as received, and no masking is done in this class.
     */
    private String counterparty_masked_account;
    private String invitee_masked_account;
    private String failure_reason;
    /**
     * The timestamps are plain longs with no unit or time zone attached, and they default to zero
     * when never set.
     */
    private long created_at;
    private long updated_at;
    private String id;

    public String getReward_id() { return reward_id; }
    public String getCampaign_id() { return campaign_id; }
    public String getMode() { return mode; }
    public String getReward_type() { return reward_type; }
    public String getRole() { return role; }
    public String getStatus() { return status; }
    public String getReason() { return reason; }
    public String getReward_seconds() { return reward_seconds; }
    public String getReward_bytes() { return reward_bytes; }
    public int getReward_rule_version() { return reward_rule_version; }
    public String getCounterparty_masked_account() { return counterparty_masked_account; }
    public String getInvitee_masked_account() { return invitee_masked_account; }
    public String getFailure_reason() { return failure_reason; }
    public long getCreated_at() { return created_at; }
    public long getUpdated_at() { return updated_at; }
    public String getId() { return id; }

    public void setReward_id(String reward_id) { this.reward_id = reward_id; }
    public void setId(String id) { this.id = id; }
    public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
    public void setMode(String mode) { this.mode = mode; }
    public void setReward_type(String reward_type) { this.reward_type = reward_type; }
    public void setRole(String role) { this.role = role; }
    public void setStatus(String status) { this.status = status; }
    public void setReason(String reason) { this.reason = reason; }
    public void setReward_seconds(String reward_seconds) { this.reward_seconds = reward_seconds; }
    public void setReward_bytes(String reward_bytes) { this.reward_bytes = reward_bytes; }
    public void setReward_rule_version(int reward_rule_version) { this.reward_rule_version = reward_rule_version; }
    public void setCounterparty_masked_account(String counterparty_masked_account) { this.counterparty_masked_account = counterparty_masked_account; }
    public void setInvitee_masked_account(String invitee_masked_account) { this.invitee_masked_account = invitee_masked_account; }
    public void setFailure_reason(String failure_reason) { this.failure_reason = failure_reason; }
    public void setCreated_at(long created_at) { this.created_at = created_at; }
    public void setUpdated_at(long updated_at) { this.updated_at = updated_at; }
}
