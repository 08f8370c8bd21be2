/*
 * Runs several separate flows under Robolectric: home auto-connecting through a Wi-Fi gateway
 * hotspot, exiting from settings, switching to the special model, the VPN statement and consent,
 * the About page, and renaming a device connected to the share. Shadows for VPN socket protection,
 * the TUN builder and its descriptor, and loopback interfaces let NetCoreService and
 * HotspotManager run without a device. Each test starts its own backend and clears the VPN
 * statics. tearDown destroys the activities opened, the NetCoreService controller and the
 * HotspotManager and HotspotQuotaManager singletons, so nothing carries into the next test.
 * startedService and started empty Robolectric's started-intent queues until the wanted component
 * appears.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotManagerTest;
import com.galsatro.app.service.HotspotConnectVpnService;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState.State;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import unnamed.ApiUrls;
import unnamed.HotspotQuotaManager;
import unnamed.NetworkFeatureUtil;

/** Home's hotspot auto-connect, exit, special model, VPN statement, About and device rename. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTestSupport.ProtectingVpnService.class, VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class,
        HotspotManagerTest.LoopbackInterfaces.class})
public class MiscJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private BackendServer backend;
    // Every activity built through open, destroyed in tearDown.
    private final List<ActivityController<?>> opened = new ArrayList<>();
    // Set only by connect; it stays null in tests that never connect.
    private ServiceController<NetCoreService> vpn;

    @Before
    public void setUp() {
        // Static state of the VPN shadows is cleared both before and after each test.
        VpnTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        VpnTestSupport.seedWifi(app);
        backend = JobTestSupport.startBackend();
        // A null prepare result means VPN consent is already granted, so connect shows no system
        // dialog; the statement test sets a consent intent instead.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Only connect sets vpn, so tests that never connected skip this.
        if (vpn != null) vpn.destroy();
        // HotspotManager is a process-wide singleton; a share left running would keep its AP
        // controller and SOCKS proxy alive into the next test, so they are stopped and the
        // instance is cleared.
        HotspotManager share = HotspotManager.instance;
        if (share != null) {
            share.disableHotspot();
            share.apController.stop();
            share.socksProxy.stop();
        }
        HotspotManager.instance = null;
        // The quota manager singleton is also cleared, so the next test builds it against its own
        // backend.
        HotspotQuotaManager.sInstance = null;
        opened.forEach(ActivityController::destroy);
        backend.stop();
        VpnTestSupport.resetStatics();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the controller is kept so tearDown can destroy
        // the activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The Home tab of a signed-in free account on the free line's given profile, its channels loaded. */
    private MainActivity openHome(int profileUid) {
        JobTestSupport.signIn(app, backend, "13800000010", "secret10");
        // Channel 1 with the given profile; the special-model test starts on profile 2 so that its
        // reset to 1 shows in the prefs.
        prefs.edit().putInt("selected_channel_uid", 1).putInt("selected_profile_uid", profileUid).apply();
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("selected_tab", 0));
        JobTestSupport.settleHome(home);
        return home;
    }

    private Intent startedService(Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitUntil(type.getSimpleName() + " started", () -> {
            // Each poll empties the whole queue and keeps the last matching intent; other intents
            // are thrown away, so a later call cannot find them.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private Intent started(Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitUntil(type.getSimpleName() + " started", () -> {
            // The same emptying as in startedService, applied to the queue of started activities.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Taps the state ball and runs the NetCoreService the app starts until it is connected. */
    private void connect(MainActivity home) {
        home.findViewById(R.id.ball).performClick();
        // Robolectric does not run a started service by itself, so NetCoreService is built from
        // the intent the tap sent, and its start command (flags 0, start id 1) is delivered by
        // hand.
        vpn = Robolectric.buildService(NetCoreService.class, startedService(NetCoreService.class)).create().startCommand(0, 1);
        waitUntil("connected", () -> NetCoreService.getCurrentState() == State.CONNECTED);
    }

    private static Dialog dialog(String title) {
        // Matching on the title text keeps another dialog shown at the same time from ending the
        // wait; contentEquals compares with the CharSequence directly.
        waitUntil("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title) != null
                    && title.contentEquals(((TextView) d.findViewById(R.id.title)).getText());
        });
        // Reads the latest dialog again after the wait; it is the matched one unless another
        // opened in between.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeAutoConnectsThroughTheWifiGatewayHotspot() {
        NetworkFeatureUtil.setFeatureEnabled(app, true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0131A8C0; // 192.168.49.1, little-endian as Android keeps it
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        openHome(1);
        // Seeing the gateway, Home starts HotspotConnectVpnService toward it, with port 1080 in
        // the extras.
        Intent service = startedService(HotspotConnectVpnService.class);
        assertEquals("192.168.49.1", service.getStringExtra(HotspotConnectVpnService.EXTRA_HOST));
        assertEquals(1080, service.getIntExtra(HotspotConnectVpnService.EXTRA_PORT, 0));
    }

    @Test
    public void exitFromMoreSettingsDisconnectsAndRemovesTheTask() {
        connect(openHome(1));
        MoreSettingActivity more = open(MoreSettingActivity.class, new Intent(app, MoreSettingActivity.class));
        more.findViewById(R.id.item_exit_app).performClick();
        // The exit confirmation's negative button confirms the exit.
        dialog("退出应用").findViewById(R.id.negative_button).performClick();
        waitUntil("disconnected", () -> NetCoreService.getCurrentState() == State.UNCONNECTED);
        // Exiting both finishes the activity and moves its task to the back.
        assertTrue(more.isFinishing());
        assertTrue(shadowOf(more).isTaskMovedToBack());
    }

    @Test
    public void specialModelSwitchStopsTheVpnAndResetsTheLine() {
        // Profile 2, so that the switch's reset to profile 1 is visible in the prefs.
        MainActivity home = openHome(2);
        connect(home);
        home.findViewById(R.id.selectChannel).performClick();
        // connected: the app first says a change of line reconnects
        dialog(app.getString(R.string.home_connected_channel_changed_title)).findViewById(R.id.positive_button).performClick();
        // The line sheet is recognized by its special-model switch view, since other dialogs may
        // be the latest meanwhile.
        waitUntil("sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ivsSwitchSpecial) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ivsSwitchSpecial).performClick();
        // Confirming the mode change with the negative button disconnects the VPN.
        dialog(app.getString(R.string.switch_channel_mode_title)).findViewById(R.id.negative_button).performClick();

        waitUntil("disconnected", () -> NetCoreService.getCurrentState() == State.UNCONNECTED);
        // The switch writes profile 1, channel 1 and the special-model flag.
        assertEquals(1, prefs.getInt("selected_profile_uid", 0));
        assertEquals(1, prefs.getInt("selected_channel_uid", 0));
        assertTrue(prefs.getBoolean("is_special_model", false));
        // The sheet must be showing again once the switch has finished.
        waitUntil("sheet shown again", sheet::isShowing);
    }

    @Test
    public void vpnStatementOnFirstConnectThenSystemConsent() {
        // The intent VpnService.prepare is made to return; a non-null result means the app has to
        // ask the system for consent.
        Intent consent = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity home = openHome(1);
        home.findViewById(R.id.ball).performClick();
        // 拒绝 (the positive slot) asks nothing; 同意 stores the acceptance and asks the system
        dialog(app.getString(R.string.home_statement_title)).findViewById(R.id.positive_button).performClick();
        // Idles 200 ms, so any consent request the refusal might start would already be queued
        // when it is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Declining starts no activity for a result and stores nothing.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(prefs.getBoolean("vpn_statement_accepted", false));

        home.findViewById(R.id.ball).performClick();
        dialog(app.getString(R.string.home_statement_title)).findViewById(R.id.negative_button).performClick();
        assertTrue(prefs.getBoolean("vpn_statement_accepted", false));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // After acceptance, the consent intent is started for a result with the action set above.
        assertEquals(consent.getAction(), shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aboutCopiesTheIcpNumberAndOpensTheAppsPages() {
        MoreSettingActivity more = open(MoreSettingActivity.class, new Intent(app, MoreSettingActivity.class));
        more.findViewById(R.id.item_about_app).performClick();
        // The About entry starts AboutSoftWareActivity by intent, and the activity is built from
        // that intent.
        AboutSoftWareActivity about = open(AboutSoftWareActivity.class, started(AboutSoftWareActivity.class));
        about.findViewById(R.id.icp_label).performClick();
        // Tapping the ICP label copies its text to the clipboard and shows a toast.
        assertEquals("京ICP备00000000号", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("备案号已复制", ShadowToast.getTextOfLatestToast());

        // Each link id is paired by index with the H5 page path WebActivity should get as its url
        // extra; for example, about_sf goes with page/about.
        int[] links = {R.id.about_sf, R.id.user_agreement, R.id.policy_agreement};
        String[] pages = {"page/about", "page/tou1", "page/privacy_policy3"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            assertEquals(ApiUrls.h5Url(pages[i]), started(WebActivity.class).getStringExtra("url"));
        }
    }

    @Test
    public void renameAConnectedDevice() {
        // a running share (its quota session open at the stand-in) whose Wi-Fi P2P group has one guest phone
        JobTestSupport.signIn(app, backend, "13800000051", "secret51");
        // An hour (3600 s) of direct time, so starting the hotspot is not refused for lack of
        // quota.
        backend.grantHotspotDirectSeconds("13800000051", 3600);
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        HotspotManager manager = HotspotManager.getInstance(app);
        // The P2P channel must exist before group info can be attached to it below.
        assertTrue(manager.ensureP2pChannel());
        // A group this phone owns, built by HotspotManagerTest.
        WifiP2pGroup group = HotspotManagerTest.ownedGroup();
        WifiP2pDevice guest = new WifiP2pDevice();
        guest.deviceAddress = "aa:bb:cc:dd:ee:01";
        guest.deviceName = "Pixel 8";
        group.addClient(guest);
        // The shadowed P2P manager returns this group for the manager's channel, so the share sees
        // one client.
        shadowOf(app.getSystemService(WifiP2pManager.class)).setGroupInfo(manager.p2pChannel, group);
        manager.startHotspot();

        MobileHotspotDevicesActivity devices = open(MobileHotspotDevicesActivity.class, new Intent(app, MobileHotspotDevicesActivity.class));
        RecyclerView list = devices.findViewById(R.id.recycler_hotspot_devices);
        // One row: the single guest added to the group.
        waitUntil("device listed", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_dialog_remark)).setText("小明的手机");
        rename.findViewById(R.id.button_dialog_save).performClick();
        assertEquals("设备名称已保存", ShadowToast.getTextOfLatestToast());
        // The row is bound again with the remark in place of the device name.
        waitUntil("remark shown", () -> list.getChildCount() == 1 && "小明的手机".contentEquals(
                ((TextView) list.getChildAt(0).findViewById(R.id.text_device_name)).getText()));
    }
}
