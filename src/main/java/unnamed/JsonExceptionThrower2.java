/*
 * Always throws a fastjson JSONException whose message is message directly followed by detail,
 * with cause attached.
 */
package unnamed;

import com.alibaba.fastjson.JSONException;

public final class JsonExceptionThrower2 {
    public static void throwWithCause(String message, Object detail, Throwable cause) {
        throw new JSONException(new StringBuilder(message).append(detail).toString(), cause);
    }
}
