/*
 * Loads the native helper library when the class initializes and checks that the library actually
 * loaded in the process is the copy inside the app's own native library directory. Signature
 * checking and reporting of the loaded library path are done in native code.
 */
package com.galsatro.app.security;

import android.content.Context;

import java.io.File;

public final class NativeVerifier {

    static {
        try {
            System.loadLibrary("helper");
        } catch (Throwable ignored) {
        }
    }

    private NativeVerifier() {
    }

    /**
     * Returns true only when the mapped library file exists in nativeLibraryDir and the path
     * reported by native code sits under that directory. Any exception also yields false.
     */
    public static boolean isStrictlyBoundToApp(Context context) {
        try {
            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            String libName = System.mapLibraryName("helper");
            File expectedFile = new File(nativeLibraryDir, libName);

            if (!expectedFile.exists()) {
                return false;
            }

            String actualSoPath = getLoadedSoPath();
            if (actualSoPath == null || actualSoPath.isEmpty()) {
                return false;
            }

            // The loaded library must live in the app's own native library directory.
            if (!actualSoPath.startsWith(nativeLibraryDir)) {
                return false;
            }

            // Besides the directory prefix, the path must end with a separator plus the mapped
            // file name, libhelper.so on Android, so a differently named library under the same
            // directory is rejected.
            return actualSoPath.endsWith(File.separator + libName);
        } catch (Throwable throwable) {
            return false;
        }
    }

    public static native boolean verifySignature(Context context);

    public static native String getLoadedSoPath();
}
