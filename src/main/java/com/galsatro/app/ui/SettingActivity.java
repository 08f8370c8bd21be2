/*
 * Builds the settings screen: it shows saved preferences as theme tiles and switches, then
 * attaches listeners that write each change back to the default SharedPreferences or to
 * TimedConnectionAlarms. onCreate binds the views, loads state and only then attaches listeners,
 * so setting the initial switch states never fires a save, a conflict dialog or a confirmation.
 * The timed-connection switch, its row and the schedule dialog all work on the same
 * TimedConnectionAlarms settings; the dialog edits a copy and stores it only when Save passes
 * every check. Two suppress flags let code change a switch without running that switch's own
 * listener.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.service.MainVpnNetworkPolicy;

import java.lang.reflect.Field;
import java.util.Locale;

import unnamed.StatusBarUtils;
import unnamed.TimedConnectionAlarms;
import unnamed.NetworkFeatureUtil;

/**
 * 设置页面 - 包含主题、网络连接、定时连接等设置
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Dialog sizing limits in dp, turned into pixels by dpToPx inside sizeDialogWindow.
     */
    private static final int DIALOG_HORIZONTAL_MARGIN_DP = 16;
    private static final int DIALOG_SIZE_MARGIN_DP = 24;
    private static final int DIALOG_MIN_WIDTH_DP = 320;
    private static final int DIALOG_MAX_WIDTH_DP = 460;
    /**
     * Default shared preferences, assigned in onCreate before loadSettings and the listeners read
     * or write it.
     */
    public SharedPreferences prefs;

    public LinearLayout autoThemeLayout, lightThemeLayout, darkThemeLayout;
    public ImageView autoThemeIcon, lightThemeIcon, darkThemeIcon;
    public TextView autoThemeText, lightThemeText, darkThemeText;

    public SwitchMaterial onlyWifiSwitch;
    public SwitchMaterial disableMobileSwitch;
    public SwitchMaterial powerSaveSwitch;
    public SwitchMaterial autoConnectSwitch;
    public SwitchMaterial timedConnectionSwitch;
    public SwitchMaterial showToastSwitch;

    public LinearLayout alwaysOnVpnLayout;
    public LinearLayout timedConnectionLayout;
    public TextView timedConnectionSummary;
    /**
     * While true, the auto-connect listener returns at once; only setAutoConnectChecked sets it,
     * around its own setChecked call.
     */
    public boolean suppressAutoConnectListener;
    /**
     * Same role for the timed-connection switch, set only by setTimedConnectionChecked.
     */
    public boolean suppressTimedConnectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One color resource serves both the status bar and the window background, so the two
        // match.
        int backgroundColor = R.color.setting_background;
        StatusBarUtils.setStatusBarColor(this, backgroundColor);
        getWindow().setBackgroundDrawableResource(backgroundColor);

        setContentView(R.layout.activity_setting);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Order matters: views must be bound before loadSettings fills them, and listeners come
        // last so the initial setChecked calls do not reach them.
        initViews();
        loadSettings();
        checkFeatureConflictListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate, so the alarms are
        // scheduled again and the switch and summary are read fresh from storage.
        TimedConnectionAlarms.reschedule(this);
        TimedConnectionAlarms.TimedSettings settings = TimedConnectionAlarms.loadSettings(this);
        // Uses the silent setter; a plain setChecked(true) would run the switch listener and open
        // the schedule dialog on its own.
        setTimedConnectionChecked(settings.timedEnabled);
        updateTimedSummary(settings);
    }

    /**
     * Converts dp to pixels with the screen density and truncates toward zero; for example 16 dp
     * at density 2.0 gives 32 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * findViewById returns null for an id that is absent from activity_setting, and every later
     * method uses these fields without a null check.
     */
    private void initViews() {
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // 主题选择相关
        autoThemeLayout = findViewById(R.id.theme_auto);
        lightThemeLayout = findViewById(R.id.theme_light);
        darkThemeLayout = findViewById(R.id.theme_dark);
        autoThemeIcon = findViewById(R.id.theme_auto_icon);
        lightThemeIcon = findViewById(R.id.theme_light_icon);
        darkThemeIcon = findViewById(R.id.theme_dark_icon);
        autoThemeText = findViewById(R.id.theme_auto_text);
        lightThemeText = findViewById(R.id.theme_light_text);
        darkThemeText = findViewById(R.id.theme_dark_text);

        onlyWifiSwitch = findViewById(R.id.switch_only_wifi);
        disableMobileSwitch = findViewById(R.id.switch_disable_mobile);
        powerSaveSwitch = findViewById(R.id.switch_power_save);
        autoConnectSwitch = findViewById(R.id.switch_auto_connect);
        timedConnectionSwitch = findViewById(R.id.switch_timed_connection);
        showToastSwitch = findViewById(R.id.switch_show_toast);

        // 总是开启的VPN
        alwaysOnVpnLayout = findViewById(R.id.item_always_on_vpn);
        timedConnectionLayout = findViewById(R.id.item_timed_connection);
        timedConnectionSummary = findViewById(R.id.text_timed_connection_summary);
    }


    /**
     * Theme tiles all go through setThemeMode, which saves and recreates the activity; the
     * switches write their preference keys directly, except where a conflict check or confirmation
     * stands in between.
     */
    private void checkFeatureConflictListeners() {
        // 主题选择
        autoThemeLayout.setOnClickListener(v -> {
            setThemeMode("auto_mode");
        });

        lightThemeLayout.setOnClickListener(v -> {
            setThemeMode("light_mode");
        });

        darkThemeLayout.setOnClickListener(v -> {
            setThemeMode("night_mode");
        });

        onlyWifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saves on every change with no conflict check; the switch is disabled by loadSettings
            // when account credentials are valid.
            prefs.edit().putBoolean("onlyWifiConnection", isChecked).apply();
        });

        // 禁用移动数据
        disableMobileSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning protection off is confirmed first; the switch already shows off while the
            // dialog is open. On Cancel, setChecked(true) runs this listener again with isChecked
            // true, and the else branch saves true. Only Confirm stores false.
            if (!isChecked) { // 关闭移动数据保护 → 二次确认
                new CustomDialog.Builder(SettingActivity.this)
                        .setTitle("关闭移动数据保护？")
                        .setMessage("关闭后，应用可能使用移动数据连接，消耗流量且无法获得加速效果。确定要关闭吗？")
                        .setNegativeButton("取消", (dialog, which) -> {
                            disableMobileSwitch.setChecked(true);
                            dialog.dismiss();
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            prefs.edit().putBoolean("disabledMobileData", false).apply();
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            } else {
                prefs.edit().putBoolean("disabledMobileData", true).apply();
            }
        });


        //省电模式
        powerSaveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Plain toggle saved as-is, default false in loadSettings.
            prefs.edit().putBoolean("powerSaveMode", isChecked).apply();
        });

        //始终开启
        alwaysOnVpnLayout.setOnClickListener(v -> openVpnSettings());

        //自动连接
        autoConnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Returns early for changes made by setAutoConnectChecked, so the revert below does
            // not run this listener again.
            if (suppressAutoConnectListener) {
                return;
            }
            // Turning on while a feature conflict exists shows the conflict dialog and flips the
            // switch back without saving; turning off is always saved.
            if (isChecked && !checkFeatureConflict()) {
                setAutoConnectChecked(false);
                return;
            }
            prefs.edit().putBoolean("openAutoConnect", isChecked).apply();
        });

        // Tapping the row while the switch is on opens the dialog to edit; cancelling then leaves
        // it on, because revertSwitchOnCancel is false.
        timedConnectionLayout.setOnClickListener(v -> {
            if (timedConnectionSwitch.isChecked()) {
                showTimedConnectionDialog(false);
                return;
            }
            if (!checkFeatureConflict()) {
                setTimedConnectionChecked(false);
                return;
            }
            // The switch is turned on silently, so its listener does not open a second dialog; the
            // dialog is opened with revert set, so cancelling turns the switch back off.
            setTimedConnectionChecked(true);
            showTimedConnectionDialog(true);
        });

        timedConnectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skips changes made through setTimedConnectionChecked, such as the reverts and the
            // syncs in onResume and after Save.
            if (suppressTimedConnectionListener) {
                return;
            }
            if (isChecked) {
                if (!checkFeatureConflict()) {
                    setTimedConnectionChecked(false);
                    return;
                }
                // Nothing is stored yet; the schedule is saved only from the dialog's Save button,
                // and cancelling reverts the switch.
                showTimedConnectionDialog(true);
                return;
            }
            // Turning off needs no confirmation: stored settings are reloaded, marked disabled,
            // saved at once and the summary refreshed, while the connect and disconnect times are
            // kept.
            TimedConnectionAlarms.TimedSettings disabled = TimedConnectionAlarms.loadSettings(this);
            disabled.timedEnabled = false;
            TimedConnectionAlarms.saveSettings(this, disabled);
            updateTimedSummary(disabled);
        });

        //显示连接状态提示
        showToastSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("showStateToast", isChecked).apply();
        });
    }

    /**
     * Saves the mode string, then maps it to an AppCompat night mode; any value other than
     * "light_mode" or "night_mode" follows the system. recreate rebuilds the activity, whose
     * onCreate reads the saved mode back through loadSettings.
     */
    public final void setThemeMode(String mode) {
        prefs.edit().putString("theme_night_mode", mode).apply();

        switch (mode) {
            case "light_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "night_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        applyThemeSelection(mode);
        recreate();
    }

    /**
     * Highlights one of the three theme tiles: all are reset to the normal look first, so a
     * previous selection never stays lit.
     */
    public final void applyThemeSelection(String mode) {
        int normalBgId = R.drawable.bg_settings_page_theme_normal;
        int selectedBgId = R.drawable.bg_settings_page_theme_selected;
        int normalIconColor = ContextCompat.getColor(this, R.color.mobile_hotspot_muted);
        int selectedIconColor = ContextCompat.getColor(this, android.R.color.white);
        int normalTextColor = ContextCompat.getColor(this, R.color.mobile_hotspot_muted);
        int selectedTextColor = ContextCompat.getColor(this, android.R.color.white);

        // 重置所有选项
        autoThemeLayout.setBackgroundResource(normalBgId);
        // Every tile is reset before the switch below, so exactly one tile ends up highlighted.
        lightThemeLayout.setBackgroundResource(normalBgId);
        darkThemeLayout.setBackgroundResource(normalBgId);
        autoThemeIcon.setColorFilter(normalIconColor);
        lightThemeIcon.setColorFilter(normalIconColor);
        darkThemeIcon.setColorFilter(normalIconColor);
        autoThemeText.setTextColor(normalTextColor);
        lightThemeText.setTextColor(normalTextColor);
        darkThemeText.setTextColor(normalTextColor);

        switch (mode) {
            case "light_mode":
                lightThemeLayout.setBackgroundResource(selectedBgId);
                lightThemeIcon.setColorFilter(selectedIconColor);
                lightThemeText.setTextColor(selectedTextColor);
                break;
            case "night_mode":
                darkThemeLayout.setBackgroundResource(selectedBgId);
                darkThemeIcon.setColorFilter(selectedIconColor);
                darkThemeText.setTextColor(selectedTextColor);
                break;
            case "auto_mode":
            // Unknown strings fall through to the auto tile, matching the follow-system default in
            // setThemeMode; for example "foo" highlights auto.
            default:
                autoThemeLayout.setBackgroundResource(selectedBgId);
                autoThemeIcon.setColorFilter(selectedIconColor);
                autoThemeText.setTextColor(selectedTextColor);
                break;
        }
    }

    public final void updateTimedSummary(TimedConnectionAlarms.TimedSettings settings) {
        // Summary text is produced by TimedConnectionAlarms.getSummary from the given settings,
        // not from the switch state.
        timedConnectionSummary.setText(TimedConnectionAlarms.getSummary(this, settings));
    }

    /**
     * Fills every control from storage. Defaults: theme auto_mode, only-Wi-Fi off, mobile-data
     * protection on, power save off, state toast on.
     */
    public final void loadSettings() {
        String themeMode = prefs.getString("theme_night_mode", "auto_mode");
        applyThemeSelection(themeMode);

        boolean mainVpnAccountEnabled = MainVpnNetworkPolicy.hasValidCredentials(this);
        // When MainVpnNetworkPolicy reports valid credentials, both network switches show off
        // whatever is stored. For example, stored disabledMobileData true with valid credentials
        // gives an unchecked switch, and no confirmation appears because the listener is not
        // attached yet. The stored values are left unchanged.
        onlyWifiSwitch.setChecked(!mainVpnAccountEnabled && prefs.getBoolean("onlyWifiConnection", false));
        disableMobileSwitch.setChecked(!mainVpnAccountEnabled && prefs.getBoolean("disabledMobileData", true));
        // Disabled switches stop the user from changing these two settings while credentials are
        // valid.
        onlyWifiSwitch.setEnabled(!mainVpnAccountEnabled);
        disableMobileSwitch.setEnabled(!mainVpnAccountEnabled);
        // The summaries are replaced only in this case; otherwise they keep the layout's text.
        if (mainVpnAccountEnabled) {
            TextView onlyWifiSummary = findViewById(R.id.text_only_wifi_summary);
            onlyWifiSummary.setText(R.string.mobile_data_account_allowed);
            TextView disableMobileSummary = findViewById(R.id.text_disable_mobile_summary);
            disableMobileSummary.setText(R.string.mobile_data_account_allowed);
        }

        powerSaveSwitch.setChecked(prefs.getBoolean("powerSaveMode", false));

        // Auto-connect state comes from NetworkFeatureUtil rather than reading "openAutoConnect"
        // here, and is applied through the silent setter.
        setAutoConnectChecked(NetworkFeatureUtil.isAutoConnectEnabled(this));

        showToastSwitch.setChecked(prefs.getBoolean("showStateToast", true));

        // Same read as in onResume, so the timed switch and summary are already correct before the
        // first resume.
        TimedConnectionAlarms.TimedSettings timedSettings = TimedConnectionAlarms.loadSettings(this);
        setTimedConnectionChecked(timedSettings.timedEnabled);
        updateTimedSummary(timedSettings);
    }

    /**
     * Returns true when NetworkFeatureUtil finds no conflict. Otherwise it shows a dialog with
     * only a close button and returns false at once; every caller treats false as a reason to
     * abort or revert.
     */
    public final boolean checkFeatureConflict() {
        if (!NetworkFeatureUtil.hasFeatureConflict(this)) {
            return true;
        }
        new CustomDialog.Builder(SettingActivity.this)
                .setTitle(R.string.setting_main_feature_conflict_title)
                .setMessage(R.string.setting_main_feature_conflict_message)
                .setNegativeButton(R.string.setting_main_feature_conflict_close, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
        return false;
    }

    public final boolean checkScheduleExactAlarmPermission() {
        // Returns true when the platform needs no exact-alarm permission or it is already granted.
        if (!TimedConnectionAlarms.requiresExactAlarmPermission() || TimedConnectionAlarms.canScheduleExactAlarms(this)) {
            return true;
        }
        // The prompt does not wait for the user: false is returned right away, so Save must be
        // pressed again after the permission is granted.
        new CustomDialog.Builder(this)
                .setTitle("开启定时连接权限")
                .setMessage("应用需要“闹钟和提醒”权限，才能在后台按时自动连接。现在去开启吗？")
                .setNegativeButton("稍后", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("去开启", (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // The package URI sends the system screen straight to this app's entry.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .create()
                .show();
        return false;
    }

    /**
     * Tries the system VPN settings screen first; when nothing resolves or startActivity throws, a
     * toast is shown and the general settings screen is tried. If that also fails, nothing further
     * happens.
     */
    public final void openVpnSettings() {
        Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Throwable ignored) {
        }

        Toast.makeText(this, R.string.always_on_vpn_open_failed, Toast.LENGTH_SHORT).show();
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        try {
            if (settingsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(settingsIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void showTimedConnectionDialog(boolean revertSwitchOnCancel) {
        // Works on a copy, so changes made in the dialog do not reach stored settings until Save.
        // timedEnabled is forced true because saving from this dialog always turns the feature on.
        TimedConnectionAlarms.TimedSettings settings =
                TimedConnectionAlarms.loadSettings(this).copy();
        settings.timedEnabled = true;

        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_timed_connection, null, false);
        LinearLayout connectSection = dialogView.findViewById(R.id.layout_timed_connect);
        LinearLayout disconnectSection = dialogView.findViewById(R.id.layout_timed_disconnect);
        LinearLayout connectHeader = dialogView.findViewById(R.id.header_timed_connect);
        LinearLayout disconnectHeader = dialogView.findViewById(R.id.header_timed_disconnect);
        LinearLayout connectBody = dialogView.findViewById(R.id.body_timed_connect);
        LinearLayout disconnectBody = dialogView.findViewById(R.id.body_timed_disconnect);
        SwitchMaterial connectSwitch = dialogView.findViewById(R.id.switch_enable_timed_connect);
        SwitchMaterial disconnectSwitch = dialogView.findViewById(R.id.switch_enable_timed_disconnect);
        TextView connectTime = dialogView.findViewById(R.id.text_timed_connect_time);
        TextView disconnectTime = dialogView.findViewById(R.id.text_timed_disconnect_time);
        NumberPicker connectHour = dialogView.findViewById(R.id.picker_connect_hour);
        NumberPicker connectMinute = dialogView.findViewById(R.id.picker_connect_minute);
        NumberPicker disconnectHour = dialogView.findViewById(R.id.picker_disconnect_hour);
        NumberPicker disconnectMinute = dialogView.findViewById(R.id.picker_disconnect_minute);
        View actionCancel = dialogView.findViewById(R.id.button_schedule_cancel);
        View actionSave = dialogView.findViewById(R.id.button_schedule_save);

        // Hours run 0 to 23 and minutes 0 to 59; out-of-range stored values are clamped by
        // setupPicker.
        setupPicker(connectHour, 23, settings.connectHour);
        setupPicker(connectMinute, 59, settings.connectMinute);
        setupPicker(disconnectHour, 23, settings.disconnectHour);
        setupPicker(disconnectMinute, 59, settings.disconnectMinute);

        // Set before the listeners below exist, so no section update runs here; the explicit
        // updateSectionState calls further down fill that gap.
        connectSwitch.setChecked(settings.connectEnabled);
        disconnectSwitch.setChecked(settings.disconnectEnabled);

        // Each switch writes its flag into the shared copy and redraws its section.
        connectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.connectEnabled = isChecked;
            updateSectionState(connectSection, connectBody, connectTime, connectHour, connectMinute, isChecked);
        });

        disconnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.disconnectEnabled = isChecked;
            updateSectionState(disconnectSection, disconnectBody, disconnectTime, disconnectHour, disconnectMinute, isChecked);
        });

        // One listener serves both pickers of a pair and reads both current values, not just
        // newVal, so changing either the hour or the minute stores the full time.
        NumberPicker.OnValueChangeListener connectListener = (picker, oldVal, newVal) -> {
            settings.connectHour = connectHour.getValue();
            settings.connectMinute = connectMinute.getValue();
            updateTimeSummary(connectTime, settings.connectEnabled, settings.connectHour, settings.connectMinute);
        };
        NumberPicker.OnValueChangeListener disconnectListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                settings.disconnectHour = disconnectHour.getValue();
                settings.disconnectMinute = disconnectMinute.getValue();
                updateTimeSummary(disconnectTime, settings.disconnectEnabled, settings.disconnectHour, settings.disconnectMinute);
            }
        };
        connectHour.setOnValueChangedListener(connectListener);
        connectMinute.setOnValueChangedListener(connectListener);
        disconnectHour.setOnValueChangedListener(disconnectListener);
        disconnectMinute.setOnValueChangedListener(disconnectListener);

        // Initial section look, since the switch states were set before their listeners.
        updateSectionState(connectSection, connectBody, connectTime, connectHour, connectMinute, settings.connectEnabled);
        updateSectionState(disconnectSection, disconnectBody, disconnectTime, disconnectHour, disconnectMinute, settings.disconnectEnabled);

        // Tapping a header can only turn its section on; turning it off needs the switch itself.
        connectHeader.setOnClickListener(v -> {
            if (!connectSwitch.isChecked()) {
                connectSwitch.setChecked(true);
            }
        });
        disconnectHeader.setOnClickListener(v -> {
            if (!disconnectSwitch.isChecked()) {
                disconnectSwitch.setChecked(true);
            }
        });

        AppCompatDialog dialog = new AppCompatDialog(this, R.style.TimedConnectionDialog);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Fires for back, an outside touch and the Cancel button, which calls cancel(); Save uses
        // dismiss(), which does not trigger this. The switch is reverted only when the dialog was
        // opened to turn the feature on.
        dialog.setOnCancelListener(d -> {
            if (revertSwitchOnCancel) {
                setTimedConnectionChecked(false);
            }
        });
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the layout's own background visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        actionCancel.setOnClickListener(v -> dialog.cancel());
        // Checks run in order: at least one section enabled, no feature conflict, exact-alarm
        // permission, then TimedConnectionAlarms.isSameSchedule. Any failure keeps the dialog open
        // with the copy intact.
        actionSave.setOnClickListener(v -> {
            if (!settings.hasAnyEnabled()) {
                Toast.makeText(this, R.string.setting_timed_connection_dialog_empty,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkFeatureConflict()) {
                return;
            }
            if (!checkScheduleExactAlarmPermission()) {
                return;
            }
            if (TimedConnectionAlarms.isSameSchedule(settings)) {
                Toast.makeText(this, R.string.setting_timed_connection_dialog_conflict,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Saves the copy, syncs the switch silently and refreshes the summary before closing
            // with dismiss, so the cancel revert does not run.
            TimedConnectionAlarms.saveSettings(this, settings);
            setTimedConnectionChecked(true);
            updateTimedSummary(settings);
            dialog.dismiss();
        });

        dialog.show();
        sizeDialogWindow(dialog);
    }

    /**
     * Width is the screen width minus 16 dp on each side, capped at 460 dp and raised to 320 dp
     * only when the margins leave room for it. At density 1: 360 px gives 328, 1000 px gives 460,
     * and 300 px stays at 268. Height is the screen height minus 24 dp top and bottom, for example
     * 800 px gives 752.
     */
    public final void sizeDialogWindow(AppCompatDialog dialog) {
        android.view.Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int horizontalMargin = dpToPx(DIALOG_HORIZONTAL_MARGIN_DP);
        int margin = dpToPx(DIALOG_SIZE_MARGIN_DP);
        int maxWidth = dpToPx(DIALOG_MAX_WIDTH_DP);
        int minWidth = dpToPx(DIALOG_MIN_WIDTH_DP);
        int targetWidth = Math.min(screenWidth - horizontalMargin * 2, maxWidth);
        if (screenWidth - horizontalMargin * 2 >= minWidth) {
            targetWidth = Math.max(minWidth, targetWidth);
        }
        window.setLayout(targetWidth, screenHeight - margin * 2);
        // Lets the dialog window resize when the soft keyboard appears.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Range starts at 0 and wraps, so scrolling past 23 returns to 0. Blocking descendant focus
     * keeps the picker's text field from taking focus. The formatter zero-pads, so 5 shows as
     * "05". The value is clamped into range: 27 with max 23 becomes 23, and -3 becomes 0.
     */
    public final void setupPicker(NumberPicker picker, int maxValue, int value) {
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(v -> String.format(Locale.getDefault(), "%02d", v));
        picker.setValue(Math.max(0, Math.min(maxValue, value)));
        stylePicker(picker);
    }

    /**
     * Sets divider color, text color, size and typeface through private NumberPicker fields read
     * by reflection. Any failure is swallowed and leaves the default look for that part.
     */
    public final void stylePicker(NumberPicker picker) {
        int textColor = ContextCompat.getColor(this, R.color.setting_item_title_color);
        int dividerColor = ContextCompat.getColor(this, R.color.timed_connection_picker_border);
        float textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                24,
                getResources().getDisplayMetrics());

        try {
            Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(picker, new ColorDrawable(dividerColor));
        } catch (Throwable ignored) {
        }

        try {
            Field wheelPaint = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            wheelPaint.setAccessible(true);
            Paint paint = (Paint) wheelPaint.get(picker);
            if (paint != null) {
                paint.setColor(textColor);
                paint.setTextSize(textSize);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        } catch (Throwable ignored) {
        }

        // The text field children get the same color, 24 sp size and typeface as the wheel paint,
        // so the values look alike.
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setTextColor(textColor);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                editText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        }
        // Redraws so the changed paint and divider take effect.
        picker.invalidate();
    }

    /**
     * Shows one schedule section as active or inactive: the background changes, the body with the
     * pickers is hidden when off, and the time label is rebuilt from the pickers' current values.
     */
    public final void updateSectionState(View section, View body, TextView timeText,
                                    NumberPicker hourPicker, NumberPicker minutePicker,
                                    boolean enabled) {
        section.setBackgroundResource(enabled
                ? R.drawable.bg_timed_connection_section_active
                : R.drawable.bg_timed_connection_section);
        body.setVisibility(enabled ? View.VISIBLE : View.GONE);
        hourPicker.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
        updateTimeSummary(timeText, enabled, hourPicker.getValue(), minutePicker.getValue());
    }

    /**
     * Disabled sections show a fixed string; enabled ones insert the time formatted by
     * TimedConnectionAlarms.formatTime.
     */
    public final void updateTimeSummary(TextView timeText, boolean enabled, int hour, int minute) {
        if (!enabled) {
            timeText.setText(R.string.setting_timed_connection_dialog_time_disabled);
            return;
        }
        timeText.setText(getString(
                R.string.setting_timed_connection_dialog_time_enabled,
                TimedConnectionAlarms.formatTime(hour, minute)));
    }

    /**
     * Raises the suppress flag around setChecked; the change listener runs synchronously inside
     * that call, sees the flag and returns, and the flag is cleared right after.
     */
    public final void setTimedConnectionChecked(boolean checked) {
        suppressTimedConnectionListener = true;
        timedConnectionSwitch.setChecked(checked);
        suppressTimedConnectionListener = false;
    }

    /**
     * Same pattern for auto-connect, used by loadSettings and by the listener's own revert.
     */
    private void setAutoConnectChecked(boolean checked) {
        suppressAutoConnectListener = true;
        autoConnectSwitch.setChecked(checked);
        suppressAutoConnectListener = false;
    }
}
