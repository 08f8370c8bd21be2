package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;


import backend.BackendServer;

/** What Home shows about a running connection: live status and the fixed IP (jobs 23, 24). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTestSupport.ProtectingVpnService.class, VpnTestSupport.TunBuilder.class,
        VpnTestSupport.TunFd.class})
public class HomeStatusJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private ServiceController<NetCoreService> vpn;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        VpnTestSupport.seedWifi(app);
        ShadowVpnService.setPrepareResult(null);
        backend = JobTestSupport.startBackend();
        JobTestSupport.signIn(app, backend, "13800000024", "secret24");
        prefs.edit().putInt("selected_channel_uid", 1).putInt("selected_profile_uid", 1).apply();
    }

    @After
    public void tearDown() {
        if (vpn != null) vpn.destroy();
        if (main != null) main.pause().stop().destroy();
        backend.stop();
        VpnTestSupport.resetStatics();
    }

    private MainActivity openHome() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selected_tab", 0)).setup();
        JobTestSupport.settleHome(main.get());
        return main.get();
    }

    /** Taps the state ball and runs the NetCoreService the app starts, until it is CONNECTED. */
    private void connect(MainActivity home) {
        shadowOf(app).clearStartedServices();
        home.findViewById(R.id.state_ball).findViewById(R.id.ball).performClick();
        Intent[] start = {null};
        waitUntil("VPN start", () -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        vpn = Robolectric.buildService(NetCoreService.class, start[0]).create().startCommand(0, 1);
        waitUntil("connected", () -> NetCoreService.getCurrentState() == State.CONNECTED);
    }

    // job 24
    @Test
    public void liveTrafficAndDurationWhileConnected() {
        MainActivity home = openHome();
        connect(home);
        TextView traffic = home.findViewById(R.id.trafficShow);
        TextView duration = home.findViewById(R.id.tv_duration);
        // the core's keepalive pings move 82 bytes a second
        waitUntil("live status", () -> "0 KB".equals(traffic.getText().toString())
                && duration.getText().toString().matches("00:00:0[2-9]"));
        assertEquals(View.VISIBLE, duration.getVisibility());

        NetCoreService.disconnect();
        waitUntil("reset", () -> "0 MB".equals(traffic.getText().toString()));
    }

    // job 23 (the ping test itself needs ICMP, which this machine doesn't allow)
    @Test
    public void fixedIpTakesTheConnectedServerAddress() {
        prefs.edit().putBoolean("fixedIpFeature", true).apply();
        MainActivity home = openHome();
        home.findViewById(R.id.btnFixedIp).performClick();
        assertEquals(app.getString(R.string.home_fixed_ip_require_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("fixedIpEnabled", false));

        connect(home);
        home.findViewById(R.id.btnFixedIp).performClick();
        assertEquals("127.0.0.1", prefs.getString("fixedIpAddress", ""));
        assertEquals("已固定", ((TextView) home.findViewById(R.id.fixedIpStatus)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) home.findViewById(R.id.fixedIpText)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnPing).getVisibility());
    }
}
