package unnamed;

import android.service.quicksettings.Tile;

import com.galsatro.app.service.VpnQuickSettingsTileService;

public abstract class QsTileAccess {
 /**
  * Static access to the Quick Settings tile held by the service.
  */
 public static Tile getTile(VpnQuickSettingsTileService service) {
  return service.getQsTile();
 }
}
