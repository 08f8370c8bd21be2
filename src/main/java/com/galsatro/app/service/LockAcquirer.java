/*
 * Picks a lock mode from the SDK level and tries the handles a factory builds for each mode until
 * one reports held. Acquisition pairs the chosen mode with its handle. ThrottledLock keeps one
 * Acquisition per key and allows at most one acquire attempt every 5 s. LockTracker collects
 * holder objects by identity and calls refresh, which turns the throttled lock on while any holder
 * is present and off otherwise. After dispose, the tracker ignores further holders and release
 * requests.
 */
package com.galsatro.app.service;

import android.os.Build;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public abstract class LockAcquirer {
    public static void releaseLock(LockHandle handle) {
        releaseQuietly(handle);
    }
    public enum LockMode { NONE, HIGH_PERFORMANCE, LOW_LATENCY }

    public interface LockHandle {
        boolean isHeld();
        void acquire();
        void release();
    }

    public interface LockFactory {
        LockHandle create(LockMode mode);
    }

    public static final class Acquisition {
        public final LockMode mode;
        public LockHandle handle;

        public Acquisition(LockMode mode, LockHandle handle) {
            this.mode = mode;
            this.handle = handle;
        }

        /**
         * Any runtime error or linkage error from the handle is reported as not held.
         */
        public boolean isHeld() {
            try {
                return handle != null && handle.isHeld();
            } catch (RuntimeException | LinkageError ex) {
                return false;
            }
        }

        /**
         * The field is cleared before release, so a second call finds null and does nothing.
         */
        public void releaseHandle() {
            LockHandle current = handle;
            handle = null;
            releaseLock(current);
        }
    }

    public static final class LockTracker {
        public final Object monitor = new Object();
        /**
         * Identity-based, so two distinct holders count separately even if equal, and adding the
         * same one twice has no effect.
         */
        public final Set holders = Collections.newSetFromMap(new IdentityHashMap());
        public final ThrottledLock throttle = new ThrottledLock();
        public boolean disposed;

        public void setHolder(Object holder, boolean enabled) {
            if (disposed || holder == null) return;
            if (enabled) {
                holders.add(holder);
            } else {
                holders.remove(holder);
            }
        }

        public boolean isActive() {
            return !disposed && !holders.isEmpty();
        }

        public void requestRelease() {
            if (!disposed) throttle.markReleased();
        }

        /**
         * Returns whether locking should be active; the false path also releases any current lock.
         */
        public boolean refresh(boolean lockingAllowed, long nowMs, LockSource source) {
            if (!lockingAllowed || !isActive()) {
                throttle.reset();
                return false;
            }
            // The monitor object is the key, so the key never changes between refresh calls and
            // the same acquisition is reused.
            throttle.acquireFor(monitor, nowMs, source);
            return true;
        }

        public void dispose() {
            disposed = true;
            holders.clear();
            throttle.reset();
        }
    }

    public interface LockSource {
        Acquisition acquire();
    }

    public static Acquisition acquireFirst(int sdkInt, LockFactory factory) {
        LockMode[] strategies;
        // Below Q only high-performance is tried; from Q up to below UPSIDE_DOWN_CAKE low-latency
        // is tried first, then high-performance; from UPSIDE_DOWN_CAKE on, only low-latency is
        // tried.
        if (sdkInt < Build.VERSION_CODES.Q) {
            strategies = new LockMode[] { LockMode.HIGH_PERFORMANCE };
        } else if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            strategies = new LockMode[] { LockMode.LOW_LATENCY, LockMode.HIGH_PERFORMANCE };
        } else {
            strategies = new LockMode[] { LockMode.LOW_LATENCY };
        }

        for (LockMode mode : strategies) {
            LockHandle candidate = null;
            boolean permanent = false;
            try {
                candidate = factory.create(mode);
                if (candidate != null) {
                    candidate.acquire();
                    // acquire returning without error is not enough; the handle must also report
                    // held.
                    if (candidate.isHeld()) return new Acquisition(mode, candidate);
                }
            } catch (SecurityException ex) {
                // Not permitted: the remaining modes would fail the same way.
                permanent = true;
            } catch (RuntimeException | LinkageError ex) {
                permanent = false;
            }
            // Releases any candidate not returned, including one that acquired without throwing
            // but did not report held.
            releaseQuietly(candidate);
            if (permanent) break;
        }
        // The NONE result carries a null handle, so releasing it later does nothing.
        return new Acquisition(LockMode.NONE, null);
    }

    public static final class ThrottledLock {
        static final long DEFAULT_THROTTLE_INTERVAL_MS = 5_000L;

        public Object key;
        public long acquiredAt = -1L;
        public Acquisition acquisition;
        public boolean released;

        public void acquireFor(Object key, long nowMs, LockSource factory) {
            if (key == null) {
                reset();
                return;
            }
            // Keys are compared with equals, and a different key drops the old acquisition first.
            if (!key.equals(this.key)) {
                reset();
                this.key = key;
            }
            Acquisition current = acquisition;
            // A lock that is still held and not marked released is kept, whatever the time.
            if (current != null && current.isHeld() && !released) return;
            // With acquiredAt at 1000, a call at 4000 returns without trying and a call at 6000
            // retries; a time earlier than acquiredAt skips the throttle.
            if (acquiredAt >= 0L && nowMs >= acquiredAt
                    && nowMs - acquiredAt < DEFAULT_THROTTLE_INTERVAL_MS) return;
            Acquisition previous = acquisition;
            if (previous != null) previous.releaseHandle();
            acquisition = null;
            // The attempt time is recorded before calling the factory, so failed attempts are
            // throttled too.
            acquiredAt = nowMs;
            released = false;
            try {
                acquisition = factory.acquire();
            } catch (RuntimeException | LinkageError ex) {
                acquisition = null;
            }
        }

        public void reset() {
            Acquisition current = acquisition;
            if (current != null) current.releaseHandle();
            acquisition = null;
            key = null;
            acquiredAt = -1L;
            released = false;
        }

        /**
         * Nothing is released here; the next acquireFor outside the throttle window replaces the
         * acquisition.
         */
        public void markReleased() {
            released = true;
        }
    }

    public static void releaseQuietly(LockHandle handle) {
        try {
            if (handle != null) handle.release();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
