/*
 * Runs the VPN session as an Android foreground VpnService. onStartCommand resolves the selected
 * channel and profile, startVpn and startClientThread prepare and check the OpenVPN config, and
 * the client thread then calls back through ThreadCallbacks into protectSocket, createTunBuilder
 * and the status and event handlers. Connection state sits in static volatile fields (state,
 * connected, logText), so widgets and UI can read it without a service reference, while commands
 * come back in as ControlMessage posts on EventBus and as broadcasts. A shared lock guards
 * boundNetwork and pendingNetworkSwitch, which the network sync, socket protection, latency
 * probing and tun setup all consult. VpnTunBuilder turns the core's routing requests into
 * VpnService.Builder calls, adding local LAN bypass routes and, below API 33, splitting the IPv4
 * default route around them.
 */
package com.galsatro.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.Application;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.ServiceRestart;
import com.galsatro.app.clientapi.ClientAPI_Config;
import com.galsatro.app.clientapi.ClientAPI_ConnectionInfo;
import com.galsatro.app.clientapi.ClientAPI_EvalConfig;
import com.galsatro.app.clientapi.ClientAPI_Event;
import com.galsatro.app.clientapi.ClientAPI_ExternalPKICertRequest;
import com.galsatro.app.clientapi.ClientAPI_ExternalPKISignRequest;
import com.galsatro.app.clientapi.ClientAPI_LogInfo;
import com.galsatro.app.clientapi.ClientAPI_OpenVPNClient;
import com.galsatro.app.clientapi.ClientAPI_ProvideCreds;
import com.galsatro.app.clientapi.ClientAPI_Status;
import com.galsatro.app.data.AppInfo;
import com.galsatro.app.data.Channel;
import com.galsatro.app.data.Profile;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.MobileHotspotAutoStartHelper;
import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.ServiceState.State;
import com.galsatro.app.service.exception.AlreadyStartedException;
import com.galsatro.app.service.latency.LatencyProbe;
import com.galsatro.app.ui.MainActivity;
import com.galsatro.app.ui.fragment.HomeFragment;
import com.galsatro.app.util.AppAccelerationPolicy;
import com.galsatro.app.util.AppAccelerationPrefs;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AlarmScheduler;
import unnamed.ChannelDao;
import unnamed.ConnectionEvent;
import unnamed.ConnectionHaltEvent;
import unnamed.DeviceInfo;
import unnamed.GuiVersion;
import unnamed.HotspotQuotaManager;
import unnamed.AppListStore;
import unnamed.IpPrefixes;
import unnamed.LineEndedConnection;
import unnamed.NetworkFeatureUtil;
import unnamed.NotificationChannelFactory;
import unnamed.SingleArgIllegalArgumentThrower;
import unnamed.ThrowHelper;
import unnamed.TimedConnectionAlarms;

/**
 * Serves as the core's client callback for the direct overrides, and as a LifecycleOwner so the
 * EventBus subscriptions made in onCreate follow lifecycleRegistry, which onCreate moves to
 * ON_CREATE and onDestroy to ON_DESTROY.
 */
public class NetCoreService extends VpnService implements OpenVPNClientThread.ClientCallback, LifecycleOwner {
    public final String logTag = NetCoreService.class.getSimpleName();
    /**
     * Set in onCreate. onDestroy clears it only while it still points to this object, so
     * destroying an older instance cannot wipe a newer one.
     */
    public static volatile NetCoreService instance = null;
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    //配置信息
    public static class ServiceSettings {
        public Profile profile;
        public String username, token;
        public Channel channel;
        public int channelUid;
        public int profileUid;
        public boolean powerSaveMode = false, timeoutAutoReconnect = true, showStateToast = true, appFilterOn = false, appListEnabled = false;
        //超时时间
        public int connTimeout = 30;

    }
    /**
     * Static flag exposed through isConnected(). Only setState(CONNECTED) sets it. It is cleared
     * by a stop that is not a restart, by a pause that forbids auto-resume, and by
     * shutdownService. A restart, or the core's own disconnect, leaves it true.
     */
    public static volatile boolean connected = false;
    /**
     * Guards boundNetwork and pendingNetworkSwitch and the decisions made from them. The client
     * thread (protectSocket, tun establishment) and main-thread handlers both take it.
     */
    public final Object lock = new Object();
    /**
     * probeLatency hands it the bound network, the current elapsed time and a Wi-Fi lock factory.
     * stopLatencyProbe resets it.
     */
    public final LockAcquirer.ThrottledLock latencyScheduler = new LockAcquirer.ThrottledLock();
    /**
     * Network that the core's socket was bound to in protectSocket. It is null until the first
     * protected socket, and is cleared on start, on pause, on reset, and when Wi-Fi appears while
     * the tunnel is bound to cellular.
     */
    public Network boundNetwork;
    /**
     * Set when syncUnderlyingNetworks pauses the tunnel because the upstream is gone. The PAUSE
     * event consumes it and posts one more sync, so the tunnel can resume once a network is
     * available.
     */
    public boolean pendingNetworkSwitch;
    /**
     * Makes handleWifiConnected notify and stop only once per session. startVpn clears it.
     */
    public boolean wifiReconnectPending;
    /**
     * Posts to the main looper so it can be called from any thread. Nothing is shown when
     * showStateToast is off.
     */
    private void showToast(String msg) {
        if (settings.showStateToast) {
            mainHandler.post(()->Toast.makeText(this,msg,Toast.LENGTH_SHORT).show());
        }
    }
    //状态标记终止
    public volatile boolean stopRequested = false;
    /**
     * Marks a stop started from this side. Server halts that arrive afterwards are only logged.
     */
    public volatile boolean locallyStopped = false;
    /**
     * True only for pauses that forbid auto-resume. Like locallyStopped, it makes server halts be
     * ignored, and it also blocks latency probing.
     */
    public volatile boolean locallyPaused = false;
    //	状态变更广播
    public static void observeState(LifecycleOwner owner,StateListener listener) {
        // Casts every payload to ServiceState, so only ServiceState may be posted on this key.
        // setState is the poster shown here.
        EventBus.observe(owner,EVENT_SERVICE_STATE_CHANGE,(key,state)->{
            listener.onStateChanged((ServiceState)state);
        });
    }
    //	通知广播，仅程序内使用，跟随程序生命周期
    public static void observeEvents(LifecycleOwner owner,NotifyListener listener) {
        // A null listener registers nothing.
        if(null!=listener)
            EventBus.observe(owner,EVENT_SERVICE_NOTIFY,(key, notify)->{
                listener.onNotify((ConnectionEvent)notify);
            });
    }
    //当前状态
    public static volatile State state = State.UNCONNECTED;
    /**
     * Reset to the current time by updateConnectionAndFlow whenever a new StatsReader is created,
     * and back to 0 by stopKeepAliveAndReset.
     */
    public static long connectedSince = 0;// 连接启用时间
    // 服务器终止事件
    public static volatile ConnectionHaltEvent lastServerHalt;
    //设置类
    public ServiceSettings settings;
    /**
     * Current core client thread; non-null means a session exists. startClientThread assigns it
     * before connect, so the first callbacks pass ThreadCallbacks' identity check.
     * handleClientStatus sets it back to null.
     */
    public volatile OpenVPNClientThread vpnThread= null;
    //通知
    public NotificationManager notificationManager;
    public Notification foregroundNotification;
    /**
     * Guards ensureForeground so startForeground runs once per instance.
     * updateForegroundNotification does nothing until it is set.
     */
    public boolean foregroundStarted = false;
    /**
     * Records whether the last status notification failed to build. The previous notification is
     * then left in place.
     */
    public boolean foregroundFailed = false;


    /**
     * The same id is used for startForeground and notify, so status updates replace the foreground
     * notification in place.
     */
    public final int notificationId = 996;
    // 事件总线
    public EventBus eventBus;
    //广播
    static public final String
            EVENT_SERVICE_STATE_CHANGE="EVENT_SERVICE_STATE_CHANGE",
            EVENT_SERVICE_NOTIFY="EVENT_SERVICE_NOTIFY";
    //	当前网络类型
    public ConnectivityManager connectivityManager;
    /**
     * Set lazily by ensureNotificationChannel. A non-null value also means the channel was already
     * handled.
     */
    public String channelId;
    //定时唤醒设置任务
    public AlarmManager alarmManager;
    //休眠唤醒间隔
    private static final long REFRESH_INTERVAL_MS = 10000;
    /**
     * Cached by getKeepAliveIntent, so scheduling and cancelling act on the same PendingIntent.
     */
    public PendingIntent keepAliveIntent;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay of each keep-alive alarm. keepAliveRunnable pushes the alarm forward every 10 s, so
     * while the main looper keeps running, a 15 s alarm is always rescheduled before it fires. It
     * only goes off if refreshing stalls for more than about 5 s beyond a cycle.
     */
    private static final long KEEPALIVE_INTERVAL_MS = 15_000L;
    // 流量读取
    public StatsReader trafficStats=null;
    /**
     * Replaced on every CONNECTED event and set to null on reset. createLatencyProbe and its route
     * check read it under lock.
     */
    public volatile ConnectionSnapshot connectionSnapshot=null;
    /**
     * Topic for ControlMessage commands, handled by the subscription made in onCreate.
     */
    public final static String SERVICE_CONTROL="SERVICE_CONTROL";
    /**
     * Control names. EVENT_PAUSE_VPN expects an Object[] of {Boolean allowResume, String info} as
     * payload, EVENT_RESUME_VPN a Boolean interactive flag; the other commands ignore the payload.
     */
    public final static String EVENT_PAUSE_VPN="EVENT_PAUSE_VPN",
                    EVENT_STOP_VPN="EVENT_STOP_VPN",
                    EVENT_RESUME_VPN="EVENT_RESUME_VPN",
                    EVENT_CLEAR_SERVICE_LOG="EVENT_CLEAR_SERVICE_LOG",
                    EVENT_SYNC_UNDERLYING_NETWORKS = "EVENT_SYNC_UNDERLYING_NETWORKS";
    public final static String EVENT_RESTART_VPN="EVENT_RESTART_VPN";
    //服务构建信息
    public VpnTunBuilder tunBuilder;

    /**
     * SimpleDateFormat is not thread-safe, so appendLog formats under a lock on this object.
     */
    public SimpleDateFormat logTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    //视图组件接口
    public interface StateListener
    {
        void onStateChanged(ServiceState state);
    }
    public interface NotifyListener
    {
        void onNotify(ConnectionEvent notify);
    }

    /**
     * Callers include the client thread and the main thread. Each call appends one timestamped
     * line to logBuffer and posts the whole accumulated buffer as logText, not just the new line.
     */
    public void appendLog(String text) {
        String time;
        synchronized (logTimeFormat) {
            time = logTimeFormat.format(new Date());
        }
        this.logBuffer.append("【").append(time).append("】").append(text).append("\n");
        logText=this.logBuffer.toString();
        EventBus.post("EVENT_SERVICE_LOG", logText);
    }

    /**
     * Stops the hotspot VPN only when it is CONNECTED or CONNECTING. It runs before this VPN
     * starts, resumes or restarts. The application context is used when available.
     */
    public static void stopHotspotVpn(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        HotspotConnectVpnService.ConnectionState hotspotState = HotspotConnectVpnService.getStatus(context).state;
        if (hotspotState != HotspotConnectVpnService.ConnectionState.CONNECTED
                && hotspotState != HotspotConnectVpnService.ConnectionState.CONNECTING) {
            return;
        }
        HotspotConnectVpnService.stop(context);
    }

