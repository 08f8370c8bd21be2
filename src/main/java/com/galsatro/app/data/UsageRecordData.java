/*
 * Validates a monthly traffic quota summary and turns it into display-ready daily data on the
 * Asia/Shanghai calendar. The static factory from checks the month, the server time, the record
 * count and each daily record. It then collects the records into a newest-first map keyed by
 * yyyy-MM-dd strings and builds the full list, a zero-filled seven-day window and the peak byte
 * count. Instance methods format labels and progress from the held summary. Every date string goes
 * through parseDate, formatDate and moveDay, which share one strict zone-pinned pattern, so plain
 * string comparison orders dates by calendar.
 */
package com.galsatro.app.data;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import unnamed.ObjectArgumentChecks;

public final class UsageRecordData {
    /**
     * Every parse, format and day shift uses this zone, so calendar days and labels follow
     * Shanghai time whatever the device zone is.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    public final TrafficQuotaSummary summary;
    /**
     * All accepted daily records, newest date first, in the order given by the reverse TreeMap in
     * from.
     */
    public final List<Day> records;
    /**
     * Seven days ending on today, oldest first, with missing days set to zero bytes; empty when
     * there are no daily records or no server time.
     */
    public final List<Day> week;
    /**
     * Server time as yyyy-MM-dd in Shanghai, or the empty string when as_of is zero or negative.
     */
    public final String today;
    public final boolean historyAvailable;
    /**
     * Largest daily byte count, starting from zero, so it is zero for an empty record list.
     */
    public final BigInteger peak;

    private UsageRecordData(TrafficQuotaSummary source, List<Day> allDays, List<Day> weekDays,
                            String latestDate, BigInteger maximum) {
        summary = source;
        records = Collections.unmodifiableList(allDays);
        week = Collections.unmodifiableList(weekDays);
        today = latestDate;
        historyAvailable = source.hasDailyRecords();
        peak = maximum;
    }

    public static UsageRecordData from(TrafficQuotaSummary source) {
        // The month must form a real date once -01 is appended, which also guarantees the yyyy-MM
        // shape that monthLabel and resetLabel slice.
        if (source == null || !source.isUsable() || parseDate(source.getMonth() + "-01") == null) {
            ObjectArgumentChecks.throwIllegalArgument("Invalid monthly usage");
            return null;
        }
        String rateZone = source.getTimezone();
        // A missing or empty timezone is accepted as Shanghai; any other value is rejected because
        // all day math is fixed to ZONE.
        if (rateZone != null && !rateZone.isEmpty() && !"Asia/Shanghai".equals(rateZone)) {
            ObjectArgumentChecks.throwIllegalArgument("Unsupported usage calendar");
            return null;
        }
        // as_of is in epoch seconds; capping it keeps the millisecond conversion below overflow
        // and the formatted year at four digits.
        long asOf = source.getAs_of();
        // 253402271999 is 9999-12-31 23:59:59 UTC in epoch seconds
        if (asOf > 253402271999L) {
            ObjectArgumentChecks.throwIllegalArgument("Invalid server time");
            return null;
        }
        String latestDate = asOf > 0L ? formatDate(new Date(asOf * 1000L)) : "";
        // The server day must fall inside the summary month, so one result never mixes two
        // periods.
        if (!latestDate.isEmpty() && !latestDate.startsWith(source.getMonth() + "-")) {
            ObjectArgumentChecks.throwIllegalArgument("Mismatched monthly period");
            return null;
        }
        // The window spans thirty calendar days inclusive: a latest day D accepts D-29 through D,
        // which matches the cap of 30 records below.
        String oldestAllowedDate = latestDate.isEmpty() ? "" : moveDay(latestDate, -29);
        // Reverse order keeps newest dates first; zero-padded yyyy-MM-dd strings sort in date
        // order, so string order is calendar order.
        Map<String, BigInteger> byDate = new TreeMap<>(Collections.reverseOrder());
        if (source.getDaily().size() > 30) {
            ObjectArgumentChecks.throwIllegalArgument("Too many records");
            return null;
        }
        for (TrafficQuotaDailyUsage item : source.getDaily()) {
            if (item == null || parseDate(item.getRecord_date()) == null || item.getDataBytes() == null) {
                ObjectArgumentChecks.throwIllegalArgument("Invalid daily usage");
                return null;
            }
            String date = item.getRecord_date();
            // Range checks are skipped when there is no server day, leaving only the format and
            // duplicate checks.
            if (!latestDate.isEmpty()
                    && (date.compareTo(latestDate) > 0 || date.compareTo(oldestAllowedDate) < 0)) {
                ObjectArgumentChecks.throwIllegalArgument("Daily usage outside reporting period");
                return null;
            }
            // Byte values are non-null here, so a non-null return from put means the date already
            // appeared.
            if (byDate.put(date, item.getDataBytes()) != null) {
                ObjectArgumentChecks.throwIllegalArgument("Duplicate daily usage");
                return null;
            }
        }
        List<Day> all = new ArrayList<>();
        BigInteger highest = BigInteger.ZERO;
        for (Map.Entry<String, BigInteger> entry : byDate.entrySet()) {
            all.add(new Day(entry.getKey(), entry.getValue()));
            highest = highest.max(entry.getValue());
        }
        List<Day> latestWeek = new ArrayList<>();
        // Offsets -6 to 0 give seven consecutive days ending today; a day absent from byDate shows
        // zero instead of being dropped.
        if (source.hasDailyRecords() && !latestDate.isEmpty()) {
            for (int offset = -6; offset <= 0; offset++) {
                String date = moveDay(latestDate, offset);
                BigInteger bytes = byDate.get(date);
                latestWeek.add(new Day(date, bytes == null ? BigInteger.ZERO : bytes));
            }
        }
        return new UsageRecordData(source, all, latestWeek, latestDate, highest);
    }

