/*
 * Plain data holder for a user record read from JSON by fastjson. It has nine fields, seven int
 * and two String, each with a matching getter and setter, and a toString that prints all of them.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Fields start at Java defaults, so a key absent from the JSON leaves its field at 0 or null.
 */
public class UserData {
    // 与 JSON 字段名不一致的，手动加 @JSONField 注解
    @JSONField(name = "disable_connect")
    private int disableConnect;
    /**
     * enable, username and vip carry no annotation, so they bind to JSON keys of the same name.
     */
    private int enable;
    /**
     * expire_time and lock_time are kept as raw ints, with no unit conversion in this class.
     */
    @JSONField(name = "expire_time")
    private int expireTime;
    @JSONField(name = "is_delete")
    private int isDelete;
    @JSONField(name = "is_test")
    private int isTest;
    @JSONField(name = "lock_time")
    private int lockTime;
    @JSONField(name = "register_type")
    private String registerType;
    private String username;
    private int vip;

    // Getter 方法
    public int getDisableConnect() { return disableConnect; }
    public int getEnable() { return enable; }
    public int getExpireTime() { return expireTime; }
    public int getIsDelete() { return isDelete; }
    public int getIsTest() { return isTest; }
    public int getLockTime() { return lockTime; }
    public String getRegisterType() { return registerType; }
    public String getUsername() { return username; }
    public int getVip() { return vip; }

    // Setter 方法
    public void setDisableConnect(int disableConnect) { this.disableConnect = disableConnect; }
    public void setEnable(int enable) { this.enable = enable; }
    public void setExpireTime(int expireTime) { this.expireTime = expireTime; }
    public void setIsDelete(int isDelete) { this.isDelete = isDelete; }
    public void setIsTest(int isTest) { this.isTest = isTest; }
    public void setLockTime(int lockTime) { this.lockTime = lockTime; }
    public void setRegisterType(String registerType) { this.registerType = registerType; }
    public void setUsername(String username) { this.username = username; }
    public void setVip(int vip) { this.vip = vip; }

    @Override
    public String toString() {
        // Prints every field and quotes the two strings; a null string prints as null without
        // failing.
        return "UserData{" +
                "username='" + username + '\'' +
                ", expireTime=" + expireTime +
                ", lockTime=" + lockTime +
                ", isDelete=" + isDelete +
                ", disableConnect=" + disableConnect +
                ", vip=" + vip +
                ", isTest=" + isTest +
                ", enable=" + enable +
                ", registerType='" + registerType + '\'' +
                '}';
    }
}
