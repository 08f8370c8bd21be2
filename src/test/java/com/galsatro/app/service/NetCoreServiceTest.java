/*
 * Drives NetCoreService under Robolectric with the shared shadows so that it connects over a
 * seeded Wi-Fi network using a local profile. It checks the states the service publishes, pausing
 * and resuming, and the refusal of incomplete profiles. The service keeps its state in static
 * fields that carry over between tests. So setUp clears those statics and seeds Wi-Fi and a
 * profile, and tearDown destroys any service that was built and clears them again. Every wait goes
 * through awaitState, which runs the main looper until the static state matches.
 */
package com.galsatro.app.service;

import static com.galsatro.app.service.VpnTestSupport.awaitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Network;

import com.galsatro.app.service.ServiceState.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN itself: NetCoreService connects through the OpenVPN core (the stand-in) over the Wi-Fi
 * upstream, publishes the state the Home screen reads, pauses, resumes and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnTestSupport.ProtectingVpnService.class,
        VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class})
public class NetCoreServiceTest {
    private static final String PROFILE = "client\ndev tun\nproto udp\nremote 127.0.0.1 1194\nauth-user-pass\n";

    private Context context;
    private Network wifi;
    // Kept so tearDown can destroy the service a test started; it stays null when no test built
    // one.
    private ServiceController<NetCoreService> controller;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        // The returned network is the one the service is expected to bind to, since it is the only
        // upstream.
        wifi = VpnTestSupport.seedWifi(context);
        VpnTestSupport.seedProfile(context, PROFILE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        VpnTestSupport.resetStatics();
    }

    private NetCoreService start() {
        // Builds the service with an explicit intent, then runs onCreate and onStartCommand with
        // flags 0 and start id 1; the connection then goes on off the main thread, so callers must
        // await a state.
        controller = Robolectric.buildService(NetCoreService.class, new Intent(context, NetCoreService.class));
        return controller.create().startCommand(0, 1).get();
    }

    @Test
    public void connectsAndDisconnectsWithTheStateTheHomeScreenReads() throws Exception {
        List<State> published = new ArrayList<>();
        VpnTestSupport.ShowingScreen home = new VpnTestSupport.ShowingScreen();
        // Registered before the service starts so the CONNECTING state on the way to CONNECTED is
        // captured; the ShowingScreen reports RESUMED, as a showing Home screen would.
        NetCoreService.observeState(home, state -> published.add(state.state));

        NetCoreService service = start();
        awaitState(State.CONNECTED);

        assertTrue(NetCoreService.isConnected());
        // The service must have bound to the seeded Wi-Fi network.
        assertEquals(wifi, service.boundNetwork);
        NetCoreService.OperationInterface operation = NetCoreService.getOperationInterface();
        assertEquals("127.0.0.1", operation.getConnectionInfo().getServerIp());
        assertTrue(published.contains(State.CONNECTING));
        assertTrue(published.contains(State.CONNECTED));

        NetCoreService.disconnect();
        awaitState(State.UNCONNECTED);
        assertFalse(NetCoreService.isConnected());
        // Disconnecting also makes the service stop itself; once it has, the last published state
        // must be UNCONNECTED and not any earlier one.
        VpnTestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(State.UNCONNECTED, published.get(published.size() - 1));
    }

    @Test
    public void pausesAndResumes() throws Exception {
        start();
        awaitState(State.CONNECTED);

        // the notification's pause button
        context.sendBroadcast(new Intent(NetCoreService.WIDGET_PAUSE).setPackage(context.getPackageName()));
        // While PAUSED, isConnected must report false.
        awaitState(State.PAUSED);
        assertFalse(NetCoreService.isConnected());

        // resume(true) takes the service from PAUSED back to CONNECTED.
        NetCoreService.resume(true);
        awaitState(State.CONNECTED);
        assertTrue(NetCoreService.isConnected());
    }

    @Test
    public void refusesAProfileWithoutRemoteOrWithoutCredentials() throws Exception {
        List<String> events = new ArrayList<>();
        VpnTestSupport.ShowingScreen home = new VpnTestSupport.ShowingScreen();
        // Each event is recorded as "status:failure", so the waits below match a status name
        // together with its failure flag.
        NetCoreService.observeEvents(home, event -> events.add(event.getStatus() + ":" + event.isFailure()));

        // A profile with neither a remote nor an auth-user-pass line must end in ERROR_PARSE_LINE
        // and leave the state UNCONNECTED.
        VpnTestSupport.seedProfile(context, "client\ndev tun\n");
        start();
        VpnTestSupport.await(() -> events.contains("ERROR_PARSE_LINE:true"));
        assertEquals(State.UNCONNECTED, NetCoreService.getCurrentState());
        // Destroyed here so the second start builds a fresh service; start() then overwrites the
        // controller field.
        controller.destroy();

        VpnTestSupport.seedProfile(context, PROFILE);
        // Keeps the valid profile but blanks the saved token, which must end in ERROR_CREDS.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", "").apply();
        start();
        VpnTestSupport.await(() -> events.contains("ERROR_CREDS:true"));
        assertEquals(State.UNCONNECTED, NetCoreService.getCurrentState());
    }
}
