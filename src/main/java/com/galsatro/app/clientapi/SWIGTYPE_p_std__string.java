/*
 * Passes a native pointer as an opaque long; release does not transfer ownership and returns the
 * pointer unchanged, just like getCPtr.
 */
package com.galsatro.app.clientapi;

public class SWIGTYPE_p_std__string {
    private transient long swigCPtr;

    public SWIGTYPE_p_std__string() {
        this.swigCPtr = 0L;
    }

    public static long getCPtr(SWIGTYPE_p_std__string obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    public static long swigRelease(SWIGTYPE_p_std__string obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    public SWIGTYPE_p_std__string(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
    }
}
