/*
 * Shows the "more settings" menu and routes every row's click through one onClick by view id. Four
 * rows open other screens directly, and the about row also passes a page URL. Logout and exit
 * first ask for confirmation in a CustomDialog. Both confirmed paths disconnect NetCoreService
 * before anything else. Logout then clears the session and restarts at LoginActivity in a fresh
 * task. Exit closes every activity of the task.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.ui.register.LoginActivity;

import unnamed.SessionPrefs;
import unnamed.StatusBarUtils;

public class MoreSettingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_more_setting);

        initViews();
    }

    private void initViews() {
        ImageView btnBack = findViewById(R.id.btn_back);
        // The back arrow has its own lambda rather than going through onClick, so onClick never
        // sees its id.
        btnBack.setOnClickListener(v -> finish());

        LinearLayout itemAppWhitelist = findViewById(R.id.item_app_whitelist);
        LinearLayout itemMoreSetting = findViewById(R.id.item_more_setting);
        LinearLayout itemChangePassword = findViewById(R.id.item_change_password);
        LinearLayout itemDeleteAccount = findViewById(R.id.item_delete_account);
        LinearLayout itemAboutApp = findViewById(R.id.item_about_app);
        LinearLayout itemAccountLogout = findViewById(R.id.item_account_logout);
        LinearLayout itemExitApp = findViewById(R.id.item_exit_app);

        // All seven rows share this activity as their listener; bindClickListener skips a null
        // view, so a row absent from the layout is ignored rather than crashing.
        bindClickListener(itemAppWhitelist);
        bindClickListener(itemMoreSetting);
        bindClickListener(itemChangePassword);
        bindClickListener(itemDeleteAccount);
        bindClickListener(itemAboutApp);
        bindClickListener(itemAccountLogout);
        bindClickListener(itemExitApp);
    }

    /**
     * The connection is ended first, then the task moves to the background, finishAffinity closes
     * this and every activity below it with the same affinity, and finishAndRemoveTask also drops
     * the task from recents.
     */
    public final void exitApp() {
        NetCoreService
                .disconnect();
        moveTaskToBack(true);
        finishAffinity();
        finishAndRemoveTask();
    }
    public final void bindClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_app_whitelist) {
            Intent intent = new Intent(this, AppListActivity.class);
            startActivity(intent);
        } else if (id == R.id.item_more_setting) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.item_change_password) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.item_delete_account) {
            Intent intent = new Intent(this, DeleteAccountActivity.class);
            startActivity(intent);
        } else if (id == R.id.item_about_app) {
            Intent intent = new Intent(this, AboutSoftWareActivity.class);
            // The about screen receives its page as a "url" extra built by ApiUrls.h5Url from the
            // relative path "page/about".
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/about"));
            startActivity(intent);
        } else if (id == R.id.item_account_logout) {
            // In both confirmation dialogs the positive slot carries the cancel action and the
            // negative slot the confirmed action, so the handlers must stay in these slots.
            new CustomDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出当前账号吗？当前连接会断开，下次使用时需要重新登录。")
                    .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                    .setNegativeButton("退出登录", (dialog, which) -> {
                        dialog.dismiss();
                        // The session is disconnected before SessionPrefs.logout clears the stored
                        // login, so no connection outlives the account.
                        NetCoreService
                                .disconnect();
                        SessionPrefs.logout(MoreSettingActivity.this);
                        Intent intent = new Intent(MoreSettingActivity.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login
                        // screen cannot return to this menu.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    })
                    .create()
                    .show();
        } else if (id == R.id.item_exit_app) {
            new CustomDialog.Builder(this)
                    .setTitle("退出应用")
                    .setMessage("确定要退出应用吗？当前连接会断开。")
                    .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                    .setNegativeButton("退出应用", (dialog, which) -> {
                        dialog.dismiss();
                        // Dismissing first closes the dialog before exitApp tears down the
                        // activities.
                        exitApp();
                    })
                    .create()
                    .show();
        }
    }
}
