/*
 * Raises an EOFException for a line search that hit its limit, thrown without a throws clause.
 */
package unnamed;

import java.io.EOFException;

public final class EofErrors {
 public static void throwEofNotFound(long limit, Object sample) {
  String message = "\\n not found: limit=" + limit + " content=" + sample + '\u2026';
  // throwUnchecked never returns, so this method always ends by throwing.
  throwUnchecked(new EOFException(message));
 }

 // Throws a checked exception without declaring it.
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
  throw (T) throwable;
 }
}
