package unnamed;

import android.content.Context;

/**
 * Another name of SpUtils (ChannelUpdateListener): the same store.
 */
public class PrefsStore extends SpUtils {

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }
}
