/*
 * Opaque long handle for a native pointer, created either as 0 or from a given pointer; this class
 * keeps no ownership state.
 */
package com.galsatro.app.clientapi;

public class SWIGTYPE_p_std__vectorT_openvpn__ClientAPI__KeyValue_t {
    private transient long swigCPtr;

    public SWIGTYPE_p_std__vectorT_openvpn__ClientAPI__KeyValue_t() {
        this.swigCPtr = 0L;
    }

    public static long getCPtr(SWIGTYPE_p_std__vectorT_openvpn__ClientAPI__KeyValue_t obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * Clears nothing, so repeated calls return the same pointer.
     */
    public static long swigRelease(SWIGTYPE_p_std__vectorT_openvpn__ClientAPI__KeyValue_t obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    public SWIGTYPE_p_std__vectorT_openvpn__ClientAPI__KeyValue_t(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
    }
}
