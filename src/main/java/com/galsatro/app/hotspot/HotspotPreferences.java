/*
 * Loads and saves the hotspot account credentials in the app's default SharedPreferences and
 * exposes them as a ProxyConfig. Every load or save first runs clearLegacyKeys, so the old server
 * and port keys are dropped whichever path runs first. Credentials are trimmed when built and
 * again when written, so saved values never carry surrounding whitespace.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public abstract class HotspotPreferences {
    /**
     * The constructor trims both strings and turns null into an empty string, so username and
     * password are never null. isComplete needs both to be non-empty after trimming, so a password
     * made only of spaces counts as missing.
     */
    public static final class AuthCredentials {
        public final boolean enabled;
        public final String username;
        public final String password;

        public AuthCredentials(final boolean enabled, final String username, final String password) {
            this.enabled = enabled;
            this.username = normalize(username);
            this.password = normalize(password);
        }

        public static AuthCredentials defaults() {
            return new AuthCredentials(false, "", "");
        }

        public boolean isComplete() {
            return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }
    }

    /**
     * enabled and port are fixed field initializers. Every instance therefore has enabled true and
     * port 1080 whatever was saved, and only auth comes from preferences.
     */
    public static final class ProxyConfig {
        public final boolean enabled = true;
        public final int port = 1080;
        public final AuthCredentials auth;

        public ProxyConfig(
                final AuthCredentials auth) {
            this.auth = auth;
        }

        public String getServer() {
            return "";
        }
    }

    public static boolean isBlank(final String value) {
        return TextUtils.equals("", trimToEmpty(value));
    }

    public static String normalize(final String value) {
        return trimToEmpty(value);
    }

    public static String trimToEmpty(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Checks for the four old keys first, so no edit is made when none is present. When any one
     * exists, all four are removed together with an asynchronous apply.
     */
    public static void clearLegacyKeys(final SharedPreferences preferences) {
        if (preferences.contains("hotspot_connect_server_auto_mode")
                || preferences.contains("hotspot_connect_server")
                || preferences.contains("hotspot_connect_port")
                || preferences.contains("hotspot_connect_server_list")) {
            preferences.edit()
                    .remove("hotspot_connect_server_auto_mode")
                    .remove("hotspot_connect_server")
                    .remove("hotspot_connect_port")
                    .remove("hotspot_connect_server_list")
                    .apply();
        }
    }

    public static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Missing keys read as disabled, with an empty username and password.
     */
    public static ProxyConfig loadSettings(final SharedPreferences preferences) {
        clearLegacyKeys(preferences);
        final AuthCredentials auth = new AuthCredentials(
                       preferences.getBoolean("hotspot_connect_auth_enabled", false),
                       preferences.getString("hotspot_connect_auth_username", ""),
                       preferences.getString("hotspot_connect_auth_password", "")
        );
        return new ProxyConfig(auth);
    }

    /**
     * commit writes to disk before returning, unlike the apply in clearLegacyKeys. Its boolean
     * result is not checked.
     */
    public static void writeAuthPrefs(final SharedPreferences preferences, final AuthCredentials auth) {
        clearLegacyKeys(preferences);
        preferences.edit()
                .putBoolean("hotspot_connect_auth_enabled", auth.enabled)
                .putString("hotspot_connect_auth_username", trimToEmpty(auth.username))
                .putString("hotspot_connect_auth_password", trimToEmpty(auth.password))
                .commit();
    }

    public static int getPort(final Context context) {
        return loadSettings(context).port;
    }

    public static AuthCredentials getAuth(final Context context) {
        return loadSettings(context).auth;
    }

    public static String getServer(final Context context) {
        return loadSettings(context).getServer();
    }

    public static void saveAuth(final Context context, final AuthCredentials auth) {
        writeAuthPrefs(getPreferences(context), auth);
    }

    /**
     * Each call reads the preferences fresh and runs the legacy cleanup, so nothing is cached
     * between calls.
     */
    public static ProxyConfig loadSettings(final Context context) {
        return loadSettings(getPreferences(context));
    }
}
