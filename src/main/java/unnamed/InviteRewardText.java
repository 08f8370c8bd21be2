/*
 * Builds the display strings for an invite share record from its type, reward status, reward text
 * and day count. Type 0 is an invite-code record whose reward waits on sign-in, type 1 is a
 * consumption reward, and any other type falls back to generic text.
 */
package unnamed;

import com.galsatro.app.data.InviteShareRecord;

public abstract class InviteRewardText {

    public static String getRewardDescription(InviteShareRecord record) {
        // A non-blank inviter reward text, once trimmed, overrides every type and status rule
        // below.
        String desc = trimOrEmpty(record.getInviterRewardText());
        if (!desc.isEmpty()) {
            return desc;
        }
        if (record.getType() == 1) {
            return "受邀用户消费后获得的奖励";
        }

        String inviteCode = trimOrEmpty(record.getInviteRecordNo());
        // The code is kept only if it is exactly six digits after trimming, so "A12345" drops the
        // bracketed suffix from the pending message.
        if (!inviteCode.matches("[0-9]{6}")) {
            inviteCode = "";
        }

        if (record.getType() == 0) {
            String status = trimOrEmpty(record.getInviterRewardStatus());
            if ("pending_sign".equals(status)) {
                String suffix = inviteCode.isEmpty() ? "" : "（" + inviteCode + "）";
                return "等待对方完成连续签到" + suffix;
            }
            if ("signed".equals(status)) {
                // Negative day counts are clamped, so -3 shows as +0.
                return "对方已签到，获得 +" + Math.max(0, record.getInviterGetDays()) + " 天";
            }
            if (status.isEmpty() && record.getInviterGetDays() > 0) {
                return "已获得邀请奖励";
            }
        }

        return "奖励状态待确认，请刷新查看";
    }

    public static boolean isRewardGranted(InviteShareRecord record) {
        // True for every type 1 record, even one with 0 days, and for type 0 records that are
        // signed, or have no status and positive days.
        return getRewardSummary(record).startsWith("+");
    }

    public static String getRewardSummary(InviteShareRecord record) {
        if (record.getType() == 1) {
            return "+" + Math.max(0, record.getInviterGetDays()) + " 天";
        }
        if (record.getType() != 0) {
            return "";
        }
        String status = trimOrEmpty(record.getInviterRewardStatus());
        if ("pending_sign".equals(status)) {
            return "等待签到";
        }
        if ("signed".equals(status) || (status.isEmpty() && record.getInviterGetDays() > 0)) {
            return "+" + Math.max(0, record.getInviterGetDays()) + " 天";
        }
        return "待确认";
    }

    public static String trimOrEmpty(String value) {
        // Turning null into an empty string lets callers use equals and isEmpty without null
        // checks.
        return value == null ? "" : value.trim();
    }

    public static String getTimeLabel(InviteShareRecord record) {
        return record.getType() == 0 ? "邀请时间：" : "记录时间：";
    }

    public static String getRecordTitle(InviteShareRecord record) {
        if (record.getType() == 0) {
            return "邀请码邀请记录";
        }
        if (record.getType() == 1) {
            return "消费奖励";
        }
        return "邀请记录";
    }
}
