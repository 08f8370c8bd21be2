/*
 * Always throws a fastjson JSONException whose message is prefix followed directly by bad.
 */
package unnamed;

import com.alibaba.fastjson.JSONException;

public final class JsonErrors2 {
    public static void throwJson(String prefix, Object bad) {
        String msg = new StringBuilder(prefix).append(bad).toString();
        throw new JSONException(msg);
    }
}
