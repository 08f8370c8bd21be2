/*
 * Keeps a quick settings tile in step with NetCoreService and turns taps into VPN actions. While
 * listening it registers with TileStateStore and paints the current state at once; later changes
 * arrive via onStateChanged and are moved onto the main thread before painting. A tap on a locked
 * device first passes through TileUnlockRunner, after which toggleVpn picks stop, resume or the
 * shortcut activity from the current state.
 */
package com.galsatro.app.service;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

import com.galsatro.app.R;
import com.galsatro.app.ui.VpnShortcutActivity;

import unnamed.QsTileAccess;
import unnamed.TileIntentLauncher;
import unnamed.TileLockChecker;
import unnamed.TileUnlockRunner;

/**
 * The VPN's quick settings tile. It shows NetCoreService's state, which TileStateStore hands it
 * while it listens, and toggles like the VPN shortcut: a connected or connecting VPN stops, a
 * paused one resumes, and otherwise the shortcut activity runs the start with its consent and
 * checks.
 */
@RequiresApi(api = 24)
public class VpnQuickSettingsTileService extends TileService implements TileStateStore.Listener {
    /**
     * Bound to the main looper so posted applyState calls run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onStartListening() {
        super.onStartListening();
        TileStateStore.setListener(this);
        // Paints right away instead of waiting for the next state change.
        applyState(NetCoreService.getCurrentState());
    }

    @Override
    public void onStopListening() {
        // Unregisters before super, the reverse of the start order.
        TileStateStore.clearListener(this);
        super.onStopListening();
    }

    @Override
    public void onStateChanged(ServiceState.State state) {
        // Already on the main thread the tile is painted at once; from any other thread the work
        // is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyState(state);
        } else {
            mainHandler.post(() -> applyState(state));
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        if (TileLockChecker.isTileLocked(this)) {
            // The toggle is deferred and handed over as the action to run once unlocked.
            TileUnlockRunner.unlockAndRun(this, this::toggleVpn);
            return;
        }
        toggleVpn();
    }

    public final void toggleVpn() {
        ServiceState.State state = NetCoreService.getCurrentState();
        // Connecting counts as on, so a tap during a connection attempt cancels it.
        if (state == ServiceState.State.CONNECTED || state == ServiceState.State.CONNECTING) {
            NetCoreService.stopVpn();
        } else if (state == ServiceState.State.PAUSED) {
            NetCoreService.resumeVpn(true);
        } else {
            // Any other state starts the VPN through the shortcut activity.
            launchShortcutActivity();
        }
    }

    public final void launchShortcutActivity() {
        Intent intent = new Intent(this, VpnShortcutActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TileIntentLauncher.launch(this, intent);
    }

    public final void applyState(ServiceState.State state) {
        Tile tile = QsTileAccess.getTile(this);
        // With no tile available nothing is painted.
        if (tile == null) {
            return;
        }
        // Same test as toggleVpn, so the tile shows active exactly when a tap would stop the VPN.
        boolean active = state == ServiceState.State.CONNECTED || state == ServiceState.State.CONNECTING;
        tile.setLabel(getString(R.string.vpn_shortcut_tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_wifi));
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Tile.setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(getString(state == ServiceState.State.CONNECTED ? R.string.vpn_shortcut_tile_connected
                    : state == ServiceState.State.CONNECTING ? R.string.vpn_shortcut_tile_connecting
                    : R.string.vpn_shortcut_tile_disconnected));
        }
        // None of the setters above show until updateTile is called.
        tile.updateTile();
    }
}
