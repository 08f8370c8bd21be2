/*
 * Describes one channel as fastjson maps it from the channel list, with its connection profiles
 * nested inside. The JSON key is_test fills isTest. getDisplayName is excluded from both
 * serializing and deserializing, so it never shows up as a JSON field.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Channel {
    private int uid;
    private String name;
    private String describe;
    private int style;
    private int weight;
    private int vip;
    @JSONField(name = "is_test")
    private int isTest;
    private String type;
    /**
     * This stays null when the JSON has no profiles key, so callers must check it before
     * iterating.
     */
    private ArrayList<Profile> profiles;

    public int getUid() { return uid; }
    public String getName() { return name; }
    public String getDescribe() { return describe; }
    public int getStyle() { return style; }
    public int getWeight() { return weight; }
    public int getVip() { return vip; }
    public int getIsTest() { return isTest; }
    public String getType() { return type; }
    public ArrayList<Profile> getProfiles() { return profiles; }

    /**
     * The plain name as lists and the notification show it.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getDisplayName() {
        // A channel sent without a name is shown as an empty string rather than null, so callers
        // can use the result without a null check.
        return name == null ? "" : name;
    }

    public void setUid(int uid) { this.uid = uid; }
    public void setName(String name) { this.name = name; }
    public void setDescribe(String describe) { this.describe = describe; }
    public void setStyle(int style) { this.style = style; }
    public void setWeight(int weight) { this.weight = weight; }
    public void setVip(int vip) { this.vip = vip; }
    public void setIsTest(int isTest) { this.isTest = isTest; }
    public void setType(String type) { this.type = type; }
    public void setProfiles(ArrayList<Profile> profiles) { this.profiles = profiles; }
}
