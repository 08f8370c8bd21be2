/*
 * Gathers a browser user agent string and the matching Sec-CH-UA client hint values for this
 * device, and round-trips them through JSON. fromContext drives the work: it reads the WebView
 * default user agent, moving to the main thread when needed, resolves a browser version from the
 * installed WebView package or from the user agent, derives the major version and the brand name,
 * and builds each hint string. Every stored value passes through sanitize in the constructor, so
 * no field is ever null. toJson and fromJson use the same nine keys, so a saved instance can be
 * restored.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class UserAgentClientHints {
    public final String userAgent;

    public final String acceptLanguage;

    /**
     * Brand list in the form built by buildSecChUa: three quoted brands, each followed by its
     * major version.
     */
    public final String secChUa;

    /**
     * Holds ?1 on devices isMobile treats as phones and ?0 on those it treats as tablets.
     */
    public final String secChUaMobile;

    public final String secChUaPlatform;

    public final String secChUaPlatformVersion;

    public final String secChUaModel;

    public final String secChUaFullVersion;

    public final String secChUaFullVersionList;

    /**
     * Each argument is sanitized, so null becomes an empty string and line breaks or control
     * characters are removed before any value is kept.
     */
    public UserAgentClientHints(String userAgent, String acceptLanguage, String secChUa,
                                String secChUaMobile, String secChUaPlatform, String secChUaPlatformVersion,
                                String secChUaModel, String secChUaFullVersion, String secChUaFullVersionList) {
        this.userAgent = sanitize(userAgent);
        this.acceptLanguage = sanitize(acceptLanguage);
        this.secChUa = sanitize(secChUa);
        this.secChUaMobile = sanitize(secChUaMobile);
        this.secChUaPlatform = sanitize(secChUaPlatform);
        this.secChUaPlatformVersion = sanitize(secChUaPlatformVersion);
        this.secChUaModel = sanitize(secChUaModel);
        this.secChUaFullVersion = sanitize(secChUaFullVersion);
        this.secChUaFullVersionList = sanitize(secChUaFullVersionList);
    }

    /**
     * Adds the full tag first and then the bare language, so a locale of en-GB yields en-GB and
     * then en; tags that come out empty or as und are skipped, and the set drops duplicates while
     * keeping first insertion order.
     */
    public static void addLocaleTags(LinkedHashSet<String> out, Locale locale) {
        if (locale == null) {
            return;
        }
        String languageTag = sanitize(locale.toLanguageTag());
        if (!TextUtils.isEmpty(languageTag) && !"und".equalsIgnoreCase(languageTag)) {
            out.add(languageTag);
        }
        String language = sanitize(locale.getLanguage());
        if (!TextUtils.isEmpty(language) && !"und".equalsIgnoreCase(language)) {
            out.add(language);
        }
    }

    /**
     * Builds an Accept-Language value from at most two system locales, padded with en-US and en,
     * and capped at four tags; the first tag carries no weight and the rest get descending q
     * values.
     */
    public static String buildAcceptLanguage() {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        ArrayList<Locale> locales = new ArrayList<>();
        // LocaleList exists only from API 24, so older devices fall through to the single default
        // locale.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList list = LocaleList.getDefault();
            int count = list == null ? 0 : list.size();
            for (int i = 0; i < count && locales.size() < 2; i++) {
                Locale locale = list.get(i);
                if (locale != null) {
                    locales.add(locale);
                }
            }
        }
        // Also covers a LocaleList that is empty or yields only null entries.
        if (locales.isEmpty()) {
            locales.add(Locale.getDefault());
        }
        for (Locale locale : locales) {
            addLocaleTags(ordered, locale);
        }
        // Appended after the device tags, so they survive the four-tag cap only when the device
        // locales give fewer than four tags; for a single en-US locale both are already present
        // and the result is en-US, en;q=0.9.
        if (!ordered.contains("en-US")) ordered.add("en-US");
        if (!ordered.contains("en")) ordered.add("en");
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String tag : ordered) {
            if (TextUtils.isEmpty(tag)) continue;
            if (index == 0) {
                sb.append(tag);
            } else {
                // Index 1 gives 0.9, index 2 gives 0.8 and index 3 gives 0.7, so the 0.1 floor is
                // never reached within four tags; Locale.US keeps a dot as the decimal separator.
                // Example: locales fr-FR and de-DE give fr-FR, fr;q=0.9, de-DE;q=0.8, de;q=0.7,
                // and en-US and en are cut off.
                double q = Math.max(0.1, 1.0 - index * 0.1);
                sb.append(", ").append(tag).append(";q=").append(String.format(Locale.US, "%.1f", q));
            }
            index++;
            if (index >= 4) break;
        }
        return sb.toString();
    }

    /**
     * Three brands in fixed order: the placeholder brand at 99, then Chromium and the given
     * browser name, both at the major version, which falls back to 99 when missing; names go
     * through quote, so a quote or backslash in them is escaped.
     */
    public static String buildSecChUa(String browserName, String chromeMajorVersion) {
        return quote("Not.A/Brand") + ";v=\"99\", "
                + quote("Chromium") + ";v=\"" + orDefault(chromeMajorVersion, "99") + "\", "
                + quote(browserName) + ";v=\"" + orDefault(chromeMajorVersion, "99") + "\"";
    }

    /**
     * Same shape as buildSecChUa but with full versions, falling back to 99.0.0.0.
     */
    public static String buildSecChUaFullVersionList(String browserName, String fullVersion) {
        String safeFullVersion = orDefault(fullVersion, "99.0.0.0");
        return quote("Not.A/Brand") + ";v=\"99.0.0.0\", "
                + quote("Chromium") + ";v=\"" + safeFullVersion + "\", "
                + quote(browserName) + ";v=\"" + safeFullVersion + "\"";
    }

    public static UserAgentClientHints fromContext(Context context) {
        // The user agent is read first because resolveBrowserVersion falls back to parsing a
        // version out of it when no WebView version can be found.
        String userAgent = getUserAgent(context);
        if (TextUtils.isEmpty(userAgent)) return null;

        String fullVersion = resolveBrowserVersion(context, userAgent);
        String majorVersion = majorVersion(fullVersion);
        String browserName = getBrandName(context);

        return new UserAgentClientHints(
                userAgent,
                buildAcceptLanguage(),
                buildSecChUa(browserName, majorVersion),
                isMobile(context) ? "?1" : "?0",
                quote("Android"),
                quote(Build.VERSION.RELEASE),
                quote(Build.MODEL),
                quote(fullVersion),
                buildSecChUaFullVersionList(browserName, fullVersion)
        );
    }

    /**
     * Null or empty input and unparsable JSON both give null; missing keys become empty strings,
     * so a result can exist yet fail isValid.
     */
    public static UserAgentClientHints fromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject object = new JSONObject(json);
            return new UserAgentClientHints(
                    object.optString("userAgent", ""),
                    object.optString("acceptLanguage", ""),
                    object.optString("secChUa", ""),
                    object.optString("secChUaMobile", ""),
                    object.optString("secChUaPlatform", ""),
                    object.optString("secChUaPlatformVersion", ""),
                    object.optString("secChUaModel", ""),
                    object.optString("secChUaFullVersion", ""),
                    object.optString("secChUaFullVersionList", "")
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sanitizes before the emptiness check, so a value made only of whitespace or control
     * characters also takes the fallback.
     */
    public static String orDefault(String value, String fallback) {
        String sanitized = sanitize(value);
        return TextUtils.isEmpty(sanitized) ? fallback : sanitized;
    }

    /**
     * Only the user agent is checked; the hint fields may still be empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userAgent);
    }

    /**
     * Writes the same nine keys that fromJson reads; any error yields an empty string instead of
     * an exception.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("userAgent", userAgent);
            object.put("acceptLanguage", acceptLanguage);
            object.put("secChUa", secChUa);
            object.put("secChUaMobile", secChUaMobile);
            object.put("secChUaPlatform", secChUaPlatform);
            object.put("secChUaPlatformVersion", secChUaPlatformVersion);
            object.put("secChUaModel", secChUaModel);
            object.put("secChUaFullVersion", secChUaFullVersion);
            object.put("secChUaFullVersionList", secChUaFullVersionList);
            return object.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    // Devices with a smallest width of 600dp or more are treated as tablets.
    public static boolean isMobile(Context context) {
        if (context != null && context.getResources() != null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (configuration != null && configuration.smallestScreenWidthDp >= 600) {
                return false;
            }
        }

        // A null context, missing resources or a missing configuration all count as mobile.
        return true;
    }

    /**
     * A plain substring match on chrome, so com.android.chrome gives Google Chrome, while the two
     * webview candidates and a null package give Android WebView.
     */
    public static String getBrandName(Context context) {
        String webViewPkg = getWebViewPackage(context);
        return (webViewPkg != null && webViewPkg.contains(
                "chrome")) ? "Google Chrome" : "Android WebView";
    }

    /**
     * On API 26 and up the current WebView provider is asked first; otherwise, or if that lookup
     * fails, the first fixed candidate for which getPackageVersion reports a version is returned,
     * and null if none is installed.
     */
    public static String getWebViewPackage(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageInfo info = WebView.getCurrentWebViewPackage();

                if (info != null && !TextUtils.isEmpty(info.packageName)) {
                    return info.packageName;
                }
            }
        } catch (Throwable ignored) {
        }

        // Order matters: the first installed candidate wins, so a device with both a webview
        // package and com.android.chrome reports the webview package.
        String[] candidates = {"com.google.android.webview", "com.android.webview",
                "com.android.chrome"};
        for (String packageName : candidates) {
            if (!TextUtils.isEmpty(getPackageVersion(context, packageName))) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Same two-stage lookup as getWebViewPackage but returns the version name; when no package is
     * found, getPackageVersion receives null and returns an empty string.
     */
    public static String getWebViewVersion(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                PackageInfo info = WebView.getCurrentWebViewPackage();

                if (info != null && !TextUtils.isEmpty(info.versionName)) {
                    return info.versionName;
                }
            }
        } catch (Throwable ignored) {
        }
        return getPackageVersion(context, getWebViewPackage(context));
    }

    /**
     * Returns an empty string for a null context, an empty name, a missing package or any lookup
     * error, and never returns null.
     */
    public static String getPackageVersion(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            // API 33 adds the PackageInfoFlags overload; below that the int-flag form is used.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.PackageInfoFlags.of(0L));
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            }
            if (packageInfo == null) {
                return "";
            }
            return sanitize(packageInfo.versionName);
        } catch (Exception ignored) {
            return "";
        }
    }

    // The default user agent is read on the main thread, waiting at most 1.5 seconds.
    public static String getUserAgent(Context context) {
        AtomicReference<String> result = new AtomicReference<>("");
        // The task writes into an AtomicReference so a value set on the main thread is visible to
        // the waiting caller; any error leaves the empty default in place.
        Runnable task = () -> {
            try {
                if (context != null) {
                    result.set(WebSettings.getDefaultUserAgent(context.getApplicationContext()));
                }
            } catch (Throwable ignored) {
            }
        };

        // On the main thread the task runs inline, because posting and then waiting would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else if (Looper.getMainLooper() != null) {
            CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    task.run();
                } finally {
                    latch.countDown();
                }
            });
            try {
                // The wait result is ignored: on timeout the reference still holds the empty
                // string and the fallbacks below take over, while the posted task may still run
                // later.
                latch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        String ua = sanitize(result.get());
        if (!TextUtils.isEmpty(ua)) return ua;

        // Second fallback: the JVM http.agent system property.
        ua = sanitize(System.getProperty("http.agent"));
        if (!TextUtils.isEmpty(ua)) return ua;

        // Last fallback builds a Chrome-style string from the OS release, the device model and the
        // major browser version; passing an empty user agent means no version is parsed, so with
        // no WebView version found the string ends in Chrome/99.0.0.0.
        String fullVersion = resolveBrowserVersion(context, "");
        String major = majorVersion(fullVersion);
        ua = "Mozilla/5.0 (Linux; Android " + orDefault(Build.VERSION.RELEASE, "10") + "; "
                + orDefault(Build.MODEL, "Android")
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + major + ".0.0.0 Mobile Safari/537.36";
        return sanitize(ua);
    }

    public static String majorVersion(String version) {
        String sanitized = sanitize(version);
        if (TextUtils.isEmpty(sanitized)) return "99";
        int dotIndex = sanitized.indexOf('.');
        return dotIndex > 0 ? sanitized.substring(0, dotIndex) : sanitized;
    }

    /**
     * Checks only the first Chrome/ and then the first CriOS/, returning the run of digits and
     * dots that follows, so text of Chrome/5.4.3 Mobile gives 5.4.3; a marker followed by neither
     * a digit nor a dot moves on to the next marker, and no match gives an empty string.
     */
    public static String parseChromeVersion(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) return "";

        String[] marks = {"Chrome/", "CriOS/"};
        for (String mark : marks) {
            int start = userAgent.indexOf(mark);
            if (start < 0) continue;

            int index = start + mark.length();
            int end = index;
            while (end < userAgent.length()) {
                char c = userAgent.charAt(end);

                if ((c >= '0' && c <= '9')) {
                    end++;
                    continue;
                }

                if (c == '.') {
                    end++;
                    continue;
                }

                break;
            }

            if (end > index) {
                return userAgent.substring(index, end);
            }
        }

        return "";
    }

    public static String resolveBrowserVersion(Context context, String userAgent) {
        String webViewVersion = getWebViewVersion(context);
        if (!TextUtils.isEmpty(webViewVersion)) return webViewVersion;

        String chromeVersion = parseChromeVersion(userAgent);
        if (!TextUtils.isEmpty(chromeVersion)) return chromeVersion;

        return "99.0.0.0";
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled; a
     * null or blank value gives just a pair of quotes.
     */
    public static String quote(String value) {
        String safeValue = orDefault(value, "");
        safeValue = safeValue.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + safeValue + "\"";
    }

    // Drops control characters other than tab, then trims.
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(value.length());

            for (int i = 0; i < value.length(); ++i) {
                char ch = value.charAt(i);
                // Carriage returns, line feeds and NUL are dropped here, and the check below drops
                // every other character under space except tab; inner tabs are kept and trim
                // removes those at either end.
                if (ch != '\r' && ch != '\n' && ch != 0) {
                    if (ch < ' ' && ch != '\t') {
                        continue;
                    }

                    sb.append(ch);
                }
            }

            return sb.toString().trim();
        }
    }

}
