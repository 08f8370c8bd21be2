/*
 * Drives the home screen of a VPN client. It shows the selected channel, connection state, speed,
 * traffic, latency and loss, the account expiry notice, the fixed-IP row and a summary of per-app
 * acceleration. Connection state arrives through the NetCoreService observers into connState. That
 * state gates a one-second Timer, which posts message 1 to callbackHandler so stats, duration and
 * speed are read on its looper, and a LatencyTracker poller that feeds onStatsUpdate. Channel
 * loading, app-list reading and VPN start resolution run on a single-thread executor and return to
 * the UI thread, where atomic sequence counters drop results from requests that a newer one has
 * replaced. Starting the VPN goes startVpn, then executor, then onVpnStartResult, then the
 * optional statement dialog and the system permission launcher, whose OK result calls startVpn
 * again.
 */
package com.galsatro.app.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.VpnStartHelper;
import com.galsatro.app.api.ChannelApi;
import com.galsatro.app.api.OrderApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.ChannelBottomSheetDialog;
import com.galsatro.app.components.ChannelGuideDialog;
import com.galsatro.app.components.ChannelIpv6BadgeSpan;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.LineEndedConnectionDialog;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StateBall;
import com.galsatro.app.data.AppInfo;
import com.galsatro.app.data.Channel;
import com.galsatro.app.data.OrderItem;
import com.galsatro.app.data.OrderListData;
import com.galsatro.app.data.Profile;
import com.galsatro.app.data.UserData;
import com.galsatro.app.hotspot.HotspotPreferences;
import com.galsatro.app.service.AppStateMonitor;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.LatencyProbeMonitor;
import com.galsatro.app.service.LatencyTracker;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import com.galsatro.app.service.exception.AlreadyStartedException;
import com.galsatro.app.ui.AppListActivity;
import com.galsatro.app.ui.MainActivity;
import com.galsatro.app.ui.SettingActivity;
import com.galsatro.app.ui.UsageRecordsActivity;
import com.galsatro.app.ui.WebActivity;
import com.galsatro.app.ui.register.LoginActivity;
import com.galsatro.app.util.AppAccelerationPolicy;
import com.galsatro.app.util.AppAccelerationPrefs;
import com.galsatro.app.util.ChannelGuideManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AccountState;
import unnamed.ApiCallback;
import unnamed.ApiUrls;
import unnamed.AppListStore;
import unnamed.BatteryOptimizationHelper;
import unnamed.ChannelDao;
import unnamed.ChannelStyleMapper;
import unnamed.ConnectionEvent;
import unnamed.ConnectionHaltEvent;
import unnamed.ExpireTimeUtils;
import unnamed.HotspotPrefs;
import unnamed.LocalNetworkPermission;
import unnamed.LineEndedConnection;
import unnamed.NetworkFeatureUtil;
import unnamed.NetworkUtils;
import unnamed.PingUtils;
import unnamed.RangeChecks;
import unnamed.SessionPrefs;
import unnamed.SpUtils;

public class HomeFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {
    /**
     * Start of the current session in epoch milliseconds, static so it is shared by every
     * instance. It is set to now on CONNECTED and overwritten by the service's own session start
     * in readServiceStats when that is positive. handleMessage treats a value of zero or below as
     * "now".
     */
    public static long connectedSince;
    /**
     * Set by pull-to-refresh. While it is true, hideRefreshSpinner leaves the spinner alone.
     * onDestroyView sets it back to false.
     */
    public boolean manualRefresh;
    /**
     * Registered in onCreate. Its result handler clears vpnPermissionPending and, on RESULT_OK,
     * restarts whichever flow pendingVpnMode recorded.
     */
    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    public ActivityResultLauncher<Intent> appListLauncher;
    public LinearLayout appFilterOffBox;
    public LinearLayout appIconListBox;
    public AppIconAdapter appIconAdapter;
    public CustomDialog lineEndedDialog;
    public ImageView openApp;
    public LinearLayout noticeLayout;
    public TextView downSpeedText;
    public TextView downUnitText;
    public TextView upSpeedText;
    public TextView upUnitText;
    public LinearLayout upDownLayout;
    /**
     * StatsReader object seen on the previous tick. updateTrafficSpeed compares it by identity, so
     * a new reader object counts as a new session and only sets a fresh baseline.
     */
    public NetCoreService.StatsReader lastStats;
    public LinearLayout appListBox;
    public ImageView arrowImage;
    public TextView expireText;
    public ImageView vipBadge;
    public LinearLayout fixedIpLayout;
    public TextView fixedIpDelayText;
    public TextView fixedIpStatusText;
    public TextView fixedIpAddressText;
    public RefreshableView refreshView;
    public ImageView fixedIpButton;
    public StateBall stateBall;
    public ImageView pingButton;
    public TextView delayText;
    /**
     * In-memory copy of the "fixedIpEnabled" preference. refreshFixedIpView reloads it and the
     * preference listener clears it.
     */
    public boolean fixedIpEnabled;
    public TextView lossText;
    /**
     * Copy of the stored "fixedIpAddress". runPingTest pings this address and does nothing while
     * it is null or empty.
     */
    public String fixedIpAddress;
    public TextView trafficText;
    public TextView hotspotHintText;
    public LinearLayout selectChannelLayout;
    public LinearLayout connectInfoLayout;
    public TextView selectedChannelText;
    // Plain channel name; the IPv6 badge is appended to it when shown.
    public String selectedChannelLabel;
    /**
     * Whether the stacked IPv6 layout is applied now. updateChannelIpv6Badge calls applyIpv6Layout
     * only when the wanted state differs from this.
     */
    public boolean ipv6Shown;
    public ImageView vipChannelIcon;
    public ImageView normalChannelIcon;
    public ImageView freeChannelIcon;
    /**
     * Created lazily by startStatsPoller and reused. stopStatsPoller stops it but keeps the
     * instance.
     */
    public LatencyTracker statsPoller;
    public ChannelBottomSheetDialog channelSheet;
    public ChannelGuideDialog guideDialog;
    /**
     * Non-null exactly while the one-second tick timer is scheduled. startStatsTimer returns early
     * when it is set, and cancelStatsTimer cancels it and nulls it.
     */
    public Timer pollTimer;
    public String currentIp;
    /**
     * Set when the user taps the selector before any channels are loaded. Once loading finishes it
     * is consumed either by showPendingChannelTip, which opens the sheet, or by the failure toast
     * in loadChannels.
     */
    public boolean pendingChannelLoad;
    public boolean receiverRegistered;
    /**
     * Cached service interface. It is taken on CONNECTED, cleared on UNCONNECTED and fetched again
     * on demand by readServiceStats and handleMessage.
     */
    public NetCoreService.OperationInterface serviceClient;
    public UserData userData;
    /**
     * Read from SessionPrefs in onCreateView. While true, every user-info event forces a channel
     * refresh, and onViewCreated passes it as the force flag.
     */
    public boolean forceChannelReload;
    public MainActivity.MainViewModel viewModel;
    /**
     * guideCheck and delayedGuideCheck are two distinct Runnable objects for the same method.
     * guideCheck is registered with ChannelGuideManager and removed by identity. delayedGuideCheck
     * is the one posted to and removed from callbackHandler, so cancelling retries does not touch
     * the listener registration.
     */
    public final Runnable guideCheck = this::showChannelGuide;
    public final Runnable delayedGuideCheck = this::showChannelGuide;
    /**
     * Bound to the looper of the thread that constructs the fragment, with this fragment as its
     * Callback. Timer ticks reach handleMessage as message 1, and guide retries, battery prompts
     * and the permission launch are posted here too.
     */
    public final Handler callbackHandler = new Handler(this);
    public ServiceState.State connState = ServiceState.State.UNCONNECTED;
    /**
     * Test bucket of the channel list: -1 unknown, otherwise 1 when the user's isTest is 1 and 0
     * for anything else. It is persisted as "channel_visibility_bucket".
     */
    public int channelBucket = -1;
    /**
     * The three byte baselines use -1 to mean "no sample yet". updateTrafficSpeed computes rates
     * only when lastUpBytes is 0 or more.
     */
    public long lastUpBytes = -1L;
    public long lastDownBytes = -1L;
    public long lastTotalBytes = -1L;
    /**
     * Makes the network auto-connect check run only on the first user-info event after the view is
     * built.
     */
    public boolean firstLoad = true;
    /**
     * Used only for the fixed-IP ping rounds, so runPingTest can clear it with
     * removeCallbacksAndMessages(null) without touching other handlers.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so channel loads, app-list reads and VPN start resolutions run one
     * at a time in submission order. onDestroy shuts it down, and startVpn then returns early.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Sequence numbers let stale background results be ignored.
    public final AtomicInteger appModeSeq = new AtomicInteger(0);
    /**
     * channelRequestSeq, vpnRequestSeq and refreshSeq follow the same pattern. Each new request
     * increments its counter and captures the value, and a result is applied only if the captured
     * value still equals the counter.
     */
    public final AtomicInteger channelRequestSeq = new AtomicInteger(0);
    public final AtomicInteger vpnRequestSeq = new AtomicInteger(0);
    public final AtomicInteger refreshSeq = new AtomicInteger(0);
    /**
     * True while an account/channel request is in flight. requestRefresh only starts a fetch when
     * it can flip this from false to true, and finishRefresh clears it.
     */
    public final AtomicBoolean fetchRunning = new AtomicBoolean(false);
    /**
     * Records that a refresh was asked for while one was running. finishRefresh consumes it to
     * start exactly one follow-up fetch.
     */
    public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    /**
     * A force request made with refreshData(true) is held here and consumed by the next fetch that
     * starts.
     */
    public final AtomicBoolean forceRefresh = new AtomicBoolean(false);
    // Most recent raw loss value, repeated in the loss-info dialog.
    public int lastLossValue = -1;
    /**
     * Limits the battery-optimization prompt to once per fragment instance.
     */
    public boolean batteryPromptShown = false;
    /**
     * True only when the last channel load returned a non-empty list. The sheet opens directly
     * only when this is set.
     */
    public final AtomicBoolean channelsLoaded = new AtomicBoolean(false);
    /**
     * True from the moment a system VPN permission request is scheduled until its result arrives
     * or launching fails, which blocks a second request.
     */
    public final AtomicBoolean vpnPermissionPending = new AtomicBoolean(false);
    /**
     * orderFetching and userFetching stop a second order or user lookup from starting while the
     * first one is still running. Each is cleared in onFinish.
     */
    public final AtomicBoolean orderFetching = new AtomicBoolean(false);
    public final AtomicBoolean userFetching = new AtomicBoolean(false);
    /**
     * Remembers which flow asked for VPN permission so the launcher result can resume it. It is
     * reset to MAIN_VPN after every use.
     */
    public VpnMode pendingVpnMode = VpnMode.MAIN_VPN;

