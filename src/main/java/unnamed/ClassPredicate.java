/*
 * A predicate that pairs a Class with a delegate predicate and hands both, with the tested value,
 * to a helper that makes the decision. The and, negate and or methods build their composed
 * predicates through PredicateOps.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ClassPredicate implements Predicate {
   public final Class type;
   public final Predicate delegate;

   public ClassPredicate(Class type, Predicate delegate) {
      this.type = type;
      this.delegate = delegate;
   }

   @Override
   public Predicate and(Predicate other) {
      return PredicateOps.and(this, other);
   }

   @Override
   public final boolean test(Object value) {
      // The result comes entirely from IntentSanitizer.Builder.e; this class adds no check of its
      // own.
      return IntentSanitizer.Builder.e(this.type, this.delegate, value);
   }

   @Override
   public Predicate negate() {
      return PredicateOps.negate(this);
   }

   @Override
   public Predicate or(Predicate other) {
      return PredicateOps.or(this, other);
   }
}
