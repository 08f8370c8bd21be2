/*
 * Holds a traffic quota summary. Every setter normalises its input: byte counts go through
 * decimalText into digit-only text or "-1", strings are trimmed with null turned into "", and
 * timestamps are clamped at 0. The *Value getters parse that text back into BigInteger. Limit and
 * remaining accept -1 as a signed value, while used counts reject it. isUnlimited,
 * isActuallyExhausted and isUsable combine these parsed values with the boolean flags.
 * TrafficResetCards.usableFor reads month, reset_at and as_of from this class.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 额度摘要响应
 * <p>
 * 所有字节字段均以十进制字符串保存。
 */
public class TrafficQuotaSummary {
    /**
     * Checks only the shape of four digits, a dash and two digits; the two-digit part is not
     * range-checked.
     */
    private static final Pattern MONTH_PATTERN = Pattern.compile("^[0-9]{4}-[0-9]{2}$");
    /**
     * Digits only, with no sign, so leading zeros such as "007" pass and "-5" fails.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("^[0-9]+$");

    private long as_of;
    /**
     * Byte counts are stored as normalised decimal text, so a value larger than a long fits; null
     * means the input was missing or invalid.
     */
    private String daily_limit_bytes;
    private String daily_used_bytes;
    private String daily_remaining_bytes;
    /**
     * Copied on set and returned wrapped as unmodifiable, so outside callers cannot change the
     * stored list.
     */
    private List<TrafficQuotaDailyUsage> daily;
    private boolean enforcement_enabled;
    private boolean exhausted;
    private String limit_bytes;
    private String month;
    private String period_end;
    private String period_start;
    private String remaining_bytes;
    private long reset_at;
    private TrafficResetCards reset_cards;
    private String timezone;
    private boolean unlimited;
    private String usage_scope;
    private String used_bytes;

    /** 接受字符串或数值，只保留非负整数或 "-1" 的文本形式，其余返回 null。 */
    public static String decimalText(Object value) {
        if (value == null) {
            return null;
        }
        String text;
        // A BigInteger or other Number goes through toString without trimming. A Long 5 gives "5",
        // while a Double 1.5 gives "1.5", which the digit pattern then rejects.
        if (value instanceof BigInteger) {
            text = ((BigInteger) value).toString();
        } else if (value instanceof Number) {
            text = value.toString();
        } else {
            // Any other object, typically a JSON string, is trimmed, so " 42 " becomes "42".
            text = String.valueOf(value).trim();
        }
        if (text.isEmpty()) {
            return null;
        }
        // "-1" is the only negative text accepted; for example, "-2", "" and "abc" all end as
        // null.
        if ("-1".equals(text) || DECIMAL_PATTERN.matcher(text).matches()) {
            return text;
        }
        return null;
    }

    public static BigInteger nonNegativeDecimal(String value) {
        BigInteger parsed = signedDecimal(value);
        // Drops negatives, so "-1" gives null while "0" gives zero.
        return parsed == null || parsed.signum() < 0 ? null : parsed;
    }

