/*
 * Drives the VPN settings screen and Home's channel guide through Robolectric, against a
 * BackendServer started for each test. Each test starts and ends with VPN statics reset and the
 * ChannelGuideManager singleton nulled. Teardown destroys whatever service or main activity a test
 * left in the fields before stopping the backend. The tests check three things: a timed-connect
 * save needs the exact-alarm permission, the Wi-Fi-only switch keeps the VPN unconnected while a
 * mobile network is present, and a guide acknowledgement survives wiping the phone's guide state
 * and signing in again.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.signIn;
import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.components.ChannelGuideDialog;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import com.galsatro.app.service.VpnTestSupport;
import com.galsatro.app.ui.register.LoginActivity;
import com.galsatro.app.util.ChannelGuideManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The VPN settings screen (timed connect, only Wi-Fi) and Home's channel-switch guide, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;
    private BackendServer backend;
    /**
     * Kept in fields rather than locals so tearDown can shut them down even when an assertion
     * fails midway; null means the test never built one.
     */
    private ActivityController<MainActivity> main;
    private ServiceController<NetCoreService> vpn;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        backend = JobTestSupport.startBackend();
        // Nulled here, in tearDown and again mid-test in channelGuideShownOnceAndAcknowledged, so
        // no guide manager carries from one test into the next.
        ChannelGuideManager.instance = null;
    }

    @After
    public void tearDown() {
        if (vpn != null) vpn.destroy();
        if (main != null) main.pause().stop().destroy();
        backend.stop();
        ChannelGuideManager.instance = null;
        VpnTestSupport.resetStatics();
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible, so its views
     * can be clicked at once.
     */
    static ActivityController<SettingActivity> openSettings() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup();
    }

    @Test
    public void timedConnectSavedToAlarms() {
        // Starts without the exact-alarm permission so the first save must be refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        SettingActivity settings = openSettings().get();
        settings.findViewById(R.id.item_timed_connection).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.header_timed_connect).performClick();
        schedule.findViewById(R.id.button_schedule_save).performClick();
        // Without the exact-alarm permission nothing is stored; the user is sent to grant it.
        Dialog permission = ShadowDialog.getLatestDialog();
        assertEquals("开启定时连接权限", ((TextView) permission.findViewById(R.id.title)).getText().toString());
        permission.findViewById(R.id.positive_button).performClick();
        // The permission dialog's positive button opens the system screen for granting exact
        // alarms; getNextStartedActivity pops that intent from the shadow's queue.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(settings).getNextStartedActivity().getAction());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The schedule dialog is still open after the refusal, so the same save button is clicked
        // again, this time with the permission granted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule.findViewById(R.id.button_schedule_save).performClick();
        assertFalse(schedule.isShowing());
        assertTrue(settings.timedConnectionSwitch.isChecked());
        // The summary shows the dialog's default time of 08:00 every day, since no time was
        // changed.
        assertEquals("每天 08小时00分钟 连接", settings.timedConnectionSummary.getText().toString());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The single alarm's PendingIntent is read back through its shadow to check it carries the
        // timed-connect action.
        assertEquals("com.galsatro.app.action.TIMED_CONNECT", shadowOf(scheduled.get(0).operation).getSavedIntent().getAction());
    }

    @Test
    public void onlyWifiKeepsTheVpnOffBesideMobileData() {
        VpnTestSupport.seedWifi(app);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Beside the Wi-Fi set up by seedWifi, a second, connected network with id 2 is registered
        // with cellular transport plus internet and not-VPN capabilities, so mobile data is usable
        // too.
        Network mobile = ShadowNetwork.newInstance(2);
        connectivity.addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        connectivity.setNetworkCapabilities(mobile, capabilities);
        // A null prepare result means VpnService.prepare reports consent already given, so
        // starting the VPN needs no consent activity.
        ShadowVpnService.setPrepareResult(null);
        signIn(app, backend, "13800000029", "secret29");

        openSettings().get().findViewById(R.id.switch_only_wifi).performClick();
        // apply updates the in-memory preferences at once, so MainActivity's setup below already
        // sees channel and profile uid 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("selected_channel_uid", 1).putInt("selected_profile_uid", 1).apply();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selected_tab", 0)).setup();
        JobTestSupport.settleHome(main.get());
        // Cleared so the first service started after the ball's tap is the one checked.
        shadowOf(app).clearStartedServices();
        main.get().findViewById(R.id.state_ball).findViewById(R.id.ball).performClick();
        // One-element array so the lambda can hand the popped intent out of the wait.
        Intent[] start = {null};
        waitUntil("VPN start", () -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(NetCoreService.class.getName(), start[0].getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is built from that intent
        // and onStartCommand is called with flags 0 and start id 1.
        vpn = Robolectric.buildService(NetCoreService.class, start[0]).create().startCommand(0, 1);
        ExtrasJobsTest.awaitDialog("仅 Wi-Fi 加速");
        // With only Wi-Fi allowed and mobile data present, the service shows the Wi-Fi-only dialog
        // and stays UNCONNECTED.
        assertEquals(ServiceState.State.UNCONNECTED, NetCoreService.getCurrentState());
    }

    /**
     * Scans every dialog Robolectric has recorded as shown and returns the first
     * ChannelGuideDialog still showing, or null; a dismissed guide stays in that list but fails
     * isShowing.
     */
    static ChannelGuideDialog shownGuide() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ChannelGuideDialog && dialog.isShowing()) return (ChannelGuideDialog) dialog;
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string,
     * returning the first match in child order or null; buttons match too, being TextViews.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ChannelGuideManager settledGuide(Application app) {
        ChannelGuideManager guide = ChannelGuideManager.getInstance(app);
        // Waits for a non-empty key hash, no request in flight and no action left for that hash,
        // so later checks do not race the manager's backend calls.
        waitUntil("guide state", () -> !guide.keyHash.isEmpty() && !guide.requestPending
                && guide.guideState.actionFor(guide.keyHash) == com.galsatro.app.util.ChannelGuideState.Action.NONE);
        return guide;
    }

    @Test
    public void channelGuideShownOnceAndAcknowledged() {
        signIn(app, backend, "13800000031", "secret31");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selected_tab", 0)).setup();
        // Robolectric's setup gives the window no focus, so focus is sent by hand.
        main.windowFocusChanged(true);
        // the guide waits for the window's focus, retrying every 500 ms
        waitUntil("guide shown", () -> {
            // Each poll runs the main looper ahead by one retry interval so the next retry comes
            // due.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return shownGuide() != null;
        });
        ChannelGuideDialog guide = shownGuide();
        // The acknowledge button is found by its label, since the test reaches it only through the
        // dialog's view tree.
        withText(guide.getWindow().getDecorView(), "我知道了").performClick();
        assertFalse(guide.isShowing());
        // Waits until the acknowledgement has settled before the local guide state is wiped below.
        settledGuide(app);

        // The same account signs in on another phone: the stand-in remembers the acknowledgement.
        main.pause().stop().destroy();
        main = null;
        // Wiping the guide's preferences file and its singleton leaves the backend as the only
        // place the acknowledgement can be found.
        app.getSharedPreferences("channel_guide", 0).edit().clear().commit();
        ChannelGuideManager.instance = null;
        // The old token is kept so the wait below can tell when autoLogin has replaced it.
        String token = APPV1Client.token;
        Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("autoLogin", true)
                .putExtra("username", "13800000031").putExtra("password", "secret31")).setup();
        waitUntil("signed in again", () -> !token.equals(APPV1Client.token));
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Home is built with no tab extra; the freshly loaded guide must not ask to show again.
        assertFalse(settledGuide(app).shouldShowGuide());
    }
}
