/*
 * Binds one lock entry through fastjson, mapping create_time, lock_save_time, unlock_time and
 * user_id onto camelCase fields.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class LockRecord {
    private int id;
    /**
     * locktime is a string and version is an int, and both bind by their own names with no
     * annotation.
     */
    private String locktime;
    private int version;
    /**
     * The timestamps are longs with no unit applied, while userId is an int.
     */
    @JSONField(name = "create_time") private long createTime;
    @JSONField(name = "lock_save_time") private long lockSaveTime;
    @JSONField(name = "unlock_time") private long unlockTime;
    @JSONField(name = "user_id") private int userId;

    public int getId() { return id; }
    public String getLocktime() { return locktime; }
    public int getVersion() { return version; }
    public long getCreateTime() { return createTime; }
    public long getLockSaveTime() { return lockSaveTime; }
    public long getUnlockTime() { return unlockTime; }
    public int getUserId() { return userId; }

    public void setId(int v) { id = v; }
    public void setLocktime(String v) { locktime = v; }
    public void setVersion(int v) { version = v; }
    public void setCreateTime(long v) { createTime = v; }
    public void setLockSaveTime(long v) { lockSaveTime = v; }
    public void setUnlockTime(long v) { unlockTime = v; }
    public void setUserId(int v) { userId = v; }
}
