/*
 * Scales values by the display metrics of the given context, for layout sizes in dp and text sizes
 * in sp.
 */
package unnamed;

import android.content.Context;

/** Conversions between dp, sp and pixels on the context's display. */
public abstract class DisplayUtils {

    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds half up for positive values: 10 dp at density 2.75 is
        // 27.5, which becomes 28.
        return (int) (dpValue * density + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scaledDensity + 0.5f);
    }
}
