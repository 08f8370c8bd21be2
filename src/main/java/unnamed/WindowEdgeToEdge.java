/*
 * Makes an Activity draw behind the status and navigation bars, then keeps the first child of its
 * content view padded so that child still clears them. applyEdgeToEdge turns off window fitting,
 * makes both bars transparent, picks bar icon colours from isDarkMode, and installs an insets
 * listener. The listener adds system-bar and display-cutout insets to the padding captured at
 * setup. Call it after the content view is set: without a child it returns once the bars are set
 * up.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class WindowEdgeToEdge {
    public static boolean isDarkMode(Activity activity) {
        // Only the night bits of uiMode count: UI_MODE_NIGHT_YES gives true, while NIGHT_NO or
        // NIGHT_UNDEFINED gives false.
        int uiMode = activity.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyEdgeToEdge(Activity activity) {
        Window window = activity.getWindow();

        // 1. 核心开关：关闭自动避让，让内容扩展到状态栏和导航栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // 2. 确保系统栏背景是透明的
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 3. 处理图标颜色适配
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // If no controller comes back, the icon colours are left as they are.
        if (controller != null) {
            boolean isDarkMode = isDarkMode(activity);
            // Light-appearance bars use dark icons, so light mode gets dark icons and dark mode
            // gets light ones.
            controller.setAppearanceLightStatusBars(!isDarkMode);
            controller.setAppearanceLightNavigationBars(!isDarkMode);
        }

        // 4. 应用 Insets 到根布局（通常是第一个子 View）
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        // With no child there is nothing to pad; the window fitting and bar colours above have
        // already been applied.
        if (contentParent == null || contentParent.getChildCount() == 0) {
            return;
        }

        // Only the first child gets padding; any other children of the content view are left
        // alone.
        final View rootView = contentParent.getChildAt(0);
        // 禁用默认的 fitsSystemWindows 属性，防止干扰
        rootView.setFitsSystemWindows(false);

        // 保存原始的 Padding，解决可能的累积问题
        final int originalLeft = rootView.getPaddingLeft();
        final int originalTop = rootView.getPaddingTop();
        final int originalRight = rootView.getPaddingRight();
        final int originalBottom = rootView.getPaddingBottom();

        // Padding is always computed from the saved originals. For example, an original top of 16
        // with a 24 px status bar inset gives 40 on every pass, not 64 on the second.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // 关键：获取系统栏 + 挖孔屏区域的 Insets
            // 挖孔屏如果不处理，内容会被切掉
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );

            // 应用到 Padding 上
            v.setPadding(
                    originalLeft + systemBars.left,
                    originalTop + systemBars.top,
                    originalRight + systemBars.right,
                    originalBottom + systemBars.bottom
            );

            // 返回 insets
            return insets;
        });

        // 请求重新应用一次 Insets
        ViewCompat.requestApplyInsets(rootView);
    }
}
