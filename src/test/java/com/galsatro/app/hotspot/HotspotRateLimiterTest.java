/*
 * Checks the guest speed limits at two levels. The static HotspotNativeCore functions take
 * explicit bucket state and clock values, so each expected number is rate times elapsed time,
 * capped at a clamped burst. HotspotRateLimiter is driven in real time through syncBuckets and
 * then acquire. The last test covers the port, counter and proxy-URL helpers.
 */
package com.galsatro.app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Guest speed limits: the token-bucket maths of libhotspot_core, through HotspotNativeCore and HotspotRateLimiter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HotspotRateLimiterTest {
    /**
     * Nanoseconds per millisecond; the clock arguments and the times asserted below use this unit.
     */
    private static final long MS = 1_000_000L;

    @Test
    public void bucketGrantsItsBurstThenRefillsWithTime() {
        // 1000 B/s with 0.1 s of burst: at most 100 bytes at once.
        HotspotNativeCore.RateLimitResult first = HotspotNativeCore.computeRateLimit(1000L, 100.0, 0L, 8192, 0L, 0.1, 1L, 65536L);
        assertEquals(100, first.limit);
        assertEquals(0.0, first.ratePerSecond, 1e-9);

        // Empty bucket: nothing now, and the wait is the time for one token (1 ms).
        HotspotNativeCore.RateLimitResult empty = HotspotNativeCore.computeRateLimit(1000L, 0.0, 0L, 8192, 0L, 0.1, 1L, 65536L);
        assertEquals(0, empty.limit);
        assertEquals(MS, empty.windowMillis);

        // 50 ms later 50 tokens have come back.
        HotspotNativeCore.RateLimitResult later = HotspotNativeCore.computeRateLimit(1000L, 0.0, 0L, 8192, 50 * MS, 0.1, 1L, 65536L);
        assertEquals(50, later.limit);
        // burstSize is expected to equal the call's now argument, 50 * MS; the 50 tokens are 0.05
        // s × 1000 B/s.
        assertEquals(50 * MS, later.burstSize);

        // A long pause refills only up to the burst.
        HotspotNativeCore.TokenBucketResult full = HotspotNativeCore.refillTokenBucket(1000L, 0.0, 0L, 10_000 * MS, 0.1, 1L, 65536L);
        // Ten seconds would add 10,000 tokens, but the bucket stops at 1000 × 0.1 = 100, while
        // lastRefillNanos still moves to the call's time.
        assertEquals(100.0, full.tokens, 1e-9);
        assertEquals(10_000 * MS, full.lastRefillNanos);
    }

    @Test
    public void burstIsClampedAndUnlimitedPassesEverything() {
        assertEquals(65536.0, HotspotNativeCore.burstCapacity(10_000_000L, 0.1, 1L, 65536L), 1e-9);
        assertEquals(1.0, HotspotNativeCore.burstCapacity(5L, 0.1, 1L, 65536L), 1e-9);
        // A rate of 0 passes all 4096 requested bytes with no wait, even though the bucket holds
        // no tokens.
        HotspotNativeCore.RateLimitResult unlimited = HotspotNativeCore.computeRateLimit(0L, 0.0, 0L, 4096, 0L, 0.1, 1L, 65536L);
        assertEquals(4096, unlimited.limit);
        assertEquals(0L, unlimited.windowMillis);
    }

    @Test
    public void limiterThrottlesOnlyLimitedUsers() throws InterruptedException {
        HotspotAuthenticationStore.UserRecord slow = new HotspotAuthenticationStore.UserRecord(
                "slow", "slow", "pw", 0L, 0L, 0L, true, false, 0, 1000L);
        HotspotAuthenticationStore.UserRecord free = new HotspotAuthenticationStore.UserRecord(
                "free", "free", "pw", 0L, 0L, 0L, true, false, 0, 0L);
        HotspotRateLimiter limiter = new HotspotRateLimiter();
        limiter.syncBuckets(new HotspotAuthenticationStore.StoreSnapshot(true, Arrays.asList(slow, free)));

        assertEquals(8192, limiter.acquire("free", 8192));
        assertEquals(100, limiter.acquire("slow", 8192));
        // The bucket is now empty: the next grant waits for tokens and stays within the burst.
        int granted = limiter.acquire("slow", 8192);
        // The previous acquire blocks until tokens return, which is why the test declares
        // InterruptedException; the grant depends on elapsed time, so only its range is checked.
        assertTrue(granted >= 1 && granted <= 100);
    }

    @Test
    public void portsCountersAndProxyUrl() {
        assertEquals(8282, HotspotNativeCore.normalizePort(0, 8282));
        assertEquals(8282, HotspotNativeCore.normalizePort(65536, 8282));
        assertEquals(1080, HotspotNativeCore.normalizePort(1080, 8282));
        assertEquals(Long.MAX_VALUE, HotspotNativeCore.saturatingAdd(Long.MAX_VALUE - 1, 5L));
        assertEquals(Long.MIN_VALUE, HotspotNativeCore.saturatingAdd(Long.MIN_VALUE, -1L));
        assertEquals(7L, HotspotNativeCore.saturatingAdd(3L, 4L));
        // With the flag false, the "u" and "p" credentials are left out; with it true, they are
        // percent-encoded as UTF-8 bytes and the colon-containing host is put in brackets.
        assertEquals("socks5://192.168.49.1:1080", HotspotNativeCore.buildSocks5ProxyUrl("192.168.49.1", 1080, false, "u", "p"));
        assertEquals("socks5://a%20b:p%40ss%E7%83%AD@[fd00::1]:1086",
                HotspotNativeCore.buildSocks5ProxyUrl("fd00::1", 1086, true, "a b", "p@ss热"));
        assertEquals("", HotspotNativeCore.buildSocks5ProxyUrl("", 1080, false, null, null));
    }
}
