/*
 * Runs end-to-end tests of the guest side of hotspot sharing. A real SOCKS5 server and a discovery
 * server are bound to loopback, and a backend is started for each test. Every test signs in,
 * builds the loopback host, then drives MainActivity's connect page, the settings and app-list
 * screens, or the quick-settings tile. The connect service the app asks for is taken from the
 * shadow's started-services queue and run by hand; the static services list keeps it so tearDown
 * can destroy it. RecordingTun collects the package names the tunnel builder receives, and
 * CollapsingTile sends a tile's PendingIntent so the shortcut activity gets started. The public
 * static helpers let other test classes reuse the same connect steps.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.hotspot.DiscoveryServer;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotPreferences;
import com.galsatro.app.hotspot.HotspotRedemptionCodeStore;
import com.galsatro.app.hotspot.Socks5Server;
import com.galsatro.app.service.HotspotConnectQuickSettingsTileService;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.HotspotConnectVpnServiceTest;
import com.galsatro.app.service.VpnTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * Connecting through another phone's hotspot from the connect page,
 * the guest account actions there, the connect settings and app lists, and the connect tile and
 * shortcut. The other phone is the app's own host side on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConnectHotspotJobsTest.RecordingTun.class, VpnTestSupport.TunFd.class,
        HotspotConnectVpnServiceTest.PassingGuard.class, ConnectHotspotJobsTest.CollapsingTile.class})
public class ConnectHotspotJobsTest {
    /** The tun builder of VpnTestSupport that also keeps the apps the tunnel is allowed for. */
    @Implements(VpnService.Builder.class)
    public static class RecordingTun extends VpnTestSupport.TunBuilder {
        /**
         * Static so the test can read it without reaching the shadow of the builder the service
         * created. setUp clears it, so it holds only the current test's calls.
         */
        static final List<String> allowed = new ArrayList<>();
        /**
         * Robolectric injects the shadowed builder here, so the override can return it and call
         * chaining on the builder keeps working.
         */
        @RealObject
        VpnService.Builder real;

        @Override
        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            // The package is recorded, not passed to super.
            // allowListFromTheSettingsReachesTheNextConnect compares this list with the one app it
            // picked.
            allowed.add(packageName);
            return real;
        }
    }

    /** The system's side of a tile starting an activity from API 34: the PendingIntent is sent. */
    @Implements(TileService.class)
    public static class CollapsingTile extends ShadowTileService {
        @Implementation
        protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
            // Sending the PendingIntent stands in for the system starting the tile's activity, so
            // the test can then find the shortcut activity the tile asked for.
            intent.send();
        }
    }

    /**
     * The sharing phone on loopback: its SOCKS5 server (on the default port 1080, which the connect
     * shortcut uses) with the guest account guest / secret, and its discovery port, at the Wi-Fi
     * gateway the guest sees.
     */
    public static final class LoopbackHost {
        public final Socks5Server socks;
        public final DiscoveryServer discovery;

        public LoopbackHost(Context context) {
            // Stores the guest account the tests connect with, guest / secret. Turning
            // authentication on makes the server demand these credentials.
            HotspotAuthenticationStore.upsertUser(context, "Guest", "guest", "secret", 0L);
            HotspotAuthenticationStore.setAuthenticationEnabled(context, true);
            socks = new Socks5Server(context, null);
            // The auth snapshot is loaded after the account is stored, so the snapshot includes
            // it.
            socks.setAuthConfig(HotspotAuthenticationStore.loadSnapshot(context));
            socks.setBindAddress("127.0.0.1");
            // Fixed at 1080 because the shortcut path connects without a typed port. The status
            // assertion in the connect test reads getPort2() rather than this constant.
            socks.setPort(1080);
            socks.start();
            // The supplier reads socks.getPort2() when it is called, so the advertised port is the
            // one the started server reports.
            discovery = new DiscoveryServer(() -> new DiscoveryServer.Snapshot(true, "127.0.0.1", 0, socks.getPort2(), true, false));
            discovery.setBindAddress("127.0.0.1");
            discovery.start();
            DhcpInfo dhcp = new DhcpInfo();
            // Sets the DHCP gateway that the guest side reads to locate the host. The connect page
            // then shows the discovered server address, which openConnectPage waits for.
            dhcp.gateway = 0x0100007F;
            shadowOf(context.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        }

        public void stop() {
            // Stops in the reverse of the start order.
            discovery.stop();
            socks.stop();
        }
    }

    private android.app.Application app;
    private BackendServer backend;
    private LoopbackHost host;
    // Static so the static helpers can register services and stopServices can destroy them. It
    // outlives a single test, so stopServices empties it after destroying each one.
    private static final List<ServiceController<HotspotConnectVpnService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset before each test as well as after, so static VPN state left by an earlier test
        // cannot leak in.
        VpnTestSupport.resetStatics();
        RecordingTun.allowed.clear();
        ShadowVpnService.setPrepareResult(null); // VPN permission granted before
        app = RuntimeEnvironment.getApplication();
        backend = JobTestSupport.startBackend();
        JobTestSupport.signIn(app, backend, "13800000058", "pass1234");
        host = new LoopbackHost(app);
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse of setUp: the connect services go first, then the loopback
        // host, then the backend.
        stopServices();
        host.stop();
        backend.stop();
    }

    public static void stopServices() {
        for (ServiceController<HotspotConnectVpnService> service : services) service.destroy();
        services.clear();
        VpnTestSupport.resetStatics();
    }

    public static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** MainActivity on the hotspot tab's connect page, as MainIntents opens it, once it has found the host. */
    public static MainActivity openConnectPage(Context context) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("selected_tab", 2).putExtra("hotspot_page", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The page shows the server only after discovery has answered. Waiting here means the host
        // lookup has finished before any test clicks.
        JobTestSupport.waitUntil("the host found", () -> "127.0.0.1".equals(text(main, R.id.text_hotspot_connect_server)));
        return main;
    }

    public static void typeCredentials(Activity page) {
        // performClick toggles the switch and runs its listener, so this expects authentication to
        // be off when it is called.
        page.findViewById(R.id.switch_hotspot_connect_auth).performClick();
        ((EditText) page.findViewById(R.id.edit_hotspot_connect_auth_username)).setText("guest");
        ((EditText) page.findViewById(R.id.edit_hotspot_connect_auth_password)).setText("secret");
    }

    /** Runs the connect service the app starts, until it is connected. */
    public static void runStartedService(Context context) {
        // An AtomicReference, because the lambda cannot assign to a local variable.
        AtomicReference<Intent> found = new AtomicReference<>();
        JobTestSupport.waitUntil("the connect service started", () -> {
            // Drains the whole started-services queue on each poll and keeps the last
            // connect-service intent, so other services started along the way do not block the
            // search.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (HotspotConnectVpnService.class.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        // Robolectric does not run started services by itself. The found intent is built into a
        // controller and started with startId 1, then added to services so teardown destroys it.
        services.add(Robolectric.buildService(HotspotConnectVpnService.class, found.get()).create().startCommand(0, 1));
        // Waits on the service's reported state rather than on a page, so this helper also works
        // for the tile test, which has no page.
        JobTestSupport.waitUntil("connected", () -> HotspotConnectVpnService.getStatus(context).state
                == HotspotConnectVpnService.ConnectionState.CONNECTED);
    }

    /** Clicks 连接 on the page and waits until the page shows the session connected. */
    public static void connect(Activity page) {
        // The same button starts a session and, once connected, stops it; here it starts it.
        page.findViewById(R.id.button_hotspot_connect).performClick();
        runStartedService(page);
        // The expected text is resolved once, outside the polled condition.
        String connected = page.getString(R.string.connect_hotspot_connected_status);
        JobTestSupport.waitUntil("page shows connected", () -> connected.equals(text(page, R.id.text_hotspot_connect_status)));
    }

    /** The latest showing dialog with this title (a notice of the main screen may show over it). */
    public static Dialog dialog(String title) {
        // Every shown dialog is scanned and the last match is kept, so the latest dialog with this
        // title wins when an older one is still in the list.
        AtomicReference<Dialog> found = new AtomicReference<>();
        JobTestSupport.waitUntil("dialog " + title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs without an R.id.title view are skipped by the null check below.
                TextView view = d.findViewById(R.id.title);
                if (d.isShowing() && view != null && title.equals(String.valueOf(view.getText()))) found.set(d);
            }
            return found.get() != null;
        });
        return found.get();
    }

    // Works like the service search in runStartedService, but over started activities, and returns
    // the last intent for the given class. Other activities started in the meantime are dropped
    // from the queue.
    private Intent started(Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        JobTestSupport.waitUntil(type.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Connect through the host from the connect page, then disconnect. */
    @Test
    public void connectsThroughTheHostFromTheConnectPage() {
        MainActivity main = openConnectPage(app);
        typeCredentials(main);
        connect(main);
        // Once connected, the button becomes the disconnect action.
        assertEquals(app.getString(R.string.connect_hotspot_button_disconnect), text(main, R.id.button_hotspot_connect));
        // The service must report the port the host's server actually holds, which is the port the
        // discovery snapshot advertises.
        assertEquals(host.socks.getPort2(), HotspotConnectVpnService.getStatus(app).port);

        // A second click ends the session, and the page then shows the stop reason in place of the
        // connected status.
        main.findViewById(R.id.button_hotspot_connect).performClick();
        String stopped = app.getString(R.string.connect_hotspot_stop_reason);
        JobTestSupport.waitUntil("page shows disconnected", () -> stopped.equals(text(main, R.id.text_hotspot_connect_status)));
    }

    /** The guest queries its account, redeems a code and changes its password from the connect page. */
    @Test
    public void guestQueriesRedeemsAndChangesPassword() {
        // Generates one code in the host's store. The 5000 reappears below as the guest's traffic
        // limit after redeeming.
        String code = ((HotspotRedemptionCodeStore.RedemptionCode) HotspotRedemptionCodeStore
                .generateCodes(app, 0, 5000L, 0L, 1).get(0)).code;
        MainActivity main = openConnectPage(app);
        typeCredentials(main);
        main.findViewById(R.id.button_hotspot_connect_query_account).performClick();
        // The account panel appears only after the query has answered, so the summary is read once
        // the panel is visible.
        JobTestSupport.waitUntil("account shown", () -> main.findViewById(R.id.layout_hotspot_connect_account_panel).isShown());
        assertTrue(text(main, R.id.text_hotspot_connect_account_summary).contains("guest"));

        ((EditText) main.findViewById(R.id.edit_hotspot_connect_redeem_code)).setText(code);
        main.findViewById(R.id.button_hotspot_connect_redeem).performClick();
        // The success dialog is closed before the change-password flow opens its own dialog.
        dialog(app.getString(R.string.connect_hotspot_redeem_success_title)).dismiss();
        // Read straight from the host's store: redeeming set the traffic limit to the value the
        // code was generated with.
        assertEquals(5000L, HotspotAuthenticationStore.findUser(app, "guest").getTrafficLimit());

        main.findViewById(R.id.button_hotspot_connect_change_password).performClick();
        // getLatestDialog relies on the change-password dialog being the last one created after
        // the click.
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.edit_connect_hotspot_change_password_new)).setText("secret2");
        ((EditText) change.findViewById(R.id.edit_connect_hotspot_change_password_confirm)).setText("secret2");
        change.findViewById(R.id.button_connect_hotspot_change_password_confirm).performClick();
        dialog(app.getString(R.string.connect_hotspot_account_change_password_success_title));
        // Both sides must change: the host's stored account and the guest's saved connect
        // credentials, so the next connect uses the new password.
        assertEquals("secret2", HotspotAuthenticationStore.findUser(app, "guest").password);
        assertEquals("secret2", HotspotPreferences.loadSettings(app).auth.password);
    }

    /** An app picked for the allow list in the connect settings is the one the next connect tunnels. */
    @Test
    public void allowListFromTheSettingsReachesTheNextConnect() {
        // Installs an app with an applicationInfo. The list waits for more than one row and taps
        // the second, which this setup expects to be this package.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        MainActivity main = openConnectPage(app);

        // Robolectric only records started activities as intents, so each screen is built from the
        // intent that started() finds.
        main.findViewById(R.id.btn_hotspot_connect_settings).performClick();
        Activity settings = Robolectric.buildActivity(ConnectHotspotSettingsActivity.class,
                started(ConnectHotspotSettingsActivity.class)).setup().get();
        settings.findViewById(R.id.item_hotspot_connect_allow_apps).performClick();
        Activity list = Robolectric.buildActivity(ConnectHotspotAppListActivity.class,
                started(ConnectHotspotAppListActivity.class)).setup().get();
        list.findViewById(R.id.btn_feature_toggle).performClick();
        RecyclerView apps = list.findViewById(R.id.rvAppList);
        JobTestSupport.waitUntil("apps listed", () -> apps.getChildCount() > 1);
        // Index 1 is taken to be the installed package; the final assertion fails if the rows are
        // ordered otherwise.
        apps.getChildAt(1).findViewById(R.id.content).performClick();
        // Leaving the list saves the filter, which the toast checked next confirms.
        list.findViewById(R.id.btn_back).performClick();
        assertEquals(app.getString(R.string.connect_hotspot_filter_saved), ShadowToast.getTextOfLatestToast());

        typeCredentials(main);
        connect(main);
        // Exactly one package reaches the tunnel builder, which shows the saved filter was applied
        // on this connect.
        assertEquals(List.of("com.example.chat"), RecordingTun.allowed);
    }

    /** The connect tile opens the shortcut, which connects to the gateway's host; a second click disconnects. */
    @Test
    public void tileConnectsThroughTheShortcutAndDisconnects() {
        // The tile path has no page to type into, so the guest credentials are stored in
        // preferences beforehand.
        HotspotPreferences.saveAuth(app, new HotspotPreferences.AuthCredentials(true, "guest", "secret"));
        HotspotConnectQuickSettingsTileService tile = Robolectric.buildService(HotspotConnectQuickSettingsTileService.class).create().get();
        // onStartListening comes before onClick, as the system calls it when the tile becomes
        // visible.
        tile.onStartListening();
        tile.onClick();
        // With CollapsingTile, the click yields a started shortcut activity. Building it starts
        // the connect service, which runStartedService then runs.
        Robolectric.buildActivity(HotspotConnectShortcutActivity.class, started(HotspotConnectShortcutActivity.class)).setup();
        runStartedService(app);
        JobTestSupport.waitUntil("tile active", () -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);

        // A click while the tile is active disconnects; the service status is checked along with
        // the tile state.
        tile.onClick();
        JobTestSupport.waitUntil("tile inactive", () -> tile.getQsTile().getState() == Tile.STATE_INACTIVE);
        assertEquals(HotspotConnectVpnService.ConnectionState.DISCONNECTED, HotspotConnectVpnService.getStatus(app).state);
        tile.onStopListening();
    }

    /** A connect refused at once for a wrong password, while the page was away, reopens the credentials dialog on return. */
    @Test
    public void wrongPasswordReopensTheCredentialsDialog() {
        // Built by hand instead of through openConnectPage, because this test needs the controller
        // to pause and later resume the activity.
        Intent intent = new Intent(app, MainActivity.class).putExtra("selected_tab", 2).putExtra("hotspot_page", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        JobTestSupport.waitUntil("the host found", () -> "127.0.0.1".equals(text(main, R.id.text_hotspot_connect_server)));
        main.findViewById(R.id.switch_hotspot_connect_auth).performClick();
        ((EditText) main.findViewById(R.id.edit_hotspot_connect_auth_username)).setText("guest");
        ((EditText) main.findViewById(R.id.edit_hotspot_connect_auth_password)).setText("wrong1");
        main.findViewById(R.id.button_hotspot_connect).performClick();
        // the user leaves the page at once; the session is refused meanwhile
        controller.pause().stop();
        // The same service lookup as runStartedService, except it waits for DISCONNECTED, since
        // the refused session never connects.
        AtomicReference<Intent> found = new AtomicReference<>();
        JobTestSupport.waitUntil("the connect service started", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (HotspotConnectVpnService.class.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        services.add(Robolectric.buildService(HotspotConnectVpnService.class, found.get()).create().startCommand(0, 1));
        JobTestSupport.waitUntil("refused", () -> HotspotConnectVpnService.getStatus(app).state
                == HotspotConnectVpnService.ConnectionState.DISCONNECTED);
        // The dialog is awaited only after restart and resume, because returning to the page is
        // what must bring the failure up.
        controller.restart().resume();
        String title = app.getString(R.string.connect_hotspot_auth_failed_title);
        JobTestSupport.waitUntil("credentials dialog " + title, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            // This dialog uses its own title view id rather than R.id.title, so dialog() cannot be
            // used to find it.
            TextView view = d.findViewById(R.id.text_connect_hotspot_auth_dialog_title);
            return d.isShowing() && view != null && title.contentEquals(view.getText());
        }));
    }
}
