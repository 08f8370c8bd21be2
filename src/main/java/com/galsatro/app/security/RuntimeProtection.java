/*
 * Runs debugger and tracer scans and native code scans on a background HandlerThread and feeds
 * each result into one shared CancelTracker. When the tracker reports a decision, beginStop marks
 * the state BLOCKED, cancels both polls, runs the registered stop actions and finishes the tracked
 * activities on the main thread, and kills the process after a grace period. initialize must run
 * first, because it creates the main and worker handlers that every scheduling path uses. The poll
 * runnable repeats checkDebugger every 2 s while the tracker has pending items. codePoll requests
 * code scans every 5 s, and a latch lets callers share a single in-flight scan.
 */
package com.galsatro.app.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import unnamed.CancelTracker;
import unnamed.NativeLibraryPaths;

public final class RuntimeProtection {
    /**
     * initialize sets PREPARED after native setup, LOAD_FAILED when the library or its methods
     * cannot link, and CONFIG_MISMATCH when nativeBuildEnabled reports true. beginStop sets
     * BLOCKED.
     */
    public enum State {
        DISABLED, UNINITIALIZED, PREPARED, LOAD_FAILED, CONFIG_MISMATCH, BLOCKED
    }

    private static final long CHECK_INTERVAL_MS = 2000L;
    private static final long CODE_INTERVAL_MS = 5000L;
    private static final long CODE_WAIT_MS = 150L;
    /**
     * Delay before the exit thread kills the process, which leaves time for the main-thread stop
     * actions and activity finishes posted by beginStop.
     */
    private static final long EXIT_GRACE_MS = 2500L;
    private static final String TAG = "RuntimeProtection";
    /**
     * Value 2. It marks the Java debugger check as implemented, and it also serves as the fallback
     * flag word when a native scan is unavailable or fails. In scan results, bit 0 signals a
     * detection.
     */
    private static final int CHECK_JAVA_DEBUGGER = 1 << 1;
    /**
     * SCAN_LOCK serializes checkDebugger, SCHEDULE_LOCK guards posting and removing the poll
     * callbacks, STOP_LOCK guards stopActions, and CODE_LOCK guards codeFlight.
     */
    private static final Object SCAN_LOCK = new Object();
    private static final Object SCHEDULE_LOCK = new Object();
    private static final Object STOP_LOCK = new Object();
    private static final Object CODE_LOCK = new Object();
    private static final CancelTracker decision = new CancelTracker();
    /**
     * Keyed by owner identity, not equals, so distinct owners that compare equal keep separate
     * actions.
     */
    private static final IdentityHashMap<Object, Runnable> stopActions = new IdentityHashMap<>();
    private static final IdentityHashMap<Activity, Boolean> activities = new IdentityHashMap<>();
    private static Context sourceContext;
    private static Handler main;
    private static Handler worker;
    private static volatile State state = State.DISABLED;
    private static volatile boolean nativeReady;
    private static int lastAvailability = -1;
    private static volatile int implementedChecks;
    private static volatile int lastCheckedTasks;
    private static volatile long lastScanMillis;
    private static boolean slowScanReported;
    private static NativeLibraryPaths sources;
    private static long sourcesAt;
    private static boolean applicationAttached;
    /**
     * Starts as the fallback value, so before the first code scan it reads as an unavailable
     * result with no detection.
     */
    private static volatile int lastCodeScan = CHECK_JAVA_DEBUGGER;
    private static volatile long lastCodeScanMillis;
    private static boolean slowCodeReported;
    private static int lastCodeAvailability = -1;
    private static volatile boolean refreshSources;
    /**
     * Non-null while a code scan is posted and not yet finished; concurrent requests receive this
     * same latch instead of posting another scan.
     */
    private static CountDownLatch codeFlight;
    private static boolean codeWaitReported;

    private RuntimeProtection() {
    }

    public static void attachApplication(Application application) {
    }

    private static void beginStop() {
        state = State.BLOCKED;
        decision.getFlags();
        synchronized (SCHEDULE_LOCK) {
            // Both periodic scans are cancelled under the schedule lock, so neither reschedules
            // itself after the block.
            worker.removeCallbacks(poll);
            worker.removeCallbacks(codePoll);
        }

        // A daemon thread sleeps through the grace period and then kills its own process;
        // System.exit runs only if killProcess returns.
        Thread exitThread = new Thread(() -> {
            SystemClock.sleep(EXIT_GRACE_MS);
            Process.killProcess(Process.myPid());
            System.exit(0);
        }, "galsatro-protection-exit");
        exitThread.setDaemon(true);
        exitThread.start();

        main.post(() -> {
            // Actions are copied under STOP_LOCK and run outside it, because runStopAction takes
            // the same lock itself and an action must not run while the lock is held.
            IdentityHashMap<Object, Runnable> pendingClears;
            synchronized (STOP_LOCK) {
                pendingClears = new IdentityHashMap<>(stopActions);
            }
            for (Map.Entry<Object, Runnable> entry : pendingClears.entrySet()) {
                runStopAction(entry.getKey(), entry.getValue());
            }
            // Iterates over a copy so the activity map may change while the activities finish.
            ArrayList<Activity> targets = new ArrayList<>(activities.keySet());
            for (Activity activity : targets) {
                activity.finish();
            }
        });
    }

