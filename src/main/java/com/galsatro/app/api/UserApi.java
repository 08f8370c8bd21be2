/*
 * Builds request handlers for the user account endpoints (login, registration, password, lock,
 * delete, info, share list) and runs the login check that screens use before loading user data.
 * Each instance method puts a path, optional signed parameters and a result class into an
 * ApiHandler that the caller starts. The static flow runs requireLogin, then either
 * refreshAuthToken or loadUserInfo. refreshAuthToken logs in with cached credentials and then
 * calls loadUserInfo with refresh turned off, while loadUserInfo may fall back to refreshAuthToken
 * on failure. Both compare APPV1Client.token and the shared sessionChecker against values captured
 * at start, so responses that arrive after the login changed are not saved over the newer state.
 */
package com.galsatro.app.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.data.DeleteAccountData;
import com.galsatro.app.data.InviteShareListData;
import com.galsatro.app.data.LockListData;
import com.galsatro.app.data.LockNumberData;
import com.galsatro.app.data.LockTotalData;
import com.galsatro.app.data.UserData;
import com.galsatro.app.data.UserRegistered;
import com.galsatro.app.ui.register.LoginActivity;

import java.lang.ref.WeakReference;

import unnamed.ApiCallback;
import unnamed.DeviceIdentity;
import unnamed.SessionChecker;
import unnamed.SessionPrefs;
import unnamed.SignedParamsBuilder;

public class UserApi extends ApiServer {

    /**
     * One checker is shared by every call, so a snapshot taken when a request starts can be
     * compared, through isSameSession and isInvalidated, with the session state when its response
     * arrives.
     */
    public static final SessionChecker sessionChecker = new SessionChecker();

    /**
     * A null activity or lifecycle owner returns without calling the callback at all, so the
     * caller gets no onComplete.
     */
    public static void requireLogin(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback) {
        if (activity == null || lifecycleOwner == null) {
            return;
        }
        // An empty in-memory token with cached credentials means a user-info request could not
        // succeed, so it logs in again first with the dialog enabled. Otherwise it loads the user
        // info with both refresh and the dialog allowed.
        if (TextUtils.isEmpty(APPV1Client.token) && SessionPrefs.hasCachedCredentials(activity)) {
            refreshAuthToken(activity, lifecycleOwner, callback, true);
            return;
        }
        loadUserInfo(activity, lifecycleOwner, callback, true, true);
    }

    public static void requireLoginActivity(AppCompatActivity activity, ApiCallback callback) {
        requireLogin(activity, activity, callback);
    }

    public static void requireLoginFragment(Fragment fragment, ApiCallback callback) {
        // getViewLifecycleOwner throws while the fragment has no view, so call this only between
        // onCreateView and onDestroyView.
        requireLogin(fragment.requireActivity(), fragment.getViewLifecycleOwner(), callback);
    }

    public ApiHandler undeleteAccount() {
        return new ApiHandler("user/undelete", null, Object.class);
    }

    public ApiHandler unlockUser() {
        return new ApiHandler("user/unlock", null, Object.class);
    }

