/*
 * Wraps a fastjson-bound list of invite records and offers a validity check.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class InviteShareListData {
    private List<InviteShareRecord> list;

    /**
     * Excluded from JSON in both directions, so fastjson does not treat it as a valid property. It
     * returns false for a null list or a null entry, and true for an empty list.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isValid() {
        return list != null && !list.contains(null);
    }

    public List<InviteShareRecord> getList() { return list; }
    public void setList(List<InviteShareRecord> v) { list = v; }
}
