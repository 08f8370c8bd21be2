package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Describes an available app update. It holds long and short descriptions, a download link, a
 * version name, an integer version code and a force-upgrade flag, each bound from a snake_case
 * JSON key. The class only stores parsed values; nothing here compares versions or checks the
 * link.
 */
public class UpdateInfo {
    private String desc;
    @JSONField(name = "download_url")
    private String downloadUrl;
    @JSONField(name = "force_upgrade")
    private boolean forceUpgrade;
    @JSONField(name = "new_version_code")
    private int newVersionCode;
    @JSONField(name = "new_version_name")
    private String newVersionName;
    @JSONField(name = "short_desc")
    private String shortDesc;

    public String getDesc() {
        return desc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getNewVersionCode() {
        return newVersionCode;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public void setNewVersionCode(int newVersionCode) {
        this.newVersionCode = newVersionCode;
    }

    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }
}
