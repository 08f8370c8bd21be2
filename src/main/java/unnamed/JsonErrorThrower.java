/*
 * Always throws a fastjson JSONException whose message is errorType followed directly by index.
 */
package unnamed;

import com.alibaba.fastjson.JSONException;

public final class JsonErrorThrower {
    public static void throwIndexed(String errorType, int index) {
        throw new JSONException(new StringBuilder(errorType).append(index).toString());
    }
}
