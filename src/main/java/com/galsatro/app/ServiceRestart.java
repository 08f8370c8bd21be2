/*
 * Broadcast receiver that, for two restart actions, starts NetCoreService as a foreground service
 * after a delay, but only if RuntimeProtection.checkBeforeOperation allows it when the delayed
 * task runs. "com.galsatro.ACTION_RESTART" waits 500 ms, and every other action runs with no
 * delay. Only the two named actions start anything.
 */
package com.galsatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.NetCoreService;

public class ServiceRestart extends BroadcastReceiver implements Handler.Callback {

    public static final int NO_DELAY = 0;

    //延时重启
    public Handler handler = new Handler(this);
    public ServiceRestart() {

    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The action is read before posting, and the protection check runs when the task executes,
        // not when the broadcast arrives. The application context is used because the task may run
        // after onReceive has returned.
        handler.postDelayed(() -> {
            if (!RuntimeProtection.checkBeforeOperation()) return;
            if ("com.galsatro.ACTION_RESTART".equals(action)) {
                Context application = context.getApplicationContext();
                Intent intentForeground = new Intent(application, NetCoreService.class);
                ContextCompat.startForegroundService(application, intentForeground);
            } else if ("com.galsatro.ACTION_KEEPALIVE_RESTART".equals(action)) {
                Context application = context.getApplicationContext();
                Intent intentForeground = new Intent(application, NetCoreService.class);
                ContextCompat.startForegroundService(application, intentForeground);
            }
        }, "com.galsatro.ACTION_RESTART".equals(action) ?
                500 : NO_DELAY);
    }
}
