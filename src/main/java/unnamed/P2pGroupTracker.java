package unnamed;

import android.net.wifi.p2p.WifiP2pGroup;
import android.util.Log;

/** Logs each Wi-Fi Direct group formed during a hotspot start, when debug logging is on for its tag. */
public abstract class P2pGroupTracker {
    public static final String TAG = "P2pGroupTracker";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void onGroupFormed(WifiP2pGroup group) {
        if (group == null) {
            return;
        }
        Log.d(TAG, "group formed: network=" + group.getNetworkName() + " interface=" + group.getInterface()
                + " owner=" + group.isGroupOwner() + " clients=" + group.getClientList().size());
    }
}
