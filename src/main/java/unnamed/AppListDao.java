package unnamed;

import com.galsatro.app.data.AppInfo;

import java.util.ArrayList;

/** The appList table under the name the VPN start check uses; see AppListStore. */
public abstract class AppListDao extends AppListStore {

    public static ArrayList<AppInfo> queryApps(int limit) {
        return getApps(limit);
    }
}
