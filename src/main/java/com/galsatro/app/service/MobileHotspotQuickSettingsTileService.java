/*
 * Drives a Quick Settings tile that mirrors and toggles the mobile hotspot held by the shared
 * HotspotManager. While the panel is visible, onStartListening registers stateListener once and
 * paints the tile from the current snapshot. Later status pushes arrive through dispatchStatus and
 * are moved onto the main thread before the tile is redrawn. A click, after an unlock if the tile
 * is locked, reads a fresh snapshot and then stops, starts or hands off to a shortcut activity,
 * setting a provisional tile state first. onStopListening unregisters the listener, and the
 * listening flag keeps registration and removal paired.
 */
package com.galsatro.app.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotStates;
import com.galsatro.app.ui.MobileHotspotShortcutActivity;

import unnamed.HotspotTileListener;
import unnamed.QsTileAccess;
import unnamed.TileIntentLauncher;
import unnamed.TileLockChecker;
import unnamed.TilePendingIntentLauncher;
import unnamed.TileUnlockRunner;

@RequiresApi(api = 24)
public class MobileHotspotQuickSettingsTileService extends TileService {
    /**
     * Main-looper handler that moves status updates arriving on other threads onto the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HotspotManager hotspot;
    /**
     * True between addStatusListener and the matching removeStatusListener, so the same listener
     * is never registered twice.
     */
    public boolean listening;
    public final HotspotManager.Listener stateListener = new HotspotTileListener(this);

    // Entry point for the status listener, which may call from any thread
    public static void dispatchStatus(MobileHotspotQuickSettingsTileService service, HotspotManager.HotspotStatus2 status) {
        // Goes through the main-thread check rather than drawing directly, since the caller's
        // thread is not known.
        service.updateTileOnMainThread(status);
    }

    public void onClick() {
        super.onClick();
        if (TileLockChecker.isTileLocked(this)) {
            // When locked, the toggle waits for the unlock to finish, and the return keeps it from
            // also running at once.
            TileUnlockRunner.unlockAndRun(this, this::toggleHotspot);
            return;
        }
        toggleHotspot();
    }

    public void onStartListening() {
        super.onStartListening();
        this.hotspot = HotspotManager.getInstance(this);
        if (!this.listening) {
            this.hotspot.addStatusListener(this.stateListener);
            this.listening = true;
        }
        // Paints from the snapshot right away so the tile is correct before the first listener
        // callback.
        applyTileStatus(this.hotspot.getSnapshot());
    }

    public void onStopListening() {
        // The null check covers a stop with no earlier start, where hotspot was never assigned.
        if (this.listening && this.hotspot != null) {
            this.hotspot.removeStatusListener(this.stateListener);
            this.listening = false;
        }
        super.onStopListening();
    }

    public void onTileAdded() {
        super.onTileAdded();
        // Uses the manager without storing it or registering a listener, so the tile is drawn once
        // when added.
        applyTileStatus(HotspotManager.getInstance(this).getSnapshot());
    }

    public final void toggleHotspot() {
        // A click can arrive before onStartListening sets the field, so the manager is fetched
        // here if needed.
        if (this.hotspot == null) {
            this.hotspot = HotspotManager.getInstance(this);
        }
        HotspotManager.HotspotStatus2 status = this.hotspot.getSnapshot();
        // Branch order matters: connected is tested first and only redraws the tile. For example,
        // connected true with dhcpEnabled true takes this branch, not the disable branch.
        if (status.connected) {
            applyTileStatus(status);
        } else if (status.dhcpEnabled) {
            // The tile shows inactive before disableHotspot runs, and the listener later replaces
            // this provisional state with the real one.
            applyTileState(false, false);
            this.hotspot.disableHotspot();
        } else if (!HotspotStates.readState(this).isReady()) {
            // When the stored state is not ready, the shortcut activity opens instead of the
            // hotspot starting from the tile.
            launchShortcutActivity();
        } else {
            // Marks the tile as transitioning, which getTileStateFor maps to STATE_UNAVAILABLE
            // with the starting subtitle.
            applyTileState(false, true);
            this.hotspot.startHotspot();
        }
    }

    public final void launchShortcutActivity() {
        Intent intent = new Intent(this, MobileHotspotShortcutActivity.class);
        intent.addFlags(872415232);
        // From API 34 the activity is launched through a PendingIntent, while older levels pass
        // the Intent itself.
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 201326592);
            TilePendingIntentLauncher.startActivityAndCollapse(this, pi);
        } else {
            TileIntentLauncher.startActivityAndCollapse(this, intent);
        }
    }

    public final void applyTileStatus(HotspotManager.HotspotStatus2 status) {
        Tile tile = QsTileAccess.getTile(this);
        if (tile == null) {
            return;
        }
        tile.setLabel(getString(R.string.mobile_hotspot_tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_wifi));
        tile.setState(getTileState(status));
        // Tile subtitles exist only from API 29, so older levels get the label, icon and state
        // alone.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(getTileSubtitle(status));
        }
        tile.updateTile();
    }

    public final void applyTileState(boolean active, boolean transitioning) {
        Tile tile = QsTileAccess.getTile(this);
        if (tile == null) {
            return;
        }
        tile.setLabel(getString(R.string.mobile_hotspot_tile_label));
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_wifi));
        tile.setState(getTileStateFor(active, transitioning));
        if (Build.VERSION.SDK_INT >= 29) {
            tile.setSubtitle(getTileSubtitleFor(active, transitioning));
        }
        tile.updateTile();
    }

    public final void updateTileOnMainThread(HotspotManager.HotspotStatus2 status) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyTileStatus(status);
            return;
        }
        this.mainHandler.post(() -> applyTileStatus(status));
    }

    /**
     * dhcpEnabled outranks connected: dhcpEnabled false with connected true gives
     * STATE_UNAVAILABLE, while both true give STATE_ACTIVE.
     */
    public final int getTileState(HotspotManager.HotspotStatus2 status) {
        if (status.dhcpEnabled) {
            return Tile.STATE_ACTIVE;
        }
        if (status.connected) {
            return Tile.STATE_UNAVAILABLE;
        }
        return Tile.STATE_INACTIVE;
    }

    /**
     * Uses the same precedence as getTileState and adds a paused text when only mobileEnabled is
     * set.
     */
    public final String getTileSubtitle(HotspotManager.HotspotStatus2 status) {
        if (status.dhcpEnabled) {
            return getString(R.string.mobile_hotspot_tile_enabled);
        }
        if (status.connected) {
            return getString(R.string.mobile_hotspot_tile_starting);
        }
        if (status.mobileEnabled) {
            return getString(R.string.mobile_hotspot_tile_paused);
        }
        return getString(R.string.mobile_hotspot_tile_disabled);
    }

    /**
     * Provisional counterpart of getTileState, used right after a click; active outranks
     * transitioning.
     */
    public final int getTileStateFor(boolean active, boolean transitioning) {
        if (active) {
            return Tile.STATE_ACTIVE;
        }
        if (transitioning) {
            return Tile.STATE_UNAVAILABLE;
        }
        return Tile.STATE_INACTIVE;
    }

    public final String getTileSubtitleFor(boolean active, boolean transitioning) {
        if (active) {
            return getString(R.string.mobile_hotspot_tile_enabled);
        }
        if (transitioning) {
            return getString(R.string.mobile_hotspot_tile_starting);
        }
        return getString(R.string.mobile_hotspot_tile_disabled);
    }
}
