/*
 * A predicate over component names that keeps one string and answers each test by passing that
 * string and the tested name to IntentSanitizer.Builder.c; and, negate and or build combined
 * predicates through PredicateOps.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ComponentNamePredicate implements Predicate<ComponentName> {
    public ComponentNamePredicate(String componentName) {
        this.componentName = componentName;
    }

    @Override
    public Predicate<ComponentName> and(Predicate predicate) {
        return PredicateOps.and(this, predicate);
    }

    @Override
    public Predicate<ComponentName> negate() {
        return PredicateOps.negate(this);
    }

    @Override
    public Predicate<ComponentName> or(Predicate predicate) {
        return PredicateOps.or(this, predicate);
    }

    /**
     * The stored string goes in as the first argument and the tested name as the second, and the
     * result is returned unchanged.
     */
    @Override
    public final boolean test(ComponentName componentName) {
        return IntentSanitizer.Builder.c(this.componentName, componentName);
    }

    /**
     * Set once in the constructor and read by every test call.
     */
    public final String componentName;
}
