package com.galsatro.app.api.request;

import com.alibaba.fastjson.JSON;
import com.galsatro.app.i_2;

import java.util.HashMap;

public class JsonRequest extends ApiRequest {
    private HashMap<String, Object> hashMap = new HashMap<>();

    public JsonRequest add(String key, Object value) {
        hashMap.put(key, value);
        return this;
    }

    // Adds nonce and timestamp, signs the parameters and serializes them to JSON.
    public String build() {
        hashMap.put("nonce", i_2.b(16));
        // Whole seconds, e.g. 1700000000123 ms gives 1700000000.
        hashMap.put("timestamp", System.currentTimeMillis() / 1000);
        // Put last so the map passed to i_2.c already holds nonce and timestamp.
        hashMap.put("sign", i_2.c(hashMap));
        return JSON.toJSONString(hashMap);
    }
}
