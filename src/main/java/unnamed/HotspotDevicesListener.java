/*
 * Forwards hotspot manager callbacks for one MobileHotspotDevicesActivity. Ready status goes to
 * the activity's static applyStatus, and credential changes go to HotspotListenerDefaults.
 */
package unnamed;

import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.ui.MobileHotspotDevicesActivity;

public final class HotspotDevicesListener implements HotspotManager.Listener {
 public final MobileHotspotDevicesActivity activity;

 public HotspotDevicesListener(MobileHotspotDevicesActivity activity) {
  this.activity = activity;
 }

 @Override
 public void onCredentialsChanged(String ssid, String password) {
  HotspotListenerDefaults.onCredentialsChanged(this, ssid, password);
 }

 @Override
 public final void onReady(HotspotManager.HotspotStatus2 status) {
  MobileHotspotDevicesActivity.applyStatus(activity, status);
 }
}
