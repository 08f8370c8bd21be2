/*
 * Casts an adapter to ThemedSpinnerAdapter; an object of any other type throws ClassCastException.
 */
package unnamed;

import android.widget.ThemedSpinnerAdapter;

public abstract class ThemedSpinnerUtils {
    public static ThemedSpinnerAdapter asThemedAdapter(Object spinnerAdapter) {
        return (ThemedSpinnerAdapter) spinnerAdapter;
    }
}