    public static BigInteger signedDecimal(String value) {
        // Repeats the decimalText check because callers may pass text that never went through a
        // setter.
        if (value == null || !(DECIMAL_PATTERN.matcher(value).matches() || "-1".equals(value))) {
            return null;
        }
        try {
            return new BigInteger(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public long getAs_of() {
        return as_of;
    }

    public List<TrafficQuotaDailyUsage> getDaily() {
        // A null list reads as empty here, so use hasDailyRecords to tell a missing list from an
        // empty one.
        return daily == null ? Collections.<TrafficQuotaDailyUsage>emptyList() : Collections.unmodifiableList(daily);
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getDailyLimitBytesValue() {
        return signedDecimal(daily_limit_bytes);
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getDailyRemainingBytesValue() {
        return signedDecimal(daily_remaining_bytes);
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getDailyUsedBytesValue() {
        // A used count of "-1" gives null here, unlike the limit and remaining getters.
        return nonNegativeDecimal(daily_used_bytes);
    }

    public String getDaily_limit_bytes() {
        return daily_limit_bytes;
    }

    public String getDaily_remaining_bytes() {
        return daily_remaining_bytes;
    }

    public String getDaily_used_bytes() {
        return daily_used_bytes;
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getLimitBytesValue() {
        return signedDecimal(limit_bytes);
    }

    public String getLimit_bytes() {
        return limit_bytes;
    }

    public String getMonth() {
        return month;
    }

    public String getPeriod_end() {
        return period_end;
    }

    public String getPeriod_start() {
        return period_start;
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getRemainingBytesValue() {
        return signedDecimal(remaining_bytes);
    }

    public String getRemaining_bytes() {
        return remaining_bytes;
    }

    public long getReset_at() {
        return reset_at;
    }

    public TrafficResetCards getReset_cards() {
        return reset_cards;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUsage_scope() {
        return usage_scope;
    }

    @JSONField(deserialize = false, serialize = false)
    public BigInteger getUsedBytesValue() {
        return nonNegativeDecimal(used_bytes);
    }

    public String getUsed_bytes() {
        return used_bytes;
    }

    @JSONField(deserialize = false, serialize = false)
    public boolean hasDailyRecords() {
        return daily != null;
    }

    /** 非无限额度时，exhausted 为 true 或剩余字节为 0 即视为已耗尽。 */
    @JSONField(deserialize = false, serialize = false)
    public boolean isActuallyExhausted() {
        // The exhausted flag counts only when the quota is not unlimited; for example, exhausted
        // true with limit "-1" still falls through.
        if (!isUnlimited() && exhausted) {
            return true;
        }
        // Remaining "0" with a finite limit gives true, "-1" gives false, and null (missing or
        // invalid text) gives false.
        BigInteger remaining = getRemainingBytesValue();
        return !isUnlimited() && remaining != null && remaining.signum() == 0;
    }

    public boolean isEnforcement_enabled() {
        return enforcement_enabled;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public boolean isUnlimited() {
        // Either the unlimited flag or a limit of exactly "-1" is enough; for example, unlimited
        // false with limit "-1" gives true.
        return unlimited || "-1".equals(limit_bytes);
    }

    @JSONField(deserialize = false, serialize = false)
    public boolean isUsable() {
        // An empty month (the setter turns null into "") fails the pattern, so the summary is
        // unusable.
        if (month == null || !MONTH_PATTERN.matcher(month).matches()) {
            return false;
        }
        BigInteger used = getUsedBytesValue();
        BigInteger limit = getLimitBytesValue();
        BigInteger remaining = getRemainingBytesValue();
        // Used "-1" parses to null via nonNegativeDecimal, so a summary reporting -1 used bytes is
        // unusable.
        if (used == null || limit == null || remaining == null) {
            return false;
        }
        if (limit.signum() < 0 && !isUnlimited()) {
            return false;
        }
        // For example, with used "10", limit "100" and remaining "90", the result is true. With
        // remaining "-1" and the limit not "-1" or flagged, the result is false. With limit "-1",
        // isUnlimited makes it true whatever remaining holds, as long as it parsed.
        return isUnlimited() || (limit.signum() >= 0 && remaining.signum() >= 0);
    }

    public void setAs_of(long as_of) {
        // Negative timestamps are stored as 0.
        this.as_of = Math.max(0, as_of);
    }

    public void setDaily(List<TrafficQuotaDailyUsage> daily) {
        // Copies the list so later changes to the caller's list do not reach this summary.
        this.daily = daily == null ? null : new ArrayList<>(daily);
    }

    public void setDaily_limit_bytes(Object daily_limit_bytes) {
        // Takes Object so a JSON string or a JSON number can reach decimalText; the same holds for
        // each byte setter.
        this.daily_limit_bytes = decimalText(daily_limit_bytes);
    }

    public void setDaily_remaining_bytes(Object daily_remaining_bytes) {
        this.daily_remaining_bytes = decimalText(daily_remaining_bytes);
    }

    public void setDaily_used_bytes(Object daily_used_bytes) {
        this.daily_used_bytes = decimalText(daily_used_bytes);
    }

    public void setEnforcement_enabled(boolean enforcement_enabled) {
        this.enforcement_enabled = enforcement_enabled;
    }

    public void setExhausted(boolean exhausted) {
        this.exhausted = exhausted;
    }

    public void setLimit_bytes(Object limit_bytes) {
        this.limit_bytes = decimalText(limit_bytes);
    }

    public void setMonth(String month) {
        // Trimmed so a value like " 2024-05 " still matches the month pattern; null becomes "",
        // which isUsable rejects.
        this.month = month == null ? "" : month.trim();
    }

    public void setPeriod_end(String period_end) {
        this.period_end = period_end == null ? "" : period_end.trim();
    }

    public void setPeriod_start(String period_start) {
        this.period_start = period_start == null ? "" : period_start.trim();
    }

    public void setRemaining_bytes(Object remaining_bytes) {
        this.remaining_bytes = decimalText(remaining_bytes);
    }

    public void setReset_at(long reset_at) {
        // Negative values are stored as 0, which usableFor compares with the card's expires_at.
        this.reset_at = Math.max(0, reset_at);
    }

    public void setReset_cards(TrafficResetCards reset_cards) {
        this.reset_cards = reset_cards;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone == null ? "" : timezone.trim();
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public void setUsage_scope(String usage_scope) {
        this.usage_scope = usage_scope == null ? "" : usage_scope.trim();
    }

    public void setUsed_bytes(Object used_bytes) {
        this.used_bytes = decimalText(used_bytes);
    }
}
