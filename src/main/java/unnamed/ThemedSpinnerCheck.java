package unnamed;

import android.widget.ThemedSpinnerAdapter;

/**
 * A helper class for checking whether an object implements
 * {@link ThemedSpinnerAdapter}.
 */
public abstract class ThemedSpinnerCheck {
    public static boolean isThemedSpinnerAdapter(Object adapter) {
        return adapter instanceof ThemedSpinnerAdapter;
    }
}
