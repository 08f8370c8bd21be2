/*
 * Carries a single count bound from the max_unlock_count key through fastjson.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class LockTotalData {
    @JSONField(name = "max_unlock_count") private int maxUnlockCount;
    public int getMaxUnlockCount() { return maxUnlockCount; }
    public void setMaxUnlockCount(int v) { maxUnlockCount = v; }
}
