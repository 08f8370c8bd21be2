/*
 * Exercises NetCoreService around locking the screen and removing the task. A screen-off broadcast
 * pauses the VPN only after the power-save switch in SettingActivity has been clicked, and
 * unlocking reconnects it. Removing the task schedules a keep-alive alarm that starts the service
 * again. The notification's restart broadcast stops the service, cancels that alarm and starts the
 * service once more after it is destroyed. connect and disconnect wrap the start, wait and
 * teardown steps the tests repeat. notificationState reads what the posted notification displays.
 */
package com.galsatro.app.service;

import static com.galsatro.app.service.VpnTestSupport.await;
import static com.galsatro.app.service.VpnTestSupport.awaitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsatro.app.R;
import com.galsatro.app.service.ServiceState.State;
import com.galsatro.app.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The VPN while the phone is locked or the app is swept away: power-save pause and relaunch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTestSupport.ProtectingVpnService.class, VpnTestSupport.TunBuilder.class,
        VpnTestSupport.TunFd.class})
public class VpnBackgroundJobsTest {
    private Application app;
    private ServiceController<NetCoreService> controller;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        VpnTestSupport.seedWifi(app);
        VpnTestSupport.seedProfile(app, "client\ndev tun\nproto udp\nremote 127.0.0.1 1194\nauth-user-pass\n");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        VpnTestSupport.resetStatics();
    }

    // Returns only once the state is CONNECTED, so callers can send broadcasts straight away.
    private NetCoreService connect() throws InterruptedException {
        controller = Robolectric.buildService(NetCoreService.class, new Intent(app, NetCoreService.class));
        NetCoreService service = controller.create().startCommand(0, 1).get();
        awaitState(State.CONNECTED);
        return service;
    }

    // Also destroys the service and clears the field, so a later connect builds a new service and
    // tearDown does not destroy this one twice.
    private void disconnect() throws InterruptedException {
        NetCoreService.disconnect();
        awaitState(State.UNCONNECTED);
        controller.destroy();
        controller = null;
    }

    // Takes the first posted notification, applies its RemoteViews into a throwaway FrameLayout
    // and reads the tvServiceState text from the inflated views.
    private String notificationState() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return ((TextView) shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tvServiceState))
                .getText().toString();
    }

    // True when any recorded started-service intent names NetCoreService; callers clear that list
    // first so only new starts count.
    private boolean startedAgain() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (NetCoreService.class.getName().equals(started.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void screenLockPausesOnlyInPowerSaveMode() throws Exception {
        connect();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs one second of main-looper time so that any pause would have happened before the
        // state is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(State.CONNECTED, NetCoreService.getCurrentState());
        disconnect();

        // Clicking the switch on the settings screen turns power-save mode on for the next
        // connection.
        Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup()
                .get().findViewById(R.id.switch_power_save).performClick();
        connect();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitState(State.PAUSED);
        // While paused by the screen lock, the notification's state text must read this label.
        assertEquals("锁屏暂停", notificationState());
        // ACTION_USER_PRESENT, sent when the user unlocks, must reconnect the paused VPN.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitState(State.CONNECTED);
    }

    @Test
    public void keepAliveAlarmAndRestartStartTheServiceAgain() throws Exception {
        NetCoreService service = connect();
        // Removing the task must leave exactly one scheduled alarm, the keep-alive with request
        // code 3001.
        service.onTaskRemoved(new Intent());
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        PendingIntent keepAlive = alarms.get(0).operation;
        assertEquals(3001, shadowOf(keepAlive).getRequestCode());
        // Cleared before sending so startedAgain only sees the start caused by the alarm.
        shadowOf(app).clearStartedServices();
        keepAlive.send();
        await(this::startedAgain);

        // the notification's restart: the service stops and, once destroyed, is started again
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(NetCoreService.WIDGET_RESTART).setPackage(app.getPackageName()));
        await(() -> shadowOf(service).isStoppedBySelf());
        // Restarting must also cancel the keep-alive alarm, which leaves no scheduled alarm at
        // all.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        // The new start only follows destruction, so the service is destroyed here and half a
        // second of looper time is run before checking.
        controller.destroy();
        controller = null;
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(startedAgain());
    }
}
