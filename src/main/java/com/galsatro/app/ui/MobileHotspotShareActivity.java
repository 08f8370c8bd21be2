/*
 * Runs the mobile hotspot share screen: it shows the remaining quota and the current share
 * rewards, and lets the user generate, copy and send a share text. onCreate binds views, builds
 * the two panels with loadHotspotData as their refresh callback, restores any saved share card,
 * shows placeholders, and then starts two parallel requests. Those requests fill quotaSummary and
 * shareConfig, and each result redraws its own views. The loading flag and the pendingRequests
 * counter stop reloads from overlapping. Creating a share needs a reward-rule-version-2 config
 * with both modes enabled, plus a device id, and a successful create reloads the data.
 */
package com.galsatro.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.HotspotQuotaApi;
import com.galsatro.app.api.HotspotShareApi;
import com.galsatro.app.components.HotspotResetCardPanel;
import com.galsatro.app.components.HotspotShareRedeemPanel;
import com.galsatro.app.data.HotspotQuotaBucket;
import com.galsatro.app.data.HotspotQuotaDirect;
import com.galsatro.app.data.HotspotQuotaNode;
import com.galsatro.app.data.HotspotQuotaSummaryData;
import com.galsatro.app.data.HotspotShareCampaignData;
import com.galsatro.app.data.HotspotShareConfigData;
import com.galsatro.app.data.HotspotShareModeData;

import java.math.BigInteger;
import java.util.UUID;

import unnamed.ApiCallback;
import unnamed.DeviceIdentity;
import unnamed.StatusBarUtils;

/**
 * 移动热点分享页。
 * 接入额度查询、生成分享文案、分享入口、分享记录查询和重置卡面板。
 */
public class MobileHotspotShareActivity extends AppCompatActivity {

    /**
     * View references are assigned in initViews, so every method that touches them must run after
     * it.
     */
    public TextView balanceText;
    public TextView directBalanceText;
    public TextView statusText;
    public TextView rewardText;
    public TextView rewardTimeText;
    public TextView qualificationText;
    public Button createButton;
    public View createdCard;
    public TextView codeText;
    public TextView shareTextView;

