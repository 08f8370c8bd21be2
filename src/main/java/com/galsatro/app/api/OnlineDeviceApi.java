/*
 * Builds requests to list online devices and to kick one by record id.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.OnlineDeviceKickResult;
import com.galsatro.app.data.OnlineDevicesResponse;
import com.galsatro.app.data.OnlineDevicesSnapshot;

import unnamed.AppLog;
import unnamed.SignedParamsBuilder;

public class OnlineDeviceApi extends ApiServer {
    public ApiHandler getOnlineDevices() {
        return new ApiHandler("online/list", new SignedParamsBuilder(), OnlineDevicesResponse.class);
    }

    public ApiHandler kickOnlineDevice(String id) {
        // An id rejected by validId gets a warning and null instead of a handler, so callers must
        // check for null before binding or starting.
        if (!OnlineDevicesSnapshot.validId(id)) {
            AppLog.warn("Invalid online record id");
            return null;
        }
        return new ApiHandler("online/kick", new SignedParamsBuilder().addParam("id", id), OnlineDeviceKickResult.class);
    }
}
