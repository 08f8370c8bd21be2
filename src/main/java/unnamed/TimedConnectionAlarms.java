/*
 * Keeps timed connect and disconnect settings in the default SharedPreferences, along with two
 * one-shot AlarmManager alarms that follow them. Each alarm is a PendingIntent that starts
 * NetCoreService with its own action and request code. reschedule reloads the settings and sets or
 * cancels each alarm. It cancels both when the feature is off, neither side is on, both times are
 * equal, or exact alarms are needed but not allowed. saveSettings and sendTimedAction both call
 * reschedule, the latter before forwarding an action, so the next alarm is armed whether or not
 * the action fires. canConnectNow and canDisconnectNow add checks on VPN consent and service
 * state.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galsatro.app.R;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public abstract class TimedConnectionAlarms {
    /**
     * Mutable holder; hours and minutes are not range-checked here, and copy returns an
     * independent instance.
     */
    public static final class TimedSettings {
        public boolean timedEnabled;
        public boolean connectEnabled;
        public int connectHour;
        public int connectMinute;
        public boolean disconnectEnabled;
        public int disconnectHour;
        public int disconnectMinute;

        public TimedSettings copy() {
            TimedSettings copy = new TimedSettings();
            copy.timedEnabled = timedEnabled;
            copy.connectEnabled = connectEnabled;
            copy.connectHour = connectHour;
            copy.connectMinute = connectMinute;
            copy.disconnectEnabled = disconnectEnabled;
            copy.disconnectHour = disconnectHour;
            copy.disconnectMinute = disconnectMinute;
            return copy;
        }

        /**
         * Ignores timedEnabled, so callers test both.
         */
        public boolean hasAnyEnabled() {
            return connectEnabled || disconnectEnabled;
        }
    }

    /**
     * Distinct request codes and actions keep the two PendingIntents separate, so cancelling one
     * leaves the other scheduled.
     */
    private static final int REQUEST_CONNECT = 21001;
    private static final int REQUEST_DISCONNECT = 21002;

    /**
     * Defaults are connect at 08:00 and disconnect at 22:00, all switched off. Reading can rewrite
     * stored values in their native type.
     */
    public static TimedSettings loadSettings(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        TimedSettings settings = new TimedSettings();
        settings.timedEnabled = getBooleanPref(preferences, "timedConnectionEnabled", false);
        settings.connectEnabled = getBooleanPref(preferences, "timedConnectEnabled", false);
        settings.connectHour = getIntPref(preferences, "timedConnectHour", 8);
        settings.connectMinute = getIntPref(preferences, "timedConnectMinute", 0);
        settings.disconnectEnabled = getBooleanPref(preferences, "timedDisconnectEnabled", false);
        settings.disconnectHour = getIntPref(preferences, "timedDisconnectHour", 22);
        settings.disconnectMinute = getIntPref(preferences, "timedDisconnectMinute", 0);
        return settings;
    }

    /**
     * 兼容以字符串或数字存储的值，解析成功后改写为布尔值。
     */
    public static boolean getBooleanPref(SharedPreferences preferences, String key, boolean defaultValue) {
        // Reads through getAll because getBoolean throws ClassCastException when the stored type
        // differs. An unparsable value returns the default and stays stored as is.
        Object value = preferences.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        Boolean parsed = toBoolean(value);
        if (parsed != null) {
            preferences.edit().putBoolean(key, parsed).apply();
            return parsed;
        }

        return defaultValue;
    }

    /**
     * 兼容以字符串或其他数字类型存储的值，解析成功后改写为整数。
     */
    public static int getIntPref(SharedPreferences preferences, String key, int defaultValue) {
        // A stored Long 5 or string " 5 " returns 5 and is rewritten as an int, while "abc"
        // returns the default and is left alone.
        Object value = preferences.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }

        Integer parsed = toInteger(value);
        if (parsed != null) {
            preferences.edit().putInt(key, parsed).apply();
            return parsed;
        }

        return defaultValue;
    }

    /**
     * Any number counts by its int value, so 2 is true and 0.5 is false. Strings accept only 1, 0,
     * true or false, ignoring case; anything else gives null.
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (!(value instanceof String)) {
            return null;
        }

        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return null;
        }
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        return null;
    }

    /**
     * Numbers are truncated and wrapped by intValue, so a Long 4294967297 gives 1. Strings must
     * parse as whole ints, so "08" gives 8 and "8.5" gives null.
     */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (!(value instanceof String)) {
            return null;
        }

        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Off when the master switch is off or neither side is enabled; otherwise picks the string for
     * both, connect only or disconnect only.
     */
    public static String getSummary(Context context, TimedSettings settings) {
        if (!settings.timedEnabled || !settings.hasAnyEnabled()) {
            return context.getString(R.string.setting_timed_connection_summary_off);
        }

        String connectTime = formatTime(settings.connectHour, settings.connectMinute);
        String disconnectTime = formatTime(settings.disconnectHour, settings.disconnectMinute);
        if (settings.connectEnabled && settings.disconnectEnabled) {
            return context.getString(R.string.setting_timed_connection_summary_both, connectTime, disconnectTime);
        }

        if (settings.connectEnabled) {
            return context.getString(R.string.setting_timed_connection_summary_connect_only, connectTime);
        }

        return context.getString(R.string.setting_timed_connection_summary_disconnect_only, disconnectTime);
    }

    /**
     * Exact alarms need the user's permission from Android 12, API 31.
     */
    public static boolean requiresExactAlarmPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Returns false when there is no alarm service, and true below API 31.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return false;
        }

        return canScheduleExact(alarmManager);
    }

    /**
     * Equal connect and disconnect times cancel both alarms. When exact alarms are needed but not
     * allowed, both are cancelled instead of falling back to inexact ones, so scheduleAlarm's
     * inexact branch is not reached from here.
     */
    public static void reschedule(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        TimedSettings settings = loadSettings(appContext);
        if (!settings.timedEnabled || !settings.hasAnyEnabled() || isSameSchedule(settings)) {
            cancelAllAlarms(appContext);
            return;
        }

        if (requiresExactAlarmPermission() && !canScheduleExact(alarmManager)) {
            cancelAllAlarms(appContext);
            return;
        }

        // Each side is handled on its own. A disabled side is cancelled so that an alarm left from
        // earlier settings does not fire.
        if (settings.connectEnabled) {
            scheduleAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_CONNECT", REQUEST_CONNECT,
                    settings.connectHour, settings.connectMinute);
        } else {
            cancelAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_CONNECT", REQUEST_CONNECT);
        }

        if (settings.disconnectEnabled) {
            scheduleAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_DISCONNECT", REQUEST_DISCONNECT,
                    settings.disconnectHour, settings.disconnectMinute);
        } else {
            cancelAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_DISCONNECT", REQUEST_DISCONNECT);
        }
    }

    public static void cancelAllAlarms(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        cancelAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_CONNECT", REQUEST_CONNECT);
        cancelAlarm(appContext, alarmManager, "com.galsatro.app.action.TIMED_DISCONNECT", REQUEST_DISCONNECT);
    }

    /**
     * One-shot alarm at the next occurrence of hour:minute; setting an alarm with an equal
     * PendingIntent replaces the earlier one. From API 23 the while-idle variants let it fire
     * during Doze.
     */
    public static void scheduleAlarm(Context context, AlarmManager alarmManager, String action, int requestCode, int hour, int minute) {
        long triggerAtMillis = nextTriggerMillis(hour, minute);
        PendingIntent pendingIntent = getServicePendingIntent(context, action, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canScheduleExact(alarmManager)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
            return;
        }

        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * Rebuilds an equal PendingIntent, with the same service, action and request code, to match
     * the scheduled one. It then cancels both the alarm and the PendingIntent.
     */
    public static void cancelAlarm(Context context, AlarmManager alarmManager, String action, int requestCode) {
        PendingIntent pendingIntent = getServicePendingIntent(context, action, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * FLAG_IMMUTABLE is added from API 23 and is required from API 31. From API 26 a
     * foreground-service PendingIntent is used, and the started service must then call
     * startForeground.
     */
    public static PendingIntent getServicePendingIntent(Context context, String action, int requestCode, int flags) {
        Intent intent = new Intent(context, NetCoreService.class);
        intent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Targets today at hour:minute:00.000, moved one day later unless strictly after now. At
     * 22:00:30 a 22:00 target moves to tomorrow; at 07:59 an 08:00 target stays today.
     */
    public static long nextTriggerMillis(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        if (!target.after(now)) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }

        return target.getTimeInMillis();
    }

    /**
     * Two digits each, with hour and minute units, so 8 and 5 format as 08小时05分钟.
     */
    public static String formatTime(int hour, int minute) {
        return String.format(Locale.getDefault(), "%02d小时%02d分钟", hour, minute);
    }

    /**
     * True only when both sides are enabled with identical times. reschedule, shouldFire,
     * canConnectNow and canDisconnectNow all treat this as off.
     */
    public static boolean isSameSchedule(TimedSettings settings) {
        return settings.connectEnabled
                && settings.disconnectEnabled
                && settings.connectHour == settings.disconnectHour
                && settings.connectMinute == settings.disconnectMinute;
    }

    /**
     * Rescheduling comes first, so the next occurrence is armed even when this action is not
     * forwarded. The action then goes to the service through its PendingIntent; a cancelled
     * PendingIntent is ignored.
     */
    public static void sendTimedAction(Context context, String action) {
        Context appContext = context.getApplicationContext();
        reschedule(appContext);
        if (!shouldFire(appContext, action)) {
            return;
        }

        try {
            PendingIntent pendingIntent = getServicePendingIntent(appContext, action, requestCodeFor(action),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * Rechecks the current settings, so an action switched off after its alarm was set is dropped.
     * Unknown actions return false.
     */
    public static boolean shouldFire(Context context, String action) {
        TimedSettings settings = loadSettings(context);
        if (!settings.timedEnabled || !settings.hasAnyEnabled() || isSameSchedule(settings)) {
            return false;
        }

        if ("com.galsatro.app.action.TIMED_CONNECT".equals(action)) {
            return settings.connectEnabled;
        }
        if ("com.galsatro.app.action.TIMED_DISCONNECT".equals(action)) {
            return settings.disconnectEnabled;
        }
        return false;
    }

    /**
     * VpnService.prepare returns an intent while user consent is still needed. Connecting
     * therefore also requires granted VPN permission and a service state of UNCONNECTED.
     */
    public static boolean canConnectNow(Context context) {
        TimedSettings settings = loadSettings(context);
        if (!settings.timedEnabled || !settings.connectEnabled || isSameSchedule(settings)) {
            return false;
        }

        if (VpnService.prepare(context) != null) {
            return false;
        }

        ServiceState.State state = NetCoreService.getCurrentState();
        if (state != ServiceState.State.UNCONNECTED) {
            Objects.toString(state);
            return false;
        }

        return true;
    }

    /**
     * Disconnecting requires the service to be CONNECTED; no VPN consent check is made here.
     */
    public static boolean canDisconnectNow(Context context) {
        TimedSettings settings = loadSettings(context);
        if (!settings.timedEnabled || !settings.disconnectEnabled || isSameSchedule(settings)) {
            return false;
        }

        ServiceState.State state = NetCoreService.getCurrentState();
        if (state != ServiceState.State.CONNECTED) {
            Objects.toString(state);
            return false;
        }

        return true;
    }

    /**
     * Unknown actions map to 0.
     */
    public static int requestCodeFor(String action) {
        if ("com.galsatro.app.action.TIMED_CONNECT".equals(action)) {
            return REQUEST_CONNECT;
        }
        if ("com.galsatro.app.action.TIMED_DISCONNECT".equals(action)) {
            return REQUEST_DISCONNECT;
        }
        return 0;
    }

    /**
     * apply updates the in-memory preferences at once, so the reschedule that follows already sees
     * the new values.
     */
    public static void saveSettings(Context context, TimedSettings settings) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit()
                .putBoolean("timedConnectionEnabled", settings.timedEnabled)
                .putBoolean("timedConnectEnabled", settings.connectEnabled)
                .putInt("timedConnectHour", settings.connectHour)
                .putInt("timedConnectMinute", settings.connectMinute)
                .putBoolean("timedDisconnectEnabled", settings.disconnectEnabled)
                .putInt("timedDisconnectHour", settings.disconnectHour)
                .putInt("timedDisconnectMinute", settings.disconnectMinute)
                .apply();
        reschedule(appContext);
    }

    /**
     * Below API 31 this is true without calling canScheduleExactAlarms, which exists only from
     * that level.
     */
    public static boolean canScheduleExact(AlarmManager alarmManager) {
        return !requiresExactAlarmPermission() || alarmManager.canScheduleExactAlarms();
    }
}
