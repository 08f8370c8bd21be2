/*
 * Lets the user edit the hotspot name, the password and a set of hotspot switches, then checks and
 * stores them through HotspotManager and the other stores before moving on to
 * MobileHotspotActivity. onCreate binds the views, makes each row toggle its switch, and loads the
 * saved values. onResume registers a broadcast receiver and calls observeNetState; onPause
 * unregisters the receiver, so state broadcasts refresh the reuse-profile switch only while the
 * screen is in the foreground. The reuse-profile choice lives in the reuseDeviceHttpProfile field
 * rather than in its switch, because the switch is forced off while the manager is busy. The saved
 * MaintenanceUtils switch value is checked both when syncing and when saving.
 */
package com.galsatro.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.MobileHotspotAutoStartHelper;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;

import unnamed.MobileHotspotPreferences;
import unnamed.StatusBarUtils;
import unnamed.MaintenanceUtils;

public class HotspotSettingsActivity extends AppCompatActivity {

    public EditText hotspotNameInput;
    public EditText hotspotPasswordInput;
    public View moreSettingsToggle;
    public View moreSettingsSection;
    public TextView moreSettingsToggleText;
    public ImageView moreSettingsToggleIcon;
    public View hiddenSsidItem;
    public View reuseHttpProfileItem;
    public View preferOpenMobileHotspotItem;
    public View authenticationSettingsButton;
    public SwitchMaterial autoStartSwitch;
    public SwitchMaterial powerSaveSwitch;
    public SwitchMaterial hiddenSsidSwitch;
    public SwitchMaterial networkSwitchPauseSwitch;
    public SwitchMaterial disableIpv6SharingSwitch;
    public SwitchMaterial reuseHttpProfileSwitch;
    public SwitchMaterial preferOpenMobileHotspotSwitch;
    public SwitchMaterial authenticationSwitch;
    public TextView authenticationSummary;
    /**
     * The user's reuse-profile choice. It is kept apart from the switch so that the choice
     * survives while refreshReuseProfileSwitch shows the switch unchecked during a busy period,
     * and saveHotspotSettings stores this field, not the switch state.
     */
    public boolean reuseDeviceHttpProfile;
    /**
     * Set only around programmatic setChecked calls in refreshReuseProfileSwitch, so the change
     * listener does not treat them as user input and overwrite reuseDeviceHttpProfile.
     */
    public boolean suppressSwitchListener;
    public boolean moreSettingsExpanded;
    public HotspotManager hotspotManager;

    /**
     * Tracks whether stateReceiver is registered, so onPause only unregisters after a matching
     * registration and onResume never registers it twice. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered;

    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refreshReuseProfileSwitch();
        }
    };

    /**
     * Null or empty input gives "". The longer prefix must be tested first because it also starts
     * with "DIRECT-". For example, "  DIRECT-NS-Home " trims to "DIRECT-NS-Home" and returns
     * "Home", while testing "DIRECT-" first would leave "NS-Home". "DIRECT-ab" returns "ab", and a
     * name with neither prefix comes back trimmed.
     */
    public static String stripDirectPrefix(String raw) {
        String name = TextUtils.isEmpty(raw) ? "" : raw.trim();
        if (name.startsWith("DIRECT-NS-")) {
            return name.substring("DIRECT-NS-".length());
        }
        if (name.startsWith("DIRECT-")) {
            return name.substring("DIRECT-".length());
        }
        return name;
    }

