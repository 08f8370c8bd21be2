/*
 * Works as a one-shot hotspot shortcut with no layout of its own. Every path ends in finish()
 * except a pending permission request. onCreate reads a status snapshot: an active connection
 * leaves things untouched, and enabled DHCP turns the hotspot off. Otherwise startHotspotIfReady
 * checks support, then Wi-Fi, permissions and location, in that order. Missing permissions go to
 * the launcher, whose callback re-reads state before starting.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotStates;

import java.util.Map;

public class MobileHotspotShortcutActivity extends AppCompatActivity {

    public HotspotManager hotspotController;
    public ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hotspotController = HotspotManager.getInstance(this);
        // The androidx result API requires registering during onCreate, before the activity is
        // started, so this cannot move into a later click or callback.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult
        );
        checkHotspotState();
    }

    private void checkHotspotState() {
        HotspotManager.HotspotStatus2 snapshot = hotspotController.getSnapshot();

        if (snapshot.connected) {
            finish();
            return;
        }

        // A snapshot with DHCP enabled is treated as the hotspot already running, so the shortcut
        // acts as an off switch here.
        if (snapshot.dhcpEnabled) {
            hotspotController.disableHotspot();
            finish();
            return;
        }

        startHotspotIfReady();
    }

    public final void onPermissionsResult(Map<String, Boolean> result) {
        // Any denied or null entry aborts, because Boolean.TRUE.equals(null) is false; an empty
        // map passes straight through.
        for (Boolean granted : result.values()) {
            if (!Boolean.TRUE.equals(granted)) {
                Toast.makeText(this, "请允许热点权限后再开启", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // State is read again because the grants just received change what it reports.
        HotspotStates.HotspotState state = HotspotStates.readState(this);
        if (state.needsLocationPrompt()) {
            Toast.makeText(this, "请先开启定位，再开启热点", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            finish();
            return;
        }
        // With support and Wi-Fi both on, the hotspot starts directly; any other state goes back
        // through startHotspotIfReady so the matching toast is shown.
        if (state.enabled && state.wifiEnabled) {
            hotspotController.startHotspot();
            finish();
            return;
        }

        startHotspotIfReady();
    }

    public final void startHotspotIfReady() {
        HotspotStates.HotspotState state = HotspotStates.readState(this);
        if (!state.enabled) {
            Toast.makeText(this, "此设备暂不支持热点共享。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!state.wifiEnabled) {
            Toast.makeText(this, "请先打开 Wi-Fi，再开启热点。", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Returns without finish() so the activity stays alive to receive onPermissionsResult.
        if (state.hasMissingPermissions()) {
            permissionLauncher.launch(state.missingPermissions);
            return;
        }
        // The location check runs only after permissions are complete.
        if (state.needsLocationPrompt()) {
            Toast.makeText(this, "请先开启定位，再开启热点", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            finish();
            return;
        }
        hotspotController.startHotspot();
        finish();
    }
}
