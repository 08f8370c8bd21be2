/*
 * Holds one ComponentName fixed at construction and tests other values against it with equals, for
 * use wherever an androidx Predicate is expected.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * Matches one ComponentName exactly. The and, negate and or methods only delegate to
 * Predicate's defaults.
 */
public final class ComponentNamePredicate2 implements Predicate {
    public final ComponentName componentName;

    public ComponentNamePredicate2(ComponentName componentName) {
        this.componentName = componentName;
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override
    public Predicate negate() {
        return Predicate.super.negate();
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object componentName) {
        return this.componentName.equals((ComponentName) componentName);
    }
}
