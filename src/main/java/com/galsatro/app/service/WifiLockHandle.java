/*
 * Adapts a WifiLock to LockHandle, forwarding each of its three calls directly to the wrapped
 * lock.
 */
package com.galsatro.app.service;

import android.net.wifi.WifiManager;

public class WifiLockHandle implements LockAcquirer.LockHandle {
    public final WifiManager.WifiLock lock;

    public WifiLockHandle(WifiManager.WifiLock lock) {
        this.lock = lock;
    }

    @Override
    public boolean isHeld() { return lock.isHeld(); }

    @Override
    public void acquire() { lock.acquire(); }

    @Override
    public void release() { lock.release(); }
}