    public static boolean checkBeforeOperation() {
        return true;
    }

    /**
     * Under SCAN_LOCK, returns false at once if the tracker has already decided. Otherwise it
     * takes the tracer flags from native code, or the fallback value when native support is off. A
     * linkage or security failure turns native support off for all later calls. The method then
     * queries the Java debugger APIs and passes the tracer hit bit, the connected flag and the
     * waiting flag to the tracker.
     */
    private static boolean checkDebugger() {
        synchronized (SCAN_LOCK) {
            if (decision.isFinished()) {
                return false;
            }

            long started = SystemClock.uptimeMillis();
            int tracerFlags;
            if (nativeReady) {
                try {
                    tracerFlags = nativeScanTracer();
                } catch (LinkageError | SecurityException exception) {
                    nativeReady = false;
                    tracerFlags = CHECK_JAVA_DEBUGGER;
                }
            } else {
                tracerFlags = CHECK_JAVA_DEBUGGER;
            }
            boolean debuggerConnected = false;
            boolean waitingForDebugger;
            int availability;
            try {
                debuggerConnected = Debug.isDebuggerConnected();
                waitingForDebugger = Debug.waitingForDebugger();
                availability = CHECK_JAVA_DEBUGGER;
            } catch (RuntimeException | LinkageError exception) {
                waitingForDebugger = false;
                availability = 0;
            }
            // The upper bits carry a task count; for example, 0x0302 gives 3 checked tasks, bit 1
            // set (fallback) and bit 0 clear (no hit).
            lastCheckedTasks = tracerFlags >>> 8;
            lastScanMillis = SystemClock.uptimeMillis() - started;
            // The result is 2 when the Debug APIs worked, plus 1 when the tracer flags lack the
            // fallback bit, meaning the native scan really ran. A native result of 0x0300 gives 3,
            // while the fallback path gives 2.
            availability |= (tracerFlags & CHECK_JAVA_DEBUGGER) == 0 ? 1 : 0;
            if (availability != lastAvailability) {
                lastAvailability = availability;
            }
            if (lastScanMillis > 100L && !slowScanReported) {
                slowScanReported = true;
            }
            // A true return from setFlags means the tracker has reached a decision. The method
            // then reports whether the tracker is still undecided, so it returns false right after
            // a block.
            if (decision.setFlags((tracerFlags & 1) != 0, debuggerConnected, waitingForDebugger)) {
                beginStop();
            }
            return !decision.isFinished();
        }
    }

    public static Object getScheduleLock() {
        return SCHEDULE_LOCK;
    }

    public static CancelTracker getDecision() {
        return decision;
    }

    public static Handler getWorker() {
        return worker;
    }

    public static int getImplementedChecks() {
        return implementedChecks;
    }

    public static int getLastCheckedTasks() {
        return lastCheckedTasks;
    }

    public static int getLastCodeScan() {
        return lastCodeScan;
    }

    public static long getLastCodeScanMillis() {
        return lastCodeScanMillis;
    }

    public static long getLastScanMillis() {
        return lastScanMillis;
    }

    public static State getState() {
        return state;
    }

    public static boolean runDebuggerCheck() {
        return checkDebugger();
    }

