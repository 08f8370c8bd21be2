/*
 * Decides whether an acceleration session may start by reading the saved mode and channel/profile
 * uids from default preferences, resolving the channel and profile, loading the enabled app list
 * and fetching the stored user, then checking these in a fixed order. resolveStart returns a
 * StartResult holding either NONE or the first failure reason hit, plus every input it gathered,
 * so callers can act on it without reading them again. Separate helpers read and set a one-way
 * accepted-statement flag and report whether the active network is connected.
 */
package com.galsatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.galsatro.app.data.AppInfo;
import com.galsatro.app.data.Channel;
import com.galsatro.app.data.Profile;
import com.galsatro.app.data.UserData;
import com.galsatro.app.util.AppAccelerationPolicy;
import com.galsatro.app.util.AppAccelerationPrefs;

import java.util.ArrayList;

import unnamed.AppListDao;
import unnamed.ChannelDao;
import unnamed.SessionPrefs;

public abstract class VpnStartHelper {

    public static boolean isVpnStatementAccepted(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return preferences.getBoolean("vpn_statement_accepted", false);
    }

    /**
     * Only ever writes true and nothing here clears it; apply() updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public static void acceptVpnStatement(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean("vpn_statement_accepted", true)
                .apply();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that case counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all yields null, which is also reported as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static StartResult resolveStart(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        AppAccelerationPolicy.Mode accelerationMode = AppAccelerationPrefs.getMode(preferences);
        boolean acceleratesAll = accelerationMode == AppAccelerationPolicy.Mode.ALL;
        // Both uids fall back to 1 when nothing has been saved yet.
        int savedChannelUid = preferences.getInt("selected_channel_uid", 1);
        int savedProfileUid = preferences.getInt("selected_profile_uid", 1);
        // The app list is loaded only outside ALL mode, so in ALL mode apps stays null in the
        // result.
        ArrayList<AppInfo> enabledApps = acceleratesAll ? null : AppListDao.queryApps(0);
        ChannelDao.ChannelSelection selection = ChannelDao.resolveSelection(appContext, savedChannelUid, savedProfileUid, true);
        Channel channel = selection.getChannel();
        Profile profile = selection.getProfile();
        // When resolution yields no channel or profile, the saved uid is kept, so the result still
        // reports what was requested.
        int channelUid = channel != null ? channel.getUid() : savedChannelUid;
        int profileUid = profile != null ? profile.getUid() : savedProfileUid;
        UserData userData = SessionPrefs.getUserData(appContext);
        // Checks run in order (app selection, profile, VIP) and the first failure wins: a mode
        // that needs a selection with no installed listed app returns NO_APP_SETTING even if the
        // profile is also missing.
        if (accelerationMode.requiresSelection() && !hasInstalledTargetApp(appContext, enabledApps)) {
            return StartResult.failure(FailureReason.NO_APP_SETTING, acceleratesAll, enabledApps, channel, profile, userData, channelUid, profileUid);
        }
        if (profile == null) {
            return StartResult.failure(FailureReason.PROFILE_MISSING, acceleratesAll, enabledApps, channel, profile, userData, channelUid, profileUid);
        }
        // Applies only when both channel and user are known, so a missing user never blocks here;
        // a channel with vip 1 and a user with vip 0 gives VIP_REQUIRED, while any non-zero user
        // vip passes.
        if (channel != null && userData != null && channel.getVip() == 1 && userData.getVip() == 0) {
            return StartResult.failure(FailureReason.VIP_REQUIRED, acceleratesAll, enabledApps, channel, profile, userData, channelUid, profileUid);
        }
        return StartResult.success(acceleratesAll, enabledApps, channel, profile, userData, channelUid, profileUid);
    }

    /**
     * Returns true at the first listed package that the PackageManager finds; a null list gives
     * false, and packages that are not installed throw NameNotFoundException, which is swallowed
     * so the loop moves on.
     */
    public static boolean hasInstalledTargetApp(Context context, ArrayList<AppInfo> apps) {
        if (apps == null) {
            return false;
        }
        for (AppInfo appInfo : apps) {
            // Trimming means a stored " com.example.x " still matches; blank names and this app's
            // own package are skipped, so listing only this app counts as no target.
            String pkg = appInfo.getPackageName() == null ? null : appInfo.getPackageName().trim();
            if (pkg != null && !pkg.isEmpty() && !pkg.equals(context.getPackageName())) {
                try {
                    context.getPackageManager().getApplicationInfo(pkg, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        return false;
    }

    public enum FailureReason {
        NONE,
        NO_APP_SETTING,
        PROFILE_MISSING,
        VIP_REQUIRED
    }

    /**
     * Immutable carrier for one decision; apps, profile and acceleratesAll have no getters and are
     * read through the public fields.
     */
    public static final class StartResult {
        public final FailureReason reason;
        public final boolean acceleratesAll;
        public final ArrayList<AppInfo> apps;
        public final Channel channel;
        public final Profile profile;
        public final UserData userData;
        public final int channelUid;
        public final int profileUid;

        public StartResult(FailureReason reason,
                           boolean acceleratesAll,
                           ArrayList<AppInfo> apps,
                           Channel channel,
                           Profile profile,
                           UserData userData,
                           int channelUid,
                           int profileUid) {
            this.reason = reason;
            this.acceleratesAll = acceleratesAll;
            this.apps = apps;
            this.channel = channel;
            this.profile = profile;
            this.userData = userData;
            this.channelUid = channelUid;
            this.profileUid = profileUid;
        }

        public static StartResult success(boolean acceleratesAll,
                                          ArrayList<AppInfo> apps,
                                          Channel channel,
                                          Profile profile,
                                          UserData userData,
                                          int channelUid,
                                          int profileUid) {
            return new StartResult(FailureReason.NONE, acceleratesAll, apps, channel, profile, userData, channelUid, profileUid);
        }

        public static StartResult failure(FailureReason reason,
                                          boolean acceleratesAll,
                                          ArrayList<AppInfo> apps,
                                          Channel channel,
                                          Profile profile,
                                          UserData userData,
                                          int channelUid,
                                          int profileUid) {
            return new StartResult(reason, acceleratesAll, apps, channel, profile, userData, channelUid, profileUid);
        }

        /**
         * Success is defined purely by the reason, so any result built with NONE counts as
         * success.
         */
        public boolean isSuccess() {
            return reason == FailureReason.NONE;
        }

        public FailureReason getFailureReason() {
            return reason;
        }

        public Channel getChannel() {
            return channel;
        }

        public UserData getUserData() {
            return userData;
        }

        public int getChannelUid() {
            return channelUid;
        }

        public int getProfileUid() {
            return profileUid;
        }
    }
}
