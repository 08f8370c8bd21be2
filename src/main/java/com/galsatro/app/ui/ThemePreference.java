/*
 * A settings entry showing three theme buttons (follow system, light, dark) that stores the chosen
 * value as a string under this preference's key in the default SharedPreferences and switches
 * AppCompat's default night mode to match. onBindView must run first: it is the only place the
 * three button fields are assigned, it highlights the stored choice through updateSelection and it
 * wires each button to applyTheme. applyTheme saves, applies the mode, re-highlights and then
 * recreates the hosting activity.
 */
package com.galsatro.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;

public class ThemePreference extends Preference {
    /**
     * The three button fields stay null until onBindView looks them up, so updateSelection and
     * applyTheme depend on the view having been bound.
     */
    public TextView followSystemButton;
    public TextView lightModeButton;
    public TextView darkModeButton;

    public ThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain TextViews with ids btn_follow_system, btn_light_mode and
        // btn_dark_mode, because onBindView casts each lookup to TextView.
        setLayoutResource(R.layout.preference_theme_selection);
    }

    /**
     * 应用主题
     *
     * @param theme auto_mode、light_mode或night_mode
     */
    public final void applyTheme(String theme) {
        final Context ctx = getContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // 保存首选项
        sp.edit().putString(getKey(), theme).apply();

        // 应用主题
        switch (theme) {
            case "night_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case "light_mode":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            // Any value other than the two explicit modes falls here, whether "auto_mode" or an
            // unexpected stored string, and the app follows the system setting.
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // 更新选择状态
        updateSelection(theme);

        // 手动重新创建活动以确保首选项屏幕也被重新创建
        if (ctx instanceof Activity) {
            ((Activity) ctx).recreate();
        }
    }

    /**
     * 更新选择状态
     *
     * @param selectedTheme 选择的主题
     */
    public final void updateSelection(String selectedTheme) {
        // 获取系统主题模式
        Configuration configuration = getContext().getResources().getConfiguration();
        // Masking uiMode keeps only the night-mode bits of the context's current configuration, so
        // the other uiMode flags do not affect the test.
        int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final boolean isSystemDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

        // 重置所有按钮状态
        followSystemButton.setSelected(false);
        lightModeButton.setSelected(false);
        darkModeButton.setSelected(false);

        // 重置所有背景
        followSystemButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_normal));
        lightModeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_normal));
        darkModeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_normal));

        // 获取颜色
        final int primaryColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        // Only the selected button uses this color: textColorPrimary when the configuration is
        // dark, the background color when it is light.
        final int textColor = isSystemDarkMode ?
                ContextCompat.getColor(getContext(), R.color.textColorPrimary) :
                ContextCompat.getColor(getContext(), R.color.background);

        // 设置所有按钮文字颜色为主色调
        followSystemButton.setTextColor(primaryColor);
        lightModeButton.setTextColor(primaryColor);
        darkModeButton.setTextColor(primaryColor);

        // 设置选择状态为选中，并设置相应的选中背景
        if ("light_mode".equals(selectedTheme)) {
            lightModeButton.setSelected(true);
            lightModeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_selected));
            lightModeButton.setTextColor(textColor);  // 设置选中文字颜色
        } else if ("night_mode".equals(selectedTheme)) {
            darkModeButton.setSelected(true);
            darkModeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_selected));
            darkModeButton.setTextColor(textColor);  // 设置选中文字颜色
        } else { // auto_mode
            followSystemButton.setSelected(true);
            followSystemButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.btn_theme_option_selected));
            followSystemButton.setTextColor(textColor);  // 设置选中文字颜色
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        followSystemButton = (TextView) view.findViewById(R.id.btn_follow_system);
        lightModeButton = (TextView) view.findViewById(R.id.btn_light_mode);
        darkModeButton = (TextView) view.findViewById(R.id.btn_dark_mode);

        // When nothing is stored yet, the value reads as auto_mode, so a fresh install highlights
        // follow-system.
        String mode = sp.getString(getKey(), "auto_mode");
        updateSelection(mode);

        // applyTheme writes the new value before it recreates the activity, so the rebuilt screen
        // reads that choice in onBindView.
        followSystemButton.setOnClickListener(v -> applyTheme("auto_mode"));
        lightModeButton.setOnClickListener(v -> applyTheme("light_mode"));
        darkModeButton.setOnClickListener(v -> applyTheme("night_mode"));
    }
}
