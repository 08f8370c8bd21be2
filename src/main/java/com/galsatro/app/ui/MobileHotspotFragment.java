/*
 * Drives the mobile hotspot screen by gating hotspot start behind a saved maintenance switch
 * value, Wi-Fi state, network access and a quota session, then runtime permissions, before handing
 * off to HotspotManager.startHotspot. A start attempt is tracked by sessionActive plus a sequence
 * number, so quota callbacks, retries and permission results that arrive after the attempt was
 * cancelled or replaced are dropped. Every screen refresh goes through applyStatus, which reads
 * the HotspotManager snapshot and saved config and rewrites the switch, titles, address, ports and
 * name rows. While resumed, main-thread handler tasks poll connected clients on a single
 * background executor, reload quota every 15 seconds and tick a lease countdown once per second;
 * onPause and onDestroyView cancel them.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.Application;
import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.HotspotQuotaBucket;
import com.galsatro.app.data.HotspotQuotaDirect;
import com.galsatro.app.data.HotspotQuotaNode;
import com.galsatro.app.data.HotspotQuotaSessionData;
import com.galsatro.app.data.HotspotQuotaSummaryData;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CountdownClock;
import unnamed.ByteFormatter;
import unnamed.HotspotQuotaManager;
import unnamed.HotspotStatusListener;
import unnamed.LocalNetworkPermission;
import unnamed.MaintenanceUtils;
import unnamed.QuotaStateMatcher;

public class MobileHotspotFragment extends HotspotPageFragment {

    /**
     * Every delayed or repeating task is posted here, so removeCallbacks in onPause and
     * removeCallbacksAndMessages(null) in onDestroyView can cancel them all from one place.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks(pollRunnable) in applyStatus and onPause drops the
     * pending poll before a fresh one is posted.
     */
    public final Runnable pollRunnable = new PollTask(this);
    /**
     * Re-enters updateCountdown, which reposts this runnable each second while time remains.
     */
    public final Runnable closingCountdownRunnable = this::updateCountdown;
    /**
     * Posted by scheduleRetry; the delay can outlive the attempt or the view, so the attempt flag
     * and the fragment state are checked again before calling openHotspotSession.
     */
    public final Runnable retryRunnable = () -> {
        if (this.sessionActive && !isActivityGone() && !isDetachedOrDestroyed()) openHotspotSession();
    };
    /**
     * Despite its name, this reloads quota every 15 seconds; once resumed is false it stops
     * rescheduling itself, and onResume posts it again.
     */
    public final Runnable deviceCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (!resumed) {
                return;
            }
            loadQuota();
            mainHandler.postDelayed(this, 15000L);
        }
    };
    /**
     * Added to HotspotManager in onResume and removed in onPause, so status pushes arrive only
     * between those two calls.
     */
    public final HotspotManager.Listener hotspotListener = new HotspotStatusListener(this);

    public SwitchMaterial hotspotSwitch;
    public TextView toggleTitleView, toggleSummaryView;
    public TextView shareRemainingView;
    public View quotaValuesLayout;
    public TextView dailyQuotaView;
    public TextView monthlyQuotaView;
    public TextView directQuotaView;
    public TextView nameView, passwordView;
    public ImageView passwordVisibilityButton;
    public TextView actualNameLabelView, actualNameView;
    public TextView actualPasswordLabelView, actualPasswordView;
    public TextView proxyHostView, proxyPortView, socksPortView, socksInstructionView;
    public View editPortsButtonView;
    public Button logsButton;
    public Button shareButton;
    public Button devicesButton;

    public HotspotManager hotspotManager;
    public HotspotQuotaManager quotaRepository;
    public ExecutorService executor;

    /**
     * True from the user's start request until the quota session is rejected or fails, the attempt
     * is stopped, or startHotspot is called; while true the switch stays checked and port editing
     * is disabled.
     */
    public boolean sessionActive;
    public boolean resumed;
    /**
     * quotaLoading and quotaReloadPending collapse overlapping loadQuota calls: a call during a
     * load only marks a reload, and onFinished runs exactly one more.
     */
    public boolean quotaLoading;
    public boolean quotaReloadPending;
    /**
     * Gates both the switch's enabled state and tryStartHotspot; seeded from the saved value in
     * setupPage and refreshed by each maintenance fetch result.
     */
    public boolean wifiReady;
    public boolean logsEnabled;
    public boolean passwordVisible;
    /**
     * Raised around the programmatic setChecked in applyStatus so the change listener ignores it.
     */
    public boolean suppressToggleListener;
    /**
     * Incremented on each new start attempt and on every stop; the quota session callbacks capture
     * it at start and ignore results once it has moved on.
     */
    public long sessionSeq;
    /**
     * Retries already scheduled for the current attempt; reset to 0 on a new attempt and again
     * once a session request is actually sent.
     */
    public int retryCount;
    /**
     * Deadline on the elapsedRealtime clock from the lease callback; 0 means no countdown. While
     * positive during an attempt, the switch stays enabled and unchecking it cancels the attempt
     * instead of disabling the hotspot.
     */
    public long closingDeadline;
    /**
     * Set when the user turns the switch off; applyStatus clears it once the snapshot shows all
     * four activity flags false, and reloads quota at that moment.
     */
    public boolean closing;
    /**
     * Guards against running two maintenance fetches at once in registerWifiListener; each fetch
     * callback and onDestroyView clear it.
     */
    public boolean permissionRequested;
    /**
     * Limits the notice from requestLocation to once per resume; onResume resets it.
     */
    public boolean locationDialogShown;
    /**
     * connectedDeviceCount and deviceCountTicks smooth the polled client count: one empty poll
     * after a nonzero count is tolerated before the count drops to 0.
     */
    public int connectedDeviceCount;
    public int deviceCountTicks;

    public HotspotQuotaSummaryData quotaSummary;
    public HotspotQuotaSessionData quotaSession;
    public ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    public int getLayoutId() {
        return R.layout.activity_mobile_hotspot;
    }

    @Override
    public void setupPage(Bundle savedInstanceState) {
        // Runs buildClientList off the main thread for PollTask; onDestroyView shuts it down.
        executor = Executors.newSingleThreadExecutor();
        hotspotManager = HotspotManager.getInstance(getHostContext());
        quotaRepository = HotspotQuotaManager.getInstance(getHostContext());
        int switchValue = MaintenanceUtils.getSavedSwitchValue(getHostContext());
        // wifiReady starts true only when a saved value exists and passes isSwitchOn.
        // registerWifiListener refreshes it.
        wifiReady = MaintenanceUtils.hasSwitchValue(getHostContext()) && MaintenanceUtils.isSwitchOn(switchValue);
        // Runs migrateDefaultSsid in every case except a saved value that fails isSwitchOn, so a
        // first run with no saved value still migrates.
        if (!MaintenanceUtils.hasSwitchValue(getHostContext()) || MaintenanceUtils.isSwitchOn(switchValue)) {
            hotspotManager.migrateDefaultSsid();
        }
        bindViews();
        // First render happens only after bindViews, because applyStatus writes to nearly every
        // bound view.
        applyStatus(hotspotManager.getSnapshot());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API requires registration before the fragment is started, hence
        // onCreate; results land in onPermissionResult.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so a blocking saved value can show the notice again on each return to this page.
        locationDialogShown = false;
        registerWifiListener();
        // When the saved value blocks, return before resumed is set and before listeners or timers
        // start; loadQuota and PollTask both check resumed and so stay idle.
        if (tryRequestLocation()) {
            return;
        }
        resumed = true;
        hotspotManager.setEnabledAsync(false);
        hotspotManager.addStatusListener(hotspotListener);
        // Pushed session updates are applied through runIfAlive, redraw the quota rows with the
        // last summary, and trigger a summary reload.
        quotaRepository.setListener(session -> runIfAlive(() -> {
            quotaSession = session;
            updateQuotaViews(quotaSummary, session);
            loadQuota();
        }));
        updateLogsVisibility();
        quotaSession = quotaRepository.getCurrentSession();
        quotaSummary = quotaRepository.getSummary();
        updateQuotaViews(quotaSummary, quotaSession);
        loadQuota();
        // Removing before posting keeps repeated resumes from stacking timers; the first timed
        // reload comes 15 seconds later because loadQuota has just run.
        mainHandler.removeCallbacks(deviceCountRunnable);
        mainHandler.postDelayed(deviceCountRunnable, 15000L);
        mainHandler.removeCallbacks(pollRunnable);
        // Polling starts at once; PollTask schedules the next poll 3 seconds after each completed
        // one.
        mainHandler.post(pollRunnable);
        // Restarts the per-second tick that onPause removed, if a deadline is still set.
        updateCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // An attempt is cancelled here only when the page is no longer visible to the user; a
        // pause while still visible keeps it so onPermissionResult can continue it.
        if (!isVisibleToUser() && sessionActive) {
            stopWithReason("START_CANCELLED");
        }
        // The password is masked again on every pause so it is hidden when the user returns.
        passwordVisible = false;
        updatePasswordVisibility();
        hotspotManager.removeStatusListener(hotspotListener);
        quotaRepository.setListener(null);
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(deviceCountRunnable);
        mainHandler.removeCallbacks(closingCountdownRunnable);
    }

    @Override
    public void onDestroyView() {
        if (sessionActive) {
            stopWithReason("START_CANCELLED");
        }
        // Drops every pending task on this handler, including retry, poll, quota reload and
        // countdown.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
        executor.shutdownNow();
        // Reset so a recreated view starts a fresh maintenance fetch and quota load instead of
        // waiting on callbacks from the destroyed one.
        permissionRequested = false;
        quotaLoading = false;
        quotaReloadPending = false;
    }

    private void bindViews() {
        ImageView backButton = findView(R.id.btn_back);
        Button settingsButton = findView(R.id.button_hotspot_settings);
        shareButton = findView(R.id.button_hotspot_share);
        devicesButton = findView(R.id.button_hotspot_devices);
        View helpButton = findView(R.id.text_hotspot_help);
        hotspotSwitch = findView(R.id.switch_hotspot);
        toggleTitleView = findView(R.id.text_hotspot_toggle_title);
        toggleSummaryView = findView(R.id.text_hotspot_toggle_summary);
        shareRemainingView = findView(R.id.text_hotspot_share_remaining);
        quotaValuesLayout = findView(R.id.layout_hotspot_quota_values);
        dailyQuotaView = findView(R.id.text_hotspot_quota_daily);
        monthlyQuotaView = findView(R.id.text_hotspot_quota_monthly);
        directQuotaView = findView(R.id.text_hotspot_quota_direct);
        nameView = findView(R.id.text_hotspot_name);
        passwordView = findView(R.id.text_hotspot_password);
        passwordVisibilityButton = findView(R.id.hotspot_password_visibility);
        passwordVisibilityButton.setOnClickListener(view -> {
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
        });
        actualNameLabelView = findView(R.id.text_actual_hotspot_name_label);
        actualNameView = findView(R.id.text_actual_hotspot_name);
        actualPasswordLabelView = findView(R.id.text_actual_hotspot_password_label);
        actualPasswordView = findView(R.id.text_actual_hotspot_password);
        proxyHostView = findView(R.id.text_hotspot_proxy_host);
        proxyPortView = findView(R.id.text_hotspot_proxy_port);
        socksPortView = findView(R.id.text_hotspot_socks_port);
        socksInstructionView = findView(R.id.text_socks_instruction);
        editPortsButtonView = findView(R.id.button_hotspot_edit_ports);
        logsButton = findView(R.id.button_hotspot_logs);
        updatePasswordVisibility();
        logsEnabled = hotspotManager.isWifiSupported();
        // A null summary here shows only session values or the "--" placeholders until loadQuota
        // returns.
        updateQuotaViews(null, quotaRepository.getCurrentSession());
        updateLogsVisibility();
        // Forcing 0 puts the devices button text and the summary in a consistent starting state.
        setDeviceCount(0, true);

        backButton.setOnClickListener(view -> goToMainTab());
        helpButton.setOnClickListener(view -> openHelp());
        settingsButton.setOnClickListener(view -> startActivity(new Intent(getHostContext(), HotspotSettingsActivity.class)));
        // shareButton, devicesButton, logsButton and editPortsButtonView are null-checked so
        // layouts without them still bind; the other views are used directly.
        if (shareButton != null) {
            shareButton.setOnClickListener(view -> startActivity(new Intent(getHostContext(), MobileHotspotShareActivity.class)));
        }
        if (devicesButton != null) {
            devicesButton.setOnClickListener(view -> startActivity(new Intent(getHostContext(), MobileHotspotDevicesActivity.class)));
        }
        if (logsButton != null) {
            logsButton.setOnClickListener(view -> startActivity(new Intent(getHostContext(), MobileHotspotLogsActivity.class)));
        }
        View.OnClickListener portsClickListener = view -> showPortsDialog();
        proxyPortView.setOnClickListener(portsClickListener);
        socksPortView.setOnClickListener(portsClickListener);
        if (editPortsButtonView != null) {
            editPortsButtonView.setOnClickListener(portsClickListener);
        }
        hotspotSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            // Only user presses count: programmatic changes are filtered both by
            // suppressToggleListener and by isPressed.
            if (suppressToggleListener || !buttonView.isPressed()) {
                return;
            }
            if (checked) {
                tryStartHotspot();
            } else if (sessionActive && closingDeadline > 0) {
                stopWithReason("START_CANCELLED");
            } else {
                // closing is set before applyStatus so the switch renders unchecked and disabled
                // with the closing text while disableHotspot runs.
                closing = true;
                applyStatus(hotspotManager.getSnapshot());
                hotspotManager.disableHotspot();
            }
        });
    }

    /**
     * Applies the given value through applyMaintenanceState and shows the notice dialog, at most
     * once per resume because of locationDialogShown.
     */
    private void requestLocation(int value) {
        if (locationDialogShown) {
            return;
        }
        locationDialogShown = true;
        MaintenanceUtils.applyMaintenanceState(getHostContext(), value);
        showNoticeDialog();
    }

    /**
     * Returns true, and shows the notice, only when a saved value exists and fails
     * isSwitchOn. A missing saved value never blocks.
     */
    private boolean tryRequestLocation() {
        if (!MaintenanceUtils.hasSwitchValue(getHostContext())) {
            return false;
        }
        int value = MaintenanceUtils.getSavedSwitchValue(getHostContext());
        if (MaintenanceUtils.isSwitchOn(value)) {
            return false;
        }
        requestLocation(value);
        return true;
    }

    private void registerWifiListener() {
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        // The fetch is tied to the view lifecycle owner; onFailure funnels into onServerError with
        // code -1, so both failure paths fall back to the saved value.
        MaintenanceUtils.fetchMaintenance(getHostContext(), getViewLifecycleOwner(), new MaintenanceUtils.MaintenanceCallback() {
            @Override
            public void onFailure(Exception error) {
                onServerError(-1, error.getMessage());
            }

            @Override
            public void onServerError(int code, String message) {
                permissionRequested = false;
                // Same rule as setupPage: ready only when a saved value exists and passes
                // isSwitchOn.
                wifiReady = MaintenanceUtils.hasSwitchValue(getHostContext())
                        && MaintenanceUtils.isSwitchOn(MaintenanceUtils.getSavedSwitchValue(getHostContext()));
                if (isActivityGone() || isDetachedOrDestroyed()) {
                    return;
                }
                applyStatus(hotspotManager.getSnapshot());
            }

            @Override
            public void onResult(int value, boolean wifiSupported) {
                permissionRequested = false;
                // A fresh value overrides whatever was saved; a failing value also triggers the
                // notice instead of a redraw.
                wifiReady = MaintenanceUtils.isSwitchOn(value);
                if (isActivityGone() || isDetachedOrDestroyed()) {
                    return;
                }
                if (!MaintenanceUtils.isSwitchOn(value)) {
                    requestLocation(value);
                } else {
                    applyStatus(hotspotManager.getSnapshot());
                }
            }
        });
    }

    /**
     * Called from setup, user actions, quota callbacks and status pushes; it returns early once
     * the activity or fragment is gone, so callers need no liveness check of their own.
     */
    public void applyStatus(HotspotManager.HotspotStatus2 status) {
        if (isActivityGone() || isDetachedOrDestroyed()) {
            return;
        }
        // When dhcpEnabled, connected, bluetoothEnabled and autoStart2 are all false, a
        // user-initiated close has finished: quota is reloaded once and closing is cleared.
        if (!status.dhcpEnabled && !status.connected && !status.bluetoothEnabled && !status.autoStart2) {
            if (closing) {
                loadQuota();
            }
            closing = false;
        }
        HotspotManager.HotspotConfig config = hotspotManager.loadConfig();
        HotspotManager.PortPair sessionInfo = hotspotManager.getSessionInfo();
        String ssid = config.ssid;
        String password = config.password;
        boolean hidden = config.hidden;
        // Live name and password count only while dhcpEnabled; otherwise they are null and the
        // mismatch check below is false.
        String activeName = status.dhcpEnabled ? status.ssid : null;
        String activePassword = status.dhcpEnabled ? status.password : null;
        // While the hotspot is up or starting and autoRenew is false, the host label shows a
        // fetching-address text instead of the host.
        boolean locked = (status.dhcpEnabled || status.connected) && !status.autoRenew;
        // Host text is a prompt when nothing is active, otherwise apBand when nonempty, otherwise
        // the fixed fallback address literal.
        String host = !status.dhcpEnabled && !status.connected && !status.mobileEnabled ?
                "开启热点后显示" : TextUtils.isEmpty(status.apBand) ? "192.168.49.1" : status.apBand;
        // Positive live values from the snapshot win over the saved pair; for example channel 0
        // with a saved proxyPort of 8080 shows 8080.
        int proxyPort = status.channel > 0 ? status.channel : sessionInfo.proxyPort;
        int socksPort = status.maxClients > 0 ? status.maxClients : sessionInfo.socksPort;
        boolean authActive = hotspotManager.getAuthStore().enabled;
        // True when the running hotspot reports a nonempty name and password and either differs
        // from the saved config; the actual-value rows are then shown.
        boolean mismatch = status.dhcpEnabled
                && !TextUtils.isEmpty(activeName)
                && !TextUtils.isEmpty(activePassword)
                && (!TextUtils.equals(ssid, activeName) || !TextUtils.equals(password, activePassword));

        suppressToggleListener = true;
        // Checked unless closing, when any of sessionActive, dhcpEnabled, connected or
        // mobileEnabled holds; a paused hotspot (mobileEnabled) therefore stays checked.
        hotspotSwitch.setChecked(!closing && (sessionActive || status.dhcpEnabled || status.connected || status.mobileEnabled));
        // Enabled only when ready, not starting and not closing, and either no attempt is under
        // way or its countdown is running so the user can cancel it.
        hotspotSwitch.setEnabled(wifiReady && !status.connected && (!sessionActive || closingDeadline > 0) && !closing);
        suppressToggleListener = false;

        // Title priority: closing, then an attempt, then paused, then starting, then on or off.
        if (closing) {
            toggleTitleView.setText("正在关闭热点…");
        } else if (sessionActive) {
            boolean waitingConfirmation = closingDeadline > 0;
            toggleTitleView.setText(waitingConfirmation ? getString(R.string.hotspot_closing_wait_title) : "正在准备热点…");
        } else if (status.mobileEnabled) {
            toggleTitleView.setText("热点已暂停");
        } else if (status.connected) {
            toggleTitleView.setText("正在开启热点…");
        } else {
            toggleTitleView.setText(status.dhcpEnabled ? "热点已开启" : "热点未开启");
        }
        updateToggleSummary(status, hidden);

        nameView.setText(ssid);
        passwordView.setText(password);
        actualNameLabelView.setVisibility(mismatch ? View.VISIBLE : View.GONE);
        actualNameView.setVisibility(mismatch ? View.VISIBLE : View.GONE);
        actualPasswordLabelView.setVisibility(mismatch ? View.VISIBLE : View.GONE);
        actualPasswordView.setVisibility(mismatch ? View.VISIBLE : View.GONE);
        if (mismatch) {
            actualNameView.setText(activeName);
            actualPasswordView.setText(activePassword);
        }

        proxyHostView.setText(locked ? "正在获取地址…" : host);
        proxyPortView.setText(String.valueOf(proxyPort));
        socksPortView.setText(String.valueOf(socksPort));
        // Ports become editable only when no start is under way; showPortsDialog enforces the same
        // rule.
        proxyPortView.setEnabled(!status.connected && !sessionActive);
        socksPortView.setEnabled(!status.connected && !sessionActive);
        if (editPortsButtonView != null) {
            editPortsButtonView.setEnabled(!status.connected && !sessionActive);
        }
        socksInstructionView.setText(buildStatusText(status.ipAddress, authActive, hidden));
        // Each redraw restarts polling: the pending poll is removed, a stopped hotspot forces the
        // count to 0, and a running one is polled immediately if resumed.
        mainHandler.removeCallbacks(pollRunnable);
        if (!status.dhcpEnabled) {
            setDeviceCount(0, true);
            return;
        }
        if (resumed) {
            mainHandler.post(pollRunnable);
        }
    }

    /**
     * Checks run in order: readiness, saved value, platform support, Wi-Fi, network, then an
     * existing attempt; each failing check redraws so the switch reverts from the checked state
     * the press gave it.
     */
    private void tryStartHotspot() {
        if (!wifiReady) {
            if (!permissionRequested) {
                registerWifiListener();
            }
            Toast.makeText(getHostContext(), "正在确认热点服务，请稍后再试。", Toast.LENGTH_SHORT).show();
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        if (tryRequestLocation()) {
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        if (!hotspotManager.isHotspotEnabled()) {
            Toast.makeText(getHostContext(), "此设备暂不支持热点共享", Toast.LENGTH_SHORT).show();
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        if (!checkWifiReady()) {
            return;
        }
        if (!Application.hasActiveNetwork(getHostContext())) {
            showCannotStartDialog();
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        // A second press while an attempt is under way does nothing.
        if (sessionActive) {
            return;
        }
        clearClosingState();
        // The new sequence number makes any callback still pending from an earlier attempt fail
        // isCurrent.
        sessionSeq++;
        sessionActive = true;
        applyStatus(hotspotManager.getSnapshot());
        // Set after applyStatus, whose updateToggleSummary writes the preparing text, so this
        // quota-sync text replaces it.
        toggleSummaryView.setText("正在同步热点共享额度…");
        retryCount = 0;
        openHotspotSession();
    }

    /**
     * Picks the quota mode from NetCoreService state: CONNECTED uses NODE_BYTES with the gateway
     * tag, any other state uses DIRECT_TIME with an empty tag; CONNECTING or a missing tag goes to
     * scheduleRetry.
     */
    public final void openHotspotSession() {
        if (!sessionActive || isActivityGone() || isDetachedOrDestroyed() || !checkWifiReady()) {
            return;
        }
        if (!Application.hasActiveNetwork(getHostContext())) {
            sessionActive = false;
            showCannotStartDialog();
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        ServiceState.State state = NetCoreService.getCurrentState();
        if (state == ServiceState.State.CONNECTING) {
            scheduleRetry("正在等待线路连接完成，请稍后重试。");
            return;
        }
        boolean nodeMode = state == ServiceState.State.CONNECTED;
        String mode = nodeMode ? "NODE_BYTES" : "DIRECT_TIME";
        String gatewayTag = nodeMode ? NetCoreService.getGatewayTag() : "";
        if (nodeMode && TextUtils.isEmpty(gatewayTag)) {
            scheduleRetry("线路连接信息仍在同步，请稍后重试。");
            return;
        }
        // Reset once a request actually goes out, so a later wait gets the full retry budget
        // again.
        retryCount = 0;
        // Captured so the callbacks can compare it with sessionSeq in isCurrent.
        final long seq = sessionSeq;
        quotaRepository.startSession(getViewLifecycleOwner(), mode, gatewayTag, new HotspotQuotaManager.StartCallback() {
            @Override
            public void onStarted() {
            }

            // Ignores results of a start attempt that was cancelled or replaced in the meantime.
            private boolean isCurrent() {
                return sessionActive && seq == sessionSeq && !isActivityGone() && !isDetachedOrDestroyed();
            }

            @Override
            public void onSession(HotspotQuotaSessionData session) {
                if (!isCurrent()) {
                    return;
                }
                clearClosingState();
                applyStatus(hotspotManager.getSnapshot());
                quotaSession = session;
                updateQuotaViews(quotaSummary, quotaSession);
                // A null session, or one that cannot start in the chosen mode, ends the attempt
                // with OPEN_REJECTED and shows the exhausted dialog for that mode.
                if (session == null || !session.canStartForMode(mode)) {
                    sessionActive = false;
                    quotaRepository.stopSession("OPEN_REJECTED");
                    showQuotaExhaustedDialog(mode);
                    applyStatus(hotspotManager.getSnapshot());
                    return;
                }
                // Quota is granted; the next stage is location, Wi-Fi and permission checks.
                requestPermissionsAndStart();
            }

            @Override
            public void onFailure(int code, String message) {
                if (!isCurrent()) {
                    return;
                }
                clearClosingState();
                sessionActive = false;
                quotaRepository.stopSession("OPEN_FAILED");
                applyStatus(hotspotManager.getSnapshot());
                showQuotaUnavailableDialog(message);
            }

            @Override
            public void onError(Exception error) {
                if (!isCurrent()) {
                    return;
                }
                clearClosingState();
                sessionActive = false;
                quotaRepository.stopSession("OPEN_FAILED");
                applyStatus(hotspotManager.getSnapshot());
                showDefaultQuotaError();
            }

            @Override
            public void onLease(long leaseSeconds) {
                if (!isCurrent()) {
                    return;
                }
                // The deadline is computed from the lease length, the current elapsedRealtime and
                // the previous deadline; applyStatus then enables the switch and
                // updateToggleSummary starts the per-second tick.
                closingDeadline = CountdownClock.computeDeadline(leaseSeconds, SystemClock.elapsedRealtime(), closingDeadline);
                applyStatus(hotspotManager.getSnapshot());
            }
        });
    }

    /**
     * Linear backoff: up to 6 retries with delays of 400, 800, 1200, 1600, 2000 and 2400 ms, 8400
     * ms in total; the seventh call ends the attempt and shows the given message.
     */
    public final void scheduleRetry(String message) {
        if (retryCount < 6) {
            retryCount++;
            mainHandler.removeCallbacks(retryRunnable);
            mainHandler.postDelayed(retryRunnable, 400L * retryCount);
            return;
        }
        sessionActive = false;
        applyStatus(hotspotManager.getSnapshot());
        showQuotaUnavailableDialog(message);
    }

    /**
     * Summary priority: closing, active attempt, paused (using bssid as the message), a nonempty
     * band passed as the error text to mapStartFailureMessage, starting, running with devices,
     * running without devices, then the idle prompt.
     */
    public final void updateToggleSummary(HotspotManager.HotspotStatus2 status, boolean hidden) {
        if (toggleSummaryView == null || hotspotManager == null) {
            return;
        }
        if (closing) {
            toggleSummaryView.setText("正在关闭热点…");
            return;
        }
        if (sessionActive) {
            toggleSummaryView.setText("正在准备热点…");
            // When a deadline is set, updateCountdown overwrites the preparing text with the
            // remaining seconds.
            updateCountdown();
            return;
        }
        if (status.mobileEnabled) {
            String bssid = status.bssid;
            toggleSummaryView.setText(TextUtils.isEmpty(bssid)
                    ? "热点已暂停，网络恢复后自动继续。" : mapPausedMessage(bssid));
            return;
        }
        if (!TextUtils.isEmpty(status.band)) {
            toggleSummaryView.setText(mapStartFailureMessage(status.band, hidden));
            return;
        }
        if (status.connected) {
            toggleSummaryView.setText(hidden
                    ? "正在开启隐藏热点，请稍候…" : "正在开启热点，请稍候…");
            return;
        }
        if (status.dhcpEnabled && connectedDeviceCount > 0) {
            toggleSummaryView.setText("已连接 " + connectedDeviceCount + " 台设备");
            return;
        }
        if (status.dhcpEnabled) {
            toggleSummaryView.setText("等待设备连接");
            return;
        }
        toggleSummaryView.setText(hidden
                ? "打开上方开关，开启隐藏热点。" : "打开上方开关，开始共享网络。");
    }

    /**
     * Negative counts clamp to 0; force bypasses smoothing. Without force, polls of 2 then 0 keep
     * 2 with ticks at 1, and a second 0 drops the count to 0.
     */
    public final void setDeviceCount(int count, boolean force) {
        int currentCount = Math.max(0, count);
        if (force) {
            connectedDeviceCount = currentCount;
            deviceCountTicks = 0;
        } else if (currentCount > 0) {
            connectedDeviceCount = currentCount;
            deviceCountTicks = 0;
        } else if (connectedDeviceCount > 0 && deviceCountTicks < 1) {
            deviceCountTicks++;
        } else {
            connectedDeviceCount = 0;
            deviceCountTicks = 0;
        }
        updateOnlineCount(connectedDeviceCount);
        HotspotManager manager = hotspotManager;
        if (manager == null) {
            return;
        }
        // The summary is refreshed because its running-with-devices text depends on the count.
        updateToggleSummary(manager.getSnapshot(), manager.loadConfig().hidden);
    }

    public final void updateOnlineCount(int count) {
        if (devicesButton == null) {
            return;
        }
        devicesButton.setText("在线设备（" + count + " 台）");
    }

    /**
     * Blocked while starting or during an attempt; otherwise the inputs are prefilled with the
     * saved ports and the cursor is placed at the end of each.
     */
    public final void showPortsDialog() {
        HotspotManager.HotspotStatus2 status = hotspotManager.getSnapshot();
        if (status.connected || sessionActive) {
            Toast.makeText(getHostContext(), "热点正在开启，请稍后再修改端口。", Toast.LENGTH_SHORT).show();
            return;
        }
        View contentView = LayoutInflater.from(getHostContext()).inflate(R.layout.dialog_mobile_hotspot_ports, null, false);
        TextView summaryView = contentView.findViewById(R.id.text_mobile_hotspot_ports_dialog_summary);
        EditText proxyPortInput = contentView.findViewById(R.id.edit_mobile_hotspot_proxy_port);
        EditText socksPortInput = contentView.findViewById(R.id.edit_mobile_hotspot_socks_port);
        Button cancelButton = contentView.findViewById(R.id.button_mobile_hotspot_ports_cancel);
        Button saveButton = contentView.findViewById(R.id.button_mobile_hotspot_ports_save);

        HotspotManager.PortPair sessionInfo = hotspotManager.getSessionInfo();
        proxyPortInput.setText(String.valueOf(sessionInfo.proxyPort));
        proxyPortInput.setSelection(proxyPortInput.getText() == null ? 0 : proxyPortInput.getText().length());
        socksPortInput.setText(String.valueOf(sessionInfo.socksPort));
        socksPortInput.setSelection(socksPortInput.getText() == null ? 0 : socksPortInput.getText().length());
        if (summaryView != null) {
            // bluetoothEnabled or autoStart2 picks the text saying saving restarts sharing now,
            // instead of applying at the next start.
            boolean active = status.bluetoothEnabled || status.autoStart2;
            summaryView.setText(active
                    ? "保存后将重启共享，请让已连接设备改用新端口。端口被占用时会自动更换。" : "下次开启热点时生效。端口被占用时会自动更换。");
        }

        Dialog dialog = createDialog(contentView, 560);
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        // Each port must parse into 1..65535 and the two must differ before applyProxyPorts runs;
        // any failure keeps the dialog open.
        saveButton.setOnClickListener(view -> {
            Integer proxyPort = parsePort(proxyPortInput);
            if (proxyPort == null) {
                Toast.makeText(getHostContext(), R.string.connect_hotspot_invalid_port, Toast.LENGTH_SHORT).show();
                return;
            }
            Integer socksPort = parsePort(socksPortInput);
            if (socksPort == null) {
                Toast.makeText(getHostContext(), R.string.connect_hotspot_invalid_port, Toast.LENGTH_SHORT).show();
                return;
            }
            if (proxyPort.equals(socksPort)) {
                Toast.makeText(getHostContext(), "请为 HTTP 和 SOCKS5 设置不同端口", Toast.LENGTH_SHORT).show();
                return;
            }
            HotspotManager.PortConfig applied = hotspotManager.applyProxyPorts(proxyPort, socksPort);
            dialog.dismiss();
            applyStatus(hotspotManager.getSnapshot());
            // Outcome from PortConfig: auto false means unchanged; httpEnabled with backoffEnabled
            // reports the substituted ports; httpEnabled alone reports updated; otherwise the
            // ports apply at the next start.
            if (!applied.auto) {
                Toast.makeText(getHostContext(), "端口未更改", Toast.LENGTH_SHORT).show();
            } else if (applied.httpEnabled) {
                if (applied.backoffEnabled) {
                    Toast.makeText(getHostContext(), "端口被占用，已改用 HTTP " + applied.httpPort + " / SOCKS5 " + applied.socksPort, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getHostContext(), "端口已更新", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getHostContext(), "端口已保存，下次开启热点时生效", Toast.LENGTH_SHORT).show();
            }
        });
        showTrackedDialog(dialog);
    }

    public final void showQuotaExhaustedDialog(String mode) {
        // DIRECT_TIME selects the used-up-time message; any other mode selects the used-up-traffic
        // message.
        String message = "DIRECT_TIME".equals(mode)
                ? "不连接线路的可用时间已用完，请分享获取更多。"
                : "线路共享流量已用完，请分享获取更多。";
        showTrackedDialog(new CustomDialog.Builder(getHostContext())
                .setTitle("热点共享额度已用完")
                .setMessage(message)
                .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                .create());
    }

    public final void showDefaultQuotaError() {
        showQuotaUnavailableDialog(null);
    }

    /**
     * An empty message uses a generic network hint; otherwise the lookbehind inserts the hotspot
     * prefix before each occurrence of the quota word not already preceded by it, so "共享额度不足"
     * becomes "热点共享额度不足" and "热点共享额度" stays as is.
     */
    public final void showQuotaUnavailableDialog(String message) {
        showTrackedDialog(new CustomDialog.Builder(getHostContext())
                .setTitle("热点共享额度暂不可用")
                .setMessage(TextUtils.isEmpty(message)
                        ? "暂时无法获取热点共享额度，请检查网络后重试。"
                        : message.replaceAll("(?<!热点)共享额度", "热点共享额度"))
                .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                .create());
    }

    public final void showCannotStartDialog() {
        showTrackedDialog(new CustomDialog.Builder(getHostContext())
                .setTitle("无法开启热点")
                .setMessage("开启热点前需要连接网络，请检查网络后重试。")
                .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                .create());
    }

    /**
     * Returns true when Wi-Fi is on; otherwise ends any attempt with WIFI_NOT_READY, or just
     * redraws, and shows a dialog. Callers return at once on false.
     */
    public final boolean checkWifiReady() {
        if (hotspotManager.isWifiEnabled()) {
            return true;
        }
        if (sessionActive) {
            stopWithReason("WIFI_NOT_READY");
        } else {
            applyStatus(hotspotManager.getSnapshot());
        }
        showTrackedDialog(new CustomDialog.Builder(getHostContext())
                .setTitle("无法开启热点")
                .setMessage("请先打开 WLAN，再开启热点。无需连接 Wi-Fi 网络，仍可使用移动数据。")
                .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                .create());
        return false;
    }

    public final boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getHostContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // API 28 and later ask LocationManager directly; older releases read LOCATION_MODE, where
        // a missing setting counts as off.
        if (Build.VERSION.SDK_INT >= 28) {
            return manager.isLocationEnabled();
        }
        try {
            return Settings.Secure.getInt(getHostContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException ignored) {
            return false;
        }
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        // State may have changed while the system prompt was up, so visibility, the attempt, the
        // saved value and Wi-Fi are checked again before the grants.
        if (!isVisibleToUser()) {
            stopWithReason("START_CANCELLED");
            return;
        }
        if (!sessionActive) {
            return;
        }
        if (tryRequestLocation()) {
            stopWithReason("START_CANCELLED");
            return;
        }
        if (!checkWifiReady()) {
            return;
        }
        // Any value that is not TRUE ends the attempt with PERMISSION_DENIED; an empty map passes
        // because the loop never runs.
        for (Boolean value : result.values()) {
            if (!Boolean.TRUE.equals(value)) {
                stopWithReason("PERMISSION_DENIED");
                Toast.makeText(getHostContext(), "请在系统设置中允许热点权限后重试。", Toast.LENGTH_SHORT).show();
                applyStatus(hotspotManager.getSnapshot());
                return;
            }
        }
        if (Build.VERSION.SDK_INT < 33 && !isLocationEnabled()) {
            stopWithReason("PERMISSION_NOT_READY");
            Toast.makeText(getHostContext(), "请先打开定位服务，再开启热点", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        // The attempt flag is cleared before startHotspot; from here HotspotManager status pushes
        // drive the screen.
        sessionActive = false;
        quotaRepository.prepareStart();
        hotspotManager.startHotspot();
    }

    public final void requestPermissionsAndStart() {
        if (!sessionActive || isActivityGone() || isDetachedOrDestroyed()) {
            return;
        }
        if (tryRequestLocation()) {
            stopWithReason("START_CANCELLED");
            return;
        }
        if (!checkWifiReady()) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        // On API 23 through 32, location services must be on before any permission is requested;
        // the user is sent to the location settings screen.
        if (sdk < 33 && sdk >= 23 && !isLocationEnabled()) {
            stopWithReason("PERMISSION_NOT_READY");
            Toast.makeText(getHostContext(), "请先打开定位服务，再开启热点", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            applyStatus(hotspotManager.getSnapshot());
            return;
        }
        List<String> permissions = new ArrayList<>();
        // Local network permission is checked on every release; NEARBY_WIFI_DEVICES applies from
        // API 33 and ACCESS_FINE_LOCATION from 23 to 32.
        if (!LocalNetworkPermission.isGranted(getHostContext())) {
            permissions.add("android.permission.ACCESS_LOCAL_NETWORK");
        }
        if (sdk >= 33) {
            if (ContextCompat.checkSelfPermission(getHostContext(), "android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.NEARBY_WIFI_DEVICES");
            }
        } else if (sdk >= 23) {
            if (ContextCompat.checkSelfPermission(getHostContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (!isLocationEnabled()) {
                stopWithReason("PERMISSION_NOT_READY");
                Toast.makeText(getHostContext(), "请先打开定位服务，再开启热点", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                applyStatus(hotspotManager.getSnapshot());
                return;
            }
        }
        // Missing permissions go through the launcher and continue in onPermissionResult; with
        // nothing missing the hotspot starts directly.
        if (!permissions.isEmpty()) {
            permissionLauncher.launch(permissions.toArray(new String[0]));
            return;
        }
        sessionActive = false;
        quotaRepository.prepareStart();
        hotspotManager.startHotspot();
    }

    /**
     * Bumping sessionSeq makes pending quota callbacks fail isCurrent, and removing retryRunnable
     * stops delayed reopens; these steps run even when no attempt is active.
     */
    public final void stopWithReason(String reason) {
        sessionSeq++;
        clearClosingState();
        sessionActive = false;
        mainHandler.removeCallbacks(retryRunnable);
        quotaRepository.stopSession(reason);
        applyStatus(hotspotManager.getSnapshot());
    }

    /**
     * A zero deadline means no countdown for both updateCountdown and the switch-enable rule in
     * applyStatus.
     */
    public final void clearClosingState() {
        closingDeadline = 0L;
        mainHandler.removeCallbacks(closingCountdownRunnable);
    }

    /**
     * Returns null for a null, blank, non-numeric or out-of-range entry; for example " 8080 "
     * gives 8080, while "0" and "70000" give null.
     */
    public final Integer parsePort(EditText input) {
        if (input == null || input.getText() == null) {
            return null;
        }
        String value = input.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            int port = Integer.parseInt(value);
            if (port <= 0 || port > 65535) {
                return null;
            }
            return port;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A borderless, transparent-backed dialog whose width is min(max(screen width minus both
     * margins, 0), maxWidthDp in px); at 1080 px, a 48 px margin and density 2.75, that is
     * min(984, 1540) = 984 px.
     */
    private Dialog createDialog(View contentView, int maxWidthDp) {
        Dialog dialog = new Dialog(getHostContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.connect_hotspot_server_dialog_horizontal_margin);
            int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidthDp, getResources().getDisplayMetrics());
            params.width = Math.min(Math.max(getResources().getDisplayMetrics().widthPixels - horizontalMargin * 2, 0), maxWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
        return dialog;
    }

    /**
     * Joins the nonempty parts with newlines in the order address, verification, hidden; an empty
     * address with both flags set yields two lines.
     */
    public final String buildStatusText(String ipAddress, boolean authActive, boolean hidden) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(ipAddress)) {
            builder.append(ipAddress);
        }
        if (authActive) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("已开启连接验证");
        }
        if (hidden) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("已开启隐藏热点");
        }
        return builder.toString();
    }

    public final void updateCountdown() {
        // Removing first keeps at most one tick pending on the handler.
        mainHandler.removeCallbacks(closingCountdownRunnable);
        if (!sessionActive || closingDeadline <= 0 || !resumed || isActivityGone() || isDetachedOrDestroyed()) {
            return;
        }
        long remainingSeconds = CountdownClock.remaining(closingDeadline, SystemClock.elapsedRealtime());
        // At zero or below, the confirm text is shown and no further tick is posted.
        toggleSummaryView.setText(remainingSeconds > 0
                ? getString(R.string.hotspot_closing_wait_countdown, remainingSeconds)
                : getString(R.string.hotspot_closing_wait_confirm));
        if (remainingSeconds > 0) {
            mainHandler.postDelayed(closingCountdownRunnable, 1000L);
        }
    }

    public final void loadQuota() {
        // Skipped when not resumed or offline; a call during a load only marks a reload for
        // onFinished.
        if (!resumed || !Application.hasActiveNetwork(getHostContext())) {
            return;
        }
        if (quotaLoading) {
            quotaReloadPending = true;
            return;
        }
        quotaLoading = true;
        quotaRepository.pollSummary(getViewLifecycleOwner(), new HotspotQuotaManager.SummaryCallback() {
            @Override
            public void onSummary(HotspotQuotaSummaryData summary) {
                quotaSummary = summary;
                quotaSession = quotaRepository.getCurrentSession();
                updateQuotaViews(quotaSummary, quotaSession);
            }

            @Override
            public void onFinished() {
                quotaLoading = false;
                if (quotaReloadPending) {
                    quotaReloadPending = false;
                    loadQuota();
                }
            }
        });
    }

    /**
     * Summary values are the baseline; when QuotaStateMatcher.matches returns true, the session's
     * own values replace the buckets for its mode. A null summary shows dashes, while a summary
     * with both parts disabled and no session shows the unavailable message instead.
     */
    public final void updateQuotaViews(HotspotQuotaSummaryData summary, HotspotQuotaSessionData session) {
        if (shareRemainingView == null) {
            return;
        }
        HotspotQuotaNode node = summary == null ? null : summary.getNode();
        HotspotQuotaDirect direct = summary == null ? null : summary.getDirect();
        boolean hasNode = node != null && node.isEnabled();
        boolean hasDirect = direct != null && direct.isEnabled();
        String daily = hasNode && node.getDaily() != null ? bucketQuotaText(node.getDaily()) : "--";
        String monthly = hasNode && node.getMonthly() != null ? bucketQuotaText(node.getMonthly()) : "--";
        String directText = hasDirect ? directQuotaText(direct) : "--";
        if (QuotaStateMatcher.matches(summary, session)) {
            if ("NODE_BYTES".equals(session.getMode())) {
                if (session.getDaily() != null) {
                    daily = bucketQuotaText(session.getDaily());
                }
                if (session.getMonthly() != null) {
                    monthly = bucketQuotaText(session.getMonthly());
                }
            } else if ("DIRECT_TIME".equals(session.getMode())) {
                directText = sessionQuotaText(session);
            }
        }
        boolean unavailable = summary != null && !hasNode && !hasDirect && session == null;
        quotaValuesLayout.setVisibility(unavailable ? View.GONE : View.VISIBLE);
        shareRemainingView.setVisibility(unavailable ? View.VISIBLE : View.GONE);
        if (unavailable) {
            shareRemainingView.setText("暂时无法获取热点流量和时间，请稍后重试。");
            return;
        }
        dailyQuotaView.setText(daily);
        monthlyQuotaView.setText(monthly);
        directQuotaView.setText(directText);
    }

    /**
     * Non-positive remaining seconds read as used up; otherwise the duration is shown, prefixed
     * with the unlimited-traffic text when isTraffic_unlimited is true.
     */
    public final String directQuotaText(HotspotQuotaDirect direct) {
        if (direct.getRemaining_seconds() <= 0) {
            return "可用时间已用完";
        }
        if (direct.isTraffic_unlimited()) {
            return "流量不限，剩余 " + formatDuration(direct.getRemaining_seconds());
        }
        return "剩余 " + formatDuration(direct.getRemaining_seconds());
    }

    /**
     * Same rule as directQuotaText, applied to the live session's fields.
     */
    public final String sessionQuotaText(HotspotQuotaSessionData session) {
        if (session.getRemaining_seconds() <= 0) {
            return "可用时间已用完";
        }
        if (session.isTraffic_unlimited()) {
            return "流量不限，剩余 " + formatDuration(session.getRemaining_seconds());
        }
        return "剩余 " + formatDuration(session.getRemaining_seconds());
    }

    /**
     * Shows at most the two largest units and drops the rest: 90061 seconds gives "1 天 1 小时", 3720
     * gives "1 小时 2 分钟", 45 gives "45 秒"; negatives become 0.
     */
    private String formatDuration(long seconds) {
        long safeSeconds = Math.max(0L, seconds);
        long days = safeSeconds / 86400L;
        long hours = (safeSeconds % 86400L) / 3600L;
        long minutes = (safeSeconds % 3600L) / 60L;
        if (days > 0L) {
            return days + " 天" + (hours > 0L ? " " + hours + " 小时" : "");
        }
        if (hours > 0L) {
            return hours + " 小时" + (minutes > 0L ? " " + minutes + " 分钟" : "");
        }
        if (minutes > 0L) {
            return minutes + " 分钟";
        }
        return safeSeconds + " 秒";
    }

    /**
     * Unlimited wins over any remaining bytes value.
     */
    public final String bucketQuotaText(HotspotQuotaBucket bucket) {
        if (bucket == null) {
            return "--";
        }
        if (bucket.isUnlimited()) {
            return "不限流量";
        }
        return formatBytes(bucket.getRemaining_bytes());
    }

    /**
     * Parsing to BigInteger accepts values beyond the long range; empty or non-numeric text gives
     * "--".
     */
    public final String formatBytes(String bytesText) {
        if (TextUtils.isEmpty(bytesText)) {
            return "--";
        }
        BigInteger bytes;
        try {
            bytes = new BigInteger(bytesText);
        } catch (NumberFormatException e) {
            return "--";
        }
        return ByteFormatter.format(bytes);
    }

    public final void updatePasswordVisibility() {
        // A null method shows plain text; the saved and actual password views always share the
        // same mode.
        TransformationMethod method = passwordVisible ? null : PasswordTransformationMethod.getInstance();
        passwordView.setTransformationMethod(method);
        actualPasswordView.setTransformationMethod(method);
        passwordVisibilityButton.setImageResource(passwordVisible ? R.drawable.ic_change_password_visible : R.drawable.ic_change_password_hidden);
        passwordVisibilityButton.setContentDescription(getString(passwordVisible ? R.string.hotspot_password_hide : R.string.hotspot_password_show));
    }

    /**
     * Exact texts are matched first, then the two failure prefixes, and anything else is returned
     * unchanged; in the shown code it is reached only with the nonempty band from
     * updateToggleSummary.
     */
    public final String mapStartError(String error, boolean hiddenMode) {
        switch (error) {
            case "隐藏热点启动失败：无法获取系统热点配置":
                return "无法开启隐藏热点，请关闭“隐藏热点”后重试。";
            case "请先开启 WLAN，再启动移动热点":
                return "请先打开 Wi-Fi，再开启热点。";
            case "当前系统不支持移动热点功能":
                return "此设备暂不支持热点共享。";
            case "当前设备暂时无法分配热点信道，请稍后重试":
                return "热点暂时无法开启，请稍后重试。";
            case "移动热点启动超时，请重试":
                return "热点未能及时启动，请重新开启。";
            case "移动热点启动失败":
            case "Wi-Fi Direct 初始化失败":
                return "热点未能启动，请重新打开 Wi-Fi 后再试。";
            case "当前 Wi-Fi Direct 正忙，请稍后重试":
                return "Wi-Fi 正忙，请稍后再开启热点。";
            case "Wi-Fi Direct 通道已断开，请重试":
                return "热点连接已中断，请重新开启热点。";
            case "系统限制了本机热点能力，无法开启隐藏热点":
                return "当前系统不支持隐藏热点，请关闭“隐藏热点”后重试。";
            case "当前设备未应用隐藏热点，请关闭该功能或更换设备":
                return "此设备无法隐藏热点，请关闭“隐藏热点”后重试。";
            case "当前系统热点模式冲突，无法开启隐藏热点":
                return "请先关闭系统热点，再开启隐藏热点。";
            default:
                if (error.startsWith("移动热点启动失败：")) {
                    return "热点未能启动，请重新打开 Wi-Fi 后再试。";
                }
                if (error.startsWith("隐藏热点启动失败：")) {
                    return "隐藏热点未能启动，请重试；仍无法开启时，请关闭“隐藏热点”。";
                }
                return error;
        }
    }

    /**
     * Two known pause texts are rewritten into shorter forms; any other text passes through
     * unchanged.
     */
    public final String mapPausedMessage(String message) {
        if ("已暂停热点；重新启用移动网络后将自动继续开启。".equals(message)) {
            return "热点已暂停，移动网络恢复后自动继续。";
        }
        if ("已暂停热点；重新连接 WiFi 后将自动开启。".equals(message)) {
            return "热点已暂停，重新连接 Wi-Fi 后自动恢复。";
        }
        return message;
    }

    /**
     * Adds the failure prefix unless the mapped text already starts with it; an empty mapping
     * falls back to a generic message.
     */
    public final String mapStartFailureMessage(String error, boolean hiddenMode) {
        String message = mapStartError(error, hiddenMode);
        if (TextUtils.isEmpty(message)) {
            return "热点未能开启，请稍后重试。";
        }
        if (message.startsWith("开启失败")) {
            return message;
        }
        return "开启失败：" + message;
    }

    public final void updateLogsVisibility() {
        // The logs button is shown only when isWifiSupported returns true.
        logsEnabled = hotspotManager != null && hotspotManager.isWifiSupported();
        if (logsButton != null) {
            logsButton.setVisibility(logsEnabled ? View.VISIBLE : View.GONE);
        }
    }

    private void openHelp() {
        Intent intent = new Intent(getHostContext(), WebActivity.class);
        intent.putExtra("url", unnamed.ApiUrls.h5Url("page/mobile_hotspot_help"));
        startActivity(intent);
    }

    /**
     * Each run checks that the page is resumed and the hotspot is up, builds the client list on
     * the executor, then sets the count through runIfAlive and schedules the next poll 3 seconds
     * after completion, so polls never overlap one another.
     */
    public static class PollTask implements Runnable {
        public final MobileHotspotFragment owner;

        public PollTask(MobileHotspotFragment owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (!owner.resumed || owner.isDetachedOrDestroyed()) {
                return;
            }
            // A stopped hotspot forces the count to 0 and ends the chain until applyStatus or
            // onResume posts a new poll.
            if (!owner.hotspotManager.getSnapshot().dhcpEnabled) {
                owner.setDeviceCount(0, true);
                return;
            }
            owner.executor.execute(() -> {
                List<?> clients = owner.hotspotManager.buildClientList();
                owner.runIfAlive(() -> {
                    owner.setDeviceCount(clients.size(), false);
                    if (owner.resumed && !owner.isActivityGone()) {
                        owner.mainHandler.postDelayed(owner.pollRunnable, 3000L);
                    }
                });
            });
        }
    }
}
