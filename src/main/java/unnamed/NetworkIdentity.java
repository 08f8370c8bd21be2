package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Names the upstream network this device is on (not a VPN), so a result found on one network is
 * not used on another. "" when there is none.
 */
public final class NetworkIdentity {
    private NetworkIdentity() {
    }

    public static String getKey(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }
        String key = "";
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            // Wi-Fi is the network a hotspot is reached on, so it wins over any other.
            if (wifi || key.isEmpty()) {
                key = (wifi ? "wifi:" : "net:") + network.getNetworkHandle();
            }
            if (wifi) {
                break;
            }
        }
        return key;
    }
}
