/*
 * Java entry point for starting and stopping the tun2proxy native engine. run and stop both reduce
 * the context to its application context and call Tun2proxyNativeGuard.verify. They reach the
 * private native methods only when that check succeeds; otherwise they return
 * ERROR_INTEGRITY_VERIFY_FAILED, and the detail can be read through getLastIntegrityError. Native
 * code reports logs and traffic back through two private static callbacks that forward to
 * HotspotConnectVpnService.
 */
package com.galsatro.app.service;

import android.content.Context;

import com.galsatro.app.security.Tun2proxyNativeGuard;

/**
 * 提供了启动和停止 tun2proxy 的接口
 */
public final class Tun2proxyNative {

    /**
     * Returned by run and stop in place of a native call whenever verification fails.
     */
    public static final int ERROR_INTEGRITY_VERIFY_FAILED = -14;

    public static final int VERBOSITY_OFF = 0;
    public static final int VERBOSITY_ERROR = 1;
    public static final int VERBOSITY_WARN = 2;
    public static final int VERBOSITY_INFO = 3;
    public static final int VERBOSITY_DEBUG = 4;
    public static final int VERBOSITY_TRACE = 5;

    public static final int DNS_VIRTUAL = 0;
    public static final int DNS_OVER_TCP = 1;
    public static final int DNS_DIRECT = 2;

    static {
        System.loadLibrary("helper");
    }

    private Tun2proxyNative() {
    }

    public static int run(Context context, String proxyUrl, int tunnelFd, boolean dnsOverTcp, boolean dual, int dnsMode, int verbosity, int mtu) {
        // A null context stays null and is still passed to verify, which then decides the result.
        Context app = context == null ? null : context.getApplicationContext();
        if (!Tun2proxyNativeGuard.verify(app)) {
            return ERROR_INTEGRITY_VERIFY_FAILED;
        }
        return runNative(app, proxyUrl, tunnelFd, dnsOverTcp, dual, dnsMode, verbosity, mtu);
    }

    public static int stop(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (!Tun2proxyNativeGuard.verify(app)) {
            return ERROR_INTEGRITY_VERIFY_FAILED;
        }
        return stopNative(app);
    }

    public static String getLastIntegrityError() {
        return Tun2proxyNativeGuard.getLastError();
    }

    /**
     * Public native check that neither run nor stop calls here.
     */
    public static native boolean verifyRuntimeBinding(Context context);
    private static native int runNative(Context context, String proxyUrl, int tunnelFd, boolean dnsOverTcp, boolean dual, int dnsMode, int verbosity, int mtu);
    private static native int stopNative(Context context);

    // Callbacks from native
    private static void onNativeLog(int level, String message) {
        HotspotConnectVpnService.onTun2proxyLog(level, message);
    }

    /**
     * Forwards the tx and rx counters from native code unchanged to the VPN service.
     */
    private static void onNativeTrafficStatus(long tx, long rx) {
        HotspotConnectVpnService.onTun2proxyTrafficStatus(tx, rx);
    }
}
