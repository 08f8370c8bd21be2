/*
 * Opaque holder for a native pointer that it never owns: swigRelease returns the same value as
 * getCPtr, and nothing here frees it.
 */
package com.galsatro.app.clientapi;

public class SWIGTYPE_p_openvpn__DnsOptions {
    private transient long swigCPtr;

    public SWIGTYPE_p_openvpn__DnsOptions() {
        this.swigCPtr = 0L;
    }

    public static long getCPtr(SWIGTYPE_p_openvpn__DnsOptions obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    public static long swigRelease(SWIGTYPE_p_openvpn__DnsOptions obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * cMemoryOwn is ignored.
     */
    public SWIGTYPE_p_openvpn__DnsOptions(long cPtr, boolean cMemoryOwn) {
        this.swigCPtr = cPtr;
    }
}
