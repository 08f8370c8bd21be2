package com.galsatro.app.api.request;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;

import unnamed.SignUtils;
import unnamed.SignedParamsBuilder;

/**
 * The legacy name of SignedParamsBuilder: its parameters are the builder's, so an ApiHandler sends it.
 */
public class JsonRequest extends SignedParamsBuilder {
    private HashMap<String, Object> hashMap = params;

    public JsonRequest add(String key, Object value) {
        hashMap.put(key, value);
        return this;
    }

    // Adds nonce and timestamp, signs the parameters and serializes them to JSON.
    public String build() {
        hashMap.put("nonce", SignUtils.randomString(16));
        // Whole seconds, e.g. 1700000000123 ms gives 1700000000.
        hashMap.put("timestamp", System.currentTimeMillis() / 1000);
        // Put last so the map passed to SignUtils.sign already holds nonce and timestamp.
        hashMap.put("sign", SignUtils.sign(hashMap));
        return JSON.toJSONString(hashMap);
    }
}
