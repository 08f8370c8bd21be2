/*
 * Combines the direct time quota and the node byte quota with the server time, a summary version
 * number and a timezone string in one top-level summary; the accessors keep the snake_case field
 * names.
 */
package com.galsatro.app.data;

public class HotspotQuotaSummaryData {
    private HotspotQuotaDirect direct;
    private HotspotQuotaNode node;
    private long server_time;
    private int summary_version;
    /**
     * The timezone is kept as given; nothing here parses it.
     */
    private String timezone;

    public HotspotQuotaDirect getDirect() {
        return direct;
    }

    public HotspotQuotaNode getNode() {
        return node;
    }

    public long getServer_time() {
        return server_time;
    }

    public int getSummary_version() {
        return summary_version;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setDirect(HotspotQuotaDirect direct) {
        this.direct = direct;
    }

    public void setNode(HotspotQuotaNode node) {
        this.node = node;
    }

    public void setServer_time(long serverTime) {
        server_time = serverTime;
    }

    public void setSummary_version(int summaryVersion) {
        summary_version = summaryVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
