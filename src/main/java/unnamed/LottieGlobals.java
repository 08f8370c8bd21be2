/*
 * Process-wide switches and lazily built shared services for animation loading. Tracing uses one
 * section stack per thread and does nothing while disabled. The network cache and fetcher are each
 * built once under a class lock, from injectable providers or defaults. Each fetcher receives
 * whatever cache exists at that point.
 */
package unnamed;

import android.content.Context;

import com.airbnb.lottie.AsyncUpdates;

import java.io.File;

public abstract class LottieGlobals {
  public static AsyncUpdates asyncUpdates = AsyncUpdates.AUTOMATIC;
  /**
   * True if trace sections should be recorded.
   */
  public static boolean traceEnabled = false;
  public static boolean debugOverride = false;
  public static boolean defaultFlagEnabled = true;
  /**
   * When false, no network cache is created.
   */
  public static boolean networkCacheEnabled = true;
  /**
   * Each thread gets its own session so that sections begun on one thread are ended on that same
   * thread.
   */
  public static ThreadLocal<TraceSections> traceSessions = new ThreadLocal<>();

  public static volatile NetworkCache networkCache;
  public static volatile NetworkFetcher networkFetcher;
  public static NetworkFetcherBackend networkFetcherBackend;
  public static NetworkCacheProviderFn networkCacheProvider;

  public static void beginSection(String section) {
    if (!traceEnabled) {
      return;
    }
    getTraceSession().beginSection(section);
  }

  public static float endSectionDuration(String section) {
    // When tracing is off, 0 is returned and no session is created.
    if (!traceEnabled) {
      return 0f;
    }
    return getTraceSession().endSection(section);
  }

  public static AsyncUpdates getAsyncUpdates() {
    return asyncUpdates;
  }

  public static boolean isDefaultFlagEnabled() {
    return defaultFlagEnabled;
  }

  public static TraceSections getTraceSession() {
    TraceSections session = traceSessions.get();
    if (session == null) {
      session = new TraceSections();
      traceSessions.set(session);
    }
    return session;
  }

  public static boolean isTraceEnabled() {
    return traceEnabled;
  }

  public static NetworkCache getNetworkCache(Context context) {
    if (!networkCacheEnabled) {
      return null;
    }
    // The context is needed only while the cache is enabled. The application context keeps the
    // default cache from holding a shorter-lived context.
    Context appContext = context.getApplicationContext();
    NetworkCache cache = networkCache;
    // Double-checked creation on the volatile field: the lock is taken only on first use. Once
    // built, the cache ignores any later provider change.
    if (cache == null) {
      synchronized (NetworkCache.class) {
        cache = networkCache;
        if (cache == null) {
          NetworkCacheProviderFn cacheProvider = networkCacheProvider;
          if (cacheProvider == null) {
            // The default cache directory is lottie_network_cache under the app's cache directory.
            cacheProvider = () -> new File(appContext.getCacheDir(), "lottie_network_cache");
          }
          networkCache = cache = new NetworkCache(cacheProvider);
        }
      }
    }
    return cache;
  }

  public static NetworkFetcher getNetworkFetcher(Context context) {
    NetworkFetcher fetcher = networkFetcher;
    if (fetcher == null) {
      // While this lock is held, getNetworkCache may take the NetworkCache lock. If the cache was
      // disabled on first call, this fetcher keeps a null cache for good.
      synchronized (NetworkFetcher.class) {
        fetcher = networkFetcher;
        if (fetcher == null) {
          NetworkFetcherBackend fetcherBackend = networkFetcherBackend;
          if (fetcherBackend == null) {
            fetcherBackend = new DefaultNetworkFetcherBackend();
          }
          networkFetcher = fetcher = new NetworkFetcher(getNetworkCache(context), fetcherBackend);
        }
      }
    }
    return fetcher;
  }
}
