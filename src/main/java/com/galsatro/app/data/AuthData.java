/*
 * Carries a login token and its expire_time as mapped from JSON by fastjson.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class AuthData {
    /**
     * The snake_case key expire_time is bound to the camelCase field; it is held as an int.
     */
    @JSONField(name = "expire_time")
    private int expireTime;

    private String token; // 登录Token

    public int getExpireTime() {
        return expireTime;
    }

    public String getToken() {
        return token;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
