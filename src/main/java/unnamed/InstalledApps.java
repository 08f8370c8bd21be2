package unnamed;

/** The appList table under the name the VPN service uses; see AppListStore. */
public abstract class InstalledApps extends AppListStore {
}
