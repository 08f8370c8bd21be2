/*
 * Throttles per-user traffic with one token bucket per trimmed username. syncBuckets rebuilds the
 * bucket map from an authentication store snapshot. acquire asks the user's bucket how much of a
 * request may go ahead, sleeping and retrying while nothing is granted. Both methods guard the map
 * and the buckets' fields with lock, and the token arithmetic is delegated to HotspotNativeCore.
 */
package com.galsatro.app.hotspot;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public final class HotspotRateLimiter {
    /**
     * Keyed by normalizeKey(username). In this class it is read and changed only while holding
     * lock.
     */
    public final LinkedHashMap<String, TokenBucket> buckets = new LinkedHashMap<>();
    public final Object lock = new Object();

    /**
     * A limit of zero or less returns 0 at once. An empty username, an unknown user or a disabled
     * bucket returns limit unchanged, so that traffic is not throttled. Otherwise it consumes
     * under the lock and, while nothing is granted, parks outside the lock so syncBuckets and
     * other users are not blocked, then tries again.
     */
    public int acquire(final String username, final int limit) throws InterruptedException {
        if (limit <= 0) {
            return 0;
        }
        final String normalized = normalizeKey(username);
        if (TextUtils.isEmpty(normalized)) {
            return limit;
        }
        while (true) {
            final int allowed;
            final long retryAfterMillis;
            synchronized (lock) {
                final TokenBucket bucket = buckets.get(normalized);
                if (bucket == null || !bucket.isEnabled()) {
                    return limit;
                }
                // The bucket is looked up again on each pass, so a sync that removes or changes
                // this user's limit takes effect on the next pass.
                final HotspotNativeCore.RateLimitResult result = bucket.consume(limit, System.nanoTime());
                allowed = result.limit;
                retryAfterMillis = result.windowMillis;
            }
            if (allowed > 0) {
                return allowed;
            }
            if (retryAfterMillis > 0L) {
                // Waits in chunks of at most 100 ms.
                LockSupport.parkNanos(Math.min(retryAfterMillis, 100000000L));
                // Thread.interrupted clears the flag before the exception is thrown. parkNanos
                // also returns early when the thread is interrupted.
                if (Thread.interrupted()) {
                    throw new InterruptedException("rate limiter interrupted");
                }
            }
        }
    }

    public final String normalizeKey(final String username) {
        return username == null ? "" : username.trim();
    }

    /**
     * Collects the new limits outside the lock. Under the lock it drops buckets whose user is gone
     * or has no speed limit, creates full buckets for new users, and updates existing ones so
     * their token level carries over. A null snapshot removes every bucket, and when two users
     * share a trimmed name the later limit wins.
     */
    public void syncBuckets(final HotspotAuthenticationStore.StoreSnapshot snapshot) {
        final LinkedHashMap<String, Long> nextLimits = new LinkedHashMap<>();
        if (snapshot != null) {
            for (final HotspotAuthenticationStore.UserRecord user : snapshot.users) {
                if (user == null || !user.hasSpeedLimit()) {
                    continue;
                }
                final String username = normalizeKey(user.username);
                if (!TextUtils.isEmpty(username)) {
                    nextLimits.put(username, user.getSpeedLimit());
                }
            }
        }

        final long nowNanos = System.nanoTime();
        synchronized (lock) {
            final HashSet<String> retainedKeys = new HashSet<>(nextLimits.keySet());
            final Iterator<Map.Entry<String, TokenBucket>> iterator = buckets.entrySet().iterator();
            while (iterator.hasNext()) {
                if (!retainedKeys.contains(iterator.next().getKey())) {
                    iterator.remove();
                }
            }
            for (Map.Entry<String, Long> entry : nextLimits.entrySet()) {
                final TokenBucket bucket = buckets.get(entry.getKey());
                if (bucket == null) {
                    buckets.put(entry.getKey(), new TokenBucket(entry.getValue(), nowNanos));
                } else {
                    bucket.update(entry.getValue(), nowNanos);
                }
            }
        }
    }

    /**
     * Token state for one user, changed only under the limiter's lock in the shown code. All three
     * HotspotNativeCore calls receive the same 0.1, 1 and 65536 arguments.
     */
    public static final class TokenBucket {
        public long limit;
        public double tokens;
        public long lastRefillNanos;

        /**
         * A new bucket starts full, at maxTokens for its clamped limit.
         */
        public TokenBucket(final long limit, final long nowNanos) {
            this.limit = Math.max(0L, limit);
            this.lastRefillNanos = nowNanos;
            this.tokens = maxTokens();
        }

        public final double maxTokens() {
            return HotspotNativeCore.burstCapacity(limit, 0.1, 1L, 65536L);
        }

        public boolean isEnabled() {
            return limit > 0L;
        }

        public final void refill(final long nowNanos) {
            final HotspotNativeCore.TokenBucketResult result =
                    HotspotNativeCore.refillTokenBucket(limit, tokens, lastRefillNanos, nowNanos,
                            0.1, 1L, 65536L);
            tokens = result.tokens;
            lastRefillNanos = result.lastRefillNanos;
        }

        public HotspotNativeCore.RateLimitResult consume(final int requestedBytes, final long nowNanos) {
            final HotspotNativeCore.RateLimitResult result =
                    HotspotNativeCore.computeRateLimit(limit, tokens, lastRefillNanos, requestedBytes,
                            nowNanos, 0.1, 1L, 65536L);
            // The result's ratePerSecond is stored as the token count and its burstSize as the
            // refill time. acquire reads limit and windowMillis from the same result.
            tokens = result.ratePerSecond;
            lastRefillNanos = result.burstSize;
            return result;
        }

        /**
         * refill runs while limit still holds the old value. The new limit is then set and tokens
         * are capped, so tokens can fall here but never rise: lowering the limit may shrink them,
         * while raising it leaves them unchanged.
         */
        public void update(final long nextLimit, final long nowNanos) {
            refill(nowNanos);
            limit = Math.max(0L, nextLimit);
            tokens = Math.min(tokens, maxTokens());
        }
    }
}
