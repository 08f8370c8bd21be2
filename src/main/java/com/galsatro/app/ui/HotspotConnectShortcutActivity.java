/*
 * Runs a shortcut that toggles the hotspot connection. onCreate registers the VPN permission
 * result handler and then reads the service's current state. A connected service is disconnected
 * and a connecting one is left alone. Otherwise prepareAndConnect checks for a configured host,
 * shows the statement dialog if it was never accepted, requests VPN permission through the
 * registered launcher, and finally starts the service. pendingLaunch keeps at most one permission
 * request in flight.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.VpnStartHelper;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.hotspot.HotspotPreferences;
import com.galsatro.app.service.HotspotConnectVpnService;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.DeferredActionGate;
import unnamed.HotspotPrefs;

/**
 * 快捷方式入口：已连接则断开，否则检查配置、按需申请 VPN 权限后启动热点连接服务。
 */
public class HotspotConnectShortcutActivity extends AppCompatActivity {
    /**
     * Used to post the permission launch so it runs on the main looper after the current call has
     * returned.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a launch is claimed until the result arrives, or until the posted
     * launch is skipped or fails.
     */
    public final AtomicBoolean pendingLaunch = new AtomicBoolean(false);
    public DeferredActionGate startGate;

    public ActivityResultLauncher<Intent> permissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before checkConnectionState runs, because prepareAndConnect calls runOrDefer on
        // it.
        startGate = new DeferredActionGate(this, this::finish);
        // Registered in onCreate because androidx requires result launchers to be registered
        // before the activity reaches STARTED.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Clearing the flag lets a later request through. RESULT_OK means the user
                    // granted VPN consent, so the service can start; any other code shows a toast
                    // and closes.
                    pendingLaunch.set(false);
                    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                        startVpnService();
                    } else {
                        Toast.makeText(this, R.string.connect_hotspot_permission_denied, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
        checkConnectionState();
    }

    public final void launchPermissionIntent(Intent intent) {
        // compareAndSet checks and claims in one atomic step, so a second call while a request is
        // pending is dropped silently.
        if (!pendingLaunch.compareAndSet(false, true)) {
            return;
        }
        mainHandler.post(() -> {
            // The posted task may run after the activity began finishing; the flag is reset so the
            // state stays consistent, and nothing is launched.
            if (isFinishing() || isDestroyed()) {
                pendingLaunch.set(false);
                return;
            }
            try {
                permissionLauncher.launch(intent);
            } catch (Throwable t) {
                // A failed launch releases the flag and closes the shortcut rather than leaving it
                // waiting for a result that will not come.
                pendingLaunch.set(false);
                finish();
            }
        });
    }

    public final void checkConnectionState() {
        HotspotConnectVpnService.ConnectionState state =
                HotspotConnectVpnService.getStatus(this).state;

        // CONNECTED toggles the connection off, CONNECTING leaves the running attempt untouched,
        // and any other state starts a new connection.
        if (state == HotspotConnectVpnService.ConnectionState.CONNECTED) {
            HotspotConnectVpnService.disconnect(this);
            finish();
        } else if (state == HotspotConnectVpnService.ConnectionState.CONNECTING) {
            finish();
        } else {
            prepareAndConnect();
        }
    }

    public final void prepareAndConnect() {
        // Returns early when runOrDefer reports false; this method is passed in as the callback.
        if (!startGate.runOrDefer(this::prepareAndConnect)) return;
        String profile = HotspotPreferences.getServer(this);
        String serverIp = HotspotPrefs.getHostFor(this, profile);
        // TextUtils.isEmpty is true for both null and "", so a profile with no host yields the
        // configuration dialog.
        if (TextUtils.isEmpty(serverIp)) {
            showInvalidConfigDialog();
            return;
        }

        // VpnService.prepare returns null when the app already holds VPN consent, so the service
        // starts directly. Otherwise the returned intent must be launched, preceded by the
        // statement dialog until it has been accepted.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            if (!VpnStartHelper.isVpnStatementAccepted(this)) {
                showStatementDialog(vpnIntent);
            } else {
                launchPermissionIntent(vpnIntent);
            }
        } else {
            startVpnService();
        }
    }

    public final void showInvalidConfigDialog() {
        new CustomDialog.Builder(this)
                .setTitle(R.string.connect_hotspot_title)
                .setMessage(R.string.connect_hotspot_shortcut_invalid_config)
                .setPositiveButton(R.string.btn_cancel, (d, w) -> {
                    d.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.connect_hotspot_shortcut_open_page, (d, w) -> {
                    d.dismiss();
                    Intent intent = new Intent(this, ConnectHotspotActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing instance of the page is brought
                    // forward instead of a new one being stacked. NEW_TASK places it in its own
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                })
                .create()
                .show();
    }

    public final void showStatementDialog(Intent vpnIntent) {
        // A one-element array because lambdas can only capture effectively final locals; it
        // carries the button choice into the dismiss listener.
        final boolean[] agreed = {false};
        Dialog dialog = new CustomDialog.Builder(this)
                .setTitle("声明")
                .setStyle(3)
                .setCancelable(false)
                .setMessage(getString(R.string.statement_content))
                .setNegativeButton("同意", (d, w) -> {
                    agreed[0] = true;
                    // Recording acceptance makes isVpnStatementAccepted true, so later runs go
                    // straight to the permission request.
                    VpnStartHelper.acceptVpnStatement(this);
                    d.dismiss();
                })
                .setPositiveButton("拒绝", (d, w) -> d.dismiss())
                .create();

        // Both buttons dismiss, so the decision is made here: agreement continues to the
        // permission request and refusal closes the activity.
        dialog.setOnDismissListener(d -> {
            if (agreed[0]) {
                launchPermissionIntent(vpnIntent);
            } else {
                finish();
            }
        });

        dialog.show();
    }

    public final void startVpnService() {
        // The profile is read again because this method is also reached from the permission result
        // callback, after the user returns.
        String profile = HotspotPreferences.getServer(this);
        if (TextUtils.isEmpty(profile) && TextUtils.isEmpty(HotspotPrefs.getHostFor(this, profile))) {
            showInvalidConfigDialog();
            return;
        }
        HotspotConnectVpnService.connect(this, profile, 1080);
        finish();
    }
}
