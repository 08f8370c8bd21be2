/*
 * Runs a foreground service that keeps a HotspotManager hotspot alive and shows its status in an
 * ongoing notification. startSync starts it, in the foreground on O and later when the hotspot
 * looks active. onStartCommand then calls updateState, which enables the hotspot, picks the
 * notification text, and either schedules refreshes or stops the service. A main-thread Handler
 * re-arms a 15-second elapsed-time wake-up alarm every 10 seconds. As a result, the alarm fires
 * only once the Handler chain stops, restarting the service with the keepalive action. A receiver
 * for Wi-Fi and location changes also calls updateState, and RuntimeProtection can end everything
 * through shutdown.
 */
package com.galsatro.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotStates;
import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.ui.MobileHotspotActivity;

import unnamed.AlarmScheduler;
import unnamed.NotificationChannelFactory;

public class MobileHotspotForegroundService extends Service {
    private static final String CHANNEL_ID = "mobile_hotspot_keepalive_channel";

    /**
     * One id for startForeground, notify and cancel, so each update replaces the same
     * notification.
     */
    private static final int NOTIFY_ID = 998;

    /**
     * Identifies the keepalive PendingIntent, so cancelling a rebuilt intent matches an alarm set
     * earlier.
     */
    private static final int KEEPALIVE_REQUEST_CODE = 9981;

    private static final String ACTION_SYNC_STATE =
            "com.galsatro.app.action.MOBILE_HOTSPOT_SYNC_STATE";

    private static final String ACTION_KEEPALIVE_RESTART =
            "com.galsatro.app.action.MOBILE_HOTSPOT_KEEPALIVE_RESTART";

    private static final String EXTRA_FOREGROUND_LAUNCH = "extra_foreground_launch";

    /**
     * The alarm delay is longer than the Handler period (15 s against 10 s), so each tick pushes
     * the alarm forward before it can fire.
     */
    private static final long REFRESH_INTERVAL_MS = 15_000L;

    private static final long RECOVERY_INTERVAL_MS = 10_000L;

