/*
 * Runs the about screen: it shows the version label, opens web pages, copies a label's text to the
 * clipboard and shows an update status row. Each time the screen resumes, it quietly asks
 * UpdateApi for update info and sets the status text and red dot. Tapping the status row runs the
 * same check and, if a newer version code is reported, opens a dialog. A forced upgrade can only
 * be accepted or quit, while an optional one can be cancelled. Accepting hands off to
 * UpgradeActivity with an auto-download flag and, when present, the download URL.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.api.UpdateApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.UpdateInfo;

import unnamed.ApiCallback;
import unnamed.DeviceInfo;
import unnamed.NetworkUtils;
import unnamed.StatusBarUtils;

public class AboutSoftWareActivity extends AppCompatActivity {
    /**
     * These views are assigned in onCreate, and the update methods write to them, so no check may
     * run before onCreate has finished.
     */
    public TextView icpLabel;
    public TextView updateTips;
    public LinearLayout upBox;
    public ImageView redDot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_about_software);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        icpLabel = findViewById(R.id.icp_label);
        updateTips = findViewById(R.id.update_tips);
        upBox = findViewById(R.id.up_box);
        redDot = findViewById(R.id.red_dot);

        TextView versionLabel = findViewById(R.id.version_desc);
        versionLabel.setText("版本 " + DeviceInfo.getVersionName(this));

        findViewById(R.id.domain).setOnClickListener(v -> {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/Mobile/"));
            // Checking for a handler first avoids the exception startActivity throws when no app
            // can view the URL; a toast is shown instead.
            if (webIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(webIntent);
            } else {
                Toast.makeText(getApplicationContext(), "没有可用的浏览器，请先安装浏览器。", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.about_sf).setOnClickListener(v -> {
            Intent intent = new Intent(AboutSoftWareActivity.this, WebActivity.class);
            // WebActivity receives the page through the "url" extra, built by ApiUrls.h5Url from a
            // page path.
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/about"));
            startActivity(intent);
        });

        findViewById(R.id.user_agreement).setOnClickListener(v -> {
            Intent intent = new Intent(AboutSoftWareActivity.this, WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/tou1"));
            startActivity(intent);
        });

        findViewById(R.id.policy_agreement).setOnClickListener(v -> {
            Intent intent = new Intent(AboutSoftWareActivity.this, WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/privacy_policy3"));
            startActivity(intent);
        });

        // Copies the part of the label after the colon to the clipboard
        icpLabel.setOnClickListener(v -> {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getText().toString();
                // When there is no colon, indexOf gives -1, so the substring starts at 0 and the
                // whole text is copied; "A:123" gives "123".
                text = text.substring(text.indexOf(":") + 1);
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cb.setPrimaryClip(ClipData.newPlainText("label", text));
                Toast.makeText(getApplicationContext(),
                        "备案号已复制", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        upBox.setOnClickListener(v -> {
            // A user-started check passes true, so a found update also opens the dialog.
            checkForUpdate(true);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check on resume passes false, so it only updates the status row; it also refreshes
        // the row after returning from UpgradeActivity.
        checkForUpdate(false);
    }

    public final void checkForUpdate(boolean showDialogOnFound) {
        // With no connection the request is skipped and the row shows the no-network text instead.
        if (!NetworkUtils.isNetworkConnected(this)) {
            showNoNetwork();
            return;
        }

        String versionName = DeviceInfo.getVersionName(this);
        // The local version code is read once and passed into the callback, so the comparison uses
        // the same value the request was sent with.
        int localVersionCode = DeviceInfo.getVersionCode(this);
        new UpdateApi().checkUpdate(versionName, localVersionCode)
                .bindLifecycle(this)
                .enqueue(new ApiCallback<UpdateInfo>() {
                    @Override
                    public void onSuccess(@Nullable UpdateInfo data) {
                        super.onSuccess(data);
                        if (data != null) {
                            handleUpdateInfo(data, localVersionCode, showDialogOnFound);
                        } else {
                            showUpdateState(false);
                        }
                    }
                });
    }

    public final void handleUpdateInfo(UpdateInfo info, int localVersionCode, boolean showDialogOnFound) {
        // The comparison is strictly greater than: with local code 42, a server code of 43 shows
        // an update, while 42 or lower shows latest.
        if (info.getNewVersionCode() > localVersionCode) {
            showUpdateState(true);
            if (showDialogOnFound) {
                showUpdateDialog(info);
            }
        } else {
            showUpdateState(false);
        }
    }

    public final void showUpdateDialog(@Nullable UpdateInfo info) {
        // A null info is treated as a non-forced update with an empty message.
        boolean isForce = info != null && info.isForceUpgrade();
        String message = info != null && info.getShortDesc() != null ? info.getShortDesc() : "";

        CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(message);
        if (isForce) {
            // A forced upgrade can only be accepted or end the app
            builder.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.setPositiveButton("退出", (dialog, which) -> {
                dialog.dismiss();
                // finishAffinity closes this task's activities and System.exit then ends the
                // process, so a refused forced upgrade leaves nothing running.
                finishAffinity();
                System.exit(0);
            });
            builder.setNegativeButton("立即更新", (dialog, which) -> {
                dialog.dismiss();
                startUpgrade(info);
            });
            // The dialog is created before it is shown so its close button can be found and
            // hidden; the null check covers a layout without that button.
            Dialog dialog = builder.create();
            View btnClose = dialog.findViewById(R.id.btnClose);
            if (btnClose != null) {
                btnClose.setVisibility(View.GONE);
            }
            dialog.show();
        } else {
            // In the optional case, cancel only dismisses the dialog and the status row keeps
            // showing the update.
            builder.setPositiveButton("取消", (dialog, which) -> dialog.dismiss());
            builder.setNegativeButton("立即更新", (dialog, which) -> {
                dialog.dismiss();
                startUpgrade(info);
            });
            builder.create().show();
        }
    }

    public final void showNoNetwork() {
        // The red dot is hidden so a stale update hint is not left next to the no-network text.
        redDot.setVisibility(View.GONE);
        updateTips.setText("暂无网络，无法检查更新");
        updateTips.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_muted));
    }

    public final void showUpdateState(boolean hasUpdate) {
        if (hasUpdate) {
            redDot.setVisibility(View.VISIBLE);
            updateTips.setText("发现新版本");
            updateTips.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_accent));
        } else {
            redDot.setVisibility(View.GONE);
            updateTips.setText("已是最新版本");
            updateTips.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_muted));
        }
    }

    /**
     * A null, empty or whitespace-only URL is left out, so UpgradeActivity then receives only the
     * auto-download flag.
     */
    public final void startUpgrade(@Nullable UpdateInfo info) {
        Intent intent = new Intent(this, UpgradeActivity.class);
        intent.putExtra("extra_auto_download", true);
        String url = info != null ? info.getDownloadUrl() : null;
        if (url != null && !url.trim().isEmpty()) {
            intent.putExtra("extra_download_url", url);
        }
        startActivity(intent);
    }
}
