/*
 * Throws a JSONPathException whose message is the prefix followed by the string form of the value.
 */
package unnamed;

import com.alibaba.fastjson.JSONPathException;

public final class JsonPathErrors {
    public static void throwJsonPathError(String prefix, Object evalValue) {
        String message = new StringBuilder(prefix).append(evalValue).toString();
        throw new JSONPathException(message);
    }
}
