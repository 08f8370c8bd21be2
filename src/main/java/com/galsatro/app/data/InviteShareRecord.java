/*
 * Binds one invite record from JSON through fastjson, mapping snake_case keys onto camelCase
 * fields.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class InviteShareRecord {
    private int id;
    @JSONField(name = "invite_record_no") private String inviteRecordNo;
    /**
     * createTime is a long while inviterGetDays is an int, and no unit conversion is applied to
     * either.
     */
    @JSONField(name = "create_time") private long createTime;
    /**
     * type is a raw int, and this class gives its values no meaning.
     */
    private int type;
    @JSONField(name = "inviter_get_days") private int inviterGetDays;
    /**
     * The reward status is a string, unlike the int flags in the other invite classes, so compare
     * it as text.
     */
    @JSONField(name = "inviter_reward_status") private String inviterRewardStatus;
    @JSONField(name = "inviter_reward_text") private String inviterRewardText;

    public int getId() { return id; }
    public String getInviteRecordNo() { return inviteRecordNo; }
    public long getCreateTime() { return createTime; }
    public int getType() { return type; }
    public int getInviterGetDays() { return inviterGetDays; }
    public String getInviterRewardStatus() { return inviterRewardStatus; }
    public String getInviterRewardText() { return inviterRewardText; }

    public void setId(int v) { id = v; }
    public void setInviteRecordNo(String v) { inviteRecordNo = v; }
    public void setCreateTime(long v) { createTime = v; }
    public void setType(int v) { type = v; }
    public void setInviterGetDays(int v) { inviterGetDays = v; }
    public void setInviterRewardStatus(String v) { inviterRewardStatus = v; }
    public void setInviterRewardText(String v) { inviterRewardText = v; }
}