    public static boolean isAsciiAlphanumeric(char value) {
        return (value >= '0' && value <= '9')
                || (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z');
    }

    /**
     * Only the first two characters are checked, and only against ASCII. "a" fails on length,
     * "_ab" fails on its first character, "ab-x y" passes, and a name that starts with a non-ASCII
     * letter fails.
     */
    public static boolean isValidHotspotName(String name) {
        return !TextUtils.isEmpty(name)
                && name.length() >= 2
                && isAsciiAlphanumeric(name.charAt(0))
                && isAsciiAlphanumeric(name.charAt(1));
    }

    /**
     * The callback ignores both of its arguments and simply re-syncs. The direct call afterwards
     * syncs at once, without waiting for the callback to fire.
     */
    private void observeNetState() {
        MaintenanceUtils.fetchMaintenance(this, this, (switchValue, enabled) -> syncSwitchesFromHotspot());
        syncSwitchesFromHotspot();
    }

    /**
     * Maps each auto-start result to its toast text. Any result not listed falls through to the
     * plain "saved" message.
     */
    public final String describeAutoStartResult(MobileHotspotAutoStartHelper.Result result) {
        switch (result) {
            case STARTED:
                return "设置已保存，正在开启热点。";
            case ALREADY_ACTIVE:
                return "设置已保存，热点正在开启。";
            case BLOCKED_UNSUPPORTED:
                return "设置已保存，此设备暂不支持自动开启热点。";
            case BLOCKED_WIFI_DISABLED:
                return "设置已保存，请打开 Wi-Fi 后重试。";
            case BLOCKED_PERMISSION_REQUIRED:
                return "设置已保存，请允许热点权限后重试。";
            case BLOCKED_LOCATION_REQUIRED:
                return "设置已保存，请开启定位后重试。";
            default:
                return "热点设置已保存";
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 18 dp at density 2.75 gives 49.5, which becomes
     * 50.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Widens the touchable area of actualTarget by 18 dp on each side and 14 dp above and below,
     * and hangs the delegate on touchArea. getHitRect returns bounds in the parent's coordinates,
     * which match the delegate's space only when touchArea is actualTarget's direct parent. A view
     * holds only one TouchDelegate, so a second call replaces the first.
     */
    public final void expandTouchArea(View touchArea, View actualTarget) {
        if (touchArea == null || actualTarget == null) {
            return;
        }
        // Posted so that it runs after layout; before layout the hit rect would still be empty.
        touchArea.post(() -> {
            Rect hitRect = new Rect();
            actualTarget.getHitRect(hitRect);
            int horizontalSlop = dpToPx(18);
            int verticalSlop = dpToPx(14);
            hitRect.left -= horizontalSlop;
            hitRect.top -= verticalSlop;
            hitRect.right += horizontalSlop;
            hitRect.bottom += verticalSlop;
            touchArea.setTouchDelegate(new TouchDelegate(hitRect, actualTarget));
        });
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_hotspot_settings);
        // Only the reuse-profile handlers guard hotspotManager against null. Assigning it here,
        // before any listener can fire, keeps the other handlers from seeing null.
        hotspotManager = HotspotManager.getInstance(this);

        ImageView backButton = findViewById(R.id.btn_back);
        hotspotNameInput = findViewById(R.id.edit_hotspot_name);
        hotspotPasswordInput = findViewById(R.id.edit_hotspot_password);
        moreSettingsToggle = findViewById(R.id.button_hotspot_more_settings_toggle);
        moreSettingsSection = findViewById(R.id.layout_hotspot_more_settings_section);
        moreSettingsToggleText = findViewById(R.id.text_hotspot_more_settings_toggle);
        moreSettingsToggleIcon = findViewById(R.id.icon_hotspot_more_settings_toggle);
        View autoStartItem = findViewById(R.id.item_hotspot_auto_start);
        View powerSaveItem = findViewById(R.id.item_hotspot_power_save);
        View authenticationItem = findViewById(R.id.item_hotspot_authentication);
        View authenticationContent = findViewById(R.id.layout_hotspot_authentication_content);
        View authenticationActions = findViewById(R.id.layout_hotspot_authentication_actions);
        hiddenSsidItem = findViewById(R.id.item_hotspot_hidden_ssid);
        View networkSwitchPauseItem = findViewById(R.id.item_hotspot_network_switch_pause);
        reuseHttpProfileItem = findViewById(R.id.item_hotspot_reuse_device_http_profile);
        preferOpenMobileHotspotItem = findViewById(R.id.item_hotspot_prefer_open_mobile_hotspot);
        authenticationSettingsButton = findViewById(R.id.button_hotspot_authentication_settings);
        autoStartSwitch = findViewById(R.id.switch_hotspot_auto_start);
        powerSaveSwitch = findViewById(R.id.switch_hotspot_power_save);
        hiddenSsidSwitch = findViewById(R.id.switch_hotspot_hidden_ssid);
        networkSwitchPauseSwitch = findViewById(R.id.switch_hotspot_network_switch_pause);
        disableIpv6SharingSwitch = findViewById(R.id.switch_hotspot_disable_ipv6_sharing);
        View disableIpv6SharingItem = findViewById(R.id.item_hotspot_disable_ipv6_sharing);
        disableIpv6SharingItem.setOnClickListener(v -> disableIpv6SharingSwitch.toggle());
        reuseHttpProfileSwitch = findViewById(R.id.switch_hotspot_reuse_device_http_profile);
        preferOpenMobileHotspotSwitch = findViewById(R.id.switch_hotspot_prefer_open_mobile_hotspot);
        authenticationSwitch = findViewById(R.id.switch_hotspot_authentication);
        authenticationSummary = findViewById(R.id.text_hotspot_authentication_summary);
        Button saveButton = findViewById(R.id.button_save_hotspot_settings);

        backButton.setOnClickListener(v -> finish());
        // The more-settings toggle, the authentication content and the settings button are
        // null-checked, so layouts without them still inflate and work.
        if (moreSettingsToggle != null) {
            moreSettingsToggle.setOnClickListener(v -> toggleMoreSettings());
        }
        autoStartItem.setOnClickListener(v -> autoStartSwitch.toggle());
        powerSaveItem.setOnClickListener(v -> powerSaveSwitch.toggle());
        if (authenticationContent != null) {
            authenticationContent.setOnClickListener(v -> startActivity(new Intent(this, HotspotAuthenticationSettingsActivity.class)));
        }
        expandTouchArea(authenticationItem, authenticationActions);
        // When the device cannot hide the SSID, tapping the row shows a toast and leaves the
        // switch unchanged.
        hiddenSsidItem.setOnClickListener(v -> {
            if (!hotspotManager.isHiddenSsidSupported()) {
                Toast.makeText(this, "此设备暂不支持隐藏热点", Toast.LENGTH_SHORT).show();
                return;
            }
            hiddenSsidSwitch.toggle();
        });
        networkSwitchPauseItem.setOnClickListener(v -> networkSwitchPauseSwitch.toggle());
        // The click only toggles when the manager is idle. The touch listeners below also consume
        // touches while it is busy.
        reuseHttpProfileItem.setOnClickListener(v -> {
            if (!hotspotManager.isBusy()) {
                reuseHttpProfileSwitch.toggle();
            }
        });
        preferOpenMobileHotspotItem.setOnClickListener(v -> preferOpenMobileHotspotSwitch.toggle());
        if (authenticationSettingsButton != null) {
            authenticationSettingsButton.setOnClickListener(v ->
                    startActivity(new Intent(this, HotspotAuthenticationSettingsActivity.class)));
        }
        // Returning true while busy consumes the touch event, so neither the row nor the switch
        // reacts. Returning false lets normal handling go on.
        reuseHttpProfileItem.setOnTouchListener((v, event) -> hotspotManager.isBusy());
        saveButton.setOnClickListener(v -> saveHotspotSettings());
        reuseHttpProfileSwitch.setOnTouchListener((v, event) -> hotspotManager.isBusy());
        // Ignores changes made by refreshReuseProfileSwitch. If the manager became busy, it
        // restores the displayed state instead of recording it. Otherwise it records the user's
        // choice in the field.
        reuseHttpProfileSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressSwitchListener) return;
            if (hotspotManager.isBusy()) { refreshReuseProfileSwitch(); return; }
            reuseDeviceHttpProfile = isChecked;
        });

