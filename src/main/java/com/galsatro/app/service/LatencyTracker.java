/*
 * Runs a probe loop on a dedicated thread and feeds each round-trip time into addSample. addSample
 * trims the sample window and computes a recent median, a loss percentage and a loss-streak flag.
 * Each Result is wrapped in a ProbeResult and posted to the sink on the main looper. start and
 * stop are synchronized on the tracker, and they hand the loop its source, its sink and the worker
 * reference that keeps it running. The window fields are changed only while the tracker's lock is
 * held.
 */
package com.galsatro.app.service;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.galsatro.app.service.latency.LatencyProbe;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Sliding window of probe results. A negative rtt marks a lost probe. The window keeps at most 20
 * samples, all less than 20 s older than the newest one. Built with a Context it is also the
 * latency monitor: start probes once a second on a worker thread and reports each window result
 * on the main thread.
 */
public final class LatencyTracker {
    private static final long PROBE_INTERVAL_MS = 1_000L;
    private static final int WINDOW_SAMPLE_COUNT = 20;
    private static final int MEDIAN_WINDOW_SAMPLES = 5;
    private static final long WINDOW_MAX_DURATION_MS = 20_000L;
    private static final long MEDIAN_WINDOW_MS = 5_000L;
    private static final int LOSS_STREAK_THRESHOLD = 3;
    private static final int STABLE_LOSS_MIN_SAMPLES = 5;
    public static final class Result {
        public final int median;
        public final int lossPercent;
        public final boolean stable;

        public Result(int median, int lossPercent, boolean stable) {
            this.median = median;
            this.lossPercent = lossPercent;
            this.stable = stable;
        }
    }

    public static final class Sample {
        public final long timestampMs;
        public final int rtt;

        public Sample(long timestampMs, int rtt) {
            this.timestampMs = timestampMs;
            this.rtt = rtt;
        }
    }

    /**
     * Oldest sample is first; addSample evicts from the front and appends at the back.
     */
    public final java.util.ArrayDeque<Sample> samples = new java.util.ArrayDeque<>();
    /**
     * Set by the first reply since the last reset and cleared only when addSample starts over;
     * evicting samples from the window does not clear it.
     */
    public boolean hasReply;
    public int consecutiveLosses;
    /**
     * A value of -1 means no sample yet, so the first call is never treated as a time jump.
     */
    public long lastTimestamp = -1L;
    public Handler mainHandler;
    /**
     * The loop runs only while this field names its own thread, so clearing or replacing it ends
     * an old loop.
     */
    public volatile Thread worker;
    public volatile Supplier<LatencyProbe> probeSource;
    /**
     * Volatile because start may swap the sink while the worker is reading it.
     */
    public volatile Consumer<LatencyProbeMonitor.ProbeResult> resultSink;

    public LatencyTracker() {
    }

