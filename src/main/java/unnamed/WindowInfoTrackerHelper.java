/*
 * Hands out the WindowInfoTracker for a context through the library's getOrCreate, reading the
 * companion once when the class loads.
 */
package unnamed;

import android.content.Context;

import androidx.window.layout.WindowInfoTracker;

public abstract class WindowInfoTrackerHelper {

    static {
        WindowInfoTracker.Companion companion = WindowInfoTracker.Companion;
    }

    public static WindowInfoTracker getWindowInfoTracker(Context context) {
        return WindowInfoTracker.Companion.getOrCreate(context);
    }
}
