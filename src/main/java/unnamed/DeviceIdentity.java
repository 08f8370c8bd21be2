/*
 * Returns the device's Settings.Secure ANDROID_ID, or an empty string when the application context
 * is not set, the lookup throws or the value is null.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.galsatro.app.Application;

public abstract class DeviceIdentity {
    public static String getAndroidId()
    {
        Context context= Application.getAppContext();
        if(context==null) {
            return "";
        }

        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        return (id == null) ? "" : id;
    }
}
