/*
 * Records cancellation reasons as a bit mask and flips a one-way finished state the first time any
 * bit is set. setFlags and addFlag lock the instance and funnel into mergeFlags, which on that
 * first transition sets finished and clears observers. finished is volatile, so isFinished reads
 * it without taking the lock.
 */
package unnamed;

import java.util.IdentityHashMap;

public final class CancelTracker {
    public final IdentityHashMap observers = new IdentityHashMap();
    public volatile boolean finished;
    public int flags;

    public synchronized int getFlags() {
        return this.flags;
    }

    public synchronized boolean hasPendingItems() {
        return !finished && !observers.isEmpty();
    }

    public boolean isFinished() {
        return finished;
    }

    public synchronized boolean setFlags(boolean bit0, boolean bit1, boolean bit2) {
        // Packs the three booleans into bits 0 to 2; for example (true, false, true) gives 1 | 0 |
        // 4 = 5.
        return mergeFlags(((bit0 ? 1 : 0) | ((bit1 ? 1 : 0) << 1)) | ((bit2 ? 1 : 0) << 2));
    }

    public synchronized boolean addFlag(boolean interrupt) {
        return mergeFlags(interrupt ? 8 : 0);
    }

    public final boolean mergeFlags(int flag) {
        // Bits only accumulate and finished never resets, so at most one merge returns true; later
        // merges still add their bits but return false.
        this.flags |= flag;

        if (flags != 0 && !finished) {
            finished = true;
            observers.clear();
            return true;
        }

        return false;
    }
}
