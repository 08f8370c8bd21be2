package com.galsatro.app.clientapi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SWIG JNI class of the OpenVPN3 core (the native ovpncli library can't be had
 * here). Only ExternalPKIImpl calls it: its native objects are handles this class hands out and
 * frees.
 */
public class ovpncliJNI {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Set<Long> liveHandles = ConcurrentHashMap.newKeySet();

    public static long new_ExternalPKIImpl() {
        long handle = nextHandle.getAndIncrement();
        liveHandles.add(handle);
        return handle;
    }

    public static void delete_ExternalPKIImpl(long handle) {
        liveHandles.remove(handle);
    }
}
