package com.galsatro.app.service;

/**
 * What the latency monitor (LatencyTracker.start) reports after each probe: the same figures as
 * LatencyTracker.Result.
 */
public final class LatencyProbeMonitor {
    public static final class ProbeResult {
        public final int median;
        public final int lossPercent;
        public final boolean stable;

        public ProbeResult(LatencyTracker.Result result) {
            this.median = result.median;
            this.lossPercent = result.lossPercent;
            this.stable = result.stable;
        }
    }
}
