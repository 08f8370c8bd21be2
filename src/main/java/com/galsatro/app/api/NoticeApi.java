/*
 * Builds the notice request with the caller's version and a platform, which getNotice fixes to
 * "android".
 */
package com.galsatro.app.api;

import com.galsatro.app.data.Notice;

import unnamed.SignedParamsBuilder;

public class NoticeApi extends ApiServer {
    public ApiHandler getNotice(int version) {
        return getNoticeForPlatform(version, "android");
    }

    public ApiHandler getNoticeForPlatform(int version, String platform) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("version", version);
        params.addParam("platform", platform);

        return new ApiHandler("notice/get", params, Notice.class);
    }
}
