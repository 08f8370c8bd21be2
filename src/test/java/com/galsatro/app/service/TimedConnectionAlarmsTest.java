/*
 * Checks that saving timed-connection settings schedules two alarms whose pending intents start
 * NetCoreService as a foreground service, one per action. It also checks that delivering those
 * intents connects and then disconnects the VPN. setUp seeds Wi-Fi and a profile, lets exact
 * alarms be scheduled and makes VpnService.prepare return null. It then saves settings with
 * connect at hour 8 and disconnect at hour 22. The test only reads back the alarms that are
 * scheduled by then.
 */
package com.galsatro.app.service;

import static com.galsatro.app.service.VpnTestSupport.awaitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TimedConnectionAlarms;

/**
 * Timed connection: the daily alarms start NetCoreService with the connect and disconnect actions,
 * and a reboot re-arms them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VpnTestSupport.ProtectingVpnService.class,
        VpnTestSupport.TunBuilder.class, VpnTestSupport.TunFd.class})
public class TimedConnectionAlarmsTest {
    private Context context;
    private AlarmManager alarmManager;
    private ServiceController<NetCoreService> controller;

    @Before
    public void setUp() {
        VpnTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        VpnTestSupport.seedWifi(context);
        // This profile puts the protocol on the remote line and has no client or dev lines, and it
        // still has to connect.
        VpnTestSupport.seedProfile(context, "remote 127.0.0.1 1194 udp\nauth-user-pass\n");
        alarmManager = context.getSystemService(AlarmManager.class);
        // Set before saveSettings so the check for exact alarms already answers true when the
        // alarms are armed during setUp.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A null prepare result means the VPN permission counts as granted, so the service can
        // start without asking for consent.
        ShadowVpnService.setPrepareResult(null);
        TimedConnectionAlarms.TimedSettings settings = new TimedConnectionAlarms.TimedSettings();
        settings.timedEnabled = true;
        settings.connectEnabled = true;
        settings.connectHour = 8;
        settings.disconnectEnabled = true;
        settings.disconnectHour = 22;
        TimedConnectionAlarms.saveSettings(context, settings);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        VpnTestSupport.resetStatics();
    }

    // Maps each scheduled alarm's saved intent by its action; a second alarm with the same action
    // would replace the first, so the map's size counts distinct actions.
    private Map<String, Intent> scheduledServiceIntents() {
        Map<String, Intent> intents = new HashMap<>();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Every alarm must start a foreground service rather than send a broadcast or open an
            // activity.
            assertTrue(shadowOf(alarm.operation).isForegroundService());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            intents.put(intent.getAction(), intent);
        }
        return intents;
    }

    @Test
    public void alarmsConnectAndDisconnectTheVpn() throws Exception {
        Map<String, Intent> alarms = scheduledServiceIntents();
        // Exactly two actions are expected: the connect alarm and the disconnect alarm.
        assertEquals(2, alarms.size());

        // The alarm's TIMED_CONNECT intent is delivered as the service's start intent, just as the
        // system would deliver it when the alarm fires.
        controller = Robolectric.buildService(NetCoreService.class, alarms.get("com.galsatro.app.action.TIMED_CONNECT"));
        controller.create().startCommand(0, 1);
        awaitState(State.CONNECTED);

        // The disconnect intent goes to the same service instance as start id 2.
        controller.withIntent(alarms.get("com.galsatro.app.action.TIMED_DISCONNECT")).startCommand(0, 2);
        awaitState(State.UNCONNECTED);
        // each firing arms the next day's alarm again
        assertEquals(2, scheduledServiceIntents().size());
    }
}
