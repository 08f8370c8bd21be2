/*
 * Maps an invite-code payload through fastjson. The JSONField annotations bind snake_case keys to
 * camelCase fields, while text and code bind by their own names.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class InviteShareCodeData {
    private String text;
    private String code;
    @JSONField(name = "created_time") private int createdTime;
    /**
     * The enable flags are ints rather than booleans, so callers test them numerically. A key
     * missing from the JSON leaves the field at 0.
     */
    @JSONField(name = "invite_create_code_enable") private int inviteCreateCodeEnable;
    @JSONField(name = "invite_active_code_enable") private int inviteActiveCodeEnable;
    @JSONField(name = "invite_sign_enable") private int inviteSignEnable;
    /**
     * The device limit is a plain int with no bounds check here.
     */
    @JSONField(name = "invite_exchange_device_limit") private int inviteExchangeDeviceLimit;

    public String getText() { return text; }
    public String getCode() { return code; }
    public int getCreatedTime() { return createdTime; }
    public int getInviteCreateCodeEnable() { return inviteCreateCodeEnable; }
    public int getInviteActiveCodeEnable() { return inviteActiveCodeEnable; }
    public int getInviteSignEnable() { return inviteSignEnable; }
    public int getInviteExchangeDeviceLimit() { return inviteExchangeDeviceLimit; }

    public void setText(String v) { text = v; }
    public void setCode(String v) { code = v; }
    public void setCreatedTime(int v) { createdTime = v; }
    public void setInviteCreateCodeEnable(int v) { inviteCreateCodeEnable = v; }
    public void setInviteActiveCodeEnable(int v) { inviteActiveCodeEnable = v; }
    public void setInviteSignEnable(int v) { inviteSignEnable = v; }
    public void setInviteExchangeDeviceLimit(int v) { inviteExchangeDeviceLimit = v; }
}