        // Wrapped in runOnUiThread so that the view updates run on the main thread, whatever
        // thread delivers the state.
        NetCoreService.observeState(this, state -> runOnUiThread(this::refreshReuseProfileSwitch));

        HotspotManager.HotspotConfig hotspotConfig = hotspotManager.loadConfig();
        // The stored SSID is shown without its prefix, because saveHotspotSettings adds "DIRECT-"
        // back before building the SSID.
        hotspotNameInput.setText(stripDirectPrefix(hotspotConfig.ssid));
        hotspotPasswordInput.setText(hotspotConfig.password);
        autoStartSwitch.setChecked(hotspotManager.isAutoStartOnVpn());
        powerSaveSwitch.setChecked(hotspotManager.isIdleShutdownEnabled());
        hiddenSsidSwitch.setChecked(hotspotConfig.hidden);
        networkSwitchPauseSwitch.setChecked(hotspotManager.isAutoPauseEnabled());
        disableIpv6SharingSwitch.setChecked(hotspotManager.isIpv6SharingDisabled());
        // Only the field is set here. refreshReuseProfileSwitch below decides what the switch
        // shows.
        reuseDeviceHttpProfile = hotspotManager.isReuseProfileEnabled();
        preferOpenMobileHotspotSwitch.setChecked(MobileHotspotPreferences.isPreferOpenMobileHotspot(this));
        authenticationSwitch.setChecked(hotspotManager.isAuthorized());
        setMoreSettingsExpanded(false);
        refreshHiddenSsidSwitch();
        refreshReuseProfileSwitch();
        refreshAuthenticationSummary();
        // Runs last and sets the auto-start and prefer-open switches again, after the maintenance
        // check, which may change the values loaded above.
        syncSwitchesFromHotspot();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            // Not exported, so only broadcasts sent from within this app reach the receiver.
            ContextCompat.registerReceiver(this, stateReceiver,
                    new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        observeNetState();
        refreshReuseProfileSwitch();
        refreshAuthenticationSummary();
    }

