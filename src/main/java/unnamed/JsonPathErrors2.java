/*
 * Throws a fastjson JSONPathException whose message names the path and the segment, keeping the
 * given error as its cause.
 */
package unnamed;

import com.alibaba.fastjson.JSONPathException;

public final class JsonPathErrors2 {
   public static void throwPathError(Object path, Object segement, Throwable err) {
      String message = "jsonpath error, path " + path + ", segement " + segement;
      throw new JSONPathException(message, err);
   }
}