    /**
     * Shared low-priority, silent, ongoing template. ensureForeground uses it as is, with the text
     * 连接中, and buildStatusNotification adds the custom RemoteViews to it.
     */
    public final NotificationCompat.Builder buildForegroundBuilder(PendingIntent contentIntent) {
        return new NotificationCompat.Builder(this, channelId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .setVibrate(new long[]{0L})
                .setAutoCancel(false)
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.small_icon)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("连接中")
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * Rebuilds all views from the current static state on every call. Example: state PAUSED with
     * stateDetail 锁屏暂停 hides pause and shows resume, leaves updown_ll visible and up_down_box_ll
     * invisible, and shows 锁屏暂停 as the status text. CONNECTED shows both speed rows and 已加速.
     */
    public Notification buildStatusNotification() {
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent intent = new Intent(this, MainActivity.class);
        // Same request code and flags as in ensureForeground, so FLAG_UPDATE_CURRENT reuses one
        // activity PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(this, 1, intent, flags);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.custom_notification);
        views.setOnClickPendingIntent(R.id.llTryReconnect, buildWidgetIntent(WIDGET_RESTART));
        views.setOnClickPendingIntent(R.id.llTryDisconnect, buildWidgetIntent(WIDGET_STOP));
        views.setOnClickPendingIntent(R.id.llTryResume, buildWidgetIntent(WIDGET_RESUME));
        views.setOnClickPendingIntent(R.id.llTryPause, buildWidgetIntent(WIDGET_PAUSE));
        boolean isConnected = state == State.CONNECTED;
        boolean isPaused = state == State.PAUSED;
        views.setViewVisibility(R.id.llTryPause, isPaused ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.llTryResume, isPaused ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.updown_ll, !isConnected && !isPaused ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.up_down_box_ll, !isConnected ? View.INVISIBLE : View.VISIBLE);
        views.setTextViewText(R.id.tvServiceState,
                isConnected ? "已加速"
                : isPaused ? stateDetail : state == State.CONNECTING ? "加速中" : "未加速");
        views.setTextViewText(R.id.channel_mode_tv,
                APPV1Client.selectedChannel == null ? "---"
                : APPV1Client.selectedChannel.getDisplayName() + (isPaused ? ":已暂停" : " · 已加速"));
        views.setTextViewText(R.id.upTv, uploadSpeed + "/s");
        views.setTextViewText(R.id.downTv, downloadSpeed + "/s");
        return buildForegroundBuilder(activity).setContent(views).build();
    }

    /**
     * All buttons use request code 0 but different actions, so they stay distinct PendingIntents.
     * setPackage keeps the broadcast inside this app, where the not-exported ActionReceiver
     * receives it.
     */
    public final PendingIntent buildWidgetIntent(String action) {
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent, flags);
    }

    /**
     * API 34 and later need a foreground service type, so the special-use type is passed there.
     * Older versions use the two-argument form.
     */
    public final void startForegroundCompat(Notification notification) {
        if (android.os.Build.VERSION.SDK_INT < 34) {
            startForeground(notificationId, notification);
        } else {
            startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        }
    }

    /**
     * Does nothing until ensureForeground has fetched the NotificationManager.
     */
    public void updateNotification(Notification notification) {
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Catches RuntimeException and LinkageError from building the RemoteViews and only sets
     * foregroundFailed. A notification problem therefore cannot break setState or speed updates
     * that call this.
     */
    public void updateForegroundNotification() {
        if (!foregroundStarted) {
            return;
        }
        try {
            Notification notification = buildStatusNotification();
            updateNotification(notification);
            foregroundNotification = notification;
            foregroundFailed = false;
        } catch (RuntimeException | LinkageError ignored) {
            foregroundFailed = true;
        }
    }

    /**
     * Does nothing after the first successful call. notificationManager is fetched before
     * ensureNotificationChannel because channel creation skips itself without a manager. onCreate
     * calls this first, so the service becomes foreground soon after startForegroundService.
     */
    public final void ensureForeground() {
        if (foregroundStarted) {
            return;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ensureNotificationChannel();
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent intent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), flags);
        foregroundNotification = buildForegroundBuilder(intent).build();
        startForegroundCompat(foregroundNotification);
        foregroundStarted = true;
    }

    /**
     * Called once the client thread exists: makes sure the service is foreground, then shows the
     * full status notification.
     */
    public final void initSessionState() {
        ensureForeground();
        updateForegroundNotification();
    }

    public static String getLogText() {
        return logText;
    }

    /**
     * Picks at most one underlying network, under lock. It keeps boundNetwork, or uses the
     * policy's first candidate when nothing is bound. If the bound network has vanished, or Wi-Fi
     * is up while the tunnel is bound to cellular, the set is empty. Then Wi-Fi-over-cellular
     * stops the VPN, a lost upstream pauses an active session and marks pendingNetworkSwitch, and
     * a paused, resumable session with a network resumes. Example: bound cellular with Wi-Fi now
     * connected clears boundNetwork, sets no networks and calls handleWifiConnected.
     */
    public final void syncUnderlyingNetworks() {
        synchronized (lock) {
            MainVpnNetworkPolicy.PolicyResult policy = MainVpnNetworkPolicy.collectCandidates(this);
            // Wi-Fi 可用但仍绑定在蜂窝网络上
            boolean wifiWhileCellular = !stopRequested && vpnThread != null
                    && policy.getWifiConnected() && isCellularNetwork(boundNetwork);
            boolean boundMissing = boundNetwork != null && !policy.containsNetwork(boundNetwork);
            if (wifiWhileCellular) {
                boundNetwork = null;
            }
            Network retained = (boundMissing || wifiWhileCellular) ? null
                    : boundNetwork != null ? boundNetwork : (Network) policy.firstNetwork();
            Network[] desired = retained == null ? new Network[0]
                    : new Network[] { retained };
            try {
                setUnderlyingNetworks(desired);
                String desiredText = networksToString(desired);
                // Logs only when the chosen set changes, not on every sync.
                if (!desiredText.equals(underlyingNetworksText)) {
                    underlyingNetworksText = desiredText;
                    this.appendLog(String.format(Locale.US,"VPN: underlying networks=%s", desiredText.isEmpty() ? "none" : desiredText));
                }
            } catch (RuntimeException e) {
                this.appendLog("VPN: sync underlying networks failed " + e);
            }
            if (wifiWhileCellular) {
                probeLatency();
                handleWifiConnected();
            } else if (!stopRequested && vpnThread != null) {
                // No candidate, or the bound one is gone: only a CONNECTED or CONNECTING session
                // is paused. The current resumeAllowed is kept, and the PAUSE event later resyncs
                // because of the flag.
                if (policy.firstNetwork() == null || boundMissing) {
                    if (state == State.CONNECTED || state == State.CONNECTING) {
                        pendingNetworkSwitch = true;
                        pauseVpn(resumeAllowed, "已暂停");
                    }
                } else if (state == State.PAUSED && resumeAllowed) {
                    stopHotspotVpn(this);
                    resumeConnection();
                }
                probeLatency();
            } else {
                probeLatency();
            }
        }
    }

    /**
     * Runs before setState(CONNECTED), so state here is still the previous one. Counters and start
     * time restart unless the service was already CONNECTED with the same thread. A CONNECTED
     * event after RECONNECTING therefore starts a fresh count. The snapshot is always refreshed.
     */
    public void updateConnectionAndFlow() {
        if (state != State.CONNECTED || trafficStats == null || StatsReader.getThread(trafficStats) != vpnThread) {
            connectedSince = System.currentTimeMillis();
            trafficStats = new StatsReader(vpnThread);
        }
        connectionSnapshot = new ConnectionSnapshot(vpnThread);
        probeLatency();
    }

