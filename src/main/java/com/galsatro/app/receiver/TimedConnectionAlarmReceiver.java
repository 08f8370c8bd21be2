/*
 * Forwards the action string of each received broadcast, with the receiving context, to
 * TimedConnectionAlarms.sendTimedAction; a null intent is ignored.
 */
package com.galsatro.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.TimedConnectionAlarms;

public class TimedConnectionAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        TimedConnectionAlarms.sendTimedAction(context, intent.getAction());
    }
}
