/*
 * Runs the invite screen. It loads the user's share code and feature flags, daily sign-in and
 * streak data, account info and invite records from the server. The user can sign in (with an SMS
 * code when the server asks for one), claim a streak reward, redeem another user's invite code,
 * and create, copy or share their own code. Most server calls go through requestApi, which posts
 * on a background executor and returns the outcome on the main thread through ResponseCallback;
 * invite records use UserApi instead. refreshAll starts four loads together and counts them down
 * in finishRefreshStep to choose between the normal and error page. The flags from the share-code
 * response decide which controls are enabled, and the cached signInfo is drawn again whenever they
 * change.
 */
package com.galsatro.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.api.ApiResponse;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.InviteShareCodeData;
import com.galsatro.app.data.InviteShareListData;
import com.galsatro.app.data.InviteShareRecord;
import com.galsatro.app.data.InviteSignInfoData;
import com.galsatro.app.data.SmsSent;
import com.galsatro.app.data.UserData;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.BackgroundExecutor;
import unnamed.DeviceIdentity;
import unnamed.InviteRewardText;
import unnamed.SessionPrefs;
import unnamed.SignedParamsBuilder;
import unnamed.StatusBarUtils;

/**
 * Views are looked up once in bindViews and kept in fields, so every later method relies on
 * onCreate having bound them first.
 */
public class ShareAppActivity extends AppCompatActivity {

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Built once from the share page path and opened in WebActivity when the usage-guide text is
     * tapped.
     */
    private static final String INVITE_RULE_URL = unnamed.ApiUrls.h5Url("page/share");

    /**
     * Server flags are compared against this value; any other value counts as off or false.
     */
    private static final int FEATURE_ENABLED = 1;

    public StatePage statePage;
    public SwipeRefreshLayout swipeRefresh;
    public View shareContentView;

    public TextView tabInviteCode;
    public TextView tabInviteRecord;
    public LinearLayout panelInviteCode;
    public LinearLayout panelInviteRecord;

    public TextView heroRemainTimeView;
    public TextView heroUserTierView;
    public TextView signMetaView;
    public TextView signDescView;
    public TextView consecutiveBadgeView;
    public FlexboxLayout signProgressLayout;

    public LinearLayout statsTopLayout;
    public View statsTopSpacer;
    public LinearLayout statsBottomLayout;
    public LinearLayout statTotalBox;
    public LinearLayout statStreakBox;
    public LinearLayout statRemainingBox;
    public LinearLayout statClaimedBox;
    public TextView statTotalText;
    public TextView statStreakText;
    public TextView statRemainText;
    public TextView statClaimedText;

    public LinearLayout signActionsLayout;
    public View actionSpacer;
    public Button signButton;
    public Button claimButton;

    public LinearLayout signVerifyLayout;
    public EditText signSmsCodeInput;
    public Button smsSendButton;
    public Button verifySignButton;
    public TextView signVerifyTip;
    public TextView signTip;

    public TextView exchangeSubText;
    public EditText inviteCodeInput;
    public Button exchangeButton;
    public TextView useGuideText;

    public TextView shareCodeText;
    public LinearLayout codeCreatedLayout;
    public LinearLayout codeNotCreatedLayout;
    public Button createCodeButton;
    public Button copyShareButton;
    public Button wechatShareButton;
    public TextView createDisabledTip;

    public LinearLayout shareRecordList;
    public TextView recordEmptyText;
    public Button refreshRecordsButton;

    /**
     * Runs the SMS countdown ticks on the main looper, so each tick can update the send button
     * directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The countdown runnable now scheduled, or null when none is. It is kept so it can be removed
     * before a new countdown starts and when the activity is destroyed.
     */
    public Runnable countdownTask;
    /**
     * Last sign data returned by sign_info, sign_do or sign_claim. It is null until loaded and
     * after sign_info is refused, and refreshInviteState and refreshSignState draw the screen
     * again from it.
     */
    public InviteSignInfoData signInfo;
    /**
     * The flags start as enabled so the first refresh requests everything; loadShareCode then
     * overwrites them from the server.
     */
    public int signFeatureState = FEATURE_ENABLED;
    public int activeCodeState = FEATURE_ENABLED;
    /**
     * Taken from the share-code response, with 1 used whenever the server sends zero or less.
     */
    public int exchangeDeviceLimit = 1;
    public int createCodeState = FEATURE_ENABLED;
    /**
     * Both strings are kept non-null through nullToEmpty; shareText is what the copy and share
     * actions send.
     */
    public String shareCode = "";
    public String shareText = "";
    /**
     * Username from user/info; sendSignSms will not send while this is empty.
     */
    public String phone = "";

    /**
     * True only when the server returned a non-empty code together with a positive creation time.
     */
    public boolean codeCreated = false;
    /**
     * Drives the redeem button's "already redeemed" state. It is set after a successful redeem and
     * is then overwritten from the streak flag by applySignInfo.
     */
    public boolean exchanged = false;
    /**
     * True while the invite-record request is in flight; further loadShareRecords calls return
     * early while it is set.
     */
    public boolean recordsLoading;
    /**
     * Marks that a refreshAll is waiting on the record load, so that load's onFinish settles one
     * refresh step, even when the refresh joined a load that was already running.
     */
    public boolean pendingRefresh;
    /**
     * Seconds left before another SMS may be sent; 0 means sending is allowed.
     */
    public int smsCountdown = 0;
    /**
     * refreshing is true from refreshAll until the last step reports back, pendingRefreshCount
     * holds the steps still outstanding, and refreshSucceeded records whether any step succeeded.
     */
    public boolean refreshing = false;
    public int pendingRefreshCount = 0;
    public boolean refreshSucceeded = false;