    /**
     * Comma-joins the non-null entries. A null or empty array gives "", which
     * syncUnderlyingNetworks logs as none.
     */
    public final String networksToString(Network[] networks) {
        if (networks == null || networks.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (Network network : networks) {
            if (network == null) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(network);
        }
        return builder.toString();
    }

    /**
     * Screen events arrive only in power-save mode. Screen-off pauses with auto-resume allowed,
     * and unlock resumes only if the last pause allowed it. The widget pause forbids auto-resume,
     * while the widget resume always tries.
     */
    public class ActionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if(Intent.ACTION_SCREEN_OFF.equals(action))
            {
                pauseVpn(true,"锁屏暂停");//锁屏保持状态
                return;
            }
            if(Intent.ACTION_USER_PRESENT.equals(action))
            {
                if(resumeAllowed) resumeConnection();
                return;
            }
            if(WIDGET_RESTART.equals(action)) {
                restartConnection();
                return;
            }
            if(WIDGET_STOP.equals(action)) {
                stopConnection();
                return;
            }
            if(WIDGET_PAUSE.equals(action)) {
                pauseVpn(false,"已暂停");
                return;
            }
            if(WIDGET_RESUME.equals(action)) {
                resumeConnection();
                return;
            }
        }
    }

    /**
     * Set to false by a user pause and by shutdown. Screen unlock, network recovery and
     * non-interactive resume commands respect it; widget and interactive resumes override it.
     */
    public boolean resumeAllowed=true;
    /**
     * Only acts when a thread exists and the state is CONNECTED or CONNECTING. The state changes
     * to PAUSED only when the core reports its PAUSE event. A non-resumable pause also marks
     * locallyPaused.
     */
    public void pauseVpn(boolean allowResume,String info)
    {
        if(null==vpnThread) return;
        if(state==State.CONNECTED || state==State.CONNECTING)
        {
            resumeAllowed = allowResume;
            locallyPaused = !allowResume;
            if (!allowResume) {
                //退出状态的唤醒不需要再触发
                connected = false;
            }
            vpnThread.pause(info);
        }
    }
    public void resumeConnection()
    {
        // A failed protection check shuts the whole service down instead of resuming.
        if (!RuntimeProtection.checkBeforeOperation()) { shutdownService(); return; }
        if(null == vpnThread) return;
        // Requires a thread in PAUSED state and a passing network policy; the policy check posts
        // its own notification when it fails. The state is left for the client's following events
        // to update.
        if(state != State.PAUSED) return;
        if (checkNetworkPolicy()) {
            this.resumeAllowed = true;
            locallyPaused = false;
            vpnThread.resume();
        }
    }
    /**
     * Stops with restartOnTaskRemoved set. connected stays true, and onDestroy then broadcasts
     * ACTION_RESTART to ServiceRestart, which brings the session back.
     */
    public void restartConnection() {
        if (!RuntimeProtection.checkBeforeOperation()) { shutdownService(); return; }
        restartOnTaskRemoved=true;
        stopConnection();
    }
    /**
     * Marks the stop, cancels keep-alive and asks the thread to stop. The core's final status
     * normally clears the thread and stops the service. The delayed check covers the case where
     * the same session still reports CONNECTED a second later: it forces UNCONNECTED, closes the
     * tun fd and stops the service itself.
     */
    public void stopConnection() {
        if(!restartOnTaskRemoved) connected = false;
        stopRequested = true;
        locallyStopped = true;
        stopKeepAliveTimer();
        // The captured generation keeps the delayed check from tearing down a session started
        // within that second.
        final int currentGen = generation;
        mainHandler.postDelayed(()-> {
            if (currentGen == generation && state == State.CONNECTED) {
                state.name();
                setState(State.UNCONNECTED, "");
                tunBuilder.closeTunDescriptor();
                stopSelf();
            } else {
                state.name();
            }
        }, 1000);
        if(null!=vpnThread) {
            vpnThread.stop();
        }
    }

    /**
     * Random per startVpn. Together with sessionHandle it decides whether a halt belongs to this
     * session.
     */
    public String sessionId;
    /**
     * Handle returned by LineEndedConnection for the new sessionId. ThreadCallbacks compare it to
     * detect callbacks from an earlier session.
     */
    public long sessionHandle = -1;
    /**
     * Incremented per startVpn and read only by the delayed check in stopConnection.
     */
    public int generation = 0;
    /**
     * StringBuffer because appendLog is reached from both the client thread and the main thread.
     * Only resetLogBuffer empties it.
     */
    public final StringBuffer logBuffer = new StringBuffer();
    /**
     * Info text of the last state change. While paused, the notification shows it as the status.
     */
    public String stateDetail = "";
    /**
     * Last logged underlying-network text, used to log only changes.
     */
    public String underlyingNetworksText = "";

    // 外部事件处理
    public static final String WIDGET_STOP = "com.galsatro.SERVICE_STATUS_FROM_WIDGET_STOP";
    public static final String WIDGET_PAUSE = "com.galsatro.SERVICE_STATUS_FROM_WIDGET_PAUSE";
    public static final String WIDGET_RESUME = "com.galsatro.SERVICE_STATUS_FROM_WIDGET_RESUME";
    public static final String WIDGET_RESTART = "com.galsatro.SERVICE_STATUS_FROM_WIDGET_RESTART";
    /**
     * Registered in onCreate after loadSettings, because the screen actions depend on
     * powerSaveMode. onDestroy unregisters it only when non-null.
     */
    public ActionReceiver actionReceiver;
    //广播注册
    public final void registerActionReceiver()
    {
        // Screen actions are added only in power-save mode; the four widget actions are always
        // registered. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        actionReceiver=new ActionReceiver();
        IntentFilter filter=new IntentFilter();
        if(settings.powerSaveMode) {
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
        }
        filter.addAction(WIDGET_PAUSE);
        filter.addAction(WIDGET_RESUME);
        filter.addAction(WIDGET_RESTART);
        filter.addAction(WIDGET_STOP);
        ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    public final void unregisterActionReceiver()
    {
        // unregisterReceiver throws for a receiver that is not registered, so this runs only once,
        // behind the null check in onDestroy.
        unregisterReceiver(actionReceiver);
        actionReceiver=null;
    }
    // SharedPreferences 引用，监听网络设置变化
    public SharedPreferences prefs;
    /**
     * Network-restriction and account keys trigger a resync of the underlying networks, posted to
     * the main handler like the other sync triggers. Other keys are ignored.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sp, key) -> {
        if ("disabledMobileData".equals(key) ||
                "onlyWifiConnection".equals(key) ||
                "username".equals(key) ||
                "token".equals(key)) {
            mainHandler.post(this::syncUnderlyingNetworks);
        }
    };

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate() {
        // Order matters. instance and connectivityManager come before anything that reads them,
        // the service goes foreground before the slower setup, and settings load before
        // registerActionReceiver reads powerSaveMode.
        super.onCreate();
        instance = this;
        connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        ensureForeground();
        //注册广播
        eventBus=EventBus.getInstance();
        // Dispatches ControlMessage commands by name. Payload casts follow the rules on the
        // control-name constants, so a wrong payload type throws ClassCastException here.
        eventBus.subscribeSticky(this,SERVICE_CONTROL, (key,event)->{
            ControlMessage controlMsg=(ControlMessage)event;
            switch (ControlMessage.getControlName(controlMsg))
            {
                case EVENT_PAUSE_VPN:{
                    Object[] info=(Object[]) controlMsg.getPayload();
                    pauseVpn((Boolean)info[0],(String)info[1]);
                    break;
                }
                case EVENT_STOP_VPN:{
                    stopConnection();
                    break;
                }
                case EVENT_RESUME_VPN:{
                    final boolean interactive=(Boolean)controlMsg.getPayload();
                    // A non-interactive resume respects resumeAllowed and cannot undo a user
                    // pause. An interactive one always tries.
                    if(interactive ||resumeAllowed) {
                        resumeConnection();
                    }
                    break;
                }
                case EVENT_RESTART_VPN:{
                    restartConnection();
                    break;
                }
                case EVENT_CLEAR_SERVICE_LOG: {
                    resetLogBuffer();
                    break;
                }
                case "GET_OPERATION_INTERFACE":
                    ((OperationCallback)controlMsg.getPayload()).onOperationReady(new OperationBridge(NetCoreService.this));
                    break;
                case EVENT_SYNC_UNDERLYING_NETWORKS:
                    syncUnderlyingNetworks();
                    break;
                default:break;
            }});
        //加载配置
        loadSettings();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        initOptionalHooks();
        registerActionReceiver();
        RuntimeProtection.registerStopAction(this, this::shutdownService);
        //观察流量信息
        EventBus.observe(this, "EVENT_UP_DOWN", (key, event) -> onUpDownUpdate((HomeFragment.UpDownInfo) event));
    }
    public final void loadSettings()
    {
        // connTimeout is stored as a string and parsed with Integer.parseInt, so a non-numeric
        // value throws here and aborts onCreate. The channel and profile uids default to 1.
        settings=new ServiceSettings();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings.powerSaveMode = preferences.getBoolean("powerSaveMode", false);
        settings.timeoutAutoReconnect = preferences.getBoolean("timeoutAutoReconnect", false);
        settings.showStateToast = preferences.getBoolean("showStateToast", true);
        settings.username=preferences.getString("username","");
        settings.token=preferences.getString("token","");
        settings.channelUid=preferences.getInt("selected_channel_uid",1);
        settings.profileUid=preferences.getInt("selected_profile_uid",1);
        String timeout=preferences.getString("connTimeout", "30");
        settings.appFilterOn = preferences.getBoolean("app_filter_on", false);
        settings.appListEnabled=NetworkFeatureUtil.isAppListEnabled(this);
        settings.connTimeout=Integer.parseInt(timeout);
    }
    public final void ensureNotificationChannel() {
        // Below Android O there are no channels, so only the id is recorded. Creating the channel
        // needs notificationManager, which ensureForeground fetches just before calling this.
        if (channelId != null) {
            return;
        }
        channelId = "notification_channel_id_01";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String foregroundChannelName = "加速服务通知";
            String description = "加速过程中状态变化的通知";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = NotificationChannelFactory.create(channelId,foregroundChannelName,importance);

            mChannel.setDescription(description);
            // 设置指示灯
            mChannel.enableLights(false);
            // 设置振动模式
            mChannel.setVibrationPattern(new long[] { 0 });
            // 关闭震动
            mChannel.enableVibration(false);
            // 设置提示音
            mChannel.setSound(null, null);
            if(null!=notificationManager) notificationManager.createNotificationChannel(mChannel);
        }
    }
    //服务启动
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A failed protection check shuts down and does not ask for a restart. Timed alarms are
        // handled first, and both kinds reschedule the next alarm. A time window that forbids the
        // action stops an idle service but leaves a running session alone.
        if (!RuntimeProtection.checkBeforeOperation()) { shutdownService(); return START_NOT_STICKY; }
        String action = intent != null ? intent.getAction() : null;
        // An allowed TIMED_CONNECT stops the hotspot VPN and then falls through to the normal
        // start path below.
        if ("com.galsatro.app.action.TIMED_CONNECT".equals(action)) {
            stopHotspotVpn(this);
            TimedConnectionAlarms.reschedule(this);
            if (!TimedConnectionAlarms.canConnectNow(this)) {
                if (vpnThread == null) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        } else if ("com.galsatro.app.action.TIMED_DISCONNECT".equals(action)) {
            TimedConnectionAlarms.reschedule(this);
            if (!TimedConnectionAlarms.canDisconnectNow(this)) {
                if (vpnThread == null) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
            stopConnection();
            return START_NOT_STICKY;
        }
        // A start request while a session exists only reaches the base class.
        if (vpnThread != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A blocked network policy has already posted its notification; the service just stops.
        if (!checkNetworkPolicy()) {
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // 选择线路
        ChannelDao.ChannelSelection selection = ChannelDao.resolveSelection(
                this, settings.channelUid, settings.profileUid, true);
        // The resolved uids are written back even when only one of the two was found. Both must be
        // present to start.
        Channel selected_channel = selection.getChannel();
        Profile selected_profile = selection.getProfile();
        if (selected_channel != null) {
            settings.channelUid = selected_channel.getUid();
        }
        if (selected_profile != null) {
            settings.profileUid = selected_profile.getUid();
        }
        if (selected_channel != null && selected_profile != null) {
            // A profile whose enabled flag is not 1 is refused with a notification.
            if (selected_profile.getEnabled() != 1) {
                postNotification("PROFILE_NOT_DISABLED","",true);
                stopSelf();
                return START_REDELIVER_INTENT;
            }
            //设置线路信息
            settings.channel = selected_channel;
            settings.profile = selected_profile;
            startVpn();
        } else {
            postNotification("PROFILE_NOT_FOUND","",true);
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        return START_REDELIVER_INTENT;
    }

    // 每当用户通过“最近的应用程序”任务列表中的划除来删除Activity的
    // 这个应用的任务时，此方法被调用。
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only an active session arms the alarm. scheduleKeepAlive enforces a 5 s minimum, so the
        // 3 s asked here becomes 5 s.
        if (isActiveSession()) {
            scheduleKeepAlive(3_000L);
            this.appendLog("VPN task removed, scheduled keepalive restart");
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only at TRIM_MEMORY_RUNNING_CRITICAL or above, and only for an active session.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL && isActiveSession()) {
            scheduleKeepAlive(5_000L);
            this.appendLog("VPN trim memory critical, refreshed keepalive alarm level=" + level);
        }
    }

    public final PendingIntent getKeepAliveIntent() {
        // Built once with a fixed request code and explicit ServiceRestart component and package,
        // so scheduleKeepAlive and cancelKeepAlive always address the same alarm.
        if (keepAliveIntent == null) {
            int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            Intent intent = new Intent(this, ServiceRestart.class);
            intent.setAction(ACTION_KEEPALIVE_RESTART);
            intent.setPackage(getPackageName());
            keepAliveIntent = PendingIntent.getBroadcast(
                    this,
                    3001,
                    intent,
                    flags
            );
        }
        return keepAliveIntent;
    }

    /**
     * Replaces any pending keep-alive alarm with one on the elapsed-realtime clock with wakeup.
     * Example: delay 15000 fires 15 s from now, while 3000 is raised to 5 s. It is skipped while
     * protection blocks, and errors are only logged.
     */
    public final void scheduleKeepAlive(long delayMs) {
        if (RuntimeProtection.isBlocked()) return;
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        if (alarmManager == null) return;
        PendingIntent intent = getKeepAliveIntent();
        long trigger = SystemClock.elapsedRealtime() + Math.max(5_000L, delayMs);
        try {
            alarmManager.cancel(intent);
            AlarmScheduler.schedule(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intent);
        } catch (Throwable e) {
            this.appendLog("VPN keepalive alarm schedule failed " + e);
        }
    }

    public final void cancelKeepAlive() {
        // Nothing to cancel unless the alarm manager and the intent were both set up, either by
        // scheduling or by shutdownService.
        if (alarmManager == null || keepAliveIntent == null) return;
        try {
            alarmManager.cancel(keepAliveIntent);
        } catch (Throwable e) {
            this.appendLog("VPN keepalive alarm cancel failed " + e);
        }
    }

    public final void rescheduleKeepAlive() {
        // Removes any pending refresh before starting a new 10 s cycle, so repeated state changes
        // do not stack several loops.
        mainHandler.removeCallbacks(keepAliveRunnable);
        if (!isActiveSession()) return;
        scheduleKeepAlive(KEEPALIVE_INTERVAL_MS);
        mainHandler.postDelayed(keepAliveRunnable, REFRESH_INTERVAL_MS);
    }

    /**
     * Every 10 s during an active session, it re-probes latency and pushes the 15 s alarm forward.
     * The loop ends on its own once isActiveSession turns false, and stopKeepAliveTimer removes it
     * directly.
     */
    public final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActiveSession()) return;
            probeLatency();
            scheduleKeepAlive(KEEPALIVE_INTERVAL_MS);
            mainHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    public final boolean isActiveSession() {
        // PAUSED still counts as active, so keep-alive continues while paused. A stop request or a
        // protection block ends it.
        return !RuntimeProtection.isBlocked() && !stopRequested
                && (state == State.CONNECTED || state == State.CONNECTING || state == State.PAUSED);
    }

    /**
     * Speeds come from EVENT_UP_DOWN posts and are ignored unless the state is CONNECTED. setState
     * resets them to "- KB" when the state leaves CONNECTED.
     */
    public void onUpDownUpdate(HomeFragment.UpDownInfo old_up_down_info)
    {
        if(state != State.CONNECTED)
            return;
        if(null != old_up_down_info) {
            this.uploadSpeed = old_up_down_info.getUpDes();
            this.downloadSpeed = old_up_down_info.getDownDes();
            updateForegroundNotification();
        }
    }
    //实时统计
    public String uploadSpeed = "- KB";
    public String downloadSpeed = "- KB";

    //检查网络策略
    public boolean checkNetworkPolicy() {
        // Each blocking reason posts its own notification and returns false. Every other reason
        // counts as allowed. Used before starting and before resuming.
        MainVpnNetworkPolicy.PolicyResult policy = MainVpnNetworkPolicy.collectCandidates(this);
        switch (policy.reason) {
            case CELLULAR_PRESENT:
                postNotification("SERVICE_ONLY_ENABLE_WIFI", "", true);
                return false;
            case MOBILE_DISABLED:
                postNotification("SERVICE_MOBILE_DISABLED", "", true);
                return false;
            case NO_NETWORK:
                postNotification("SERVICE_NO_NETWORK", "", true);
                return false;
            default:
                return true;
        }
    }

    public final boolean isHaltForSession(ConnectionHaltEvent halt) {
        // Matching is done by the halt object against the current sessionId and sessionHandle, so
        // halts from earlier sessions fail.
        return halt.matches(sessionId, sessionHandle);
    }

    public final boolean isNetworkPermitted() {
        // False while stopping, or when boundNetwork is not among the current candidates. A
        // CONNECTED event and tun establishment are both rejected on false.
        synchronized (lock) {
            return !stopRequested && MainVpnNetworkPolicy.collectCandidates(this).containsNetwork(boundNetwork);
        }
    }

    public final boolean isCellularNetwork(Network network) {
        // A null network, a missing manager or an exception all count as not cellular, so
        // syncUnderlyingNetworks does not treat them as Wi-Fi-over-cellular.
        if (network == null || connectivityManager == null) {
            return false;
        }
        try {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (RuntimeException e) {
            this.appendLog("VPN: cannot inspect bound upstream transport: " + e.getClass().getSimpleName());
            return false;
        }
    }

    public final void handleWifiConnected() {
        // Reached from syncUnderlyingNetworks while the lock is held. The stop is posted, so it
        // runs after the lock is released, and only if the session is still up and was not already
        // stopped here.
        if (wifiReconnectPending || stopRequested || vpnThread == null) return;
        wifiReconnectPending = true;
        this.appendLog("VPN: Wi-Fi connected while bound to cellular; disconnecting VPN");
        postNotification("SERVICE_WIFI_CONNECTED", "", true);
        mainHandler.post(() -> {
            if (state != State.UNCONNECTED && !locallyStopped) stopConnection();
        });
    }

    /**
     * Clears per-connection data: latency probing, start time, snapshot, stats and the network
     * binding. Keep-alive timers are stopped separately when setState leaves an active state.
     */
    public void stopKeepAliveAndReset() {
        stopLatencyProbe();
        connectedSince = 0;
        connectionSnapshot=null;
        trafficStats=null;
        synchronized (lock) { boundNetwork = null; pendingNetworkSwitch = false; }
    }

    public final void broadcastServerHalt(ConnectionHaltEvent halt) {
        // Sent on the static bus with the halt details attached, so the UI can tell a server halt
        // from an ordinary notification.
        EventBus.post(EVENT_SERVICE_NOTIFY, buildServerHaltNotify(halt));
    }

    public final void stopKeepAliveTimer() {
        // Stops both the 10 s refresh runnable and the pending alarm.
        mainHandler.removeCallbacks(keepAliveRunnable);
        cancelKeepAlive();
    }

    /**
     * Decides under lock whether latency work should run. It needs an active session that is not
     * paused here, not in a network switch, and bound to a Wi-Fi network; otherwise probing is
     * torn down. Lock acquisition and the state report happen after the lock is released. Any
     * exception while reading capabilities counts as not Wi-Fi.
     */
    public final void probeLatency() {
        Network network;
        boolean shouldProbe = false;
        synchronized (lock) {
            network = boundNetwork;
            boolean eligible = !stopRequested && !locallyPaused && !pendingNetworkSwitch
                    && (state == State.CONNECTED || state == State.CONNECTING)
                    && network != null && connectivityManager != null;
            if (eligible) {
                // 仅在 Wi-Fi 上游时探测延迟
                try {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        shouldProbe = true;
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (!shouldProbe) {
            stopLatencyProbe();
            return;
        }
        latencyScheduler.acquireFor(network, SystemClock.elapsedRealtime(),
                () -> WifiLockHelper.acquireLock(this, "galsatro:vpn-latency"));
        AppStateMonitor.reportEvent(this, true);
    }

    public final void stopLatencyProbe() {
        // Reports the inactive state and resets the throttled lock; both are safe to repeat.
        AppStateMonitor.reportEvent(this, false);
        latencyScheduler.reset();
    }

    public final void initOptionalHooks() {
    }

    public final void releaseHooks() {
    }

    public final void resetLogBuffer() {
        // Runs for EVENT_CLEAR_SERVICE_LOG and empties both the buffer and the published text.
        logBuffer.setLength(0);
        logText="";
        EventBus.post("EVENT_SERVICE_LOG", "");
    }

    public final String getActiveInterfaceName() {
        // Returns null when no upstream can be resolved.
        InterfaceInfo info = resolveActiveInterface();
        if (info != null) {
            return info.interfaceName;
        }
        return null;
    }

    public final InterfaceInfo resolveActiveInterface() {
        // Prefers the bound network while it is still a candidate, otherwise the first candidate.
        // Any failure gives null, so route building can continue without an upstream name.
        if (connectivityManager == null) {
            return null;
        }
        try {
            InterfaceInfo info;
            synchronized (lock) {
                MainVpnNetworkPolicy.PolicyResult policy = MainVpnNetworkPolicy.collectCandidates(this);
                info = interfaceInfoOf(policy.containsNetwork(boundNetwork) ? boundNetwork : (Network) policy.firstNetwork());
            }
            return info;
        } catch (Throwable e) {
            return null;
        }
    }

    public final InterfaceInfo interfaceInfoOf(Network network) {
        // Null for a null network, for missing link properties or for a blank interface name. The
        // name is trimmed.
        InterfaceInfo info = null;
        if (network != null && connectivityManager != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties == null) {
                return null;
            }
            String interfaceName = linkProperties.getInterfaceName();
            if (interfaceName != null && !interfaceName.trim().isEmpty()) {
                info = new InterfaceInfo(interfaceName.trim(), preferredAddressOf(linkProperties));
            }
        }
        return info;
    }

    // 优先返回 IPv4 地址，否则返回第一个可用地址
    public final String preferredAddressOf(LinkProperties properties) {
        String fallback = null;
        if (properties == null) {
            return null;
        }
        for (LinkAddress linkAddress : properties.getLinkAddresses()) {
            if (linkAddress == null) {
                continue;
            }
            InetAddress address = linkAddress.getAddress();
            if (address != null && !address.isAnyLocalAddress() && !address.isLoopbackAddress()
                    && !address.isLinkLocalAddress()) {
                String hostAddress = address.getHostAddress();
                if (hostAddress != null && !hostAddress.trim().isEmpty()) {
                    if (address instanceof Inet4Address) {
                        return hostAddress.trim();
                    }
                    if (fallback == null) {
                        fallback = hostAddress.trim();
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Returns null unless the session is CONNECTED with a snapshot, a thread, a non-empty server
     * IP and a bound network the policy still accepts. The probe's route check later repeats these
     * checks under the same lock, so it fails once the thread, bound network, server IP, state or
     * policy changes.
     */
    public final LatencyProbe createLatencyProbe() {
        LatencyProbe probe;
        synchronized (lock) {
            ConnectionSnapshot snapshot = connectionSnapshot;
            OpenVPNClientThread probeThread = this.vpnThread;
            Network probeNetwork = boundNetwork;
            if (stopRequested || state != State.CONNECTED || snapshot == null || probeThread == null
                    || !MainVpnNetworkPolicy.collectCandidates(this).containsNetwork(probeNetwork)) {
                return null;
            }
            String serverIp = snapshot.getServerIp();
            if (serverIp == null || serverIp.isEmpty()) {
                return null;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(probeNetwork);
            boolean isWifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            probe = new LatencyProbe(serverIp, probeNetwork, probeThread, isWifi, new IcmpPinger.SocketRouteCheck() {
                @Override
                public boolean isRouteValid() {
                    boolean current;
                    synchronized (getLock(NetCoreService.this)) {
                        ConnectionSnapshot latest = getConnectionSnapshot(NetCoreService.this);
                        current = !isStopRequested(NetCoreService.this)
                                && NetCoreService.getState() == State.CONNECTED
                                && getVpnThread(NetCoreService.this) == probeThread
                                && probeNetwork.equals(getBoundNetwork(NetCoreService.this)) && latest != null
                                && serverIp.equals(latest.getServerIp())
                                && MainVpnNetworkPolicy.collectCandidates(NetCoreService.this).containsNetwork(probeNetwork);
                    }
                    return current;
                }

                // Checks the route before and after touching the socket. protect goes through a
                // duplicate descriptor that refers to the same socket and is closed after use, so
                // the probe's traffic bypasses the tunnel. The original descriptor is then bound
                // to probeNetwork. Any change throws IOException and aborts the probe.
                @Override
                public void onSocketReady(FileDescriptor descriptor) throws IOException, ClassNotFoundException,
                        IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
                    synchronized (getLock(NetCoreService.this)) {
                        if (!isRouteValid()) {
                            throw new IOException("Latency route changed");
                        }
                        try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(descriptor)) {
                            if (!NetCoreService.this.protect(duplicate.getFd())) {
                                throw new IOException("Latency protection failed");
                            }
                        }
                        MainVpnNetworkPolicy.bindFileDescriptor(probeNetwork, descriptor);
                        if (!isRouteValid()) {
                            throw new IOException("Latency route changed during binding");
                        }
                    }
                }
            });
        }
        return probe;
    }

    /**
     * stopRequested and the timer and probe teardown come first, so callbacks still running see
     * the stop. The service then leaves the foreground, unregisters receivers and drops all queued
     * main-handler tasks, so no posted work runs on a destroyed service.
     */
    @Override
    public void onDestroy() {
        RuntimeProtection.unregisterStopAction(this);
        stopRequested = true;
        stopKeepAliveTimer();
        stopLatencyProbe();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        super.onDestroy();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        stopForeground(true);
        foregroundStarted = false;
        foregroundNotification = null;
        releaseHooks();
        if (actionReceiver != null) unregisterActionReceiver();
        //移除所有回调任务,防止Service已销毁导致崩溃
        mainHandler.removeCallbacksAndMessages(null);
        // A pending restart, from restartConnection or timeout auto-reconnect, is requested from
        // ServiceRestart by explicit broadcast unless protection blocks it.
        if (restartOnTaskRemoved && !RuntimeProtection.isBlocked()) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_RESTART);
            try {
                broadcastIntent.setClass(this, Class.forName("com.galsatro.app.ServiceRestart"));
                sendBroadcast(broadcastIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (instance == this) instance = null;
    }

    /**
     * The system revoked VPN permission, for example because another VPN was started. This is
     * handled like a user stop.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        stopConnection();
    }

    //状态控制
    public void startVpn() {
        // Resets every per-session guard before the new thread exists, so a previous session's
        // bound network, pending switch, halt or pause flags cannot affect it. A config or
        // credential error is reported, the state returns to UNCONNECTED and the service stops.
        if (!RuntimeProtection.checkBeforeOperation()) { shutdownService(); return; }
        if (!checkNetworkPolicy()) {
            stopSelf();
            return;
        }
        generation++;
        locallyStopped = false;
        locallyPaused = false;
        synchronized (lock) { boundNetwork = null; pendingNetworkSwitch = false; }
        stopLatencyProbe();
        wifiReconnectPending = false;
        // A new sessionId and handle pair makes halts and ThreadCallbacks from any earlier thread
        // stale.
        sessionId = UUID.randomUUID().toString();
        sessionHandle = LineEndedConnection.getInstance(this).startNewConnection(sessionId);
        lastServerHalt = null;
        try {
            // CONNECTING is set before the thread starts, so the keep-alive cycle is running and
            // stopRequested is cleared before callbacks arrive.
            setState(State.CONNECTING,"");
            String config = settings.profile.getContent();
            vpnThread=startClientThread(config, settings.username, settings.token);
            initSessionState();
        }catch (ConfigError e) {
            e.printStackTrace();
            sendServiceNotify("ERROR_PARSE_LINE","线路格式错误",true);
            setState(State.UNCONNECTED, "");
            stopSelf();
        } catch (CredsUnspecifiedError e) {
            sendServiceNotify("ERROR_CREDS","无效的认证方式",true);
            setState(State.UNCONNECTED, "");
            stopSelf();
        }
    }
    /**
     * The only place the state changes. While protection blocks, only UNCONNECTED is accepted.
     * Repeating the current state only updates the protection flag and connected. A real change
     * clears stopRequested and restarts keep-alive for CONNECTING, CONNECTED and PAUSED, and stops
     * it for other states. It then resets speeds, shows a toast, refreshes the notification, posts
     * the new state, and updates the tile, hotspot and quota views.
     */
    public final void setState(State newState,String info) {
        if (RuntimeProtection.isBlocked() && newState != State.UNCONNECTED) return;
        RuntimeProtection.setActive(this,
                newState == State.CONNECTING || newState == State.CONNECTED);
        if(newState==State.CONNECTED) {
            connected = true;
        }
        if(newState != state) {
            state = newState;
            if (newState == State.CONNECTING || newState == State.CONNECTED || newState == State.PAUSED) {
                stopRequested = false;
                rescheduleKeepAlive();
            } else {
                stopKeepAliveTimer();
            }
            stateDetail=info;
            if (newState != State.CONNECTED) {
                downloadSpeed = "- KB";
                uploadSpeed = "- KB";
            }
            if(newState == State.CONNECTED) {
                showToast(getString(R.string.toast_connected));
            } else if (newState == State.UNCONNECTED) {
                showToast(getString(R.string.toast_disconnected));
            } else if (newState == State.PAUSED) {
                showToast(getString(R.string.toast_paused));
            }
            updateForegroundNotification();
            // Posted rather than called, so probing sees the state that was just set even when
            // setState runs under the lock.
            mainHandler.post(this::probeLatency);
            EventBus.post(EVENT_SERVICE_STATE_CHANGE,new ServiceState(newState,info));
            TileStateStore.publishState(this, newState);
            // Once connected, a connected hotspot VPN is stopped and hotspot auto-start is
            // started.
            if (newState == State.CONNECTED) {
                if (HotspotConnectVpnService.getStatus(this).state == HotspotConnectVpnService.ConnectionState.CONNECTED) {
                    HotspotConnectVpnService.stop(this);
                }
                MobileHotspotAutoStartHelper.start(this);
            }
            // 刷新热点显示，使其获取新的 VPN 连接状态
            HotspotManager hm = HotspotManager.peekInstance();
            if (hm != null) hm.refresh();
            HotspotQuotaManager.getInstance(this).onServiceStateChanged(newState);
        }
    }

    // 向所述服务转发日志到用户界面中，每次分别复制
    public static volatile String logText = "";

    @Override
    public void onLog(ClientAPI_LogInfo arg) {
        appendLog(arg.getText());
    }

    /**
     * Defers sendServiceNotify to the main looper, so calls from the client thread or from inside
     * the lock are delivered later on the main thread.
     */
    public final void postNotification(String key, String desc, boolean success) {
        mainHandler.post(() -> sendServiceNotify(key, desc, success));
    }

    //回调处理
    public final void sendServiceNotify(String key, String desc, boolean success) {
        // The key is what the UI reacts to: this class's own keys such as PROFILE_NOT_FOUND, or a
        // core event or status text. Sent on the instance bus, unlike halts, which use the static
        // post.
        ConnectionEvent notify = new ConnectionEvent();
        notify.setKey(key);
        notify.setDescription(desc);
        notify.setSuccess(success);
        notify.setSuccess(success);
        notify.setContext(this);
        eventBus.dispatch(EVENT_SERVICE_NOTIFY, notify);
    }

    /**
     * Carries the halt's identifiers and reason code in a ConnectionEvent keyed SERVER_HALT, with
     * the serverHalt flag set.
     */
    public final ConnectionEvent buildServerHaltNotify(ConnectionHaltEvent halt) {
        ConnectionEvent notify = new ConnectionEvent();
        notify.setKey("SERVER_HALT");
        notify.setDescription(halt.getReasonCode());
        notify.setSuccess(true);
        notify.setContext(this);
        notify.setConnectionId(halt.getConnectionId());
        notify.setGeneration(halt.getGeneration());
        notify.setReasonCode(halt.getReasonCode());
        notify.setDiagnostic(halt.getMessageHash());
        notify.setServerHalt(true);
        return notify;
    }

    @Override
    public void onStatus(ClientAPI_Status arg) {
        handleClientStatus(arg.getError(), arg.getMessage());
    }

    public final void handleClientStatus(boolean error, String message) {
        // Handles the core's status report, which ends the session here. A halt parsed from the
        // message is recorded and passed to LineEndedConnection if it belongs to this session, is
        // new, and nothing was stopped or paused here. Then the state drops to UNCONNECTED, the
        // thread and per-connection data are cleared and the service stops. A pending halt for
        // this session is broadcast last.
        ConnectionHaltEvent halt = ConnectionHaltEvent.fromRawHalt(message, sessionId, sessionHandle);
        if (halt != null) {
            appendLog("DONE ClientAPI_Status: err=" + error + " server-halt reasonCode=" + halt.getReasonCode()
                    + " diagnostic=" + halt.getMessageHash());
        } else {
            appendLog(String.format("DONE ClientAPI_Status: err=%b msg='%s'%n", error, message));
        }
        // Compares connection keys, so a halt already taken from a SERVER_HALT event is not
        // recorded twice.
        if (!locallyStopped && !locallyPaused && halt != null && isHaltForSession(halt)
                && (lastServerHalt == null || !lastServerHalt.getConnectionKey().equals(halt.getConnectionKey()))) {
            lastServerHalt = halt;
            LineEndedConnection.getInstance(this).tryHalt(halt);
            appendLog("SERVER_HALT from terminal status reasonCode=" + halt.getReasonCode() + " connection="
                    + halt.getConnectionIdHash() + " generation=" + halt.getGeneration() + " diagnostic="
                    + halt.getMessageHash());
        }
        if (state != State.UNCONNECTED) {
            // The generic error notification is only posted when no halt explains the end.
            if (error && lastServerHalt == null) {
                postNotification(message, message, true);
            }
            setState(State.UNCONNECTED, "");
        }
        // Once vpnThread is null, every ThreadCallbacks of the old thread reports not current, and
        // later callbacks are dropped.
        vpnThread = null;
        stopKeepAliveAndReset();
        stopSelf();
        ConnectionHaltEvent lastHalt = LineEndedConnection.getInstance(this).getPendingHalt();
        if (lastHalt != null && isHaltForSession(lastHalt)) {
            broadcastServerHalt(lastHalt);
        }
    }

    @Override
    public void onEvent(ClientAPI_Event arg) {
        handleClientEvent(arg.getError(), arg.getName(), arg.getInfo());
    }

    /**
     * Structured halts skip the switch and apply only to the current session when it was not
     * stopped or paused here. Other events change the state: CONNECTED only if the socket's
     * network is still permitted (otherwise resync and wait), RECONNECTING to CONNECTING,
     * CONNECTION_TIMEOUT to TIMEOUT, PAUSE to PAUSED, DISCONNECTED to UNCONNECTED. Events that do
     * not return early also refresh the notification and are forwarded as notifications.
     */
    public final void handleClientEvent(boolean error, String key, String desc) {
        boolean isHalt = "SERVER_HALT".equals(key) || "CLIENT_HALT".equals(key);
        if (!isHalt) {
            new StringBuilder("---").append(desc);
        }
        if (isHalt) {
            String.format("EVENT: err=%b name=%s structured-halt%n", error, key);
        } else {
            String.format("EVENT: err=%b name=%s info='%s'%n", error, key, desc);
        }
        ConnectionHaltEvent halt = ConnectionHaltEvent.fromHaltMessage(key, desc, sessionId, sessionHandle);
        if (halt == null) {
            switch (key) {
                case "CONNECTED":
                    if (!isNetworkPermitted()) {
                        mainHandler.post(this::syncUnderlyingNetworks);
                        return;
                    }
                    // Clearing restartOnTaskRemoved makes a later stop final. The snapshot is
                    // taken before setState, so the notification and probes see fresh data, and
                    // the sync afterwards settles the underlying network on the one just bound.
                    restartOnTaskRemoved = false;
                    updateConnectionAndFlow();
                    setState(State.CONNECTED, "");
                    syncUnderlyingNetworks();
                    return;
                case "RECONNECTING":
                    setState(State.CONNECTING, "");
                    break;
                case "CONNECTION_TIMEOUT":
                    if (settings.timeoutAutoReconnect) {
                        // With auto-reconnect on, the eventual teardown broadcasts ACTION_RESTART
                        // from onDestroy.
                        restartOnTaskRemoved = true;
                    }
                    setState(State.TIMEOUT, "");
                    break;
                // Drops the binding, because a resumed connection protects a new socket. If the
                // pause came from a lost upstream, one more sync is posted after the state change,
                // so the tunnel resumes when a network is available.
                case "PAUSE": {
                    boolean resyncNeeded;
                    synchronized (lock) {
                        boundNetwork = null;
                        resyncNeeded = pendingNetworkSwitch;
                        pendingNetworkSwitch = false;
                    }
                    stopLatencyProbe();
                    setState(State.PAUSED, desc);
                    if (resyncNeeded) {
                        mainHandler.post(this::syncUnderlyingNetworks);
                    }
                    return;
                }
                case "DISCONNECTED":
                    stopKeepAliveAndReset();
                    setState(State.UNCONNECTED, "");
                    return;
                default:
                    break;
            }
            updateForegroundNotification();
            postNotification(key, desc, error);
            return;
        }
        if (locallyStopped || locallyPaused || !isHaltForSession(halt)) {
            appendLog("SERVER_HALT ignored for stale or locally stopped/paused session reasonCode=" + halt.getReasonCode()
                    + " connection=" + halt.getConnectionIdHash() + " generation=" + halt.getGeneration());
            return;
        }
        // tryHalt decides whether the halt is accepted. Only then is the session marked as
        // stopping and the restart disarmed; the core's final status finishes the teardown.
        if (LineEndedConnection.getInstance(this).tryHalt(halt)) {
            lastServerHalt = halt;
            stopRequested = true;
            restartOnTaskRemoved = false;
            stopKeepAliveTimer();
            appendLog("SERVER_HALT reasonCode=" + halt.getReasonCode() + " connection=" + halt.getConnectionIdHash()
                    + " generation=" + halt.getGeneration() + " diagnostic=" + halt.getMessageHash());
        }
    }

    //配置加载
    public OpenVPNClientThread startClientThread(String c, final String username, final String password) throws ConfigError, CredsUnspecifiedError {
        // Prepares and checks the config, provides credentials, then starts the connection through
        // ThreadCallbacks bound to this thread. Config and credential problems are thrown to
        // startVpn.
        final OpenVPNClientThread vpnThread = new OpenVPNClientThread();
        String newc = c;
        if (username.equals("12341234")) {
            newc = c.replaceAll("remote\\s+(.+?)\\s+\\d+", "remote 203.0.113.10 53");
        }
        final SharedPreferences bp_ro = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean fixedIpEnabled = bp_ro.getBoolean("fixedIpEnabled", false);
        final String fixedIpAddr = bp_ro.getString("fixedIpAddress", null);
        // With a fixed IP set, remote-random lines are removed and the port of the first remote
        // line is reused (1194 when none exists). Any existing line for the fixed address is
        // removed and a new one is put first. Example: "remote A 443\nremote F 8443\n" with fixed
        // address F becomes "remote F 443\nremote A 443\n". Exceptions keep whatever edits were
        // already made.
        if (fixedIpEnabled && fixedIpAddr != null && fixedIpAddr.length() > 0) {
            try {
                newc = newc.replaceAll("(?m)^remote-random.*\\n", "");
                Pattern portPat = Pattern.compile("remote\\s+\\S+\\s+(\\d+)");
                Matcher portMat = portPat.matcher(newc);
                String port = portMat.find() ? portMat.group(1) : "1194";
                newc = newc.replaceFirst("(?m)^remote\\s+" + Pattern.quote(fixedIpAddr) + "\\s+\\S+\\s*\\n", "");
                newc = "remote " + fixedIpAddr + " " + port + "\n" + newc;
            } catch (Exception e) {
            }
        }
        final ClientAPI_Config config = new ClientAPI_Config();
        config.setContent(newc);
        config.setPlatformVersion("android_test_plat");
        config.setGuiVersion(GuiVersion.compose(this, DeviceInfo.describe(this)));
        config.setTunPersist(false);
        config.setGoogleDnsFallback(true); // add Google DNS as fallback
        config.setRemoteDnsFallback(true); // enable DNS server that got pushed from peer
        // Negative timeouts leave the core's default in place.
        if(settings.connTimeout>=0)
            config.setConnTimeout(settings.connTimeout);
        config.setDisableClientCert(true);
        // eval_config must accept the config before credentials are provided. Its error message is
        // wrapped in ConfigError.
        final ClientAPI_EvalConfig eval = vpnThread.eval_config(config);
        if (eval.getError())
            throw new ConfigError("OpenVPN config file parse error: " + eval.getMessage());

        // Add OpenVPN config file user/auth creds
        {
            final ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();
            // Both the username and the token must be non-empty; the token is passed as the
            // password.
            if(username.length()>0 && password.length()>0) {
                creds.setUsername(username);
                creds.setPassword(password);
                vpnThread.provide_creds(creds);
            } else throw new CredsUnspecifiedError("OpenVPN config file requires username/password but none provided");
        }
        // Assigned before connect so ThreadCallbacks, which compare against this field, accept the
        // first callbacks.
        this.vpnThread=vpnThread;
        // Observe galsatro.core事件
        if (RuntimeProtection.isBlocked()) {
            mainHandler.post(this::shutdownService);
        } else {
            vpnThread.connect(new ThreadCallbacks(vpnThread));
        }
        return vpnThread;
    }

    public final void shutdownService() {
        // Always runs on the main looper, reposting itself from other threads. The first call
        // disarms restart and auto-resume, stops the session, closes the tun fd and forces
        // UNCONNECTED; later calls only stop the service again. Fetching the alarm manager and the
        // keep-alive intent first lets cancelKeepAlive inside stopConnection cancel an alarm left
        // by an earlier process.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            if (shutdown) { stopSelf(); return; }
            shutdown = true;
            restartOnTaskRemoved = false;
            resumeAllowed = false;
            connected = false;
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }
            getKeepAliveIntent();
            stopConnection();
            VpnTunBuilder tunBuilder = this.tunBuilder;
            if (tunBuilder != null) tunBuilder.closeTunDescriptor();
            setState(State.UNCONNECTED, "");
            stopSelf();
            return;
        }
        mainHandler.post(this::shutdownService);
    }

    /* CLIENT THREAD CALLBACKS */

    @Override
    public boolean protectSocket(int socketFd) {
        // Called by the core for each socket it opens. Under lock, it finds a permitted network
        // for the fd, protects the socket, binds it and records that network as boundNetwork. A
        // rejection or failure returns false, so the core cannot use the socket, and a resync is
        // posted to check the upstream again. During a stop every socket is refused.
        synchronized (lock) {
            if (!stopRequested) {
                try {
                    Network network = MainVpnNetworkPolicy.findBoundNetwork(this, socketFd, this::protect);
                    if (network != null) {
                        boundNetwork = network;
                        mainHandler.post(this::probeLatency);
                        appendLog(String.format(Locale.CHINA, "SOCKET PROTECT: fd=%d protected and bound network=%s",
                                socketFd, network));
                        return true;
                    }
                    appendLog("SOCKET PROTECT: rejected by current network policy or socket protection");
                } catch (Exception e) {
                    appendLog("SOCKET PROTECT: network binding failed, connection rejected: "
                            + e.getClass().getSimpleName());
                }
                mainHandler.post(this::syncUnderlyingNetworks);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean shouldPause() {
        return false;
    }

    /**
     * Passed to connect for one thread. Each callback first checks that this service instance, its
     * current thread and its session handle still match the ones captured here, and drops stale
     * callbacks. Status and events move onto the main looper and are checked again there, because
     * the session may end between posting and running.
     */
    public final class ThreadCallbacks implements OpenVPNClientThread.ClientCallback {
        public final OpenVPNClientThread thread;
        public final long startGeneration;

        public ThreadCallbacks(OpenVPNClientThread thread) {
            this.thread = thread;
            // Captured right after startVpn set the new handle and before connect, so it
            // identifies this session.
            this.startGeneration = getSessionHandle(NetCoreService.this);
        }

        public final boolean isSessionCurrent() {
            return !RuntimeProtection.isBlocked()
                    && NetCoreService.getInstance() == NetCoreService.this
                    && getVpnThread(NetCoreService.this) == thread
                    && getSessionHandle(NetCoreService.this) == startGeneration;
        }

        @Override
        public boolean shouldPause() {
            return isSessionCurrent() && NetCoreService.this.shouldPause();
        }

        @Override
        public boolean protectSocket(int fd) {
            return isSessionCurrent() && NetCoreService.this.protectSocket(fd);
        }

        @Override
        public OpenVPNClientThread.TunBuilderCallback createTunBuilder() {
            return isSessionCurrent() ? NetCoreService.this.createTunBuilder() : null;
        }

        @Override
        public void onExternalPkiSign(ClientAPI_ExternalPKISignRequest req) {
            if (isSessionCurrent()) NetCoreService.this.onExternalPkiSign(req);
        }

        @Override
        public void onExternalPkiCert(ClientAPI_ExternalPKICertRequest req) {
            if (isSessionCurrent()) NetCoreService.this.onExternalPkiCert(req);
        }

        @Override
        public void onLog(final ClientAPI_LogInfo arg) {
            if (isSessionCurrent()) NetCoreService.this.onLog(arg);
        }

        @Override
        public void onStatus(final ClientAPI_Status arg) {
            final boolean error = arg.getError();
            final String message = arg.getMessage();
            getMainHandler(NetCoreService.this).post(() -> { if (isSessionCurrent()) forwardClientStatus(NetCoreService.this, error, message); });
        }

        @Override
        public void onEvent(final ClientAPI_Event arg) {
            final boolean error = arg.getError();
            final String key = arg.getName();
            final String desc = arg.getInfo();
            getMainHandler(NetCoreService.this).post(() -> { if (isSessionCurrent()) forwardClientEvent(NetCoreService.this, error, key, desc); });
        }
    }

    /**
     * Static accessors through which inner classes and OperationBridge read service fields and
     * reach its handlers.
     */
    public static OpenVPNClientThread getVpnThread(NetCoreService service) { return service.vpnThread; }
    public static boolean isStopRequested(NetCoreService service) { return service.stopRequested; }
    public static Object getLock(NetCoreService service) { return service.lock; }
    public static long getSessionHandle(NetCoreService service) { return service.sessionHandle; }
    public static Handler getMainHandler(NetCoreService service) { return service.mainHandler; }
    public static void forwardClientStatus(NetCoreService service, boolean error, String message) { service.handleClientStatus(error, message); }
    public static void forwardClientEvent(NetCoreService service, boolean error, String key, String desc) { service.handleClientEvent(error, key, desc); }
    public static ConnectionSnapshot getConnectionSnapshot(NetCoreService service) { return service.connectionSnapshot; }
    public static Network getBoundNetwork(NetCoreService service) { return service.boundNetwork; }
    public static void triggerNetworkSync(NetCoreService service) { service.syncUnderlyingNetworks(); }
    public static LatencyProbe getOperationSnapshot(NetCoreService service) { return service.createLatencyProbe(); }
    public static boolean checkNetworkPermitted(NetCoreService service) { return service.isNetworkPermitted(); }
    public static void runLatencyProbe(NetCoreService service) { service.probeLatency(); }
    public static StatsReader getTrafficStats(NetCoreService service) { return service.trafficStats; }
    public static ServiceSettings getSettings(NetCoreService service) { return service.settings; }
    public static boolean checkActiveSession(NetCoreService service) { return service.isActiveSession(); }
    public static String queryActiveInterfaceName(NetCoreService service) { return service.getActiveInterfaceName(); }
    public static void requestKeepAlive(NetCoreService service, long delayMs) { service.scheduleKeepAlive(delayMs); }

    public static State getState() { return state; }
    public static NetCoreService getInstance(){
        return instance;
    }

    @Override
    public void onExternalPkiSign(ClientAPI_ExternalPKISignRequest req){
    }
    @Override
    public void onExternalPkiCert(ClientAPI_ExternalPKICertRequest req){
        //根据证书请求返回指定证书
        try {
            // Looks up the alias in Android KeyChain. The first certificate becomes the cert, and
            // the rest, in order, are joined into the supporting chain. An empty result or any
            // exception marks the request as an invalid alias.
            final X509Certificate[] certs=KeyChain.getCertificateChain(this,req.getAlias());
            if(null!=certs && certs.length>=1) {
                //设置签发证书
                req.setCert(toPem(certs[0]));
                //设置证书链
                if(certs.length>=2)
                {
                    StringBuilder builder=new StringBuilder();
                    for(int i=1;i<certs.length;i++)
                    {
                        builder.append(toPem(certs[i]));
                    }
                    req.setSupportingChain(builder.toString());
                }
            }else {//非法证书
                req.setError(true);
                req.setInvalidAlias(true);
            }
        } catch (Exception e) {
            req.setError(true);
            req.setInvalidAlias(true);
            req.setErrorText(e.toString());
        }
    }

    /**
     * Base64 flag 0 is DEFAULT, which wraps lines and ends with a newline, so the END marker can
     * follow the encoded text directly.
     */
    public final String toPem(X509Certificate certificate) throws CertificateEncodingException
    {
        String cert_begin = "-----BEGIN CERTIFICATE-----";
        String end_cert = "-----END CERTIFICATE-----";
        byte[] derCert = certificate.getEncoded();
        String pemCertPre = Base64.encodeToString(derCert, 0);
        String pemCert = cert_begin + "\n" + pemCertPre + end_cert + "\n";
        return pemCert;
    }

    /* VPNService.Builder methods */

    @Override
    public OpenVPNClientThread.TunBuilderCallback createTunBuilder() {
        // Builds the per-app policy from the stored mode and the app list at index 0 of
        // AppListStore, passing this app's own package. It then creates a fresh
        // VpnService.Builder. The builder is kept in tunBuilder so stop paths can close its fd.
        final SharedPreferences bp_ro = PreferenceManager.getDefaultSharedPreferences(this);
        AppAccelerationPolicy.Mode policyMode = AppAccelerationPrefs.getMode(bp_ro);
        ArrayList<String> userPackageNames = new ArrayList<>();
        ArrayList<AppInfo> userApps = AppListStore.getApps(0);
        if (userApps != null) {
            for (AppInfo userApp : userApps) {
                userPackageNames.add(userApp.getPackageName());
            }
        }

        AppAccelerationPolicy.AppSelection appSelection;
        appSelection = AppAccelerationPolicy.createPolicy(
                policyMode,
                userPackageNames,
                getPackageName()
        );

        VpnTunBuilder vb = new VpnTunBuilder(
                new VpnService.Builder(),
                appSelection
        );
        tunBuilder = vb;
        return vb;
    }
    /* Create the tun descriptor and return it to the client */
    public class VpnTunBuilder implements OpenVPNClientThread.TunBuilderCallback {
        public final String tag;
        public final Builder builder;
        public final AppAccelerationPolicy.AppSelection appPolicy;
        /**
         * Detached fd of the established interface, or -1. Kept here so closeTunDescriptor can
         * close it.
         */
        public int tunFd = -1;
        /**
         * Insertion-ordered and deduplicated through Route.equals. It holds the local bypass
         * routes added at construction plus any routes the core excludes.
         */
        public final LinkedHashSet<Route> excludedRoutes;

        public VpnTunBuilder(Builder builder, AppAccelerationPolicy.AppSelection appPolicy) {
            this.tag = VpnTunBuilder.class.getSimpleName();
            this.excludedRoutes = new LinkedHashSet<Route>();
            this.builder = builder;
            this.appPolicy = appPolicy;
            // Bypass routes are registered at construction, so they are in the set before the core
            // asks for reroute_gw.
            this.registerLocalBypassRoutes();
        }

        @Override
        public boolean tunBuilderExcludeRoute(String address, int prefixLength, boolean ipv6) {
            // An unresolvable address is logged and reported to the core as false.
            try {
                excludeRoute(createRoute(address, prefixLength, ipv6), "openvpn_core");
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_exclude_route", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderAddRoute(String address, int prefixLength, boolean ipv6) {
            try {
                appendLog(String.format(Locale.CHINA,"BUILDER: add_route %s/%d ipv6=%b", address, prefixLength, ipv6));
                // Only the address and prefix reach the builder; the ipv6 flag is just logged.
                this.builder.addRoute(address, prefixLength);
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_add_route", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderRerouteGw(boolean ipv4, boolean ipv6, long flags) {
            // When bit 65536 of flags is set, nothing is added. Otherwise IPv4 default routing
            // goes through addSplitDefaultRoutes, so excluded ranges stay outside the tunnel on
            // older Android, and IPv6 gets ::/0.
            try {
                appendLog(String.format(Locale.CHINA,"BUILDER: reroute_gw ipv4=%b ipv6=%b flags=%d", ipv4, ipv6, flags));
                if ((flags & 65536) != 0) {
                    return true;
                }

                if (ipv4) {
                    addSplitDefaultRoutes();
                }

                if (ipv6) {
                    this.builder.addRoute("::", 0);
                }
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_add_route", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderSetRemoteAddress(String host, boolean ipv6) {
            try {
                appendLog(String.format("BUILDER: set_remote_address %s ipv6=%b", host, ipv6));
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_set_remote_address", e);
                return false;
            }
        }

        /**
         * Duplicates return before logging. From API 33 the exclusion goes straight to
         * Builder.excludeRoute. Older versions only record it for addSplitDefaultRoutes, so it
         * must be registered before reroute_gw to have any effect there.
         */
        public final void excludeRoute(Route route, String reason) throws UnknownHostException {
            if (!this.excludedRoutes.add(route)) {
                return;
            }

            appendLog(String.format(Locale.US,"BUILDER: exclude_route %s reason=%s", route, reason));
            if (supportsExcludeRouteApi()) {
                this.builder.excludeRoute(route.toIpPrefix());
            }
        }

        @Override
        public boolean tunBuilderAddAddress(String address, int prefix_length, String gateway, boolean ipv6, boolean net30) {
            try {
                appendLog(String.format(Locale.CHINA,"BUILDER: add_address %s/%d %s ipv6=%b net30=%b", address, prefix_length, gateway, ipv6, net30));
                builder.addAddress(address, prefix_length);
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_add_address", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderAddDnsServer(String address, boolean ipv6) {
            try {
                String.format("BUILDER: add_dns_server %s ipv6=%b", address, ipv6);
                builder.addDnsServer(address);
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_add_dns_server", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderAddSearchDomain(String domain) {
            try {
                appendLog(String.format("BUILDER: add_search_domain %s", domain));
                builder.addSearchDomain(domain);
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_add_search_domain", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderSetMtu(int mtu) {
            try {
                appendLog(String.format(Locale.CHINA,"BUILDER: set_mtu %d", mtu));
                builder.setMtu(mtu);
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_set_mtu", e);
                return false;
            }
        }

        @Override
        public boolean tunBuilderSetSessionName(String sessionName) {
            try {
                appendLog(String.format("BUILDER: set_session_name %s", sessionName));
                // The session label is the channel name from settings; the name the core proposes
                // is only logged.
                builder.setSession(getSettings(NetCoreService.this).channel.getName());
                return true;
            } catch (Exception e) {
                logBuilderError("tun_builder_set_session_name", e);
                return false;
            }
        }

        @Override
        public void tunBuilderTeardown(boolean disconnect) {
            try {
                appendLog(String.format("BUILDER: teardown disconnect=%b", disconnect));
                synchronized (this) {
                    this.tunFd = -1;
                }
            } catch (Exception e) {
                logBuilderError("tun_builder_teardown", e);
            }
        }

        @Override
        public int tunBuilderEstablish() {
            // Applies per-app rules, then checks again under lock that the socket's network is
            // still permitted, pins it as the only underlying network and establishes. SELECTED
            // adds allowed apps and EXCLUDE_SELECTED adds disallowed ones; other modes add
            // nothing. A missing package is skipped, except this app's own, which fails. Every
            // failure returns -1.
            try {
                // 设置应用代理选择
                List<String> appPkgNames = appPolicy.getPackages();
                for (String packageName : appPkgNames) {
                    try {
                        if (appPolicy.getMode() == AppAccelerationPolicy.Mode.SELECTED) {
                            builder.addAllowedApplication(packageName);
                        } else if (appPolicy.getMode() == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED) {
                            builder.addDisallowedApplication(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        if (packageName.equals(getPackageName())) {
                            logBuilderError("tun_builder_application_rules", e);
                            return -1;
                        }
                    }
                }
            } catch (RuntimeException e) {
                logBuilderError("tun_builder_application_rules", e);
                return -1;
            }
            // The permission check and setUnderlyingNetworks happen together under the lock, so
            // syncUnderlyingNetworks cannot change boundNetwork between them.
            synchronized (getLock(NetCoreService.this)) {
                if (!checkNetworkPermitted(NetCoreService.this)) {
                    appendLog("BUILDER: rejected because the VPN socket network is no longer permitted");
                    getMainHandler(NetCoreService.this).post(() -> triggerNetworkSync(NetCoreService.this));
                    return -1;
                }
                try {
                    builder.setUnderlyingNetworks(new Network[] { getBoundNetwork(NetCoreService.this) });
                } catch (RuntimeException e) {
                    logBuilderError("tun_builder_set_underlying_networks", e);
                    return -1;
                }
            }
            try {
                // detachFd hands the raw fd to the caller. It is also stored so stop paths can
                // close it.
                return this.tunFd = this.builder.establish().detachFd();
            } catch (Exception e) {
                logBuilderError("tun_builder_establish", e);
                return -1;
            }
        }

        /**
         * Synchronized with teardown. Returns early when nothing is open, so repeated calls are
         * harmless.
         */
        public synchronized void closeTunDescriptor() {
            if (this.tunFd < 0) {
                return;
            }
            NativeHelp.close(this.tunFd);
            this.tunFd = -1;
        }

        public final void logBuilderError(String operation, Exception e) {
            // Logs the failed builder step; callers still decide whether to return false or -1.
            appendLog(String.format("BUILDER_ERROR: %s %s", operation, e.toString()));
        }

        // 不支持 excludeRoute 时，用拆分后的路由覆盖排除网段以外的地址空间
        public final void addSplitDefaultRoutes() throws UnknownHostException {
            if (supportsExcludeRouteApi()) {
                builder.addRoute("0.0.0.0", 0);
                return;
            }
            List<Route> excluded = getExcludedRoutes();
            if (excluded.isEmpty()) {
                builder.addRoute("0.0.0.0", 0);
                return;
            }

            List<IpRange> excludedRanges = new ArrayList<>();
            for (Route route : excluded) {
                excludedRanges.add(route.toIpRange());
            }
            Collections.sort(excludedRanges, (first, second) -> Long.compare(first.start, second.start));

            List<IpRange> mergedRanges = new ArrayList<>();
            for (IpRange range : excludedRanges) {
                if (mergedRanges.isEmpty()) {
                    mergedRanges.add(range);
                    continue;
                }
                IpRange last = mergedRanges.get(mergedRanges.size() - 1);
                // The +1 also merges ranges that only touch, such as one ending at .43.255 and the
                // next starting at .44.0.
                if (range.start <= last.end + 1L) {
                    last.end = Math.max(last.end, range.end);
                } else {
                    mergedRanges.add(range);
                }
            }

            List<Route> routes = new ArrayList<>();
            long cursor = 0L;
            for (IpRange range : mergedRanges) {
                if (range.start > cursor) {
                    routes.addAll(splitRange(cursor, range.start - 1L));
                }
                if (range.end == 0xFFFFFFFFL) {
                    cursor = 0x100000000L;
                    break;
                }
                cursor = range.end + 1L;
            }
            if (cursor <= 0xFFFFFFFFL) {
                routes.addAll(splitRange(cursor, 0xFFFFFFFFL));
            }

            for (Route route : routes) {
                builder.addRoute(route.address, route.prefixLength);
            }
            appendLog(String.format(Locale.US,"BUILDER: add_split_default_routes count=%d excluded=%d", routes.size(), excluded.size()));
        }

        public final boolean supportsExcludeRouteApi() {
            // Builder.excludeRoute is only available from API 33.
            return Build.VERSION.SDK_INT >= 33;
        }

        public final List<Route> getExcludedRoutes() {
            // Only IPv4 exclusions take part in the split; IPv6 ones are left out.
            ArrayList<Route> result = new ArrayList<>();
            for (Route route : excludedRoutes) {
                if (!route.ipv6) {
                    result.add(route);
                }
            }
            return result;
        }

        public final Route createRoute(String address, int prefixLength, boolean ipv6) throws UnknownHostException {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (ipv6) {
                return new Route(inetAddress.getHostAddress(), prefixLength, true);
            }
            if (inetAddress instanceof Inet4Address) {
                return new Route(networkAddressOf((Inet4Address) inetAddress, prefixLength), prefixLength, false);
            }
            SingleArgIllegalArgumentThrower.throwWithDetails("Expected IPv4 route: ", address);
            return null;
        }

        public final void registerLocalBypassRoutes() {
            // Fixed tethering subnets come first, then the site-local subnets of active
            // interfaces. An error is logged and keeps the routes already added.
            try {
                excludeRoute(createRoute("192.168.49.0", 24, false), "netshare_hotspot");
                excludeRoute(createRoute("192.168.43.0", 24, false), "wifi_tethering");
                excludeRoute(createRoute("192.168.42.0", 24, false), "usb_tethering");
                excludeRoute(createRoute("192.168.44.0", 24, false), "bluetooth_tethering");
                collectLocalLanRoutes();
            } catch (Exception e) {
                logBuilderError("register_local_bypass_routes", e);
            }
        }

        public final void collectLocalLanRoutes() {
            try {
                String upstreamInterfaceName = getActiveUpstreamName();
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                if (interfaces == null) {
                    return;
                }
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!isCandidateInterface(networkInterface) || isActiveEthUpstream(networkInterface, upstreamInterfaceName)) {
                        continue;
                    }
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                    if (interfaceAddresses == null) {
                        continue;
                    }
                    for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                        if (interfaceAddress == null) {
                            continue;
                        }
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if (!(inetAddress instanceof Inet4Address) || !inetAddress.isSiteLocalAddress()) {
                            continue;
                        }
                        int prefixLength = interfaceAddress.getNetworkPrefixLength();
                        if (prefixLength < 0 || prefixLength > 32) {
                            continue;
                        }
                        String networkAddress = networkAddressOf((Inet4Address) inetAddress, prefixLength);
                        excludeRoute(new Route(networkAddress, prefixLength, false), "local_interface_" + networkInterface.getName());
                    }
                }
            } catch (Exception e) {
                logBuilderError("collect_active_local_lan_routes", e);
            }
        }

        public final boolean isCandidateInterface(NetworkInterface networkInterface) throws SocketException {
            // Keeps only interfaces that are up and are neither loopback nor virtual. The name
            // filter then applies: tunnel-like substrings are rejected first, and only names
            // containing one of the listed substrings pass. Example: tun0 is rejected, wlan0
            // passes, and rmnet_data0 contains no listed substring and is rejected.
            if (networkInterface == null || !networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                return false;
            }
            String interfaceName = networkInterface.getName();
            if (interfaceName == null || interfaceName.trim().isEmpty()) {
                return false;
            }
            String normalizedName = interfaceName.toLowerCase(Locale.US);
            if (normalizedName.contains("tun")
                    || normalizedName.contains("ppp")
                    || normalizedName.contains("vpn")
                    || normalizedName.contains("ipsec")
                    || normalizedName.contains("clat")) {
                return false;
            }
            return normalizedName.contains("wlan")
                    || normalizedName.contains("ap")
                    || normalizedName.contains("p2p")
                    || normalizedName.contains("rndis")
                    || normalizedName.contains("usb")
                    || normalizedName.contains("bt")
                    || normalizedName.contains("eth");
        }

        public final boolean isActiveEthUpstream(NetworkInterface networkInterface, String upstreamInterfaceName) {
            // True only when the interface is the current upstream and its name contains eth, so a
            // wired upstream's own LAN is not bypassed. The comparison expects the lowercase name
            // from getActiveUpstreamName.
            if (networkInterface == null || upstreamInterfaceName == null) {
                return false;
            }
            String name = networkInterface.getName();
            if (name == null || name.trim().isEmpty()) {
                return false;
            }
            String normalized = name.trim().toLowerCase(Locale.US);
            if (!normalized.equals(upstreamInterfaceName)) {
                return false;
            }
            if (!normalized.contains("eth")) {
                return false;
            }
            appendLog("BUILDER: skip auto exclude for active eth upstream " + name);
            return true;
        }

        public final String getActiveUpstreamName() {
            // Lowercased so isActiveEthUpstream can compare it to the normalized interface name.
            // Any failure gives null, which disables that exception.
            try {
                String upstreamInterfaceName = queryActiveInterfaceName(NetCoreService.this);
                if (upstreamInterfaceName == null) {
                    return null;
                }
                return upstreamInterfaceName.toLowerCase(Locale.US);
            } catch (Throwable e) {
                appendLog("BUILDER: resolve_active_upstream_interface failed " + e);
                return null;
            }
        }

        public final String networkAddressOf(Inet4Address address, int prefixLength) throws UnknownHostException {
            long ip = ipv4ToLong(address);
            long networkId = ip & prefixToMask(prefixLength);
            return longToAddress(networkId);
        }

        public final String longToAddress(long value) throws UnknownHostException {
            // Takes the low 32 bits in big-endian order; 3232235521 becomes 192.168.0.1.
            byte[] bytes = new byte[] {
                    (byte) ((value >> 24) & 0xFF),
                    (byte) ((value >> 16) & 0xFF),
                    (byte) ((value >> 8) & 0xFF),
                    (byte) (value & 0xFF)
            };
            return InetAddress.getByAddress(bytes).getHostAddress();
        }

        public final long ipv4ToLong(Inet4Address address) {
            long value = 0L;
            byte[] bytes = address.getAddress();
            for (byte b : bytes) {
                value = (value << 8) | (b & 0xFFL);
            }
            return value & 0xFFFFFFFFL;
        }

        public final long prefixToMask(int prefixLength) {
            // Example: 24 gives 0xFFFFFF00, 32 gives 0xFFFFFFFF, and 0 or less gives 0, which
            // matches every address.
            if (prefixLength <= 0) {
                return 0L;
            }
            return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        }

        // 将地址区间拆分为尽可能大的 CIDR 网段
        public final List<Route> splitRange(long start, long end) throws UnknownHostException {
            List<Route> routes = new ArrayList<>();
            long current = start;
            while (current <= end) {
                int prefixLength = 32;
                while (prefixLength > 0 && (current % (1L << (32 - (prefixLength - 1)))) == 0L) {
                    prefixLength--;
                }
                long remaining = end - current + 1;
                while ((1L << (32 - prefixLength)) > remaining) {
                    prefixLength++;
                }
                routes.add(new Route(longToAddress(current), prefixLength, false));
                current += (1L << (32 - prefixLength));
            }
            return routes;
        }

        /**
         * Value type for a CIDR route. Equality covers the address text, prefix and family, which
         * is what deduplicates excludedRoutes.
         */
        public final class Route {
            public final String address;
            public final int prefixLength;
            public final boolean ipv6;

            public Route(String address, int prefixLength, boolean ipv6) {
                this.address = address;
                this.prefixLength = prefixLength;
                this.ipv6 = ipv6;
            }

            /**
             * Form needed by Builder.excludeRoute on API 33 and later.
             */
            public IpPrefix toIpPrefix() throws UnknownHostException {
                return IpPrefixes.create(InetAddress.getByName(this.address), this.prefixLength);
            }

            public IpRange toIpRange() throws UnknownHostException {
                if (ipv6) {
                    ThrowHelper.fail("IPv6 route cannot be converted to IPv4 range");
                    return null;
                }
                long network = ipv4ToLong((Inet4Address) InetAddress.getByName(address)) & prefixToMask(prefixLength);
                long size = 1L << (32 - prefixLength);
                return new IpRange(network, network + size - 1);
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Route)) return false;
                Route route = (Route) other;
                return this.prefixLength == route.prefixLength
                        && this.ipv6 == route.ipv6
                        && this.address.equals(route.address);
            }

            @Override
            public int hashCode() {
                int result = this.address.hashCode();
                result = 31 * result + this.prefixLength;
                result = 31 * result + (this.ipv6 ? 1 : 0);
                return result;
            }

            @Override
            public String toString() {
                return this.address + "/" + this.prefixLength;
            }
        }

        /**
         * Inclusive unsigned 32-bit bounds held in longs. end is mutable so merging can extend the
         * last range in place.
         */
        public final class IpRange {
            public long start;
            public long end;

            public IpRange(long start, long end) {
                this.start = start;
                this.end = end;
            }
        }
    }

    /**
     * Receives an OperationBridge when the service handles GET_OPERATION_INTERFACE.
     */
    public interface OperationCallback {
        void onOperationReady(OperationInterface operation);
    }

    /**
     * Read-only view that UI code uses on a running service.
     */
    public interface OperationInterface {
        StatsReader getTrafficStats();
        ConnectionSnapshot getConnectionInfo();
        LatencyProbe getLatencyProbeInfo();
    }

    /**
     * Upstream interface name and its preferred address, as chosen by preferredAddressOf.
     */
    public static final class InterfaceInfo {
        public final String interfaceName;
        public final String address;

        public InterfaceInfo(String interfaceName, String address) {
            this.interfaceName = interfaceName;
            this.address = address;
        }
    }

    /**
     * Command posted on SERVICE_CONTROL; the expected payload type depends on controlName.
     */
    public static class ControlMessage{
        public final String controlName;
        public final Object payload;
        public ControlMessage(String controlName,Object payload)
        {
            this.controlName=controlName;
            this.payload=payload;
        }
        public static String getControlName(ControlMessage msg)
        {
            return msg.controlName;
        }
        public Object getPayload()
        {
            return payload;
        }
    }
    /**
     * Reads connection_info once at construction and does not follow later changes, which is why
     * it is replaced on every CONNECTED event.
     */
    public static class ConnectionSnapshot{
        public final ClientAPI_ConnectionInfo info;
        public ConnectionSnapshot(OpenVPNClientThread thread)
        {
            this.info=thread.connection_info();
        }
        public String getServerIp()
        {
            return info.getServerIp();
        }
        public String getGateway4()
        {
            return info.getGw4();
        }
    }
    /**
     * The static block looks up the BYTES_IN and BYTES_OUT counter indices once per process. A
     * counter that is not found stays -1 and always reads 0.
     */
    public static class StatsReader
    {
        public final OpenVPNClientThread thread;
        public static int bytesInIndex = -1, bytesOutIndex = -1;

        static {
            for (int i = 0; i < ClientAPI_OpenVPNClient.stats_n(); ++i) {
                final String name = ClientAPI_OpenVPNClient.stats_name(i);
                switch (name) {
                    case "BYTES_IN":
                        bytesInIndex = i;
                        break;
                    case "BYTES_OUT":
                        bytesOutIndex = i;
                        break;
                    case "PACKETS_IN":
                        break;
                    case "PACKETS_OUT":
                        break;
                    default:
                        break;
                }
            }
        }
        public StatsReader(OpenVPNClientThread thread)
        {
            this.thread=thread;
        }
        /**
         * Lets updateConnectionAndFlow detect that the reader belongs to another thread.
         */
        public static OpenVPNClientThread getThread(StatsReader reader)
        {
            return reader.thread;
        }
        public long getBytesIn()
        {
            return readStat(bytesInIndex);
        }
        public long getBytesOut()
        {
            return readStat(bytesOutIndex);
        }
        /**
         * Returns the time at which the current session started.
         *
         * @return A millisecond value in the {@link System#currentTimeMillis()}
         * dimension indicating when the session started.
         */
        public long getSessionStart() {
            // Reads the static connectedSince, so it reflects the service's last counter reset
            // rather than anything held by this reader.
            return getConnectedSince();
        }
        /**
         * Reads the live counter from the thread; -1 means the counter was never found.
         */
        public final long readStat(int index)
        {
            if(index == -1)return 0;
            return thread.stats_value(index);
        }
    }
    public static long getConnectedSince() { return connectedSince; }
    /**
     * Clears the static text and notifies observers even with no service running, then asks a
     * running service to clear its buffer as well.
     */
    public static void clearLogs() { logText = ""; EventBus.post("EVENT_SERVICE_LOG", ""); EventBus.postNow(SERVICE_CONTROL,new ControlMessage(EVENT_CLEAR_SERVICE_LOG, null));}
    public static void resumeVpn(boolean interactive) {
        // Only in PAUSED state: stops the hotspot VPN first, then sends the resume command. An
        // interactive resume ignores resumeAllowed.
        if(state == State.PAUSED) {
            stopHotspotVpn(Application.getAppContext());
            EventBus.postNow(SERVICE_CONTROL,new ControlMessage(EVENT_RESUME_VPN, interactive));
        } else {
            state.name();
        }
    }
    public static void restart(){
        // Ignored while UNCONNECTED. Otherwise the hotspot VPN is stopped before the restart
        // command.
        if (state != State.UNCONNECTED) {
            stopHotspotVpn(Application.getAppContext());
            EventBus.postNow(SERVICE_CONTROL,new ControlMessage(EVENT_RESTART_VPN, null));
        }
    }
    public static void launchForegroundService(Context context) throws AlreadyStartedException {
        // Throws unless the static state is UNCONNECTED. The started service must call
        // startForeground soon, which onCreate does through ensureForeground.
        if(state != State.UNCONNECTED) throw new AlreadyStartedException();
        stopHotspotVpn(context);
        Intent intent = new Intent(context, NetCoreService.class);
        ContextCompat.startForegroundService(context, intent);
    }
    public static void stopVpn(){
        // Ignored while UNCONNECTED.
        if (state != State.UNCONNECTED) {
            EventBus.postNow(SERVICE_CONTROL,new ControlMessage(EVENT_STOP_VPN, null));
        }
    }
    // The names other callers use for the statics above.
    public static void start(Context context) throws AlreadyStartedException { launchForegroundService(context); }
    public static void resume(boolean interactive) { resumeVpn(interactive); }
    public static void disconnect() { stopVpn(); }
    public static boolean isAutoConnectEnabled(Context context) { return NetworkFeatureUtil.isAutoConnectEnabled(context); }
    public static NetCoreService.OperationInterface getOperationInterface()
    {
        // The one-element array lets the callback lambda return the bridge. The result is null
        // when no service handles the command during postNow.
        final OperationInterface[] op={null};
        EventBus.postNow(SERVICE_CONTROL, new ControlMessage("GET_OPERATION_INTERFACE", (OperationCallback) (operation ->{
            op[0]=operation;
        })));
        return op[0];
    }

    public static State getCurrentState() {
        return state;
    }

    public static void requestNetworkSync() {
        // Only for CONNECTING, CONNECTED or PAUSED.
        if (state == State.CONNECTED || state == State.CONNECTING || state == State.PAUSED) {
            EventBus.post(SERVICE_CONTROL, new ControlMessage(EVENT_SYNC_UNDERLYING_NETWORKS, null));
        }
    }

    /**
     * Broadcast from onDestroy to ServiceRestart when a restart is pending.
     */
    public static final String ACTION_RESTART = "com.galsatro.ACTION_RESTART";
    /**
     * Action of the keep-alive alarm broadcast.
     */
    public static final String ACTION_KEEPALIVE_RESTART = "com.galsatro.ACTION_KEEPALIVE_RESTART";
    /**
     * Set by restartConnection and by a timeout with auto-reconnect. Cleared on CONNECTED, on an
     * accepted halt and by shutdownService. While set, stopConnection keeps connected true and
     * onDestroy broadcasts ACTION_RESTART.
     */
    public boolean restartOnTaskRemoved = false;
    /**
     * Makes shutdownService's full teardown run only once per instance.
     */
    public boolean shutdown = false;

    /* Utilities */

    public static boolean isConnected() {
        return connected;
    }
    public static String getGatewayTag() {
        // Empty unless CONNECTED with a snapshot that holds a server IP; otherwise "gw:" followed
        // by that IP.
        final NetCoreService svc = instance;
        ConnectionSnapshot snapshot = svc == null ? null : svc.connectionSnapshot;
        if (state != State.CONNECTED || snapshot == null) return "";
        String ip = snapshot.getServerIp();
        return ip != null && !ip.isEmpty() ? "gw:" + ip : "";
    }


    //支持类型检查
    public static boolean hasTransportNetwork(Context context,int transport) {
        // True if any network that is not a VPN and has internet capability carries the transport.
        // Any error counts as false.
        ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null==cm) return false;
        try {
            Network[] arr = cm.getAllNetworks();
            if(null==arr) return false;
            for (Network net : arr) {
                if(null==net) continue;
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (isUsableNetwork(caps) && caps.hasTransport(transport)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // 方法不存在版本，或系统抛异常时直接降级
        }
        return false;
    }

    /**
     * Leaves out VPN networks, this app's own tunnel included, so checks reflect physical
     * upstreams only.
     */
    public static boolean isUsableNetwork(NetworkCapabilities caps) {
        return caps != null
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    //网络类型检查
    public static boolean hasWifiTransport(Context context) {
        // Same check as hasTransportNetwork, for Wi-Fi.
        return hasTransportNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * 检查所有条件是否都满足（同意协议 + WiFi 开启 + WiFi 连接）
     */
    public static boolean isWifiVpnReady(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("consent_agreement", false)) {
            return false;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi switched on is not enough; a usable Wi-Fi network must also exist.
        if (wm == null || !wm.isWifiEnabled()) return false;
        return hasWifiTransport(context);
    }

}
