package com.galsatro.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Brings the hotspot-connect side in line with what is really running, the counterpart of
 * MobileHotspotForegroundService's sync: a connection state left active by a killed session is
 * recorded as interrupted and the pages are told.
 */
public class HotspotConnectForegroundService extends Service {
    public static final String ACTION_SYNC_STATE = "com.galsatro.app.action.HOTSPOT_CONNECT_SYNC_STATE";

    public static void startSyncService(Context context) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, HotspotConnectForegroundService.class);
        intent.setAction(ACTION_SYNC_STATE);
        // A plain start can be refused while the app is in the background; the next start syncs.
        try {
            app.startService(intent);
        } catch (IllegalStateException | SecurityException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HotspotConnectVpnService.syncState(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
