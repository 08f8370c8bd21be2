/*
 * Public-field holder for a channel guide record: an acknowledgement flag, the guide_id and a
 * username.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class ChannelGuideData {
    public Boolean acknowledged;
    @JSONField(name = "guide_id")
    public String guideId;
    public String username;
}