    /**
     * 已保存的开关值未开启时先应用该值，再按当前配置刷新自动开启与优先开启移动热点两个开关。
     */
    public final void syncSwitchesFromHotspot() {
        // 检查维护状态
        int switchValue = MaintenanceUtils.getSavedSwitchValue(this);
        if (MaintenanceUtils.hasSwitchValue(this) && !MaintenanceUtils.isSwitchOn(switchValue)) {
            // 开关值未开启时应用该值
            MaintenanceUtils.applyMaintenanceState(this, switchValue);
        }

        if (autoStartSwitch != null) {
            autoStartSwitch.setChecked(hotspotManager.isAutoStartOnVpn());
        }
        if (preferOpenMobileHotspotSwitch != null) {
            preferOpenMobileHotspotSwitch.setChecked(MobileHotspotPreferences.isPreferOpenMobileHotspot(this));
        }
    }

    /**
     * Chooses one of three texts. If the store is active, it shows the enabled text with the user
     * count. If it is inactive but has users, for example 3, it shows the disabled text with 3.
     * With no users, it shows the plain disabled text.
     */
    public final void refreshAuthenticationSummary() {
        if (authenticationSummary == null) return;
        HotspotAuthenticationStore.StoreSnapshot snapshot = hotspotManager.getAuthStore();
        int count = snapshot.users.size();
        if (snapshot.isActive()) {
            authenticationSummary.setText(getString(R.string.hotspot_authentication_summary_enabled, count));
        } else if (count > 0) {
            authenticationSummary.setText(getString(R.string.hotspot_authentication_summary_disabled_with_users, count));
        } else {
            authenticationSummary.setText(R.string.hotspot_authentication_summary_disabled);
        }
    }

    /**
     * A null manager counts as unsupported. When unsupported, the row and switch are dimmed to
     * half opacity and disabled, and a checked switch is cleared so that a save cannot send
     * hidden=true.
     */
    public final void refreshHiddenSsidSwitch() {
        boolean supported = hotspotManager != null && hotspotManager.isHiddenSsidSupported();
        if (hiddenSsidItem != null) hiddenSsidItem.setAlpha(supported ? 1f : 0.5f);
        if (hiddenSsidSwitch != null) {
            hiddenSsidSwitch.setEnabled(supported);
            hiddenSsidSwitch.setClickable(supported);
            hiddenSsidSwitch.setAlpha(supported ? 1f : 0.5f);
            if (!supported && hiddenSsidSwitch.isChecked()) hiddenSsidSwitch.setChecked(false);
        }
    }

    public final void toggleMoreSettings() {
        setMoreSettingsExpanded(!moreSettingsExpanded);
    }

