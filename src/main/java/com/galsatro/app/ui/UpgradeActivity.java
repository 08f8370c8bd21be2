/*
 * Checks the server for a newer build, shows its description, then downloads and installs the APK.
 * checkUpdate runs during onCreate; a higher version code stores updateInfo and reveals the
 * upgrade button, and the extra_auto_download intent flag starts the download at once.
 * DownloadThread writes the file to files/updates and reports to the main thread only through
 * handler messages 1 (start), 2 (progress), 3 (done) and 4 (cancelled or failed). The downloading
 * flag decides whether the upgrade button starts a download or asks to cancel one.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.R;
import com.galsatro.app.api.UpdateApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.UpdateInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.DeviceInfo;
import unnamed.StatusBarUtils;

public class UpgradeActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {
    public Button checkUpdateButton;
    public Button upgradeButton;
    public TextView descView;
    public ProgressBar progressBar;
    public Toolbar toolbar;
    public View bottomPanel;
    
    /**
     * Both version fields are filled from DeviceInfo in onCreate. checkUpdate sends them to the
     * server and compares the offered code against versionCode.
     */
    public String versionName;
    public int versionCode;

    /**
     * Set only when the server offers a higher version code; tapping the upgrade button starts
     * nothing while it is null.
     */
    public UpdateInfo updateInfo;
    public File apkFile;
    /**
     * Assigned in onCreate before the first getApkFile call, which builds the file path from it.
     */
    public String apkFileName;

    /**
     * Holds the running download, or null after cancelDownload. A thread that finished normally is
     * left in this field.
     */
    public DownloadThread downloadThread;

    // 主线程消息接收者
    public final Handler handler = new Handler(this);

    /**
     * Consumed once by checkUpdate: it is cleared before the automatic download starts, so a later
     * check does not start another.
     */
    public boolean autoDownload = false;

    // 从Intent中获取的下载链接
    public String downloadUrl;
    /**
     * Set to true by onClick or the auto-download path before startDownload runs. Cleared by
     * messages 3 and 4, or by startDownload when it receives null update info.
     */
    public boolean downloading = false;

    /**
     * Holds the activity only weakly, so the thread does not keep a finished activity alive. If
     * the activity has been collected when run starts, nothing is downloaded and no message is
     * sent.
     */
    public static class DownloadThread extends Thread {
        public final WeakReference activityRef;
        public final String url;
        public final File targetFile;

        public DownloadThread(UpgradeActivity activity, String url, File targetFile) {
            this.activityRef = new WeakReference(activity);
            this.url = url;
            this.targetFile = targetFile;
        }

        /**
         * Progress is counted in 10240-byte blocks, the same size as the read buffer. A
         * 5,242,880-byte response gives maxCount 512, and after 2,621,440 bytes message 2 carries
         * 256 of 512. When the length is unknown, getContentLength returns -1 and maxCount is 0.
         */
        public final void download(String downloadUrl, File targetFile) {
            UpgradeActivity activity = (UpgradeActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            final Handler handler1 = UpgradeActivity.getHandler(activity);

            try {
                // 创建连接
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                // Sends the shared client token, or an empty header value when no token is set.
                connection.setRequestProperty("Access-Token", APPV1Client.token != null ? APPV1Client.token : "");
                connection.setRequestProperty("User-Agent", "NetApp Client V1.0");
                connection.connect();

                // 校验HTTP状态码，避免把错误页写进安装包
                int statusCode = connection.getResponseCode();
                // A non-2xx status jumps to the catch and sends message 4 before message 1 is ever
                // sent, so the progress bar is never shown.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("下载失败，HTTP状态码: " + statusCode);
                }

                // 校验内容类型，防止返回JSON/HTML等非APK内容
                String contentType = connection.getContentType();
                // A missing content type passes. When one is present, it must contain one of the
                // three archive types, compared in lower case with Locale.ROOT so the result does
                // not change with the device language.
                if (contentType != null) {
                    String normalizedType = contentType.toLowerCase(Locale.ROOT);
                    boolean isValidApk = normalizedType.contains("application/vnd.android.package-archive") ||
                            normalizedType.contains("application/octet-stream") ||
                            normalizedType.contains("application/zip");
                    if (!isValidApk) {
                        throw new IOException("下载内容不是APK文件，content-type=" + contentType);
                    }
                }

                // 获取文件大小
                int fileSize = connection.getContentLength();
                int maxCount = fileSize > 0 ? fileSize / 10240 : 0;

                // 发送开始下载消息
                handler1.sendMessage(handler1.obtainMessage(1, 0, maxCount));

                // 获取输入流
                InputStream in = connection.getInputStream();

                // 创建文件
                File parent = targetFile.getParentFile();
                // Creating the directory here also covers the case where getApkFile could not
                // create it.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("创建下载目录失败: " + parent.getAbsolutePath());
                }

                // 每次覆盖下载时先删除旧包，避免读取残留内容
                if (targetFile.exists() && !targetFile.delete()) {
                    throw new IOException("删除旧安装包失败: " + targetFile.getAbsolutePath());
                }

                // 创建输出流
                FileOutputStream fos = new FileOutputStream(targetFile);
                BufferedInputStream bis = new BufferedInputStream(in);

                // read may return fewer bytes than the buffer holds, so count adds the actual
                // lengths and the block number is derived from that total by integer division.
                byte[] buf = new byte[10240];
                int len = 0;
                int count = 0;

                // 读取数据
                while (!isInterrupted() && (len = bis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    count += len;
                    // Sent after every read, so the bar moves in whole blocks: 25,000 bytes read
                    // so far shows block 2.
                    handler1.sendMessage(handler1.obtainMessage(2, (count / 10240), maxCount));
                }

                // 关闭连接
                fos.close();
                bis.close();
                in.close();

                // 发送下载完成消息
                if (isInterrupted()) {
                    // After cancelDownload interrupts the thread, the loop stops at its next check
                    // between reads. The partial file stays on disk until the next download
                    // deletes it before writing.
                    handler1.sendMessage(handler1.obtainMessage(4, 0, 0));
                } else {
                    // Sets the bar to its full block count once more. arg2 is 0 here, so
                    // handleMessage leaves the button text unchanged.
                    if (fileSize > 0) {
                        handler1.sendMessage(handler1.obtainMessage(2, (fileSize / 10240), 0));
                    }
                    handler1.sendMessage(handler1.obtainMessage(3, maxCount, maxCount));
                }
                
            } catch (IOException e) {
                // Every I/O failure ends here with message 4, including the status, content-type,
                // directory and delete checks above.
                e.printStackTrace();
                handler1.sendMessage(handler1.obtainMessage(4, 0, 0));
            }
        }

        @Override
        public void run() {
            super.run();
            UpgradeActivity activity = (UpgradeActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            download(url, targetFile);
        }
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which rounds to 39.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public void installApk() {
        // Covers both the never-downloaded case and a file that was removed after downloading.
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }

        // 校验安装包是否为可解析的APK，避免无效文件触发安装异常
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        // getPackageArchiveInfo parses the file and returns null when it is not a readable
        // package, such as a truncated download.
        if (packageInfo == null) {
            Toast.makeText(this, "安装包无效，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }

        // The installer is opened with a VIEW intent of the APK MIME type. On Android N and later
        // the file is shared as a FileProvider content URI with authority package name +
        // ".fileProvider"; that authority must match a declared provider, or getUriForFile throws
        // IllegalArgumentException. The grant flags let the installer open the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android N及以上通过FileProvider共享安装包
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apkFile);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        startActivity(intent);
    }

    /**
     * The path is in the app's internal files directory, so no storage permission is needed. It
     * depends on apkFileName, which onCreate sets before the first call.
     */
    public final File getApkFile() {
        File dir = new File(getFilesDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            // 创建失败时由下载线程再次尝试并报错
        }
        return new File(dir, apkFileName);
    }

    public final void checkInstallPermission() {
        // 判断版本大于等于 Android 8.0 并且未允许安装未知来源应用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !getPackageManager().canRequestPackageInstalls()) {
            // Without the permission, installation waits: the dialog's button opens the settings
            // screen, and onActivityResult calls installApk once the permission has been granted.
            new CustomDialog.Builder(this)
                    .setTitle("需要安装权限")
                    .setMessage("需要打开允许来自此来源才能继续安装，请去设置中开启此权限。")
                    .setNegativeButton("打开权限", (dialog, which) -> openUnknownSourcesSettings())
                    .create().show();
            return;
        }
        installApk();
    }

    /**
     * Runs on the main thread. The caller must already have set downloading to true; this method
     * clears the flag only when it receives null input.
     */
    public void startDownload(UpdateInfo update) {
        if (update == null) {
            Toast.makeText(this, "更新信息无效", Toast.LENGTH_SHORT).show();
            downloading = false;
            return;
        }

        final String downloadUrl = buildDownloadUrl(update);
        apkFile = getApkFile();
        upgradeButton.setText(R.string.upgrade_start_downloading);
        downloadThread = new DownloadThread(this, downloadUrl, apkFile);
        downloadThread.start();
    }

    /**
     * Interruption is cooperative: the thread stops at its next check between reads and then sends
     * message 4, which resets the UI. downloading stays true until that message arrives.
     */
    public void cancelDownload() {
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        downloadThread = null;
    }

    /**
     * Uses request code 4, which onActivityResult recognises. Below Android 8.0 this does nothing,
     * and checkInstallPermission shows its dialog only on 8.0 and later.
     */
    public final void openUnknownSourcesSettings() {
        // Android 8.0及以上跳转到允许安装未知应用的设置页，由用户开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri packageUri = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Runs on the main thread, because the handler was created there with this activity as its
        // callback. arg1 and arg2 carry the block counts computed by DownloadThread.
        switch (msg.what) {
            case 1: // 开始下载
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.setMax(msg.arg2);
                break;

            case 2: // 下载中
                progressBar.setProgress(msg.arg1);
                if (msg.arg2 != 0) {
                    // The percentage comes from block counts: 256 of 512 shows 50.00%. It is
                    // skipped when the total is 0, which happens for an unknown length and for the
                    // final catch-up message.
                    upgradeButton.setText(String.format(Locale.CHINA, "已下载%.2f%%", ((float) msg.arg1 / msg.arg2) * 100f));
                }
                break;

            case 3: // 下载完成
                // Completion goes straight on to installation, subject to the install permission.
                downloading = false;
                upgradeButton.setText(R.string.upgrade_download_done);
                checkInstallPermission();
                break;

            case 4: // 下载取消或失败
                // Message 4 handles both a user cancel and any download error, and restores the
                // button to its start text.
                Toast.makeText(this, "下载已取消", Toast.LENGTH_SHORT).show();
                downloading = false;
                progressBar.setVisibility(View.GONE);
                upgradeButton.setText(R.string.btn_start_to_upgrade);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again from the package manager; resultCode is not consulted.
        if (requestCode == 4) {
            // Android 8.0及以上需检查是否已允许安装未知来源应用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "未开启安装未知应用权限", Toast.LENGTH_SHORT).show();
                return;
            }
            installApk();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCheckUpdate) {
            checkUpdate();
        } else if (view.getId() == R.id.btnStartToUpgrade) {
            // While a download runs, the upgrade button shows a cancel prompt instead, and only
            // its negative button actually cancels.
            if (downloading) {
                new CustomDialog.Builder(this)
                        .setTitle("是否取消下载？")
                        .setMessage("是否取消安装包的下载？取消后再次升级需要重新下载安装包。")
                        .setPositiveButton("继续下载", (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("确定取消", (dialog, which) -> {
                            dialog.dismiss();
                            cancelDownload();
                        })
                        .create().show();
            } else {
                // The flag is set before the start, so a second tap shows the cancel prompt
                // instead of starting another thread.
                downloading = true;
                if (updateInfo != null) {
                    startDownload(updateInfo);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 内容不延伸到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), true);
        
        // 设置状态栏颜色与页面一致
        StatusBarUtils.setGradientBackground(this,  R.color.update_page_bg_start, R.color.update_page_bg_end);

        setContentView(R.layout.activity_upgrade);

        versionName = DeviceInfo.getVersionName(this);
        versionCode = DeviceInfo.getVersionCode(this);
        
        // 初始化视图
        checkUpdateButton = findViewById(R.id.btnCheckUpdate);
        TextView versionNameView = findViewById(R.id.tvVersionName);
        descView = findViewById(R.id.tvUpdateDesc);
        progressBar = findViewById(R.id.pbProgress);
        upgradeButton = findViewById(R.id.btnStartToUpgrade);
        toolbar = findViewById(R.id.toolbar);
        bottomPanel = findViewById(R.id.bottomActionPanel);

        // Runs after toolbar and bottomPanel are found; applyInsets skips either one if it is
        // null.
        applyInsets();

        // 设置点击监听器
        toolbar.setNavigationOnClickListener(v -> finish());
        checkUpdateButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);

        // current_version is a format string that receives the version name and code.
        versionNameView.setText(String.format(getString(R.string.current_version), DeviceInfo.getVersionName(this), DeviceInfo.getVersionCode(this)));

        // Must come before getApkFile below, which builds the path from this name.
        apkFileName = getPackageName() + ".apk";

        // 从Intent中获取自动下载标志和下载链接
        autoDownload = getIntent().getBooleanExtra("extra_auto_download", false);
        // Used by checkUpdate only when the server's update info has a blank or missing download
        // URL.
        downloadUrl = getIntent().getStringExtra("extra_download_url");
        apkFile = getApkFile();

        // Runs last because its callback reads the version fields and views set above.
        checkUpdate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends a running download, so no later message installs through the destroyed activity,
        // and drops the download messages that are still queued.
        cancelDownload();
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every menu item, not only home.
        return true;
    }

    /**
     * The toolbar's layout height and top padding are captured once, before any insets arrive.
     * Each insets pass then adds the current status bar height to these originals rather than to
     * an already enlarged value: 154 px plus a 66 px bar gives 220 px on every pass. A
     * wrap_content or match_parent height is negative, so in that case only the padding changes.
     */
    public final void applyInsets() {
        // 应用 ActionBar 背景到状态栏区域
        if (toolbar != null) {
            // 保存原始高度，避免重复增加 padding
            int originalHeight = toolbar.getLayoutParams().height;
            int originalPaddingTop = toolbar.getPaddingTop();

            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
                Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                int statusBarHeight = statusBarInsets.top;

                // 动态设置 ActionBar 高度以包含状态栏高度
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                if (layoutParams != null && originalHeight > 0) {
                    int newHeight = originalHeight + statusBarHeight;
                    if (layoutParams.height != newHeight) {
                        layoutParams.height = newHeight;
                        v.setLayoutParams(layoutParams);
                    }
                }

                v.setPadding(v.getPaddingLeft(),
                        originalPaddingTop + statusBarHeight,
                        v.getPaddingRight(),
                        v.getPaddingBottom());
                return insets;
            });
            // Requests an insets pass now, so the listener runs even if insets were already
            // dispatched.
            ViewCompat.requestApplyInsets(toolbar);
        }

        if (bottomPanel != null) {
            ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                int baseBottomMargin = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
                int extraSpacing = dpToPx(14);
                ViewCompat.setOnApplyWindowInsetsListener(bottomPanel, (v, insets) -> {
                    Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
                        // The new bottom margin is the base margin plus the navigation bar plus 14
                        // dp: 0 + 48 + 39 gives 87 px at density 2.75. The comparison avoids a
                        // relayout when nothing changed.
                        int newBottomMargin = baseBottomMargin + navigationInsets.bottom + extraSpacing;
                        if (marginLayoutParams.bottomMargin != newBottomMargin) {
                            marginLayoutParams.bottomMargin = newBottomMargin;
                            v.setLayoutParams(marginLayoutParams);
                        }
                    }
                    return insets;
                });
                ViewCompat.requestApplyInsets(bottomPanel);
            }
        }
    }

    /**
     * With version code 120 the URL ends in ?type=android&version_code=120. With a null update, or
     * a code of 0 or less, only the type parameter is sent.
     */
    public final String buildDownloadUrl(UpdateInfo update) {
        // 需要在请求中添加type为android，有新版本号时附加version_code
        StringBuilder builder = new StringBuilder(unnamed.ApiUrls.apiUrl("update/download") + "?type=android");
        if (update != null && update.getNewVersionCode() > 0) {
            builder.append("&version_code=")
                    .append(update.getNewVersionCode());
        }
        return builder.toString();
    }

    public void checkUpdate() {
        UpdateApi api = new UpdateApi();
        api.checkUpdate(versionName, versionCode).bindLifecycle(this).subscribe(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onUpdateInfo((UpdateInfo) data);
            }

            public void onUpdateInfo(UpdateInfo updateInfo) {
                super.onSuccess(updateInfo);
                // A null result, or a version code not higher than the installed one, is treated
                // as already up to date.
                if (updateInfo != null && updateInfo.getNewVersionCode() > getVersionCode(UpgradeActivity.this)) { // 有新版本
                    // An empty or blank server URL is replaced by the extra_download_url intent
                    // value, but only when that value is not blank.
                    if (updateInfo.getDownloadUrl() == null || updateInfo.getDownloadUrl().trim().isEmpty()) {
                        final String fallbackDownloadUrl = getDownloadUrl(UpgradeActivity.this);
                        if (fallbackDownloadUrl != null && !fallbackDownloadUrl.trim().isEmpty()) {
                            updateInfo.setDownloadUrl(fallbackDownloadUrl);
                        }
                    }

                    final String desc = "检测到新版本：v" + updateInfo.getNewVersionName() + "\n" + updateInfo.getDesc();
                    getDescView(UpgradeActivity.this).setText(desc); // 显示更新内容
                    getCheckUpdateButton(UpgradeActivity.this).setVisibility(View.GONE); // 隐藏检查更新按钮
                    getUpgradeButton(UpgradeActivity.this).setVisibility(View.VISIBLE); // 显示更新按钮

                    UpgradeActivity.this.updateInfo = updateInfo;

                    // autoDownload is cleared before starting, so the automatic download happens
                    // at most once per activity. The downloading check skips it if the user
                    // already started one.
                    if (isAutoDownload(UpgradeActivity.this) && !isDownloading(UpgradeActivity.this)) { // 启动自动下载
                        setAutoDownload(UpgradeActivity.this, false);
                        setDownloading(UpgradeActivity.this, true);
                        startDownload(updateInfo);
                    }
                } else { // 无新版本
                    Toast.makeText(UpgradeActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * These static accessors give the anonymous callback and DownloadThread access to the
     * activity's fields through an explicit instance.
     */
    public static boolean isAutoDownload(UpgradeActivity a) {
        return a.autoDownload;
    }

    public static Button getUpgradeButton(UpgradeActivity a) {
        return a.upgradeButton;
    }

    public static Button getCheckUpdateButton(UpgradeActivity a) {
        return a.checkUpdateButton;
    }

    public static boolean isDownloading(UpgradeActivity a) {
        return a.downloading;
    }

    public static Handler getHandler(UpgradeActivity a) {
        return a.handler;
    }

    public static String getDownloadUrl(UpgradeActivity a) {
        return a.downloadUrl;
    }

    public static void setAutoDownload(UpgradeActivity a, boolean autoDownload) {
        a.autoDownload = autoDownload;
    }

    public static void setDownloading(UpgradeActivity a, boolean downloading) {
        a.downloading = downloading;
    }

    public static TextView getDescView(UpgradeActivity a) {
        return a.descView;
    }

    public static int getVersionCode(UpgradeActivity a) {
        return a.versionCode;
    }
}
