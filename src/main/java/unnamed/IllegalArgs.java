/*
 * Builds an IllegalArgumentException message from prefix, code and value joined with no
 * separators, then throws it.
 */
package unnamed;

public final class IllegalArgs {
 public static void failWith(String prefix, int code, Object value) {
  StringBuilder message = new StringBuilder(prefix);
  message.append(code);
  message.append(value);
  throw new IllegalArgumentException(message.toString());
 }
}
