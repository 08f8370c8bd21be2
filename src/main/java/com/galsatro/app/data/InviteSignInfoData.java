/*
 * Holds sign-in campaign state bound from JSON through fastjson. Every field is an int, including
 * the flags and the times. The class derives nothing from its fields and checks no relation
 * between them, so callers read each value as sent.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class InviteSignInfoData {
    /**
     * Flag-style fields such as consecutiveEnabled, todaySigned, signAllowed, canClaim,
     * todayClaimed and needSmsVerify are ints, not booleans, so callers must test them
     * numerically. A key missing from the JSON leaves the field at 0, which reads the same as an
     * explicit 0.
     */
    @JSONField(name = "consecutive_enabled") private int consecutiveEnabled;
    /**
     * requiredDays, signedDays and remainDays are independent fields. Nothing here ties remainDays
     * to requiredDays minus signedDays, so a caller that needs them consistent must compute or
     * compare them itself.
     */
    @JSONField(name = "required_days") private int requiredDays;
    @JSONField(name = "signed_days") private int signedDays;
    @JSONField(name = "remain_days") private int remainDays;
    @JSONField(name = "reward_days") private int rewardDays;
    /**
     * resetTime and expireTime are held as ints, with no unit or time zone attached and no
     * conversion applied.
     */
    @JSONField(name = "reset_time") private int resetTime;
    @JSONField(name = "sign_time_range_days") private int signTimeRangeDays;
    @JSONField(name = "daily_reward_days") private int dailyRewardDays;
    /**
     * consecutiveRewardDays, dailyRewardDays and totalRewardDays are separate values, and no sum
     * or relation between them is computed here.
     */
    @JSONField(name = "consecutive_reward_days") private int consecutiveRewardDays;
    @JSONField(name = "total_reward_days") private int totalRewardDays;
    /**
     * signLimit is a raw int with no bounds check here.
     */
    @JSONField(name = "sign_limit") private int signLimit;
    @JSONField(name = "expire_time") private int expireTime;
    /**
     * consecutiveRequiredDays and consecutiveDays sit beside requiredDays and signedDays as
     * distinct keys. Callers must pick the pair that matches the campaign mode they read.
     */
    @JSONField(name = "consecutive_required_days") private int consecutiveRequiredDays;
    @JSONField(name = "consecutive_days") private int consecutiveDays;
    @JSONField(name = "total_sign_times") private int totalSignTimes;
    @JSONField(name = "today_signed") private int todaySigned;
    @JSONField(name = "sign_allowed") private int signAllowed;
    @JSONField(name = "can_claim") private int canClaim;
    @JSONField(name = "today_claimed") private int todayClaimed;
    /**
     * needSmsVerify and signSmsVerifyDay arrive as separate keys, and this class does not combine
     * them.
     */
    @JSONField(name = "need_sms_verify") private int needSmsVerify;
    @JSONField(name = "sign_sms_verify_day") private int signSmsVerifyDay;

    public int getConsecutiveEnabled() { return consecutiveEnabled; }
    public int getRequiredDays() { return requiredDays; }
    public int getSignedDays() { return signedDays; }
    public int getRemainDays() { return remainDays; }
    public int getRewardDays() { return rewardDays; }
    public int getResetTime() { return resetTime; }
    public int getSignTimeRangeDays() { return signTimeRangeDays; }
    public int getDailyRewardDays() { return dailyRewardDays; }
    public int getConsecutiveRewardDays() { return consecutiveRewardDays; }
    public int getTotalRewardDays() { return totalRewardDays; }
    public int getSignLimit() { return signLimit; }
    public int getExpireTime() { return expireTime; }
    public int getConsecutiveRequiredDays() { return consecutiveRequiredDays; }
    public int getConsecutiveDays() { return consecutiveDays; }
    public int getTotalSignTimes() { return totalSignTimes; }
    public int getTodaySigned() { return todaySigned; }
    public int getSignAllowed() { return signAllowed; }
    public int getCanClaim() { return canClaim; }
    public int getTodayClaimed() { return todayClaimed; }
    public int getNeedSmsVerify() { return needSmsVerify; }
    public int getSignSmsVerifyDay() { return signSmsVerifyDay; }

    public void setConsecutiveEnabled(int v) { consecutiveEnabled = v; }
    public void setRequiredDays(int v) { requiredDays = v; }
    public void setSignedDays(int v) { signedDays = v; }
    public void setRemainDays(int v) { remainDays = v; }
    public void setRewardDays(int v) { rewardDays = v; }
    public void setResetTime(int v) { resetTime = v; }
    public void setSignTimeRangeDays(int v) { signTimeRangeDays = v; }
    public void setDailyRewardDays(int v) { dailyRewardDays = v; }
    public void setConsecutiveRewardDays(int v) { consecutiveRewardDays = v; }
    public void setTotalRewardDays(int v) { totalRewardDays = v; }
    public void setSignLimit(int v) { signLimit = v; }
    public void setExpireTime(int v) { expireTime = v; }
    public void setConsecutiveRequiredDays(int v) { consecutiveRequiredDays = v; }
    public void setConsecutiveDays(int v) { consecutiveDays = v; }
    public void setTotalSignTimes(int v) { totalSignTimes = v; }
    public void setTodaySigned(int v) { todaySigned = v; }
    public void setSignAllowed(int v) { signAllowed = v; }
    public void setCanClaim(int v) { canClaim = v; }
    public void setTodayClaimed(int v) { todayClaimed = v; }
    public void setNeedSmsVerify(int v) { needSmsVerify = v; }
    public void setSignSmsVerifyDay(int v) { signSmsVerifyDay = v; }
}
