package com.galsatro.app.data;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * online/list as sent; OnlineDevicesSnapshot.from checks each record.
 */
public class OnlineDevicesResponse {
    private List<JSONObject> list;

    public List<JSONObject> getList() { return list; }
    public void setList(List<JSONObject> list) { this.list = list; }
}
