/*
 * Stores login session state across several preference stores. Default preferences hold the token,
 * its expiry and the username. The login_cache store holds the remembered username and password,
 * userinfo holds the user profile as JSON, and channel_cache holds a refresh flag. Logging in or
 * out rewrites these stores, clears the stored profile, notifies SessionSync, sets the shared
 * client token and refreshes the channel guide. Writes use apply, so they reach disk in the
 * background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.data.UserData;
import com.galsatro.app.util.ChannelGuideManager;

public abstract class SessionPrefs {

    public static final class CachedCredentials {
        public final String username;
        public final String password;

        public CachedCredentials(String username, String password) {
            // Nulls become empty strings, so getters never return null.
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Both parts must be non-empty; a username alone is not enough.
         */
        public boolean hasCredentials() {
            return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }
    }

    public static void cacheCredentials(Context context, String username, String password) {
        if (context == null) {
            return;
        }
        // Only the username is trimmed, so " bob " is stored as "bob" while the password is kept
        // exactly as given.
        String cachedUsername = username == null ? "" : username.trim();
        String cachedPassword = password == null ? "" : password;
        context.getSharedPreferences("login_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_username", cachedUsername)
                .putString("cached_password", cachedPassword)
                .apply();
    }

    public static CachedCredentials getCachedCredentials(Context context) {
        if (context == null) {
            // A null context yields empty credentials, so hasCachedCredentials reports false.
            return new CachedCredentials("", "");
        }
        SharedPreferences prefs = context.getSharedPreferences("login_cache", Context.MODE_PRIVATE);
        return new CachedCredentials(
                prefs.getString("cached_username", ""),
                prefs.getString("cached_password", "")
        );
    }

    public static boolean hasCachedCredentials(Context context) {
        return getCachedCredentials(context).hasCredentials();
    }

    public static void clearCachedCredentials(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("login_cache", Context.MODE_PRIVATE).edit()
                .remove("cached_username")
                .remove("cached_password")
                .apply();
    }

    public static void saveLogin(Context context, String username, String password, AuthData data) {
        // Nothing is written without a context and auth data.
        if (context == null || data == null) {
            return;
        }

        // The username here is stored untrimmed, unlike the copy kept in login_cache.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", data.getToken())
                .putInt("token_expire_time", data.getExpireTime())
                .putString("username", username)
                .apply();
        // Dropping the old profile keeps a previous account's data from outliving the new token.
        clearUserInfo(context);
        cacheCredentials(context, username, password);
        // Preferences are edited before listeners are told, so the new token is already visible to
        // reads in this process.
        SessionSync.onSessionChanged(context);
        // A null token becomes an empty string in the shared client field.
        APPV1Client.token = data.getToken() == null ? "" : data.getToken();
        ChannelGuideManager.getInstance(context).refresh();
    }

    /**
     * There is no null check here, so the context must be non-null.
     */
    public static void saveUserData(Context context, UserData userData) {
        String content = JSON.toJSONString(userData);
        context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("data", content)
                .apply();
        ChannelGuideManager.getInstance(context).refresh();
    }

    public static UserData getUserData(Context context) {
        // With nothing stored, the empty string from getUserDataJson is what gets parsed.
        return JSON.parseObject(getUserDataJson(context), UserData.class);
    }

    public static String getUserDataJson(Context context) {
        return context.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                .getString("data", "");
    }

    public static void clearUserInfo(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .remove("data")
                .apply();
    }

    /**
     * clearCredentials chooses whether the remembered username and password survive logout;
     * session keys, profile and channel flag are always removed.
     */
    public static void logoutUser(Context context, boolean clearCredentials) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("token")
                .remove("token_expire_time")
                .remove("username")
                .apply();
        clearUserInfo(context);
        clearChannelCache(context);
        SessionSync.onSessionChanged(context);
        // Clearing the shared token follows the preference edits, matching the order used in
        // saveLogin.
        APPV1Client.token = "";
        ChannelGuideManager.getInstance(context).refresh();
        if (clearCredentials) {
            clearCachedCredentials(context);
        }
    }

    public static void logout(Context context) {
        logoutUser(context, true);
    }

    public static void clearChannelCache(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("channel_cache", Context.MODE_PRIVATE).edit()
                .remove("force_channel_refresh_after_login")
                .apply();
    }

    /**
     * Sets the flag read by isChannelRefreshForced; in this class only logout removes it.
     */
    public static void requestChannelRefresh(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("channel_cache", Context.MODE_PRIVATE).edit()
                .putBoolean("force_channel_refresh_after_login", true)
                .apply();
    }

    public static boolean isChannelRefreshForced(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences("channel_cache", Context.MODE_PRIVATE)
                .getBoolean("force_channel_refresh_after_login", false);
    }
}
