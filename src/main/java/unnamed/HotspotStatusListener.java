package unnamed;

import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.ui.MobileHotspotFragment;

/**
 * Forwards hotspot manager events to the mobile hotspot page and keeps a strong reference to it;
 * the page registers it while resumed.
 */
public final class HotspotStatusListener implements HotspotManager.Listener {
    public final MobileHotspotFragment fragment;

    public HotspotStatusListener(MobileHotspotFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCredentialsChanged(String ssid, String password) {
        HotspotListenerDefaults.onCredentialsChanged(this, ssid, password);
    }

    @Override
    public void onReady(HotspotManager.HotspotStatus2 status) {
        fragment.applyStatus(status);
    }
}
