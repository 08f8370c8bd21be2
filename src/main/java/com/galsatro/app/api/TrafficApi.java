/*
 * Builds traffic requests: a parameterless quota overview, and using a reset card for a month and
 * account with the caller's request id.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.TrafficQuotaSummary;
import com.galsatro.app.data.TrafficResetResult;

import unnamed.SignedParamsBuilder;

public class TrafficApi extends ApiServer {
    public ApiHandler getTrafficOverview() {
        return new ApiHandler(
                "traffic/overview",
                new SignedParamsBuilder(),
                TrafficQuotaSummary.class
        );
    }

    public ApiHandler useResetCard(String requestId, String month, String account) {
        return new ApiHandler(
                "traffic/useResetCard",
                new SignedParamsBuilder()
                        .addParam("request_id", requestId)
                        .addParam("month", month)
                        .addParam("account", account),
                TrafficResetResult.class
        );
    }
}
