/*
 * Predicate over ComponentName values that defers to IntentSanitizer.Builder.a and combines with
 * other predicates through PredicateOps.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ComponentNamePredicate3 implements Predicate {
 @Override
 public Predicate and(Predicate other) {
  return PredicateOps.and(this, other);
 }

 @Override
 public Predicate negate() {
  return PredicateOps.negate(this);
 }

 @Override
 public Predicate or(Predicate other) {
  return PredicateOps.or(this, other);
 }

 @Override
 public final boolean test(Object object) {
  // The cast means any non-ComponentName argument throws ClassCastException.
  return IntentSanitizer.Builder.a((ComponentName) object);
 }
}
