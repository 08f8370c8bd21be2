/*
 * libhotspot_core: the hotspot's native helpers behind com.galsatro.app.hotspot.HotspotNativeCore.
 * Guest speed limits are token buckets: a user with a limit of L bytes/s earns L tokens per
 * second, one token per byte, and may hold at most burstCapacity tokens. Doubles cross the JNI
 * boundary inside long arrays as their raw IEEE 754 bits.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HOTSPOT_CORE_VERSION "hotspot_core/1.0"
#define NANOS_PER_SECOND 1000000000.0

static double bits_to_double(jlong bits) {
    double value;
    memcpy(&value, &bits, sizeof(value));
    return value;
}

static jlong double_to_bits(double value) {
    jlong bits;
    memcpy(&bits, &value, sizeof(bits));
    return bits;
}

/* limit * burstSeconds tokens, kept within [minBurst, maxBurst]; 0 for an unlimited (<= 0) rate. */
static double burst_capacity(jlong limit, double burst_seconds, jlong min_burst, jlong max_burst) {
    if (limit <= 0) {
        return 0.0;
    }
    double capacity = (double) limit * burst_seconds;
    if (!(capacity >= (double) min_burst)) {
        capacity = (double) min_burst;
    }
    if (max_burst >= min_burst && capacity > (double) max_burst) {
        capacity = (double) max_burst;
    }
    return capacity;
}

/* Tokens earned between last and now, capped at the capacity. Time never runs backwards here. */
static double refill(jlong limit, double tokens, jlong *last_nanos, jlong now_nanos, double capacity) {
    if (!isfinite(tokens) || tokens < 0.0) {
        tokens = 0.0;
    }
    if (now_nanos > *last_nanos) {
        tokens += (double) limit * ((double) (now_nanos - *last_nanos) / NANOS_PER_SECOND);
        *last_nanos = now_nanos;
    }
    return tokens > capacity ? capacity : tokens;
}

static jlongArray make_result(JNIEnv *env, const jlong *values, jsize count) {
    jlongArray array = (*env)->NewLongArray(env, count);
    if (array != NULL) {
        (*env)->SetLongArrayRegion(env, array, 0, count, values);
    }
    return array;
}

JNIEXPORT jstring JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeGetVersion(JNIEnv *env, jclass clazz) {
    (void) clazz;
    return (*env)->NewStringUTF(env, HOTSPOT_CORE_VERSION);
}

JNIEXPORT jdouble JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeBurstCapacity(JNIEnv *env, jclass clazz, jlong limit,
        jdouble burst_seconds, jlong min_burst, jlong max_burst) {
    (void) env;
    (void) clazz;
    return burst_capacity(limit, burst_seconds, min_burst, max_burst);
}

/* Returns {tokens bits, last refill nanos}. */
JNIEXPORT jlongArray JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeRefillTokenBucket(JNIEnv *env, jclass clazz, jlong limit,
        jlong tokens_bits, jlong last_nanos, jlong now_nanos, jdouble burst_seconds, jlong min_burst, jlong max_burst) {
    (void) clazz;
    double capacity = burst_capacity(limit, burst_seconds, min_burst, max_burst);
    double tokens = refill(limit, bits_to_double(tokens_bits), &last_nanos, now_nanos, capacity);
    jlong result[2] = {double_to_bits(tokens), last_nanos};
    return make_result(env, result, 2);
}

/*
 * Refills, then grants up to `requested` whole tokens. Returns {granted bytes, nanoseconds until
 * the next token when nothing was granted (else 0), tokens bits, last refill nanos}.
 */
JNIEXPORT jlongArray JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeComputeRateLimit(JNIEnv *env, jclass clazz, jlong limit,
        jlong tokens_bits, jlong last_nanos, jint requested, jlong now_nanos, jdouble burst_seconds,
        jlong min_burst, jlong max_burst) {
    (void) clazz;
    jlong granted = 0;
    jlong wait_nanos = 0;
    double tokens = bits_to_double(tokens_bits);
    if (limit <= 0) {
        /* No limit: everything asked for passes and the bucket is left as it is. */
        granted = requested > 0 ? requested : 0;
    } else {
        double capacity = burst_capacity(limit, burst_seconds, min_burst, max_burst);
        tokens = refill(limit, tokens, &last_nanos, now_nanos, capacity);
        if (requested > 0) {
            if (tokens >= 1.0) {
                jlong whole = (jlong) tokens;
                granted = whole < requested ? whole : requested;
                tokens -= (double) granted;
            } else {
                double wait = (1.0 - tokens) * NANOS_PER_SECOND / (double) limit;
                wait_nanos = (jlong) wait;
                if ((double) wait_nanos < wait) {
                    wait_nanos++;
                }
                if (wait_nanos < 1) {
                    wait_nanos = 1;
                }
            }
        }
    }
    jlong result[4] = {granted, wait_nanos, double_to_bits(tokens), last_nanos};
    return make_result(env, result, 4);
}