    /**
     * Keeps the flag, the section visibility, the label and the icon rotation in step. The icon
     * turns to 180 degrees when expanded and back to 0 when collapsed, over 180 ms.
     */
    public final void setMoreSettingsExpanded(boolean expanded) {
        moreSettingsExpanded = expanded;
        if (moreSettingsSection != null) {
            moreSettingsSection.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (moreSettingsToggleText != null) {
            moreSettingsToggleText.setText(
                    expanded
                            ? R.string.hotspot_more_settings_collapse
                            : R.string.hotspot_more_settings_expand
            );
        }
        if (moreSettingsToggleIcon != null) {
            moreSettingsToggleIcon.animate()
                    .rotation(expanded ? 180f : 0f)
                    .setDuration(180)
                    .start();
        }
    }

    /**
     * While busy, the row and switch are disabled and dimmed, and the switch shows unchecked. The
     * field is left alone, so the stored choice reappears once the manager is idle. For example,
     * with the field true and the manager busy, the switch is set to false, the suppressed
     * listener does not touch the field, and the field stays true.
     */
    public final void refreshReuseProfileSwitch() {
        boolean disabled = hotspotManager != null && hotspotManager.isBusy();
        boolean checked = !disabled && reuseDeviceHttpProfile;
        if (reuseHttpProfileItem != null) { reuseHttpProfileItem.setEnabled(!disabled); reuseHttpProfileItem.setAlpha(disabled ? 0.5f : 1f); }
        if (reuseHttpProfileSwitch != null) {
            reuseHttpProfileSwitch.setEnabled(!disabled);
            reuseHttpProfileSwitch.setClickable(!disabled);
            reuseHttpProfileSwitch.setAlpha(disabled ? 0.5f : 1f);
            if (reuseHttpProfileSwitch.isChecked() != checked) { suppressSwitchListener = true; reuseHttpProfileSwitch.setChecked(checked); suppressSwitchListener = false; }
        }
    }

    /**
     * Reads the form, applies the maintenance override, validates, stores everything and picks a
     * follow-up action, in that order. Any failed check shows a toast and returns before anything
     * is stored, so the screen stays open.
     */
    public final void saveHotspotSettings() {
        String name = hotspotNameInput.getText() == null ? "" : hotspotNameInput.getText().toString().trim();
        String password = hotspotPasswordInput.getText() == null ? "" : hotspotPasswordInput.getText().toString().trim();
        boolean autoStart = autoStartSwitch != null && autoStartSwitch.isChecked();
        boolean idleShutdown = powerSaveSwitch != null && powerSaveSwitch.isChecked();
        boolean hidden = hiddenSsidSwitch != null && hiddenSsidSwitch.isChecked();
        boolean pauseOnSwitch = networkSwitchPauseSwitch != null && networkSwitchPauseSwitch.isChecked();
        // Comes from the field rather than the switch, which may show unchecked only because the
        // manager is busy.
        boolean reuseDeviceHttpProfile = this.reuseDeviceHttpProfile;
        boolean preferOpenMobileHotspot = preferOpenMobileHotspotSwitch != null && preferOpenMobileHotspotSwitch.isChecked();
        boolean authEnabled = authenticationSwitch != null && authenticationSwitch.isChecked();

        // 开关值未开启时应用该值，并按关闭处理自动开启与优先开启移动热点
        int switchValue = MaintenanceUtils.getSavedSwitchValue(this);
        if (MaintenanceUtils.hasSwitchValue(this) && !MaintenanceUtils.isSwitchOn(switchValue)) {
            MaintenanceUtils.applyMaintenanceState(this, switchValue);
            syncSwitchesFromHotspot();
            autoStart = false;
            preferOpenMobileHotspot = false;
        }

        // An empty name gets its own message before the two-character check below runs.
        if (TextUtils.isEmpty(name)) { Toast.makeText(this, "请输入热点名称", Toast.LENGTH_SHORT).show(); return; }
        if (!isValidHotspotName(name)) {
            Toast.makeText(this, "热点名称前两位需为英文字母或数字", Toast.LENGTH_SHORT).show();
            return;
        }
        // The 32-character limit applies to the SSID after it is built, including the prefix, not
        // to the typed name alone.
        String ssid = HotspotManager.buildDirectSsid("DIRECT-" + name);
        if (TextUtils.isEmpty(ssid)) { Toast.makeText(this, "请检查热点名称后重试", Toast.LENGTH_SHORT).show(); return; }
        if (ssid.length() > 32) { Toast.makeText(this, "热点名称含固定前缀，最多 32 个字符", Toast.LENGTH_SHORT).show(); return; }
        // The input was trimmed, so leading and trailing spaces are already gone. The password
        // must have 8 to 63 printable ASCII characters (0x20 to 0x7E), the WPA passphrase range.
        if (TextUtils.isEmpty(password)
                || password.length() < 8
                || password.length() > 63
                || !password.matches("[\\x20-\\x7E]+")) {
            Toast.makeText(this, "密码需为 8–63 位，可用英文字母、数字、英文符号和空格", Toast.LENGTH_SHORT).show();
            return;
        }
        // Done after validation, so the change check and the stored value both use the built
        // passphrase.
        password = HotspotManager.buildWpaPassphrase(password);
        if (hidden && !hotspotManager.isHiddenSsidSupported()) {
            Toast.makeText(this, "此设备暂不支持隐藏热点", Toast.LENGTH_SHORT).show();
            return;
        }
        // Turning on authentication requires at least one stored user.
        if (authEnabled && !HotspotAuthenticationStore.hasUsers(this)) {
            Toast.makeText(this, R.string.hotspot_authentication_users_required, Toast.LENGTH_SHORT).show();
            return;
        }

        HotspotManager.HotspotConfig oldConfig = hotspotManager.loadConfig();
        // Only the SSID, the password or the hidden flag count as a change. The other switches are
        // stored but never trigger a restart.
        boolean changed = !TextUtils.equals(oldConfig.ssid, ssid) || !TextUtils.equals(oldConfig.password, password) || oldConfig.hidden != hidden;

        hotspotManager.saveHotspotConfig(ssid, password, hidden);
        hotspotManager.setAutoStartOnVpn(autoStart);
        hotspotManager.setIdleShutdownEnabled(idleShutdown);
        hotspotManager.setAutoPauseEnabled(pauseOnSwitch);
        hotspotManager.setIpv6SharingDisabled(disableIpv6SharingSwitch.isChecked());
        hotspotManager.setReuseProfileEnabled(reuseDeviceHttpProfile);
        // The flag is stored before refreshAuthentication runs, so that call sees the new setting.
        HotspotAuthenticationStore.setAuthenticationEnabled(this, authEnabled);
        hotspotManager.refreshAuthentication();
        MobileHotspotPreferences.setPreferOpenMobileHotspot(this, preferOpenMobileHotspot);

        // The snapshot is read after refreshAuthentication, so active reflects the state after that call.
        HotspotManager.Snapshot snap = hotspotManager.getSnapshot();
        // If the hotspot is active and its network settings changed, a refresh is scheduled. If
        // not, and auto-start is on while the service is connected, the hotspot is started and the
        // result is reported. Otherwise only a saved message is shown.
        if (snap.active && changed) {
            hotspotManager.scheduleRefresh();
            if (Build.VERSION.SDK_INT >= 36) {
                Toast.makeText(this, "设置已保存，正在重启热点。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "设置已保存，正在重启热点。请在「开启热点」页查看实际名称和密码。", Toast.LENGTH_LONG).show();
            }
        } else if (autoStart && NetCoreService.getCurrentState() == ServiceState.State.CONNECTED) {
            MobileHotspotAutoStartHelper.Result result = MobileHotspotAutoStartHelper.start(this);
            Toast.makeText(this, describeAutoStartResult(result), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "热点设置已保存", Toast.LENGTH_SHORT).show();
        }
        // Every save that passes validation ends by leaving this screen.
        openMobileHotspotPage();
    }

    public final void openMobileHotspotPage() {
        Intent intent = new Intent(this, MobileHotspotActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task, so Back from the hotspot page does
        // not return here. finish() also closes this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