    public LatencyTracker(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Starts probing, or, while already running, only takes the new source and sink. The source
     * is asked for a probe at the start and again whenever one fails; null means none for now.
     */
    public synchronized void start(Supplier<LatencyProbe> source, Consumer<LatencyProbeMonitor.ProbeResult> sink) {
        probeSource = source;
        resultSink = sink;
        // While a worker exists, only the source and sink change and no second thread starts.
        if (worker != null) return;
        worker = new Thread(this::runProbes, "latency-monitor");
        worker.start();
    }

    public synchronized void stop() {
        Thread current = worker;
        // Clearing the field before interrupting makes the loop exit at its next check, even if
        // the interrupt lands somewhere that swallows it.
        worker = null;
        if (current != null) current.interrupt();
    }

    public final void runProbes() {
        Thread self = Thread.currentThread();
        LatencyProbe probe = null;
        synchronized (this) {
            // Each run starts with an empty window, so samples left over from an earlier run never
            // mix in.
            samples.clear();
            lastTimestamp = -1L;
            hasReply = false;
        }
        try {
            // If stop and then start run before this thread wakes, the field names the new thread
            // and this loop ends.
            while (worker == self) {
                if (probe == null) {
                    Supplier<LatencyProbe> source = probeSource;
                    probe = source == null ? null : source.get();
                }
                if (probe != null) {
                    try {
                        int rtt = probe.measure();
                        Result result;
                        synchronized (this) {
                            // elapsedRealtime is monotonic and keeps counting through sleep, which
                            // suits the gap checks in addSample.
                            result = addSample(SystemClock.elapsedRealtime(), rtt);
                        }
                        deliver(new LatencyProbeMonitor.ProbeResult(result));
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception | LinkageError e) {
                        // The route changed or the socket failed: this probe is spent.
                        closeQuietly(probe);
                        // The spent probe is dropped, so the next pass asks the source for a new
                        // one.
                        probe = null;
                    }
                }
                // The sleep happens on every pass, even when no probe was available, so the source
                // is polled at most once a second.
                Thread.sleep(PROBE_INTERVAL_MS);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Closes whatever probe is still held when the loop ends, whether by stop, interrupt
            // or an uncaught error.
            closeQuietly(probe);
        }
    }

    public final void deliver(LatencyProbeMonitor.ProbeResult result) {
        Consumer<LatencyProbeMonitor.ProbeResult> sink = resultSink;
        // Results are dropped when no sink is set or the tracker was built without a Context and
        // has no Handler.
        if (sink == null || mainHandler == null) return;
        // The sink read above is captured, so a later start with a new sink does not redirect this
        // result.
        mainHandler.post(() -> sink.accept(result));
    }

    public static void closeQuietly(LatencyProbe probe) {
        if (probe == null) return;
        try {
            probe.close();
        } catch (Exception ignored) {
        }
    }

    public Result addSample(long timestampMs, int rtt) {
        // Start over when time runs backwards or the gap since the last sample is too long.
        if ((timestampMs < 0L)
                || (lastTimestamp >= 0L && (timestampMs <= lastTimestamp
                || timestampMs - lastTimestamp >= WINDOW_MAX_DURATION_MS))) {
            // For example, with the last sample at 1000 and this one at 21000, the gap is 20000,
            // which is at least 20000, so the window starts over.
            samples.clear();
            consecutiveLosses = 0;
            hasReply = false;
        }
        lastTimestamp = timestampMs;
        if (timestampMs < 0L) {
            // A negative time leaves lastTimestamp negative, so the next call skips the backwards
            // and gap test and simply appends.
            return new Result(-1, -1, false);
        }

        // Drops the oldest samples until there is room for one more under the 20-sample cap and
        // none is 20 s or more older than this one.
        while (!samples.isEmpty() && (samples.size() >= WINDOW_SAMPLE_COUNT || timestampMs - samples.peekFirst().timestampMs >= WINDOW_MAX_DURATION_MS)) {
            samples.removeFirst();
        }
        if (samples.isEmpty()) {
            // When the whole window has aged out, the old loss streak no longer counts.
            consecutiveLosses = 0;
        }

        samples.addLast(new Sample(timestampMs, rtt));

        if (rtt >= 0) {
            hasReply = true;
        }
        if (rtt < 0) {
            consecutiveLosses++;
        } else {
            consecutiveLosses = 0;
        }

        int failedSamples = 0;
        java.util.ArrayList<Integer> recentSuccessfulRtts = new java.util.ArrayList<>();
        int index = 0;
        for (Sample sample : samples) {
            if (sample.rtt < 0) {
                failedSamples++;
            } else if (index >= samples.size() - MEDIAN_WINDOW_SAMPLES
                    && timestampMs - sample.timestampMs < MEDIAN_WINDOW_MS) {
                recentSuccessfulRtts.add(sample.rtt);
            }
            index++;
        }

        int median = -1;
        // When this sample was a loss, the median is -1 even if recent replies exist.
        if (rtt >= 0 && !recentSuccessfulRtts.isEmpty()) {
            java.util.Collections.sort(recentSuccessfulRtts);
            int middleIndex = recentSuccessfulRtts.size() / 2;
            if (recentSuccessfulRtts.size() % 2 == 1) {
                median = recentSuccessfulRtts.get(middleIndex);
            } else {
                // An even count averages the middle pair in long arithmetic and rounds, so 10 and
                // 13 give 11.5 and then 12.
                median = (int) Math.round((recentSuccessfulRtts.get(middleIndex - 1).longValue()
                        + recentSuccessfulRtts.get(middleIndex).longValue()) / 2.0D);
            }
        }

        int lossPercent = -1;
        // Loss is reported only with at least 5 samples and a reply seen since the last reset; 2
        // losses in 8 samples give 25.
        if (samples.size() >= STABLE_LOSS_MIN_SAMPLES && hasReply) {
            lossPercent = Math.round(failedSamples * 100.0f / samples.size());
        }

        // True once a reply has been seen and the latest 3 or more probes in a row were lost.
        boolean stable = hasReply && consecutiveLosses >= LOSS_STREAK_THRESHOLD;
        return new Result(median, lossPercent, stable);
    }
}
