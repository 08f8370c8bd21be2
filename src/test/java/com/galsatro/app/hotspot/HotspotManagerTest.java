/*
 * Tests HotspotManager under Robolectric, with its interface lookup replaced by LoopbackInterfaces
 * so the share binds to 127.0.0.1. setUp and tearDown clear HotspotManager.instance and
 * HotspotQuotaManager.sInstance, so every test gets a fresh singleton built on its own
 * preferences. tearDown also stops the controller, SOCKS proxy and monitor of any manager a test
 * created. Quota requests go to a local socket that never replies, and the previous base URL
 * property is restored afterwards. Tests cover the status snapshot across start and stop, device
 * limits per account, traffic counting and saving, port handling, and moving traffic counted by
 * address to a MAC.
 */
package com.galsatro.app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pGroup;
import org.robolectric.shadow.api.Shadow;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import unnamed.HotspotQuotaManager;

/** The hotspot share as HotspotManager runs it: its status, its client sessions and its ports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.galsatro.app.hotspot.HotspotManager",
        shadows = HotspotManagerTest.LoopbackInterfaces.class)
public class HotspotManagerTest {

    /** The host has no hotspot interface; the share address resolves to loopback instead. */
    @Implements(HotspotManager.class)
    public static class LoopbackInterfaces {
        @Implementation
        protected HotspotManager.AddressResult findInterfaceAddress(String preferredInterface, String targetNetwork,
                boolean useRefreshInterval) {
            // Gives the loopback address and interface whatever interface or network is asked for,
            // so the share can start without real hotspot hardware.
            return new HotspotManager.AddressResult("127.0.0.1", "lo", true);
        }
    }

    private Context context;
    private SharedPreferences prefs;
    /** Takes the quota requests of a started share and never answers them. */
    private ServerSocket quotaServer;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Clearing both singletons makes getInstance build new instances on this test's context
        // instead of reusing state from an earlier test.
        HotspotManager.instance = null;
        HotspotQuotaManager.sInstance = null;
        // With no accept() call, connections wait in the backlog of 50, so quota requests hang
        // instead of being refused.
        quotaServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Saved so tearDown can put back a base URL set outside this class.
        baseUrl = System.getProperty("galsatro.base_url");
        System.setProperty("galsatro.base_url", "http://127.0.0.1:" + quotaServer.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        // A running proxy would keep its port and threads into the next test, so each part of a
        // leftover manager is stopped before the singleton is cleared.
        HotspotManager manager = HotspotManager.instance;
        if (manager != null) {
            manager.apController.stop();
            manager.socksProxy.stop();
            manager.connectionMonitor.stop();
        }
        quotaServer.close();
        HotspotManager.instance = null;
        HotspotQuotaManager.sInstance = null;
        if (baseUrl == null) {
            System.clearProperty("galsatro.base_url");
        } else {
            System.setProperty("galsatro.base_url", baseUrl);
        }
    }

    /** The Wi-Fi P2P group this device owns, as the system reports it once formed. */
    public static WifiP2pGroup ownedGroup() {
        // The name, passphrase and interface given here are the values the status test later
        // expects in the snapshot.
        WifiP2pGroup group = new WifiP2pGroup();
        ShadowWifiP2pGroup shadowGroup = Shadow.extract(group);
        shadowGroup.setIsGroupOwner(true);
        shadowGroup.setNetworkName("DIRECT-Share");
        shadowGroup.setPassphrase("secret123");
        shadowGroup.setInterface("p2p-wlan0-0");
        return group;
    }

    @Test
    public void startingAndStoppingTheShareShowsInTheStatus() throws Exception {
        // Two free ports are stored under the keys the manager reads at start; the test then
        // connects to the HTTP one.
        int httpPort = freePort();
        int socksPort = freePort();
        prefs.edit().putInt("mobile_hotspot_proxy_port", httpPort).putInt("mobile_hotspot_socks_port", socksPort).apply();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        HotspotManager manager = HotspotManager.getInstance(context);
        // The system reports the group this device owns once it is formed.
        assertTrue(manager.ensureP2pChannel());
        // The shadow keys group info by channel, so ensureP2pChannel has to create
        // manager.p2pChannel before the owned group is registered for it.
        shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE)).setGroupInfo(manager.p2pChannel, ownedGroup());

        manager.startHotspot();
        // Before the main looper runs, the snapshot shows connected set and dhcpEnabled clear,
        // which marks the share as still starting.
        HotspotManager.HotspotStatus2 starting = manager.getSnapshot();
        assertTrue(starting.connected);
        assertFalse(starting.dhcpEnabled);

        // Running the posted work finishes the start: dhcpEnabled becomes true and connected
        // false.
        shadowOf(Looper.getMainLooper()).idle();
        HotspotManager.HotspotStatus2 running = manager.getSnapshot();
        assertTrue(running.dhcpEnabled);
        assertFalse(running.connected);
        assertTrue(running.active);
        assertEquals("DIRECT-Share", running.ssid);
        assertEquals("secret123", running.password);
        // The snapshot's fields are reused: apBand holds the address from LoopbackInterfaces,
        // channel the HTTP port and maxClients the SOCKS port.
        assertEquals("127.0.0.1", running.apBand);
        assertTrue(running.bluetoothEnabled && running.autoStart2);
        assertEquals(httpPort, running.channel);
        assertEquals(socksPort, running.maxClients);
        assertTrue(manager.isRunning());
        // A successful connect shows the HTTP proxy is listening on the configured port.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", httpPort), 2000);
        }

        manager.disableHotspot();
        shadowOf(Looper.getMainLooper()).idle();
        HotspotManager.HotspotStatus2 stopped = manager.getSnapshot();
        // After the stop and a looper pass, all four flags are cleared.
        assertFalse(stopped.dhcpEnabled || stopped.connected || stopped.bluetoothEnabled || stopped.autoStart2);
        assertFalse(stopped.active);
        assertFalse(manager.isRunning());
        // the proxies close on their own threads: the port is let go within a few seconds
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", httpPort), 2000);
            } catch (ConnectException expected) {
                break;
            }
            if (attempt == 50) throw new AssertionError("the proxy still listens after the stop");
            Thread.sleep(100);
        }
    }

    @Test
    public void aDeviceLimitedAccountTakesItsOwnDevicesButNoFurtherOne() {
        // alice may use two devices; bob's device limit of 0 means no limit.
        HotspotAuthenticationStore.saveUsersWithEnabled(context, Arrays.asList(user("alice", 0L, 2), user("bob", 0L, 0)), true);
        HotspotManager manager = HotspotManager.getInstance(context);
        ProxyServer.ProxyCallback proxy = manager.apController.callback;
        HotspotAuthenticationStore.UserRecord alice = HotspotAuthenticationStore.findUser(context, "alice");
        // s1 and s2 share one address, so alice holds two devices, .10 and .11, and is at her
        // limit.
        proxy.onSessionStart("s1", "192.168.49.10", "alice");
        proxy.onSessionStart("s2", "192.168.49.10", "alice");
        proxy.onSessionStart("s3", "192.168.49.11", "alice");
        // A session without an account is not tracked.
        proxy.onSessionStart("s4", "192.168.49.12", "");

        // Devices are counted by distinct address, not by session: three sessions give 2.
        assertEquals(2, manager.countDevicesByIp("alice"));
        assertEquals("alice", manager.getAuthUsername("192.168.49.11"));
        // An address already held by alice is accepted even at her limit, while a third address,
        // .12, is refused.
        assertTrue(proxy.isAuthorized("192.168.49.11", "alice", alice));
        assertFalse(proxy.isAuthorized("192.168.49.12", "alice", alice));
        // Without a device limit any number of devices is taken.
        assertTrue(proxy.isAuthorized("192.168.49.12", "bob", HotspotAuthenticationStore.findUser(context, "bob")));

        // Ending s3 frees .11, which drops the count to 1 and lets .12 in.
        proxy.onSessionEnd("s3", "192.168.49.11", "alice");
        assertEquals(1, manager.countDevicesByIp("alice"));
        assertNull(manager.getAuthUsername("192.168.49.11"));
        assertTrue(proxy.isAuthorized("192.168.49.12", "alice", alice));
    }

    @Test
    public void trafficIsCountedAgainstTheAccountAndItsExhaustionReportedOnce() {
        // alice gets a 1000-byte traffic limit.
        HotspotAuthenticationStore.saveUsersWithEnabled(context, Arrays.asList(user("alice", 1000L, 0)), true);
        HotspotManager manager = HotspotManager.getInstance(context);

        // 600 bytes leaves her under the limit and returns "". The next 600 brings her to 1200,
        // past 1000, so her name is returned once.
        assertEquals("", manager.addByteCount("alice", 600L));
        assertEquals("alice", manager.addByteCount("alice", 600L));
        // Already exhausted: later traffic is counted but not reported again.
        assertEquals("", manager.addByteCount("alice", 10L));
        assertEquals("", manager.addByteCount("alice", 0L));
        // Zero bytes and a blank name report nothing.
        assertEquals("", manager.addByteCount(" ", 10L));

        // The counted usage reaches the saved account once the queued flush has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the six seconds of looper time, the saved usage is 1210 = 600 + 600 + 10, so the
        // zero-byte call and the blank-name call added nothing to alice.
        HotspotAuthenticationStore.UserRecord saved = HotspotAuthenticationStore.findUser(context, "alice");
        assertEquals(1210L, saved.getUsedTraffic());
        assertTrue(saved.isTrafficExhausted());
    }

    @Test
    public void portChangesAreNormalisedSavedAndRefusedWhenTheyClash() {
        // 70000 lies above the highest TCP port and 0 is not a usable port, so both stored values
        // are out of range.
        prefs.edit().putInt("mobile_hotspot_proxy_port", 70000).putInt("mobile_hotspot_socks_port", 0).apply();
        HotspotManager manager = HotspotManager.getInstance(context);
        // Stored ports out of range fall back to the defaults, which are written back.
        HotspotManager.PortPair ports = manager.getSessionInfo();
        // Out-of-range values fall back to 8282 and 1080, and the fallback is written back to the
        // preferences.
        assertEquals(8282, ports.proxyPort);
        assertEquals(1080, ports.socksPort);
        assertEquals(8282, prefs.getInt("mobile_hotspot_proxy_port", -1));

        // Unchanged ports are reported as not saved.
        assertFalse(manager.applyProxyPorts(8282, 1080).auto);
        // Ports that end up equal are refused and nothing is saved.
        assertNull(manager.applyProxyPorts(1080, 1080));
        // Unchanged ports return auto false. Equal ports return null, and so does (0, 8282), since
        // 0 falls back to 8282 and then clashes with the SOCKS port.
        assertNull(manager.applyProxyPorts(0, 8282));
        // A refused change leaves the saved ports as they were.
        assertEquals(8282, manager.getSessionInfo().proxyPort);

        HotspotManager.PortConfig applied = manager.applyProxyPorts(9090, 9091);
        // New, distinct ports are saved (auto true); with the share stopped, httpEnabled stays
        // false until the next start.
        assertTrue(applied.auto);
        // With the share stopped the ports take effect at the next start.
        assertFalse(applied.httpEnabled);
        assertEquals(9090, applied.httpPort);
        assertEquals(9091, manager.getSessionInfo().socksPort);
    }

    @Test
    public void trafficCountedByAddressMovesToTheDevice() {
        HotspotManager manager = HotspotManager.getInstance(context);
        // Traffic first arrives under the address with an empty MAC: 300 bytes down, 100 bytes up.
        manager.recordTraffic("192.168.49.10", "", 300L, 100L);
        // Merging moves the pending counts from the address to the MAC, where copyTraffic reads
        // them.
        manager.mergePendingTraffic("192.168.49.10", "aa:bb:cc:dd:ee:ff");
        HotspotManager.TrafficCounter shown = manager.copyTraffic("aa:bb:cc:dd:ee:ff");
        assertEquals(300L, shown.downloadBytes);
        assertEquals(100L, shown.uploadBytes);
    }

    private static HotspotAuthenticationStore.UserRecord user(String name, long trafficLimit, int deviceLimit) {
        // The name fills both name fields, and the traffic and device limits take the given
        // values.
        return new HotspotAuthenticationStore.UserRecord(name, name, "pw-" + name, trafficLimit, 0L, 0L, true, false,
                deviceLimit, 0L);
    }

    private static int freePort() throws Exception {
        // The OS hands out a free loopback port; the socket closes on return so that the manager
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