    /**
     * Uses the main looper, the same thread that runs lifecycle callbacks and the receiver, so the
     * service fields are touched from one thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Once the hotspot has stopped, the task returns without re-posting itself, which ends the
     * chain.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isHotspotRunning()) {
                return;
            }
            scheduleAlarm(REFRESH_INTERVAL_MS);
            handler.postDelayed(this, RECOVERY_INTERVAL_MS);
        }
    };

    /**
     * Any matching broadcast re-runs updateState with reason system_event; the intent content is
     * not read.
     */
    public final BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context context, @Nullable final Intent intent) {
            updateState("system_event");
        }
    };

    /**
     * True between startForeground and stopForegroundIfNeeded. showForeground uses it to choose
     * between startForeground and a plain notify.
     */
    public boolean foregroundStarted;

    public HotspotManager hotspot;

    public NotificationManager notificationManager;

    public AlarmManager alarmManager;

    /**
     * Built lazily by getKeepaliveIntent and reused; cancelKeepalive does nothing while it is
     * null.
     */
    public PendingIntent keepaliveIntent;

    /**
     * Prevents double registration and unregistration of systemEventReceiver.
     */
    public boolean receiverRegistered;

    public static void startSync(@NonNull final Context context) {
        // Nothing starts while RuntimeProtection reports blocked.
        if (RuntimeProtection.isBlocked()) {
            return;
        }
        final Context app = context.getApplicationContext();
        final HotspotManager manager = HotspotManager.getInstance(app);
        final HotspotManager.HotspotStatus2 status = manager.getSnapshot();
        // Counts as active if any status flag is set or the manager is running. The flag travels
        // in the intent so onStartCommand can promote the service first.
        final boolean hotspotActive = status.dhcpEnabled
                || status.connected
                || status.mobileEnabled
                || manager.isRunning();
        final Intent intent = new Intent(app, MobileHotspotForegroundService.class);
        intent.setAction(ACTION_SYNC_STATE);
        intent.putExtra(EXTRA_FOREGROUND_LAUNCH, hotspotActive);
        // Only an active hotspot uses startForegroundService, because that start must be followed
        // by startForeground. Otherwise a plain start is tried, and background-start failures are
        // swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hotspotActive) {
            ContextCompat.startForegroundService(app, intent);
            return;
        }
        try {
            app.startService(intent);
        } catch (IllegalStateException | SecurityException ignored) {
        }
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hotspot = HotspotManager.getInstance(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        createNotificationChannel();
        registerStateReceiver();
        RuntimeProtection.registerStopAction(this, this::shutdown);
    }

    @Override
    public void onDestroy() {
        RuntimeProtection.unregisterStopAction(this);
        cancelRefresh();
        unregisterStateReceiver();
        stopForegroundIfNeeded();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as after a sticky restart, gives a null action, which later counts as a
        // sync with reason null_intent.
        final String action = intent == null ? null : intent.getAction();
        // Promotion happens before the protection check, so a foreground start from startSync or
        // the alarm still gets its startForeground call, even when the service then shuts down.
        if (intent != null && (intent.getBooleanExtra(EXTRA_FOREGROUND_LAUNCH, false)
                || ACTION_KEEPALIVE_RESTART.equals(action))
                && !foregroundStarted) {
            showForeground(hotspot.getSnapshot(), "正在更新热点状态…");
        }
        if (!RuntimeProtection.checkBeforeOperation()) {
            shutdown();
            return START_NOT_STICKY;
        }
        // Unknown actions return without touching state.
        if (!TextUtils.isEmpty(action)
                && !ACTION_SYNC_STATE.equals(action)
                && !ACTION_KEEPALIVE_RESTART.equals(action)) {
            return START_NOT_STICKY;
        }
        updateState(TextUtils.isEmpty(action) ? "null_intent" : action);
        // START_STICKY only while the hotspot runs, so the system may recreate the service after
        // killing it.
        return isHotspotRunning() ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        if (isHotspotRunning()) {
            // A 3-second request is raised to 5 seconds by scheduleAlarm's minimum, giving a
            // restart path after the task is removed.
            scheduleAlarm(3_000L);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Under critical memory pressure, a 5-second alarm is armed as a restart path.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL && isHotspotRunning()) {
            scheduleAlarm(5_000L);
        }
    }

    public final void updateState(@NonNull final String reason) {
        if (RuntimeProtection.isBlocked()) {
            shutdown();
            return;
        }
        // Enabling is requested on every call; the returned flag selects the recovering branch
        // below.
        final boolean started = hotspot.setEnabledAsync(true);
        final HotspotManager.HotspotStatus2 status = hotspot.getSnapshot();
        // Unlike startSync, isRunning is left out, so a running manager with no active flags goes
        // through the recovery branches.
        final boolean hotspotActive = status.dhcpEnabled
                || status.connected
                || status.mobileEnabled;
        if (hotspotActive) {
            showForeground(status, describeState(status, null));
            scheduleRefresh();
            return;
        }
        // A stopped manager ends the service: refreshes are cancelled, the notification is
        // removed, and stopSelf is called.
        if (!hotspot.isRunning()) {
            cancelRefresh();
            stopForegroundIfNeeded();
            stopSelf();
            return;
        }
        // A successful enable request shows the Wi-Fi problem text while the hotspot comes up.
        if (started) {
            showForeground(status, describeWifiProblem(
                    HotspotStates.readState(getApplicationContext()),
                    reason + "_recovering"));
            scheduleRefresh();
            return;
        }
        final HotspotStates.HotspotState state =
                HotspotStates.readState(getApplicationContext());
        // A ready state triggers startHotspot directly, and the notification uses a fresh
        // snapshot.
        if (state.isReady()) {
            hotspot.startHotspot();
            final HotspotManager.HotspotStatus2 recoveredStatus = hotspot.getSnapshot();
            showForeground(recoveredStatus, describeState(recoveredStatus, null));
            scheduleRefresh();
            return;
        }
        // Otherwise the first Wi-Fi problem found is shown, and refreshes continue so a later
        // change can recover.
        showForeground(status, describeWifiProblem(state, reason));
        scheduleRefresh();
    }

    public final void scheduleRefresh() {
        // Removing first leaves at most one refreshTask queued; when the hotspot is not running,
        // the alarm is cancelled instead.
        handler.removeCallbacks(refreshTask);
        if (!isHotspotRunning()) {
            cancelKeepalive();
            return;
        }
        scheduleAlarm(REFRESH_INTERVAL_MS);
        handler.postDelayed(refreshTask, RECOVERY_INTERVAL_MS);
    }

    public final void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
        cancelKeepalive();
    }

    public final void scheduleAlarm(final long delayMillis) {
        if (alarmManager == null) {
            return;
        }
        final PendingIntent pendingIntent = getKeepaliveIntent();
        // Delays under 5 s are raised to 5 s. Example: delay 3000 at elapsed time 100000 gives
        // triggerAt 105000.
        final long triggerAt = SystemClock.elapsedRealtime()
                + Math.max(5_000L, delayMillis);
        try {
            // Any previous alarm is cancelled before scheduling, and failures from the alarm
            // service are ignored.
            alarmManager.cancel(pendingIntent);
            AlarmScheduler.schedule(
                    alarmManager,
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pendingIntent);
        } catch (Throwable ignored) {
        }
    }

    public final void cancelKeepalive() {
        if (alarmManager != null && keepaliveIntent != null) {
            try {
                alarmManager.cancel(keepaliveIntent);
            } catch (Throwable ignored) {
            }
        }
    }

    @NonNull
    public final PendingIntent getKeepaliveIntent() {
        if (keepaliveIntent == null) {
            // FLAG_IMMUTABLE is added from M on, and FLAG_UPDATE_CURRENT reuses one PendingIntent
            // per request code.
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE
                    : 0);
            final Intent intent = new Intent(this, MobileHotspotForegroundService.class);
            intent.setAction(ACTION_KEEPALIVE_RESTART);
            // From O the alarm starts the service as a foreground service, which onStartCommand
            // honours for the keepalive action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keepaliveIntent = PendingIntent.getForegroundService(
                        this,
                        KEEPALIVE_REQUEST_CODE,
                        intent,
                        flags);
            } else {
                keepaliveIntent = PendingIntent.getService(
                        this,
                        KEEPALIVE_REQUEST_CODE,
                        intent,
                        flags);
            }
        }
        return keepaliveIntent;
    }

    public final void showForeground(@NonNull final HotspotManager.HotspotStatus2 status,
                                     @NonNull final String message) {
        final Notification notification = buildNotification(message);
        // The first call promotes the service; later calls only replace the notification text.
        if (!foregroundStarted) {
            // From Android 14 a service type is passed, here special use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                        NOTIFY_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
            foregroundStarted = true;
            return;
        }
        if (notificationManager != null) {
            notificationManager.notify(NOTIFY_ID, notification);
        }
    }

    public final void stopForegroundIfNeeded() {
        if (!foregroundStarted) {
            return;
        }
        foregroundStarted = false;
        // STOP_FOREGROUND_REMOVE exists from N, and older releases use the boolean form. The
        // explicit cancel then clears the notification either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    public final void shutdown() {
        // Builds the PendingIntent if this instance has none, so cancelKeepalive can cancel an
        // alarm set by an earlier instance with the same request code and intent.
        getKeepaliveIntent();
        cancelRefresh();
        stopForegroundIfNeeded();
        stopSelf();
    }

    @NonNull
    public final Notification buildNotification(@NonNull final String text) {
        // Tapping the notification opens MobileHotspotActivity; alert-once and low priority keep
        // frequent text updates quiet.
        final int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE
                : 0);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                998,
                new Intent(this, MobileHotspotActivity.class),
                intentFlags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.small_icon)
                .setContentTitle("热点共享")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
    }

    public final void createNotificationChannel() {
        // Channels exist only from O; earlier releases skip this step.
        if (notificationManager == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationChannel channel = NotificationChannelFactory.create(
                CHANNEL_ID,
                "热点共享状态",
                NotificationManager.IMPORTANCE_LOW);
        // Lights, vibration and sound are all turned off, so the channel stays silent.
        channel.setDescription("显示热点运行状态");
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    @NonNull
    public final String describeState(@NonNull final HotspotManager.HotspotStatus2 status,
                                      @Nullable final String fallback) {
        // Checked in order mobileEnabled, connected, dhcpEnabled. With mobileEnabled, the bssid is
        // shown when present, otherwise a paused message.
        if (status.mobileEnabled) {
            return TextUtils.isEmpty(status.bssid)
                    ? "热点已暂停，网络恢复后自动继续。"
                    : status.bssid;
        }
        if (status.connected) return "正在开启热点…";
        if (status.dhcpEnabled) return "热点已开启";
        // Both calls in this class pass null, so the generic running text is used.
        return TextUtils.isEmpty(fallback) ? "热点运行中" : fallback;
    }

    @NonNull
    public final String describeWifiProblem(@NonNull final HotspotStates.HotspotState state,
                                            @NonNull final String reason) {
        // Reports the first problem found: Wi-Fi off, location prompt needed, missing permissions,
        // else a generic hint pointing to the hotspot screen.
        if (!state.wifiEnabled) {
            return "Wi-Fi 未开启，打开 Wi-Fi 后将自动继续";
        }
        if (state.needsLocationPrompt()) {
            return "系统定位未开启，开启定位后将自动继续";
        }
        if (state.hasMissingPermissions()) {
            return "请允许热点所需权限后重试。";
        }
        return "热点暂时无法恢复，请前往「热点 → 开启热点」查看。";
    }

    public final void unregisterStateReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // The flag is cleared before unregistering, and an error for a receiver that is not
        // registered is ignored.
        receiverRegistered = false;
        try {
            unregisterReceiver(systemEventReceiver);
        } catch (final IllegalArgumentException ignored) {
        }
    }

    public final boolean isHotspotRunning() {
        // A blocked state counts as not running, which ends refresh scheduling and makes
        // onStartCommand return START_NOT_STICKY.
        return !RuntimeProtection.isBlocked() && hotspot != null && hotspot.isRunning();
    }

    public final void registerStateReceiver() {
        if (receiverRegistered) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // From Tiramisu a not-exported flag is required for this registration; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(systemEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(systemEventReceiver, filter);
        }
        receiverRegistered = true;
    }
}
