/*
 * Carries a native pointer as a long without owning it; the no-argument constructor leaves it 0,
 * and getCPtr maps null to 0.
 */
package com.galsatro.app.clientapi;

public class SWIGTYPE_p_std__optionalT_std__string_const_t {
    private transient long swigCPtr;

    public SWIGTYPE_p_std__optionalT_std__string_const_t() {
        this.swigCPtr = 0L;
    }

    public static long getCPtr(SWIGTYPE_p_std__optionalT_std__string_const_t obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    public static long swigRelease(SWIGTYPE_p_std__optionalT_std__string_const_t obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * The ownership flag is discarded.
     */
    public SWIGTYPE_p_std__optionalT_std__string_const_t(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
    }
}
