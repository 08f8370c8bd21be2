package unnamed;

import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.service.MobileHotspotQuickSettingsTileService;

import java.lang.ref.WeakReference;

/**
 * Forwards hotspot status to the mobile hotspot tile. The tile is held weakly, so a listener left
 * registered does not keep a destroyed tile service alive.
 */
public final class HotspotTileListener implements HotspotManager.Listener {
    public final WeakReference<MobileHotspotQuickSettingsTileService> service;

    public HotspotTileListener(MobileHotspotQuickSettingsTileService service) {
        this.service = new WeakReference<>(service);
    }

    @Override
    public void onCredentialsChanged(String network, String password) {
    }

    @Override
    public void onReady(HotspotManager.HotspotStatus2 status) {
        MobileHotspotQuickSettingsTileService current = service.get();
        if (current != null) {
            MobileHotspotQuickSettingsTileService.dispatchStatus(current, status);
        }
    }
}
