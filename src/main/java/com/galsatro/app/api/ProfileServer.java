/*
 * Builds the ApiHandler for the channel list. It sends the device's Build fields and puts a
 * channel type, read from SpUtils or defaulting to "xiaomi10", into the endpoint path.
 */
package com.galsatro.app.api;

import android.content.Context;
import android.os.Build;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.ChannelList;

import unnamed.SpUtils;

/**
 * 获取产品的信息
 */
public class ProfileServer extends ApiServer {

    /**
     * Passing null skips the SpUtils lookup, so the path always ends in the default type.
     */
    @Deprecated
    public ApiHandler<ChannelList> fetchAll() {
        return fetchAll(null);
    }

    public ApiHandler<ChannelList> fetchAll(Context ctx) {
        JsonRequest payload = new JsonRequest();
        payload.add("board", Build.BOARD);
        payload.add("brand", Build.BRAND);
        payload.add("model", Build.MODEL);
        payload.add("hardware", Build.HARDWARE);
        payload.add("product", Build.PRODUCT);
        payload.add("manufacturer", Build.MANUFACTURER);
        // The channel type becomes the last path segment, for example "channel/get2/xiaomi10".
        String channelType = "xiaomi10";
        if (ctx != null) {
            try {
                // The stored value is used only if it is a non-empty String. Other types, empty
                // values or any exception leave the default.
                Object obj = SpUtils.get(ctx, "channel_type", "xiaomi10");
                if (obj instanceof String) {
                    String tmp = ((String) obj);
                    if (tmp != null && tmp.length() > 0) {
                        channelType = tmp;
                    }
                }
            } catch (Exception e) {
            }
        }
        return new ApiHandler<>("channel/get2/" + channelType, payload, ChannelList.class);
    }
}
