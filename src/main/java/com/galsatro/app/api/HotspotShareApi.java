/*
 * Builds share requests: config, a device's campaign, redeeming a share code for an account, and
 * fetching reward records. Only records makes its own request id; campaign takes the caller's.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.HotspotShareCampaignData;
import com.galsatro.app.data.HotspotShareConfigData;
import com.galsatro.app.data.HotspotShareRecordsData;
import com.galsatro.app.data.HotspotShareRewardData;

import java.util.UUID;

import unnamed.SignedParamsBuilder;

public class HotspotShareApi extends ApiServer {
    public ApiHandler getShareConfig() {
        return new ApiHandler("hotspot/share/config",
                new SignedParamsBuilder(),
                HotspotShareConfigData.class);
    }

    public ApiHandler getShareCampaign(String deviceId, String clientRequestId) {
        return new ApiHandler("hotspot/share/campaign",
                new SignedParamsBuilder()
                        .addParam("device_id", deviceId)
                        .addParam("client_request_id", clientRequestId),
                HotspotShareCampaignData.class);
    }

    public ApiHandler redeemShareCode(String account, String code, String deviceId) {
        return new ApiHandler("hotspot/share/redeem",
                new SignedParamsBuilder()
                        .addParam("account", account)
                        .addParam("code", code)
                        .addParam("device_id", deviceId),
                HotspotShareRewardData.class);
    }

    /**
     * include_received is fixed to "1", beforeRewardId is sent as given, and each call makes a new
     * random request_id.
     */
    public ApiHandler getShareRecords(String account, String beforeRewardId) {
        return new ApiHandler("hotspot/share/records",
                new SignedParamsBuilder()
                        .addParam("account", account)
                        .addParam("include_received", "1")
                        .addParam("before_reward_id", beforeRewardId)
                        .addParam("request_id", UUID.randomUUID().toString().replace("-", "")),
                HotspotShareRecordsData.class);
    }
}
