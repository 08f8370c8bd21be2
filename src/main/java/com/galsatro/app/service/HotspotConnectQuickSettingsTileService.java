/*
 * Shows HotspotConnectVpnService's persisted connection state on a quick settings tile and toggles
 * the connection on a tap. While the system has the tile listening, a receiver for the service's
 * ACTION_STATE_CHANGED broadcast repaints the tile on each change. Outside that window no receiver
 * is registered, and onStartListening repaints at once to catch up. A tap on a locked tile runs
 * the toggle through TileUnlockRunner; otherwise the toggle runs directly.
 */
package com.galsatro.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.ui.HotspotConnectShortcutActivity;

import unnamed.QsTileAccess;
import unnamed.TileIntentLauncher;
import unnamed.TileLockChecker;
import unnamed.TileUnlockRunner;

/**
 * The quick settings tile for connecting through another phone's hotspot. It shows
 * HotspotConnectVpnService's state and toggles like the hotspot-connect shortcut: a connected
 * session disconnects, one still connecting is left alone, and otherwise the shortcut activity
 * connects with its consent and checks.
 */
@RequiresApi(api = 24)
public class HotspotConnectQuickSettingsTileService extends TileService {
    /**
     * Tracks whether stateReceiver is registered. A repeated onStartListening then does not
     * register it twice, and onStopListening never unregisters a receiver that is not registered,
     * which would throw IllegalArgumentException.
     */
    public boolean listening;

    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyStatus();
        }
    };

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (!listening) {
            // Not exported: broadcastState sends this action with setPackage to the app itself, so
            // nothing outside the app needs to reach the receiver.
            ContextCompat.registerReceiver(this, stateReceiver,
                    new IntentFilter(HotspotConnectVpnService.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
            listening = true;
        }
        // Repainted here too, because changes made while the tile was not listening sent no
        // broadcast to this receiver.
        applyStatus();
    }

    @Override
    public void onStopListening() {
        if (listening) {
            unregisterReceiver(stateReceiver);
            listening = false;
        }
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        if (TileLockChecker.isTileLocked(this)) {
            // When the tile reports locked, the toggle is handed to TileUnlockRunner instead of
            // running here.
            TileUnlockRunner.unlockAndRun(this, this::toggleConnection);
            return;
        }
        toggleConnection();
    }

    public final void toggleConnection() {
        // getStatus goes through liveState, so a state left active by a killed process reads
        // DISCONNECTED, and a tap then opens the shortcut activity to connect again.
        HotspotConnectVpnService.ConnectionState state = HotspotConnectVpnService.getStatus(this).state;
        if (state == HotspotConnectVpnService.ConnectionState.CONNECTED) {
            HotspotConnectVpnService.disconnect(this);
        } else if (state != HotspotConnectVpnService.ConnectionState.CONNECTING) {
            Intent intent = new Intent(this, HotspotConnectShortcutActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
            // SINGLE_TOP reuses an activity already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            TileIntentLauncher.launch(this, intent);
        }
    }

    public final void applyStatus() {
        // With no tile to paint, nothing happens; the next listening start or state broadcast
        // repaints it.
        Tile tile = QsTileAccess.getTile(this);
        if (tile == null) {
            return;
        }
        HotspotConnectVpnService.ConnectionState state = HotspotConnectVpnService.getStatus(this).state;
        tile.setLabel(getString(R.string.connect_hotspot_tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_wifi));
        // CONNECTING counts as active, so the tile does not flip off between the tap and the
        // connection. PAUSED shows inactive, with its own subtitle.
        tile.setState(state == HotspotConnectVpnService.ConnectionState.CONNECTED
                || state == HotspotConnectVpnService.ConnectionState.CONNECTING ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Tile.setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(getString(state == HotspotConnectVpnService.ConnectionState.CONNECTED ? R.string.connect_hotspot_tile_connected
                    : state == HotspotConnectVpnService.ConnectionState.CONNECTING ? R.string.connect_hotspot_tile_connecting
                    : state == HotspotConnectVpnService.ConnectionState.PAUSED ? R.string.connect_hotspot_tile_paused
                    : R.string.connect_hotspot_tile_disconnected));
        }
        tile.updateTile();
    }
}
