/*
 * Builds the version check, sending type "android" with the app's version name and code.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.UpdateInfo;

import unnamed.SignedParamsBuilder;

public class UpdateApi extends ApiServer {
    public ApiHandler checkUpdate(String versionName, int versionCode) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("type", "android");
        params.addParam("version_name", versionName);
        params.addParam("version_code", versionCode);

        return new ApiHandler("update/version", params, UpdateInfo.class);
    }
}
