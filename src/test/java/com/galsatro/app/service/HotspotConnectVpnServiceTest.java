/*
 * Runs HotspotConnectVpnService under Robolectric against a small fake host: a loopback socket
 * that answers one SOCKS5 greeting with no-auth and then closes. start() turns the service's own
 * start intent into a ServiceController, and the tests poll getStatus until the expected state or
 * message appears. Only the test that opts in gets PassingGuard, so the other test sees the real
 * check fail.
 */
package com.galsatro.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.galsatro.app.R;
import com.galsatro.app.service.HotspotConnectVpnService.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Connecting through another phone's hotspot: HotspotConnectVpnService checks the host's SOCKS5
 * proxy, builds the tun, runs the tun2proxy engine until it is stopped, and keeps its state where
 * the pages read it. The engine runs only for the app's own native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class})
public class HotspotConnectVpnServiceTest {
    /** The test's own way past the integrity check. */
    @Implements(className = "com.galsatro.app.security.Tun2proxyNativeGuard")
    public static class PassingGuard {
        @Implementation
        protected static boolean verify(Context context) {
            return true;
        }
    }

    private Context context;
    private ServerSocket socks;
    private Thread host;
    private ServiceController<HotspotConnectVpnService> controller;

    @Before
    public void setUp() throws Exception {
        VpnTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        // the sharing phone's SOCKS5 proxy, without authentication
        socks = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        host = new Thread(() -> {
            // Serves one client at a time: reads up to 3 greeting bytes, replies version 5 with
            // method 0 (no authentication), then closes; closing socks in tearDown ends the loop.
            while (!socks.isClosed()) {
                try (Socket client = socks.accept()) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    in.read(new byte[3]);
                    out.write(new byte[]{0x05, 0x00});
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        });
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service first, then closes the fake host and waits up to 2 s for its
        // thread; resetting the statics again keeps this test's state out of the next.
        if (controller != null) controller.destroy();
        socks.close();
        host.join(2000);
        VpnTestSupport.resetStatics();
    }

    private void start() {
        HotspotConnectVpnService.start(context, "127.0.0.1", socks.getLocalPort());
        // Robolectric records the intent that start sends instead of running the service, so the
        // intent is fetched here and handed to the controller with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller = Robolectric.buildService(HotspotConnectVpnService.class, started);
        controller.create().startCommand(0, 1);
    }

    private HotspotConnectVpnService.ConnectionStatus awaitState(ConnectionState state) throws InterruptedException {
        VpnTestSupport.await(() -> HotspotConnectVpnService.getStatus(context).state == state);
        return HotspotConnectVpnService.getStatus(context);
    }

    // PassingGuard applies only to this test; the next test runs with the real check.
    @Test
    @Config(shadows = PassingGuard.class)
    public void startsAndStops() throws Exception {
        start();
        HotspotConnectVpnService.ConnectionStatus status = awaitState(ConnectionState.CONNECTED);
        assertEquals("127.0.0.1", status.server);
        assertEquals(socks.getLocalPort(), status.port);

        HotspotConnectVpnService.stop(context);
        status = awaitState(ConnectionState.DISCONNECTED);
        assertEquals(context.getString(R.string.connect_hotspot_stop_reason), status.message);
        VpnTestSupport.await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(RuntimeStateStore.tryLock(context));
    }

    @Test
    public void refusesToRunTheEngineWithoutTheAppsOwnLibrary() throws Exception {
        start();
        // Without PassingGuard the real check fails, and the status message is expected to change
        // to the verification-failure text.
        VpnTestSupport.await(() -> context.getString(R.string.connect_hotspot_app_verification_failed)
                .equals(HotspotConnectVpnService.getStatus(context).message));
    }
}
