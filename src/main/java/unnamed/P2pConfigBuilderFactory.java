package unnamed;

import android.net.wifi.p2p.WifiP2pConfig;

/** Builders for the Wi-Fi Direct group configurations the hotspot creates (API 29+). */
public abstract class P2pConfigBuilderFactory {
    public static WifiP2pConfig.Builder newBuilder() {
        return new WifiP2pConfig.Builder();
    }
}
