package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Arms a one-shot wakeup alarm the way the timed connection alarms do: exact and allowed while
 * idle when exact alarms may be scheduled (always before Android 12), inexact but still allowed
 * while idle otherwise, and a plain exact alarm before M.
 */
public abstract class AlarmScheduler {
    public static void schedule(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
            }
            return;
        }
        alarmManager.setExact(type, triggerAtMillis, operation);
    }
}