/* A port outside 1..65535 becomes the default. */
JNIEXPORT jint JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeNormalizePort(JNIEnv *env, jclass clazz, jint port,
        jint default_port) {
    (void) env;
    (void) clazz;
    return port >= 1 && port <= 65535 ? port : default_port;
}

/* a + b, pinned to the long range instead of wrapping. */
JNIEXPORT jlong JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeSaturatingAdd(JNIEnv *env, jclass clazz, jlong a, jlong b) {
    (void) env;
    (void) clazz;
    int64_t sum;
    if (__builtin_add_overflow((int64_t) a, (int64_t) b, &sum)) {
        return b > 0 ? INT64_MAX : INT64_MIN;
    }
    return (jlong) sum;
}

/* Appends the UTF-8 of a Java string, percent-encoding all but RFC 3986 unreserved characters. */
static size_t append_encoded(JNIEnv *env, jstring value, char *out) {
    static const char hex[] = "0123456789ABCDEF";
    size_t length = 0;
    const jchar *chars = (*env)->GetStringChars(env, value, NULL);
    jsize count = (*env)->GetStringLength(env, value);
    for (jsize i = 0; i < count; i++) {
        uint32_t code = chars[i];
        if (code >= 0xD800 && code <= 0xDBFF && i + 1 < count && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            code = 0x10000 + ((code - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
            i++;
        }
        unsigned char bytes[4];
        int n;
        if (code < 0x80) {
            bytes[0] = (unsigned char) code;
            n = 1;
        } else if (code < 0x800) {
            bytes[0] = (unsigned char) (0xC0 | (code >> 6));
            bytes[1] = (unsigned char) (0x80 | (code & 0x3F));
            n = 2;
        } else if (code < 0x10000) {
            bytes[0] = (unsigned char) (0xE0 | (code >> 12));
            bytes[1] = (unsigned char) (0x80 | ((code >> 6) & 0x3F));
            bytes[2] = (unsigned char) (0x80 | (code & 0x3F));
            n = 3;
        } else {
            bytes[0] = (unsigned char) (0xF0 | (code >> 18));
            bytes[1] = (unsigned char) (0x80 | ((code >> 12) & 0x3F));
            bytes[2] = (unsigned char) (0x80 | ((code >> 6) & 0x3F));
            bytes[3] = (unsigned char) (0x80 | (code & 0x3F));
            n = 4;
        }
        for (int k = 0; k < n; k++) {
            unsigned char c = bytes[k];
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                if (out != NULL) {
                    out[length] = (char) c;
                }
                length++;
            } else {
                if (out != NULL) {
                    out[length] = '%';
                    out[length + 1] = hex[c >> 4];
                    out[length + 2] = hex[c & 0x0F];
                }
                length += 3;
            }
        }
    }
    (*env)->ReleaseStringChars(env, value, chars);
    return length;
}

/*
 * "socks5://[user:pass@]host:port" for the tunnel engine. The credentials are percent-encoded and
 * only used with auth and a non-empty user; an IPv6 host is bracketed. No host or an invalid port
 * gives null.
 */
JNIEXPORT jstring JNICALL
Java_com_galsatro_app_hotspot_HotspotNativeCore_nativeBuildSocks5ProxyUrl(JNIEnv *env, jclass clazz, jstring host,
        jint port, jboolean auth, jstring user, jstring pass) {
    (void) clazz;
    if (host == NULL || (*env)->GetStringLength(env, host) == 0 || port < 1 || port > 65535) {
        return NULL;
    }
    int with_auth = auth && user != NULL && (*env)->GetStringLength(env, user) > 0;
    const char *host_chars = (*env)->GetStringUTFChars(env, host, NULL);
    size_t host_length = strlen(host_chars);
    int bracket = strchr(host_chars, ':') != NULL && host_chars[0] != '[';
    size_t capacity = 16 + host_length + 2 + 8;
    if (with_auth) {
        capacity += append_encoded(env, user, NULL) + 1 + (pass == NULL ? 0 : append_encoded(env, pass, NULL)) + 1;
    }
    char *url = malloc(capacity);
    if (url == NULL) {
        (*env)->ReleaseStringUTFChars(env, host, host_chars);
        return NULL;
    }
    size_t length = 0;
    memcpy(url, "socks5://", 9);
    length = 9;
    if (with_auth) {
        length += append_encoded(env, user, url + length);
        url[length++] = ':';
        if (pass != NULL) {
            length += append_encoded(env, pass, url + length);
        }
        url[length++] = '@';
    }
    if (bracket) {
        url[length++] = '[';
    }
    memcpy(url + length, host_chars, host_length);
    length += host_length;
    if (bracket) {
        url[length++] = ']';
    }
    (*env)->ReleaseStringUTFChars(env, host, host_chars);
    length += (size_t) snprintf(url + length, capacity - length, ":%d", (int) port);
    url[length] = '\0';
    jstring result = (*env)->NewStringUTF(env, url);
    free(url);
    return result;
}
