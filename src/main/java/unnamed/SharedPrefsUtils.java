/*
 * Reads one string from, or writes a map of strings to, a named private preferences file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public abstract class SharedPrefsUtils {
    
    public static String getPreferenceString(Context context, String name, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent.
        return preferences.getString(key, defaultValue);
    }
    
    public static void putPreferenceStrings(final Context context, final String pref_name, final Map<String, String> params) {
        final SharedPreferences settings = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            for (String key:params.keySet()) {
                // A null map value removes that key, as putString does with null.
                editor.putString(key, params.get(key));
            }
            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            editor.commit();
        }
    }
}