    public String monthLabel() {
        String month = summary.getMonth();
        // Expects month as yyyy-MM; parseInt drops a leading zero, so month 03 renders as 3
        // between 年 and 月.
        return month.substring(0, 4) + "年" + Integer.parseInt(month.substring(5)) + "月";
    }

    /**
     * Returns usage in basis points of the limit, from 0 to 10000: used 250 of limit 1000 gives
     * 2500. Unlimited plans show 0, while a zero limit shows full.
     */
    public int quotaProgress() {
        if (summary.isUnlimited()) {
            return 0;
        }
        BigInteger limit = summary.getLimitBytesValue();
        if (limit.signum() == 0) {
            return 10000;
        }
        return ratio(summary.getUsedBytesValue(), limit, 10000);
    }

    public String resetLabel() {
        long nextReset = summary.getReset_at();
        // No label when the reset is not after the server time or lies beyond the supported range.
        if (nextReset <= summary.getAs_of() || nextReset > 253402271999L) {
            return "";
        }
        // Adding 32 days to the first of any month always lands in the next month, since months
        // have 28 to 31 days; the first seven characters give that month, and -01 gives its first
        // day.
        String nextMonth = moveDay(summary.getMonth() + "-01", 32).substring(0, 7) + "-01";
        Date parsedReset = parseDate(nextMonth);
        // The label is shown only when reset_at equals midnight Shanghai time on that first day,
        // to the second.
        if (parsedReset == null || parsedReset.getTime() / 1000L != nextReset) {
            return "";
        }
        SimpleDateFormat display = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA);
        display.setTimeZone(ZONE);
        return display.format(new Date(nextReset * 1000L));
    }

    public String updateLabel() {
        if (summary.getAs_of() <= 0) {
            return "";
        }
        SimpleDateFormat display = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        display.setTimeZone(ZONE);
        return display.format(new Date(summary.getAs_of() * 1000L));
    }

    /**
     * Scales used/limit to 0..scale with truncating integer division, capped at scale: used 1500
     * of 1000 with scale 10000 gives 15000, capped to 10000. Null, zero or negative inputs give 0,
     * and the cap keeps intValue exact.
     */
    public static int ratio(BigInteger used, BigInteger limit, int scale) {
        if (used == null || limit == null || used.signum() <= 0 || limit.signum() <= 0) {
            return 0;
        }
        return used.multiply(BigInteger.valueOf(scale)).divide(limit)
                .min(BigInteger.valueOf(scale)).intValue();
    }

    public static String shortDate(String date) {
        // Turns yyyy-MM-dd into M/d without leading zeros, so month 03 and day 07 give 3/7; the
        // input must have that shape.
        return String.valueOf(Integer.parseInt(date.substring(5, 7)))
                + "/" + Integer.parseInt(date.substring(8, 10));
    }

    /**
     * Takes milliseconds, not the seconds used by as_of, and returns the Shanghai calendar day.
     */
    public static String calendarDate(long millis) {
        return formatDate(new Date(millis));
    }

    private static String moveDay(String date, int days) {
        // Shifting by calendar field instead of a fixed millisecond count handles month and year
        // rollover; callers pass only strings that parseDate accepts.
        Calendar calendar = Calendar.getInstance(ZONE, Locale.US);
        calendar.setTime(parseDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return formatDate(calendar.getTime());
    }

    private static Date parseDate(String date) {
        // The regex fixes the shape, non-lenient parsing rejects values like month 13 or day 32,
        // and the position check requires the whole string to be consumed; any failure returns
        // null instead of throwing.
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date parsed = dateFormat().parse(date, position);
        return position.getIndex() == date.length() ? parsed : null;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static SimpleDateFormat dateFormat() {
        // A fresh formatter per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setLenient(false);
        formatter.setTimeZone(ZONE);
        return formatter;
    }

    /**
     * One calendar day with its byte count, built only inside from.
     */
    public static final class Day {
        public final String date;
        public final BigInteger bytes;

        private Day(String date, BigInteger bytes) {
            this.date = date;
            this.bytes = bytes;
        }
    }
}
