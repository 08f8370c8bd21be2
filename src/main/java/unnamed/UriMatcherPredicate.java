/*
 * Adapts a UriMatcher into a Predicate<Uri>: test hands the stored matcher and the Uri to
 * UriMatcherCompat.a and returns its answer.
 */
package unnamed;

import android.content.UriMatcher;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.UriMatcherCompat;
import androidx.core.util.Predicate;

/**
 * {@link Predicate} wrapper around the {@link UriMatcherCompat#a} method.
 */
public final class UriMatcherPredicate implements Predicate<Uri> {
    public final UriMatcher matcher;

    public UriMatcherPredicate(@NonNull UriMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean test(@NonNull Uri uri) {
        return UriMatcherCompat.a(matcher, uri);
    }
}
