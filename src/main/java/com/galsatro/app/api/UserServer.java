/*
 * Builds the ApiHandlers for login, registration, password reset and user info. Login and
 * registration payloads include the device id when one is available. The static updateUserInfo
 * helpers subscribe to user info, tied to a lifecycle owner. On success they store the user in
 * SessionPrefs and post EVENT_USERINFO_CHANGE before forwarding to the caller's callback. On
 * failure they show a dialog that lets the user choose between quitting the app and logging in
 * again.
 */
package com.galsatro.app.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.EventBus;
import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.data.UserData;
import com.galsatro.app.data.UserRegistered;
import com.galsatro.app.ui.register.LoginActivity;

import java.lang.ref.WeakReference;

import unnamed.DeviceIdentity;
import unnamed.SessionPrefs;

/**
 * 获取、设置用户
 */
public class UserServer extends ApiServer {

    /**
     * 获取用户信息
     */
    public ApiServer.ApiHandler<UserData> info() {
        // Sends no payload, since the user is identified by the request's Access-Token.
        return new ApiServer.ApiHandler<>("user/info", null, UserData.class);
    }

    public static void updateUserInfo(Activity activity, LifecycleOwner lifecycleOwner, final ApiCallback<UserData> callback) {
        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        // The observer ties delivery to lifecycleOwner. Each hook forwards to the optional
        // callback after its own work.
        new UserServer().info().observer(lifecycleOwner).subscribe(new ApiCallback<UserData>() {
            @Override
            public void onSuccess(UserData userData) {
                super.onSuccess(userData);
                // The user is saved to SessionPrefs and the event is posted before the caller's
                // onSuccess runs.
                SessionPrefs.saveUserData(activity, userData);
                EventBus.post("EVENT_USERINFO_CHANGE", userData);
                if (callback != null) {
                    callback.onSuccess(userData);
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                if (callback != null) {
                    callback.onException(e);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // If the activity has already been collected, nothing happens: no dialog is shown
                // and the caller's onFailure is not called.
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                super.onFailure(errorCode, errorMessage);
                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                // The dialog cannot be dismissed by touching outside it or pressing back, so the
                // user must choose one of its two buttons.
                builder.setCanceledOnTouchOutside(false)
                        .setCancelable(false)
                        .setTitle("请重新登录").setMessage(errorMessage)
                        .setPositiveButton("退出", (dialog, which) -> {
                            // Quitting finishes the activity and then ends the whole process.
                            dialog.dismiss();
                            activity.finish();
                            System.exit(0);
                        })
                        .setNegativeButton("重新登录", (dialog, which) -> {
                            // Logging in again opens LoginActivity and closes the current screen.
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        }).create().show();
                // The caller's onFailure runs after the dialog is shown.
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
    }

    public static void updateUserInfo(AppCompatActivity activity, final ApiCallback<UserData> callback) {
        // AppCompatActivity is itself a LifecycleOwner, so it serves as both arguments.
        updateUserInfo(activity, activity, callback);
    }

    public static void updateUserInfo(Fragment fragment, final ApiCallback<UserData> callback) {
        // Uses the fragment's view lifecycle. requireActivity() and getViewLifecycleOwner() throw
        // if the fragment is detached or has no view.
        updateUserInfo(fragment.requireActivity(), fragment.getViewLifecycleOwner(), callback);
    }

    /**
     * 登录
     */
    public ApiServer.ApiHandler<AuthData> auth(String username, String password) {
        JsonRequest payload = new JsonRequest();
        payload.add("username", username);
        payload.add("password", password);
        String deviceId = DeviceIdentity.getAndroidId();
        if (deviceId != null && deviceId.length() > 0) {
            payload.add("device_id", deviceId);
        }
        // Any Throwable while reading the Build fields drops device_system, and the login is still
        // sent.
        try {
            String brand = Build.BRAND;
            if (brand == null) {
                brand = "";
            }
            String model = Build.MODEL;
            if (model == null) {
                model = "";
            }
            String release = Build.VERSION.RELEASE;
            if (release == null) {
                release = "";
            }
            // Brand "B", model "M" and release "13" give "B M / Android 13". With both brand and
            // model empty, trimming leaves " / Android 13".
            String deviceSystem = (brand + " " + model).trim() + " / Android " + release;
            payload.add("device_system", deviceSystem);
        } catch (Throwable throwable) {
        }
        return new ApiServer.ApiHandler<>("auth", payload, AuthData.class);
    }

    /**
     * This is SMS-code registration. registerNormal uses the same "register" path but sends a type
     * instead of a code.
     */
    public ApiHandler<UserRegistered> register(String username, String password, String code) {
        JsonRequest payload = new JsonRequest();
        payload.add("username", username);
        payload.add("password", password);
        payload.add("code", code);
        String deviceId = DeviceIdentity.getAndroidId();
        if (deviceId != null && deviceId.length() > 0) {
            payload.add("device_id", deviceId);
        }
        return new ApiServer.ApiHandler<>("register", payload, UserRegistered.class);
    }

    public ApiServer.ApiHandler<UserRegistered> registerNormal(String username, String password, String type) {
        JsonRequest payload = new JsonRequest();
        payload.add("username", username);
        payload.add("password", password);
        payload.add("type", type);
        String deviceId = DeviceIdentity.getAndroidId();
        if (deviceId != null && deviceId.length() > 0) {
            payload.add("device_id", deviceId);
        }
        return new ApiServer.ApiHandler<>("register", payload, UserRegistered.class);
    }

    /**
     * Resets the password with an SMS code and returns AuthData. No device id is sent.
     */
    public ApiHandler<AuthData> resetPwd(String username, String password, String code) {
        JsonRequest payload = new JsonRequest();
        payload.add("username", username);
        payload.add("password", password);
        payload.add("code", code);
        return new ApiServer.ApiHandler<>("user/set_password", payload, AuthData.class);
    }

}
