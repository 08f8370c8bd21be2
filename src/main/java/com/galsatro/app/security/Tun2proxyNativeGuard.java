package com.galsatro.app.security;

import android.content.Context;

import com.galsatro.app.service.Tun2proxyNative;

/**
 * Lets the tun2proxy engine run only from the app's own native library: the library must be loaded
 * from the app's native library directory, and the engine must confirm it is bound to this app.
 * getLastError says why the last check refused.
 */
public final class Tun2proxyNativeGuard {
    private static volatile String lastError = "";

    private Tun2proxyNativeGuard() {
    }

    public static boolean verify(Context context) {
        if (context == null) {
            lastError = "no application context";
            return false;
        }
        if (!NativeVerifier.isStrictlyBoundToApp(context)) {
            lastError = "native library is not the app's own";
            return false;
        }
        try {
            if (!Tun2proxyNative.verifyRuntimeBinding(context)) {
                lastError = "runtime binding refused";
                return false;
            }
        } catch (Throwable throwable) {
            lastError = "runtime binding unavailable: " + throwable.getClass().getSimpleName();
            return false;
        }
        lastError = "";
        return true;
    }

    public static String getLastError() {
        return lastError;
    }
}
