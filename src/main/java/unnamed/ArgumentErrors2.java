/*
 * Builds an IllegalArgumentException message by appending two values to a prefix, then throws it.
 */
package unnamed;

public final class ArgumentErrors2 {
   public static void throwArgumentError(String message, Object first, Object second) {
      StringBuilder sb = new StringBuilder(message);
      sb.append(first);
      sb.append(second);
      throw new IllegalArgumentException(sb.toString());
   }
}
