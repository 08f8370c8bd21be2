/*
 * Adapts a stored filter string into a Predicate<Uri>: test hands the filter and the Uri to
 * IntentSanitizer.Builder.g and returns its answer unchanged.
 */
package unnamed;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * {@link Predicate} wrapper around the {@link IntentSanitizer.Builder#g} method.
 */
public final class IntentSanitizerPredicate implements Predicate<Uri> {
    public final String filter;

    public IntentSanitizerPredicate(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean test(@NonNull Uri uri) {
        return IntentSanitizer.Builder.g(filter, uri);
    }
}