    /**
     * Blocks a second sign_info request from loadShareCode while one is running; onFinish clears
     * it.
     */
    public boolean signInfoLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_share_app);
        // Views must be bound before the listeners and the tab selection below use the fields.
        bindViews();
        bindClickListeners();
        // Restores the tab saved in onSaveInstanceState. A fresh start, or a bundle without the
        // key, shows the invite-code tab.
        selectTab(savedInstanceState == null || savedInstanceState.getBoolean("invite_code_tab", true));
        // The first load shows the full-page loading state rather than the pull spinner.
        refreshAll(true);
    }

    @Override
    public void onDestroy() {
        // Removes any pending countdown tick so nothing runs against the views after the activity
        // is gone.
        stopSmsCountdown();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key that onCreate reads back to pick the tab.
        outState.putBoolean("invite_code_tab", tabInviteCode.isSelected());
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        // The casts assume the layout's view types; a mismatch throws ClassCastException at
        // startup.
        statePage = (StatePage) findViewById(R.id.statePage);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        shareContentView = findViewById(R.id.layoutShareContent);

        tabInviteCode = (TextView) findViewById(R.id.tabInviteCode);
        tabInviteRecord = (TextView) findViewById(R.id.tabInviteRecord);
        panelInviteCode = (LinearLayout) findViewById(R.id.panelInviteCode);
        panelInviteRecord = (LinearLayout) findViewById(R.id.panelInviteRecord);

        heroRemainTimeView = (TextView) findViewById(R.id.tvHeroRemainTime);
        heroUserTierView = (TextView) findViewById(R.id.tvHeroUserTier);
        signMetaView = (TextView) findViewById(R.id.tvSignMeta);
        signDescView = (TextView) findViewById(R.id.tvSignDesc);
        consecutiveBadgeView = (TextView) findViewById(R.id.tvConsecutiveBadge);
        signProgressLayout = (FlexboxLayout) findViewById(R.id.layoutSignProgress);
        statsTopLayout = (LinearLayout) findViewById(R.id.layoutStatsTop);
        statsTopSpacer = findViewById(R.id.viewStatsTopSpacer);
        statsBottomLayout = (LinearLayout) findViewById(R.id.layoutStatsBottom);
        statTotalBox = (LinearLayout) findViewById(R.id.statTotalBox);
        statStreakBox = (LinearLayout) findViewById(R.id.statStreakBox);
        statRemainingBox = (LinearLayout) findViewById(R.id.statRemainingBox);
        statClaimedBox = (LinearLayout) findViewById(R.id.statClaimedBox);
        statTotalText = (TextView) findViewById(R.id.tvStatTotal);
        statStreakText = (TextView) findViewById(R.id.tvStatStreak);
        statRemainText = (TextView) findViewById(R.id.tvStatRemain);
        statClaimedText = (TextView) findViewById(R.id.tvStatClaimed);
        signActionsLayout = (LinearLayout) findViewById(R.id.layoutSignActions);
        actionSpacer = findViewById(R.id.viewActionSpacer);
        signButton = (Button) findViewById(R.id.btnSign);
        claimButton = (Button) findViewById(R.id.btnClaim);
        signVerifyLayout = (LinearLayout) findViewById(R.id.layoutSignVerify);
        signSmsCodeInput = (EditText) findViewById(R.id.etSignSmsCode);
        smsSendButton = (Button) findViewById(R.id.btnSmsSend);
        verifySignButton = (Button) findViewById(R.id.btnVerifySign);
        signVerifyTip = (TextView) findViewById(R.id.tvSignVerifyTip);
        signTip = (TextView) findViewById(R.id.tvSignTip);

        exchangeSubText = (TextView) findViewById(R.id.tvExchangeSub);
        inviteCodeInput = (EditText) findViewById(R.id.etInviteCode);
        exchangeButton = (Button) findViewById(R.id.btnExchange);
        useGuideText = (TextView) findViewById(R.id.tvUseGuide);

        shareCodeText = (TextView) findViewById(R.id.tvShareCode);
        codeCreatedLayout = (LinearLayout) findViewById(R.id.layoutCodeCreated);
        codeNotCreatedLayout = (LinearLayout) findViewById(R.id.layoutCodeNotCreated);
        createCodeButton = (Button) findViewById(R.id.btnCreateCode);
        copyShareButton = (Button) findViewById(R.id.btnCopyShare);
        wechatShareButton = (Button) findViewById(R.id.btnShareWechat);
        createDisabledTip = (TextView) findViewById(R.id.tvCreateDisabledTip);

        shareRecordList = (LinearLayout) findViewById(R.id.layoutShareRecordList);
        recordEmptyText = (TextView) findViewById(R.id.tvRecordEmpty);
        refreshRecordsButton = (Button) findViewById(R.id.btnRefreshRecords);
    }

    private void bindClickListeners() {
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(v -> finish());
        // Retry from the error page repeats the full-page refresh.
        statePage.setOnTrgAgainListener(() -> refreshAll(true));
        swipeRefresh.setColorSchemeResources(R.color.settings_page_primary);
        // On the record tab a pull reloads only the records. On the code tab it runs the whole
        // refresh with the spinner instead of the loading page.
        swipeRefresh.setOnRefreshListener(() -> {
            if (tabInviteRecord.isSelected()) {
                loadShareRecords(false);
                return;
            }
            refreshAll(false);
        });

        tabInviteCode.setOnClickListener(v -> selectTab(true));
        tabInviteRecord.setOnClickListener(v -> selectTab(false));
        refreshRecordsButton.setOnClickListener(v -> loadShareRecords(false));
        useGuideText.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", INVITE_RULE_URL);
            startActivity(intent);
        });

        createCodeButton.setOnClickListener(v -> createShareCode());
        copyShareButton.setOnClickListener(v -> copyShareText(false));
        wechatShareButton.setOnClickListener(v -> shareToWechat());
        // A plain sign passes null, so no sms_code parameter is added to the request.
        signButton.setOnClickListener(v -> doSign(null));
        smsSendButton.setOnClickListener(v -> sendSignSms());
        verifySignButton.setOnClickListener(v -> {
            // The code is trimmed, and blank input stops with a toast before any request is made.
            String smsCode = signSmsCodeInput.getText() == null ? "" : signSmsCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(smsCode)) {
                showToast("请输入验证码");
                return;
            }
            doSign(smsCode);
        });
        claimButton.setOnClickListener(v -> claimReward());
        exchangeButton.setOnClickListener(v -> exchangeInviteCode());
    }

    /**
     * A call made while a refresh is running is ignored, so a second pull or retry cannot reset
     * the counter halfway through.
     */
    public final void refreshAll(boolean showLoading) {
        if (refreshing) {
            return;
        }
        // true is used for the first load and for retry from the error page; false is used for a
        // pull-to-refresh.
        if (showLoading) {
            statePage.setPageState(StatePage.PageState.LOADING);
        } else {
            swipeRefresh.setRefreshing(true);
        }
        refreshing = true;
        // Must equal the number of loads below that are started with true, since each of them
        // reports back once through finishRefreshStep. It is set before the loads because
        // loadSignInfo may report back at once, before the later loads have started.
        pendingRefreshCount = 4;
        refreshSucceeded = false;
        loadShareCode(true);
        loadSignInfo(true);
        loadUserInfo(true);
        loadShareRecords(true);
    }

    /**
     * Counts one load down. When the last load arrives, the page becomes normal if at least one
     * load succeeded and shows the error state only when all failed. For example, if the share
     * code fails and the other three succeed, the count reaches 0 with refreshSucceeded true, so
     * the page is normal and the failure shows only as a toast. Calls made outside a refresh are
     * ignored.
     */
    public final void finishRefreshStep(boolean success) {
        if (!refreshing) {
            return;
        }
        if (success) {
            refreshSucceeded = true;
        }
        pendingRefreshCount--;
        if (pendingRefreshCount > 0) {
            return;
        }
        refreshing = false;
        swipeRefresh.setRefreshing(false);
        if (refreshSucceeded) {
            statePage.setPageState(StatePage.PageState.NORMAL);
            return;
        }
        statePage.setPageState(StatePage.PageState.ERROR);
    }

    /**
     * Fetches the share code, share text and every feature flag. Those flags gate the sign, redeem
     * and create controls elsewhere.
     */
    public final void loadShareCode(boolean fromRefresh) {
        requestApi("user/share_code", new SignedParamsBuilder(), InviteShareCodeData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                InviteShareCodeData data = (InviteShareCodeData) rawData;
                // An empty data object is used when the server sends no data, so the reads below
                // never touch null.
                if (data == null) {
                    data = new InviteShareCodeData();
                }

                shareCode = nullToEmpty(data.getCode());
                shareText = nullToEmpty(data.getText());
                // For example, a non-empty code with creation time 0 still shows the not-created
                // panel and the create button.
                codeCreated = !TextUtils.isEmpty(shareCode) && data.getCreatedTime() > 0;
                signFeatureState = data.getInviteSignEnable();
                activeCodeState = data.getInviteActiveCodeEnable();
                // Zero or a negative limit becomes 1.
                exchangeDeviceLimit = data.getInviteExchangeDeviceLimit() > 0 ? data.getInviteExchangeDeviceLimit() : 1;
                createCodeState = data.getInviteCreateCodeEnable();
                shareCodeText.setText(shareCode);
                codeCreatedLayout.setVisibility(codeCreated ? View.VISIBLE : View.GONE);
                codeNotCreatedLayout.setVisibility(codeCreated ? View.GONE : View.VISIBLE);
                // The flags may have changed, so the sign, redeem and create controls are drawn
                // again.
                refreshInviteState();
                // If signing is now enabled but there is no sign data and no request in flight,
                // sign info is fetched outside the refresh count. The in-flight check avoids a
                // duplicate during refreshAll, which has already started its own loadSignInfo.
                if (isFeatureEnabled(signFeatureState) && signInfo == null && !signInfoLoading) {
                    loadSignInfo(false);
                }

                if (fromRefresh) {
                    finishRefreshStep(true);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (fromRefresh) {
                    finishRefreshStep(false);
                }
                showToast(pickText(message, "加载失败"));
            }

            @Override
            public void onException(Exception e) {
                if (fromRefresh) {
                    finishRefreshStep(false);
                }
                showToast("网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Fetches account data for the phone number, remaining time and tier, then stores it and
     * publishes it under EVENT_USERINFO_CHANGE.
     */
    public final void loadUserInfo(boolean fromRefresh) {
        requestApi("user/info", new SignedParamsBuilder(), UserData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                UserData data = (UserData) rawData;
                // Null data leaves the views and phone unchanged but still counts as a successful
                // refresh step.
                if (data != null) {
                    phone = nullToEmpty(data.getUsername());
                    heroRemainTimeView.setText("剩余时间：" + formatRemainTime(data.getExpireTime()));
                    applyUserTier(data.getVip());
                    SessionPrefs.saveUserData(ShareAppActivity.this, data);
                    EventBus.postNow("EVENT_USERINFO_CHANGE", data);
                }
                if (fromRefresh) {
                    finishRefreshStep(true);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (fromRefresh) {
                    finishRefreshStep(false);
                }
                showToast(pickText(message, "获取用户信息失败"));
            }

            @Override
            public void onException(Exception e) {
                if (fromRefresh) {
                    finishRefreshStep(false);
                }
                showToast("网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
                // Runs after every outcome. If signing is enabled but no sign data exists and none
                // is loading, the sign buttons are enabled again, since applySignInfo has not run
                // to set them.
                if (!signInfoLoading && signInfo == null && isFeatureEnabled(signFeatureState)) {
                    signButton.setEnabled(true);
                    verifySignButton.setEnabled(true);
                }
            }
        });
    }

    public final void loadSignInfo(boolean fromRefresh) {
        // With signing disabled no request is sent. The disabled state is shown, and the step
        // still counts as a success, because a disabled feature is not a load error.
        if (!isFeatureEnabled(signFeatureState)) {
            showDisabledState("该功能暂未开放，请稍后再试。");
            if (fromRefresh) {
                finishRefreshStep(true);
            }
            return;
        }
        // Set before the request and cleared only in onFinish, after every outcome.
        signInfoLoading = true;
        // The device id is attached when one is available.
        requestApi("user/sign_info", withDeviceId(new SignedParamsBuilder()), InviteSignInfoData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                // Missing data is replaced by an empty object, which is cached and drawn like a
                // normal response.
                signInfo = rawData == null ? new InviteSignInfoData() : (InviteSignInfoData) rawData;
                applySignInfo(signInfo);
                if (fromRefresh) {
                    finishRefreshStep(true);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                signInfo = null;
                String tipText = pickText(message, "该功能暂未开放，请稍后再试。");
                showDisabledState(tipText);
                if (fromRefresh) {
                    finishRefreshStep(true);
                }
            }

            @Override
            public void onException(Exception e) {
                if (fromRefresh) {
                    finishRefreshStep(false);
                }
                if (!fromRefresh) {
                    refreshSignState();
                }
                showToast("网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
                signInfoLoading = false;
            }
        });
    }

    /**
     * Draws the whole sign section from one response: counters, description, progress cells,
     * button states and tips. Callers always pass a non-null object, since they replace null data
     * with an empty one.
     */
    public final void applySignInfo(InviteSignInfoData data) {
        boolean signEnabled = data.getConsecutiveEnabled() == FEATURE_ENABLED;
        // A positive streak-specific value wins; otherwise the general value is used. For example,
        // consecutiveRequiredDays 0 with requiredDays 7 gives 7. Reward and signed days below
        // follow the same rule.
        int requiredDays = data.getConsecutiveRequiredDays() > 0 ? data.getConsecutiveRequiredDays() : data.getRequiredDays();
        int rewardDays = data.getConsecutiveRewardDays() > 0 ? data.getConsecutiveRewardDays() : data.getRewardDays();
        int dailyRewardDays = data.getDailyRewardDays();
        int totalSignTimes = data.getTotalSignTimes();
        int signedDays = data.getConsecutiveDays() > 0 ? data.getConsecutiveDays() : data.getSignedDays();
        int remainDays = data.getRemainDays();
        int totalRewardDays = data.getTotalRewardDays();
        int signLimit = data.getSignLimit();
        int signSmsVerifyDay = data.getSignSmsVerifyDay();
        boolean needSmsVerify = data.getNeedSmsVerify() == FEATURE_ENABLED;
        boolean signAllowed = data.getSignAllowed() == FEATURE_ENABLED;
        boolean todaySigned = data.getTodaySigned() == FEATURE_ENABLED;
        boolean todayClaimed = data.getTodayClaimed() == FEATURE_ENABLED;
        boolean canClaim = data.getCanClaim() == FEATURE_ENABLED;

        // With the streak disabled, every streak number is zeroed, so the stats, meta text and
        // claim state show nothing from it.
        if (!signEnabled) {
            signedDays = 0;
            remainDays = 0;
            requiredDays = 0;
            canClaim = false;
            todayClaimed = false;
            rewardDays = 0;
            totalRewardDays = 0;
        } else if (remainDays <= 0 && requiredDays > signedDays) {
            remainDays = Math.max(requiredDays - signedDays, 0);
        }

        // The redeem state follows the streak flag: an enabled streak shows the redeem button as
        // already redeemed, and a disabled one lets refreshExchangeButton enable it again when
        // redeeming is on.
        exchanged = signEnabled;
        refreshExchangeButton();

        signMetaView.setVisibility(signEnabled ? View.VISIBLE : View.GONE);
        consecutiveBadgeView.setVisibility(signEnabled ? View.VISIBLE : View.GONE);
        signProgressLayout.setVisibility(signEnabled ? View.VISIBLE : View.GONE);

        signMetaView.setText(String.format(Locale.getDefault(), "连续签到 %d/%d 天", signedDays, requiredDays));
        // A limit of zero or less is shown as no limit.
        String limitText = signLimit > 0
                ? String.format(Locale.getDefault(), "共可签到 %d 次", signLimit)
                : "活动期间，暂无限制";
        String descriptionText = String.format(
                Locale.getDefault(),
                "每天签到可得 +%d 天，%s",
                dailyRewardDays,
                limitText
        );
        // The streak reward sentence is added only when the streak is enabled.
        if (signEnabled) {
            descriptionText += String.format(
                    Locale.getDefault(),
                    "，连续签到达标可领取 %d 天",
                    rewardDays
            );
        }
        signDescView.setText(descriptionText);
        statTotalText.setText(String.format(Locale.getDefault(), "%d 次", totalSignTimes));
        statStreakText.setText(String.format(Locale.getDefault(), "%d 天", signedDays));
        statRemainText.setText(String.format(Locale.getDefault(), "%d 天", remainDays));
        statClaimedText.setText(String.format(Locale.getDefault(), "%d 天", totalRewardDays));
        renderStatsLayout(signEnabled);
        renderSignProgress(requiredDays, signedDays, signEnabled);

        // For example, limit 10 with 10 total signs is reached. A limit of 0 is never reached.
        boolean signLimitReached = signLimit > 0 && totalSignTimes >= signLimit;
        // The first matching branch wins: not allowed, then SMS required, then a normal sign. On
        // the SMS path the plain button stays off and the verify panel carries the action.
        if (!signAllowed) {
            signButton.setEnabled(false);
            signButton.setText("暂不支持");
            claimButton.setEnabled(false);
            signVerifyLayout.setVisibility(View.GONE);
        } else if (needSmsVerify) {
            signButton.setEnabled(false);
            signButton.setText("需要短信验证");
            signVerifyLayout.setVisibility(View.VISIBLE);
            verifySignButton.setEnabled(true);
            claimButton.setEnabled(canClaim);
        } else {
            signVerifyLayout.setVisibility(View.GONE);
            // On a normal sign the button is enabled only when today is unsigned and the limit is
            // not reached.
            signButton.setEnabled(!todaySigned && !signLimitReached);
            if (signLimitReached) {
                signButton.setText("签到次数已用完");
            } else {
                signButton.setText(todaySigned ? "今日已签到" : "立即签到");
            }
            claimButton.setEnabled(canClaim);
        }

        // The claim label depends only on todayClaimed, whatever branch above set the button's
        // enabled state.
        if (todayClaimed) {
            claimButton.setText("今日已领取");
        } else {
            claimButton.setText("领取连续签到奖励");
        }

        // The checks run in order and the first true one sets the tip. Account and limit states
        // come before any streak wording.
        if (!signAllowed) {
            signTip.setText("当前账号暂不支持签到");
        } else if (needSmsVerify) {
            signTip.setText("本次签到需要短信验证");
        } else if (signLimitReached) {
            signTip.setText("已达到可签到次数上限");
        } else if (!signEnabled) {
            if (dailyRewardDays > 0) {
                signTip.setText(String.format(Locale.getDefault(), "每日签到可领取 %d 天奖励", dailyRewardDays));
            } else {
                signTip.setText("每日签到已开启");
            }
        } else if (requiredDays <= 0) {
            signTip.setText("连续签到奖励暂未开启");
        } else if (canClaim) {
            signTip.setText(String.format(Locale.getDefault(), "已达成条件，可领取 %d 天连续签到奖励", rewardDays));
        } else if (todayClaimed) {
            signTip.setText("今日已领取连续签到奖励");
        } else if (todaySigned) {
            signTip.setText(remainDays > 0 ? String.format(Locale.getDefault(), "再签到 %d 天即可领取连续签到奖励", remainDays) : "已满足领取条件");
        } else {
            signTip.setText("今天还未签到，完成签到即可领取奖励");
        }

        // A tip already shown in the danger colour, such as a wrong SMS code reported by doSign,
        // is kept across this redraw. Any other tip is cleared unless a verify-day notice replaces
        // it.
        if (needSmsVerify && signSmsVerifyDay > 0) {
            setSignVerifyTip(String.format(Locale.getDefault(), "第 %d 次签到需要短信验证", signSmsVerifyDay), false);
        } else if (signVerifyTip.getCurrentTextColor() != ContextCompat.getColor(this, R.color.settings_page_danger)) {
            setSignVerifyTip("", false);
        }
        // These run last because they depend on the flags decided above and on the current
        // countdown.
        renderClaimLayout(signEnabled);
        refreshSmsButton();
    }

    /**
     * With the streak on, the sign and claim buttons share one row by weight. With it off, the
     * claim button and spacer are hidden and the sign button fills the row. The cast requires the
     * sign button's parent to be a LinearLayout.
     */
    public final void renderClaimLayout(boolean signEnabled) {
        claimButton.setVisibility(signEnabled ? View.VISIBLE : View.GONE);
        actionSpacer.setVisibility(signEnabled ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams params = signButton.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) params;
        if (signEnabled) {
            layoutParams.width = 0;
            layoutParams.weight = 1f;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.weight = 0f;
        }
        signButton.setLayoutParams(layoutParams);
    }

    /**
     * Same weight switch for the stats: the total box shares its row with the streak box, or spans
     * the row alone when the streak is off.
     */
    public final void renderStatsLayout(boolean signEnabled) {
        statStreakBox.setVisibility(signEnabled ? View.VISIBLE : View.GONE);
        statsBottomLayout.setVisibility(signEnabled ? View.VISIBLE : View.GONE);
        statsTopSpacer.setVisibility(signEnabled ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams params = statTotalBox.getLayoutParams();
        LinearLayout.LayoutParams boxParams = (LinearLayout.LayoutParams) params;
        if (signEnabled) {
            boxParams.width = 0;
            boxParams.weight = 1f;
        } else {
            boxParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            boxParams.weight = 0f;
        }
        statTotalBox.setLayoutParams(boxParams);
    }

    public final void renderSignProgress(int requiredDays, int signedDays, boolean signEnabled) {
        // The cells are rebuilt on every call, so repeated redraws do not pile up old cells.
        signProgressLayout.removeAllViews();
        if (!signEnabled) {
            return;
        }
        // A required count of zero or less still draws one cell.
        int safeRequiredDays = requiredDays > 0 ? requiredDays : 1;
        for (int i = 1; i <= safeRequiredDays; i++) {
            TextView dotView = new TextView(this);
            // Each cell is 44dp wide, with 8dp right and bottom margins, converted through dpToPx.
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(dpToPx(44), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, dpToPx(8), dpToPx(8));
            dotView.setLayoutParams(params);
            dotView.setText(String.valueOf(i));
            dotView.setGravity(Gravity.CENTER);
            dotView.setTextSize(12);
            dotView.setMinHeight(dpToPx(40));
            dotView.setPadding(0, dpToPx(8), 0, dpToPx(8));
            // For example, required 7 and signed 3 fill cells 1 to 3 and leave cells 4 to 7 muted.
            boolean active = i <= signedDays;
            dotView.setBackgroundResource(active ? R.drawable.share_app_dot_active_bg : R.drawable.share_app_dot_bg);
            dotView.setTextColor(ContextCompat.getColor(this, active ? android.R.color.white : R.color.mobile_hotspot_muted));
            signProgressLayout.addView(dotView);
        }
    }

    /**
     * Sends the sign request. A null or empty smsCode signs without verification; a non-empty one
     * is sent as sms_code.
     */
    public final void doSign(String smsCode) {
        if (!isFeatureEnabled(signFeatureState)) {
            showPromptDialog("该功能暂未开放，请稍后再试。");
            return;
        }
        SignedParamsBuilder builder = withDeviceId(new SignedParamsBuilder());
        if (!TextUtils.isEmpty(smsCode)) {
            builder.addParam("sms_code", smsCode);
        }
        // Both buttons are disabled to stop a second submit. applySignInfo, refreshSignState or
        // loadUserInfo's onFinish enable them again.
        signButton.setEnabled(false);
        verifySignButton.setEnabled(false);
        requestApi("user/sign_do", builder, InviteSignInfoData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                // The returned state is drawn, user info is reloaded so the remaining time
                // reflects the reward, and the verify tip is cleared.
                signInfo = rawData == null ? new InviteSignInfoData() : (InviteSignInfoData) rawData;
                applySignInfo(signInfo);
                loadUserInfo(false);
                setSignVerifyTip("", false);
                showToast(pickText(message, "签到成功"));
            }

            @Override
            public void onFailure(int code, String message) {
                String tipMessage = pickText(message, "操作失败，请稍后再试");
                // The error goes into the verify tip only when a code was sent. Its danger colour
                // lets applySignInfo keep it after the reload below.
                if (!TextUtils.isEmpty(smsCode)) {
                    setSignVerifyTip(tipMessage, true);
                }
                showPromptDialog(tipMessage);
                // Reloading sign info restores the button states that were disabled above.
                loadSignInfo(false);
            }

            @Override
            public void onException(Exception e) {
                showPromptDialog("网络异常，请稍后重试");
                loadSignInfo(false);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Claims the streak reward. The claim button is disabled until the returned state or a
     * sign-info reload sets it again.
     */
    public final void claimReward() {
        if (!isFeatureEnabled(signFeatureState)) {
            showPromptDialog("该功能暂未开放，请稍后再试。");
            return;
        }
        claimButton.setEnabled(false);
        requestApi("user/sign_claim", withDeviceId(new SignedParamsBuilder()), InviteSignInfoData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                signInfo = rawData == null ? new InviteSignInfoData() : (InviteSignInfoData) rawData;
                applySignInfo(signInfo);
                loadUserInfo(false);
                showToast(pickText(message, "领取成功"));
            }

            @Override
            public void onFailure(int code, String message) {
                showPromptDialog(pickText(message, "操作失败，请稍后再试"));
                loadSignInfo(false);
            }

            @Override
            public void onException(Exception e) {
                showPromptDialog("网络异常，请稍后重试");
                loadSignInfo(false);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Does nothing while a countdown is running; it needs the phone number loaded by loadUserInfo.
     */
    public final void sendSignSms() {
        if (smsCountdown > 0) {
            return;
        }
        if (!isFeatureEnabled(signFeatureState)) {
            showPromptDialog("该功能暂未开放，请稍后再试。");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            showToast("未获取到手机号");
            return;
        }

        // The button stays disabled with a sending label until the outcome either starts the
        // countdown or re-enables it.
        smsSendButton.setEnabled(false);
        smsSendButton.setText("发送中");
        SignedParamsBuilder builder = new SignedParamsBuilder();
        builder.addParam("phone", phone);
        builder.addParam("channel", "sign_verify");
        requestApi("sms2/send", builder, SmsSent.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                SmsSent data = (SmsSent) rawData;
                // Uses the server's wait time, or 60 seconds when the data is missing or the time
                // is zero or less.
                int waitSeconds = data != null && data.getTime() > 0 ? data.getTime() : 60;
                setSignVerifyTip("", false);
                startSmsCountdown(waitSeconds);
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the countdown is reset so refreshSmsButton re-enables sending, and
                // the reason appears as a red tip and a toast.
                smsCountdown = 0;
                refreshSmsButton();
                String tipMessage = pickText(message, "验证码发送失败");
                setSignVerifyTip(tipMessage, true);
                showToast(tipMessage);
            }

            @Override
            public void onException(Exception e) {
                smsCountdown = 0;
                refreshSmsButton();
                setSignVerifyTip("网络异常，请稍后重试", true);
                showToast("网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Redeems the typed invite code for this device.
     */
    public final void exchangeInviteCode() {
        if (!isFeatureEnabled(activeCodeState)) {
            showPromptDialog("该功能暂未开放，请稍后再试。");
            return;
        }
        // A click that arrives while the button is disabled (already redeemed, or a request
        // running) does nothing.
        if (!exchangeButton.isEnabled()) {
            return;
        }
        String code = inviteCodeInput.getText() == null ? "" : inviteCodeInput.getText().toString().trim();
        // Here the device id is required and its absence stops the redeem; withDeviceId would only
        // leave it out.
        String deviceId = DeviceIdentity.getAndroidId();
        if (TextUtils.isEmpty(deviceId)) {
            showDialog("暂时无法兑换", "无法获取设备信息，请稍后重试。");
            return;
        }
        SignedParamsBuilder builder = new SignedParamsBuilder();
        builder.addParam("device_id", deviceId);
        builder.addParam("code", code);
        exchangeButton.setEnabled(false);
        exchangeButton.setText("正在兑换…");
        requestApi("user/active_code", builder, Object.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                // Marks the code as redeemed and reloads user and sign info. The sign reload then
                // sets exchanged again from the streak flag through applySignInfo.
                exchanged = true;
                refreshExchangeButton();
                loadUserInfo(false);
                loadSignInfo(false);
                showToast(pickText(message, "邀请码使用成功"));
            }

            @Override
            public void onFailure(int code, String message) {
                exchanged = false;
                refreshExchangeButton();
                loadSignInfo(false);
                String tipMessage = pickText(message, "操作失败，请稍后再试");
                // An exact match on the limit message picks a different dialog title from the
                // generic failure.
                if ("兑换次数已达上限，请稍后再试。".equals(tipMessage)) {
                    showDialog("暂时无法兑换", "兑换次数已达上限，请稍后再试。");
                    return;
                }
                showDialog("兑换失败", tipMessage);
            }

            // A network exception only re-enables the button; sign info is not reloaded.
            @Override
            public void onException(Exception e) {
                exchanged = false;
                refreshExchangeButton();
                showDialog("兑换失败", "网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Asks the server to create this user's share code.
     */
    public final void createShareCode() {
        if (!isFeatureEnabled(createCodeState)) {
            showPromptDialog("该功能暂未开放，请稍后再试。");
            return;
        }
        // onFinish calls refreshInviteState, which restores this button from createCodeState after
        // every outcome.
        createCodeButton.setEnabled(false);
        createCodeButton.setText("正在生成…");
        requestApi("user/create_code", withDeviceId(new SignedParamsBuilder()), InviteShareCodeData.class, new ResponseCallback() {
            @Override
            public void onSuccess(Object rawData, String message) {
                showToast(pickText(message, "创建邀请码成功"));
                // Reloads the code so the created panel and the share text appear.
                loadShareCode(false);
            }

            @Override
            public void onFailure(int code, String message) {
                showPromptDialog(pickText(message, "操作失败，请稍后再试"));
            }

            @Override
            public void onException(Exception e) {
                showPromptDialog("网络异常，请稍后重试");
            }

            @Override
            public void onFinish() {
                refreshInviteState();
            }
        });
    }

    public final void loadShareRecords(boolean fromRefresh) {
        // ORed in, so a refresh that joins a load already running is still settled when that load
        // finishes.
        pendingRefresh |= fromRefresh;
        // A load already in flight serves this call too.
        if (recordsLoading) {
            return;
        }
        recordsLoading = true;
        refreshRecordsButton.setEnabled(false);
        refreshRecordsButton.setText("刷新中…");
        showRecordsMessage("正在加载邀请记录…", false);
        // Uses UserApi rather than requestApi, so each callback checks for itself that the
        // activity is still alive.
        new UserApi().prepare().bindTo(this).execute(new ApiCallback() {
            // Set only after valid data has been drawn. onFinish reads it for the button label and
            // the refresh step.
            private boolean success;

            @Override
            public void onFinish() {
                if (!isActivityAlive()) {
                    return;
                }
                recordsLoading = false;
                refreshRecordsButton.setEnabled(true);
                refreshRecordsButton.setText(success ? "刷新" : "重试");
                if (pendingRefresh) {
                    pendingRefresh = false;
                    finishRefreshStep(success);
                }
                // The spinner is stopped here only when no full refresh is running; otherwise
                // finishRefreshStep stops it.
                if (!refreshing) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onException(Exception exception) {
                if (!isActivityAlive()) {
                    return;
                }
                showRecordsError("网络异常，邀请记录加载失败，请重试");
            }

            @Override
            public void onFailure(int code, String message) {
                if (!isActivityAlive()) {
                    return;
                }
                showRecordsError(pickText(message, "邀请记录加载失败，请重试"));
            }

            @Override
            public void onSuccess(Object rawData, String message) {
                if (!isActivityAlive()) {
                    return;
                }
                InviteShareListData data = (InviteShareListData) rawData;
                // Missing or invalid data is shown as an error, and rows drawn earlier are kept.
                if (data == null || !data.isValid()) {
                    showRecordsError("邀请记录数据异常，请重试");
                    return;
                }
                showShareRecords(data.getList());
                success = true;
            }
        });
    }

    /**
     * Callbacks use this to skip view work once the activity is finishing or destroyed.
     */
    public final boolean isActivityAlive() {
        if (isFinishing()) {
            return false;
        }
        return !isDestroyed();
    }

    /**
     * Tier 1 shows VIP in the danger colour; every other value shows the normal tier.
     */
    public final void applyUserTier(int tier) {
        if (tier == 1) {
            heroUserTierView.setText("  VIP");
            heroUserTierView.setTextColor(ContextCompat.getColor(this, R.color.settings_page_danger));
            return;
        }
        heroUserTierView.setText("  普通");
        heroUserTierView.setTextColor(ContextCompat.getColor(this, R.color.setting_item_title_color));
    }

    public final void showShareRecords(List<InviteShareRecord> list) {
        // The list is cleared before drawing, so each load replaces the rows rather than adding to
        // them. A null or empty list shows the empty-state message.
        shareRecordList.removeAllViews();
        if (list == null || list.isEmpty()) {
            showRecordsMessage("还没有邀请记录\n好友兑换你的邀请码后，可在这里查看进度", false);
            return;
        }

        // The message view is hidden only when rows are present; during a load it shows the
        // loading text.
        recordEmptyText.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (InviteShareRecord record : list) {
            View itemView = inflater.inflate(R.layout.item_invite_share_record, shareRecordList, false);
            TextView titleView = itemView.findViewById(R.id.tvLabel);
            TextView bonusView = itemView.findViewById(R.id.tvDays);
            TextView statusView = itemView.findViewById(R.id.tvDescription);
            TextView timeView = itemView.findViewById(R.id.tvTime);
            titleView.setText(InviteRewardText.getRecordTitle(record));
            statusView.setText(InviteRewardText.getRewardDescription(record));
            bonusView.setText(InviteRewardText.getRewardSummary(record));
            bonusView.setTextColor(ContextCompat.getColor(this,
                    InviteRewardText.isRewardGranted(record) ? R.color.mobile_hotspot_accent : R.color.mobile_hotspot_muted));
            // The label text from InviteRewardText comes first, followed by the formatted creation
            // time.
            timeView.setText(InviteRewardText.getTimeLabel(record) + formatDateTime(record.getCreateTime()));
            shareRecordList.addView(itemView);
        }
    }

    /**
     * Applies the current flags to the sign, redeem and create sections, drawing the sign section
     * from cached data when there is any.
     */
    public final void refreshInviteState() {
        if (!isFeatureEnabled(signFeatureState)) {
            showDisabledState("该功能暂未开放，请稍后再试。");
        } else if (signInfo != null) {
            applySignInfo(signInfo);
        }

        // With redeeming off, the input, hint and button are all disabled. With it on, the button
        // state comes from refreshExchangeButton.
        boolean exchangeEnabled = isFeatureEnabled(activeCodeState);
        if (!exchangeEnabled) {
            exchangeSubText.setText("该功能暂未开放，请稍后再试。");
            inviteCodeInput.setEnabled(false);
            inviteCodeInput.setHint("该功能暂未开放，请稍后再试。");
            exchangeButton.setEnabled(false);
            exchangeButton.setText("暂未开放");
            exchangeButton.setBackgroundResource(R.drawable.share_app_btn_disabled);
            exchangeButton.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_muted));
        } else {
            exchangeSubText.setText("输入邀请码，参与连续签到活动（仅限新用户）");
            inviteCodeInput.setEnabled(true);
            inviteCodeInput.setHint("请输入邀请码");
            refreshExchangeButton();
        }

        boolean createEnabled = isFeatureEnabled(createCodeState);
        createCodeButton.setEnabled(createEnabled);
        createCodeButton.setText(createEnabled ? "生成邀请码" : "暂未开放");
        createCodeButton.setBackgroundResource(createEnabled ? R.drawable.share_app_btn_primary : R.drawable.share_app_btn_disabled);
        createCodeButton.setTextColor(ContextCompat.getColorStateList(this, R.color.share_application_primary_text));
        // The create tip shows only when creation is disabled and the user has no code yet.
        createDisabledTip.setVisibility(createEnabled || codeCreated ? View.GONE : View.VISIBLE);
    }

    /**
     * The checks come in order: feature off, then already redeemed, then ready to redeem.
     */
    public final void refreshExchangeButton() {
        if (!isFeatureEnabled(activeCodeState)) {
            exchangeButton.setEnabled(false);
            exchangeButton.setText("暂未开放");
            exchangeButton.setBackgroundResource(R.drawable.share_app_btn_disabled);
            exchangeButton.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_muted));
            return;
        }
        if (exchanged) {
            exchangeButton.setEnabled(false);
            exchangeButton.setText("已兑换");
            exchangeButton.setBackgroundResource(R.drawable.share_app_btn_disabled);
            exchangeButton.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_muted));
            return;
        }
        exchangeButton.setEnabled(true);
        exchangeButton.setText("立即兑换");
        exchangeButton.setBackgroundResource(R.drawable.share_app_btn_primary);
        exchangeButton.setTextColor(ContextCompat.getColorStateList(this, R.color.share_application_primary_text));
    }

    /**
     * Restores the sign controls after a network exception outside a refresh. With cached data it
     * simply draws that data again.
     */
    public final void refreshSignState() {
        if (signInfo != null) {
            applySignInfo(signInfo);
            return;
        }
        if (!isFeatureEnabled(signFeatureState)) {
            return;
        }
        // A visible verify panel means SMS is required, so the plain sign button stays off.
        if (signVerifyLayout.getVisibility() == View.VISIBLE) {
            signButton.setEnabled(false);
            verifySignButton.setEnabled(true);
        } else {
            signButton.setEnabled(true);
            // Only the disabled labels are replaced, so a label such as already signed today
            // stays.
            if ("暂未开放".contentEquals(signButton.getText()) || "暂不支持".contentEquals(signButton.getText())) {
                signButton.setText("立即签到");
            }
            verifySignButton.setEnabled(true);
        }
        // Without data there is nothing to claim, so the claim button stays off.
        claimButton.setEnabled(false);
        refreshSmsButton();
    }

    /**
     * Three states: feature off, counting down, ready. For example, a countdown at 42 shows
     * "42秒后重发" and the button stays disabled.
     */
    public final void refreshSmsButton() {
        if (!isFeatureEnabled(signFeatureState)) {
            smsSendButton.setEnabled(false);
            smsSendButton.setText("获取验证码");
            return;
        }
        if (smsCountdown > 0) {
            smsSendButton.setEnabled(false);
            smsSendButton.setText(String.format(Locale.getDefault(), "%d秒后重发", smsCountdown));
            return;
        }
        smsSendButton.setEnabled(true);
        smsSendButton.setText("获取验证码");
    }

    public final void startSmsCountdown(int seconds) {
        // Runs for at least one second. For example, 3 shows 3, then after one second 2, then 1,
        // and after three seconds 0 with the button enabled again.
        smsCountdown = Math.max(seconds, 1);
        refreshSmsButton();
        // The previous ticker is removed before the new one is scheduled, so two countdowns never
        // run at once.
        stopSmsCountdown();
        countdownTask = new Runnable() {
            @Override
            public void run() {
                smsCountdown--;
                if (smsCountdown <= 0) {
                    smsCountdown = 0;
                    refreshSmsButton();
                    stopSmsCountdown();
                    return;
                }
                refreshSmsButton();
                mainHandler.postDelayed(this, 1000L);
            }
        };
        mainHandler.postDelayed(countdownTask, 1000L);
    }

    /**
     * Calling this when no task is scheduled does nothing.
     */
    public final void stopSmsCountdown() {
        if (countdownTask != null) {
            mainHandler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
    }

    /**
     * Puts the whole sign section into its off state: countdown stopped, every sign, claim, SMS
     * and verify control disabled, verify panel hidden. A blank message falls back to the default
     * text.
     */
    public final void showDisabledState(String message) {
        stopSmsCountdown();
        smsCountdown = 0;
        signButton.setEnabled(false);
        signButton.setText("暂未开放");
        claimButton.setEnabled(false);
        smsSendButton.setEnabled(false);
        smsSendButton.setText("获取验证码");
        verifySignButton.setEnabled(false);
        signVerifyLayout.setVisibility(View.GONE);
        setSignVerifyTip("", false);
        signTip.setText(pickText(message, "该功能暂未开放，请稍后再试。"));
    }

    /**
     * Tries the WeChat SDK first and falls back to copying the text with a hint toast when the
     * share cannot be sent.
     */
    public final void shareToWechat() {
        String content = shareText;
        if (TextUtils.isEmpty(content)) {
            showToast("暂无可分享内容");
            return;
        }
        if (shareTextToWechatApp(content)) {
            return;
        }
        copyShareText(true);
    }

    /**
     * Returns true only when the SDK accepts the request. It returns false when the app is not
     * installed, when sendReq reports false, or when any exception is thrown.
     */
    public final boolean shareTextToWechatApp(String text) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false);
            api.registerApp(WECHAT_APP_ID);
            if (!api.isWXAppInstalled()) {
                return false;
            }

            WXTextObject textObject = new WXTextObject();
            textObject.text = text;

            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = textObject;
            mediaMessage.description = text;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds is used as the transaction id for this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = mediaMessage;
            // The session scene sends the text to a chat.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            return api.sendReq(req);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * With guideToWeChat true, the toast tells the user to paste into WeChat; otherwise it only
     * confirms the copy. No clip is set if the clipboard service is unavailable.
     */
    public final void copyShareText(boolean guideToWeChat) {
        if (TextUtils.isEmpty(shareText)) {
            showToast("暂无可分享内容");
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("share_text", shareText));
        }
        if (guideToWeChat) {
            showToast("分享内容已复制，请打开微信分享。");
            return;
        }
        showToast("已复制");
    }

    /**
     * Toggles both tab states and both panels together. onSaveInstanceState reads the invite-code
     * tab's selected state.
     */
    public final void selectTab(boolean inviteCodeSelected) {
        tabInviteCode.setSelected(inviteCodeSelected);
        tabInviteRecord.setSelected(!inviteCodeSelected);
        panelInviteCode.setVisibility(inviteCodeSelected ? View.VISIBLE : View.GONE);
        panelInviteRecord.setVisibility(inviteCodeSelected ? View.GONE : View.VISIBLE);
    }

    /**
     * Rows from an earlier load stay visible, and the message adds a note saying they are from
     * last time.
     */
    public final void showRecordsError(String message) {
        if (shareRecordList.getChildCount() > 0) {
            showRecordsMessage(message + "\n以下为上次加载的记录", true);
            return;
        }
        showRecordsMessage(message, true);
    }

    /**
     * Used for the loading, empty and error text; the error flag switches the colour to danger.
     */
    public final void showRecordsMessage(String message, boolean error) {
        recordEmptyText.setText(message);
        recordEmptyText.setTextColor(ContextCompat.getColor(this,
                error ? R.color.settings_page_danger : R.color.mobile_hotspot_muted));
        recordEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the signed request on the background executor, then hands the result to the main
     * thread. Nothing is delivered once the activity is gone. Otherwise exactly one of onSuccess,
     * onFailure or onException runs, followed by onFinish. A null response and a thrown exception
     * both arrive as onException.
     */
    public final void requestApi(String url, SignedParamsBuilder builder, Class<?> dataClass, ResponseCallback callback) {
        BackgroundExecutor.get().execute(() -> {
            try {
                ApiResponse response = new APPV1Client.RequestBuilder()
                        .setUrl(url)
                        .post(builder, dataClass);
                runOnUiThread(() -> {
                    if (!isActivityAlive()) {
                        return;
                    }
                    if (response == null) {
                        callback.onException(new IllegalStateException("响应为空"));
                        callback.onFinish();
                        return;
                    }
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getData(), response.getMsg());
                    } else {
                        callback.onFailure(response.getCode(), response.getMsg());
                    }
                    callback.onFinish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isActivityAlive()) {
                        return;
                    }
                    callback.onException(e);
                    callback.onFinish();
                });
            }
        });
    }

    /**
     * The colour is also used as a marker: applySignInfo keeps a tip shown in the danger colour.
     */
    public final void setSignVerifyTip(String message, boolean error) {
        signVerifyTip.setText(message);
        signVerifyTip.setTextColor(ContextCompat.getColor(this,
                error ? R.color.settings_page_danger : R.color.mobile_hotspot_muted));
    }

    public final boolean isFeatureEnabled(int state) {
        return state == FEATURE_ENABLED;
    }

    /**
     * Formats the time left until an expiry given in epoch seconds. For example, 90061 seconds
     * left gives "1天1小时", 125 seconds gives "2分钟", and 30 seconds gives "1分钟" because minutes are
     * clamped to at least 1. Zero or less gives "-", and a past expiry gives "已过期".
     */
    public final String formatRemainTime(int expireTimeSeconds) {
        if (expireTimeSeconds <= 0) {
            return "-";
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // The int expiry is widened to long before subtraction.
        long diffSeconds = expireTimeSeconds - nowSeconds;
        if (diffSeconds <= 0) {
            return "已过期";
        }
        long days = diffSeconds / (24 * 3600);
        long hours = (diffSeconds % (24 * 3600)) / 3600;
        long minutes = (diffSeconds % 3600) / 60;
        if (days > 0) {
            return String.format(Locale.getDefault(), "%d天%d小时", days, hours);
        }
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d小时%d分钟", hours, minutes);
        }
        return String.format(Locale.getDefault(), "%d分钟", Math.max(minutes, 1));
    }

    /**
     * Adds device_id only when one is available and returns the same builder for chaining.
     */
    public final SignedParamsBuilder withDeviceId(SignedParamsBuilder builder) {
        String deviceId = DeviceIdentity.getAndroidId();
        if (!TextUtils.isEmpty(deviceId)) {
            builder.addParam("device_id", deviceId);
        }
        return builder;
    }

    public final String formatDateTime(long timestampSeconds) {
        // The upper bound is Long.MAX_VALUE divided by 1000, so the conversion to milliseconds
        // below cannot overflow. Zero or less gives "-".
        if (timestampSeconds <= 0 || timestampSeconds > 9223372036854775L) {
            return "-";
        }
        Date date = new Date(timestampSeconds * 1000L);
        // The date is formatted in the default locale and time zone, with a new formatter on each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Blank or whitespace-only text falls back, so "  " from the server shows the fallback
     * message.
     */
    private String pickText(String value, String fallback) {
        String text = nullToEmpty(value).trim();
        return text.isEmpty() ? fallback : text;
    }

    public final String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * For example, 44dp at density 2.75 gives 121 pixels.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final void showPromptDialog(String message) {
        showDialog("提示", message);
    }

    /**
     * Every dialog has a single close button that only dismisses it.
     */
    public final void showDialog(String title, String message) {
        new CustomDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * The contract requestApi keeps: all methods run on the main thread while the activity is
     * alive. One of the first three runs per request, and onFinish always follows it, so onFinish
     * is where shared cleanup goes.
     */
    public interface ResponseCallback {
        void onSuccess(Object data, String message);

        void onFailure(int code, String message);

        void onException(Exception exception);

        void onFinish();
    }
}
