/*
 * Appends a method and a path to the given builder and throws a ServiceException with the result;
 * the caller's builder stays modified.
 */
package unnamed;

public final class StringErrors {
   public static void throwBuilderError(StringBuilder result, Object method, Object path) {
      result.append(method);
      result.append(path);
      String message = result.toString();
      throw new ServiceException(message);
   }
}
