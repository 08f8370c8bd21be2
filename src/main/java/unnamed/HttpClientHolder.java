/*
 * Caches one base OkHttpClient per key and hands out per-call copies that carry the requested
 * connect, write and read timeouts. A null key gets a fresh, uncached client on every call. A
 * separate static helper matches two request-path prefixes.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {

    public OkHttpClient client;
    public Object key;

    public static boolean isQuotaOrResetPath(String path) {
        // A null path returns false. The prefixes have no leading slash, so "/hotspot/quota/x"
        // does not match.
        return path != null && (path.startsWith("hotspot/quota/") || path.startsWith("hotspot/reset/"));
    }

    public synchronized OkHttpClient getClient(
            Object newKey,
            long connectTimeoutSeconds,
            long writeTimeoutSeconds,
            long readTimeoutSeconds
    ) {
        // A missing or changed key drops the cached client and its pooled connections.
        if (newKey == null || !Objects.equals(this.key, newKey)) {
            if (client != null) {
                client.connectionPool().evictAll();
            }

            // The replacement base is created lazily by getOrCreateBase below.
            client = null;
            this.key = newKey;
        }

        // Copies made with newBuilder share the base client's connection pool, so the evictAll
        // above also affects copies already handed out.
        OkHttpClient base = newKey == null ? new OkHttpClient() : getOrCreateBase();

        return base.newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Called only from the synchronized getClient, so it needs no lock of its own.
     */
    private OkHttpClient getOrCreateBase() {
        if (client == null) {
            client = new OkHttpClient();
        }

        return client;
    }
}
