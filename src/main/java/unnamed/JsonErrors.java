/*
 * Throws fastjson's JSONException carrying the given message, so the method never returns
 * normally.
 */
package unnamed;

import com.alibaba.fastjson.JSONException;

public final class JsonErrors {

    public static void throwJson(String msg) {
        throw new JSONException(msg);
    }
}
