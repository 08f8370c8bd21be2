/*
 * Loads the "helper" library at class initialization and exposes two native calls taking an int
 * fd.
 */
package com.galsatro.app.service;

public class NativeHelp {
    static {
        System.loadLibrary("helper");
    }
    public static native int dup(int fd);
    public static native void close(int fd);
}
