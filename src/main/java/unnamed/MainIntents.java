package unnamed;

import android.content.Context;
import android.content.Intent;

import com.galsatro.app.ui.MainActivity;

/**
 * The intents that open the main screens after start-up or login. When a hotspot page is set to
 * open at launch, the main screen starts on the hotspot tab (2) with that page: 0 connect,
 * 1 create.
 */
public abstract class MainIntents {

    public static Intent[] build(Context context) {
        Intent main = new Intent(context, MainActivity.class);
        if (PreferOpenUtil.isPreferOpenEnabled(context)) {
            main.putExtra("selected_tab", 2).putExtra("hotspot_page", 0);
        } else if (MobileHotspotPreferences.isPreferOpenMobileHotspot(context)) {
            main.putExtra("selected_tab", 2).putExtra("hotspot_page", 1);
        }
        return new Intent[]{main};
    }
}
