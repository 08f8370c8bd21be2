/*
 * Wraps a list of LockRecord entries. The list may be null when the key is absent.
 */
package com.galsatro.app.data;

import java.util.List;

public class LockListData {
    private List<LockRecord> list;
    public List<LockRecord> getList() { return list; }
    public void setList(List<LockRecord> v) { list = v; }
}
