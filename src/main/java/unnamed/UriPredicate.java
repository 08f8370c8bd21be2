/*
 * Uri predicate whose test delegates to IntentSanitizer.Builder.m. The and, negate and or
 * combinators are built through PredicateOps around this instance.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriPredicate implements Predicate<Uri> {
    @Override
    public boolean test(Uri path) {
        return IntentSanitizer.Builder.m(path);
    }

    @Override
    public Predicate<Uri> and(Predicate<? super Uri> other) {
        return PredicateOps.and(this, other);
    }

    @Override
    public Predicate<Uri> negate() {
        return PredicateOps.negate(this);
    }

    @Override
    public Predicate<Uri> or(Predicate<? super Uri> other) {
        return PredicateOps.or(this, other);
    }
}
