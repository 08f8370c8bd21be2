/*
 * Builds reset-card requests for an account: listing its cards, or redeeming a code or using a
 * card, chosen by the operation.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.HotspotResetData;

import unnamed.ResetOperation;
import unnamed.SignedParamsBuilder;

public class HotspotResetApi extends ApiServer {
    public ApiHandler getResetCards(String account) {
        return new ApiHandler("hotspot/reset/cards",
                new SignedParamsBuilder()
                        .addParam("account", account),
                HotspotResetData.class);
    }

    public ApiHandler redeemOrUseResetCard(String account, ResetOperation request) {
        SignedParamsBuilder params = new SignedParamsBuilder()
                .addParam("account", account)
                .addParam("request_id", request.requestId);
        String endpoint;
        // request_id is sent in both branches. A redeem sends cardValue as "code" to the redeem
        // path; otherwise cardValue goes as "card_id" with the mode to the use path.
        if (request.isRedeem()) {
            params.addParam("code", request.cardValue);
            endpoint = "hotspot/reset/redeem";
        } else {
            params.addParam("card_id", request.cardValue)
                    .addParam("mode", request.mode);
            endpoint = "hotspot/reset/use";
        }
        return new ApiHandler(endpoint, params, HotspotResetData.class);
    }
}