    /**
     * Registered in onResume and unregistered in onPause. It only refreshes the hotspot hint
     * whenever the hotspot connect state broadcast arrives.
     */
    public final BroadcastReceiver hotspotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshHotspotHint();
        }
    };

    // When the server turns the fixed-IP feature off, clear the stored fixed IP.
    public final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (prefs, key) -> {
                if ("fixedIpFeature".equals(key) && !prefs.getBoolean("fixedIpFeature", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("fixedIpEnabled", false);
                    editor.remove("fixedIpAddress");
                    editor.apply();
                    // The in-memory copies are cleared too; refreshFixedIpView then reads the
                    // feature flag as off and hides the row.
                    fixedIpEnabled = false;
                    fixedIpAddress = "";
                    refreshFixedIpView();
                }
            };

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once after the first user-info event. Hotspot auto-connect takes precedence. Otherwise
     * the main VPN starts only with a network, an unconnected service and auto-connect enabled in
     * NetCoreService.
     */
    public Runnable networkCheckTask = () -> {
        if (!isAdded()) return;
        Context context = getContext();
        if (context == null) return;

        boolean hasNetwork = NetworkUtils.isNetworkConnected(context);

        if (NetworkFeatureUtil.shouldAutoConnectHotspot(context)) {
            startHotspotConnect();
            return;
        }
        if (hasNetwork && connState == ServiceState.State.UNCONNECTED
                && NetCoreService.isAutoConnectEnabled(context)) {
            startVpn();
        }
    };
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once, 10 s after CONNECTED, by scheduleRefreshTick. It refreshes only if the fragment
     * is still attached and still connected.
     */
    public final Runnable refreshTask = () -> {
        if (isAdded() && connState == ServiceState.State.CONNECTED) {
            requestRefresh();
        }
    };
    /**
     * One shared animator for the state ball's progress. animateProgress retargets it instead of
     * creating a new one.
     */
    public ValueAnimator progressAnimator = ValueAnimator.ofInt(0, 100);

    /**
     * Animates the ball from its current progress to target over 300 ms. A running animation is
     * paused, retargeted from the current progress and resumed instead of restarted. For example,
     * at 40 an ADD_ROUTES event animates 40 to 60.
     */
    private void animateProgress(int target) {
        if (progressAnimator.isRunning()) {
            progressAnimator.pause();
        }
        progressAnimator.setIntValues(stateBall.getProgress(), target);
        progressAnimator.setDuration(300L);
        progressAnimator.addUpdateListener(animation -> stateBall.setProgress((Integer) animation.getAnimatedValue()));
        if (progressAnimator.isPaused()) {
            progressAnimator.resume();
            return;
        }
        progressAnimator.start();
    }

    /**
     * Returns true only when there is no active network at all. Any active network counts as
     * connected, whether or not it can reach the internet.
     */
    public final boolean isNetworkDisconnected() {
        ConnectivityManager cm = (ConnectivityManager) requireActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() == null;
    }

    public final void refreshData_default() {
        refreshData(false);
    }

    /**
     * Null or blank input becomes "general4" and anything else is trimmed, so keys built from the
     * type never differ by whitespace alone.
     */
    public final String normalizeChannelType(String channelType) {
        if (channelType == null) {
            return "general4";
        }
        String trimmed = channelType.trim();
        if (trimmed.isEmpty()) {
            return "general4";
        }
        return trimmed;
    }

    /**
     * A true force flag is stored for the next fetch rather than passed directly, so a fetch that
     * is only queued still sees it. The pending 10 s tick is cancelled because a refresh is being
     * requested now.
     */
    public final void refreshData(boolean force) {
        if (force) {
            forceRefresh.set(true);
        }
        cancelRefreshTick();
        requestRefresh();
    }

    /**
     * Publishes the per-second speed strings at once under the "EVENT_UP_DOWN" key.
     */
    public final void postUpDown(UpDownInfo up) {
        EventBus.postNow("EVENT_UP_DOWN", up);
    }

    /**
     * Shows the channel guide anchored on the channel selector. It gives up silently when the
     * fragment is not visible. It dismisses any guide when ChannelGuideManager says none is due.
     * It otherwise retries every 500 ms until the selector is laid out, the window has focus and
     * neither the sheet nor the line-ended dialog is showing. The guide key is captured when the
     * dialog is shown, so the dismiss callback resets that key even if the manager's key changes
     * later.
     */
    public final void showChannelGuide() {
        if (!isAdded() || getView() == null || !isResumed() || isHidden()) return;
        ChannelGuideManager guideManager = ChannelGuideManager.getInstance(requireContext());
        if (!guideManager.shouldShowGuide()) {
            cancelGuide();
            return;
        }
        if (guideDialog != null && guideDialog.isShowing()) return;
        if (requireActivity().isFinishing()
                || selectChannelLayout == null
                || !selectChannelLayout.isShown()
                || selectChannelLayout.getWidth() == 0
                || !requireActivity().hasWindowFocus()
                || (channelSheet != null && channelSheet.isShowing())
                || (lineEndedDialog != null && lineEndedDialog.isShowing())) {
            // The anchor or window is not ready yet; try again shortly.
            callbackHandler.removeCallbacks(delayedGuideCheck);
            callbackHandler.postDelayed(delayedGuideCheck, 500L);
            return;
        }

        String guideKey = guideManager.key();
        guideDialog = new ChannelGuideDialog(requireActivity(),
                selectChannelLayout, () -> guideManager.reset(guideKey));
        guideDialog.show();
    }

    /**
     * Starts the account/channel request for refresh number seq. With no context it calls
     * finishRefresh so fetchRunning is cleared and any queued refresh can still run. The
     * application context and seq are handed to ChannelCallback, and the request is bound to this
     * fragment.
     */
    public final void requestAccountInfo(int seq, boolean forceRefreshChannel) {
        Context context = getContext();
        if (context == null) {
            finishRefresh();
            return;
        }
        Context applicationContext = context.getApplicationContext();
        new ChannelApi().buildChannelRequest(applicationContext, forceRefreshChannel)
                .bindTo(this)
                .execute(new ChannelCallback(this, seq, applicationContext, forceRefreshChannel));
    }

    /**
     * Adds an IPv6 badge after the channel name while the service is CONNECTED and its server IP
     * contains ':'. When it is not connected, client and ip stay null and the plain label is
     * restored. The text is rebuilt only when the span count or text differs from the expected
     * one, so the one-second tick does not reset an unchanged label. Example: label "HK 1" with
     * server IP "2001:db8::1" gives "HK 1 " followed by the badge span.
     */
    public final void updateChannelIpv6Badge() {
        if (selectedChannelText == null) return;
        NetCoreService.OperationInterface client = NetCoreService.getCurrentState() == ServiceState.State.CONNECTED
                ? NetCoreService.getOperationInterface()
                : null;
        if (client != null) {
            serviceClient = client;
        }
        String ip;
        try {
            NetCoreService.ConnectionSnapshot info = client == null ? null : client.getConnectionInfo();
            ip = info != null ? info.getServerIp() : null;
        } catch (RuntimeException | LinkageError ignored) {
            ip = null;
        }
        boolean needIpv6Badge = selectedChannelLabel != null
                && !selectedChannelLabel.isEmpty()
                && ip != null
                && ip.indexOf(':') >= 0;
        if (ipv6Shown != needIpv6Badge) {
            applyIpv6Layout(needIpv6Badge);
            ipv6Shown = needIpv6Badge;
        }
        CharSequence currentText = selectedChannelText.getText();
        ChannelIpv6BadgeSpan[] spans = currentText instanceof Spanned
                ? ((Spanned) currentText).getSpans(0, currentText.length(), ChannelIpv6BadgeSpan.class)
                : new ChannelIpv6BadgeSpan[0];
        String badgeText = getString(R.string.home_channel_ipv6);
        // With a null label the expected text is null, so neither branch below runs and text such
        // as the load-failed message stays.
        String expectedText = selectedChannelLabel == null
                ? null
                : selectedChannelLabel + (needIpv6Badge ? " " + badgeText : "");
        // Rebuilds the text when there is not exactly one badge span or the text differs.
        if (needIpv6Badge && (spans.length != 1 || !expectedText.contentEquals(currentText))) {
            SpannableStringBuilder span = new SpannableStringBuilder(selectedChannelLabel).append(' ');
            int start = span.length();
            span.append(badgeText);
            span.setSpan(new ChannelIpv6BadgeSpan(requireContext(), badgeText),
                    start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectedChannelText.setText(span);
        } else if (!needIpv6Badge && expectedText != null && (spans.length > 0 || !expectedText.contentEquals(currentText))) {
            selectedChannelText.setText(expectedText);
        }
    }

    /**
     * Pushes the stored username and token to AccountState, using empty strings when either is
     * missing.
     */
    public final void syncUserCredentials() {
        Context context = getContext();
        if (context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AccountState.syncCredentials(context, sp.getString("username", ""), sp.getString("token", ""));
    }

    /**
     * Switches the channel row between the normal layout and the layout used when the IPv6 badge
     * is shown. Stacked: vertical padding qb_px_6, wrap-content height centred vertically, badge
     * margins 10/6 and arrow start margin 6. Normal: no padding, match-parent height, unspecified
     * gravity, badge margins 20/10 and arrow start margin 0. The arrow is always 20 square, with
     * an end margin equal to the badge start margin.
     */
    public final void applyIpv6Layout(boolean stacked) {
        int verticalPadding = stacked ? getResources().getDimensionPixelSize(R.dimen.qb_px_6) : 0;
        selectedChannelText.setPaddingRelative(
                selectedChannelText.getPaddingStart(),
                verticalPadding,
                selectedChannelText.getPaddingEnd(),
                verticalPadding);
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) selectedChannelText.getLayoutParams();
        textParams.height = stacked ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
        textParams.gravity = stacked
                ? Gravity.CENTER_VERTICAL
                : android.widget.FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
        selectedChannelText.setLayoutParams(textParams);

        int badgeStart = getResources().getDimensionPixelSize(stacked ? R.dimen.qb_px_10 : R.dimen.qb_px_20);
        int badgeEnd = getResources().getDimensionPixelSize(stacked ? R.dimen.qb_px_6 : R.dimen.qb_px_10);
        for (ImageView badge : new ImageView[]{vipChannelIcon, normalChannelIcon, freeChannelIcon}) {
            ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) badge.getLayoutParams();
            params.setMarginStart(badgeStart);
            params.setMarginEnd(badgeEnd);
            badge.setLayoutParams(params);
        }
        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrowImage.getLayoutParams();
        int arrowSize = getResources().getDimensionPixelSize(R.dimen.qb_px_20);
        arrowParams.height = arrowSize;
        arrowParams.width = arrowSize;
        arrowParams.setMarginStart(stacked ? getResources().getDimensionPixelSize(R.dimen.qb_px_6) : 0);
        arrowParams.setMarginEnd(badgeStart);
        arrowImage.setLayoutParams(arrowParams);
    }

    /**
     * Lets a non-paying account keep a free channel only if it has an active order. The paid-order
     * flag is stored whenever a list arrives, even after detaching. With an active order the
     * channel is saved. Otherwise, and on any network or server failure, a dialog is shown and the
     * sheet reverts to the saved selection. orderFetching drops overlapping calls until onFinish.
     */
    public final void checkOrdersThenConnect(int channelUid, int profileUid) {
        if (!isAdded() || !orderFetching.compareAndSet(false, true)) return;
        new OrderApi().listOrders()
                .bindTo(this)
                .execute(new ApiCallback<OrderListData>() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        orderFetching.set(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        if (!isAdded()) return;
                        showFreeModeNetworkError();
                        restoreChannelSelection();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        super.onFailure(errorCode, message);
                        if (!isAdded()) return;
                        showFreeModeNetworkError();
                        restoreChannelSelection();
                    }

                    @Override
                    public void onSuccess(OrderListData data) {
                        super.onSuccess(data);
                        Context context = getContext();
                        boolean active = hasActiveOrder(data);
                        if (context != null) AccountState.setHasPaidOrder(context, active);
                        if (!isAdded()) return;
                        if (active) {
                            saveChannelSelection(channelUid, profileUid);
                            return;
                        }
                        showFreeModeNotSupported();
                        restoreChannelSelection();
                    }
                });
    }

    /**
     * Stores the channel as APPV1Client.selectedChannel, even when it is null, and styles the
     * selector row from it. A null channel only refreshes the badge and leaves the old text and
     * icons as they are. Otherwise exactly one icon is shown: vip == 1 gives the VIP icon. A
     * non-VIP name containing the free marker that isFreeChannel also checks gives the free icon.
     * Anything else gives the normal icon. The arrow image and text colour follow the same three
     * cases.
     */
    public final void applyChannelSelection(Channel channel) {
        APPV1Client.selectedChannel = channel;
        if (channel == null) {
            updateChannelIpv6Badge();
            return;
        }
        cacheSelectedChannel(channel);
        selectedChannelLabel = channel.getDisplayName();
        int uiMode = getResources().getConfiguration().uiMode;
        boolean freeName = channel.getVip() == 0 && channel.getName().contains("免费");
        arrowImage.setImageResource(channel.getVip() == 1 ? R.mipmap.select_channel_new
                : freeName ? R.mipmap.select_channel_free : R.mipmap.select_channel_normal);
        selectChannelLayout.setBackgroundResource(ChannelStyleMapper.toBackgroundRes(channel.getStyle()));
        vipChannelIcon.setVisibility(channel.getVip() == 1 ? View.VISIBLE : View.GONE);
        if (channel.getVip() != 1) {
            if (channel.getName().contains("免费")) {
                freeChannelIcon.setVisibility(View.VISIBLE);
                normalChannelIcon.setVisibility(View.GONE);
                vipChannelIcon.setVisibility(View.GONE);
            } else {
                freeChannelIcon.setVisibility(View.GONE);
                vipChannelIcon.setVisibility(View.GONE);
                normalChannelIcon.setVisibility(View.VISIBLE);
            }
        } else {
            normalChannelIcon.setVisibility(View.GONE);
            freeChannelIcon.setVisibility(View.GONE);
            vipChannelIcon.setVisibility(View.VISIBLE);
        }
        selectedChannelText.setTextColor(getResources().getColor(
                channel.getVip() == 1 ? R.color.channel_normal_color
                        : channel.getName().contains("免费") ? R.color.channel_free_color
                        : R.color.goodTextColor_selected_free));
        updateChannelIpv6Badge();
    }

    /**
     * Loads the user before deciding about a free channel when the account type is still unknown.
     * handleFallback is shared by the success and error paths, and the done flag makes it act at
     * most once: type 1 saves the selection, anything else goes on to checkOrdersThenConnect. With
     * no context the fallback does nothing.
     */
    public final void fetchUserThenConnect(int channelUid, int profileUid) {
        if (!isAdded() || !userFetching.compareAndSet(false, true)) return;
        AtomicBoolean done = new AtomicBoolean(false);
        UserApi.requireLoginFragment(this, new ApiCallback<UserData>() {
            @Override
            public void onFinish() {
                super.onFinish();
                userFetching.set(false);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                handleFallback();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                handleFallback();
            }

            public final void handleFallback() {
                if (done.compareAndSet(false, true)) {
                    Context context = HomeFragment.this.getContext();
                    if (context != null) {
                        int st = AccountState.getAccountType(context);
                        if (st == 1) {
                            saveChannelSelection(channelUid, profileUid);
                            return;
                        }
                        checkOrdersThenConnect(channelUid, profileUid);
                    }
                }
            }

            @Override
            public void onSuccess(UserData result) {
                super.onSuccess(result);
                userData = result;
                // The register type from the fresh user record is stored before the account type
                // is read back below.
                saveRegisterType(result);
                Context context = HomeFragment.this.getContext();
                if (context == null) return;
                if (AccountState.getAccountType(context) == 1) {
                    saveChannelSelection(channelUid, profileUid);
                    return;
                }
                handleFallback();
            }
        });
    }

    /**
     * Uses the stored user data when none is in memory and returns if there is still none. The
     * notice shows only when ExpireTimeUtils says expiry is near or past. A deleted account
     * (isDelete 1) is checked before the lock time, so it gets the expiry text even if it is also
     * locked. A positive lockTime shows the lock message.
     */
    public final void updateExpireText() {
        if (userData == null) {
            userData = SessionPrefs.getUserData(getContext());
        }
        if (userData == null) return;
        if (ExpireTimeUtils.shouldShowExpireNotice(userData.getExpireTime())) {
            noticeLayout.setVisibility(View.VISIBLE);
            if (userData.getIsDelete() == 1) {
                expireText.setText(getString(R.string.expired_time, ExpireTimeUtils.formatDate(userData.getExpireTime())));
                return;
            }
            if (userData.getLockTime() > 0) {
                expireText.setText(R.string.home_account_lock);
                return;
            }
            expireText.setText(getString(R.string.expired_time, ExpireTimeUtils.formatDate(userData.getExpireTime())));
            return;
        }
        noticeLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless CONNECTED and a service interface is available. A positive session start
     * from the service replaces connectedSince, so the duration counts from the service's start
     * rather than from when this fragment saw CONNECTED. currentIp takes the IPv4 gateway, or null
     * on failure. Each part catches its own errors so one failing call does not skip the other.
     */
    public final void readServiceStats() {
        if (connState != ServiceState.State.CONNECTED) {
            return;
        }
        if (serviceClient == null) {
            serviceClient = NetCoreService.getOperationInterface();
        }
        NetCoreService.OperationInterface client = serviceClient;
        if (client == null) {
            return;
        }
        try {
            NetCoreService.StatsReader stats = client.getTrafficStats();
            if (stats != null && stats.getSessionStart() > 0L) {
                connectedSince = stats.getSessionStart();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            NetCoreService.ConnectionSnapshot connectionInfo = serviceClient.getConnectionInfo();
            currentIp = connectionInfo == null ? null : connectionInfo.getGateway4();
        } catch (RuntimeException | LinkageError ignored) {
            currentIp = null;
        }
    }

    /**
     * The row is hidden for VIP channels and whenever the "fixedIpFeature" preference is off.
     * Otherwise the enabled flag and address are reloaded from preferences. The shown IP prefers
     * the live server IP while connected and falls back to the stored address only when fixing is
     * enabled, else it stays empty. When disabled, the ping button becomes INVISIBLE, keeping its
     * space, while the delay text is removed with GONE.
     */
    public final void refreshFixedIpView() {
        if (fixedIpLayout == null) return;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());

        // VIP channels hide the fixed-IP entry.
        Channel selectedChannel = APPV1Client.selectedChannel;
        if (selectedChannel != null && selectedChannel.getVip() == 1) {
            fixedIpLayout.setVisibility(View.GONE);
            return;
        }

        if (!prefs.getBoolean("fixedIpFeature", false)) {
            fixedIpLayout.setVisibility(View.GONE);
            return;
        }

        fixedIpLayout.setVisibility(View.VISIBLE);

        fixedIpEnabled = prefs.getBoolean("fixedIpEnabled", false);
        fixedIpAddress = prefs.getString("fixedIpAddress", "");

        String displayIp = "";
        if (connState == ServiceState.State.CONNECTED && serviceClient != null) {
            try {
                NetCoreService.ConnectionSnapshot info = serviceClient.getConnectionInfo();
                if (info != null && info.getServerIp() != null
                        && info.getServerIp().length() > 0) {
                    displayIp = info.getServerIp();
                }
            } catch (Throwable ignore) {
            }
        }
        if (displayIp.isEmpty() && fixedIpEnabled) {
            displayIp = fixedIpAddress != null ? fixedIpAddress : "";
        }
        fixedIpAddressText.setText(displayIp);

        if (fixedIpStatusText != null) {
            if (fixedIpEnabled) {
                fixedIpStatusText.setText(getString(R.string.fixed_ip_status_fixed));
            } else {
                fixedIpStatusText.setText(getString(R.string.fixed_ip_status_unfixed));
            }
        }

        if (fixedIpEnabled) {
            fixedIpButton.setImageResource(R.drawable.ic_fixed_ip_on);
            pingButton.setVisibility(View.VISIBLE);
        } else {
            fixedIpButton.setImageResource(R.drawable.ic_fixed_ip_off);
            pingButton.setVisibility(View.INVISIBLE);
            fixedIpDelayText.setVisibility(View.GONE);
        }
    }

    /**
     * Called once per timer tick, so the byte difference since the previous call is the per-second
     * rate. It counts as the same session only when the reader object is identical, a baseline
     * exists and neither counter went down; otherwise the display resets. The baselines are stored
     * in both cases. Example: down 10,000 then 12,048 bytes with up unchanged gives downDiff 2048
     * and upDiff 0, and trafficText shows the 2048 bytes moved during this tick.
     */
    public final void updateTrafficSpeed() {
        NetCoreService.StatsReader traffic;
        long nowDown;
        long nowUp;
        try {
            NetCoreService.OperationInterface client = serviceClient;
            traffic = client == null ? null : client.getTrafficStats();
            if (traffic == null) {
                resetTrafficDisplay();
                return;
            }
            nowDown = traffic.getBytesIn();
            nowUp = traffic.getBytesOut();
        } catch (RuntimeException | LinkageError ignored) {
            resetTrafficDisplay();
            return;
        }
        long nowTotal = nowDown + nowUp;

        boolean sameSession = lastStats == traffic
                && lastUpBytes >= 0
                && nowDown >= lastDownBytes && nowUp >= lastUpBytes;

        if (sameSession) {
            long downDiff = nowDown - lastDownBytes;
            long upDiff = nowUp - lastUpBytes;

            trafficText.setText(NetworkUtils.formatSize(Math.max(0L, nowTotal - lastTotalBytes)));

            showSpeed(downSpeedText, downUnitText, downDiff);
            showSpeed(upSpeedText, upUnitText, upDiff);
            UpDownInfo info = new UpDownInfo();
            info.setDownDes(NetworkUtils.formatSizeShort(downDiff));
            info.setUpDes(NetworkUtils.formatSizeShort(upDiff));
            postUpDown(info);
        } else {
            resetTrafficDisplay();
        }
        lastStats = traffic;
        lastTotalBytes = nowTotal;
        lastDownBytes = nowDown;
        lastUpBytes = nowUp;
    }

    /**
     * The hint is visible only while the hotspot connect service reports CONNECTED; connecting or
     * paused hide it.
     */
    public final void refreshHotspotHint() {
        if (hotspotHintText == null || !isAdded()) return;
        Context context = getContext();
        if (context == null) return;
        HotspotConnectVpnService.ConnectionStatus status =
                HotspotConnectVpnService.getStatus(context);
        hotspotHintText.setVisibility(
                status.state == HotspotConnectVpnService.ConnectionState.CONNECTED
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Maps connection events from NetCoreService to UI for this view's lifecycle. An event equal
     * to the one held in the ViewModel is skipped, so a repeated last event does not reopen its
     * dialog. Progress stages are RECONNECTING 20, RESOLVE 30, WAIT_PROXY 40, WAIT 50, ADD_ROUTES
     * 60, CONNECTING 70, GET_CONFIG 80 and ASSIGN_IP 90. Unknown statuses show a dialog only when
     * the event is a failure.
     */
    public final void observeErrorCodes() {
        NetCoreService.observeEvents(getViewLifecycleOwner(), event -> {
            if (event.equals(viewModel.getLastEvent())) {
                return;
            }
            event.toString();
            switch (event.getStatus()) {
                case "RECONNECTING":
                    animateProgress(20);
                    break;
                case "CONNECTION_TIMEOUT":
                    // The previous event still holds the stage before the timeout, because
                    // setLastEvent runs only after this switch.
                    showConnectionTimeout(event, viewModel.getLastEvent());
                    break;
                case "CERT_VERIFY_FAIL":
                    showErrorDialog(R.string.cert_verify_failed_title, R.string.home_cert_verify_failed);
                    break;
                case "SERVICE_ONLY_ENABLE_WIFI":
                    new CustomDialog.Builder(requireActivity())
                            .setMessage(R.string.home_servce_only_enable_wifi)
                            .setTitle(R.string.home_servce_only_enable_wifi_title)
                            .setPositiveButton(R.string.home_open_more_settings, (dialog, which) -> {
                                dialog.dismiss();
                                startActivity(new Intent(requireActivity(), SettingActivity.class));
                            })
                            .setNegativeButton(getString(R.string.btn_i_know), (dialog, which) -> dialog.dismiss())
                            .create().show();
                    break;
                case "AUTH_FAILED":
                    showAuthFailure(event);
                    break;
                case "GET_CONFIG":
                    animateProgress(80);
                    break;
                case "CONNECTING":
                    animateProgress(70);
                    break;
                case "ASSIGN_IP":
                    animateProgress(90);
                    break;
                case "WAIT":
                    animateProgress(50);
                    break;
                case "PROFILE_NOT_DISABLED":
                    showProfileDialog(R.string.home_profile_disabled_title, R.string.home_profile_disabled);
                    break;
                case "SERVICE_WIFI_CONNECTED":
                    new CustomDialog.Builder(requireActivity())
                            .setCancelable(false)
                            .setTitle(R.string.home_wifi_connected_title)
                            .setMessage(R.string.home_wifi_connected_message)
                            .setNegativeButton(R.string.home_wifi_ack_btn, (dialog, which) -> dialog.dismiss())
                            .setPositiveButton(R.string.home_check_wifi_btn, (dialog, which) -> {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            })
                            .create().show();
                    break;
                case "ADD_ROUTES":
                    animateProgress(60);
                    break;
                case "WAIT_PROXY":
                    animateProgress(40);
                    break;
                case "SERVER_HALT":
                    onServerHalt(event);
                    break;
                case "SERVICE_NO_NETWORK":
                    new CustomDialog.Builder(requireActivity())
                            .setCancelable(false)
                            .setTitle(R.string.home_no_network_title)
                            .setMessage(R.string.home_no_network)
                            .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                            .create().show();
                    break;
                case "RESOLVE":
                    animateProgress(30);
                    break;
                case "SERVICE_MOBILE_DISABLED":
                    new CustomDialog.Builder(requireActivity())
                            .setMessage(R.string.home_disbaled_mobile_content)
                            .setTitle(R.string.home_disbaled_mobile_title)
                            .setNegativeButton(getString(R.string.btn_i_know), (dialog, which) -> dialog.dismiss())
                            .setPositiveButton(R.string.home_open_wifi_btn, (dialog, which) -> {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            })
                            .create().show();
                    break;
                case "CLIENT_HALT":
                    showErrorDialog(R.string.home_client_halt_title, R.string.home_client_halt);
                    break;
                default:
                    if (event.isFailure()) {
                        showErrorDialog(R.string.home_connection_failed_title, R.string.home_connection_failed_message);
                    }
                    break;
            }
            // Recorded after handling so the next event can be compared against it and a timeout
            // can see the stage before it.
            viewModel.setLastEvent(event);
        });
    }

    public final void refreshUserInfo() {
        updateExpireText();
        refreshVipIcon();
    }

    /**
     * Opens the sheet at once when channels are loaded. Otherwise it marks the open as pending and
     * reloads with requireRefresh true, so success opens the sheet through showPendingChannelTip
     * and failure shows the retry text.
     */
    public final void openChannelSheet() {
        if (!isAdded()) return;
        if (channelsLoaded.get()) {
            showChannelChangeTip();
            return;
        }
        pendingChannelLoad = true;
        loadChannels(true);
    }

    /**
     * Puts the default delay and loss texts in green here and in the channel sheet. channelSheet
     * must already exist, which onCreateView ensures.
     */
    public final void resetPingDisplay() {
        delayText.setTextColor(getResources().getColor(R.color.color_delay_green));
        lossText.setTextColor(getResources().getColor(R.color.color_delay_green));
        delayText.setText(R.string.delay_show_default);
        lossText.setText(R.string.lost_show_default);
        channelSheet.updateDelayStatus(requireActivity().getString(R.string.delay_show_default), getString(R.string.lost_show_default));
    }

    /**
     * Splits the formatted size at its first space into number and unit and appends "/s" to the
     * unit. formatSize output must contain a space. Values up to 1 MiB that would round to 1000 KB
     * or more are shown as MB instead. Example: 1,030,000 bytes is about 1005.9 KB, which rounds
     * to 1006, so it becomes 1030000 / 1048576, or about 0.98, printed as "1.0" with "MB/s".
     */
    public final void showSpeed(TextView valueText, TextView unitText, long bytes) {
        String size = NetworkUtils.formatSize(bytes);
        if (bytes <= 1048576L) {
            double value = bytes;
            if (Math.round(value / 1024.0) >= 1000L) {
                size = String.format(Locale.CHINA, "%.1f MB", value / 1.048576E06);
            }
        }
        int spaceIndex = size.indexOf(' ');
        valueText.setText(size.substring(0, spaceIndex));
        unitText.setText(size.substring(spaceIndex + 1).concat("/s"));
    }

    public final void clearStatsPoller() {
        stopStatsPoller();
        currentIp = null;
    }

    /**
     * Applies a service state to the ball, layouts and timers. UNCONNECTED, PAUSED and TIMEOUT
     * stop the poller and timer and reset ping and speed. CONNECTING only stops the poller and
     * resets ping. CONNECTED sets connectedSince to now, lets readServiceStats replace it with the
     * service's start, and starts the timer and poller. Every state then syncs the sheet with the
     * ball and refreshes the fixed-IP row and IPv6 badge.
     */
    public final void onServiceStateChanged(ServiceState state) {
        state.state.name();
        switch (state.state) {
            case UNCONNECTED:
                clearStatsPoller();
                stateBall.setBallState(StateBall.State.UNCONNECTED);
                cancelStatsTimer();
                resetPingDisplay();
                trafficText.setText(R.string.traffic_show_default);
                connectInfoLayout.setVisibility(View.VISIBLE);
                resetSpeedDisplay(true);
                upDownLayout.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                clearStatsPoller();
                resetPingDisplay();
                connectInfoLayout.setVisibility(View.VISIBLE);
                upDownLayout.setVisibility(View.VISIBLE);
                stateBall.setBallState(StateBall.State.CONNECTING);
                break;
            case CONNECTED:
                upDownLayout.setVisibility(View.VISIBLE);
                connectInfoLayout.setVisibility(View.VISIBLE);
                stateBall.setBallState(StateBall.State.CONNECTED);
                connectedSince = System.currentTimeMillis();
                readServiceStats();
                startStatsTimer();
                startStatsPoller();
                break;
            case PAUSED:
                clearStatsPoller();
                stateBall.setBallState(StateBall.State.PAUSED, state.message);
                connectInfoLayout.setVisibility(View.VISIBLE);
                resetPingDisplay();
                resetSpeedDisplay(true);
                upDownLayout.setVisibility(View.VISIBLE);
                cancelStatsTimer();
                break;
            case TIMEOUT:
                clearStatsPoller();
                stateBall.setBallState(StateBall.State.FAILED, state.message);
                connectInfoLayout.setVisibility(View.VISIBLE);
                resetPingDisplay();
                resetSpeedDisplay(true);
                upDownLayout.setVisibility(View.VISIBLE);
                cancelStatsTimer();
                break;
            default:
                break;
        }
        channelSheet.updateState(stateBall.getState());
        refreshFixedIpView();
        updateChannelIpv6Badge();
    }

    /**
     * Clears all baselines to -1 so the next sample is only stored, not turned into a rate.
     */
    public final void resetTrafficDisplay() {
        lastStats = null;
        lastUpBytes = -1L;
        lastDownBytes = -1L;
        lastTotalBytes = -1L;

        trafficText.setText(R.string.traffic_show_default);
        resetSpeedDisplay(true);
    }

    /**
     * Hides the badge for expired accounts. vip 1 shows the VIP image and 0 the free-user image.
     * Any other value keeps whatever image was set before.
     */
    public final void refreshVipIcon() {
        if (userData == null) return;
        if (ExpireTimeUtils.isExpired(userData.getExpireTime())) {
            vipBadge.setVisibility(View.GONE);
            return;
        }
        vipBadge.setVisibility(View.VISIBLE);
        if (userData.getVip() == 1) {
            vipBadge.setImageResource(R.mipmap.vip);
            return;
        }
        if (userData.getVip() == 0) {
            vipBadge.setImageResource(R.mipmap.icon_free_user);
        }
    }

    /**
     * Reads "channel_type" through SpUtils and returns the trimmed string, or "general4" when the
     * value is missing, not a String, or blank.
     */
    public final String getChannelType(Context context) {
        Object value = SpUtils.get(context, "channel_type", "general4");
        if (value instanceof String) {
            String trimmed = ((String) value).trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return "general4";
    }

    /**
     * Quota exhaustion, found in either the reason or the detail, takes precedence and leads to
     * traffic records. Otherwise the reason code picks the title and message, with REASON_7
     * leading to top-up. A null event or reason maps to "" and gets the generic auth-failed
     * dialog.
     */
    public final void showAuthFailure(ConnectionEvent event) {
        if (event != null && (ConnectionHaltEvent.isQuotaExhausted(event.getReason())
                || ConnectionHaltEvent.isQuotaExhausted(event.getDetail()))) {
            showQuotaExhaustedDialog();
            return;
        }
        String reason = (event == null || event.getReason() == null) ? "" : event.getReason();
        switch (reason) {
            case "REASON_1":
                showErrorDialog(R.string.home_verify_failed_reason1_title, R.string.home_verify_failed_reason1);
                break;
            case "REASON_2":
                showErrorDialog(R.string.home_verify_failed_reason2_title, R.string.home_verify_failed_reason2);
                break;
            case "REASON_3":
                showErrorDialog(R.string.verify_failed_reason3_title, R.string.home_verify_failed_reason3);
                break;
            case "REASON_4":
                showErrorDialog(R.string.home_verify_failed_reason4_title, R.string.home_verify_failed_reason4);
                break;
            case "REASON_5":
                showErrorDialog(R.string.home_verify_failed_reason5_title, R.string.home_verify_failed_reason5);
                break;
            case "REASON_6":
                showErrorDialog(R.string.home_verify_failed_reason6_title, R.string.home_verify_failed_reason6);
                break;
            case "REASON_7":
                // This reason leads to the top-up page instead of a reconnect.
                showTopUpDialog(getString(R.string.home_verify_failed_reason7_title), getString(R.string.home_verify_failed_reason7));
                break;
            case "REASON_8":
                showErrorDialog(R.string.home_verify_failed_reason8_title, R.string.home_verify_failed_reason8);
                break;
            case "REASON_9":
                showErrorDialog(R.string.verify_failed_reason9_title, R.string.home_verify_failed_reason9);
                break;
            case "REASON_10":
                showErrorDialog(R.string.verify_failed_reason10_title, R.string.home_verify_failed_reason10);
                break;
            default:
                showErrorDialog(R.string.home_auth_failed_title, R.string.home_auth_failed);
        }
    }

    /**
     * Returns the trimmed stored version for the normalized type under the test-bucket key, or ""
     * when it is absent or blank.
     */
    public final String getChannelListVersion(Context context, String channelType) {
        Object value = SpUtils.get(context, channelListVersionKey(context, normalizeChannelType(channelType)), "");
        if (value instanceof String) {
            String trimmed = ((String) value).trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * Entry point for free channels. It syncs the stored credentials and register type first, then
     * reads the account type. Type 1 or login type 1 saves at once. With no network an error shows
     * and the sheet reverts. Otherwise type -1 loads the user first and any other type checks
     * orders directly.
     */
    public final void connectSelectedChannel(int channelUid, int profileUid) {
        if (!isAdded()) return;
        Context context = getContext();
        if (context == null) return;
        syncUserCredentials();
        saveRegisterType(userData);
        int channlTypes = AccountState.getAccountType(context);
        if (channlTypes == 1) {
            saveChannelSelection(channelUid, profileUid);
        } else {
            int loginState = AccountState.getLoginType(context);
            if (loginState == 1) {
                saveChannelSelection(channelUid, profileUid);
            } else if (isNetworkDisconnected()) {
                showFreeModeNetworkError();
                restoreChannelSelection();
            } else {
                if (channlTypes == -1) {
                    fetchUserThenConnect(channelUid, profileUid);
                } else {
                    checkOrdersThenConnect(channelUid, profileUid);
                }
            }
        }
    }

    /**
     * Resets the sheet to the saved channel and profile, defaulting both to 1, after a selection
     * was refused.
     */
    public final void restoreChannelSelection() {
        if (!isAdded()) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        int channelUid = sp.getInt("selected_channel_uid", 1);
        int profileUid = sp.getInt("selected_profile_uid", 1);
        channelSheet.setChannelUid(channelUid);
        channelSheet.setProfileUid(profileUid);
        channelSheet.update();
    }

    /**
     * Shows a channel before the list loads. The cached name, vip and style are tried first.
     * Failing that, the saved uid is looked up in ChannelDao, but only when it is positive.
     * Nothing changes when neither yields a channel.
     */
    public final void loadSavedChannel() {
        if (!isAdded() || selectedChannelText == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        Channel channel = readCachedChannel(prefs);
        if (channel == null) {
            int uid = prefs.getInt("selected_channel_uid", -1);
            if (uid > 0) {
                channel = ChannelDao.findChannelByUid(requireContext(), uid);
            }
        }
        if (channel != null) {
            applyChannelSelection(channel);
        }
    }

    /**
     * Called from the ball's resume action; it only calls NetCoreService.resume with true.
     */
    public final void stopCore() {
        NetCoreService.resume(true);
    }

    /**
     * Persists the channel and profile, and any selection clears the fixed-IP state. The core
     * restarts only when connected or connecting and the channel uid actually changed. For
     * example, connected on channel 3, picking channel 3 with profile 2 saves profile 2 without a
     * restart.
     */
    public final void saveChannelSelection(int channelUid, int profileUid) {
        if (!isAdded()) return;

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity());

        int oldChannelUid = preferences.getInt("selected_channel_uid", 1);

        boolean channelNotChanged = oldChannelUid == channelUid;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("selected_channel_uid", channelUid);
        editor.putInt("selected_profile_uid", profileUid);
        editor.putBoolean("fixedIpEnabled", false);
        editor.remove("fixedIpAddress");
        editor.apply();

        applyChannelSelection(ChannelDao.findChannelByUid(requireActivity(), channelUid));
        refreshFixedIpView();

        // A changed channel while connected needs a restart of the core.
        if ((connState == ServiceState.State.CONNECTED
                || connState == ServiceState.State.CONNECTING) && !channelNotChanged) {
            NetCoreService.restart();
        }
    }

    /**
     * Null or blank versions are ignored, so an existing stored version is never replaced by
     * nothing.
     */
    public final void saveChannelListVersion(Context context, String channelType, String version) {
        if (version != null) {
            String trimmed = version.trim();
            if (!trimmed.isEmpty()) {
                SpUtils.put(context, channelListVersionKey(context, normalizeChannelType(channelType)), trimmed);
            }
        }
    }

    /**
     * Builds the preference key for a channel type and test flag. Example: type "general4" with
     * isTest 0, or no user data, gives "ChannelListVersion_general4_test0".
     */
    public final String channelListVersionKey(Context context, String channelType) {
        UserData data = context == null ? null : SessionPrefs.getUserData(context);
        int isTest = data != null ? data.getIsTest() : 0;
        return channelListVersionPrefix(channelType) + "_test" + isTest;
    }

    /**
     * Queues the auto-connect check once. Any copy already posted to mainHandler is removed first.
     * It is posted through the view when one exists and through mainHandler otherwise.
     */
    public final void scheduleNetworkCheck() {
        mainHandler.removeCallbacks(networkCheckTask);
        View contentView = getView();
        if (contentView != null) {
            contentView.post(networkCheckTask);
            return;
        }
        mainHandler.post(networkCheckTask);
    }

    /**
     * Rebuilds a display-only Channel from the cached name, vip and style. No uid is cached, so
     * the result is only good for styling the selector. A blank or missing name means no cache.
     */
    public final Channel readCachedChannel(SharedPreferences sp) {
        String name = sp.getString("selected_channel_name_cache", "");
        if (name == null || name.trim().isEmpty()) return null;
        Channel channel = new Channel();
        channel.setName(name);
        channel.setVip(sp.getInt("selected_channel_vip_cache", 0));
        channel.setStyle(sp.getInt("selected_channel_style_cache", 0));
        return channel;
    }

    /**
     * Replaces any earlier post, so only one refresh tick is pending at a time.
     */
    public final void scheduleRefreshTick() {
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.postDelayed(refreshTask, 10000L);
    }

    public final String channelListVersionPrefix(String channelType) {
        return "ChannelListVersion_" + normalizeChannelType(channelType);
    }

    /**
     * Changes only the top margin and keeps the other three as they are.
     */
    public final void setTopMargin(LinearLayout layout, int top) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, layoutParams.bottomMargin);
        layout.setLayoutParams(layoutParams);
    }

    // Shows the last selected channel right away; the list is loaded in the background.
    public final void cacheSelectedChannel(Channel channel) {
        if (!isAdded()) return;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("selected_channel_name_cache", channel.getName())
                .putInt("selected_channel_vip_cache", channel.getVip())
                .putInt("selected_channel_style_cache", channel.getStyle())
                .apply();
    }

    /**
     * With false nothing happens. With true both speed values and units show placeholders.
     */
    public void resetSpeedDisplay(boolean showDefault) {
        if (showDefault) {
            downSpeedText.setText(R.string.home_speed_placeholder);
            upSpeedText.setText(R.string.home_speed_placeholder);
            downUnitText.setText(R.string.home_speed_default_unit);
            upUnitText.setText(R.string.home_speed_default_unit);
        }
    }

    /**
     * Stores the parsed register type only when the context, data and a non-blank registerType are
     * all present.
     */
    public final void saveRegisterType(UserData data) {
        Context context = getContext();
        if (context == null) return;
        if (data == null) return;
        String registerType = data.getRegisterType();
        if (registerType == null || registerType.trim().isEmpty()) return;
        AccountState.setRegisterType(context, AccountState.parseRegisterType(registerType));
    }

    /**
     * Plain String comparison: a null or empty old version, or an exception from the comparison,
     * counts as newer. Example: "1.10" vs "1.9" compares '1' with '9' at index 2, so "1.10" counts
     * as not newer.
     */
    public final boolean isNewerVersion(String oldVersion, String newVersion) {
        if (oldVersion != null && !oldVersion.isEmpty()) {
            int compareTo;
            try {
                compareTo = newVersion.compareTo(oldVersion);
            } catch (Exception e) {
                return true;
            }
            return compareTo > 0;
        }
        return true;
    }

    /**
     * Cancels only the queued tick; a fetch already running is unaffected.
     */
    public final void cancelRefreshTick() {
        refreshHandler.removeCallbacks(refreshTask);
    }

    /**
     * Clears the global selection and the label before writing the retry text. A null label makes
     * updateChannelIpv6Badge leave that text in place.
     */
    public final void showChannelLoadFailed() {
        if (!isAdded() || selectedChannelText == null) return;
        APPV1Client.selectedChannel = null;
        selectedChannelLabel = null;
        selectedChannelText.setText(R.string.channel_load_failed_retry);
        selectedChannelText.setTextColor(getResources().getColor(R.color.channel_normal_color));
        vipChannelIcon.setVisibility(View.GONE);
        normalChannelIcon.setVisibility(View.GONE);
        freeChannelIcon.setVisibility(View.GONE);
        arrowImage.setImageResource(R.mipmap.select_channel_new);
        updateChannelIpv6Badge();
    }

    /**
     * Feeds the loaded list to the sheet and resolves the selection. When neither selection key
     * has ever been saved, the first channel with vip 1 is chosen, or uid 1 if none, with profile
     * 1, and both are persisted. ChannelDao.resolveSelection may return a different channel or
     * profile; the sheet and selector use what it returns.
     */
    public final void applyChannelList(ArrayList<Channel> channels) {
        channelsLoaded.set(channels != null && !channels.isEmpty());
        channelSheet.setChannelData(channels);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        boolean noSoGreat = !sp.contains("selected_channel_uid");
        boolean noSoGreatOther = !sp.contains("selected_profile_uid");
        int channelUid;
        int profileUid;
        if (noSoGreat && noSoGreatOther) {
            // First run: prefer the first VIP channel.
            channelUid = 1;
            if (channels != null) {
                for (Channel channel : channels) {
                    if (channel.getVip() == 1) {
                        channelUid = channel.getUid();
                        break;
                    }
                }
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("selected_channel_uid", channelUid);
            editor.putInt("selected_profile_uid", 1);
            editor.apply();
            profileUid = 1;
        } else {
            channelUid = sp.getInt("selected_channel_uid", 1);
            profileUid = sp.getInt("selected_profile_uid", 1);
        }
        ChannelDao.ChannelSelection selection = ChannelDao.resolveSelection(requireActivity(), channelUid, profileUid, true);
        Channel selectedChannel = selection.getChannel();
        if (selectedChannel != null) {
            channelSheet.setChannelUid(selectedChannel.getUid());
        }
        Profile selectedProfile = selection.getProfile();
        if (selectedProfile != null) {
            channelSheet.setProfileUid(selectedProfile.getUid());
        }
        applyChannelSelection(selectedChannel);
        channelSheet.update();
    }

    /**
     * Opens the sheet, first warning once while connected that changing the channel affects the
     * live connection. The warning can't be cancelled and has only the continue button, which
     * turns the warning off in the "dialog" preferences and then opens the sheet.
     */
    public final void showChannelChangeTip() {
        if (isAdded() && channelsLoaded.get()) {
            if (connState == ServiceState.State.CONNECTED) {
                final SharedPreferences sp = requireActivity().getSharedPreferences("dialog", 0);
                if (sp.getBoolean("next_tips", true)) {
                    new CustomDialog.Builder(requireActivity())
                            .setCancelable(false)
                            .setTitle(getString(R.string.home_connected_channel_changed_title))
                            .setMessage(getString(R.string.home_connected_channel_changed))
                            .setPositiveButton(R.string.home_continue_without_reminder, (dialog, which) -> {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("next_tips", false);
                                editor.apply();
                                channelSheet.show();
                            })
                            .create().show();
                    return;
                }
            }
            channelSheet.show();
        }
    }

    /**
     * Ends one fetch. If a refresh was queued meanwhile, one follow-up fetch starts with the
     * newest seq and force flag. The compareAndSet keeps it from running beside a fetch that
     * another caller already started. Otherwise the spinner may be hidden.
     */
    public final void finishRefresh() {
        fetchRunning.set(false);
        if (pendingRefresh.getAndSet(false) && isAdded()) {
            int seq = refreshSeq.get();
            if (fetchRunning.compareAndSet(false, true)) {
                requestAccountInfo(seq, forceRefresh.getAndSet(false));
                return;
            }
        }
        hideRefreshSpinner();
    }

    /**
     * Shows the app list box with a top margin of qb_px_20 when the expiry notice is visible and
     * qb_px_34 otherwise, and hides the icon grid and the open-app button.
     */
    public final void showDelayInfoRow() {
        float marginDp;
        if (noticeLayout != null && noticeLayout.getVisibility() == View.VISIBLE) {
            appListBox.setVisibility(View.VISIBLE);
            marginDp = getResources().getDimension(R.dimen.qb_px_20);
        } else {
            appListBox.setVisibility(View.VISIBLE);
            marginDp = getResources().getDimension(R.dimen.qb_px_34);
        }
        setTopMargin(appListBox, (int) marginDp);
        appIconListBox.setVisibility(View.GONE);
        openApp.setVisibility(View.GONE);
    }

    /**
     * Handles one VPN start resolution on the UI thread. Results from a superseded requestId or a
     * finishing activity are dropped. A missing app setting is reported before permission is
     * checked. Without a pending permission intent, a missing profile or a VIP-required channel
     * gets a dialog, and anything else starts the service and queues the battery prompt. With an
     * intent, the statement or the system request is shown, and its OK result calls startVpn
     * again.
     */
    public final void onVpnStartResult(int requestId, VpnStartHelper.StartResult result) {
        if (!isAdded() || requestId != vpnRequestSeq.get()) return;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (result.getFailureReason() == VpnStartHelper.FailureReason.NO_APP_SETTING) {
            new CustomDialog.Builder(requireActivity())
                    .setMessage(R.string.home_no_app_setting)
                    .setTitle(R.string.home_no_app_setting_title)
                    .setPositiveButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                    .setNegativeButton(R.string.home_btn_go_to_setting, (dialog, which) -> {
                        dialog.dismiss();
                        appListLauncher.launch(new Intent(requireActivity(), AppListActivity.class));
                    })
                    .create().show();
            return;
        }

        Intent intent;
        try {
            intent = VpnService.prepare(activity);
        } catch (Throwable t) {
            showVpnStartFailed();
            return;
        }

        if (intent == null) {
            // VPN permission already granted.
            if (result.getFailureReason() == VpnStartHelper.FailureReason.PROFILE_MISSING) {
                result.getChannelUid();
                result.getProfileUid();
                showProfileDialog(R.string.profile_error_title, R.string.home_profile_error);
                return;
            }

            Channel channel = result.getChannel();
            UserData snapshot = userData;
            UserData data = snapshot == null ? result.getUserData() : snapshot;
            // The VIP dialog needs both a channel and user data; when either is null, the start
            // goes ahead.
            if (result.getFailureReason() == VpnStartHelper.FailureReason.VIP_REQUIRED
                    && channel != null && data != null) {
                new CustomDialog.Builder(requireActivity())
                        .setMessage(R.string.home_can_not_selected)
                        .setTitle(R.string.home_can_not_selected_title)
                        .setPositiveButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                        .setNegativeButton(R.string.home_btn_select_channel, (dialog, which) -> {
                            dialog.dismiss();
                            channelSheet.show();
                        })
                        .create().show();
                return;
            }

            try {
                NetCoreService.start(activity);
                callbackHandler.post(this::requestBatteryExemption);
            } catch (AlreadyStartedException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                showVpnStartFailed();
            }
            return;
        }

        // When a permission request is already pending, nothing more is shown.
        if (!vpnPermissionPending.get()) {
            if (isVpnReady()) {
                launchVpnIntent(intent, VpnMode.MAIN_VPN);
                return;
            }
            showVpnStatement(intent, VpnMode.MAIN_VPN);
        }
    }

    /**
     * Negative delay or loss shows the default text. Colours come from delayColorRes and
     * lossColorRes, and the same strings go to the channel sheet.
     */
    public final void updatePingDisplay(int delay, int loss) {
        String delayDes = delay >= 0
                ? getString(R.string.delay_show, delay)
                : getString(R.string.delay_show_default);
        String lostTxt = loss >= 0
                ? getString(R.string.lost_show, loss)
                : getString(R.string.lost_show_default);
        delayText.setText(delayDes);
        delayText.setTextColor(ContextCompat.getColor(requireContext(), delayColorRes(delay)));
        lossText.setText(lostTxt);
        lossText.setTextColor(ContextCompat.getColor(requireContext(), lossColorRes(loss)));
        channelSheet.updateDelayStatus(delayDes, lostTxt);
    }

    /**
     * Also removes a pending retry, so a cancelled guide does not pop up 500 ms later.
     */
    public final void cancelGuide() {
        callbackHandler.removeCallbacks(delayedGuideCheck);
        if (guideDialog != null) {
            guideDialog.dismiss();
            guideDialog = null;
        }
    }

    /**
     * Shows the timeout text in red in place of a delay, with the loss formatted as in
     * updatePingDisplay.
     */
    public final void showPingTimeout(int loss) {
        String timeoutText = getString(R.string.ping_timeout);
        String lostTxt = loss >= 0
                ? getString(R.string.lost_show, loss)
                : getString(R.string.lost_show_default);
        delayText.setText(R.string.ping_timeout);
        delayText.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_delay_red));
        lossText.setText(lostTxt);
        lossText.setTextColor(ContextCompat.getColor(requireContext(), lossColorRes(loss)));
        channelSheet.updateDelayStatus(timeoutText, lostTxt);
    }

    public final void dismissLineEndedDialog() {
        if (lineEndedDialog != null) {
            lineEndedDialog.dismiss();
            lineEndedDialog = null;
        }
    }

    public final void showErrorDialog(int titleRes, int messageRes) {
        showReconnectDialog(getString(titleRes), getString(messageRes));
    }

    /**
     * Each call takes a new seq, so a result arriving for an older seq fails isStaleRequest. If a
     * fetch is already running, the request is only flagged, so any number of calls during one
     * fetch yield a single follow-up. Example: three calls while seq 4 is fetching raise the
     * counter to 7, and finishRefresh later fetches with seq 7.
     */
    public final void requestRefresh() {
        int seq = refreshSeq.incrementAndGet();
        if (fetchRunning.compareAndSet(false, true)) {
            requestAccountInfo(seq, forceRefresh.getAndSet(false));
            return;
        }
        pendingRefresh.set(true);
    }

    /**
     * Reconnect starts the VPN only if the service is still unconnected when tapped; the other
     * button opens the channel sheet.
     */
    public final void showReconnectDialog(String title, String message) {
        new CustomDialog.Builder(requireActivity())
                .showCloseButton(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("重新连接", (dialog, which) -> {
                    dialog.dismiss();
                    if (connState == ServiceState.State.UNCONNECTED) {
                        startVpn();
                    }
                })
                .setNegativeButton(R.string.home_switch_profile, (dialog, which) -> {
                    dialog.dismiss();
                    channelSheet.show();
                })
                .create().show();
    }

    /**
     * Hides the spinner only when no manual refresh is active and no fetch is running or queued.
     */
    public final void hideRefreshSpinner() {
        if (!manualRefresh && !fetchRunning.get() && !pendingRefresh.get()
                && refreshView != null && refreshView.isRefreshing()) {
            refreshView.setRefreshing(false);
        }
    }

    /**
     * Top-up switches MainActivity's tab bar to tab 1; the activity must be a MainActivity.
     */
    public final void showTopUpDialog(String title, String message) {
        new CustomDialog.Builder(requireActivity())
                .showCloseButton(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("去充值", (dialog, which) -> {
                    dialog.dismiss();
                    ((MainActivity) requireActivity()).tabBar.setActive(1);
                })
                .create().show();
    }

    /**
     * Returns null when the package is not installed, which clears the icon view.
     */
    public final Drawable loadAppIcon(String pkg) {
        PackageManager pm = requireActivity().getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            return pm.getApplicationIcon(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void showFreeModeNetworkError() {
        if (!isAdded()) return;
        new CustomDialog.Builder(requireActivity())
                .setTitle(R.string.home_free_mode_network_error_title)
                .setMessage(R.string.home_free_mode_network_error_message)
                .setNegativeButton(R.string.home_free_mode_close_button, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Handles the timer tick, message 1. It takes the service interface if connected, updates the
     * badge and, when a client exists, reads stats, updates the ball's elapsed seconds and the
     * speed. The poller is started only once the session is at least 2 s old. Example:
     * connectedSince 5,500 ms ago gives duration 5. While detached or without a view, messages are
     * reported as not handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded() || getView() == null) {
            return false;
        }
        if (msg.what == 1) {
            if (serviceClient == null && connState == ServiceState.State.CONNECTED) {
                serviceClient = NetCoreService.getOperationInterface();
            }
            updateChannelIpv6Badge();
            if (serviceClient != null) {
                readServiceStats();
                long since = connectedSince <= 0L ? System.currentTimeMillis() : connectedSince;
                int duration = (int) ((System.currentTimeMillis() - since) / 1000L);
                if (duration >= 2) {
                    startStatsPoller();
                }
                stateBall.updateDuration(duration);
                updateTrafficSpeed();
            }
        }
        return true;
    }

    /**
     * Loss up to 5 is green, 6 to 19 orange and 20 or more red; negative values count as green.
     */
    public final int lossColorRes(int loss) {
        if (loss <= 5) {
            return R.color.color_delay_green;
        }
        if (loss < 20) {
            return R.color.color_delay_orange;
        }
        return R.color.color_delay_red;
    }

    public final void showFreeModeNotSupported() {
        if (!isAdded()) return;
        new CustomDialog.Builder(requireActivity())
                .setTitle(R.string.home_free_mode_not_supported_title)
                .setMessage(R.string.home_free_mode_not_supported_message)
                .setNegativeButton(R.string.home_free_mode_close_button, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Appends the raw loss value only when one has been recorded; stopStatsPoller resets it to -1.
     */
    public final String buildLossInfoMessage() {
        String base = getString(R.string.home_loss_info_message);
        if (lastLossValue < 0) return base;
        return base + "\n\n" + getString(R.string.home_loss_info_raw, lastLossValue);
    }

    /**
     * Applies a latency probe result only while visible and connected. The raw loss is kept, and
     * the value returned by RangeChecks is what is displayed. With stable set, the timeout display
     * is shown; otherwise the median delay is shown.
     */
    public final void onStatsUpdate(LatencyProbeMonitor.ProbeResult result) {
        if (getView() == null || !isResumed() || isHidden() || connState != ServiceState.State.CONNECTED) {
            return;
        }
        // The raw value is kept for the loss-info dialog; the display uses the checked one.
        lastLossValue = result.lossPercent;
        int clamped = RangeChecks.checkRange(lastLossValue);
        if (clamped != result.lossPercent) {
            int flags = requireContext().getApplicationInfo().flags;
        }
        if (result.stable) {
            showPingTimeout(clamped);
            return;
        }
        updatePingDisplay(result.median, clamped);
    }

    /**
     * Delay up to 100 is green, 101 to 149 orange and 150 or more red. Example: 120 ms is orange.
     */
    public final int delayColorRes(int delay) {
        if (delay <= 100) {
            return R.color.color_delay_green;
        }
        if (delay < 150) {
            return R.color.color_delay_orange;
        }
        return R.color.color_delay_red;
    }

    /**
     * The event is not read; showLineEndedDialog takes the pending halt from LineEndedConnection.
     */
    public final void onServerHalt(ConnectionEvent event) {
        showLineEndedDialog();
    }

    /**
     * Channels that are not free, including an unknown uid that looks up as null, are saved
     * directly. Free channels go through the account and order checks.
     */
    public final void onChannelSelected(int channelUid, int profileUid) {
        if (!isAdded()) return;
        if (!isFreeChannel(ChannelDao.findChannelByUid(requireActivity(), channelUid))) {
            saveChannelSelection(channelUid, profileUid);
            return;
        }
        connectSelectedChannel(channelUid, profileUid);
    }

    /**
     * Opens the sheet only for a tap that arrived before the channels were loaded, and only once.
     */
    public final void showPendingChannelTip() {
        if (!pendingChannelLoad || !channelsLoaded.get() || !isAdded()) return;
        pendingChannelLoad = false;
        showChannelChangeTip();
    }

    /**
     * Turning fixing off works at any time. Turning it on requires a connection and stores the
     * live server IP, or currentIp when that is missing. If both are null, fixing is enabled
     * without an address, and runPingTest then does nothing. A null connection info throws inside
     * the try and falls back the same way.
     */
    public final void onFixedIpClick() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (!prefs.getBoolean("fixedIpFeature", false)) return;

        if (!fixedIpEnabled && connState != ServiceState.State.CONNECTED) {
            try {
                Toast.makeText(requireContext(), getString(R.string.home_fixed_ip_require_connect), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(requireContext(), "请先连接加速线路，再固定 IP", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (fixedIpEnabled) {
            editor.putBoolean("fixedIpEnabled", false);
        } else {
            String ip = null;
            if (serviceClient != null) {
                try {
                    ip = serviceClient.getConnectionInfo().getServerIp();
                } catch (Throwable ignore) {
                }
            }
            if (ip == null || ip.length() == 0) {
                ip = currentIp;
            }
            if (ip != null) {
                editor.putString("fixedIpAddress", ip);
            }
            editor.putBoolean("fixedIpEnabled", true);
        }

        editor.apply();

        refreshFixedIpView();
    }

    /**
     * Shows at most one line-ended dialog, only while the fragment is visible, the service is
     * fully unconnected and LineEndedConnection holds a pending halt. Show failures are swallowed.
     */
    public final void showLineEndedDialog() {
        if (!isAdded() || !isResumed() || isHidden() || getView() == null
                || requireActivity().isFinishing()) {
            return;
        }
        if (NetCoreService.getCurrentState() != ServiceState.State.UNCONNECTED) {
            return;
        }
        if (lineEndedDialog != null && lineEndedDialog.isShowing()) {
            return;
        }
        ConnectionHaltEvent halt = LineEndedConnection.getInstance(requireContext()).getPendingHalt();
        if (halt == null) {
            return;
        }
        try {
            lineEndedDialog = LineEndedConnectionDialog.show(requireContext(), halt, this::onLineEndedAction);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A halt that is no longer current is ignored. Otherwise it is marked consumed before acting,
     * so it is not offered again. LOGIN stops the VPN, logs out and restarts on a cleared task.
     * VIEW_PLAN needs a MainActivity host.
     */
    public final void onLineEndedAction(LineEndedConnectionDialog.Action action, ConnectionHaltEvent halt) {
        if (!isAdded()) return;
        LineEndedConnection tracker = LineEndedConnection.getInstance(requireContext());
        if (!tracker.isCurrent(halt)) {
            halt.getGeneration();
            return;
        }
        tracker.markConsumed(halt);
        lineEndedDialog = null;
        switch (action) {
            case RECONNECT:
                if (NetCoreService.getCurrentState() == ServiceState.State.UNCONNECTED) {
                    startVpn();
                }
                break;
            case LOGIN: {
                NetCoreService.stopVpn();
                SessionPrefs.logout(requireContext());
                Intent it = new Intent(requireContext(), LoginActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
                requireActivity().finish();
                break;
            }
            case VIEW_PLAN:
                ((MainActivity) requireActivity()).tabBar.setActive(1);
                break;
            case VIEW_TRAFFIC:
                startActivity(new Intent(requireActivity(), UsageRecordsActivity.class));
                break;
            case CHOOSE_MODE:
            case SWITCH_CHANNEL:
                channelSheet.show();
                break;
            default:
                break;
        }
    }

    /**
     * Cancel only dismisses, and the other button opens the channel sheet to pick another profile.
     */
    public final void showProfileDialog(int titleRes, int messageRes) {
        new CustomDialog.Builder(requireActivity())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.home_choose_other_profile, (dialog, which) -> {
                    dialog.dismiss();
                    channelSheet.show();
                })
                .create().show();
    }

    /**
     * Pings the fixed address six times at 0 to 5 s and hides the delay text after 30 s. Clearing
     * uiHandler first drops both the pending pings and the hide timer from an earlier tap. The
     * one-element array is shared by all six PingCallback objects, and each gets its round index
     * and the hide task.
     */
    public final void runPingTest() {
        if (!fixedIpEnabled || fixedIpAddress == null || fixedIpAddress.isEmpty()) {
            return;
        }

        fixedIpDelayText.setVisibility(View.VISIBLE);
        fixedIpDelayText.setText(getString(R.string.delay_show_default));

        // Drop pending ping rounds from earlier taps.
        uiHandler.removeCallbacksAndMessages(null);
        final boolean[] alreadyUpdated = {false};

        Runnable hide = () -> fixedIpDelayText.setVisibility(View.GONE);

        uiHandler.postDelayed(hide, 30000L);

        // Six pings, one second apart.
        for (int i = 0; i < 6; i++) {
            final int count = i;
            uiHandler.postDelayed(() -> PingUtils.pingAsync(fixedIpAddress,
                    new PingCallback(this, alreadyUpdated, count, hide)), i * 1000L);
        }
    }

    /**
     * Offers the usage records screen or a plain close.
     */
    public final void showQuotaExhaustedDialog() {
        new CustomDialog.Builder(requireActivity())
                .showCloseButton(true)
                .setTitle(R.string.home_quota_exhausted_title)
                .setMessage(R.string.home_quota_exhausted_message)
                .setPositiveButton(R.string.home_quota_view_traffic, (dialog, which) -> {
                    dialog.dismiss();
                    startActivity(new Intent(requireActivity(), UsageRecordsActivity.class));
                })
                .setNegativeButton(R.string.home_line_ended_close, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * The channel selector refreshes data and opens the sheet; the customer-service entry opens
     * the web page at ApiUrls.customerServiceUrl.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.selectChannel) {
            refreshData_default();
            openChannelSheet();
            return;
        }
        if (id == R.id.llKf) {
            Intent it = new Intent(requireActivity(), WebActivity.class);
            it.putExtra("url", ApiUrls.customerServiceUrl);
            startActivity(it);
        }
    }

    /**
     * The launchers are registered here because the Activity Result API requires registration
     * before the fragment is started. The VPN permission result clears the pending flag and resets
     * pendingVpnMode before branching. A refusal only clears state, and OK resumes the hotspot or
     * main flow. The app list result refreshes the acceleration summary.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        viewModel = new ViewModelProvider(this).get(MainActivity.MainViewModel.class);
        vpnPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    vpnPermissionPending.set(false);
                    VpnMode mode = pendingVpnMode;
                    pendingVpnMode = VpnMode.MAIN_VPN;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (mode == VpnMode.HOTSPOT_CONNECT) {
                            startHotspotConnect();
                            return;
                        }
                        startVpn();
                    }
                });
        appListLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The app list may have changed.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshAppAcceleration();
                    }
                });
    }

    /**
     * Binds all views and wires listeners and observers to the view lifecycle. loadSavedChannel
     * runs right after the channel views are found because it styles them. channelSheet is created
     * before the state observer, since onServiceStateChanged and the reset helpers use it. The
     * preference listener is registered last and removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_home, container, false);

        refreshView = (RefreshableView) contentView.findViewById(R.id.nsRefresh);
        refreshView.setReleaseToRefreshText(R.string.home_release_to_refresh);

        stateBall = (StateBall) contentView.findViewById(R.id.state_ball);
        delayText = (TextView) contentView.findViewById(R.id.delay_show);
        lossText = (TextView) contentView.findViewById(R.id.lost_show);
        lossText.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.home_loss_info_title)
                .setMessage(buildLossInfoMessage())
                .setPositiveButton(R.string.home_loss_info_ack, null)
                .show());
        trafficText = (TextView) contentView.findViewById(R.id.trafficShow);
        hotspotHintText = (TextView) contentView.findViewById(R.id.textHotspotConnectedHint);
        downSpeedText = (TextView) contentView.findViewById(R.id.downTv);
        upSpeedText = (TextView) contentView.findViewById(R.id.upTv);
        downUnitText = (TextView) contentView.findViewById(R.id.downUnitTv);
        upUnitText = (TextView) contentView.findViewById(R.id.upUnitTv);
        upDownLayout = (LinearLayout) contentView.findViewById(R.id.upDownLlyt);
        expireText = (TextView) contentView.findViewById(R.id.tvExpireTime);
        vipBadge = (ImageView) contentView.findViewById(R.id.ivUserVip);
        openApp = (ImageView) contentView.findViewById(R.id.openAppFilter);
        noticeLayout = (LinearLayout) contentView.findViewById(R.id.noticeLLyt);
        selectChannelLayout = (LinearLayout) contentView.findViewById(R.id.selectChannel);
        selectedChannelText = (TextView) contentView.findViewById(R.id.selectedChannelName);
        selectedChannelLabel = null;
        ipv6Shown = false;
        vipChannelIcon = (ImageView) contentView.findViewById(R.id.selected_channel_vip);
        normalChannelIcon = (ImageView) contentView.findViewById(R.id.selectedChannelNormal);
        freeChannelIcon = (ImageView) contentView.findViewById(R.id.selectedChannelFree);
        connectInfoLayout = (LinearLayout) contentView.findViewById(R.id.llConnectInfo);
        arrowImage = (ImageView) contentView.findViewById(R.id.sel_arrow_img);
        loadSavedChannel();

        contentView.findViewById(R.id.ib_listen).setOnClickListener(v -> {
            Intent it = new Intent(requireActivity(), WebActivity.class);
            it.putExtra("url", ApiUrls.customerServiceUrl);
            startActivity(it);
        });

        RecyclerView rvAppList = (RecyclerView) contentView.findViewById(R.id.rv_show_app_list);
        // A single tap anywhere in the icon grid opens the app list. Interception always returns
        // false, so the grid still receives its own touches while the detector watches them.
        rvAppList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            public GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Intent it1 = new Intent(getContext(), AppListActivity.class);
                    startActivity(it1);
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
            }
        });
        appListBox = (LinearLayout) contentView.findViewById(R.id.app_list_box);
        appListBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), AppListActivity.class);
                startActivity(it);
            }
        });
        openApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), AppListActivity.class);
                startActivity(it);
            }
        });

        fixedIpLayout = (LinearLayout) contentView.findViewById(R.id.fixedIpContainer);
        fixedIpDelayText = (TextView) contentView.findViewById(R.id.fixedIpDelay);
        fixedIpStatusText = (TextView) contentView.findViewById(R.id.fixedIpStatus);
        fixedIpAddressText = (TextView) contentView.findViewById(R.id.fixedIpText);
        fixedIpButton = (ImageView) contentView.findViewById(R.id.btnFixedIp);
        pingButton = (ImageView) contentView.findViewById(R.id.btnPing);
        if (fixedIpButton != null) {
            fixedIpButton.setOnClickListener(v -> onFixedIpClick());
        }
        if (pingButton != null) {
            pingButton.setOnClickListener(v -> runPingTest());
        }

        appFilterOffBox = (LinearLayout) contentView.findViewById(R.id.app_filter_off);
        appIconListBox = (LinearLayout) contentView.findViewById(R.id.appIconList);
        appIconListBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), AppListActivity.class);
                startActivity(it);
            }
        });

        stateBall.setOnStateClickListener(new BallClickListener());
        selectChannelLayout.setOnClickListener(this);
        contentView.findViewById(R.id.llKf).setOnClickListener(this);
        channelSheet = new ChannelBottomSheetDialog(requireActivity());
        channelSheet.setStateBall(stateBall);
        channelSheet.setOnSelectedListener((channelUid, profileUid, label) -> onChannelSelected(channelUid, profileUid));
        // Switching mode stops the VPN, resets the selection to channel 1 and profile 1, flips the
        // special-mode flag, reloads channels and reopens the sheet. Cancel just reopens the
        // sheet.
        channelSheet.setOnSwitchSpecialListener(() -> {
            channelSheet.dismiss();
            new CustomDialog.Builder(requireActivity())
                    .setTitle(R.string.switch_channel_mode_title)
                    .setMessage(R.string.switch_channel_mode)
                    .setPositiveButton(R.string.btn_cancel, (dialog, which) -> {
                        dialog.dismiss();
                        channelSheet.show();
                    })
                    .setNegativeButton(R.string.btn_continue, (dialog, which) -> {
                        dialog.dismiss();
                        stopVpn();

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
                        editor.putInt("selected_channel_uid", 1);
                        editor.putInt("selected_profile_uid", 1);
                        editor.apply();

                        NetworkUtils.setSpecialModel(requireActivity(), !NetworkUtils.isSpecialModel(requireActivity()));
                        loadChannels_default();
                        channelSheet.show();
                    })
                    .create().show();
        });

        channelSheet.updateState(stateBall.getState());
        // Acts as a toggle that ignores the channel arguments: it starts when neither connected
        // nor connecting, and stops otherwise.
        channelSheet.setOnChannelConnectListener(new ChannelBottomSheetDialog.ChannelListAdapter.OnChannelConnectListener() {
            @Override
            public void onChannelConnect(int channelUid, int profileUid) {
                if (connState != ServiceState.State.CONNECTED
                        && connState != ServiceState.State.CONNECTING) {
                    startVpn();
                    return;
                }
                stopVpn();
            }
        });

        GridLayoutManager gl = new GridLayoutManager(requireActivity(), 4);
        appIconAdapter = new AppIconAdapter();
        rvAppList.setLayoutManager(gl);
        rvAppList.setAdapter(appIconAdapter);

        // Reacts to new user info. A forced refresh runs on the first event (bucket -1), when the
        // test bucket changes, or when forceChannelReload is set. Example: stored bucket 0 and a
        // user whose isTest is now 1 give bucket 1 and a forced refresh. The bucket is persisted,
        // credentials and profile views are refreshed, and the first event also schedules the
        // auto-connect check.
        EventBus.observe(getViewLifecycleOwner(), "EVENT_USERINFO_CHANGE", (key, value) -> {
            userData = (UserData) value;
            int currentBucket = userData != null && userData.getIsTest() == 1 ? 1 : 0;
            // A changed test bucket means a different channel list.
            if (channelBucket < 0 || channelBucket != currentBucket || forceChannelReload) {
                channelBucket = currentBucket;
                refreshData(true);
            }
            channelBucket = currentBucket;
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .edit()
                    .putInt("channel_visibility_bucket", currentBucket)
                    .apply();
            syncUserCredentials();
            saveRegisterType(userData);
            refreshUserInfo();
            refreshAppAcceleration();
            if (firstLoad) {
                scheduleNetworkCheck();
                firstLoad = false;
            }
        });
        // Maps the flag to channel uid 2 for true and 1 for false. Nothing happens when that uid
        // is already selected. The core restarts only when fully connected, not while connecting.
        EventBus.observe(getViewLifecycleOwner(), "EVENT_CHANGE_CHANNEL", (key, value) -> {
            boolean choiceFlag = (Boolean) value;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            int currentUid = prefs.getInt("selected_channel_uid", 1);
            int targetUid = choiceFlag ? 2 : 1;
            if (currentUid != targetUid) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("selected_channel_uid", targetUid);
                editor.apply();
                applyChannelSelection(ChannelDao.findChannelByUid(requireActivity(), targetUid));
                if (connState == ServiceState.State.CONNECTED) {
                    NetCoreService.restart();
                }
            }
        });

        // connState is updated before anything else so the helpers below read the new state. Any
        // state other than UNCONNECTED closes the line-ended dialog. CONNECTED caches the
        // interface and schedules the 10 s refresh. UNCONNECTED clears the interface and the tick.
        NetCoreService.observeState(getViewLifecycleOwner(), serviceState -> {
            connState = serviceState.state;
            if (connState != ServiceState.State.UNCONNECTED) {
                dismissLineEndedDialog();
            }
            if (serviceState.state == ServiceState.State.CONNECTED) {
                serviceClient = NetCoreService.getOperationInterface();
                scheduleRefreshTick();
                refreshUserInfo();
                refreshAppAcceleration();
            } else if (serviceState.state == ServiceState.State.UNCONNECTED) {
                serviceClient = null;
                cancelRefreshTick();
            }
            onServiceStateChanged(serviceState);
        });

        observeErrorCodes();
        // Pull-to-refresh reloads the account through UserApi and also forces a channel refresh.
        refreshView.setOnRefreshListener(() -> {
            manualRefresh = true;
            UserApi.requireLoginFragment(this, new AccountRefreshCallback(this));
            refreshData(true);
        });

        // A non-null prepare intent means VPN permission is not granted yet, so the ball offers
        // click-to-connect.
        if (VpnService.prepare(getActivity()) != null) {
            stateBall.setBallState(StateBall.State.CLICK_CONNECT);
            channelSheet.updateState(stateBall.getState());
        }

        refreshFixedIpView();
        refreshHotspotHint();
        syncUserCredentials();
        if (userData == null) {
            userData = SessionPrefs.getUserData(requireContext());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The bucket starts from the stored value and is replaced by one derived from user data
        // when that exists.
        forceChannelReload = SessionPrefs.isChannelRefreshForced(requireContext());
        channelBucket = prefs.getInt("channel_visibility_bucket", -1);
        if (userData != null) {
            channelBucket = userData.getIsTest() == 1 ? 1 : 0;
            prefs.edit().putInt("channel_visibility_bucket", channelBucket).apply();
        }
        saveRegisterType(userData);

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(prefListener);
        return contentView;
    }

    /**
     * Bumping vpnRequestSeq makes any start result still on the executor get dropped. The executor
     * is shut down, so startVpn returns early from then on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        callbackHandler.removeCallbacksAndMessages(null);
        channelSheet.dismiss();
        mainHandler.removeCallbacks(networkCheckTask);
        resetRefreshState();
        vpnRequestSeq.incrementAndGet();
        uiHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        cancelStatsTimer();
    }

    /**
     * Stops everything that touches views before the view goes away. Bumping the three sequence
     * counters makes in-flight app-list, channel and VPN results get dropped, and
     * resetRefreshState invalidates any account fetch.
     */
    @Override
    public void onDestroyView() {
        AppStateMonitor.reportEvent(this, false);
        cancelGuide();
        ChannelGuideManager.getInstance(requireContext()).removeListener(guideCheck);
        dismissLineEndedDialog();
        stopStatsPoller();
        cancelStatsTimer();
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .unregisterOnSharedPreferenceChangeListener(prefListener);
        }
        manualRefresh = false;
        appModeSeq.incrementAndGet();
        channelRequestSeq.incrementAndGet();
        vpnRequestSeq.incrementAndGet();
        resetRefreshState();
    }

    /**
     * Hiding stops the guide, dialog and poller. Showing again reloads user data, acceleration and
     * the pending line-ended dialog, and retries the guide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppStateMonitor.reportEvent(this, !hidden && isResumed() && getView() != null);
        if (hidden) {
            cancelGuide();
            dismissLineEndedDialog();
            stopStatsPoller();
            return;
        }
        ChannelGuideManager.getInstance(requireContext()).refresh();
        callbackHandler.post(delayedGuideCheck);
        startStatsPoller();
        userData = SessionPrefs.getUserData(requireContext());
        refreshUserInfo();
        refreshAppAcceleration();
        showLineEndedDialog();
    }

    /**
     * Mirrors onResume: the receiver is unregistered only if it was registered, and the flag
     * prevents a double unregister.
     */
    @Override
    public void onPause() {
        AppStateMonitor.reportEvent(this, false);
        cancelGuide();
        dismissLineEndedDialog();
        stopStatsPoller();
        super.onPause();
        if (receiverRegistered) {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(hotspotReceiver);
            }
            receiverRegistered = false;
        }
    }

    /**
     * The hotspot receiver is registered non-exported and only once, guarded by
     * receiverRegistered. The timer and poller restart only when already connected.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppStateMonitor.reportEvent(this, !isHidden() && getView() != null);
        ChannelGuideManager.getInstance(requireContext()).refresh();
        callbackHandler.post(delayedGuideCheck);
        updateChannelIpv6Badge();
        showLineEndedDialog();
        userData = SessionPrefs.getUserData(requireContext());
        refreshUserInfo();
        refreshAppAcceleration();
        if (!receiverRegistered) {
            Context context = getContext();
            if (context != null) {
                ContextCompat.registerReceiver(context, hotspotReceiver,
                        new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"),
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                receiverRegistered = true;
            }
        }
        refreshHotspotHint();
        refreshFixedIpView();
        if (connState == ServiceState.State.CONNECTED) {
            startStatsTimer();
            startStatsPoller();
        }
    }

    /**
     * Channels load without showing the failure text. The account refresh runs only on a fresh
     * start, not when state is restored.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ChannelGuideManager.getInstance(requireContext()).addListener(guideCheck);
        refreshAppAcceleration();
        loadChannels_default();
        if (savedInstanceState == null) {
            refreshData(forceChannelReload);
        }
    }

    /**
     * True only with a context and a previously accepted statement.
     */
    public final boolean isVpnReady() {
        Context ctx = getContext();
        if (ctx == null) return false;
        return VpnStartHelper.isVpnStatementAccepted(ctx);
    }

    /**
     * Shows the VPN statement; the system permission request is launched only after the user accepts it.
     */
    public final void showVpnStatement(Intent it, VpnMode mode) {
        Context context = getContext();
        if (context == null) {
            launchVpnIntent(it, mode);
            return;
        }
        final boolean[] accepted = {false};
        Dialog dialog = new CustomDialog.Builder(context)
                .setTitle(R.string.home_statement_title)
                .setStyle(3)
                .setCancelable(false)
                .setMessage(getString(R.string.home_statement_content))
                .setNegativeButton(R.string.home_statement_accept, (d, which) -> {
                    accepted[0] = true;
                    acceptStatement();
                    d.dismiss();
                })
                .setPositiveButton(R.string.home_statement_decline, (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(value -> {
            if (accepted[0]) {
                launchVpnIntent(it, mode);
            }
        });
        try {
            dialog.show();
        } catch (Throwable t) {
            launchVpnIntent(it, mode);
        }
    }

    /**
     * True as soon as any item is paid, refunding or refunded, or is unpaid with a state other
     * than null, empty, "CREATED" or "CLOSED". Null items are skipped, and a null or empty list is
     * false. Example: an unpaid "CREATED" item followed by a paid one returns true at the second.
     */
    public final boolean hasActiveOrder(OrderListData orderData) {
        if (orderData == null || orderData.getList() == null || orderData.getList().isEmpty()) {
            return false;
        }
        for (OrderItem item : orderData.getList()) {
            if (item == null) continue;
            if (!item.isPaid() && !item.isRefunding() && !item.isRefunded()) {
                String state = item.getState();
                if (state == null || state.isEmpty()
                        || "CREATED".equalsIgnoreCase(state)
                        || "CLOSED".equalsIgnoreCase(state)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    public final void showVpnStartFailed() {
        Context context = getContext();
        if (context == null) return;
        Toast.makeText(context, R.string.home_vpn_start_failed_retry, Toast.LENGTH_SHORT).show();
    }

    /**
     * Invalidates the current fetch by bumping refreshSeq and clears all refresh flags, the tick
     * and the spinner.
     */
    public final void resetRefreshState() {
        refreshSeq.incrementAndGet();
        pendingRefresh.set(false);
        fetchRunning.set(false);
        forceRefresh.set(false);
        cancelRefreshTick();
        if (refreshView != null && refreshView.isRefreshing()) {
            refreshView.setRefreshing(false);
        }
    }

    /**
     * Checks in order: attached, local network permission, not blocked, main VPN neither connected
     * nor connecting, and hotspot service idle. Then the host must be non-blank and the port
     * within 1 to 65535. With permission already granted, the service starts directly; otherwise
     * the statement or system request is shown in HOTSPOT_CONNECT mode.
     */
    public final void startHotspotConnect() {
        if (!isAdded()) return;
        Context context = getContext();
        if (context == null) return;
        if (!LocalNetworkPermission.isGranted(context)) {
            Toast.makeText(context, R.string.home_hotspot_permission_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (NetworkFeatureUtil.isHotspotConnectBlocked(context)) return;
        ServiceState.State state = NetCoreService.getCurrentState();
        if (state == ServiceState.State.CONNECTED || state == ServiceState.State.CONNECTING) return;
        HotspotConnectVpnService.ConnectionState hotspotState = HotspotConnectVpnService.getStatus(context).state;
        if (hotspotState == HotspotConnectVpnService.ConnectionState.CONNECTED
                || hotspotState == HotspotConnectVpnService.ConnectionState.CONNECTING
                || hotspotState == HotspotConnectVpnService.ConnectionState.PAUSED) {
            refreshHotspotHint();
            return;
        }
        String host = HotspotPrefs.getHostFor(context, HotspotPreferences.getServer(context));
        int port = HotspotPreferences.getPort(context);
        if (host == null || host.trim().isEmpty() || port <= 0 || port > 65535) return;
        Intent it = VpnService.prepare(requireActivity());
        if (it == null) {
            HotspotConnectVpnService.start(context, host, port);
            return;
        }
        if (!vpnPermissionPending.get()) {
            if (isVpnReady()) {
                launchVpnIntent(it, VpnMode.HOTSPOT_CONNECT);
                return;
            }
            showVpnStatement(it, VpnMode.HOTSPOT_CONNECT);
        }
    }

    /**
     * Free means vip 0 and a name that contains the free marker; a null channel or name is not
     * free.
     */
    public final boolean isFreeChannel(Channel channel) {
        return channel != null
                && channel.getVip() == 0
                && channel.getName() != null
                && channel.getName().contains("免费");
    }

    /**
     * The Timer thread only posts message 1, so all view work happens on callbackHandler's looper.
     * The first tick fires at once, then every second.
     */
    public final void startStatsTimer() {
        if (pollTimer != null) {
            return;
        }
        pollTimer = new Timer();
        TimerTask tick = new TimerTask() {
            @Override
            public void run() {
                Message msg = callbackHandler.obtainMessage();
                msg.what = 1;
                msg.sendToTarget();
            }
        };
        pollTimer.schedule(tick, 0L, 1000L);
    }

    public final boolean isStaleRequest(int seq) {
        return seq != refreshSeq.get();
    }

    /**
     * NetCoreService.prepare runs first. Without a network a dialog offers Wi-Fi settings.
     * Resolution then runs on the executor with a fresh requestId. A resolution error or a
     * rejected task shows the failure toast. A result is handed to onVpnStartResult on the UI
     * thread only while the fragment and activity are still alive.
     */
    public final void startVpn() {
        if (!isAdded()) return;
        NetCoreService.prepare(requireActivity());

        if (!VpnStartHelper.isNetworkConnected(requireContext())) {
            new CustomDialog.Builder(requireActivity())
                    .setCancelable(false)
                    .setStyle(3)
                    .setTitle(R.string.home_no_network_title)
                    .setMessage(R.string.home_no_network)
                    .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.home_open_wifi_btn, (dialog, which) -> {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    })
                    .create()
                    .show();
            return;
        }
        if (executor.isShutdown()) return;
        Context context = getContext();
        if (context == null) return;
        int requestId = vpnRequestSeq.incrementAndGet();
        Context appContext = context.getApplicationContext();
        try {
            executor.execute(() -> {
                VpnStartHelper.StartResult result;
                try {
                    result = VpnStartHelper.resolveStart(appContext);
                } catch (Throwable e) {
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(this::showVpnStartFailed);
                    return;
                }
                if (!isAdded()) return;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                activity.runOnUiThread(() -> onVpnStartResult(requestId, result));
            });
        } catch (RejectedExecutionException ignored) {
            showVpnStartFailed();
        }
    }

    /**
     * The pending flag allows only one system permission request at a time. The launch is delayed
     * 120 ms on callbackHandler. Detaching in the meantime or a failed launch clears the flag and
     * resets the mode so a later attempt can proceed.
     */
    public final void launchVpnIntent(Intent intent, VpnMode mode) {
        // Only one system permission request at a time.
        if (!isAdded() || !vpnPermissionPending.compareAndSet(false, true)) return;
        pendingVpnMode = mode;
        callbackHandler.postDelayed(() -> {
            if (!isAdded()) {
                vpnPermissionPending.set(false);
                pendingVpnMode = VpnMode.MAIN_VPN;
                return;
            }
            try {
                vpnPermissionLauncher.launch(intent);
            } catch (Throwable t) {
                vpnPermissionPending.set(false);
                pendingVpnMode = VpnMode.MAIN_VPN;
                t.printStackTrace();
            }
        }, 120L);
    }

    /**
     * Also forgets the raw loss value, so the loss dialog shows only the base text.
     */
    public final void stopStatsPoller() {
        if (statsPoller != null) {
            statsPoller.stop();
        }
        lastLossValue = -1;
    }

    public final void loadChannels_default() {
        loadChannels(false);
    }

    /**
     * Also removes queued tick messages, so no tick runs after cancelling.
     */
    public final void cancelStatsTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        callbackHandler.removeMessages(1);
    }

    /**
     * Reads channels on the executor and applies them on the UI thread unless a newer load has
     * started. A non-empty list marks channels loaded and opens any pending sheet. An empty or
     * null list marks them not loaded, shows the retry text only when requireRefresh is set, and
     * turns a pending open into a toast.
     */
    public final void loadChannels(boolean requireRefresh) {
        Context context = getContext();
        if (context == null) return;
        int seq = channelRequestSeq.incrementAndGet();
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            // The channel list is read off the main thread.
            ArrayList<Channel> channels = ChannelDao.loadChannels(appContext);
            if (!isAdded()) return;
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                if (!isAdded() || seq != channelRequestSeq.get()) return;
                if (channels != null && !channels.isEmpty()) {
                    channelsLoaded.set(true);
                    applyChannelList(channels);
                    showPendingChannelTip();
                    return;
                }
                channelsLoaded.set(false);
                if (requireRefresh) {
                    showChannelLoadFailed();
                }
                if (pendingChannelLoad) {
                    pendingChannelLoad = false;
                    Toast.makeText(requireContext(), R.string.channel_load_failed_retry, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * The ball shows the closing state only when disconnecting from CONNECTED; the service stop is
     * always requested.
     */
    public final void stopVpn() {
        if (connState == ServiceState.State.CONNECTED) {
            stateBall.setBallState(StateBall.State.CLOSING, "正在断开");
            channelSheet.updateState(stateBall.getState());
        }
        NetCoreService.stopVpn();
    }

    /**
     * Reloads channels with failure display only if the refresh seq is still current.
     */
    public final void refreshIfCurrent(int seq) {
        if (isAdded() && !isStaleRequest(seq)) {
            loadChannels(true);
        }
    }

    /**
     * Runs the latency poller only while connected, resumed, not hidden, shown on screen and with
     * the display interactive, and stops it in every other case. The probe supplier reads
     * serviceClient on each call, so a cleared client yields null instead of a stale interface.
     */
    public final void startStatsPoller() {
        View contentView = getView();
        PowerManager powerManager = getContext() == null
                ? null
                : (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (connState == ServiceState.State.CONNECTED
                && isResumed()
                && !isHidden()
                && contentView != null
                && contentView.isShown()
                && (powerManager == null || powerManager.isInteractive())) {
            readServiceStats();
            if (statsPoller == null) {
                statsPoller = new LatencyTracker(requireContext());
            }
            statsPoller.start(
                    () -> {
                        NetCoreService.OperationInterface client = serviceClient;
                        return client == null ? null : client.getLatencyProbeInfo();
                    },
                    this::onStatsUpdate
            );
            return;
        }
        stopStatsPoller();
    }

    /**
     * Persists acceptance so isVpnReady skips the statement next time.
     */
    public final void acceptStatement() {
        Context context = getContext();
        if (context == null) return;
        VpnStartHelper.acceptVpnStatement(context);
    }

    /**
     * The stage before the timeout picks the message: ASSIGN_IP, WAIT and RESOLVE have their own
     * texts, and any other or missing previous event gets the generic one.
     */
    public final void showConnectionTimeout(ConnectionEvent event, ConnectionEvent previous) {
        if (previous != null) {
            String status = previous.getStatus();
            if ("ASSIGN_IP".equals(status)) {
                showErrorDialog(R.string.home_connection_timeout_assign_title, R.string.home_connection_timeout_assign);
                return;
            } else if ("WAIT".equals(status)) {
                showErrorDialog(R.string.home_connection_timeout_wait_title, R.string.home_connection_timeout_wait);
                return;
            } else if ("RESOLVE".equals(status)) {
                showErrorDialog(R.string.home_connection_timeout_resolve_title, R.string.home_connection_timeout_resolve);
                return;
            }
        }
        showErrorDialog(R.string.home_connection_timeout_title, R.string.home_connection_timeout);
    }

    /**
     * The flag is set before posting, so repeated starts prompt only once; the posted task checks
     * again that the fragment is attached.
     */
    public final void requestBatteryExemption() {
        if (batteryPromptShown || !isAdded()) {
            return;
        }
        batteryPromptShown = true;
        callbackHandler.post(() -> {
            if (!isAdded()) return;
            BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(requireActivity());
        });
    }

    /**
     * Does nothing until all views and the adapter exist. ALL mode shows the summary row at once.
     * EXCLUDE_SELECTED reads the stored list on the executor and counts packages other than this
     * app's own. Other modes show up to four icons, or the summary row when the list is empty. A
     * newer call makes this one's result get dropped through appModeSeq.
     */
    public final void refreshAppAcceleration() {
        if (!isAdded() || appFilterOffBox == null || appListBox == null
                || appIconListBox == null || openApp == null || appIconAdapter == null) {
            return;
        }
        int requestId = appModeSeq.incrementAndGet();
        AppAccelerationPolicy.Mode accelerationMode = AppAccelerationPrefs.getMode(
                PreferenceManager.getDefaultSharedPreferences(requireActivity()));
        boolean allAppsMode = accelerationMode == AppAccelerationPolicy.Mode.ALL;
        appFilterOffBox.setVisibility(View.GONE);
        if (allAppsMode) {
            showDelayInfoRow();
            return;
        }
        Context context = getContext();
        if (context == null) {
            showDelayInfoRow();
            return;
        }
        executor.execute(() -> {
            ArrayList<AppInfo> appList = AppListStore.getApps(
                    accelerationMode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED ? 0 : 4);
            boolean hasInstalledApps = appList != null && !appList.isEmpty();
            Set<String> excludeAppSet = new HashSet<>();
            if (accelerationMode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED && appList != null) {
                for (AppInfo info : appList) {
                    if (info.getPackageName() != null
                            && !info.getPackageName().equals(context.getPackageName())) {
                        excludeAppSet.add(info.getPackageName());
                    }
                }
            }
            if (!isAdded()) return;
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                if (!isAdded() || requestId != appModeSeq.get()) return;
                if (accelerationMode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED) {
                    showDelayInfoRow();
                    appFilterOffBox.setVisibility(View.VISIBLE);
                    TextView exclude_show = (TextView) appFilterOffBox.getChildAt(0);
                    exclude_show.setText(excludeAppSet.isEmpty()
                            ? getString(R.string.home_app_acceleration_all)
                            : getString(R.string.home_app_acceleration_home_excluded,
                            excludeAppSet.size()));
                    openApp.setVisibility(View.VISIBLE);
                    return;
                }
                if (hasInstalledApps) {
                    appListBox.setVisibility(View.VISIBLE);
                    appIconListBox.setVisibility(View.VISIBLE);
                    openApp.setVisibility(View.VISIBLE);
                    appIconAdapter.setAppList(appList);
                    appIconAdapter.notifyDataSetChanged();
                    return;
                }
                showDelayInfoRow();
            });
        });
    }

    /**
     * Holds the short up and down rate strings published on the event bus every tick.
     */
    public static class UpDownInfo {
        public String upDes;
        public String downDes;

        public String getDownDes() {
            return downDes;
        }

        public String getUpDes() {
            return upDes;
        }

        public void setDownDes(String downDes) {
            this.downDes = downDes;
        }

        public void setUpDes(String upDes) {
            this.upDes = upDes;
        }

        @Override
        public String toString() {
            return "UpDown{upDes='" + upDes + "', downDes='" + downDes + "'}";
        }
    }

    /**
     * Which flow asked for VPN permission, so the launcher result resumes the right one.
     */
    public enum VpnMode {
        MAIN_VPN,
        HOTSPOT_CONNECT
    }

    /**
     * Maps the ball's resume, start and stop actions to stopCore, startVpn and stopVpn.
     */
    public class BallClickListener implements StateBall.OnStateClickListener {
        @Override
        public void onResume() {
            stopCore();
        }

        @Override
        public void onStart() {
            startVpn();
        }

        @Override
        public void onStop() {
            stopVpn();
        }
    }

    /**
     * Always reports four items; positions beyond the list show the empty icon. Icons are loaded
     * through PackageManager on the UI thread when each cell is bound.
     */
    public class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.AppIconHolder> {

        public ArrayList<AppInfo> appList = null;

        @Override
        public void onBindViewHolder(AppIconHolder holder, int position) {
            if (appList != null && position < appList.size()) {
                Drawable appIcon = loadAppIcon(appList.get(position).getPackageName());
                holder.icon.setImageDrawable(appIcon);
                return;
            }
            holder.icon.setImageResource(R.drawable.empty_icon);
        }

        @Override
        public AppIconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_home_app_item, parent, false);
            return new AppIconHolder(view);
        }

        public void setAppList(ArrayList<AppInfo> appList) {
            this.appList = appList;
        }

        @Override
        public int getItemCount() {
            return 4;
        }

        public class AppIconHolder extends RecyclerView.ViewHolder {

            public final ImageView icon;

            public AppIconHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            }
        }
    }
}
