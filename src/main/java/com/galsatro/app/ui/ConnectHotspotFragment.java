/*
 * Connects this device to a hotspot through HotspotConnectVpnService. It finds the hotspot
 * endpoint for the current network, checks maintenance mode, VPN permission and credentials before
 * each connect, and mirrors the service's state and notices into views and dialogs. Status comes
 * from service snapshots read by refreshStatus, which is triggered by lifecycle calls, a state
 * broadcast and a one-second poller. Endpoint probes, account actions and backup receipt run on
 * two single-thread executors and post back to the main handler, where generation counters drop
 * stale results. setupPage must create those executors and bind views before any of this runs.
 */
package com.galsatro.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.VpnStartHelper;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.hotspot.AccountAuthClient;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotPreferences;
import com.galsatro.app.hotspot.HotspotRedemptionCodeStore;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.DeferredActionGate;
import unnamed.HotspotDiagnostics;
import unnamed.HotspotEndpoints;
import unnamed.LoadingDialogFactory;
import unnamed.LocalNetworkPermission;
import unnamed.MaintenanceUtils;
import unnamed.MessageFormatter;
import unnamed.NetworkIdentity;

public class ConnectHotspotFragment extends HotspotPageFragment {
    public AppCompatButton redeemButton;
    public AppCompatButton changePasswordButton;
    public View trafficLayout;
    public TextView uploadText;
    public TextView downloadText;
    public AppCompatButton connectButton;
    public View logsCard;
    public View logsEntry;
    /**
     * True while stateReceiver is registered. onPause unregisters only when it is set, and
     * refreshStatus re-arms the one-second poller only while it is true.
     */
    public boolean receiverRegistered;
    /**
     * Latch so handleMaintenance shows the blocked notice and leaves the page at most once.
     * onResume clears it each time the page resumes.
     */
    public boolean maintenanceHandled;
    /**
     * Set on the first resume and never cleared, so the deferred initial probe in onResume is
     * queued once per fragment instance.
     */
    public boolean initialProbeDone;
    /**
     * Last text written to statusText. renderStatus and showConnectingState compare against it so
     * an unchanged status does not trigger setText.
     */
    public String lastStatusText;
    /**
     * The "upload|download" pair last rendered by updateTrafficStats. It is set to null whenever
     * the traffic row is hidden, so the next CONNECTED refresh always rewrites both values.
     */
    public String lastTrafficKey;
    /**
     * Set when a connect starts or the service reports CONNECTING, and cleared on CONNECTED,
     * PAUSED or a manual stop. If DISCONNECTED arrives while it is still true,
     * handleStateTransition treats the attempt as a failure.
     */
    public boolean connectInProgress;
    /**
     * True while a query, redeem or change-password request is in flight. It disables the account
     * buttons and blocks restoreBackup.
     */
    public boolean accountBusy;
    /**
     * Id of the last redeem notice handled. A snapshot repeating the same id is ignored, so its
     * dialog appears once.
     */
    public long lastRedeemId;
    /**
     * Id of the last backup offer handled, with the same duplicate suppression as lastRedeemId.
     */
    public long lastOfferId;
    /**
     * Key of the last probe error dialog shown. connectHotspot resets it to null so a new attempt
     * can show the same error again.
     */
    public String lastErrorKey;
    /**
     * Account returned by the last successful account action. Account actions other than a query
     * require it to be non-null.
     */
    public AccountAuthClient.AccountInfo accountInfo;
    /**
     * When true, CredentialWatcher ignores edits. onAccountActionResult sets it around a
     * programmatic password change.
     */
    public boolean suppressWatch;
    /**
     * Incremented for each account action, on credential edits and on view destruction.
     * onAccountActionResult drops any result whose captured value no longer matches.
     */
    public long queryGeneration;
    /**
     * True from the start of restoreBackup until onBackupReceived runs. It prevents a second
     * restore or an account action from overlapping.
     */
    public boolean backupReceiving;
    /**
     * True while an endpoint probe is running on probeExecutor. It stops a second probe from
     * starting in parallel.
     */
    public boolean probePending;
    /**
     * True while a user-started connect waits for endpoint discovery. A probe result is then
     * routed to onConnectEndpointResolved instead of onEndpointProbed.
     */
    public boolean connectPending;
    /**
     * Incremented for each probe and whenever pending probes are abandoned. Probe results carrying
     * an older value are ignored.
     */
    public long probeGeneration;
    /**
     * Together with endpointHost, this is the discovered endpoint. hasValidEndpoint accepts the
     * pair only while lastNetworkKey still matches the current network.
     */
    public int endpointPort;
    public Dialog loadingDialog;
    public ExecutorService ioExecutor;
    public TextView serverText;
    public ExecutorService probeExecutor;
    public TextView portText;
    public SwitchMaterial authSwitch;
    public ActivityResultLauncher<Intent> vpnLauncher;
    public View authFieldsLayout;
    public DeferredActionGate deferredGate;
    public AppCompatEditText usernameEdit;
    public boolean resumed;
    public AppCompatEditText passwordEdit;
    public AppCompatButton queryButton;
    public TextView statusText;
    public TextView remainingTrafficText;
    public TextView expireTimeText;
    public View accountPanel;
    public TextView accountSummaryText;
    public TextView accountStatusText;
    public TextView deviceLimitText;
    public TextView onlineDevicesText;
    public TextView accountTrafficText;
    public TextView accountExpireText;
    public TextView redeemSummaryText;
    public AppCompatEditText redeemCodeEdit;
    /**
     * Main-looper handler. Every background result is posted here, so all the fields of this
     * fragment are read and written on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards the VPN permission activity so only one launch is in flight. It is cleared in the
     * vpnLauncher callback or when a launch is skipped or fails.
     */
    public final AtomicBoolean launching = new AtomicBoolean(false);
    /**
     * Delayed status refresh, posted by pollStatus and by refreshStatus while a session is active.
     */
    public final Runnable statusPoller = () -> refreshStatus(false);
    /**
     * Runs probeEndpoint. scheduleProbe posts it immediately or after 3000 ms, and cancels any
     * copy already queued.
     */
    public final Runnable reprobeRunnable = () -> probeEndpoint();
    /**
     * Last state handled by handleStateTransition. Comparing against it detects transitions such
     * as CONNECTED to DISCONNECTED.
     */
    public HotspotConnectVpnService.ConnectionState connectionState = HotspotConnectVpnService.ConnectionState.DISCONNECTED;
    /**
     * Name of the account action in flight ("query", "redeem" or "change_password"), used to
     * choose loading labels. It is empty when nothing is pending.
     */
    public String pendingAction = "";
    /**
     * Sanitized message from the last account action or redeem notice. It is shown above the
     * redeem summary while an account is loaded.
     */
    public String lastResultMessage = "";
    /**
     * Network identity the current endpoint belongs to. It starts empty, so the first
     * syncNetworkKey on any network clears the endpoint.
     */
    public String lastNetworkKey = "";
    public String endpointHost = "";
    public final TextWatcher credentialWatcher = new CredentialWatcher();
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(context);
            // A change of state relative to connectionState refreshes at once. Any other broadcast
            // is coalesced into a refresh 200 ms later.
            pollStatus(status.state != connectionState);
        }
    };

    /**
     * Uses binary units with thresholds at 1024, 1048576 and 1073741824 bytes, and GB as the
     * largest unit. Examples: 1536 gives "1.5KB", 5242880 gives "5.00MB". Locale.US keeps the dot
     * as the decimal separator whatever the device locale. Values below 1024, including negatives,
     * print as a raw byte count.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1048576) {
            return String.format(Locale.US, "%.1fKB", Float.valueOf(bytes / 1024.0f));
        }
        if (bytes < 1073741824) {
            return String.format(Locale.US, "%.2fMB", Float.valueOf((bytes / 1024.0f) / 1024.0f));
        }
        return String.format(Locale.US, "%.2fGB", Float.valueOf(((bytes / 1024.0f) / 1024.0f) / 1024.0f));
    }

    /**
     * Non-cancelable statement dialog shown before the VPN permission request. The launch happens
     * in the dismiss listener, after the dialog is gone, and only if the negative button set the
     * flag. The one-element array lets the button lambda change a value the dismiss lambda reads.
     * Pressing the positive button only dismisses, so no permission request follows.
     */
    private void showStatementDialog(Intent intent) {
        final boolean[] acceptedFlag = {false};
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle("声明").setStyle(3).setCancelable(false)
                .setMessage(getString(R.string.statement_content))
                .setNegativeButton("同意", (d, w) -> {
                    acceptedFlag[0] = true;
                    VpnStartHelper.acceptVpnStatement(getHostContext());
                    d.dismiss();
                })
                .setPositiveButton("拒绝", (d, w) -> d.dismiss())
                .create();
        // Dismissal happens on both buttons. The flag decides whether the permission intent is
        // launched.
        dialog.setOnDismissListener(d -> {
            if (acceptedFlag[0]) launchVpnIntent(intent);
        });
        showTrackedDialog(dialog);
    }

    /**
     * Looks up every view and wires its listeners. back, settings, connectButton and the text
     * fields used by the render methods are dereferenced without null checks, so the layout must
     * contain them. The other views are optional and guarded.
     */
    private void bindViews() {
        ImageView back = (ImageView) findView(R.id.btn_back);
        ImageView settings = (ImageView) findView(R.id.btn_hotspot_connect_settings);
        TextView help = (TextView) findView(R.id.text_connect_hotspot_help);
        serverText = (TextView) findView(R.id.text_hotspot_connect_server);
        portText = (TextView) findView(R.id.text_hotspot_connect_port);
        authSwitch = (SwitchMaterial) findView(R.id.switch_hotspot_connect_auth);
        authFieldsLayout = findView(R.id.layout_hotspot_connect_auth_fields);
        usernameEdit = (AppCompatEditText) findView(R.id.edit_hotspot_connect_auth_username);
        passwordEdit = (AppCompatEditText) findView(R.id.edit_hotspot_connect_auth_password);
        queryButton = (AppCompatButton) findView(R.id.button_hotspot_connect_query_account);
        statusText = (TextView) findView(R.id.text_hotspot_connect_status);
        remainingTrafficText = (TextView) findView(R.id.text_hotspot_connect_auth_remaining_traffic);
        expireTimeText = (TextView) findView(R.id.text_hotspot_connect_auth_expire_time);
        accountPanel = findView(R.id.layout_hotspot_connect_account_panel);
        accountSummaryText = (TextView) findView(R.id.text_hotspot_connect_account_summary);
        accountStatusText = (TextView) findView(R.id.text_hotspot_connect_account_status);
        deviceLimitText = (TextView) findView(R.id.text_hotspot_connect_account_device_limit);
        onlineDevicesText = (TextView) findView(R.id.text_hotspot_connect_account_online_devices);
        accountTrafficText = (TextView) findView(R.id.text_hotspot_connect_account_remaining_traffic);
        accountExpireText = (TextView) findView(R.id.text_hotspot_connect_account_expire_time);
        redeemSummaryText = (TextView) findView(R.id.text_hotspot_connect_redeem_summary);
        redeemCodeEdit = (AppCompatEditText) findView(R.id.edit_hotspot_connect_redeem_code);
        redeemButton = (AppCompatButton) findView(R.id.button_hotspot_connect_redeem);
        changePasswordButton = (AppCompatButton) findView(R.id.button_hotspot_connect_change_password);
        trafficLayout = findView(R.id.layout_hotspot_connect_traffic);
        uploadText = (TextView) findView(R.id.text_hotspot_connect_traffic_upload);
        downloadText = (TextView) findView(R.id.text_hotspot_connect_traffic_download);
        connectButton = (AppCompatButton) findView(R.id.button_hotspot_connect);
        logsCard = findView(R.id.card_hotspot_connect_logs_entry);
        logsEntry = findView(R.id.layout_hotspot_connect_logs_entry);

        // Runs before the listeners are attached, so the logs entry shows or hides based on the
        // diagnostic flag from the first frame.
        updateLogsEntryVisibility();
        back.setOnClickListener(v -> goToMainTab());
        settings.setOnClickListener(v -> startActivity(new Intent(getHostContext(), ConnectHotspotSettingsActivity.class)));
        if (help != null) help.setOnClickListener(v -> openHelp());
        if (logsEntry != null) logsEntry.setOnClickListener(v -> startActivity(new Intent(getHostContext(), ConnectHotspotLogsActivity.class)));
        connectButton.setOnClickListener(v -> onConnectClicked());
        if (queryButton != null) queryButton.setOnClickListener(v -> onQueryClicked());
        if (redeemButton != null) redeemButton.setOnClickListener(v -> onRedeemClicked());
        if (changePasswordButton != null) changePasswordButton.setOnClickListener(v -> onChangePasswordClicked());
        // Visibility follows every checked change, including programmatic ones from
        // restoreFormState and the credentials dialog.
        if (authSwitch != null) authSwitch.setOnCheckedChangeListener((btn, checked) -> {
            setAuthFieldsVisible(checked);
            // isPressed separates a user tap from setChecked calls. Only a tap clears account
            // state and saves the form, so restoring or applying settings does not reset the panel
            // a second time.
            if (!btn.isPressed()) return;
            resetOnCredentialEdit();
            persistAuthForm();
        });
        attachWatchers();
    }

    /**
     * compareAndSet lets only one caller through until the flag is cleared. The launch is posted
     * so it runs after the current callback, such as a dialog dismissal, finishes. If the page is
     * no longer visible or launch throws, the flag is cleared so a later tap can try again.
     * Otherwise the vpnLauncher result callback clears it.
     */
    private void launchVpnIntent(Intent intent) {
        if (!launching.compareAndSet(false, true)) return;
        handler.post(() -> {
            if (!isVisibleToUser()) {
                launching.set(false);
                return;
            }
            try {
                vpnLauncher.launch(intent);
            } catch (Throwable ignored) {
                launching.set(false);
            }
        });
    }

    /**
     * Builds a title-less, cancelable dialog with a transparent window background. Width is the
     * smaller of the screen width minus both margins (never negative) and widthDp converted to
     * pixels. Example: a 1080 px screen with a 48 px margin and 520 dp at density 2.75 gives
     * min(984, 1430) = 984 px. Height wraps the content.
     */
    public final Dialog createSizedDialog(View contentView, int widthDp) {
        Dialog dialog = new Dialog(getHostContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.connect_hotspot_server_dialog_horizontal_margin);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int targetDialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getResources().getDisplayMetrics());
            params.width = Math.min(Math.max(screenWidth - (horizontalMargin * 2), 0), targetDialogWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
        return dialog;
    }

    /**
     * Does nothing while the page is not resumed. Removing the pending poll first means a burst of
     * broadcasts produces one refresh, 200 ms after the last broadcast.
     */
    public final void pollStatus(boolean immediate) {
        if (!resumed) return;
        handler.removeCallbacks(statusPoller);
        if (immediate) {
            refreshStatus(false);
            return;
        }
        handler.postDelayed(statusPoller, 200L);
    }

    /**
     * Saves the form first so the stored credentials match what is on screen. VpnService.prepare
     * returns null when VPN permission is already granted, and then the connect starts directly.
     * Otherwise the system consent intent must be launched, behind the statement dialog if it has
     * not been accepted. After consent, the vpnLauncher callback posts connectHotspot.
     */
    public final void startConnect() {
        if (isBlockedByMaintenance()) return;
        persistAuthForm();
        Intent vpnIntent = VpnService.prepare(getHostContext());
        if (vpnIntent != null) {
            if (VpnStartHelper.isVpnStatementAccepted(getHostContext())) launchVpnIntent(vpnIntent);
            else showStatementDialog(vpnIntent);
            return;
        }
        connectHotspot();
    }

    /**
     * Automatic endpoint probing runs only while the page is resumed, local network permission is
     * granted and the service is DISCONNECTED or PAUSED.
     */
    public final boolean canAutoConnect(HotspotConnectVpnService.ConnectionStatus status) {
        return resumed && LocalNetworkPermission.isGranted(getHostContext()) && isIdleState(status);
    }

    /**
     * Safe to call repeatedly. The reference is cleared so a later call does not dismiss the same
     * dialog twice.
     */
    public final void dismissLoadingDialog() {
        if (loadingDialog == null) return;
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    public final void showResultDialog(String title, String message) {
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(title)
                .setMessage(MessageFormatter.sanitize(message))
                .setNegativeButton(getString(R.string.connect_hotspot_redeem_ack), (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * Loads saved settings into the form. It first drops any endpoint and pending probe state.
     * setChecked and setText fire the switch and text listeners, but the unpressed switch skips
     * its reset. The final resetOnCredentialEdit clears account state and redraws the panel to
     * match the restored switch, even when the edit fields are absent.
     */
    public final void restoreFormState() {
        HotspotPreferences.ProxyConfig settings = HotspotPreferences.loadSettings(getHostContext());
        resetConnectionState();
        if (authSwitch != null) authSwitch.setChecked(settings.auth.enabled);
        setAuthFieldsVisible(settings.auth.enabled);
        if (usernameEdit != null) usernameEdit.setText(settings.auth.username);
        if (passwordEdit != null) passwordEdit.setText(settings.auth.password);
        resetOnCredentialEdit();
    }

    public final void showAuthExpiredDialog(String detail) {
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(getString(R.string.connect_hotspot_auth_expired_disconnect_notice_title))
                .setMessage(MessageFormatter.formatDisconnectNotice(detail))
                .setNegativeButton("知道了", (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * Returns the first non-null record whose matchesUsername accepts the name, or null when none
     * does or the list is empty.
     */
    public final HotspotAuthenticationStore.UserRecord findMatchingCredential(List<HotspotAuthenticationStore.UserRecord> records, String username) {
        for (HotspotAuthenticationStore.UserRecord record : records) {
            if (record != null && record.matchesUsername(username)) return record;
        }
        return null;
    }

    public final void showUserDisabledDialog(String detail) {
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(getString(R.string.connect_hotspot_auth_user_disabled_disconnect_notice_title))
                .setMessage(MessageFormatter.formatDisconnectNotice(detail))
                .setNegativeButton("知道了", (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * A conflict is a backup user with a non-empty name that matches a local user whose stored
     * fields differ. Backup users with no local match, or identical to their local match, are not
     * conflicts. Example: local {a, b}, backup {a with a new password, b unchanged, c} gives a
     * single conflict, for a. Both sides are stored as copy() results.
     */
    public final ArrayList<ConflictItem> buildConflictItems(List<HotspotAuthenticationStore.UserRecord> portalUsers) {
        ArrayList<ConflictItem> conflicts = new ArrayList<>();
        List<HotspotAuthenticationStore.UserRecord> localUsers = HotspotAuthenticationStore.loadUsers(getHostContext());
        for (HotspotAuthenticationStore.UserRecord portal : portalUsers) {
            if (portal == null || TextUtils.isEmpty(portal.username)) continue;
            HotspotAuthenticationStore.UserRecord local = findMatchingCredential(localUsers, portal.username);
            if (local == null || isSameCredential(local, portal)) continue;
            conflicts.add(new ConflictItem(local.copy(), portal.copy()));
        }
        return conflicts;
    }

    /**
     * Prefills the dialog from the trimmed form values. On confirm it turns the auth switch on and
     * writes both fields, which makes CredentialWatcher clear account state, then saves the form.
     * When connectAfterApply is true it re-enters onConnectClicked, so every connect check runs
     * again with the new credentials.
     */
    public final void showAuthCredentialsDialog(String title, String summary, boolean connectAfterApply) {
        View contentView = LayoutInflater.from(getHostContext()).inflate(R.layout.dialog_connect_hotspot_auth_credentials, null, false);
        TextView titleText = contentView.findViewById(R.id.text_connect_hotspot_auth_dialog_title);
        TextView summaryText = contentView.findViewById(R.id.text_connect_hotspot_auth_dialog_summary);
        AppCompatEditText usernameText = contentView.findViewById(R.id.edit_connect_hotspot_auth_dialog_username);
        AppCompatEditText passwordText = contentView.findViewById(R.id.edit_connect_hotspot_auth_dialog_password);
        AppCompatButton cancelButton = contentView.findViewById(R.id.button_connect_hotspot_auth_dialog_cancel);
        AppCompatButton confirmButton = contentView.findViewById(R.id.button_connect_hotspot_auth_dialog_confirm);
        titleText.setText(title);
        summaryText.setText(summary);
        if (usernameEdit != null && usernameEdit.getText() != null) usernameText.setText(usernameEdit.getText().toString().trim());
        if (passwordEdit != null && passwordEdit.getText() != null) passwordText.setText(passwordEdit.getText().toString().trim());
        Dialog dialog = createSizedDialog(contentView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            String username = usernameText.getText() == null ? "" : usernameText.getText().toString().trim();
            String password = passwordText.getText() == null ? "" : passwordText.getText().toString().trim();
            // Each value must be one or more characters from 0x21 to 0x7E, which is printable
            // ASCII without the space. For example, "" and "a b" are rejected, and so is any
            // non-ASCII character.
            if (!username.matches("[\\x21-\\x7E]+") || !password.matches("[\\x21-\\x7E]+")) {
                Toast.makeText(getHostContext(), R.string.connect_hotspot_auth_invalid_credentials, Toast.LENGTH_SHORT).show();
                return;
            }
            if (authSwitch != null) authSwitch.setChecked(true);
            if (usernameEdit != null) usernameEdit.setText(username);
            if (passwordEdit != null) passwordEdit.setText(password);
            persistAuthForm();
            dialog.dismiss();
            if (connectAfterApply) onConnectClicked();
        });
        showTrackedDialog(dialog);
    }

    /**
     * Besides the toast, this queues an immediate re-probe so the endpoint may be found by the
     * next tap.
     */
    public final void showEndpointUnavailable() {
        Toast.makeText(getHostContext(), R.string.connect_hotspot_auto_endpoint_unavailable, Toast.LENGTH_SHORT).show();
        scheduleProbe(HotspotConnectVpnService.getStatus(getHostContext()), true);
    }

    /**
     * Returns 0 unless the stored endpoint is valid for the current network.
     */
    public final int resolvePort() {
        return hasValidEndpoint() ? endpointPort : 0;
    }

    /**
     * Lists each conflict with skip checked by default. Skip-all and overwrite-all set every row
     * at once. Confirm imports using the chosen values. Cancel, or dismissing the dialog another
     * way, imports nothing. The dialog is not shown if the page has gone away.
     */
    public final void showBackupConflictDialog(AccountAuthClient.AuthSnapshot snapshot, ArrayList<ConflictItem> conflicts) {
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        View contentView = LayoutInflater.from(getHostContext()).inflate(R.layout.dialog_connect_hotspot_backup_conflicts, null, false);
        TextView summaryText = contentView.findViewById(R.id.text_connect_hotspot_backup_conflict_summary);
        LinearLayout listLayout = contentView.findViewById(R.id.layout_connect_hotspot_backup_conflicts);
        AppCompatButton skipAllButton = contentView.findViewById(R.id.button_connect_hotspot_backup_conflict_skip_all);
        AppCompatButton overwriteAllButton = contentView.findViewById(R.id.button_connect_hotspot_backup_conflict_overwrite_all);
        AppCompatButton cancelButton = contentView.findViewById(R.id.button_connect_hotspot_backup_conflict_cancel);
        AppCompatButton confirmButton = contentView.findViewById(R.id.button_connect_hotspot_backup_conflict_confirm);
        summaryText.setText(getString(R.string.connect_hotspot_backup_conflict_summary, Integer.valueOf(conflicts.size())));
        ArrayList<ConflictRow> rows = buildConflictRows(listLayout, conflicts);
        Dialog dialog = createSizedDialog(contentView, 560);
        skipAllButton.setOnClickListener(v -> applyConflictChoices(rows, false));
        overwriteAllButton.setOnClickListener(v -> applyConflictChoices(rows, true));
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            Toast.makeText(getHostContext(), R.string.connect_hotspot_backup_conflict_cancelled, Toast.LENGTH_SHORT).show();
        });
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            importBackup(snapshot, conflicts);
        });
        showTrackedDialog(dialog);
    }

    /**
     * Returns the empty string unless the stored endpoint is valid for the current network.
     * connectHotspot and buildAccountRequest treat empty as unavailable.
     */
    public final String resolveHost() {
        return hasValidEndpoint() ? endpointHost : "";
    }

    /**
     * Dismisses any earlier loading dialog first, so at most one is tracked in loadingDialog.
     */
    public final void showLoadingDialog() {
        dismissLoadingDialog();
        loadingDialog = LoadingDialogFactory.create(getHostContext(), getString(R.string.connect_hotspot_backup_receive_loading));
        loadingDialog.show();
    }

    /**
     * Results from an earlier action, or from before a credential edit or view destruction, fail
     * the generation check and are dropped. A result without an account clears accountInfo only
     * for a query, so a failed redeem or password change keeps the loaded account. A query reports
     * only failures, as a toast. Other actions show a titled result dialog when showDialog is
     * true.
     */
    public final void onAccountActionResult(long generation, String action, String newPassword, HotspotEndpoints.EndpointState endpoint, AccountAuthClient.AccountQueryResult result, boolean showDialog) {
        if (generation != queryGeneration || isActivityGone() || isDetachedOrDestroyed()) return;
        // The background call may have resolved a different endpoint. Adopting it here updates the
        // server and port views.
        applyEndpoint(endpoint);
        accountBusy = false;
        pendingAction = "";
        AccountAuthClient.AccountInfo info = result.account;
        if (info != null) {
            accountInfo = info;
        } else if (TextUtils.equals("query", action)) {
            accountInfo = null;
        }
        lastResultMessage = MessageFormatter.sanitize(result.message);
        // A successful redeem clears the code field so the same code is not submitted twice.
        if (result.success && TextUtils.equals("redeem", action)) {
            if (redeemCodeEdit != null) redeemCodeEdit.setText("");
        }
        // After a successful password change the form must hold the new password, or the next
        // request would use the old one.
        if (result.success && TextUtils.equals("change_password", action) && !TextUtils.isEmpty(newPassword)) {
            if (passwordEdit != null) {
                // Keep the watcher from clearing the freshly loaded account state
                suppressWatch = true;
                passwordEdit.setText(newPassword);
                suppressWatch = false;
                persistAuthForm();
            }
        }
        // Redraws the panel now that accountBusy is false, so the buttons are enabled again and
        // show their normal labels.
        refreshAccountPanel(HotspotConnectVpnService.getStatus(getHostContext()));
        if (TextUtils.equals("query", action)) {
            if (!result.success || result.account == null) {
                Toast.makeText(getHostContext(), MessageFormatter.sanitize(result.message), Toast.LENGTH_SHORT).show();
            }
        } else if (showDialog) {
            boolean changePassword = TextUtils.equals("change_password", action);
            int titleRes;
            if (result.success) {
                titleRes = changePassword ? R.string.connect_hotspot_account_change_password_success_title : R.string.connect_hotspot_redeem_success_title;
            } else {
                titleRes = changePassword ? R.string.connect_hotspot_account_change_password_failed_title : R.string.connect_hotspot_redeem_failed_title;
            }
            showResultDialog(getString(titleRes), MessageFormatter.sanitize(result.message));
        }
    }

    /**
     * The new password must be 1 to 64 printable ASCII characters without spaces. For example,
     * "abc def" and a 65-character value are rejected. It must also equal the confirmation. The
     * request itself authenticates with the credentials currently in the form.
     */
    public final void showChangePasswordDialog() {
        View contentView = LayoutInflater.from(getHostContext()).inflate(R.layout.dialog_connect_hotspot_account_change_password, null, false);
        AppCompatEditText newPasswordEdit = contentView.findViewById(R.id.edit_connect_hotspot_change_password_new);
        AppCompatEditText confirmPasswordEdit = contentView.findViewById(R.id.edit_connect_hotspot_change_password_confirm);
        AppCompatButton cancelButton = contentView.findViewById(R.id.button_connect_hotspot_change_password_cancel);
        AppCompatButton confirmButton = contentView.findViewById(R.id.button_connect_hotspot_change_password_confirm);
        Dialog dialog = createSizedDialog(contentView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            String newPassword = newPasswordEdit.getText() == null ? "" : newPasswordEdit.getText().toString().trim();
            String confirmPassword = confirmPasswordEdit.getText() == null ? "" : confirmPasswordEdit.getText().toString().trim();
            if (!newPassword.matches("[\\x21-\\x7E]{1,64}")) {
                Toast.makeText(getHostContext(), R.string.connect_hotspot_account_change_password_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!TextUtils.equals(newPassword, confirmPassword)) {
                Toast.makeText(getHostContext(), R.string.connect_hotspot_account_change_password_mismatch, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            startAccountAction("change_password", null, newPassword, true);
        });
        showTrackedDialog(dialog);
    }

    public final void handleBackupOffer(HotspotConnectVpnService.BackupOffer offer) {
        // Invalid offers and an id already handled are ignored. The id is recorded before the
        // lifecycle check, so an offer skipped while the page was gone is not shown again.
        if (!offer.isValid() || offer.id == lastOfferId) return;
        lastOfferId = offer.id;
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(R.string.connect_hotspot_backup_offer_title)
                .setMessage(MessageFormatter.sanitize(offer.message))
                .setCancelable(false)
                .setPositiveButton(R.string.connect_hotspot_backup_offer_reject, (d, w) -> {
                    HotspotConnectVpnService.dismissBackupOffer(getHostContext());
                    d.dismiss();
                })
                .setNegativeButton(R.string.connect_hotspot_backup_offer_accept, (d, w) -> {
                    d.dismiss();
                    restoreBackup(offer.payload);
                })
                .create();
        showTrackedDialog(dialog);
    }

    public final void showProbeErrorDialog(String title, String message, String host, int port) {
        String key = title + "|" + message + "|" + host + ":" + port;
        if (TextUtils.equals(lastErrorKey, key)) return;
        lastErrorKey = key;
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(title)
                .setMessage(MessageFormatter.sanitize(message))
                .setNegativeButton(getString(R.string.connect_hotspot_redeem_ack), (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * With no conflicts the backup is imported straight away, using the empty list.
     */
    public final void handleBackupBundle(AccountAuthClient.AuthSnapshot snapshot) {
        ArrayList<ConflictItem> conflicts = buildConflictItems(snapshot.users);
        if (!conflicts.isEmpty()) {
            showBackupConflictDialog(snapshot, conflicts);
            return;
        }
        importBackup(snapshot, conflicts);
    }

    /**
     * Informational only. Dismissing it takes no action.
     */
    public final void showDisconnectOtherFirst() {
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle("请先断开加速")
                .setMessage("请先到“加速”页断开连接，再使用“连接热点”。")
                .setNegativeButton("知道了", (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * The loading dialog and backupReceiving are cleared on every path, including when the page is
     * gone, so a later restore is not blocked. On failure the server message is shown, or a
     * default when it is empty.
     */
    public final void onBackupReceived(HotspotEndpoints.EndpointState endpoint, AccountAuthClient.AuthStoreResult result) {
        if (isActivityGone() || isDetachedOrDestroyed()) {
            dismissLoadingDialog();
            backupReceiving = false;
            return;
        }
        dismissLoadingDialog();
        backupReceiving = false;
        applyEndpoint(endpoint);
        if (result.success && result.data != null) {
            handleBackupBundle(result.data);
            return;
        }
        showResultDialog(getString(R.string.connect_hotspot_backup_receive_failed_title),
                TextUtils.isEmpty(result.message) ? getString(R.string.connect_hotspot_backup_receive_failed_default) : result.message);
    }

    /**
     * A password change requires an account loaded by a previous query.
     */
    public final void onChangePasswordClicked() {
        if (accountBusy) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_action_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        if (accountInfo == null) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_requires_query, Toast.LENGTH_SHORT).show();
            return;
        }
        showChangePasswordDialog();
    }

    public final void showTrafficExhaustedDialog(String detail) {
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(getString(R.string.connect_hotspot_auth_traffic_exhausted_disconnect_notice_title))
                .setMessage(MessageFormatter.formatDisconnectNotice(detail))
                .setNegativeButton("知道了", (d, w) -> d.dismiss())
                .create();
        showTrackedDialog(dialog);
    }

    /**
     * Handles the probe started by startConnectFlow. A stale generation is ignored. If the network
     * changed while probing, the result is discarded, a new probe is queued and the user must tap
     * again, because connectPending is cleared. A usable endpoint is stored and the connect
     * continues through startConnect. Otherwise the user sees the unavailable toast and probing
     * resumes.
     */
    public final void onConnectEndpointResolved(long generation, String networkKey, HotspotEndpoints.EndpointState endpoint) {
        if (generation != probeGeneration) return;
        probePending = false;
        connectPending = false;
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(getHostContext());
        syncNetworkKey(status);
        if (!TextUtils.equals(networkKey, NetworkIdentity.getKey(getHostContext()))) {
            endpointHost = "";
            endpointPort = 0;
            scheduleProbe(status, true);
            refreshStatus(true);
            return;
        }
        if (endpoint.valid && !TextUtils.isEmpty(endpoint.host) && endpoint.port > 0) {
            endpointHost = endpoint.host;
            endpointPort = endpoint.port;
            startConnect();
            return;
        }
        endpointHost = "";
        endpointPort = 0;
        Toast.makeText(getHostContext(), R.string.connect_hotspot_auto_endpoint_unavailable, Toast.LENGTH_SHORT).show();
        refreshStatus(true);
        scheduleProbe(status, true);
    }

    /**
     * Reached directly or after VPN consent, so the endpoint is checked again: an empty host or a
     * missing port shows the unavailable toast and stops. Clearing lastErrorKey lets this
     * attempt's failure show even if it matches the previous one. The connecting UI is shown
     * before the service reports CONNECTING.
     */
    public final void connectHotspot() {
        if (isBlockedByMaintenance()) return;
        String host = resolveServerHost();
        if (TextUtils.isEmpty(host)) {
            showEndpointUnavailable();
            return;
        }
        Integer port = resolveServerPort();
        if (port == null) return;
        persistAuthForm();
        connectInProgress = true;
        lastErrorKey = null;
        HotspotConnectVpnService.start(getHostContext(), host, port, hasValidEndpoint());
        showConnectingState();
    }

    /**
     * CONNECTING sets connectInProgress, and CONNECTED or PAUSED clears it. On DISCONNECTED, the
     * traffic, expiry and disabled dialogs appear only when the previous state was CONNECTED and
     * the message matches. A failure dialog appears when the disconnect ends an unfinished
     * attempt. Example: previous CONNECTING, then DISCONNECTED while connectInProgress is true,
     * shows only the failure dialog. connectionState is updated last so the next call compares
     * against this status.
     */
    public final void handleStateTransition(HotspotConnectVpnService.ConnectionStatus status) {
        HotspotConnectVpnService.ConnectionState previous = connectionState;
        HotspotConnectVpnService.ConnectionState current = status.state;
        if (current == HotspotConnectVpnService.ConnectionState.CONNECTING) {
            connectInProgress = true;
        } else if (current == HotspotConnectVpnService.ConnectionState.CONNECTED || current == HotspotConnectVpnService.ConnectionState.PAUSED) {
            connectInProgress = false;
        } else if (current == HotspotConnectVpnService.ConnectionState.DISCONNECTED) {
            boolean wasConnected = previous == HotspotConnectVpnService.ConnectionState.CONNECTED;
            boolean trafficExhausted = wasConnected && isTrafficExhaustedMessage(status.message);
            boolean expired = wasConnected && isAuthExpiredMessage(status.message);
            boolean disabled = wasConnected && isUserDisabledMessage(status.message);
            // A connect attempt that never reached CONNECTED counts as a failure
            boolean failedAttempt = connectInProgress;
            connectInProgress = false;
            if (trafficExhausted) showTrafficExhaustedDialog(status.message);
            if (expired) showAuthExpiredDialog(status.message);
            if (disabled) showUserDisabledDialog(status.message);
            if (failedAttempt) showConnectFailureDialog(status);
        }
        connectionState = status.state;
    }

    /**
     * When automatic probing is not allowed, it cancels a queued probe and leaves the endpoint
     * alone. Otherwise, a change in network identity clears the endpoint so a host found on one
     * network is not reused on another.
     */
    public final void syncNetworkKey(HotspotConnectVpnService.ConnectionStatus status) {
        if (!canAutoConnect(status)) {
            handler.removeCallbacks(reprobeRunnable);
            return;
        }
        String networkKey = NetworkIdentity.getKey(getHostContext());
        if (!TextUtils.equals(lastNetworkKey, networkKey)) {
            lastNetworkKey = networkKey;
            endpointHost = "";
            endpointPort = 0;
        }
    }

    /**
     * Acts as a toggle: in CONNECTED, CONNECTING or PAUSED it stops the service. Taps are ignored
     * while an endpoint is being found for a connect. If runOrDefer returns false, the gate takes
     * a lambda that re-runs this method from the top, so every check repeats. A core service that
     * is connected or connecting must be disconnected first. Invalid credentials open the
     * credentials dialog, which resumes the connect on confirm.
     */
    public final void onConnectClicked() {
        if (connectPending) return;
        HotspotConnectVpnService.ConnectionState state = HotspotConnectVpnService.getStatus(getHostContext()).state;
        if (state == HotspotConnectVpnService.ConnectionState.CONNECTED
                || state == HotspotConnectVpnService.ConnectionState.CONNECTING
                || state == HotspotConnectVpnService.ConnectionState.PAUSED) {
            connectInProgress = false;
            HotspotConnectVpnService.stop(getHostContext());
            return;
        }
        if (isBlockedByMaintenance()) return;
        ServiceState.State coreState = NetCoreService.getState();
        if (!deferredGate.runOrDefer(() -> onConnectClicked())) return;
        if (coreState == ServiceState.State.CONNECTED || coreState == ServiceState.State.CONNECTING) {
            showDisconnectOtherFirst();
            return;
        }
        if (!hasValidCredentials()) {
            showAuthCredentialsDialog(getString(R.string.connect_hotspot_auth_dialog_title),
                    getString(R.string.connect_hotspot_auth_dialog_summary), true);
            return;
        }
        startConnectFlow();
    }

    /**
     * The callback is ignored once the page is gone or when the mode passes isSwitchOn. Any other
     * mode blocks the page through handleMaintenance.
     */
    public final void observeMaintenance() {
        MaintenanceUtils.fetchMaintenance(getHostContext(), getViewLifecycleOwner(), new MaintenanceUtils.MaintenanceCallback() {
            @Override
            public void onResult(int mode, boolean changed) {
                if (!ConnectHotspotFragment.this.isActivityGone() && !ConnectHotspotFragment.this.isDetachedOrDestroyed()
                        && !MaintenanceUtils.isSwitchOn(mode)) {
                    ConnectHotspotFragment.this.handleMaintenance(mode);
                }
            }
        });
    }

    public final void onQueryClicked() {
        if (accountBusy) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_action_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        startAccountAction("query", null, null, false);
    }

    /**
     * Hiding the fields also hides the account panel. Showing them leaves the panel to
     * refreshAccountPanel, which decides from accountInfo.
     */
    public final void setAuthFieldsVisible(boolean visible) {
        if (authFieldsLayout == null) return;
        authFieldsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && accountPanel != null) accountPanel.setVisibility(View.GONE);
    }

    /**
     * Requires a loaded account and a code that is non-empty after normalizeCode. Input that
     * normalizes to empty gets the invalid-input toast.
     */
    public final void onRedeemClicked() {
        if (accountBusy) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_action_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        if (accountInfo == null) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_requires_query, Toast.LENGTH_SHORT).show();
            return;
        }
        String code = redeemCodeEdit != null && redeemCodeEdit.getText() != null
                ? HotspotRedemptionCodeStore.normalizeCode(redeemCodeEdit.getText().toString()) : "";
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_redeem_invalid_input, Toast.LENGTH_SHORT).show();
            return;
        }
        startAccountAction("redeem", code, null, true);
    }

    /**
     * Keeps the two buttons mutually exclusive by hand, since they are not in a RadioGroup, and
     * records the choice on the item for mergeBackup.
     */
    public final void setConflictChoice(ConflictItem item, AppCompatRadioButton overwriteButton, AppCompatRadioButton skipButton, boolean overwrite) {
        item.overwrite = overwrite;
        overwriteButton.setChecked(overwrite);
        skipButton.setChecked(!overwrite);
    }

    /**
     * Handles a redeem result reported through the service snapshot. Invalid or already-seen ids
     * are ignored. The panel message and code field update even if the page is gone, and in that
     * case the notice is cleared in the service without a dialog. Otherwise it is cleared when the
     * dialog closes.
     */
    public final void handleRedeemNotice(HotspotConnectVpnService.RedeemNotice notice) {
        if (!notice.isValid() || notice.id == lastRedeemId) return;
        lastRedeemId = notice.id;
        lastResultMessage = MessageFormatter.sanitize(notice.message);
        refreshAccountPanel(HotspotConnectVpnService.getStatus(getHostContext()));
        if (notice.success && redeemCodeEdit != null) redeemCodeEdit.setText("");
        if (isActivityGone() || isDetachedOrDestroyed()) {
            HotspotConnectVpnService.clearRedeemNotice(getHostContext());
            return;
        }
        Dialog dialog = new CustomDialog.Builder(getHostContext())
                .setTitle(getString(notice.success ? R.string.connect_hotspot_redeem_success_title : R.string.connect_hotspot_redeem_failed_title))
                .setMessage(MessageFormatter.sanitize(notice.message))
                .setNegativeButton(getString(R.string.connect_hotspot_redeem_ack), (d, w) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(d -> HotspotConnectVpnService.clearRedeemNotice(getHostContext()));
        showTrackedDialog(dialog);
    }

    /**
     * The card and its entry row are shown only for users that HotspotDiagnostics reports as
     * diagnostic users, and hidden for everyone else.
     */
    public final void updateLogsEntryVisibility() {
        boolean logsEnabled = HotspotDiagnostics.isDiagnosticUser(getHostContext());
        if (logsCard != null) logsCard.setVisibility(logsEnabled ? View.VISIBLE : View.GONE);
        if (logsEntry != null) logsEntry.setVisibility(logsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * All three conditions must hold. Comparing lastNetworkKey with the live identity means a
     * network switch invalidates the endpoint even before syncNetworkKey runs.
     */
    public final boolean hasValidEndpoint() {
        return !TextUtils.isEmpty(endpointHost) && endpointPort > 0 && TextUtils.equals(lastNetworkKey, NetworkIdentity.getKey(getHostContext()));
    }

    /**
     * While idle, the port discovered for this network is shown. During a session, the port the
     * service reports is shown. Zero or less shows the unknown text.
     */
    public final void updatePortText(HotspotConnectVpnService.ConnectionStatus status) {
        int port = isIdleState(status) ? resolvePort() : status.port;
        setPortText(port > 0 ? String.valueOf(port) : getString(R.string.connect_hotspot_auto_endpoint_unknown));
    }

    /**
     * With auth switched off, any form passes. With it on, both trimmed values must be non-empty
     * printable ASCII without spaces, the same rule the credentials dialog uses.
     */
    public final boolean hasValidCredentials() {
        HotspotPreferences.AuthCredentials auth = readAuthForm();
        if (!auth.enabled) return true;
        return auth.username.matches("[\\x21-\\x7E]+") && auth.password.matches("[\\x21-\\x7E]+");
    }

    /**
     * The host follows the same rule as the port: discovered while idle, reported by the service
     * otherwise, and the unknown text when empty.
     */
    public final void updateServerText(HotspotConnectVpnService.ConnectionStatus status) {
        String host = isIdleState(status) ? resolveHost() : status.host;
        serverText.setText(TextUtils.isEmpty(host) ? getString(R.string.connect_hotspot_auto_endpoint_unknown) : host);
    }

    /**
     * Bumping queryGeneration makes any in-flight account result for the old credentials fail its
     * generation check. accountBusy is cleared so the buttons re-enable at once.
     */
    public final void resetOnCredentialEdit() {
        queryGeneration++;
        accountBusy = false;
        pendingAction = "";
        accountInfo = null;
        lastResultMessage = "";
        refreshAccountPanel(HotspotConnectVpnService.getStatus(getHostContext()));
    }

    /**
     * A message counts as an expiry disconnect if it equals the fallback text exactly or ends with
     * the suffix text. Empty or null never matches.
     */
    public final boolean isAuthExpiredMessage(String message) {
        if (TextUtils.isEmpty(message)) return false;
        return TextUtils.equals(message, getString(R.string.connect_hotspot_auth_expired_disconnect_message_fallback))
                || message.endsWith(getString(R.string.connect_hotspot_auth_expired_disconnect_message_suffix));
    }

    /**
     * Same matching rule as isAuthExpiredMessage, using the traffic-exhausted fallback and suffix
     * strings.
     */
    public final boolean isTrafficExhaustedMessage(String message) {
        if (TextUtils.isEmpty(message)) return false;
        return TextUtils.equals(message, getString(R.string.connect_hotspot_auth_traffic_exhausted_disconnect_message_fallback))
                || message.endsWith(getString(R.string.connect_hotspot_auth_traffic_exhausted_disconnect_message_suffix));
    }

    /**
     * Same matching rule as isAuthExpiredMessage, using the user-disabled fallback and suffix
     * strings.
     */
    public final boolean isUserDisabledMessage(String message) {
        if (TextUtils.isEmpty(message)) return false;
        return TextUtils.equals(message, getString(R.string.connect_hotspot_auth_user_disabled_disconnect_message_fallback))
                || message.endsWith(getString(R.string.connect_hotspot_auth_user_disabled_disconnect_message_suffix));
    }

    /**
     * PAUSED counts as idle for endpoint display and auto-probing, though the button still offers
     * a stop while paused.
     */
    public final boolean isIdleState(HotspotConnectVpnService.ConnectionStatus status) {
        HotspotConnectVpnService.ConnectionState state = status.state;
        return state == HotspotConnectVpnService.ConnectionState.DISCONNECTED
                || state == HotspotConnectVpnService.ConnectionState.PAUSED;
    }

    /**
     * The latch keeps repeated checks within one resume from showing the notice or leaving the
     * page more than once.
     */
    public final void handleMaintenance(int mode) {
        if (maintenanceHandled) return;
        maintenanceHandled = true;
        MaintenanceUtils.showBlocked(getHostContext(), mode);
        finishPage();
    }

    /** Inside MainActivity the page returns to the first tab; on its own it closes its activity. */
    public final void finishPage() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            goToMainTab();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * With no saved value, or a saved value that passes isSwitchOn, nothing is blocked. Otherwise
     * the page is closed and true tells the caller to abort.
     */
    public final boolean isBlockedByMaintenance() {
        if (!MaintenanceUtils.hasSwitchValue(getHostContext())) return false;
        int mode = MaintenanceUtils.getSavedSwitchValue(getHostContext());
        if (MaintenanceUtils.isSwitchOn(mode)) return false;
        handleMaintenance(mode);
        return true;
    }

    /**
     * Creates new executors for each view, because onDestroyView shuts them down. Views are bound
     * before the form is restored, and the first status render comes last.
     */
    @Override
    public void setupPage(Bundle bundle) {
        ioExecutor = Executors.newSingleThreadExecutor();
        probeExecutor = Executors.newSingleThreadExecutor();
        bindViews();
        restoreFormState();
        refreshStatus(true);
    }

    /**
     * Maps the failure message to a dialog. Auth-required and auth-failed reopen the credentials
     * dialog, which retries the connect on confirm. Expiry, traffic, disabled and device-limit
     * messages get titled error dialogs. The four HTTP proxy messages get the compatibility dialog
     * with the raw message. Anything else goes through resolveFailureMessage under a generic
     * title.
     */
    public final void showConnectFailureDialog(HotspotConnectVpnService.ConnectionStatus status) {
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        String message = status.message;
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_required))) {
            showAuthCredentialsDialog(getString(R.string.connect_hotspot_auth_required_title),
                    getString(R.string.connect_hotspot_probe_auth_required), true);
            return;
        }
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_failed))) {
            showAuthCredentialsDialog(getString(R.string.connect_hotspot_auth_failed_title),
                    getString(R.string.connect_hotspot_probe_auth_failed), true);
            return;
        }
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_expired))) {
            showProbeErrorDialog(getString(R.string.connect_hotspot_auth_expired_title),
                    getString(R.string.connect_hotspot_probe_auth_expired), status.host, status.port);
            return;
        }
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_traffic_exhausted))) {
            showProbeErrorDialog(getString(R.string.connect_hotspot_auth_traffic_exhausted_title),
                    getString(R.string.connect_hotspot_probe_auth_traffic_exhausted), status.host, status.port);
            return;
        }
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_user_disabled))) {
            showProbeErrorDialog(getString(R.string.connect_hotspot_auth_user_disabled_title),
                    getString(R.string.connect_hotspot_probe_auth_user_disabled), status.host, status.port);
            return;
        }
        if (TextUtils.equals(message, getString(R.string.connect_hotspot_probe_auth_device_limit_reached))) {
            showProbeErrorDialog(getString(R.string.connect_hotspot_auth_device_limit_title),
                    getString(R.string.connect_hotspot_probe_auth_device_limit_reached), status.host, status.port);
            return;
        }
        // Any message that is none of the four proxy strings takes this generic branch. Only those
        // four reach the compatibility dialog below.
        if (!TextUtils.equals(message, getString(R.string.connect_hotspot_http_proxy_conflict))
                && !TextUtils.equals(message, getString(R.string.connect_hotspot_http_proxy_unsupported))
                && !TextUtils.equals(message, getString(R.string.connect_hotspot_http_proxy_pac_unsupported))
                && !TextUtils.equals(message, getString(R.string.connect_hotspot_http_proxy_bridge_failed))) {
            showProbeErrorDialog(getString(R.string.connect_hotspot_connect_failed_dialog_title),
                    resolveFailureMessage(message), status.host, status.port);
            return;
        }
        showProbeErrorDialog(getString(R.string.connect_hotspot_http_proxy_compat_title), message, status.host, status.port);
    }

    /**
     * Opens the help page in WebActivity, passing its URL under the "url" extra.
     */
    public final void openHelp() {
        Intent intent = new Intent(getHostContext(), WebActivity.class);
        intent.putExtra("url", unnamed.ApiUrls.h5Url("page/mobile_hotspot_help"));
        startActivity(intent);
    }

    /**
     * Saves the trimmed form values and switch state, as read by readAuthForm.
     */
    public final void persistAuthForm() {
        HotspotPreferences.saveAuth(getHostContext(), readAuthForm());
    }

    /**
     * Rebuilds the list from scratch, with one row per conflict: a name, a summary, and
     * skip/overwrite radio buttons. Each item's choice is reset to skip to match the checked skip
     * button. Dividers go between rows but not after the last, so three conflicts give three rows
     * and two dividers. The returned rows let the bulk buttons update every item.
     */
    public final ArrayList<ConflictRow> buildConflictRows(LinearLayout listLayout, List<ConflictItem> conflicts) {
        ArrayList<ConflictRow> rows = new ArrayList<>();
        listLayout.removeAllViews();
        // Kept at least 1 px. At density 0.75, 1 dp casts to 0 px, which would make the divider
        // invisible.
        int dividerHeight = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()));
        int rowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, getResources().getDisplayMetrics());
        int choicesTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
        int choiceSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        for (int index = 0; index < conflicts.size(); index++) {
            ConflictItem item = conflicts.get(index);
            item.overwrite = false;
            LinearLayout row = new LinearLayout(getHostContext());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, rowPadding, 0, rowPadding);
            TextView titleText = new TextView(getHostContext());
            titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            titleText.setText(item.portal.username);
            int titleColorRes = R.color.dialog_hotspot_title;
            titleText.setTextColor(ContextCompat.getColor(getHostContext(), titleColorRes));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            titleText.setPaintFlags(titleText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            row.addView(titleText);
            TextView summaryText = new TextView(getHostContext());
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            summaryParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
            summaryText.setLayoutParams(summaryParams);
            summaryText.setText(R.string.connect_hotspot_backup_conflict_item_summary);
            summaryText.setTextColor(ContextCompat.getColor(getHostContext(), R.color.dialog_hotspot_subtitle));
            summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            row.addView(summaryText);
            LinearLayout choices = new LinearLayout(getHostContext());
            LinearLayout.LayoutParams choicesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            choicesParams.topMargin = choicesTopMargin;
            choices.setLayoutParams(choicesParams);
            choices.setOrientation(LinearLayout.HORIZONTAL);
            AppCompatRadioButton skipButton = new AppCompatRadioButton(getHostContext());
            skipButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            skipButton.setText(R.string.connect_hotspot_backup_conflict_skip);
            skipButton.setTextColor(ContextCompat.getColor(getHostContext(), titleColorRes));
            skipButton.setChecked(true);
            AppCompatRadioButton overwriteButton = new AppCompatRadioButton(getHostContext());
            LinearLayout.LayoutParams overwriteParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            overwriteParams.setMarginStart(choiceSpacing);
            overwriteButton.setLayoutParams(overwriteParams);
            overwriteButton.setText(R.string.connect_hotspot_backup_conflict_overwrite);
            overwriteButton.setTextColor(ContextCompat.getColor(getHostContext(), titleColorRes));
            skipButton.setOnClickListener(v -> setConflictChoice(item, overwriteButton, skipButton, false));
            overwriteButton.setOnClickListener(v -> setConflictChoice(item, overwriteButton, skipButton, true));
            choices.addView(skipButton);
            choices.addView(overwriteButton);
            row.addView(choices);
            listLayout.addView(row);
            rows.add(new ConflictRow(item, overwriteButton, skipButton));
            if (index < conflicts.size() - 1) {
                View divider = new View(getHostContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
                divider.setBackgroundColor(ContextCompat.getColor(getHostContext(), R.color.dialog_hotspot_info_divider));
                listLayout.addView(divider);
            }
        }
        return rows;
    }

    /**
     * Starts only from DISCONNECTED, and changes nothing when a connect is already waiting. A
     * valid endpoint for this network goes straight to startConnect. Otherwise the page shows
     * connecting and waits for a probe. If one is already running, its result is used, because
     * onEndpointProbed forwards to onConnectEndpointResolved while connectPending is set.
     */
    public final void startConnectFlow() {
        if (connectPending) return;
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(getHostContext());
        if (status.state != HotspotConnectVpnService.ConnectionState.DISCONNECTED) return;
        syncNetworkKey(status);
        handler.removeCallbacks(reprobeRunnable);
        if (hasValidEndpoint()) {
            startConnect();
            return;
        }
        // No endpoint known for this network yet: detect it first, then connect
        connectPending = true;
        connectInProgress = false;
        showConnectingState();
        if (probePending) return;
        String networkKey = NetworkIdentity.getKey(getHostContext());
        // The generation and network identity are captured before the background call so the
        // result can be checked against both when it returns.
        long generation = ++probeGeneration;
        probePending = true;
        probeExecutor.execute(() -> {
            HotspotEndpoints.EndpointState endpoint = HotspotEndpoints.refreshEndpoint(getHostContext(), "");
            handler.post(() -> onConnectEndpointResolved(generation, networkKey, endpoint));
        });
    }

    /**
     * Receives a backup into the local user store. The gate may defer the whole call. If a request
     * cannot be built, the offer is still dropped and the user sees why through
     * buildAccountRequest's message. The network call runs on ioExecutor. If it throws, the
     * endpoint is resolved again with the false flag and a generic failure result is reported.
     */
    public final void restoreBackup(String payload) {
        if (!deferredGate.runOrDefer(() -> restoreBackup(payload))) return;
        if (backupReceiving || accountBusy) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_action_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        AccountRequest request = buildAccountRequest();
        if (request == null) {
            HotspotConnectVpnService.dismissBackupOffer(getHostContext());
            return;
        }
        backupReceiving = true;
        HotspotConnectVpnService.dismissBackupOffer(getHostContext());
        showLoadingDialog();
        ioExecutor.execute(() -> {
            HotspotEndpoints.EndpointState endpoint;
            AccountAuthClient.AuthStoreResult result;
            try {
                endpoint = HotspotEndpoints.resolveEndpoint(getHostContext(), true, request.host, request.port);
                result = AccountAuthClient.receiveBackup(getHostContext(), endpoint.host, endpoint.port, request.auth, payload);
            } catch (Throwable e) {
                endpoint = HotspotEndpoints.resolveEndpoint(getHostContext(), false, request.host, request.port);
                result = new AccountAuthClient.AuthStoreResult(false, getString(R.string.connect_hotspot_backup_receive_failed_default), null);
            }
            HotspotEndpoints.EndpointState finalEndpoint = endpoint;
            AccountAuthClient.AuthStoreResult finalResult = result;
            handler.post(() -> onBackupReceived(finalEndpoint, finalResult));
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_connect_hotspot;
    }

    /**
     * Without local network permission, pending probe and endpoint state are reset. If a probe is
     * already running, another attempt is scheduled for 3000 ms later instead of starting a second
     * one. The identity captured here was synced just above, so onEndpointProbed can detect a
     * switch that happens during the call.
     */
    public final void probeEndpoint() {
        if (!LocalNetworkPermission.isGranted(getHostContext())) {
            resetConnectionState();
            return;
        }
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(getHostContext());
        syncNetworkKey(status);
        if (!canAutoConnect(status)) return;
        if (probePending) {
            scheduleProbe(status, false);
            return;
        }
        String networkKey = lastNetworkKey;
        long generation = ++probeGeneration;
        probePending = true;
        probeExecutor.execute(() -> {
            HotspotEndpoints.EndpointState endpoint = HotspotEndpoints.refreshEndpoint(getHostContext(), "");
            handler.post(() -> onEndpointProbed(generation, networkKey, endpoint));
        });
    }

    /**
     * Account actions are enabled only with auth on, no action in flight, and the service not
     * CONNECTING or PAUSED. The query button is updated even without a panel. The panel shows only
     * with auth on and an account loaded. Zero limits display as unlimited: a device limit of 0,
     * an expiry of 0, or a traffic limit that is not set. Otherwise the panel is hidden and its
     * controls disabled.
     */
    public final void refreshAccountPanel(HotspotConnectVpnService.ConnectionStatus status) {
        boolean authEnabled = authSwitch != null && authSwitch.isChecked();
        boolean actionsEnabled = authEnabled
                && status.state != HotspotConnectVpnService.ConnectionState.CONNECTING
                && status.state != HotspotConnectVpnService.ConnectionState.PAUSED
                && !accountBusy;
        if (queryButton != null) {
            queryButton.setEnabled(actionsEnabled);
            queryButton.setAlpha(actionsEnabled ? 1.0f : 0.5f);
            queryButton.setText(accountBusy && TextUtils.equals(pendingAction, "query")
                    ? R.string.connect_hotspot_account_query_button_loading : R.string.connect_hotspot_account_query_button);
        }
        if (accountPanel == null) return;
        if (authEnabled && accountInfo != null) {
            String accountName = formatAccountName(accountInfo);
            if (accountSummaryText != null) {
                accountSummaryText.setText(getString(R.string.connect_hotspot_account_summary_format, accountName));
            }
            if (accountStatusText != null) {
                accountStatusText.setText(getString(R.string.connect_hotspot_account_status_format, describeAccountStatus(accountInfo)));
            }
            if (deviceLimitText != null) {
                int deviceLimit = accountInfo.deviceLimitCount;
                String limitText = deviceLimit > 0 ? String.valueOf(deviceLimit)
                        : getString(R.string.connect_hotspot_account_device_limit_unlimited);
                deviceLimitText.setText(getString(R.string.connect_hotspot_account_device_limit_format, limitText));
            }
            if (onlineDevicesText != null) {
                onlineDevicesText.setText(getString(R.string.connect_hotspot_account_online_devices_format,
                        Integer.valueOf(accountInfo.onlineDeviceCount)));
            }
            if (accountTrafficText != null) {
                accountTrafficText.setText(getString(R.string.connect_hotspot_auth_remaining_traffic_format,
                        accountInfo.limited ? formatBytes(accountInfo.remainingBytes)
                                : getString(R.string.hotspot_authentication_traffic_unlimited)));
            }
            if (accountExpireText != null) {
                long expireTime = accountInfo.expireAtMillis;
                accountExpireText.setText(getString(R.string.connect_hotspot_auth_expire_time_format,
                        expireTime > 0 ? HotspotAuthenticationStore.formatDate(expireTime)
                                : getString(R.string.hotspot_redeem_expire_unlimited)));
            }
            if (redeemSummaryText != null) {
                String summary = getString(R.string.connect_hotspot_redeem_summary_format, accountName);
                // The last action's message, when present, goes on its own line above the summary.
                redeemSummaryText.setText(!TextUtils.isEmpty(lastResultMessage) ? lastResultMessage + "\n" + summary : summary);
            }
            if (redeemCodeEdit != null) redeemCodeEdit.setEnabled(actionsEnabled);
            if (redeemButton != null) {
                redeemButton.setEnabled(actionsEnabled);
                redeemButton.setAlpha(actionsEnabled ? 1.0f : 0.5f);
                redeemButton.setText(accountBusy && TextUtils.equals(pendingAction, "redeem")
                        ? R.string.connect_hotspot_redeem_button_loading : R.string.connect_hotspot_redeem_button);
            }
            if (changePasswordButton != null) {
                changePasswordButton.setEnabled(actionsEnabled);
                changePasswordButton.setAlpha(actionsEnabled ? 1.0f : 0.5f);
            }
            if (accountPanel.getVisibility() != View.VISIBLE) accountPanel.setVisibility(View.VISIBLE);
            return;
        }
        accountPanel.setVisibility(View.GONE);
        if (redeemButton != null) redeemButton.setText(R.string.connect_hotspot_redeem_button);
        if (changePasswordButton != null) {
            changePasswordButton.setEnabled(false);
            changePasswordButton.setAlpha(0.5f);
        }
        if (redeemButton != null) {
            redeemButton.setEnabled(false);
            redeemButton.setAlpha(0.5f);
        }
        if (redeemCodeEdit != null) redeemCodeEdit.setEnabled(false);
    }

    /**
     * The expiry line appears only while CONNECTED with a positive expiry time. Visibility is
     * changed only when it differs, to avoid redundant updates on each poll.
     */
    public final void updateExpireTime(HotspotConnectVpnService.ConnectionStatus status) {
        if (expireTimeText == null) return;
        if (status.state == HotspotConnectVpnService.ConnectionState.CONNECTED && status.expireTime > 0) {
            expireTimeText.setText(getString(R.string.connect_hotspot_auth_expire_time_format,
                    HotspotAuthenticationStore.formatDate(status.expireTime)));
            if (expireTimeText.getVisibility() != View.VISIBLE) expireTimeText.setVisibility(View.VISIBLE);
            return;
        }
        if (expireTimeText.getVisibility() != View.GONE) expireTimeText.setVisibility(View.GONE);
    }

    /**
     * Shown only while CONNECTED on a limited account with a non-negative remaining value. Zero
     * still displays, as "0B".
     */
    public final void updateRemainingTraffic(HotspotConnectVpnService.ConnectionStatus status) {
        if (remainingTrafficText == null) return;
        if (status.state == HotspotConnectVpnService.ConnectionState.CONNECTED && status.trafficLimited && status.remainingTraffic >= 0) {
            remainingTrafficText.setText(getString(R.string.connect_hotspot_auth_remaining_traffic_format,
                    formatBytes(status.remainingTraffic)));
            if (remainingTrafficText.getVisibility() != View.VISIBLE) remainingTrafficText.setVisibility(View.VISIBLE);
            return;
        }
        if (remainingTrafficText.getVisibility() != View.GONE) remainingTrafficText.setVisibility(View.GONE);
    }

    /**
     * The launcher is registered in onCreate because the Activity Result API requires registration
     * before the fragment is started. The callback always clears launching first. It ignores
     * results while the page is not visible. A denied request shows a toast and re-renders.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        deferredGate = new DeferredActionGate(this);
        vpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            launching.set(false);
            if (!isVisibleToUser()) return;
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Posted so onResume's status read, which still sees no session, comes first and
                // is not taken for the end of this attempt.
                handler.post(this::connectHotspot);
                return;
            }
            Toast.makeText(getHostContext(), R.string.connect_hotspot_permission_denied, Toast.LENGTH_SHORT).show();
            refreshStatus(true);
        });
    }

    /**
     * Removes every queued runnable and bumps both generations, so results from background work
     * still running are dropped when they post back. The gate is released and both executors are
     * stopped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        probeGeneration++;
        queryGeneration++;
        deferredGate.release();
        dismissLoadingDialog();
        // shutdownNow interrupts running work. The executors are recreated in setupPage for
        // each new view.
        ioExecutor.shutdownNow();
        probeExecutor.shutdownNow();
    }

    /**
     * resumed is cleared first, so refreshes posted during the pause do nothing. If the page is no
     * longer visible while a connect is waiting on a probe, that connect is abandoned and its
     * probe result is orphaned by the generation bump. Polling and probing stop until the next
     * resume.
     */
    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
        if (!isVisibleToUser() && connectPending) {
            connectPending = false;
            probePending = false;
            probeGeneration++;
        }
        handler.removeCallbacks(statusPoller);
        handler.removeCallbacks(reprobeRunnable);
        if (receiverRegistered) {
            getHostContext().unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Maintenance is re-checked on every resume. When blocked, the method returns before the
     * receiver is registered. The initial probe goes through the gate once. The receiver is
     * registered non-exported, so only this app's broadcasts reach it. An immediate probe replaces
     * the delayed one that refreshStatus queues.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        maintenanceHandled = false;
        observeMaintenance();
        if (isBlockedByMaintenance()) return;
        if (!initialProbeDone) {
            initialProbeDone = true;
            deferredGate.runOrDefer(() -> scheduleProbe(HotspotConnectVpnService.getStatus(getHostContext()), true));
        }
        updateLogsEntryVisibility();
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(getHostContext(), stateReceiver,
                    new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        refreshStatus(true);
        scheduleProbe(HotspotConnectVpnService.getStatus(getHostContext()), true);
    }

    /**
     * While a connect is waiting, the result is forwarded to the connect path, which does its own
     * generation check. Otherwise stale results are ignored, and a network switch discards the
     * result and probes again at once. A normal result is stored and the next probe is queued 3000
     * ms later, so an idle page keeps re-checking the endpoint.
     */
    public final void onEndpointProbed(long generation, String networkKey, HotspotEndpoints.EndpointState endpoint) {
        if (connectPending) {
            onConnectEndpointResolved(generation, networkKey, endpoint);
            return;
        }
        if (generation != probeGeneration) return;
        probePending = false;
        if (isActivityGone() || isDetachedOrDestroyed()) return;
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(getHostContext());
        syncNetworkKey(status);
        if (!TextUtils.equals(networkKey, NetworkIdentity.getKey(getHostContext()))) {
            endpointHost = "";
            endpointPort = 0;
            updateServerText(status);
            updatePortText(status);
            scheduleProbe(status, true);
            return;
        }
        if (endpoint.valid && !TextUtils.isEmpty(endpoint.host) && endpoint.port > 0) {
            endpointHost = endpoint.host;
            endpointPort = endpoint.port;
        } else {
            endpointHost = "";
            endpointPort = 0;
        }
        updateServerText(status);
        updatePortText(status);
        scheduleProbe(status, false);
    }

    /**
     * Shows the connecting UI before the service reports it: texts, traffic rows and account
     * buttons are hidden or disabled. lastTrafficKey is cleared so traffic values redraw once
     * connected.
     */
    public final void showConnectingState() {
        updateServerText(HotspotConnectVpnService.getStatus(getHostContext()));
        String connectingText = getString(R.string.connect_hotspot_connecting_status);
        statusText.setText(connectingText);
        lastStatusText = connectingText;
        if (trafficLayout != null) trafficLayout.setVisibility(View.GONE);
        if (remainingTrafficText != null) remainingTrafficText.setVisibility(View.GONE);
        if (expireTimeText != null) expireTimeText.setVisibility(View.GONE);
        if (queryButton != null) {
            queryButton.setEnabled(false);
            queryButton.setAlpha(0.5f);
        }
        if (redeemButton != null) {
            redeemButton.setEnabled(false);
            redeemButton.setAlpha(0.5f);
        }
        if (changePasswordButton != null) {
            changePasswordButton.setEnabled(false);
            changePasswordButton.setAlpha(0.5f);
        }
        lastTrafficKey = null;
        connectButton.setEnabled(false);
        connectButton.setText(R.string.connect_hotspot_button_connecting);
        connectButton.setBackgroundResource(R.drawable.bg_connect_hotspot_page_primary);
        connectButton.setTextColor(ContextCompat.getColor(getHostContext(), android.R.color.white));
    }

    /**
     * Used by the skip-all and overwrite-all buttons. It applies the same choice to every row.
     */
    public final void applyConflictChoices(List<ConflictRow> rows, boolean overwrite) {
        for (ConflictRow row : rows) {
            setConflictChoice(row.item, row.overwriteButton, row.skipButton, overwrite);
        }
    }

    /**
     * The network identity is synced first so the render methods judge the endpoint against the
     * current network. Notices and offers are handled before the state transition, and a delayed
     * probe is queued. The one-second poller is re-armed only while CONNECTING or CONNECTED and
     * the receiver is registered, so an idle page relies on broadcasts.
     */
    public final void refreshStatus(boolean force) {
        if (!resumed || isActivityGone() || isDetachedOrDestroyed()) return;
        HotspotConnectVpnService.StatusSnapshot snapshot = HotspotConnectVpnService.getSnapshot(getHostContext());
        HotspotConnectVpnService.ConnectionStatus status = snapshot.status;
        HotspotConnectVpnService.TrafficStats traffic = snapshot.traffic;
        syncNetworkKey(status);
        renderStatus(status, traffic);
        refreshAccountPanel(status);
        handleRedeemNotice(snapshot.redeemNotice);
        handleBackupOffer(snapshot.backupOffer);
        handleStateTransition(status);
        scheduleProbe(status, false);
        handler.removeCallbacks(statusPoller);
        if (receiverRegistered && (status.state == HotspotConnectVpnService.ConnectionState.CONNECTING
                || status.state == HotspotConnectVpnService.ConnectionState.CONNECTED)) {
            handler.postDelayed(statusPoller, 1000L);
        }
    }

    /**
     * Merges the backup, saves users and codes, and reloads HotspotManager's authentication. The
     * success dialog reports imported, overwritten, skipped and code counts. Any exception shows
     * the generic failure dialog.
     */
    public final void importBackup(AccountAuthClient.AuthSnapshot snapshot, List<ConflictItem> conflicts) {
        try {
            MergeResult merge = mergeBackup(snapshot, conflicts);
            HotspotAuthenticationStore.saveUsersWithEnabled(getHostContext(), merge.users, merge.authEnabled);
            HotspotRedemptionCodeStore.saveCodes(getHostContext(), merge.codes);
            HotspotManager.getInstance(getHostContext()).reloadAuthentication();
            showResultDialog(getString(R.string.connect_hotspot_backup_receive_success_title),
                    getString(R.string.connect_hotspot_backup_receive_success_message, Integer.valueOf(merge.importedUsers),
                            Integer.valueOf(merge.overwrittenUsers), Integer.valueOf(merge.skippedUsers), Integer.valueOf(merge.importedCodes)));
        } catch (Throwable e) {
            showResultDialog(getString(R.string.connect_hotspot_backup_receive_failed_title),
                    getString(R.string.connect_hotspot_backup_receive_failed_default));
        }
    }

    /**
     * A waiting connect shows the connecting text even while the service is still idle.
     * Credentials can be edited only when DISCONNECTED with nothing waiting. Button states:
     * CONNECTED offers disconnect; PAUSED shows the paused style and stays enabled, so a tap stops
     * the service; DISCONNECTED offers connect; CONNECTING or a waiting connect shows a disabled
     * connecting button.
     */
    public final void renderStatus(HotspotConnectVpnService.ConnectionStatus status, HotspotConnectVpnService.TrafficStats traffic) {
        updateServerText(status);
        updatePortText(status);
        String text;
        if (connectPending) {
            text = getString(R.string.connect_hotspot_connecting_status);
        } else if (TextUtils.isEmpty(status.message)) {
            text = getString(R.string.connect_hotspot_status_idle);
        } else {
            text = MessageFormatter.sanitize(status.message);
        }
        if (!TextUtils.equals(lastStatusText, text)) {
            statusText.setText(text);
            lastStatusText = text;
        }
        updateRemainingTraffic(status);
        updateExpireTime(status);
        updateTrafficStats(status, traffic);
        boolean editable = status.state == HotspotConnectVpnService.ConnectionState.DISCONNECTED && !connectPending;
        if (authSwitch != null) authSwitch.setEnabled(editable);
        if (usernameEdit != null) usernameEdit.setEnabled(editable);
        if (passwordEdit != null) passwordEdit.setEnabled(editable);
        HotspotConnectVpnService.ConnectionState state = status.state;
        if (state == HotspotConnectVpnService.ConnectionState.CONNECTED) {
            connectButton.setEnabled(true);
            connectButton.setText(R.string.connect_hotspot_button_disconnect);
            connectButton.setBackgroundResource(R.drawable.bg_connect_hotspot_page_connected);
            connectButton.setTextColor(ContextCompat.getColor(getHostContext(), android.R.color.white));
            return;
        }
        if (!connectPending && state != HotspotConnectVpnService.ConnectionState.CONNECTING) {
            if (state == HotspotConnectVpnService.ConnectionState.PAUSED) {
                connectButton.setEnabled(true);
                connectButton.setText(R.string.connect_hotspot_button_paused);
                connectButton.setBackgroundResource(R.drawable.bg_mobile_hotspot_action);
                connectButton.setTextColor(ContextCompat.getColor(getHostContext(), R.color.mobile_hotspot_accent));
                return;
            }
            connectButton.setEnabled(true);
            connectButton.setText(R.string.connect_hotspot_button_connect);
            connectButton.setBackgroundResource(R.drawable.bg_connect_hotspot_page_primary);
            connectButton.setTextColor(ContextCompat.getColor(getHostContext(), android.R.color.white));
            return;
        }
        connectButton.setEnabled(false);
        connectButton.setText(R.string.connect_hotspot_button_connecting);
        connectButton.setBackgroundResource(R.drawable.bg_connect_hotspot_page_primary);
        connectButton.setTextColor(ContextCompat.getColor(getHostContext(), android.R.color.white));
    }

    public final void setPortText(String text) {
        portText.setText(text);
    }

    /**
     * Shown only while CONNECTED. The joined key, for example "1.5KB|3.00MB", skips setText when
     * the formatted values have not changed since the last poll.
     */
    public final void updateTrafficStats(HotspotConnectVpnService.ConnectionStatus status, HotspotConnectVpnService.TrafficStats traffic) {
        if (trafficLayout == null || uploadText == null || downloadText == null) return;
        if (status.state == HotspotConnectVpnService.ConnectionState.CONNECTED) {
            String upload = formatBytes(traffic.uploadBytes);
            String download = formatBytes(traffic.downloadBytes);
            String key = upload + "|" + download;
            if (!TextUtils.equals(lastTrafficKey, key)) {
                uploadText.setText(upload);
                downloadText.setText(download);
                lastTrafficKey = key;
            }
            if (trafficLayout.getVisibility() != View.VISIBLE) trafficLayout.setVisibility(View.VISIBLE);
        } else {
            if (trafficLayout.getVisibility() != View.GONE) trafficLayout.setVisibility(View.GONE);
            lastTrafficKey = null;
        }
    }

    /**
     * Adopts an endpoint resolved by an account or backup request. Setting lastNetworkKey to the
     * current identity makes that endpoint count as valid here. An unusable endpoint clears host
     * and port.
     */
    public final void applyEndpoint(HotspotEndpoints.EndpointState endpoint) {
        lastNetworkKey = NetworkIdentity.getKey(getHostContext());
        if (endpoint.valid && !TextUtils.isEmpty(endpoint.host) && endpoint.port > 0) {
            endpointHost = endpoint.host;
            endpointPort = endpoint.port;
        } else {
            endpointHost = "";
            endpointPort = 0;
        }
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getStatus(getHostContext());
        updateServerText(status);
        updatePortText(status);
    }

    /**
     * Bumping probeGeneration orphans any running probe. Pending flags are cleared and the
     * endpoint is emptied under the current network identity.
     */
    public final void resetConnectionState() {
        probeGeneration++;
        probePending = false;
        connectPending = false;
        lastNetworkKey = NetworkIdentity.getKey(getHostContext());
        endpointHost = "";
        endpointPort = 0;
    }

    /**
     * Every stored field takes part. Any difference, even only the pin, makes a same-named user
     * a conflict that needs a choice.
     */
    public final boolean isSameCredential(HotspotAuthenticationStore.UserRecord first, HotspotAuthenticationStore.UserRecord second) {
        return TextUtils.equals(first.username, second.username) && TextUtils.equals(first.nickname, second.nickname)
                && TextUtils.equals(first.password, second.password)
                && first.getExpireAt() == second.getExpireAt() && first.getTrafficLimit() == second.getTrafficLimit()
                && first.hasTrafficLimit() == second.hasTrafficLimit() && first.getUsedTraffic() == second.getUsedTraffic()
                && first.getDeviceLimit() == second.getDeviceLimit() && first.isEnabled() == second.isEnabled()
                && first.getSpeedLimit() == second.getSpeedLimit() && first.isPinned() == second.isPinned();
    }

    /**
     * Checks run in order: disabled, expired, traffic exhausted, device limit, success, invalid.
     * Example: status "success" with enabled false is reported as disabled. Any unrecognized
     * status is reported as invalid.
     */
    public final String describeAccountStatus(AccountAuthClient.AccountInfo info) {
        if (TextUtils.equals(info.status, "disabled") || !info.enabled) {
            return getString(R.string.connect_hotspot_account_status_disabled);
        }
        if (TextUtils.equals(info.status, "expired") || info.expired) {
            return getString(R.string.connect_hotspot_account_status_expired);
        }
        if (TextUtils.equals(info.status, "traffic_exhausted")) {
            return getString(R.string.connect_hotspot_account_status_traffic_exhausted);
        }
        if (TextUtils.equals(info.status, "device_limit_reached")) {
            return getString(R.string.connect_hotspot_account_status_device_limit_reached);
        }
        if (TextUtils.equals(info.status, "success")) {
            return getString(R.string.connect_hotspot_account_status_enabled);
        }
        return getString(R.string.connect_hotspot_account_status_invalid);
    }

    /**
     * Both fields share one watcher, so an edit to either resets account state.
     */
    public final void attachWatchers() {
        if (usernameEdit != null) usernameEdit.addTextChangedListener(credentialWatcher);
        if (passwordEdit != null) passwordEdit.addTextChangedListener(credentialWatcher);
    }

    /**
     * An empty message, the stop-reason text or the idle text is replaced by the default failure
     * message, since none of them explains the failure.
     */
    public final String resolveFailureMessage(String message) {
        if (!TextUtils.isEmpty(message) && !TextUtils.equals(message, getString(R.string.connect_hotspot_stop_reason))
                && !TextUtils.equals(message, getString(R.string.connect_hotspot_status_idle))) {
            return message;
        }
        return getString(R.string.connect_hotspot_connect_failed_dialog_message_default);
    }

    /**
     * Shows the nickname with the username in full-width parentheses, for example "nick（user01）".
     * The username alone is used when the nickname is empty or equals it.
     */
    public final String formatAccountName(AccountAuthClient.AccountInfo info) {
        if (!TextUtils.isEmpty(info.nickname) && !TextUtils.equals(info.nickname, info.username)) {
            return info.nickname + "（" + info.username + "）";
        }
        return info.username;
    }

    public final String resolveServerHost() {
        return resolveHost();
    }

    /**
     * Checks run in order: endpoint host, port, auth enabled and complete, then the credential
     * format. Each failure shows its own message and returns null, which callers treat as a silent
     * abort.
     */
    public final AccountRequest buildAccountRequest() {
        String host = resolveServerHost();
        if (TextUtils.isEmpty(host)) {
            showEndpointUnavailable();
            return null;
        }
        Integer port = resolveServerPort();
        if (port == null) return null;
        HotspotPreferences.AuthCredentials auth = readAuthForm();
        if (!auth.enabled || !auth.isComplete()) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_account_requires_auth, Toast.LENGTH_SHORT).show();
            return null;
        }
        if (!hasValidCredentials()) {
            Toast.makeText(getHostContext(), R.string.connect_hotspot_auth_invalid_credentials, Toast.LENGTH_SHORT).show();
            return null;
        }
        return new AccountRequest(host, port, auth);
    }

    /**
     * A positive port is returned boxed. Null means it was unavailable and the toast has already
     * been shown.
     */
    public final Integer resolveServerPort() {
        int port = resolvePort();
        if (port > 0) return port;
        showEndpointUnavailable();
        return null;
    }

    /**
     * Local users are keyed by username in stored order. Backup users with a new name are added,
     * identical ones are left as they are, and differing ones replace the local record only when
     * overwrite was chosen. Otherwise they count as skipped. Backup codes replace local codes with
     * the same code. Example: five backup users (one new, two identical, two conflicts with one
     * overwritten) give one overwritten, one skipped and four imported. Auth is enabled when the
     * user list is non-empty and either side had it enabled.
     */
    public final MergeResult mergeBackup(AccountAuthClient.AuthSnapshot snapshot, List<ConflictItem> conflicts) {
        LinkedHashMap<String, Boolean> choices = new LinkedHashMap<>();
        for (ConflictItem item : conflicts) {
            choices.put(item.portal.username, item.overwrite);
        }
        LinkedHashMap<String, HotspotAuthenticationStore.UserRecord> users = new LinkedHashMap<>();
        for (HotspotAuthenticationStore.UserRecord record : HotspotAuthenticationStore.loadUsers(getHostContext())) {
            if (record != null && !TextUtils.isEmpty(record.username)) {
                users.put(record.username, record.copy());
            }
        }
        int overwritten = 0;
        int skipped = 0;
        for (HotspotAuthenticationStore.UserRecord record : snapshot.users) {
            if (record == null || TextUtils.isEmpty(record.username)) continue;
            HotspotAuthenticationStore.UserRecord existing = users.get(record.username);
            if (existing == null) {
                users.put(record.username, record.copy());
                continue;
            }
            if (isSameCredential(existing, record)) continue;
            if (choices.containsKey(record.username) && Boolean.TRUE.equals(choices.get(record.username))) {
                users.put(record.username, record.copy());
                overwritten++;
                continue;
            }
            skipped++;
        }
        LinkedHashMap<String, HotspotRedemptionCodeStore.RedemptionCode> codes = new LinkedHashMap<>();
        for (HotspotRedemptionCodeStore.RedemptionCode code : HotspotRedemptionCodeStore.loadCodes(getHostContext())) {
            if (code != null && !TextUtils.isEmpty(code.code)) {
                codes.put(code.code, code.copy());
            }
        }
        for (HotspotRedemptionCodeStore.RedemptionCode code : snapshot.codes) {
            if (code != null && !TextUtils.isEmpty(code.code)) {
                codes.put(code.code, code.copy());
            }
        }
        ArrayList<HotspotAuthenticationStore.UserRecord> userList = new ArrayList<>(users.values());
        ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codeList = new ArrayList<>(codes.values());
        boolean authEnabled = !userList.isEmpty() && (HotspotAuthenticationStore.isAuthenticationEnabled(getHostContext()) || snapshot.enabled);
        // Counts every backup entry not skipped, including identical and null entries, floored at
        // 0.
        int importedUsers = Math.max(0, snapshot.users.size() - skipped);
        int importedCodes = snapshot.codes.size();
        return new MergeResult(userList, codeList, authEnabled, importedUsers, overwritten, skipped, importedCodes);
    }

    /**
     * The gate may defer the whole call. The form is saved and the generation bumped before the
     * request, and the panel is redrawn so the loading label and disabled buttons appear at once.
     * The background call resolves the endpoint from the request's host and port, then runs the
     * named action. An action other than "redeem" or "change_password" is sent as a query. Null
     * code or password is sent as the empty string.
     */
    public final void startAccountAction(String action, String code, String newPassword, boolean showDialog) {
        if (!deferredGate.runOrDefer(() -> startAccountAction(action, code, newPassword, showDialog))) return;
        AccountRequest request = buildAccountRequest();
        if (request == null) return;
        persistAuthForm();
        long generation = ++queryGeneration;
        accountBusy = true;
        pendingAction = action;
        refreshAccountPanel(HotspotConnectVpnService.getStatus(getHostContext()));
        ioExecutor.execute(() -> {
            HotspotEndpoints.EndpointState endpoint = HotspotEndpoints.resolveEndpoint(getHostContext(), true, request.host, request.port);
            AccountAuthClient.AccountQueryResult result;
            if (TextUtils.equals("redeem", action)) {
                result = AccountAuthClient.redeemCode(getHostContext(), endpoint.host, endpoint.port, request.auth, code != null ? code : "");
            } else if (TextUtils.equals("change_password", action)) {
                result = AccountAuthClient.changePassword(getHostContext(), endpoint.host, endpoint.port, request.auth, newPassword != null ? newPassword : "");
            } else {
                result = AccountAuthClient.queryAccount(getHostContext(), endpoint.host, endpoint.port, request.auth);
            }
            handler.post(() -> onAccountActionResult(generation, action, newPassword, endpoint, result, showDialog));
        });
    }

    /**
     * Values are trimmed. A missing edit field reads as empty, and a missing switch reads as auth
     * disabled.
     */
    public final HotspotPreferences.AuthCredentials readAuthForm() {
        String username = usernameEdit != null && usernameEdit.getText() != null ? usernameEdit.getText().toString().trim() : "";
        String password = passwordEdit != null && passwordEdit.getText() != null ? passwordEdit.getText().toString().trim() : "";
        boolean enabled = authSwitch != null && authSwitch.isChecked();
        return new HotspotPreferences.AuthCredentials(enabled, username, password);
    }

    /**
     * Always cancels a queued probe first. It then queues a new one only when automatic probing is
     * allowed, either posted right away or after 3000 ms. Posting rather than calling means the
     * probe runs after the current main-thread work.
     */
    public final void scheduleProbe(HotspotConnectVpnService.ConnectionStatus status, boolean immediate) {
        handler.removeCallbacks(reprobeRunnable);
        syncNetworkKey(status);
        if (!canAutoConnect(status)) return;
        if (immediate) {
            handler.post(reprobeRunnable);
            return;
        }
        handler.postDelayed(reprobeRunnable, 3000L);
    }

    /**
     * Any change to the username or password clears loaded account state, unless suppressWatch is
     * set.
     */
    public final class CredentialWatcher implements TextWatcher {
        public CredentialWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (suppressWatch) return;
            resetOnCredentialEdit();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Host, port and credentials captured on the main thread, so background work does not read
     * views.
     */
    public static final class AccountRequest {
        public final String host;
        public final int port;
        public final HotspotPreferences.AuthCredentials auth;

        public AccountRequest(String host, int port, HotspotPreferences.AuthCredentials auth) {
            this.host = host;
            this.port = port;
            this.auth = auth;
        }
    }

    /**
     * Local and backup versions of one user. overwrite starts false, meaning the local record is
     * kept.
     */
    public static final class ConflictItem {
        public final HotspotAuthenticationStore.UserRecord local;
        public final HotspotAuthenticationStore.UserRecord portal;
        public boolean overwrite;

        public ConflictItem(HotspotAuthenticationStore.UserRecord local, HotspotAuthenticationStore.UserRecord portal) {
            this.local = local;
            this.portal = portal;
            this.overwrite = false;
        }
    }

    /**
     * Links a conflict to its two radio buttons, so bulk choices can update both the item and the
     * buttons.
     */
    public static final class ConflictRow {
        public final ConflictItem item;
        public final AppCompatRadioButton overwriteButton;
        public final AppCompatRadioButton skipButton;

        public ConflictRow(ConflictItem item, AppCompatRadioButton overwriteButton, AppCompatRadioButton skipButton) {
            this.item = item;
            this.overwriteButton = overwriteButton;
            this.skipButton = skipButton;
        }
    }

    /**
     * Lists to save plus the counts shown in the import result dialog.
     */
    public static final class MergeResult {
        public final ArrayList<HotspotAuthenticationStore.UserRecord> users;
        public final ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codes;
        public final boolean authEnabled;
        public final int importedUsers;
        public final int overwrittenUsers;
        public final int skippedUsers;
        public final int importedCodes;

        public MergeResult(ArrayList<HotspotAuthenticationStore.UserRecord> users, ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codes,
                           boolean authEnabled, int importedUsers, int overwrittenUsers, int skippedUsers, int importedCodes) {
            this.users = users;
            this.codes = codes;
            this.authEnabled = authEnabled;
            this.importedUsers = importedUsers;
            this.overwrittenUsers = overwrittenUsers;
            this.skippedUsers = skippedUsers;
            this.importedCodes = importedCodes;
        }
    }
}
