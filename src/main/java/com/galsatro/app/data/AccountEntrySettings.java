/*
 * Holds two account entry switches parsed by fastjson, storing the raw Integer values and
 * normalizing them on each read so callers see only 0, 1 or 2.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

/** Account entry switches: 0 hide, 1 allow, 2 maintenance. */
public final class AccountEntrySettings {
    public static final int HIDDEN = 0;
    public static final int VISIBLE = 1;
    public static final int MAINTENANCE = 2;

    private Integer online_devices_switch;
    private Integer usage_records_switch;

    /**
     * A null switch becomes VISIBLE, 1 and 2 pass through, and any other value, such as 5 or -1,
     * becomes HIDDEN; the comparisons unbox value, so they compare numbers, not references.
     */
    public static int normalize(Integer value) {
        if (value == null) return VISIBLE;
        return value == VISIBLE || value == MAINTENANCE ? value : HIDDEN;
    }

    /**
     * Each getter and setter pair shares one JSON key, so serializing writes the normalized value
     * while parsing stores the raw one.
     */
    @JSONField(name = "online_devices_switch")
    public int getOnlineDevices() { return normalize(online_devices_switch); }

    @JSONField(name = "usage_records_switch")
    public int getUsageRecords() { return normalize(usage_records_switch); }

    @JSONField(name = "online_devices_switch")
    public void setOnlineDevices(Integer value) { online_devices_switch = value; }

    @JSONField(name = "usage_records_switch")
    public void setUsageRecords(Integer value) { usage_records_switch = value; }
}