    /**
     * device_id is added only when the Android ID is non-empty, and each null Build field becomes
     * an empty string so the text never contains "null". trim drops the joining space when brand
     * or model is empty: brand "" and model "X1" gives "X1 / Android 14".
     */
    public final void addDeviceInfo(SignedParamsBuilder params) {
        String androidId = DeviceIdentity.getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            params.addParam("device_id", androidId);
        }
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        String deviceSystem = (brand + " " + model).trim() + " / Android " + release;
        if (!TextUtils.isEmpty(deviceSystem)) {
            params.addParam("device_system", deviceSystem);
        }
        // The same fixed version literal is sent by authenticate.
        params.addParam("version", "2026021201");
    }

    /**
     * Builds the same device fields inline instead of calling addDeviceInfo. Any Throwable while
     * reading Build drops only device_system, and the login request still goes out.
     */
    public ApiHandler authenticate(String username, String password) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("username", username);
        params.addParam("password", password);
        String androidId = DeviceIdentity.getAndroidId();
        if (androidId != null && androidId.length() > 0) {
            params.addParam("device_id", androidId);
        }
        try {
            String brand = Build.BRAND == null ? "" : Build.BRAND;
            String model = Build.MODEL == null ? "" : Build.MODEL;
            String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
            params.addParam("device_system", (brand + " " + model).trim() + " / Android " + release);
        } catch (Throwable ignored) {
        }
        params.addParam("version", "2026021201");
        return new ApiHandler("auth", params, AuthData.class);
    }

    public ApiHandler changePassword(String oldPassword, String newPassword) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("password", oldPassword);
        params.addParam("new_password", newPassword);
        return new ApiHandler("user/password", params, Object.class);
    }

    /**
     * A force of 0 leaves the parameter out, and any other value is sent as given.
     */
    public ApiHandler deleteAccount(int force) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        if (force != 0) {
            params.addParam("force", force);
        }
        return new ApiHandler("user/delete", params, DeleteAccountData.class);
    }

    /**
     * A null or empty filter leaves the parameter out, so the server sees no filter.
     */
    public ApiHandler getLockList(String filter) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        if (filter != null && !filter.isEmpty()) {
            params.addParam("filter", filter);
        }
        return new ApiHandler("user/get_locklist", params, LockListData.class);
    }

    public ApiHandler getLockNumber() {
        return new ApiHandler("user/get_lock_number", null, LockNumberData.class);
    }

    public ApiHandler getLockTotal() {
        return new ApiHandler("user/get_lock_total", null, LockTotalData.class);
    }

    /**
     * Passes an empty builder, where the other parameterless endpoints pass null.
     */
    public ApiHandler getShareList() {
        return new ApiHandler("user/get_share_list", new SignedParamsBuilder(), InviteShareListData.class);
    }

    public ApiHandler getUserInfo() {
        return new ApiHandler("user/info", null, UserData.class);
    }

    // Other names that callers use: the share list, and the user info of a fragment's login check.
    public ApiHandler prepare() {
        return getShareList();
    }

    /**
     * Despite its name, it runs the full login check and may log in again before the info is
     * loaded.
     */
    public static void getUserInfo(Fragment fragment, ApiCallback callback) {
        requireLoginFragment(fragment, callback);
    }

    public static SessionChecker getSessionChecker() {
        return sessionChecker;
    }

    public static void fetchUserInfo(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback,
                                     boolean tryRefreshOnAuthError, boolean showDialogOnAuthError) {
        loadUserInfo(activity, lifecycleOwner, callback, tryRefreshOnAuthError, showDialogOnAuthError);
    }

    public static void promptRelogin(Activity activity, String message) {
        showReloginDialog(activity, message);
    }

    /**
     * refreshAuthToken's success path reaches loadUserInfo through fetchUserInfo, and its failure
     * path uses promptRelogin.
     */
    public static void reauthenticate(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback, boolean showDialogOnFail) {
        refreshAuthToken(activity, lifecycleOwner, callback, showDialogOnFail);
    }

    public static void reauthenticateSilently(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback) {
        refreshAuthToken(activity, lifecycleOwner, callback, false);
    }

    public static void loadUserInfo(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback,
                                    boolean tryRefreshOnAuthError, boolean showDialogOnAuthError) {
        // onFailure reads the activity through this weak reference and drops the failure once the
        // activity has been collected.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // The session snapshot and token are captured before the request so the callbacks can tell
        // whether login changed while it was in flight.
        long sessionToken = sessionChecker.snapshot();
        final String startAuthToken = APPV1Client.token;
        // A one-element array lets the anonymous callback set the flag, because captured locals
        // must be effectively final.
        final boolean[] reauthStartedRef = new boolean[]{false};
        new UserApi().getUserInfo().bindLifecycle(lifecycleOwner).start(new ApiCallback<UserData>() {
            @Override
            public void onSuccess(UserData data) {
                super.onSuccess(data);
                // A response with no username is routed through onError, which passes it on to the
                // caller's onError.
                if (data == null || TextUtils.isEmpty(data.getUsername())) {
                    onError(new IllegalStateException("账号信息为空，请重试"));
                    return;
                }
                // 会话已变化：仅当令牌未变时返回本地缓存的用户信息
                if (!getSessionChecker().isSameSession(sessionToken, startAuthToken, APPV1Client.token)) {
                    // When the session changed but the token string did not, the caller gets the
                    // user data stored in prefs and the fresh response is not saved. Otherwise the
                    // caller gets an error.
                    UserData cached = TextUtils.equals(startAuthToken, APPV1Client.token)
                            ? SessionPrefs.getUserData(activity) : null;
                    if (callback != null && cached != null) {
                        callback.onSuccess(cached);
                        return;
                    }
                    if (callback != null) {
                        callback.onError(new IllegalStateException("登录状态已变化，请重试"));
                    }
                    return;
                }
                // Saving comes before the event and the callback, so listeners that read prefs see
                // the new data.
                SessionPrefs.saveUserData(activity, data);
                EventBus.postNow("EVENT_USERINFO_CHANGE", data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                ApiCallback apiCallback = callback;
                if (apiCallback != null) {
                    apiCallback.onError(exception);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Activity liveActivity = activityRef.get();
                // If the activity is gone, the token changed or the session was invalidated, the
                // caller receives no onFailure, and the refresh and dialog are skipped.
                if (liveActivity == null || !TextUtils.equals(startAuthToken, APPV1Client.token) || getSessionChecker().isInvalidated(sessionToken)) {
                    return;
                }
                super.onFailure(code, message);
                // With refresh allowed and credentials cached, the caller's result comes from
                // refreshAuthToken. The flag stops this request's onComplete from completing the
                // caller a second time, which relies on onFailure running before onComplete.
                if (tryRefreshOnAuthError && SessionPrefs.hasCachedCredentials(liveActivity)) {
                    reauthStartedRef[0] = true;
                    reauthenticate(liveActivity, lifecycleOwner, callback, showDialogOnAuthError);
                    return;
                }
                if (showDialogOnAuthError) {
                    promptRelogin(liveActivity, message);
                }
                ApiCallback apiCallback = callback;
                if (apiCallback != null) {
                    apiCallback.onFailure(code, message);
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (!reauthStartedRef[0]) {
                    ApiCallback apiCallback = callback;
                    if (apiCallback != null) {
                        apiCallback.onComplete();
                    }
                }
            }
        });
    }

    public static void showReloginDialog(Activity activity, String message) {
        // A finishing activity gets no dialog, and the message is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A null or empty message is replaced by a default text.
        String finalMessage = TextUtils.isEmpty(message) ? "登录状态已失效，请重新登录" : message;
        new CustomDialog.Builder(activity)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setTitle("请重新登录")
                .setMessage(finalMessage)
                .setPositiveButton(R.string.home_exit_app, (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                    // The exit button ends the whole process after finishing this activity.
                    System.exit(0);
                })
                .setNegativeButton("重新登录", (dialog, which) -> {
                    dialog.dismiss();
                    // Relogin opens LoginActivity and closes the current screen, so the user does
                    // not come back to it with an invalid session.
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                })
                .create()
                .show();
    }

    public static void refreshAuthToken(Activity activity, LifecycleOwner lifecycleOwner, ApiCallback callback,
                                        boolean showDialogOnFail) {
        if (activity == null || lifecycleOwner == null) {
            return;
        }
        // The starting token lets both callbacks ignore results if another login replaced the
        // token meanwhile.
        final String startAuthToken = APPV1Client.token;
        SessionPrefs.CachedCredentials credentials = SessionPrefs.getCachedCredentials(activity);
        // Without cached credentials no request is made, and the caller gets onFailure with code
        // -1 followed directly by onComplete.
        if (!credentials.hasCredentials()) {
            if (showDialogOnFail) {
                showReloginDialog(activity, "登录状态已失效，请重新登录");
            }
            if (callback != null) {
                callback.onFailure(-1, "登录状态已失效，请重新登录");
                callback.onComplete();
            }
            return;
        }
        final boolean[] authStartedRef = new boolean[]{false};
        new UserApi().authenticate(credentials.getUsername(), credentials.getPassword())
                .bindLifecycle(lifecycleOwner)
                .start(new ApiCallback<com.galsatro.app.data.AuthData>() {
                    @Override
                    public void onSuccess(com.galsatro.app.data.AuthData data) {
                        super.onSuccess(data);
                        // A token that changed during this login means a newer login exists, so
                        // this result is neither saved nor used to load user info.
                        if (!TextUtils.equals(startAuthToken, APPV1Client.token)) {
                            if (callback != null) {
                                callback.onError(new IllegalStateException("登录状态已变化，请重试"));
                            }
                            return;
                        }
                        // The login is saved before user info is requested, so the info request
                        // uses the new token. recordLogin has an empty callback, is not bound to a
                        // lifecycle and is not awaited.
                        SessionPrefs.saveLogin(activity, credentials.getUsername(), credentials.getPassword(), data);
                        new UserApi().recordLogin(credentials.getUsername()).start(new ApiCallback<Object>() {
                        });
                        // The flag is set before fetchUserInfo, so this request's onComplete stays
                        // silent and the info request completes the caller. Refresh is off there
                        // so a failure cannot loop back into another login.
                        authStartedRef[0] = true;
                        fetchUserInfo(activity, lifecycleOwner, callback, false, showDialogOnFail);
                    }

                    // Errors do not set the flag, so the caller gets onError followed by
                    // onComplete from this request.
                    @Override
                    public void onError(Exception exception) {
                        super.onError(exception);
                        ApiCallback apiCallback = callback;
                        if (apiCallback != null) {
                            apiCallback.onError(exception);
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (!authStartedRef[0]) {
                            ApiCallback apiCallback = callback;
                            if (apiCallback != null) {
                                apiCallback.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);
                        // A changed token means this failure belongs to an old login, so the newer
                        // session and its credentials are left untouched.
                        if (!TextUtils.equals(startAuthToken, APPV1Client.token)) {
                            return;
                        }
                        // The rejected credentials are cleared along with the logout so that later
                        // login checks do not retry them.
                        SessionPrefs.logoutUser(activity, false);
                        SessionPrefs.clearCachedCredentials(activity);
                        if (showDialogOnFail) {
                            promptRelogin(activity, message);
                        }
                        ApiCallback apiCallback = callback;
                        if (apiCallback != null) {
                            apiCallback.onFailure(code, message);
                        }
                    }
                });
    }

    public ApiHandler lockUser() {
        return new ApiHandler("user/lock", null, Object.class);
    }

    /**
     * 记录登录信息
     * 参数：username, device_id, device_system
     */
    public ApiHandler recordLogin(String username) {
        // Unlike authenticate, no version parameter is sent, and a failure while reading Build
        // drops only device_system.
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("username", username);
        String androidId = DeviceIdentity.getAndroidId();
        if (androidId != null && !androidId.isEmpty()) {
            params.addParam("device_id", androidId);
        }
        try {
            String brand = android.os.Build.BRAND == null ? "" : android.os.Build.BRAND;
            String model = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
            String release = android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE;
            params.addParam("device_system", (brand + " " + model).trim() + " / Android " + release);
        } catch (Throwable ignored) {
        }
        return new ApiHandler("login/record", params, Object.class);
    }

    /**
     * A non-empty code is sent together with the user_register channel, and e and l are added only
     * when non-empty. Device info and version come from addDeviceInfo.
     */
    public ApiHandler registerAccount(String username, String password, String code, String e, String l) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("username", username);
        params.addParam("password", password);
        if (!TextUtils.isEmpty(code)) {
            params.addParam("code", code);
            params.addParam("channel", "user_register");
        }
        if (!TextUtils.isEmpty(e)) {
            params.addParam("e", e);
        }
        if (!TextUtils.isEmpty(l)) {
            params.addParam("l", l);
        }
        addDeviceInfo(params);
        return new ApiHandler("register", params, UserRegistered.class);
    }

    /**
     * Uses the same register endpoint as registerAccount but always sends type and never sends a
     * code.
     */
    public ApiHandler registerWithType(String username, String password, String type) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("username", username);
        params.addParam("password", password);
        params.addParam("type", type);
        addDeviceInfo(params);
        return new ApiHandler("register", params, UserRegistered.class);
    }

    /**
     * The code and the forget_password channel are always sent, and no device info is added. The
     * response is parsed as AuthData.
     */
    public ApiHandler resetPassword(String username, String password, String code, String e, String l) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("username", username);
        params.addParam("password", password);
        params.addParam("code", code);
        params.addParam("channel", "forget_password");
        if (!TextUtils.isEmpty(e)) {
            params.addParam("e", e);
        }
        if (!TextUtils.isEmpty(l)) {
            params.addParam("l", l);
        }
        return new ApiHandler("user/set_password", params, AuthData.class);
    }
}