    /**
     * Set to null on any failed quota request, so updateBalanceViews falls back to "--"
     * placeholders.
     */
    public HotspotQuotaSummaryData quotaSummary;
    public HotspotShareConfigData shareConfig;
    public HotspotShareRedeemPanel redeemPanel;
    public HotspotResetCardPanel resetCardPanel;
    /**
     * True while a share-campaign request is in flight; it blocks a second create and keeps the
     * create button disabled in updateShareViews.
     */
    public boolean creating;
    /**
     * Guards loadHotspotData against overlapping calls; it is cleared only once both requests have
     * reached onFinish.
     */
    public boolean loading;
    /**
     * Counts the outstanding requests of one load; it starts at 2 because loadHotspotData issues
     * exactly two requests.
     */
    public int pendingRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_mobile_hotspot_share);

        initViews();
        bindClickListeners();
        // Both panels call loadHotspotData when they need a refresh; the loading guard drops such
        // a call while a load is already running.
        resetCardPanel = new HotspotResetCardPanel(this, this::loadHotspotData);
        redeemPanel = new HotspotShareRedeemPanel(this, savedInstanceState, this::loadHotspotData);
        // Must run after initViews because it writes to createdCard, codeText and shareTextView.
        restoreShareState(savedInstanceState);
        showLoadingState();
        loadHotspotData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resetCardPanel != null) {
            // onCreate never loads this panel directly, so its first load happens here, and it
            // reloads each time the screen resumes.
            resetCardPanel.load();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The card is saved only while it is visible. codeText is saved with its "分享码：" prefix,
        // and restoreShareState sets it back verbatim, so the prefix survives.
        if (createdCard != null && createdCard.getVisibility() == View.VISIBLE) {
            outState.putString("hotspot_share_code", codeText.getText() == null ? "" : codeText.getText().toString());
            outState.putString("hotspot_share_text", shareTextView.getText() == null ? "" : shareTextView.getText().toString());
        }
        if (redeemPanel != null) {
            redeemPanel.save(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // 页面销毁时释放两个面板的资源。
        if (resetCardPanel != null) {
            resetCardPanel.destroy();
        }
        if (redeemPanel != null) {
            redeemPanel.destroy();
        }
        super.onDestroy();
    }

    public final void initViews() {
        findViewById(R.id.button_mobile_hotspot_share_back).setOnClickListener(view -> finish());
        balanceText = findViewById(R.id.text_hotspot_share_balance);
        directBalanceText = findViewById(R.id.text_hotspot_share_direct_balance);
        statusText = findViewById(R.id.text_hotspot_share_status);
        rewardText = findViewById(R.id.text_hotspot_share_reward);
        rewardTimeText = findViewById(R.id.text_hotspot_share_reward_time);
        qualificationText = findViewById(R.id.text_hotspot_share_qualification);
        createButton = findViewById(R.id.button_hotspot_share_create);
        createdCard = findViewById(R.id.card_hotspot_share_created);
        codeText = findViewById(R.id.text_hotspot_share_code);
        shareTextView = findViewById(R.id.text_hotspot_share_text);
        findViewById(R.id.button_hotspot_share_records).setOnClickListener(view -> {
            startActivity(new Intent(this, HotspotShareRecordsActivity.class));
        });
        findViewById(R.id.button_hotspot_share_rules).setOnClickListener(view -> startActivity(new Intent(this, WebActivity.class)
                .putExtra("url", unnamed.ApiUrls.h5Url("page/hotspot_share_rules/"))));
    }

    public final void bindClickListeners() {
        createButton.setOnClickListener(view -> createShare());
        findViewById(R.id.button_hotspot_share_copy).setOnClickListener(view -> copyShareText());
        findViewById(R.id.button_hotspot_share_send).setOnClickListener(view -> sendShareIntent());
    }

    public final void showLoadingState() {
        balanceText.setText("--");
        directBalanceText.setText("不连接线路：--");
        statusText.setText("正在加载额度和分享活动…");
        createButton.setEnabled(false);
    }

    private void loadHotspotData() {
        // A call that arrives during a load is dropped, not queued, so a refresh requested
        // mid-load is lost.
        if (loading) {
            return;
        }
        loading = true;
        pendingRequests = 2;
        new HotspotQuotaApi().getQuotaSummary().bindTo(this).execute(new ApiCallback<HotspotQuotaSummaryData>() {
            @Override
            public void onSuccess(HotspotQuotaSummaryData result) {
                quotaSummary = result;
                updateBalanceViews();
            }

            @Override
            public void onApiError(int code, String message) {
                // Clearing the summary makes the balance views show placeholders instead of stale
                // numbers.
                quotaSummary = null;
                updateBalanceViews();
                showFirstNonEmptyToast(message, "额度加载失败，请稍后重试");
            }

            @Override
            public void onNetworkError(Exception e) {
                quotaSummary = null;
                updateBalanceViews();
                showFirstNonEmptyToast(null, "网络连接失败，请检查网络后重试");
            }

            @Override
            public void onFinish() {
                // Each request finishes independently; only the second finish clears the loading
                // flag.
                pendingRequests--;
                if (pendingRequests == 0) {
                    loading = false;
                }
            }
        });
        new HotspotShareApi().getShareConfig().bindTo(this).execute(new ApiCallback<HotspotShareConfigData>() {
            @Override
            public void onSuccess(HotspotShareConfigData result) {
                shareConfig = result;
                updateShareViews();
            }

            @Override
            public void onApiError(int code, String message) {
                // Clearing the config disables the create button through updateShareViews.
                shareConfig = null;
                updateShareViews();
                showFirstNonEmptyToast(message, "分享暂时不可用，请稍后重试");
            }

            @Override
            public void onNetworkError(Exception e) {
                shareConfig = null;
                updateShareViews();
                showFirstNonEmptyToast(null, "网络连接失败，请检查网络后重试");
            }

            @Override
            public void onFinish() {
                pendingRequests--;
                if (pendingRequests == 0) {
                    loading = false;
                }
            }
        });
    }

    /**
     * Shows the node's monthly bucket when the node is enabled. For the direct mode it shows
     * remaining time, with a "traffic unlimited" prefix when that flag is set. For example, 5400
     * remaining seconds with unlimited traffic gives "流量不限，剩余 1 小时 30 分钟"; zero or negative
     * seconds gives the used-up text.
     */
    public final void updateBalanceViews() {
        HotspotQuotaNode node = quotaSummary == null ? null : quotaSummary.getNode();
        HotspotQuotaDirect direct = quotaSummary == null ? null : quotaSummary.getDirect();
        String node_total = node != null && node.isEnabled() && node.getMonthly() != null
                ? formatBucket(node.getMonthly()) : "--";
        String direct_remaining = direct != null && direct.isEnabled()
                ? direct.getRemaining_seconds() <= 0L
                ? "可用时间已用完"
                : (direct.isTraffic_unlimited() ? "流量不限，剩余 " : "剩余 ") + formatDuration(direct.getRemaining_seconds())
                : "--";
        balanceText.setText(node_total);
        directBalanceText.setText("不连接线路：" + direct_remaining);
    }

    public final void createShare() {
        // This is the same version-2 condition that updateShareViews and onFinish below evaluate;
        // all three must stay in sync.
        boolean v2_enabled = shareConfig != null
                && shareConfig.isEnabled()
                && shareConfig.getReward_rule_version() == 2
                && shareConfig.getNode() != null
                && shareConfig.getNode().isEnabled()
                && shareConfig.getDirect() != null
                && shareConfig.getDirect().isEnabled();
        if (creating || !v2_enabled) {
            // A missing or disabled config, or a create already in flight, gets the "not open yet"
            // text; an enabled config that fails the version or mode checks gets the "unavailable"
            // text.
            showToast(creating || shareConfig == null || !shareConfig.isEnabled() ? "分享奖励暂未开放，请稍后再试" : "分享奖励暂不可用，请稍后再试");
            return;
        }
        String android_id = DeviceIdentity.getAndroidId();
        // The check returns before any state changes, so the button and status stay as they were.
        if (TextUtils.isEmpty(android_id)) {
            showToast("设备验证未通过，请重新打开应用后重试");
            return;
        }
        // The button is disabled before the request is sent; onFinish re-enables it.
        creating = true;
        createButton.setEnabled(false);
        statusText.setText("正在生成分享内容…");
        // A fresh 32-hex-character id is made for each tap.
        String request_id = UUID.randomUUID().toString().replace("-", "");
        new HotspotShareApi().getShareCampaign(android_id, request_id).bindTo(this).execute(new ApiCallback<HotspotShareCampaignData>() {
            @Override
            public void onSuccess(HotspotShareCampaignData result) {
                // A response that lacks a code or share text is routed through onApiError, so it
                // gets the same toast and status as a server error.
                if (result == null
                        || TextUtils.isEmpty(result.getCode())
                        || TextUtils.isEmpty(result.getShare_text())) {
                    onApiError(0, "分享内容未能生成，请稍后重试");
                    return;
                }
                createdCard.setVisibility(View.VISIBLE);
                codeText.setText("分享码：" + result.getCode());
                shareTextView.setText(result.getShare_text());
                statusText.setText("分享内容已生成，好友完成条件后双方各得两项奖励。");
                showToast("分享内容已生成");
                // Refreshes the quota and rewards after a share is created; if a load is already
                // running, this call is skipped.
                loadHotspotData();
            }

            @Override
            public void onApiError(int code, String message) {
                showFirstNonEmptyToast(message, "分享内容未能生成，请稍后重试");
                statusText.setText("分享内容未能生成，请稍后重试");
            }

            @Override
            public void onNetworkError(Exception e) {
                // The fixed message is non-empty, so onApiError shows it instead of its own
                // fallback.
                onApiError(0, "网络连接失败，请检查网络后重试");
            }

            @Override
            public void onFinish() {
                creating = false;
                // The condition is re-evaluated against the current shareConfig, which a reload
                // may have replaced while the request ran.
                createButton.setEnabled(shareConfig != null
                        && shareConfig.isEnabled()
                        && shareConfig.getReward_rule_version() == 2
                        && shareConfig.getNode() != null
                        && shareConfig.getNode().isEnabled()
                        && shareConfig.getDirect() != null
                        && shareConfig.getDirect().isEnabled());
            }
        });
    }

    /**
     * Fills the reward texts and enables creation only for a version-2 config with both node and
     * direct modes enabled. Any other config shows placeholders, and the status text then depends
     * only on the top-level enabled flag.
     */
    public final void updateShareViews() {
        boolean enabled = shareConfig != null && shareConfig.isEnabled();
        HotspotShareModeData node = shareConfig == null ? null : shareConfig.getNode();
        HotspotShareModeData direct = shareConfig == null ? null : shareConfig.getDirect();
        boolean v2_available = enabled
                && shareConfig.getReward_rule_version() == 2
                && node != null
                && node.isEnabled()
                && direct != null
                && direct.isEnabled();
        // The button stays disabled while a create is in flight, even if the config allows it.
        createButton.setEnabled(v2_available && !creating);
        if (!v2_available) {
            statusText.setText(enabled ? "暂无可领取的分享奖励" : "分享奖励暂未开放，请稍后再试");
            rewardText.setText("连接线路：--");
            rewardTimeText.setText("不连接线路：--");
            qualificationText.setText(R.string.hotspot_share_qualification_unavailable);
            return;
        }
        statusText.setText(R.string.hotspot_share_reward_destination);
        rewardText.setText("连接线路：" + defaultIfEmpty(node.getReward_text(), "--"));
        rewardTimeText.setText("不连接线路：" + defaultIfEmpty(direct.getReward_text(), "--"));
        qualificationText.setText(R.string.hotspot_share_qualification);
    }

    public final void copyShareText() {
        String text = shareTextView.getText() == null ? "" : shareTextView.getText().toString();
        // Empty text means no share has been generated or restored yet.
        if (TextUtils.isEmpty(text)) {
            showToast("请先生成分享内容");
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("移动热点分享", text));
            showToast("分享内容已复制");
        }
    }

    public final void sendShareIntent() {
        String text = shareTextView.getText() == null ? "" : shareTextView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            showToast("请先生成分享内容");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the target app for the plain-text share.
        startActivity(Intent.createChooser(intent, "分享给好友"));
    }

    public final void restoreShareState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        String code = savedInstanceState.getString("hotspot_share_code", "");
        String text = savedInstanceState.getString("hotspot_share_text", "");
        // The card is restored only when both values are non-empty, matching what
        // onSaveInstanceState writes when the card is visible.
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(text)) {
            createdCard.setVisibility(View.VISIBLE);
            codeText.setText(code);
            shareTextView.setText(text);
        }
    }

    public final String defaultIfEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public final String formatBucket(HotspotQuotaBucket bucket) {
        // The bucket must be non-null; updateBalanceViews checks getMonthly before calling this.
        return bucket.isUnlimited() ? "不限流量" : formatBytes(bucket.getRemaining_bytes());
    }

    /**
     * Shows at most the two largest units and truncates the rest. For example, 90061 seconds gives
     * "1 天 1 小时" and the 1 minute is dropped. Values under a minute show seconds with a floor of
     * 1, so 0 or negative gives "1 秒".
     */
    public final String formatDuration(long seconds) {
        long safeSeconds = Math.max(0L, seconds);
        long days = safeSeconds / 86400L;
        long hours = (safeSeconds % 86400L) / 3600L;
        long minutes = (safeSeconds % 3600L) / 60L;
        if (days > 0) {
            return days + " 天" + (hours > 0 ? (" " + hours + " 小时") : "");
        }
        if (hours > 0) {
            return hours + " 小时" + (minutes > 0 ? (" " + minutes + " 分钟") : "");
        }
        if (minutes > 0) {
            return minutes + " 分钟";
        }
        return Math.max(1L, safeSeconds) + " 秒";
    }

    public final String formatBytes(String remainingBytes) {
        if (TextUtils.isEmpty(remainingBytes)) {
            return "--";
        }
        try {
            // The byte count arrives as a decimal string and is parsed as a BigInteger, so values
            // beyond the long range still format.
            BigInteger bytes = new BigInteger(remainingBytes);
            if (bytes.signum() < 0) {
                return "--";
            }
            // Binary units with integer division truncate the value, so 1610612736 bytes shows "1
            // GB".
            BigInteger KB = BigInteger.valueOf(1024);
            BigInteger MB = KB.multiply(KB);
            BigInteger GB = MB.multiply(KB);
            if (bytes.compareTo(GB) >= 0) {
                return bytes.divide(GB) + " GB";
            }
            if (bytes.compareTo(MB) >= 0) {
                return bytes.divide(MB) + " MB";
            }
            if (bytes.compareTo(KB) >= 0) {
                return bytes.divide(KB) + " KB";
            }
            return bytes + " B";
        } catch (NumberFormatException e) {
            return "--";
        }
    }

    /**
     * Prefers the server message and uses the fallback only when that message is null or empty.
     */
    public final void showFirstNonEmptyToast(String message, String fallback) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
            return;
        }
        showToast(fallback);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
