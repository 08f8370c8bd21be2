/*
 * Builds the requests for a hotspot quota session: summary, open, heartbeat and close. The session
 * data returned by open supplies the session id and lease token that the caller passes to
 * heartbeat and close. Heartbeat and close make a new random request id on each call, while open
 * uses the caller's id.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.HotspotQuotaSessionData;
import com.galsatro.app.data.HotspotQuotaSummaryData;

import java.util.UUID;

import unnamed.SignedParamsBuilder;

public class HotspotQuotaApi extends ApiServer {
    public ApiHandler getQuotaSummary() {
        return new ApiHandler("hotspot/quota/summary", new SignedParamsBuilder(), HotspotQuotaSummaryData.class);
    }

    public ApiHandler openQuotaSession(String mode, String nodeId, String deviceId, String clientRequestId, String appVersion, HotspotQuotaSessionData resumeSession) {
        SignedParamsBuilder params = new SignedParamsBuilder()
                .addParam("mode", mode)
                .addParam("device_id", deviceId)
                .addParam("client_request_id", clientRequestId)
                .addParam("app_version", appVersion);
        // node_id is left out when null or empty.
        if (nodeId != null && !nodeId.isEmpty()) {
            params.addParam("node_id", nodeId);
        }
        // In NODE_BYTES mode the request always asks to replace an owned session, and only in that
        // mode is a given resumeSession sent; other modes ignore it.
        if ("NODE_BYTES".equals(mode)) {
            params.addParam("replace_owned_session", Boolean.TRUE);
        }
        if (resumeSession != null && "NODE_BYTES".equals(mode)) {
            params.addParam("resume_session_id", resumeSession.getSession_id())
                    .addParam("resume_lease_token", resumeSession.getLease_token());
        }
        return new ApiHandler("hotspot/quota/session/open", params, HotspotQuotaSessionData.class);
    }

    public ApiHandler heartbeatQuotaSession(String sessionId, String leaseToken, long seq, boolean active) {
        SignedParamsBuilder params = new SignedParamsBuilder()
                .addParam("session_id", sessionId)
                .addParam("lease_token", leaseToken)
                .addParam("seq", String.valueOf(seq))
                .addParam("active", active)
                .addParam("client_request_id", UUID.randomUUID().toString().replace("-", ""));
        return new ApiHandler("hotspot/quota/session/heartbeat", params, HotspotQuotaSessionData.class);
    }

    public ApiHandler closeQuotaSession(String sessionId, String leaseToken, String reason) {
        SignedParamsBuilder params = new SignedParamsBuilder()
                .addParam("session_id", sessionId)
                .addParam("lease_token", leaseToken)
                .addParam("close_request_id", UUID.randomUUID().toString().replace("-", ""))
                .addParam("reason", reason);
        return new ApiHandler("hotspot/quota/session/close", params, HotspotQuotaSessionData.class);
    }
}
