/*
 * Fetches a TileService's Quick Settings tile through getQsTile.
 */
package unnamed;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public abstract class QsTileAccess {
 public static Tile getTile(TileService service) {
  return service.getQsTile();
 }
}
