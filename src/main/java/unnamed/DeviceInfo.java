package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * This app's version and the device it runs on.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The device as the requests name it, e.g. "Acme X1 / Android 14".
     */
    public static String describe(Context context) {
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        return (brand + " " + model).trim() + " / Android " + release;
    }

    /**
     * The app version a request reports, e.g. "1.2.0(120)".
     */
    public static String collect(Context context) {
        return getVersionName(context) + "(" + getVersionCode(context) + ")";
    }
}
