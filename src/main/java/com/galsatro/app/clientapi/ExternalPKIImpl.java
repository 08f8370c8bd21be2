/*
 * Wraps a native pointer held as a long, plus a flag for whether this wrapper owns it; delete,
 * finalize and swigRelease all check that flag before any native freeing.
 */
package com.galsatro.app.clientapi;

import unnamed.ThrowHelper;

public class ExternalPKIImpl {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public ExternalPKIImpl() {
        this(ovpncliJNI.new_ExternalPKIImpl(), true);
    }

    public static long getCPtr(ExternalPKIImpl obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * Returns the pointer and clears ownership before delete(), so delete only zeroes the field
     * and the caller becomes responsible for freeing it.
     */
    public static long swigRelease(ExternalPKIImpl obj) {
        long ptr = 0;
        if (obj != null) {
            if (obj.swigCMemOwn) {
                ptr = obj.swigCPtr;
                obj.swigCMemOwn = false;
                obj.delete();
            } else {
                ThrowHelper.fail("Cannot release ownership as memory is not owned");
            }
        }
        return ptr;
    }

    /**
     * Zeroing the pointer makes repeat calls, such as finalize, do nothing.
     */
    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ovpncliJNI.delete_ExternalPKIImpl(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    public void finalize() {
        delete();
    }

    public ExternalPKIImpl(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }
}
