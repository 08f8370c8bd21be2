/*
 * Exercises sharing this phone's connection through the places a user touches: the Hotspot tab's
 * create page, the standalone page, the quick-settings tile and shortcut, the settings and ports
 * dialogs, and the diagnostic logs page. A WifiP2pManager shadow forms the group the app asks for,
 * so a share can actually start, while HotspotManagerTest supplies loopback interfaces. Each test
 * runs against its own backend and, where quota matters, reads the direct-time session through
 * HotspotQuotaApi to see it open when a share starts and close when it stops. setUp clears the
 * HotspotManager and HotspotQuotaManager singletons and picks free proxy and SOCKS ports. tearDown
 * stops the manager's AP controller, proxy and connection monitor.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.api.ApiCallback;
import com.galsatro.app.api.HotspotQuotaApi;
import com.galsatro.app.data.HotspotQuotaSummaryData;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotManagerTest;
import com.galsatro.app.service.MobileHotspotQuickSettingsTileService;
import com.galsatro.app.service.VpnTestSupport;
import com.galsatro.app.ui.fragment.HotspotFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pGroup;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import unnamed.HotspotQuotaManager;
import unnamed.SessionPrefs;

/** Sharing this phone's connection, run from the screens the user touches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HotspotManagerTest.LoopbackInterfaces.class, MobileHotspotJobsTest.SystemP2p.class})
public class MobileHotspotJobsTest {

    /** The system forms the Wi-Fi P2P group the app asks for, with its name and passphrase. */
    @Implements(WifiP2pManager.class)
    public static class SystemP2p extends ShadowWifiP2pManager {
        /**
         * Builds a group from the config's name and passphrase, with this phone as owner and a
         * named interface. It stores that group as the channel's group info, so the running
         * share's SSID and password match what the app asked for.
         */
        @Implementation
        protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config,
                WifiP2pManager.ActionListener listener) {
            WifiP2pGroup group = new WifiP2pGroup();
            ShadowWifiP2pGroup shadow = Shadow.extract(group);
            shadow.setIsGroupOwner(true);
            shadow.setNetworkName(config.getNetworkName());
            shadow.setPassphrase(config.getPassphrase());
            shadow.setInterface("p2p-wlan0-0");
            // The group info is stored before delegating to the normal shadow, so whatever the
            // listener's answer triggers already finds the group.
            setGroupInfo(channel, group);
            super.createGroup(channel, config, listener);
        }
    }

    private Application context;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Singletons are cleared before the backend starts, so nothing built in an earlier test
        // talks to this one.
        HotspotManager.instance = null;
        HotspotQuotaManager.sInstance = null;
        backend = JobTestSupport.startBackend();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        VpnTestSupport.seedWifi(context);
        // Wi-Fi P2P calls need the nearby Wi-Fi devices permission on newer Android versions.
        shadowOf(context).grantPermissions("android.permission.NEARBY_WIFI_DEVICES");
        // free ports, so the share never meets a port another run holds
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("mobile_hotspot_proxy_port", freePort()).putInt("mobile_hotspot_socks_port", freePort()).apply();
    }

    @After
    public void tearDown() {
        HotspotManager manager = HotspotManager.instance;
        if (manager != null) {
            manager.apController.stop();
            manager.socksProxy.stop();
            // Stopping these parts keeps sockets and monitors from outliving the test.
            manager.connectionMonitor.stop();
        }
        HotspotManager.instance = null;
        HotspotQuotaManager.sInstance = null;
        backend.stop();
    }

    @Test
    public void startAndStopTheShareFromTheHotspotTab() throws Exception {
        JobTestSupport.signIn(context, backend, "13800000046", "pass46");
        // An hour of direct time, so the start is allowed; aShareWithoutQuotaIsRefused leaves this
        // out.
        backend.grantHotspotDirectSeconds("13800000046", 3600);
        MobileHotspotFragment page = openHotspotPage();
        // the logs entry is the diagnostic account's only
        assertEquals(View.GONE, page.logsButton.getVisibility());

        toggle(page);
        waitUntil("share running", () -> "热点已开启".contentEquals(page.toggleTitleView.getText()));
        // A non-empty session id shows the backend opened a quota session for this start.
        assertFalse("no quota session at the stand-in", directSession().isEmpty());
        // a guest's request through the HTTP proxy the page shows
        String answer = proxyGet(page.proxyHostView.getText().toString(),
                Integer.parseInt(page.proxyPortView.getText().toString()), backend.baseUrl() + "/h5/page/mobile_hotspot_help");
        // A 200 status together with the help page's title shows the proxy forwarded the request.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("移动热点帮助"));

        toggle(page);
        waitUntil("share stopped", () -> "热点未开启".contentEquals(page.toggleTitleView.getText()));
        // The session closes after the share has stopped, so this waits instead of asserting at
        // once.
        waitUntil("quota session closed at the stand-in", () -> directSession().isEmpty());
    }

    @Test
    public void aShareWithoutQuotaIsRefused() {
        JobTestSupport.signIn(context, backend, "13800000146", "pass146");
        MobileHotspotFragment page = openHotspotPage();
        toggle(page);
        // MainActivity's server notice may open before or after the refusal, so look at every dialog shown
        waitUntil("refusal shown", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.message) != null
                && "直连共享时间已用完".contentEquals(((TextView) d.findViewById(R.id.message)).getText())));
        // Neither the switch nor the manager is left on.
        assertFalse(page.hotspotSwitch.isChecked() || page.hotspotManager.isRunning());
        assertEquals("热点未开启", page.toggleTitleView.getText().toString());
    }

    /** Maintenance that comes in while a start is being prepared ends that start. */
    @Test
    public void maintenanceDuringAStartEndsIt() {
        JobTestSupport.signIn(context, backend, "13800000246", "pass246");
        backend.grantHotspotDirectSeconds("13800000246", 3600);
        MobileHotspotFragment page = openStandalonePage();
        toggle(page);
        // The start is in progress right after the tap, before maintenance arrives.
        assertTrue(page.sessionActive);
        // a maintenance answer the app has just saved: the hotspot is under maintenance
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("mobile_hotspot_switch_value", 0).commit();
        waitUntil("start ended", () -> !page.sessionActive);
        assertFalse(page.hotspotSwitch.isChecked() || page.hotspotManager.isRunning());
        waitUntil("quota session closed at the stand-in", () -> directSession().isEmpty());
    }

    /** With the hotspot under maintenance, turning the switch on leaves it off. */
    @Test
    public void switchStaysOffUnderMaintenance() {
        JobTestSupport.signIn(context, backend, "13800000346", "pass346");
        MobileHotspotFragment page = openStandalonePage();
        // Maintenance is stored before the tap, so the start never begins.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("mobile_hotspot_switch_value", 0).commit();
        toggle(page);
        assertFalse(page.hotspotSwitch.isChecked() || page.sessionActive);
    }

    /** The create page on its own, as MobileHotspotActivity shows it; waits for the switch. */
    private static MobileHotspotFragment openStandalonePage() {
        // Built without an intent; MobileHotspotActivity puts the page in android.R.id.content.
        MobileHotspotActivity host = Robolectric.buildActivity(MobileHotspotActivity.class).setup().get();
        AtomicReference<MobileHotspotFragment> page = new AtomicReference<>();
        waitUntil("hotspot page ready", () -> {
            page.set((MobileHotspotFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content));
            // Looks the fragment up again on each poll until it exists and its switch is enabled.
            return page.get() != null && page.get().hotspotSwitch.isEnabled();
        });
        return page.get();
    }

    @Test
    public void tileAndShortcutStartAndStopTheShare() {
        JobTestSupport.signIn(context, backend, "13800000047", "pass47");
        backend.grantHotspotDirectSeconds("13800000047", 3600);
        MobileHotspotQuickSettingsTileService tile =
                Robolectric.buildService(MobileHotspotQuickSettingsTileService.class).create().get();
        // Listening syncs the tile with the current state, inactive while no share runs.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        HotspotManager manager = HotspotManager.getInstance(context);

        // Each tile tap toggles the share, and the tile state follows the manager.
        tile.onClick();
        waitUntil("share running", manager::isRunning);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        waitUntil("quota session opened", () -> !directSession().isEmpty());
        tile.onClick();
        waitUntil("tile shows the share off", () -> tile.getQsTile().getState() == Tile.STATE_INACTIVE && !manager.isRunning());
        waitUntil("quota session closed", () -> directSession().isEmpty());

        // the shortcut, as the tile opens it: starts a stopped share, stops a running one
        Intent shortcut = new Intent(context, MobileHotspotShortcutActivity.class);
        // The same shortcut intent toggles: the first build starts the stopped share and the
        // second stops it.
        Robolectric.buildActivity(MobileHotspotShortcutActivity.class, shortcut).setup();
        waitUntil("shortcut started the share", manager::isRunning);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        Robolectric.buildActivity(MobileHotspotShortcutActivity.class, shortcut).setup();
        waitUntil("shortcut stopped the share", () -> !manager.isRunning());
        tile.onStopListening();
    }

    @Test
    public void settingsAreUsedByTheNextStart() throws Exception {
        JobTestSupport.signIn(context, backend, "13800000048", "pass48");
        backend.grantHotspotDirectSeconds("13800000048", 3600);
        MobileHotspotFragment page = openHotspotPage();
        ((HotspotFragment) page.getParentFragment()).requireView().findViewById(R.id.hotspot_page_settings).performClick();
        Intent settingsIntent = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(HotspotSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        HotspotSettingsActivity settings = Robolectric.buildActivity(HotspotSettingsActivity.class, settingsIntent).setup().get();
        // The running share later reports SSID DIRECT-Cafe48, which is this name with DIRECT- in
        // front, and this password.
        settings.hotspotNameInput.setText("Cafe48");
        settings.hotspotPasswordInput.setText("latte-4848");
        settings.findViewById(R.id.button_save_hotspot_settings).performClick();
        assertEquals("热点设置已保存", ShadowToast.getTextOfLatestToast());
        // Saving goes back to MobileHotspotActivity.
        assertEquals(MobileHotspotActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the ports, from the page's ports dialog
        int port = freePort();
        // Tapping the port view opens the ports dialog.
        page.proxyPortView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_mobile_hotspot_proxy_port)).setText(String.valueOf(port));
        dialog.findViewById(R.id.button_mobile_hotspot_ports_save).performClick();
        // Ports take effect on the next start, which is why the share is started only after
        // saving.
        assertEquals("端口已保存，下次开启热点时生效", ShadowToast.getTextOfLatestToast());

        toggle(page);
        waitUntil("share running", () -> "热点已开启".contentEquals(page.toggleTitleView.getText()));
        HotspotManager.HotspotStatus2 running = page.hotspotManager.getSnapshot();
        assertEquals("DIRECT-Cafe48", running.ssid);
        assertEquals("latte-4848", running.password);
        assertEquals(String.valueOf(port), page.proxyPortView.getText().toString());
        // Connecting to the new port on loopback shows something listens there; a refused
        // connection throws and fails the test.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
    }

    @Test
    public void hotspotLogsForTheDiagnosticAccount() {
        JobTestSupport.signIn(context, backend, "222333", "diag52");
        // after the login the main screen loads the account; then the user opens the Hotspot tab's create page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity loads the account after sign-in, and the tabs are used only once it is in
        // SessionPrefs.
        waitUntil("account loaded", () -> SessionPrefs.getUserData(context) != null);
        // tab_item_help opens the Hotspot tab, whose create entry appears once the tab is shown.
        main.findViewById(R.id.tab_item_help).performClick();
        waitUntil("hotspot tab shown", () -> main.findViewById(R.id.hotspot_tab_create) != null);
        main.findViewById(R.id.hotspot_tab_create).performClick();
        MobileHotspotFragment page = hotspotPage(main);
        // Here the logs entry shows, unlike for the ordinary account in
        // startAndStopTheShareFromTheHotspotTab.
        assertEquals(View.VISIBLE, page.logsButton.getVisibility());
        page.logsButton.performClick();
        Intent logsIntent = shadowOf(page.requireActivity()).getNextStartedActivity();
        MobileHotspotLogsActivity logs = Robolectric.buildActivity(MobileHotspotLogsActivity.class, logsIntent).setup().get();

        // Starts a detailed-log session, which the toast says stops by itself after 10 minutes.
        logs.findViewById(R.id.button_proxy_toggle_session).performClick();
        assertEquals("已开始记录详细日志，10 分钟后自动停止", ShadowToast.getTextOfLatestToast());
        logs.findViewById(R.id.button_proxy_copy_logs).performClick();
        String copied = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report starts with the hotspot state (off here) and notes that detailed
        // logging is on, with the logs desensitized.
        assertTrue(copied, copied.startsWith("热点：未开启") && copied.contains("详细日志：已开启（日志已脱敏）"));
    }

    /** MainActivity on the Hotspot tab's create page, as MainIntents opens it; waits for the switch. */
    private MobileHotspotFragment openHotspotPage() {
        // Tab 2 is the Hotspot tab and hotspot_page 1 is its create page, matching the
        // hotspot_page_1 tag looked up below.
        Intent intent = new Intent(context, MainActivity.class).putExtra("selected_tab", 2).putExtra("hotspot_page", 1);
        return hotspotPage(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    private static MobileHotspotFragment hotspotPage(MainActivity main) {
        AtomicReference<MobileHotspotFragment> page = new AtomicReference<>();
        waitUntil("hotspot page ready", () -> {
            // The tab fragment can be null until it is created, so the lookup repeats on each
            // poll.
            HotspotFragment tab = (HotspotFragment) main.tabNavigator.getFragment(2);
            page.set(tab == null ? null : (MobileHotspotFragment) tab.getChildFragmentManager().findFragmentByTag("hotspot_page_1"));
            return page.get() != null && page.get().hotspotSwitch.isEnabled();
        });
        return page.get();
    }

    /** The user's touch on the page's switch. */
    private static void toggle(MobileHotspotFragment page) {
        // setPressed wraps the click like a finger going down and up, so the switch changes while
        // a touch is in progress.
        page.hotspotSwitch.setPressed(true);
        page.hotspotSwitch.performClick();
        page.hotspotSwitch.setPressed(false);
    }

    /** The live direct-time quota session the stand-in reports to this account ("" for none). */
    private static String directSession() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The call answers asynchronously; the callback stores either the direct session's active
        // id or the error code and message.
        new HotspotQuotaApi().getQuotaSummary().start(new ApiCallback<HotspotQuotaSummaryData>() {
            @Override
            public void onSuccess(HotspotQuotaSummaryData data) {
                result.set(data.getDirect().getActive_session_id());
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                result.set(errorCode + " " + errorMessage);
            }
        });
        waitUntil("quota summary", () -> result.get() != null);
        // String.valueOf turns whatever was stored, an id or the error text, into the returned
        // string.
        return String.valueOf(result.get());
    }

    private static String proxyGet(String host, int port, String url) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            // A 5 s read timeout, so a proxy that never answers fails the test instead of hanging
            // it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + url + " HTTP/1.1\r\nHost: " + url.split("/")[2] + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            // Reads until the proxy closes the connection, then decodes the whole answer as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws Exception {
        // Binding to port 0 on loopback lets the system pick an unused port; the socket closes on
        // return, so the port is free at that moment but could be taken before it is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
