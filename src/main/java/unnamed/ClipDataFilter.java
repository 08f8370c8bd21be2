/*
 * Predicate over ClipData objects. Its test delegates to a static check on
 * IntentSanitizer.Builder, and and, negate and or are built by PredicateDefaults.
 */
package unnamed;

import android.content.ClipData;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ClipDataFilter implements Predicate {
    @Override
    public Predicate and(Predicate predicate) {
        return PredicateDefaults.and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return PredicateDefaults.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateDefaults.or(this, predicate);
    }

    @Override
    public final boolean test(Object clipData) {
        // The argument is cast without a check, so any input that is not ClipData throws
        // ClassCastException.
        return IntentSanitizer.Builder.q((ClipData) clipData);
    }
}
