/*
 * Builds the ApiHandler that asks the server whether normal registration is allowed.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.NormalRegisterValue;

/**
 * 获取APP的设置信息
 */
public class SettingServer extends ApiServer {

    /**
     * Sends an empty payload; the answer arrives as a NormalRegisterValue.
     */
    public ApiHandler<NormalRegisterValue> getNormalRegisterSetting() {
        JsonRequest payload = new JsonRequest();
        return new ApiHandler<>("setting/allow_normal_register", payload, NormalRegisterValue.class);
    }

}
