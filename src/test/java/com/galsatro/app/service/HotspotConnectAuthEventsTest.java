/*
 * Drives the guest path end to end. setUp starts a backend and signs in, then LoopbackHost stands
 * in for the host phone. The test uses ConnectHotspotJobsTest helpers to open the connect page,
 * connect and find dialogs by title. Host-side calls on host.socks push the events, and the test
 * polls the VPN service's snapshot and status at each step.
 */
package com.galsatro.app.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.ui.ConnectHotspotJobsTest;
import com.galsatro.app.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * A connected guest holds the host's auth event channel. The host's backup offer reaches
 * the connect page as its 用户数据备份 dialog, and the host disabling the guest ends the session with
 * the message the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class, HotspotConnectVpnServiceTest.PassingGuard.class})
public class HotspotConnectAuthEventsTest {
    private Application app;
    private BackendServer backend;
    private ConnectHotspotJobsTest.LoopbackHost host;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        // With a null prepare result, VpnService.prepare reports that no user consent is needed,
        // so connecting needs no permission dialog.
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        backend = JobTestSupport.startBackend();
        JobTestSupport.signIn(app, backend, "13800000014", "pass1234");
        host = new ConnectHotspotJobsTest.LoopbackHost(app);
    }

    @After
    public void tearDown() {
        ConnectHotspotJobsTest.stopServices();
        host.stop();
        backend.stop();
    }

    private boolean subscribed() {
        // Checks, while holding host.socks.lock2, whether "guest" has an entry in
        // authEventSubscribers.
        synchronized (host.socks.lock2) {
            return host.socks.authEventSubscribers.containsKey("guest");
        }
    }

    @Test
    public void hostsOfferAndDisableReachTheConnectedGuest() {
        MainActivity main = ConnectHotspotJobsTest.openConnectPage(app);
        ConnectHotspotJobsTest.typeCredentials(main);
        ConnectHotspotJobsTest.connect(main);

        // The offer is pushed again until the host reports it delivered; the service must then
        // keep it as a valid backupOffer before the page can show it.
        JobTestSupport.waitUntil("offer delivered", () -> host.socks.pushBackupOffer("guest"));
        JobTestSupport.waitUntil("offer kept", () -> HotspotConnectVpnService.getSnapshot(app).backupOffer.isValid());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the page's debounced refresh
        // The negative button on the offer dialog is expected to lead to the receive-success
        // dialog checked next.
        ConnectHotspotJobsTest.dialog(app.getString(R.string.connect_hotspot_backup_offer_title))
                .findViewById(R.id.negative_button).performClick();
        ConnectHotspotJobsTest.dialog(app.getString(R.string.connect_hotspot_backup_receive_success_title));

        // The disable is sent only once the guest has subscribed again, so the notice reaches a
        // live subscription.
        JobTestSupport.waitUntil("subscribed again", this::subscribed);
        host.socks.notifyUserDisabled("guest");
        String message = app.getString(R.string.connect_hotspot_auth_user_disabled_disconnect_message_format, "guest");
        JobTestSupport.waitUntil("session ended", () -> message.equals(HotspotConnectVpnService.getStatus(app).message));
        assertEquals(HotspotConnectVpnService.ConnectionState.DISCONNECTED, HotspotConnectVpnService.getStatus(app).state);
        ConnectHotspotJobsTest.dialog(app.getString(R.string.connect_hotspot_auth_user_disabled_disconnect_notice_title));
    }
}
