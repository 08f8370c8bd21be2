/*
 * Groups one page of reward and campaign lists with a continuation flag and a cursor id, as a
 * plain bean.
 */
package com.galsatro.app.data;

import java.util.List;

public class HotspotShareRecordsData {
    /**
     * The lists are held by reference exactly as set and may be null.
     */
    private List<HotspotShareRewardData> rewards;
    private List<HotspotShareCampaignData> campaigns;
    /**
     * has_more and next_before_reward_id act together as paging state, but this class does not
     * require the cursor to be set when has_more is true.
     */
    private boolean has_more;
    private String next_before_reward_id;
    private long server_time;

    public List<HotspotShareRewardData> getRewards() { return rewards; }
    public List<HotspotShareCampaignData> getCampaigns() { return campaigns; }
    public boolean isHas_more() { return has_more; }
    public String getNext_before_reward_id() { return next_before_reward_id; }
    public long getServer_time() { return server_time; }

    public void setRewards(List<HotspotShareRewardData> rewards) { this.rewards = rewards; }
    public void setCampaigns(List<HotspotShareCampaignData> campaigns) { this.campaigns = campaigns; }
    public void setHas_more(boolean has_more) { this.has_more = has_more; }
    public void setNext_before_reward_id(String next_before_reward_id) { this.next_before_reward_id = next_before_reward_id; }
    public void setServer_time(long server_time) { this.server_time = server_time; }
}