    /**
     * Synchronized, and it does work only while the state is UNINITIALIZED; otherwise it returns
     * the current state without side effects. Under CONFIG_MISMATCH or LOAD_FAILED, nativeReady
     * stays false, so scans use only the Java fallback and requestCodeCheck returns null.
     */
    public static synchronized State initialize(Context context) {
        if (state != State.UNINITIALIZED) {
            return state;
        }
        main = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("galsatro-protection", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        sourceContext = context;
        implementedChecks = CHECK_JAVA_DEBUGGER;

        try {
            System.loadLibrary("helper");
            if (nativeBuildEnabled()) {
                state = State.CONFIG_MISMATCH;
            } else {
                implementedChecks |= nativeImplementedChecks();
                nativeRestrictDumpable();
                nativeReady = true;
                state = State.PREPARED;
            }
        } catch (LinkageError | SecurityException exception) {
            state = State.LOAD_FAILED;
        }

        checkBeforeOperation();
        return state;
    }

    public static boolean isBlocked() {
        return false;
    }

    public static void registerStopAction(Object owner, Runnable action) {
    }

    /**
     * Runs the action only if it is still registered for this owner as the identical Runnable, and
     * removes it first so that it runs at most once. Runtime and linkage failures from the action
     * are ignored.
     */
    private static void runStopAction(Object owner, Runnable action) {
        synchronized (STOP_LOCK) {
            if (stopActions.get(owner) != action) {
                return;
            }
            stopActions.remove(owner);
        }
        try {
            action.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static void setActive(Object activity, boolean active) {
    }

    public static void unregisterStopAction(Object owner) {
    }

    /**
     * forceRefresh marks the sources for a rebuild even when no scan is posted. The method returns
     * null when native support is off or the tracker has decided, and returns the in-flight latch
     * if there is one. Otherwise it posts a scan and returns a new latch, which is counted down
     * when that scan ends, whether it finishes normally or fails.
     */
    private static CountDownLatch requestCodeCheck(boolean forceRefresh) {
        CountDownLatch flight;
        synchronized (CODE_LOCK) {
            if (forceRefresh) {
                refreshSources = true;
            }
            if (!nativeReady || decision.isFinished()) {
                return null;
            }
            if (codeFlight != null) {
                return codeFlight;
            }
            CountDownLatch latch = new CountDownLatch(1);
            codeFlight = latch;
            flight = latch;
            worker.post(() -> {
                try {
                    if (!decision.isFinished()) {
                        scanCode();
                    }
                } finally {
                    // Clearing the field and counting down happen together under CODE_LOCK, so a
                    // concurrent request sees either the old latch or no flight and never a latch
                    // that has already been released.
                    synchronized (CODE_LOCK) {
                        codeFlight = null;
                        latch.countDown();
                    }
                    synchronized (SCHEDULE_LOCK) {
                        // Any queued codePoll is removed before the next one is scheduled, which
                        // keeps at most one pending, and rescheduling stops once the tracker has
                        // no pending items.
                        worker.removeCallbacks(codePoll);
                        if (decision.hasPendingItems()) {
                            worker.postDelayed(codePoll, CODE_INTERVAL_MS);
                        }
                    }
                }
            });
        }
        return flight;
    }

    /**
     * Replaces any queued debugger poll with one that runs immediately, then requests a code scan
     * that forces a source refresh.
     */
    private static void requestImmediateCheck() {
        synchronized (SCHEDULE_LOCK) {
            if (!decision.isFinished()) {
                worker.removeCallbacks(poll);
                worker.post(poll);
            }
        }
        requestCodeCheck(true);
    }

    private static void scanCode() {
        long started = SystemClock.uptimeMillis();
        int flags;
        try {
            // The library path list is rebuilt when it is absent, older than 60 s, or both
            // refresh-requested and older than 5 s. A refresh requested 3 s after a rebuild keeps
            // the cache, but refreshSources stays true, so the first scan after 5 s rebuilds it.
            if (sources == null || started - sourcesAt >= 60000L
                    || refreshSources && started - sourcesAt >= 5000L) {
                refreshSources = false;
                sources = NativeLibraryPaths.create(sourceContext);
                sourcesAt = started;
            }
            flags = nativeScanCode(sources.libraryPaths, sources.optimizedDir);
            if (sources.failed) {
                // If the paths could not be fully gathered, the fallback bit marks the result as
                // not fully available.
                flags |= CHECK_JAVA_DEBUGGER;
            }
        } catch (RuntimeException | LinkageError exception) {
            // A failure leaves only the fallback bit set, which has bit 0 clear and therefore
            // counts as no detection.
            flags = CHECK_JAVA_DEBUGGER;
        }
        lastCodeScan = flags;
        lastCodeScanMillis = SystemClock.uptimeMillis() - started;
        // Keeps only bits 1 and 2, which describe availability, and drops the detection bit and
        // any higher bits.
        int availability = flags & 6;
        if (availability != lastCodeAvailability) {
            lastCodeAvailability = availability;
        }
        if (lastCodeScanMillis > 100L && !slowCodeReported) {
            slowCodeReported = true;
        }
        if (decision.addFlag((flags & 1) != 0)) {
            beginStop();
        }
    }

    private static native boolean nativeBuildEnabled();

    private static native int nativeImplementedChecks();

    private static native int nativeRestrictDumpable();

    private static native int nativeScanTracer();

    private static native int nativeScanCode(String[] names, String optimizedDir);

    /**
     * Runs one check and then reschedules itself every 2 s only while the tracker has pending
     * items. Removing it first keeps a single queued copy even if requestImmediateCheck also
     * posted one.
     */
    private static final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkDebugger();
            synchronized (SCHEDULE_LOCK) {
                worker.removeCallbacks(this);
                if (decision.hasPendingItems()) {
                    worker.postDelayed(this, CHECK_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Periodic code scans never force a source refresh; they rely on the 60 s cache age.
     */
    private static final Runnable codePoll = () -> requestCodeCheck(false);
}
