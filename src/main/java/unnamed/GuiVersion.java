package unnamed;

import android.content.Context;

/**
 * The GUI version the VPN core reports: app package and version, then the device.
 */
public final class GuiVersion {
    private GuiVersion() {
    }

    public static String compose(Context context, String device) {
        return context.getPackageName() + " " + DeviceInfo.getVersionName(context) + " " + device;
    }
}
