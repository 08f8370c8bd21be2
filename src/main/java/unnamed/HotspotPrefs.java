package unnamed;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Where a guest finds the hotspot it joined: the Wi-Fi network's gateway, which is the sharing
 * phone, unless a host is given; and an identifier of that network for per-network caches.
 */
public abstract class HotspotPrefs {
    /**
     * The IPv4 gateway of the current Wi-Fi network, or "" when there is none.
     */
    public static String getDefaultHost(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return "";
        }
        // DhcpInfo holds the address in little-endian order.
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >>> 24) & 0xFF);
    }

    /**
     * The given host when it is not blank, otherwise the Wi-Fi gateway.
     */
    public static String getHostFor(Context context, String host) {
        String trimmed = host == null ? "" : host.trim();
        return TextUtils.isEmpty(trimmed) ? getDefaultHost(context) : trimmed;
    }

    /**
     * The SSID of the current Wi-Fi network without quotes, or "" when it is not known.
     */
    public static String getIdentifier(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid.trim();
    }
}
