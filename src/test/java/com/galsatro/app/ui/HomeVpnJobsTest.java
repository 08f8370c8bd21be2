/*
 * Drives the app's main VPN jobs end to end under Robolectric against a backend started for each
 * test. The jobs are loading and picking a Home channel, the state ball, the notification's pause
 * and resume, per-app routing, a server HALT, the quick-settings tile and shortcut, the live
 * status and the fixed-IP feature. setUp resets VPN statics, seeds Wi-Fi, pre-grants VPN
 * permission and signs in; tearDown undoes this in reverse. Robolectric only records the services
 * an app starts, so for a connect runStartedVpn builds the NetCoreService the app asked for and
 * runs its start command.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.clientapi.ClientAPI_Event;
import com.galsatro.app.clientapi.ClientAPI_OpenVPNClient;
import com.galsatro.app.components.ChannelBottomSheetDialog;
import com.galsatro.app.components.StateBall;
import com.galsatro.app.data.Channel;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState.State;
import com.galsatro.app.service.VpnQuickSettingsTileService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;
import unnamed.ChannelDao;

/** The main VPN run from the Home tab, its notification, tile and shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTestSupport.ProtectingVpnService.class, VpnTestSupport.TunBuilder.class,
        VpnTestSupport.TunFd.class, HomeVpnJobsTest.SystemTile.class})
public class HomeVpnJobsTest {
    /** The system starts what a tile hands it (API 34+: a PendingIntent). */
    @Implements(TileService.class)
    public static class SystemTile extends ShadowTileService {
        /**
         * Sending the PendingIntent puts the activity it wraps on the application shadow's list of
         * started activities, which is where the tile test reads the shortcut intent.
         */
        @Implementation
        protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
            intent.send();
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private BackendServer backend;
    // The helpers set main and vpn, and tearDown skips whichever is still null, such as vpn in a
    // test that never connects.
    private ActivityController<MainActivity> main;
    private ServiceController<NetCoreService> vpn;

    @Before
    public void setUp() {
        // Reset first so that no service state or tunnel recording from an earlier test in the
        // same JVM carries over.
        VpnTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        VpnTestSupport.seedWifi(app);
        // A null prepare result means VpnService.prepare asks for no consent screen, so a tap on
        // the ball goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null); // VPN permission granted before
        // The backend must be running before signIn, which signs in against it.
        backend = JobTestSupport.startBackend();
        JobTestSupport.signIn(app, backend, "13800000016", "secret16");
    }

    @After
    public void tearDown() {
        if (vpn != null) vpn.destroy();
        if (main != null) main.pause().stop().destroy();
        backend.stop();
        VpnTestSupport.resetStatics();
    }

    /** Opens the Home tab and waits until it shows the channel list. */
    private MainActivity openHome() {
        // Extra selected_tab 0 opens on the Home tab, and setup() drives the activity through
        // create, start and resume before the list is awaited.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selected_tab", 0)).setup();
        JobTestSupport.settleHome(main.get());
        return main.get();
    }

    /** The free line, chosen before (a free account may use it). */
    private MainActivity openHomeOnFreeLine() {
        // Channel uid 1 with profile uid 1 is the line a free account may connect to. apply()
        // writes to disk later, but the in-memory values are already visible to the activity built
        // next.
        prefs.edit().putInt("selected_channel_uid", 1).putInt("selected_profile_uid", 1).apply();
        return openHome();
    }

    private StateBall ball() {
        return main.get().findViewById(R.id.state_ball);
    }

    /** Runs the NetCoreService the app asks the system to start. */
    private void runStartedVpn() {
        // A one-slot array lets the lambda store the intent, since a captured local must be
        // effectively final.
        Intent[] started = {null};
        waitUntil("NetCoreService start", () -> {
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                // If several starts match, the last one recorded wins.
                if (NetCoreService.class.getName().equals(intent.getComponent().getClassName())) started[0] = intent;
            }
            return started[0] != null;
        });
        // Clearing the list means a later call waits for a new start instead of matching this one
        // again.
        shadowOf(app).clearStartedServices();
        // startCommand(0, 1) delivers the captured intent with no flags and start id 1, as the
        // system would.
        vpn = Robolectric.buildService(NetCoreService.class, started[0]).create().startCommand(0, 1);
    }

    private void tapBall(State expected) {
        // Only the starts caused by this tap should be found by runStartedVpn.
        shadowOf(app).clearStartedServices();
        ball().findViewById(R.id.ball).performClick();
        // Only a connect starts the service; a disconnect is handled by the service that is
        // already running.
        if (expected == State.CONNECTED) runStartedVpn();
        // Both the service state and the ball must agree. The ball's enum constant is looked up by
        // the service state's name, so the two enums need matching names, for example CONNECTED.
        waitUntil(expected + " on the ball", () -> NetCoreService.getCurrentState() == expected
                && ball().getState() == StateBall.State.valueOf(expected.name()));
    }

    // Only children that are laid out are searched, and a row matches on a substring of either a
    // channel name or an app label. A missing row throws, which fails the test.
    private static View findRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.channel_name, R.id.tvAppName}) {
                TextView name = row.findViewById(id);
                if (name != null && name.getText().toString().contains(text)) return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void homeLoadsTheChannelList() {
        openHome();
        ArrayList<?>[] stored = {null};
        // The lambda assigns stored[0] as it checks it, so the list is available after the wait
        // without a second load.
        waitUntil("channels in SQLite", () -> (stored[0] = ChannelDao.loadChannels(app)) != null && stored[0].size() == 3);
        assertEquals("20260212", prefs.getString("ChannelListVersion_general4_test0", ""));
        Channel chosen = null;
        for (Object channel : stored[0]) {
            // Every stored profile points at the loopback address that the local backend hands
            // out.
            assertTrue(((Channel) channel).getProfiles().get(0).getContent().contains("remote 127.0.0.1"));
            // each stored profile keeps the uid the server gave it (1 = UDP, 2 = TCP)
            assertEquals(1, ((Channel) channel).getProfiles().get(0).getUid());
            assertEquals(2, ((Channel) channel).getProfiles().get(1).getUid());
            // If no stored channel has the saved uid, chosen stays null and the next line fails
            // with a NullPointerException.
            if (((Channel) channel).getUid() == prefs.getInt("selected_channel_uid", 0)) chosen = (Channel) channel;
        }
        // first run: a VIP line is chosen and shown
        assertEquals(1, chosen.getVip());
        // Copied to a local so the lambda below can capture it.
        String name = chosen.getName();
        waitUntil("line shown", () -> name.contentEquals(
                ((TextView) main.get().findViewById(R.id.selectedChannelName)).getText()));
    }

    private static ChannelBottomSheetDialog openSheet(MainActivity home) {
        home.findViewById(R.id.selectChannel).performClick();
        // The latest dialog may still be some other dialog until the click has opened the sheet,
        // hence the type check.
        waitUntil("sheet", () -> ShadowDialog.getLatestDialog() instanceof ChannelBottomSheetDialog);
        return (ChannelBottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the TCP profile (the tab's second), then the named line; the sheet closes. */
    private static void pickTcpLine(Dialog sheet, String line) {
        // The second profile button must be the TCP one before it is tapped.
        TextView tcp = sheet.findViewById(R.id.profile_btn_2);
        assertEquals("TCP", tcp.getText().toString());
        tcp.performClick();
        RecyclerView lines = sheet.findViewById(R.id.channel_list);
        // Rows exist only after the RecyclerView lays out, so the search has to wait for it.
        waitUntil("lines", () -> lines.getChildCount() > 0);
        findRow(lines, line).findViewById(R.id.channel_item).performClick();
        waitUntil("sheet closed", () -> !sheet.isShowing());
    }

    @Test
    public void sheetSavesTheTappedLineAndProfile() {
        MainActivity home = openHome();
        pickTcpLine(openSheet(home), "高速线路 B");

        // Line "B" is channel uid 3, and the TCP profile keeps uid 2.
        assertEquals(3, prefs.getInt("selected_channel_uid", 0));
        assertEquals(2, prefs.getInt("selected_profile_uid", 0));
        assertEquals("高速线路 B", ((TextView) home.findViewById(R.id.selectedChannelName)).getText().toString());
    }

    @Test
    public void sheetKeepsTheTabProfileForALineWithFewerProfiles() {
        ChannelBottomSheetDialog sheet = openSheet(openHome());
        ArrayList<Channel> channels = new ArrayList<>();
        for (Object stored : ChannelDao.loadChannels(app)) {
            Channel channel = (Channel) stored;
            // line A offers only TCP, the VIP tab's second profile
            if (channel.getUid() == 2) channel.setProfiles(new ArrayList<>(channel.getProfiles().subList(1, 2)));
            channels.add(channel);
        }
        // The sheet is fed the edited list directly, so line A offers only its TCP profile, now at
        // index 0.
        sheet.setChannelData(channels);
        pickTcpLine(sheet, "高速线路 A");

        // The saved profile is still uid 2, the TCP profile's own uid, even though that profile is
        // now first on the line.
        assertEquals(2, prefs.getInt("selected_channel_uid", 0));
        assertEquals(2, prefs.getInt("selected_profile_uid", 0));
    }

    @Test
    public void ballConnectsAndDisconnects() {
        openHomeOnFreeLine();
        tapBall(State.CONNECTED);
        assertTrue(NetCoreService.isConnected());
        tapBall(State.UNCONNECTED);
    }

    @Test
    public void notificationPausesAndResumes() {
        openHomeOnFreeLine();
        tapBall(State.CONNECTED);
        clickNotificationButton(R.id.llTryPause);
        waitUntil("paused on the ball", () -> ball().getState() == StateBall.State.PAUSED);
        clickNotificationButton(R.id.llTryResume);
        waitUntil("connected on the ball", () -> ball().getState() == StateBall.State.CONNECTED);
    }

    private void clickNotificationButton(int id) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        // The last notification that has a custom content view is taken as the VPN's.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.contentView != null) shown = n;
        }
        assertNotNull("no VPN notification", shown);
        // Applying the RemoteViews into a throwaway parent inflates a real view tree whose buttons
        // can be clicked.
        View view = shown.contentView.apply(app, new FrameLayout(app));
        View button = view.findViewById(id);
        // The button must be visible before it is clicked, so the test also checks that the
        // notification is offering this action at this moment.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    @Test
    public void onlySelectedAppsReachTheTunnel() {
        // A fake installed package with a label and an icon, so that the app picker can list a row
        // named Game.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(app.getPackageManager()).setApplicationIcon(game.packageName, new ColorDrawable());
        MainActivity home = openHomeOnFreeLine();

        home.findViewById(R.id.app_list_box).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), picker.getComponent().getClassName());
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class, picker).setup();
        list.get().findViewById(R.id.app_acceleration_only).performClick();
        RecyclerView apps = list.get().findViewById(R.id.rvAppList);
        waitUntil("apps listed", () -> apps.getChildCount() > 1);
        findRow(apps, "Game").findViewById(R.id.content).performClick();
        // The picker is closed and torn down before connecting, so the selection is already in
        // place when the tunnel is built.
        list.get().findViewById(R.id.btn_back).performClick();
        list.pause().stop().destroy();

        // Only the allowed packages added by this connect should count.
        VpnTestSupport.TunBuilder.allowed.clear();
        tapBall(State.CONNECTED);
        // The list is compared in order: the app's own package comes first, then the chosen game.
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.game"), VpnTestSupport.TunBuilder.allowed);
    }

    @Test
    public void serverHaltShowsTheLineEndedDialogAndItsAction() {
        MainActivity home = openHomeOnFreeLine();
        tapBall(State.CONNECTED);
        // the core reports the server's HALT and ends its session, as OpenVPN3 does
        ClientAPI_OpenVPNClient core = NetCoreService.getVpnThread(NetCoreService.instance);
        ClientAPI_Event halt = new ClientAPI_Event();
        halt.setName("CLIENT_HALT");
        halt.setInfo("HALT,QUOTA_EXHAUSTED");
        halt.setError(true);
        halt.setFatal(true);
        // The info text carries the HALT reason that selects the quota-exhausted title asserted
        // below.
        core.event(halt);
        core.stop();
        waitUntil("line-ended dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.line_ended_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.home_line_ended_quota_exhausted_title),
                ((TextView) dialog.findViewById(R.id.line_ended_title)).getText().toString());
        // The dialog's primary action on a quota HALT opens the usage records.
        dialog.findViewById(R.id.line_ended_primary_button).performClick();
        assertEquals(UsageRecordsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileStartsThroughTheShortcutWhichAlsoStops() {
        openHomeOnFreeLine();
        // Built by hand, and onStartListening runs before onClick as the system would order them.
        VpnQuickSettingsTileService tile = Robolectric.buildService(VpnQuickSettingsTileService.class).create().get();
        tile.onStartListening();
        tile.onClick();
        // SystemTile sends the tile's PendingIntent, so the shortcut activity shows up here.
        Intent shortcut = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        // Cleared so that runStartedVpn picks up the start that the shortcut activity triggers.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(VpnShortcutActivity.class, shortcut).setup();
        runStartedVpn();
        waitUntil("tile active", () -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);

        // the launcher shortcut toggles it off
        Robolectric.buildActivity(VpnShortcutActivity.class, shortcut).setup();
        // The same shortcut intent launched again must stop the VPN, and the tile must follow to
        // inactive.
        waitUntil("tile inactive", () -> NetCoreService.getCurrentState() == State.UNCONNECTED
                && tile.getQsTile().getState() == Tile.STATE_INACTIVE);
        tile.onStopListening();
    }

    @Test
    public void liveTrafficAndDurationWhileConnected() {
        MainActivity home = openHomeOnFreeLine();
        tapBall(State.CONNECTED);
        TextView traffic = home.findViewById(R.id.trafficShow);
        TextView duration = home.findViewById(R.id.tv_duration);
        // the core's keepalive pings move 82 bytes a second
        waitUntil("live status", () -> "0 KB".equals(traffic.getText().toString())
                && duration.getText().toString().matches("00:00:0[2-9]"));
        // The duration view must be shown while connected.
        assertEquals(View.VISIBLE, duration.getVisibility());

        NetCoreService.disconnect();
        // After a disconnect the readout drops back to its reset text, 0 MB.
        waitUntil("reset", () -> "0 MB".equals(traffic.getText().toString()));
    }

    // the ping test itself needs ICMP, which this machine doesn't allow
    @Test
    public void fixedIpTakesTheConnectedServerAddress() {
        // The feature flag must be set before Home opens, so that the fixed-IP button is there to
        // click.
        prefs.edit().putBoolean("fixedIpFeature", true).apply();
        MainActivity home = openHomeOnFreeLine();
        home.findViewById(R.id.btnFixedIp).performClick();
        // Without a connection a toast asks the user to connect first, and nothing is stored.
        assertEquals(app.getString(R.string.home_fixed_ip_require_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("fixedIpEnabled", false));

        tapBall(State.CONNECTED);
        home.findViewById(R.id.btnFixedIp).performClick();
        // Connected, the button saves the current server's address, which is the local backend's
        // loopback address.
        assertEquals("127.0.0.1", prefs.getString("fixedIpAddress", ""));
        assertEquals("已固定", ((TextView) home.findViewById(R.id.fixedIpStatus)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) home.findViewById(R.id.fixedIpText)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPing).getVisibility());
    }
}
