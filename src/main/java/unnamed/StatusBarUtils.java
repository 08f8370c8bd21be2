package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Colours of the system bars. Every colour argument is a colour resource; the bar icons turn dark
 * on a light colour and light on a dark one.
 */
public abstract class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        int color = ContextCompat.getColor(activity, colorRes);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        insetsController(window).setAppearanceLightStatusBars(isLight(activity, color));
    }

    /** The status bar takes the first colour and the navigation bar the second. */
    public static void setBarColors(Activity activity, int statusColorRes, int navigationColorRes) {
        setStatusBarColor(activity, statusColorRes);
        Window window = activity.getWindow();
        int navigationColor = ContextCompat.getColor(activity, navigationColorRes);
        window.setNavigationBarColor(navigationColor);
        insetsController(window).setAppearanceLightNavigationBars(isLight(activity, navigationColor));
    }

    /**
     * The window background becomes a top-to-bottom gradient between the two colours, and the
     * bars take the colour of the edge they sit on.
     */
    public static void setGradientBackground(Activity activity, int startColorRes, int endColorRes) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ContextCompat.getColor(activity, startColorRes), ContextCompat.getColor(activity, endColorRes)});
        activity.getWindow().setBackgroundDrawable(background);
        setBarColors(activity, startColorRes, endColorRes);
    }

    private static WindowInsetsControllerCompat insetsController(Window window) {
        return WindowCompat.getInsetsController(window, window.getDecorView());
    }

    /** A transparent bar shows the page behind it, which is light unless the app is in dark mode. */
    private static boolean isLight(Activity activity, int color) {
        if (Color.alpha(color) == 0) {
            return !WindowEdgeToEdge.isDarkMode(activity);
        }
        return ColorUtils.calculateLuminance(color) > 0.5;
    }
}
