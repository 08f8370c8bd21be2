/*
 * Launch gate shown behind the splash screen: it quits when the application is not ready, deletes
 * a leftover update package, and then either asks for consent or initialises the application and
 * routes the user. Routing goes through verifySession, which opens the main screens when a token
 * is already held, the login screen when no credentials are cached, and otherwise a silent
 * re-login whose callback picks one of the two. Both openMain and openLogin finish this activity
 * so it never stays in the back stack.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.Application;
import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.UserData;
import com.galsatro.app.ui.register.LoginActivity;

import java.io.File;

import unnamed.ApiCallback;
import unnamed.MainIntents;
import unnamed.SessionPrefs;
import unnamed.StatusBarUtils;
import unnamed.MaintenanceUtils;

public class BootstrapActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to run before super.onCreate for the splash theme to be swapped
        // correctly.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // finishAndRemoveTask also drops the task from recents, so an unready launch leaves
        // nothing behind.
        if (!Application.isReady()) {
            finishAndRemoveTask();
            return;
        }
        StatusBarUtils.setStatusBarColor(this, R.color.background); // 设置状态栏背景色
        // 获取当前系统的版本
        String.valueOf(Build.VERSION.SDK_INT);
        // The update package lives at files/updates/<package>.apk, and any copy still present at
        // launch is removed.
        File updatesDir = new File(getFilesDir(), "updates");
        File apk = new File(updatesDir, getPackageName() + ".apk");
        if (apk.exists()) {
            apk.delete();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isAgree = sp.getBoolean("consent_agreement", false);
        // The consent flag is only written by the agree button below, so the dialog shows on every
        // launch until the user agrees.
        if (isAgree) {
            // 表示之前已同意了协议则直接自动登录
            ((Application) getApplication()).onInit();
            MaintenanceUtils.refreshMaintenance(getApplicationContext());
            verifySession();
        } else {
            SpannableString spToS = new SpannableString("感谢您对Nimbus的支持!\n我们依据新的监管要求更新了Nimbus的\"隐私政策\",特向您说明如下\n" +
                    "1.为了向您提供基本服务,我们会遵守正当、合法、必要的原则收集和使用必要的信息;\n" +
                    "2.未经您的同意,我们不会从第三方处获取、共享或者提供您的信息;\n" +
                    "您可阅读《用户协议》 和《隐私政策》如您同意,请点击\"同意\"接受我们的服务");
            // Span ranges are fixed character offsets into the message text, so any edit to the
            // wording must move these ranges too, and each end must stay within the text length or
            // setSpan throws.
            spToS.setSpan(new LinkSpan(unnamed.ApiUrls.h5Url("page/tou1")), 128, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spToS.setSpan(new LinkSpan(unnamed.ApiUrls.h5Url("page/privacy_policy3")), 136, 142, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            new CustomDialog.Builder(this)
                    .setTitle("欢迎使用")
                    .setStyle(1)
                    .setCancelable(false)
                    .setMessage(spToS)
                    .setNegativeButton("不同意", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .setPositiveButton("同意并继续", (dialog, which) -> {
                        dialog.dismiss();
                        // The flag is saved before initialising, and unlike the earlier-consent
                        // path this one also registers the network callback.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("consent_agreement", true);
                        editor.apply();
                        ((Application) getApplication()).onInit();
                        ((Application) getApplication()).registerNetworkCallback();
                        MaintenanceUtils.refreshMaintenance(getApplicationContext());
                        verifySession();
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clickable part of the consent text that opens its page in WebActivity through the url extra
     * and draws in the link colour.
     */
    public class LinkSpan extends ClickableSpan {
        public final String url;

        public LinkSpan(String url) {
            this.url = url;
        }

        public void onClick(View tv) {
            Intent intent = new Intent(BootstrapActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.like_link));
        }
    }

    public final void verifySession() {
        // A token already in memory wins over any cached credentials, so no network call is made.
        if (!TextUtils.isEmpty(APPV1Client.token)) {
            openMain();
            return;
        }
        if (!SessionPrefs.hasCachedCredentials(this)) {
            openLogin();
            return;
        }

        // Silent re-login with cached credentials, where success, failure and error each lead to
        // one screen.
        UserApi.reauthenticateSilently(this, this, new ApiCallback() {
            // Set by whichever handler runs first, so a repeated or late callback cannot start a
            // second screen.
            public boolean finished;

            @Override
            public void onSuccess(Object data) {
                routeToMainOnce((UserData) data);
            }

            @Override
            public void onFailure(int code, String msg) {
                routeToLoginOnce();
            }

            @Override
            public void onError(Exception e) {
                routeToLoginOnce();
            }

            public void routeToMainOnce(UserData ignored) {
                if (finished) {
                    return;
                }
                finished = true;
                openMain();
            }

            public final void routeToLoginOnce() {
                if (finished) {
                    return;
                }
                finished = true;
                openLogin();
            }
        });
    }

    public final void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * MainIntents builds a list of intents started as one back stack, and finishing here keeps the
     * launch gate out of it.
     */
    public final void openMain() {
        startActivities(MainIntents.build(this));
        finish();
    }
}
