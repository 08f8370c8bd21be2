/*
 * Checks that VpnQuickSettingsTileService shows NetCoreService's state on its tile. A click must
 * disconnect a connected VPN and resume a paused one. setUp creates the tile service but only
 * builds the VPN service, so each test starts listening first and creates the VPN itself. That
 * order lets the first test see the tile inactive before any connection exists.
 */
package com.galsatro.app.service;

import static com.galsatro.app.service.VpnTestSupport.awaitState;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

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

/**
 * The VPN's quick settings tile shows the connection and toggles it: a click stops a connected
 * VPN and resumes a paused one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnTestSupport.ProtectingVpnService.class,
        VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class})
public class VpnQuickSettingsTileServiceTest {
    private Context context;
    private ServiceController<NetCoreService> vpn;
    private ServiceController<VpnQuickSettingsTileService> tile;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        VpnTestSupport.seedWifi(context);
        VpnTestSupport.seedProfile(context, "remote 127.0.0.1 1194 udp\nauth-user-pass\n");
        tile = Robolectric.buildService(VpnQuickSettingsTileService.class).create();
        // Built but not created; each test calls create and startCommand when it needs the
        // connection.
        vpn = Robolectric.buildService(NetCoreService.class, new Intent(context, NetCoreService.class));
    }

    @After
    public void tearDown() {
        // TileService.onDestroy fails under Robolectric (its tile shadow is no service shadow)
        tile.get().onStopListening();
        vpn.destroy();
        VpnTestSupport.resetStatics();
    }

    @Test
    public void tileTogglesTheVpn() throws Exception {
        VpnQuickSettingsTileService service = tile.get();
        // Listening starts before the VPN exists, so the tile is read both before and after the
        // connection.
        service.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());

        vpn.create().startCommand(0, 1);
        awaitState(State.CONNECTED);
        // The tile becomes ACTIVE once CONNECTED without any further call on the tile service.
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());

        // connected: the click disconnects
        service.onClick();
        // After the click disconnects the VPN, the tile must go back to INACTIVE.
        awaitState(State.UNCONNECTED);
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
    }

    @Test
    public void tileResumesAPausedVpn() throws Exception {
        VpnQuickSettingsTileService service = tile.get();
        service.onStartListening();
        vpn.create().startCommand(0, 1);
        awaitState(State.CONNECTED);
        // Pauses through the same broadcast that the notification's pause button sends.
        context.sendBroadcast(new Intent(NetCoreService.WIDGET_PAUSE).setPackage(context.getPackageName()));
        awaitState(State.PAUSED);

        // On a PAUSED VPN the click resumes the connection instead of disconnecting it.
        service.onClick();
        awaitState(State.CONNECTED);
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
    }
}
