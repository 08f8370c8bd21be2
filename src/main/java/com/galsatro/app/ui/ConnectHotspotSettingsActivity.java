/*
 * Settings screen for hotspot connect: it summarises the allow and deny app filter lists, opens
 * ConnectHotspotAppListActivity to edit either, and holds two switches. Auto-connect is stored
 * through NetworkFeatureUtil and prefer-open through PreferOpenUtil, each changed through a single
 * setter. Programmatic updates raise an updating flag so the change listener does not re-enter the
 * setter. The saved maintenance state can refuse enabling either switch. Each onResume starts a
 * maintenance fetch, redraws the filter summaries and resyncs both switches from storage, and the
 * fetch callback resyncs them again.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.hotspot.HotspotConnectAppFilterStore;

import unnamed.NetworkFeatureUtil;
import unnamed.MaintenanceUtils;
import unnamed.PreferOpenUtil;
import unnamed.StatusBarUtils;

public class ConnectHotspotSettingsActivity extends AppCompatActivity {
    private TextView filterNoteText;
    private TextView allowChip;
    private TextView denyChip;
    private TextView allowSummaryText;
    private TextView denySummaryText;
    private SwitchMaterial autoConnectSwitch;
    private SwitchMaterial preferOpenSwitch;
    /**
     * True only while setAutoConnectChecked is changing the switch, so its listener skips that
     * change.
     */
    private boolean autoConnectUpdating;
    /**
     * Same guard for the prefer-open switch and setPreferOpenChecked.
     */
    private boolean preferOpenUpdating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Lets the window draw the system bar backgrounds, so the bar colors applied next can
        // show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        applyStatusBarColors(window);

        setContentView(R.layout.activity_connect_hotspot_settings);

        View backButton = findViewById(R.id.btn_back);
        View allowAppsItem = findViewById(R.id.item_hotspot_connect_allow_apps);
        View denyAppsItem = findViewById(R.id.item_hotspot_connect_deny_apps);
        View autoConnectItem = findViewById(R.id.item_hotspot_connect_auto_connect);
        View preferOpenItem = findViewById(R.id.item_hotspot_connect_prefer_open_on_launch);
        filterNoteText = findViewById(R.id.text_hotspot_connect_filter_note);
        allowChip = findViewById(R.id.text_hotspot_connect_allow_apps_chip);
        denyChip = findViewById(R.id.text_hotspot_connect_deny_apps_chip);
        allowSummaryText = findViewById(R.id.text_hotspot_connect_allow_apps_summary);
        denySummaryText = findViewById(R.id.text_hotspot_connect_deny_apps_summary);
        autoConnectSwitch = findViewById(R.id.switch_hotspot_connect_auto_connect);
        preferOpenSwitch = findViewById(R.id.switch_hotspot_connect_prefer_open_on_launch);
        backButton.setOnClickListener(v -> finish());
        allowAppsItem.setOnClickListener(v -> openAppList(HotspotConnectAppFilterStore.FilterListType.ALLOW));
        denyAppsItem.setOnClickListener(v -> openAppList(HotspotConnectAppFilterStore.FilterListType.DENY));
        // A tap on the row inverts the current switch state through the same setter the switch
        // itself uses, so both paths go through the same checks.
        autoConnectItem.setOnClickListener(v -> setAutoConnect(!autoConnectSwitch.isChecked()));
        preferOpenItem.setOnClickListener(v -> setPreferOpen(!preferOpenSwitch.isChecked()));
        autoConnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changes made by setAutoConnectChecked are ignored here; without this guard,
            // resetting the switch to off would call setAutoConnect again.
            if (autoConnectUpdating) return;
            setAutoConnect(isChecked);
        });
        preferOpenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (preferOpenUpdating) return;
            setPreferOpen(isChecked);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts an asynchronous maintenance fetch; the syncs below use whatever state is saved
        // now, and the callback repeats them when the fetch returns.
        requestPermissions();
        refreshFilterSummaries();
        syncAutoConnectSwitch();
        syncPreferOpenSwitch();
    }

    private void applyStatusBarColors(Window window) {
        StatusBarUtils.setBarColors(
                this,
                R.color.connect_hotspot_settings_status_bar,
                R.color.connect_hotspot_settings_page_end
        );
    }

    private void setAutoConnect(boolean enabled) {
        // Enabling is refused, and the switch set back to off, whenever isBlockedByMaintenance()
        // returns true. Disabling is never blocked.
        if (enabled && isBlockedByMaintenance()) {
            setAutoConnectChecked(false);
            return;
        }

        // A conflicting network feature also refuses enabling: the switch goes back to off and a
        // dialog explains, with nothing stored.
        if (enabled && NetworkFeatureUtil.isConflicting(this)) {
            setAutoConnectChecked(false);
            showAutoConnectConflictDialog();
            return;
        }

        // Stores the value first, then moves the switch to match without re-triggering the
        // listener.
        NetworkFeatureUtil.setFeatureEnabled(this, enabled);
        setAutoConnectChecked(enabled);
    }

    private void setPreferOpen(boolean enabled) {
        // Follows the same maintenance rule as auto-connect, with no conflict check.
        if (enabled && isBlockedByMaintenance()) {
            setPreferOpenChecked(false);
            return;
        }
        PreferOpenUtil.setPreferOpenEnabled(this, enabled);
        setPreferOpenChecked(enabled);
    }

    private void openAppList(HotspotConnectAppFilterStore.FilterListType listType) {
        Intent intent = ConnectHotspotAppListActivity.createIntent(this, listType);
        startActivity(intent);
    }

    private void refreshFilterSummaries() {
        // Counts are list sizes whether or not a list is enabled, so a disabled list with entries
        // still gets its own summary text.
        HotspotConnectAppFilterStore.FilterState state = HotspotConnectAppFilterStore.loadFilterState(this);
        int allowCount = state.allowed.size();
        int denyCount = state.denied.size();

        allowChip.setText(state.allowEnabled
                ? R.string.connect_hotspot_allow_apps_chip_enabled
                : R.string.connect_hotspot_allow_apps_chip_disabled);
        denyChip.setText(state.denyEnabled
                ? R.string.connect_hotspot_deny_apps_chip_enabled
                : R.string.connect_hotspot_deny_apps_chip_disabled);

        // An enabled list shows the selected count or an enabled-but-empty text. A disabled list
        // shows a count variant when it has entries, else the plain disabled text.
        if (state.allowEnabled) {
            if (allowCount > 0) {
                allowSummaryText.setText(getString(R.string.connect_hotspot_allow_apps_summary_selected, allowCount));
            } else {
                allowSummaryText.setText(R.string.connect_hotspot_allow_apps_summary_enabled_empty);
            }
        } else {
            int summaryRes = allowCount > 0
                    ? R.string.connect_hotspot_allow_apps_summary_selected_disabled
                    : R.string.connect_hotspot_allow_apps_summary_disabled;
            if (allowCount > 0) {
                allowSummaryText.setText(getString(summaryRes, allowCount));
            } else {
                allowSummaryText.setText(summaryRes);
            }
        }

        if (state.denyEnabled) {
            if (denyCount > 0) {
                // When an enabled allow list has entries, the deny summary uses its inactive
                // variant. For example, allow enabled with 3 apps and deny enabled with 2 shows
                // the inactive text with count 2.
                int summaryRes = state.allowEnabled && allowCount > 0
                        ? R.string.connect_hotspot_deny_apps_summary_selected_inactive
                        : R.string.connect_hotspot_deny_apps_summary_selected;
                denySummaryText.setText(getString(summaryRes, denyCount));
            } else {
                denySummaryText.setText(R.string.connect_hotspot_deny_apps_summary_enabled_empty);
            }
        } else {
            int summaryRes = denyCount > 0
                    ? R.string.connect_hotspot_deny_apps_summary_selected_disabled
                    : R.string.connect_hotspot_deny_apps_summary_disabled;
            if (denyCount > 0) {
                denySummaryText.setText(getString(summaryRes, denyCount));
            } else {
                denySummaryText.setText(summaryRes);
            }
        }
        // Only enabled, non-empty lists count here. For example, allow enabled with 3 and deny
        // enabled with 2 picks the allow-priority-with-deny note, an empty allow list with deny
        // enabled with 2 picks deny-only, and no active list picks the default.
        int filterNoteRes = state.allowEnabled && allowCount > 0
                ? state.denyEnabled && denyCount > 0
                ? R.string.connect_hotspot_filter_note_allow_priority_with_deny
                : R.string.connect_hotspot_filter_note_allow_priority
                : state.denyEnabled && denyCount > 0
                ? R.string.connect_hotspot_filter_note_deny_only
                : R.string.connect_hotspot_filter_note_default;
        filterNoteText.setText(filterNoteRes);
    }

    private void syncAutoConnectSwitch() {
        // Called for its side effect of applying a saved maintenance state; the switch then shows
        // the stored preference whatever the call returns.
        isBlockedByMaintenance();
        setAutoConnectChecked(NetworkFeatureUtil.isFeatureEnabled(this));
    }

    private void syncPreferOpenSwitch() {
        // Likewise called only for its side effect, before showing the stored prefer-open value.
        isBlockedByMaintenance();
        setPreferOpenChecked(PreferOpenUtil.isPreferOpenEnabled(this));
    }

    private void setAutoConnectChecked(boolean enabled) {
        // Raises the guard only around setChecked, which notifies the listener synchronously when
        // the state changes, so the listener returns early.
        autoConnectUpdating = true;
        autoConnectSwitch.setChecked(enabled);
        autoConnectUpdating = false;
    }

    private void setPreferOpenChecked(boolean enabled) {
        preferOpenUpdating = true;
        preferOpenSwitch.setChecked(enabled);
        preferOpenUpdating = false;
    }

    /**
     * Returns false when no switch value is saved or when the switch is on. Otherwise it applies
     * the saved state and returns true.
     */
    private boolean isBlockedByMaintenance() {
        if (!MaintenanceUtils.hasSwitchValue(this)) return false;

        int switchValue = MaintenanceUtils.getSavedSwitchValue(this);
        if (MaintenanceUtils.isSwitchOn(switchValue)) return false;

        MaintenanceUtils.applyMaintenanceState(this, switchValue);
        return true;
    }

    private void showAutoConnectConflictDialog() {
        // Offers a single close button that only dismisses the dialog; no setting changes.
        new CustomDialog.Builder(this)
                .setTitle(R.string.connect_hotspot_auto_connect_conflict_title)
                .setMessage(R.string.connect_hotspot_auto_connect_conflict_message)
                .setNegativeButton(R.string.connect_hotspot_auto_connect_conflict_close, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void requestPermissions() {
        // The callback ignores its switch value and maintenance flag and resyncs both switches
        // through the sync methods.
        MaintenanceUtils.fetchMaintenance(this, this, new MaintenanceUtils.MaintenanceCallback() {
            @Override
            public void onResult(int switchValue, boolean maintenanceOn) {
                syncAutoConnectSwitch();
                syncPreferOpenSwitch();
            }
        });
    }
}
