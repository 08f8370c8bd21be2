/*
 * A profile as it sits in a channel's profiles list. uid and name identify it, and content holds
 * the whole configuration text. enabled is an int as mapped, not a boolean.
 */
package com.galsatro.app.data;

/**
 * One connection profile of a channel; content is its OpenVPN configuration text.
 */
public class Profile {
    private int uid;
    private String name;
    private String content;
    private int enabled;

    public int getUid() { return uid; }
    public String getName() { return name; }
    public String getContent() { return content; }
    public int getEnabled() { return enabled; }

    public void setUid(int uid) { this.uid = uid; }
    public void setName(String name) { this.name = name; }
    public void setContent(String content) { this.content = content; }
    public void setEnabled(int enabled) { this.enabled = enabled; }
}
