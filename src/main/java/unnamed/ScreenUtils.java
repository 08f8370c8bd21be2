/*
 * Tells whether the current configuration's screen size class is large or extra large.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public abstract class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        // The mask drops the other layout bits; extra large passes too, since its constant is
        // higher.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
