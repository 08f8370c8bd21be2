/*
 * Java front end to the hotspot_core native library. A static initializer loads the library and
 * rejects it unless its version string starts with the expected prefix; each public method then
 * forwards to a native counterpart. computeRateLimit and refillTokenBucket receive packed long
 * arrays in which doubles travel as raw IEEE-754 bits; they unpack these, and return null with a
 * log line when the array is null or too short. buildSocks5ProxyUrl turns a null native result
 * into an empty string. Because loading happens in the static initializer, a missing or mismatched
 * library shows up on the first use of the class.
 */
package com.galsatro.app.hotspot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.AppLog;

public final class HotspotNativeCore {
    private static final String EXPECTED_VERSION_PREFIX = "hotspot_core/";

    /**
     * Result of computeRateLimit. limit is clamped to 0..Integer.MAX_VALUE and windowMillis to
     * zero or more; ratePerSecond and burstSize are passed through as the native side gives them.
     */
    public static final class RateLimitResult {
        public final long burstSize;
        public final int limit;
        public final double ratePerSecond;
        public final long windowMillis;

        public RateLimitResult(int i, long j, double d, long j2) {
            this.limit = i;
            this.windowMillis = j;
            this.ratePerSecond = d;
            this.burstSize = j2;
        }
    }

    /**
     * Result of refillTokenBucket: the new token count, decoded from raw bits, and the refill
     * timestamp, both as returned by the native side.
     */
    public static final class TokenBucketResult {
        public final long lastRefillNanos;
        public final double tokens;

        public TokenBucketResult(double d, long j) {
            this.tokens = d;
            this.lastRefillNanos = j;
        }
    }

    private static native String nativeBuildSocks5ProxyUrl(String str, int i,
            boolean z, String str2, String str3);

    private static native double nativeBurstCapacity(long j, double d, long j2,
            long j3);

    /**
     * The second argument is a double sent as raw bits. At least four elements must come back:
     * limit, window in millis, rate as double bits, and burst.
     */
    private static native long[] nativeComputeRateLimit(long j, long j2, long j3,
            int i, long j4, double d, long j5, long j6);

    private static native String nativeGetVersion();

    private static native int nativeNormalizePort(int i, int i2);

    /**
     * The second argument is a double sent as raw bits. At least two elements must come back:
     * tokens as double bits, then last refill nanos.
     */
    private static native long[] nativeRefillTokenBucket(long j, long j2, long j3,
            long j4, double d, long j5, long j6);

    private static native long nativeSaturatingAdd(long j, long j2);

    // Load the native library and make sure it reports the expected version.
    static {
        System.loadLibrary("hotspot_core");
        String nativeGetVersion = nativeGetVersion();
        // The null check comes first so that startsWith cannot throw. Throwing an Error from the
        // initializer leaves the class unusable.
        if (nativeGetVersion == null || !nativeGetVersion.startsWith(EXPECTED_VERSION_PREFIX)) {
            throw new UnsatisfiedLinkError("hotspot_core version mismatch");
        }
    }

    private HotspotNativeCore() {
    }

    @NonNull
    public static String buildSocks5ProxyUrl(@Nullable String str, int i, boolean z,
            @Nullable String str2, @Nullable String str3) {
        String nativeBuildSocks5ProxyUrl = nativeBuildSocks5ProxyUrl(str, i, z, str2, str3);
        // Callers always get a non-null string; "" means the native side produced no URL.
        return nativeBuildSocks5ProxyUrl == null ? "" : nativeBuildSocks5ProxyUrl;
    }

    public static double burstCapacity(long j, double d, long j2, long j3) {
        return nativeBurstCapacity(j, d, j2, j3);
    }

    public static RateLimitResult computeRateLimit(long j, double d, long j2, int i, long j3,
            double d2, long j4, long j5) {
        // The native side returns the double value as raw bits in the long array.
        long[] nativeComputeRateLimit = nativeComputeRateLimit(j, Double.doubleToRawLongBits(d),
                j2, i, j3, d2, j4, j5);
        // Short arrays are rejected before indexing. Callers must handle a null result.
        if (nativeComputeRateLimit == null || nativeComputeRateLimit.length < 4) {
            AppLog.log("hotspot_core rate limit result invalid");
            return null;
        }
        // Math.min runs before the int cast, so the cast cannot wrap: a native limit of 5000000000
        // becomes 2147483647, and -3 becomes 0.
        return new RateLimitResult((int) Math.max(0L,
                Math.min(2147483647L, nativeComputeRateLimit[0])), Math.max(0L,
                        nativeComputeRateLimit[1]),
                Double.longBitsToDouble(nativeComputeRateLimit[2]), nativeComputeRateLimit[3]);
    }

    public static int normalizePort(int i, int i2) {
        return nativeNormalizePort(i, i2);
    }

    public static TokenBucketResult refillTokenBucket(long j, double d, long j2,
            long j3, double d2, long j4, long j5) {
        long[] nativeRefillTokenBucket = nativeRefillTokenBucket(j, Double.doubleToRawLongBits(d),
                j2, j3, d2, j4, j5);
        if (nativeRefillTokenBucket == null || nativeRefillTokenBucket.length < 2) {
            AppLog.log("hotspot_core refill result invalid");
            return null;
        }
        // Element 0 holds the bits of a double and is decoded here; element 1 is used as a plain
        // long.
        return new TokenBucketResult(Double.longBitsToDouble(nativeRefillTokenBucket[0]),
                nativeRefillTokenBucket[1]);
    }

    public static long saturatingAdd(long j, long j2) {
        return nativeSaturatingAdd(j, j2);
    }
}
