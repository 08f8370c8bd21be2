/*
 * Builds the ApiHandler that fetches the startup notice for the given version number.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.Notice;

/**
 * 获取启动后的须知
 */
public class NoticeServer extends ApiServer {

    public ApiHandler<Notice> get(int version) {
        JsonRequest payload = new JsonRequest();
        payload.add("version", version);
        return new ApiHandler<>("notice/get", payload, Notice.class);
    }
}
