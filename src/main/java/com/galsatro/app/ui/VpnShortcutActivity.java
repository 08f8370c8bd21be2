/*
 * Turns the VPN on or off from a shortcut, with dialogs as its only UI. onCreate registers the
 * launcher for the system VPN consent screen and then reads the service state to stop, resume or
 * start the VPN. Starting checks the network, runs VpnStartHelper.resolveStart on a background
 * executor and returns its result to the UI thread. There a failure opens a dialog, and a success
 * either starts the foreground service directly or first asks for the statement and the system
 * consent. The launchPending flag keeps two consent launches from overlapping.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.VpnStartHelper;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import com.galsatro.app.service.exception.AlreadyStartedException;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BackgroundExecutor;

public class VpnShortcutActivity extends AppCompatActivity {

    /**
     * Consent launches are posted here, so they run after the current callback, such as a dialog
     * dismiss, has returned.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a consent launch is queued until its result arrives or the launch is
     * dropped.
     */
    public final AtomicBoolean launchPending = new AtomicBoolean(false);

    public ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API needs this registration before the activity is started, so it
        // must stay in onCreate and come before toggleService. RESULT_OK means the user granted
        // the VPN permission.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            launchPending.set(false);
            if (result.getResultCode() == RESULT_OK) {
                startNetCoreAndFinish();
            } else {
                finish();
            }
        });
        // Called only after resultLauncher is assigned, because the start flow may use it.
        toggleService();
    }

    /**
     * 快捷方式是「开 / 关」切换：已连接/连接中则停止并结束，
     * 暂停时调用 resumeVpn(true) 并结束，否则走启动流程。
     */
    private void toggleService() {
        ServiceState.State state = NetCoreService.getCurrentState();
        // CONNECTING counts as on, so tapping the shortcut during a connection attempt cancels it.
        if (state == ServiceState.State.CONNECTED || state == ServiceState.State.CONNECTING) {
            NetCoreService.stopVpn();
            finish();
        } else if (state == ServiceState.State.PAUSED) {
	        NetCoreService.resumeVpn(true);
            finish();
        } else {
            startVpnFlow();
        }
    }

    public final void startNetCoreAndFinish() {
        try {
            // A service that is already running counts as success; either way the activity
            // finishes.
            NetCoreService.launchForegroundService(this);
        } catch (AlreadyStartedException ignored) {
        }
        finish();
    }

    public final void startVpnFlow() {
        // This runs before the network check, so it happens even when the no-network dialog ends
        // the flow.
        NetCoreService.stopHotspotVpn(this);
        if (!VpnStartHelper.isNetworkConnected(this)) {
            showNoNetworkDialog();
            return;
        }
        // resolveStart runs off the main thread, and its result comes back through runOnUiThread.
        BackgroundExecutor.getInstance().execute(() -> {
            VpnStartHelper.StartResult result = VpnStartHelper.resolveStart(getApplicationContext());
            runOnUiThread(() -> handleStartCheck(result));
        });
    }

    public final void handleStartCheck(VpnStartHelper.StartResult result) {
        // The activity may have finished while the background check ran; in that case no dialog or
        // launch is attempted.
        if (isFinishing() || isDestroyed()) return;
        // Only these three reasons stop the flow; any other value falls through to the consent
        // check.
        switch (result.getFailureReason()) {
            case NO_APP_SETTING:
                showNoAppSettingDialog();
                return;
            case PROFILE_MISSING:
                showErrorDialog(R.string.profile_error_title, R.string.profile_error);
                return;
            case VIP_REQUIRED:
                showErrorDialog(R.string.can_not_selected_title, R.string.can_not_selected);
                return;
        }
        // prepare returns null when the app already holds VPN consent, so the service starts at
        // once. Otherwise it returns the system consent intent.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // The in-app statement is shown first, until it has been accepted once.
            if (VpnStartHelper.isVpnStatementAccepted(this)) {
                launchVpnIntent(intent);
            } else {
                showStatementDialog(intent);
            }
        } else {
            startNetCoreAndFinish();
        }
    }

    private void launchVpnIntent(Intent intent) {
        // A second call while a launch is pending returns without doing anything.
        if (!launchPending.compareAndSet(false, true)) return;
        mainHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                try {
                    resultLauncher.launch(intent);
                } catch (Throwable t) {
                    launchPending.set(false);
                    finish();
                }
            } else {
                launchPending.set(false);
            }
        });
    }

    private void showStatementDialog(Intent intent) {
	    // A one-element array lets the button lambda record the choice, since captured locals must
	    // be effectively final.
	    final boolean[] accepted = new boolean[] { false };
        Dialog dialog = new CustomDialog.Builder(this)
                .setTitle("声明")
                .setStyle(3)
                .setCancelable(false)
                .setMessage(getString(R.string.statement_content))
		        .setNegativeButton("同意", (dialog1, which) -> {
			        accepted[0] = true;
					VpnStartHelper.acceptVpnStatement(this);
			        dialog1.dismiss();
		        })
                .setPositiveButton("拒绝", (dialog1, which) -> dialog1.dismiss())
                .create();
	    // Both buttons lead here, and the recorded flag decides between asking for system consent
	    // and finishing.
	    dialog.setOnDismissListener(d -> {
		    if (accepted[0]) {
			    launchVpnIntent(intent);
		    } else {
			    finish();
		    }
	    });
	    dialog.show();
    }

    public final void showNoAppSettingDialog() {
        new CustomDialog.Builder(this)
                .setTitle(R.string.no_app_setting_title)
                .setMessage(R.string.no_app_setting)
                .setPositiveButton(R.string.btn_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.btn_go_to_setting, (dialog, which) -> {
                    dialog.dismiss();
                    startActivity(new Intent(this, AppListActivity.class));
                    finish();
                })
                .create()
                .show();
    }

    public final void showNoNetworkDialog() {
        new CustomDialog.Builder(this)
                .setCancelable(false)
                .setStyle(3)
                .setTitle(R.string.no_network_title)
                .setMessage(R.string.no_network)
                .setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setPositiveButton(R.string.open_wifi_btn, (dialog, which) -> {
                    dialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    finish();
                })
                .create()
                .show();
    }

    public final void showErrorDialog(int titleRes, int messageRes) {
        new CustomDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.btn_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.vpn_shortcut_open_app, (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TOP and SINGLE_TOP brings an existing
                    // MainActivity to the front instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                })
                .create()
                .show();
    }
}
