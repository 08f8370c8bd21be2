/*
 * Keeps one hotspot quota-sharing session in step with a remote quota service: it opens a session
 * when the hotspot comes up, renews it every 15 seconds while it runs, and closes it when the
 * hotspot, route or login changes. Hotspot and network events enter through onHotspotStatus, which
 * chooses between tryStartSession/startRequest (acquire), resumeLease/requestLease (heartbeat) and
 * stopSession/pollStatus (release). QuotaLease holds the active session and a generation number,
 * and every asynchronous callback checks that generation so that results from a superseded acquire
 * or release are dropped. Most public entry points re-post themselves onto the main looper before
 * touching the unsynchronized fields. stateVersion, sessionVersion and summaryRequestSeq mark
 * stale queued work and stale responses in the same way.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.api.ApiServer;
import com.galsatro.app.api.HotspotQuotaApi;
import com.galsatro.app.data.HotspotQuotaSessionData;
import com.galsatro.app.data.HotspotQuotaSummaryData;
import com.galsatro.app.hotspot.HotspotManager;
import com.galsatro.app.hotspot.HotspotQuotaGateway;
import com.galsatro.app.security.RuntimeProtection;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;

import java.util.UUID;

/**
 * Process-wide coordinator, reached through getInstance. All timers, retries and queued actions
 * run on the one main-looper handler.
 */
public final class HotspotQuotaManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    public static volatile HotspotQuotaManager sInstance;
    
    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    
    public SessionListener listener;
    /**
     * The last session data pushed to the listener. It is only replaced by non-null data, and
     * pollSummary can clear it.
     */
    public volatile HotspotQuotaSessionData session;
    public volatile HotspotQuotaSummaryData summary;
    public final QuotaLease lease = new QuotaLease();

    /**
     * Bumped by stopSession for every reason except MODE_CHANGED and HOTSPOT_STOP. tryStartSession
     * drops any retry whose captured value no longer matches, so an explicit stop cancels queued
     * starts.
     */
    public long stateVersion;
    /**
     * Only the response to the newest pollSummary call is applied. Older responses see a different
     * sequence number and are ignored.
     */
    public long summaryRequestSeq;
    /**
     * Bumped on each applySessionUpdate, so a summary requested before a session change is
     * discarded.
     */
    public long sessionVersion;
    /**
     * A single start deferred until the running release finishes. commitAcquire posts it and
     * clears the field, and stopSession clears it for non-keeping reasons.
     */
    public Runnable pendingAction;
    /**
     * Absolute elapsedRealtime deadline of the current lease. requestLease refuses to heartbeat
     * once it has passed.
     */
    public long leaseDeadlineMillis;
    /**
     * True while resumeRunnable is posted, so scheduleResume never posts it twice.
     */
    public boolean resumeScheduled;
    /**
     * True from the start of a heartbeat until its response is handled or the route check fails.
     * While it is true, scheduleResume posts nothing.
     */
    public boolean leaseInFlight;
    /**
     * Set by prepareStart or after a successful open while the hotspot is not yet up. While it is
     * set, a DHCP-off status does not stop the session and resumeLease postpones the heartbeat.
     */
    public boolean startRequested;
    /**
     * The pending heartbeat retry, kept so that stopSession can remove it from the handler.
     */
    public Runnable retryRunnable;

    public interface SessionListener {
        void onSessionChanged(HotspotQuotaSessionData session);
    }

    /**
     * Re-checks the deadline when it fires, because the lease may already have ended or a later
     * startLeaseTimer may have moved the deadline.
     */
    public final Runnable leaseExpiryRunnable = () -> {
        if (hasActiveLease() && SystemClock.elapsedRealtime() >= leaseDeadlineMillis) {
            endSession("LEASE_EXPIRED");
        }
    };
    /**
     * Clears the flag before resuming so that resumeLease's own scheduleResume call can post
     * again.
     */
    public final Runnable resumeRunnable = () -> {
        resumeScheduled = false;
        resumeLease();
    };

    public HotspotQuotaManager(Context context) {
        this.appContext = context.getApplicationContext();
        // The stop action uses a reason that bumps stateVersion and drops pendingAction, so any
        // queued start is abandoned as well.
        RuntimeProtection.registerStopAction(this, () -> stopSession("HOTSPOT_STOP_REQUESTED"));
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static HotspotQuotaManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HotspotQuotaManager.class) {
                if (sInstance == null) {
                    sInstance = new HotspotQuotaManager(context);
                }
            }
        }
        return sInstance;
    }

    public HotspotQuotaSessionData getCurrentSession() { return session; }
    public HotspotQuotaSessionData getLeaseSession() { return lease.getActiveSession(); }
    public HotspotQuotaSummaryData getSummary() { return summary; }
    public boolean hasActiveLease() { return lease.getActiveSession() != null; }

    /**
     * A null owner counts as alive, so calls made without a lifecycle, such as the start from
     * onHotspotStatus, are never cancelled for lifecycle reasons.
     */
    public static boolean isNotDestroyed(LifecycleOwner owner) {
        return owner == null || owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    public static boolean isOwnerActive(LifecycleOwner owner) {
        return isNotDestroyed(owner);
    }

    public void onHotspotStatus(HotspotManager.HotspotStatus2 status) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> onHotspotStatus(status));
            return;
        }
        // Once DHCP is on or a client is connected, the hotspot is up and the pending-start guard
        // is no longer needed.
        if (status.dhcpEnabled || status.connected) {
            startRequested = false;
        }
        // A connected client without DHCP keeps the current lease alive instead of stopping it.
        if (!status.dhcpEnabled && status.connected) {
            scheduleResume();
            return;
        }
        // With the hotspot down, the session is stopped unless an acquire or a requested start is
        // still in progress. HOTSPOT_STOP keeps stateVersion, so queued starts survive.
        if (!status.dhcpEnabled) {
            if (lease.isAcquiring() || startRequested) return;
            stopSession("HOTSPOT_STOP");
            return;
        }
        if (!HotspotManager.getInstance(appContext).isRunning()) {
            return;
        }
        // An existing lease whose route still matches only needs the heartbeat loop.
        if (hasActiveLease() && isRouteValid(lease.getActiveSession())) {
            scheduleResume();
            return;
        }
        if (lease.isAcquiring() || lease.isReleasing()) return;
        // With the network service CONNECTED, a node-bytes session is opened only if autoRenew is
        // on and apBand is non-empty; otherwise nothing starts. When the service is not CONNECTED,
        // a DIRECT_TIME session is opened with an empty node id.
        boolean canLeaseNode = NetCoreService.getCurrentState() == ServiceState.State.CONNECTED;
        if (canLeaseNode && (!status.autoRenew || TextUtils.isEmpty(status.apBand))) {
            return;
        }

        // No owner is passed, so this start cannot be cancelled by a lifecycle, and any failure or
        // error turns the hotspot off.
        startSession(null,
                canLeaseNode ? "NODE_BYTES" : "DIRECT_TIME",
                canLeaseNode ? NetCoreService.getGatewayTag() : "",
                new StartCallback() {
                    @Override public void onError(Exception e) {
                        HotspotManager.getInstance(appContext).disableHotspot();
                    }
                    @Override public void onFailure(int code, String message) {
                        HotspotManager.getInstance(appContext).disableHotspot();
                    }
                });
    }

    /**
     * Lets a caller announce a hotspot start ahead of the status change, so the DHCP-off status
     * seen during startup does not stop the session.
     */
    public void prepareStart() {
        startRequested = true;
    }

    public void clearStartRequested() {
        startRequested = false;
    }

    /**
     * Any service state change is handled by re-running the hotspot decision with a fresh
     * snapshot; the state argument itself is not read.
     */
    public void onServiceStateChanged(ServiceState.State state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> onServiceStateChanged(state));
            return;
        }
        onHotspotStatus(HotspotManager.getInstance(appContext).getSnapshot());
    }

    /**
     * By default, onCancelled forwards to onFinished, so a cancelled poll still reaches the
     * finishing hook.
     */
    public static abstract class SummaryCallback {
        public abstract void onSummary(HotspotQuotaSummaryData summary);
        public void onCancelled() { onFinished(); }
        public void onFailure(int code, String message) {}
        public void onError(Exception error) {}
        public void onFinished() {}
    }

    public static abstract class StartCallback {
        public void onStarted() {}
        public void onSession(HotspotQuotaSessionData session) {}
        public abstract void onFailure(int code, String message);
        public abstract void onError(Exception error);
        public void onCancelled() {}
        public void onLease(long retryAfterSeconds) {}
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Results are delivered only while the owner is not destroyed. Error and failure callbacks are
     * also limited to the newest request, while cancel and complete callbacks are not.
     */
    public void pollSummary(LifecycleOwner owner, SummaryCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> pollSummary(owner, callback));
            return;
        }
        // Captures the request number and the session version, so the response can be checked
        // against any requests or session changes that happened meanwhile.
        final long requestSeq = ++summaryRequestSeq;
        final long versionAtStart = sessionVersion;
        new HotspotQuotaApi().getQuotaSummary().start(new ApiCallback() {
            @Override public void onSuccess(Object data) {
                handleSummary((HotspotQuotaSummaryData) data);
            }

            private void handleSummary(HotspotQuotaSummaryData data) {
                // Ignore stale responses and older server snapshots
                if (requestSeq != summaryRequestSeq || versionAtStart != sessionVersion
                        || data == null
                        || (summary != null && data.getServer_time() < summary.getServer_time())) {
                    return;
                }
                summary = data;
                // A summary at least as new as the cached session replaces it. For example, a
                // session with server_time 100 is cleared by a summary with server_time 105. The
                // listener is not notified of this.
                if (session != null && data.getServer_time() >= session.getServer_time()) {
                    session = null;
                }
                if (isOwnerActive(owner) && callback != null) {
                    callback.onSummary(data);
                }
            }

            @Override
            public void onCancelled() {
                if (isOwnerActive(owner) && callback != null) {
                    callback.onCancelled();
                }
            }

            @Override
            public void onError(Exception e) {
                if (requestSeq == summaryRequestSeq && isOwnerActive(owner) && callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (requestSeq == summaryRequestSeq && isOwnerActive(owner) && callback != null) {
                    callback.onFailure(code, message);
                }
            }

            @Override
            public void onComplete() {
                if (isOwnerActive(owner) && callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    public void startSession(LifecycleOwner owner, String mode, String nodeId, StartCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> startSession(owner, mode, nodeId, callback));
            return;
        }
        // Every start begins at attempt 0 with the current stateVersion, which all of its retries
        // carry as the captured value.
        tryStartSession(owner, mode, nodeId, callback, 0, stateVersion);
    }

    public void tryStartSession(LifecycleOwner owner, String mode, String nodeId,
                                StartCallback callback, int attempt, long captured) {
        // Stale or cancelled attempts end silently, without any callback.
        if (!isNotDestroyed(owner) || captured != stateVersion
                || !RuntimeProtection.checkBeforeOperation()) {
            return;
        }
        // While a release is running, the first start waits in pendingAction. Later starts poll
        // every 250 ms, 20 times (about 5 seconds), before failing with code 409.
        if (lease.isReleasing()) {
            if (pendingAction == null) {
                // Run again once the running release has finished
                pendingAction = () -> tryStartSession(owner, mode, nodeId, callback, 0, captured);
            } else if (attempt < 20) {
                handler.postDelayed(() -> tryStartSession(
                        owner, mode, nodeId, callback, attempt + 1, captured), 250L);
            } else if (callback != null) {
                callback.onFailure(409, "正在准备热点，请稍候。");
            }
            return;
        }
        // An acquire that is already running is waited out the same way: retries every 250 ms,
        // then code 409 after attempt 20.
        if (lease.isAcquiring()) {
            if (attempt < 20) {
                handler.postDelayed(() -> tryStartSession(
                        owner, mode, nodeId, callback, attempt + 1, captured), 250L);
            } else if (callback != null) {
                callback.onFailure(409, "正在准备热点，请稍候。");
            }
            return;
        }
        HotspotQuotaSessionData activeSession = lease.getActiveSession();
        if (activeSession != null) {
            // A lease for a different mode or node is stopped with MODE_CHANGED, which leaves
            // stateVersion unchanged, so the queued restart still matches its captured value.
            if (!QuotaLease.isValidSession(activeSession, mode, nodeId)
                    || !activeSession.canStartForMode(mode)) {
                pendingAction = () -> tryStartSession(
                        owner, mode, nodeId, callback, 0, captured);
                stopSession("MODE_CHANGED");
                return;
            }
            // A matching lease is handed back as is, without a new request.
            if (callback != null) {
                callback.onSession(activeSession);
            }
            return;
        }
        // The session last retired for this mode and node is sent along with the open request.
        HotspotQuotaSessionData retiredSessionForNode =
                lease.getRetiredSessionForNode(mode, nodeId);
        // The generation returned here ties every later response of this acquire to it.
        long generation = lease.beginAcquire();
        if (callback != null) callback.onStarted();
        // The login token and start time are captured here. The token lets later steps detect a
        // login change, and the start time feeds the clock offset in startLeaseTimer.
        startRequest(owner, callback, mode, nodeId, generation,
                new HotspotQuotaApi().openQuotaSession(mode, nodeId, getDeviceId(),
                        newRequestId(), DeviceInfo.collect(appContext), retiredSessionForNode),
                0, SystemClock.elapsedRealtime(), APPV1Client.token);
    }

    public void startRequest(LifecycleOwner owner, StartCallback callback,
                             String mode, String nodeId, long generation,
                             ApiServer.ApiHandler call, int attempt, long startedAt,
                             String requestMainToken) {
        // Ends silently once the acquire has been superseded or finished, or while the app is
        // blocked.
        if (lease.getGeneration() != generation || !lease.isAcquiring()
                || RuntimeProtection.isBlocked()) {
            return;
        }
        // A destroyed owner or a changed login token cancels the acquire. The callback is only
        // told if this call was the one that cancelled it.
        if (!isNotDestroyed(owner) || !TextUtils.equals(requestMainToken, APPV1Client.token)) {
            if (lease.cancelAcquire(generation) && isNotDestroyed(owner) && callback != null) {
                callback.onFailure(403, "登录状态已变化，请重新开启热点。");
                callback.onCancelled();
            }
            return;
        }
        // Set whenever a retry is scheduled, so that a later onCancelled from this attempt neither
        // cancels the acquire the retry still needs nor reports a cancellation.
        final boolean[] retried = new boolean[]{false};
        call.start(new ApiCallback() {
            @Override public void onSuccess(Object data) {
                handleSuccess((HotspotQuotaSessionData) data);
            }

            private void handleSuccess(HotspotQuotaSessionData session) {
                // When blocked, the acquire is cancelled locally and the session the server just
                // opened is closed.
                if (RuntimeProtection.isBlocked()) {
                    lease.cancelAcquire(generation);
                    if (session != null) {
                        cancelRemoteStart(session);
                    }
                    return;
                }
                if (!TextUtils.equals(requestMainToken, APPV1Client.token)) {
                    if (lease.cancelAcquire(generation) && isOwnerActive(owner) && callback != null) {
                        callback.onFailure(403, "登录状态已变化，请重新开启热点。");
                    }
                    return;
                }
                if (session == null) {
                    if (lease.cancelAcquire(generation) && isOwnerActive(owner) && callback != null) {
                        callback.onFailure(100000, "共享会话未返回有效结果");
                    }
                    return;
                }
                // If the acquire was superseded while in flight, the server session from this
                // response is closed, so it is not left open remotely.
                if (!lease.completeAcquire(generation, session)) {
                    cancelRemoteStart(session);
                    return;
                }
                // The route may have changed during the request. The new lease is released and the
                // hotspot turned off.
                if (!isRouteValid(session)) {
                    stopSession("ROUTE_CHANGED");
                    HotspotManager.getInstance(appContext).disableHotspot();
                    if (isOwnerActive(owner) && callback != null) {
                        callback.onFailure(409, "线路状态已变化，请重新开启热点。");
                    }
                    return;
                }
                // The lease deadline is measured from the request start, so time spent in transit
                // counts against it.
                if (!startLeaseTimer(session, startedAt)) {
                    endSession("LEASE_EXPIRED");
                    if (isOwnerActive(owner) && callback != null) {
                        callback.onFailure(409, "连接已超时，请重新开启热点。");
                    }
                    return;
                }
                // An owner destroyed after success stops the fresh session, without any callback.
                if (!isOwnerActive(owner)) {
                    stopSession("START_CANCELLED");
                    return;
                }
                HotspotManager.HotspotStatus2 snapshot = HotspotManager.getInstance(appContext).getSnapshot();
                // True only while the hotspot is not yet up. This keeps the following DHCP-off
                // status from stopping the new session.
                startRequested = !snapshot.dhcpEnabled && !snapshot.connected;
                applySessionUpdate(session);
                notifyListener();
                // Starts the 15-second heartbeat loop for the new lease.
                scheduleResume();
                if (callback != null) callback.onSession(session);
            }

            @Override
            public void onCancelled() {
                if (!retried[0]) lease.cancelAcquire(generation);
                if (!retried[0] && isOwnerActive(owner) && callback != null) {
                    callback.onCancelled();
                }
            }

            @Override
            public void onError(Exception error) {
                // Network errors are retried up to 4 times with the same call object, after 450,
                // 900, 1350 and 1800 ms. After that, the acquire is cancelled and the error
                // reported.
                if (attempt < 4) {
                    retried[0] = true;
                    handler.postDelayed(() -> startRequest(owner, callback, mode, nodeId,
                            generation, call, attempt + 1, startedAt, requestMainToken),
                            450L * (attempt + 1));
                    return;
                }
                if (lease.cancelAcquire(generation) && isOwnerActive(owner) && callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onFailureWithData(int code, String message, Object data) {
                HotspotQuotaSessionData sd = (HotspotQuotaSessionData) data;
                handleFailure(code, message, sd);
            }

            // There are three paths. A server-suggested backoff retries with a fresh start time
            // and reports the wait through onLease. A retryable error retries after a linear 450
            // ms step. Anything else cancels the acquire and reports the mapped message.
            private void handleFailure(int code, String message, HotspotQuotaSessionData sd) {
                String reason = sd == null ? "" : sd.getReason();
                String userMessage = describeError(reason, message);
                long backoffDelay = CountdownClock.computeRetryDelayMillis(
                        reason, sd == null ? 0L : sd.getRetry_after_seconds(), attempt);
                if (backoffDelay > 0 && lease.getGeneration() == generation
                        && lease.isAcquiring()) {
                    retried[0] = true;
                    if (isOwnerActive(owner) && callback != null) {
                        callback.onLease(sd.getRetry_after_seconds());
                    }
                    handler.postDelayed(() -> startRequest(owner, callback, mode, nodeId,
                                    generation, call, attempt + 1,
                                    SystemClock.elapsedRealtime(), requestMainToken),
                            backoffDelay);
                } else if (isRetryableStartError(attempt, code, message, reason)) {
                    retried[0] = true;
                    handler.postDelayed(() -> startRequest(owner, callback, mode, nodeId,
                            generation, call, attempt + 1, startedAt, requestMainToken),
                            450L * (attempt + 1));
                } else if (lease.cancelAcquire(generation) && isOwnerActive(owner)
                        && callback != null) {
                    callback.onFailure(code, userMessage);
                }
            }
        });
    }

    /**
     * Only code 100000 with a non-empty message is retried, and only for the first 4 attempts. For
     * example, attempt 1 with reason TEMP is retried, while GATEWAY_NOT_READY is never retried,
     * even if the message matches.
     */
    public boolean isRetryableStartError(int attempt, int code, String message, String reason) {
        if (attempt >= 4 || code != 100000 || TextUtils.isEmpty(message)) {
            return false;
        }
        if (TextUtils.equals(reason, "GATEWAY_NOT_READY")
                || TextUtils.equals(reason, "GATEWAY_NOT_REGISTERED")) {
            return false;
        }
        return TextUtils.equals(reason, "TEMP")
                || TextUtils.equals(reason, "BUCKET_MISSING")
                || TextUtils.equals(reason, "DIRECT_BUCKET_MISSING")
                || message.contains("共享会话暂不可用")
                || message.contains("线路服务暂未就绪")
                || message.contains("共享额度数据暂不可用")
                || message.contains("移动热点暂不可用")
                || message.contains("移动热点连接未能完成")
                || message.contains("共享额度暂不可用");
    }

    /**
     * Gateway and bucket reasons get fixed user texts. Otherwise the server message is used, or a
     * generic text when it is empty.
     */
    public String describeError(String reason, String message) {
        if (TextUtils.equals(reason, "GATEWAY_NOT_READY")
                || TextUtils.equals(reason, "GATEWAY_NOT_REGISTERED")) {
            return "当前线路暂不支持热点共享，请切换线路后重试。";
        }
        if (TextUtils.equals(reason, "BUCKET_MISSING")
                || TextUtils.equals(reason, "DIRECT_BUCKET_MISSING")) {
            return "共享额度正在初始化，请稍后重试。";
        }
        return TextUtils.isEmpty(message) ? "共享额度暂不可用，请稍后重试。" : message;
    }

    public void stopSession(String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> stopSession(reason));
            return;
        }
        // Mode changes and hotspot stops keep the queued start alive
        if (!"MODE_CHANGED".equals(reason)
                && !"HOTSPOT_STOP".equals(reason)) {
            stateVersion++;
            pendingAction = null;
        }
        // Read before beginRelease, which may change the lease's active session.
        HotspotQuotaSessionData oldSession = lease.getActiveSession();
        startRequested = false;
        // A negative generation means no release could begin. The function returns, and only
        // startRequested (and, for other reasons, stateVersion) have changed.
        long generation = lease.beginRelease();
        if (generation < 0) {
            return;
        }
        // Local teardown happens at once: the gateway session is cleared, resources are released,
        // all timers are cancelled and the listener is notified. The server close follows
        // asynchronously.
        HotspotQuotaGateway.setSession(null);
        HotspotManager hotspotManager = HotspotManager.peekInstance();
        if (hotspotManager != null) hotspotManager.releaseResources();
        handler.removeCallbacks(resumeRunnable);
        handler.removeCallbacks(leaseExpiryRunnable);
        if (retryRunnable != null) handler.removeCallbacks(retryRunnable);
        retryRunnable = null;
        leaseDeadlineMillis = 0;
        resumeScheduled = false;
        leaseInFlight = false;
        notifyListener();

        // With no session to close, for example when stopping during an acquire, the release
        // finishes at once and any pending start is posted.
        if (oldSession == null) {
            commitAcquire(generation, null);
            return;
        }

        ApiServer.ApiHandler call = new HotspotQuotaApi().closeQuotaSession(oldSession.getSession_id(),
                oldSession.getLease_token(), reason);
        // The close is retried until the lease would have expired, capped at one day. For example,
        // expires_at 1000 and server_time 940 give 60 s, so the deadline is now plus 60000 ms. An
        // already expired lease gives a deadline of now.
        long remainingSeconds = Math.max(0L, oldSession.getExpires_at() - oldSession.getServer_time());
        long statusTimeoutMs = SystemClock.elapsedRealtime()
                + Math.min(86400L, remainingSeconds) * 1000L;
        pollStatus(generation, call, APPV1Client.token, statusTimeoutMs, 0);
    }

    /**
     * Sends the close call and retries it on error until the deadline. Any response or the
     * deadline ends the release through commitAcquire.
     */
    public void pollStatus(long generation, ApiServer.ApiHandler call, String requestMainToken,
                           long deadlineMillis, int attempt) {
        if (lease.getGeneration() != generation || !lease.isReleasing()) return;
        // After a login change, the release is finished without data, the queued start is dropped
        // and the hotspot is turned off.
        if (!TextUtils.equals(requestMainToken, APPV1Client.token)) {
            pendingAction = null;
            commitAcquire(generation, null);
            HotspotManager.getInstance(appContext).disableHotspot();
            return;
        }
        call.start(new ApiCallback() {
            @Override public void onSuccess(Object data) {
                applySession((HotspotQuotaSessionData) data);
            }

            private void applySession(HotspotQuotaSessionData data) {
                commitAcquire(generation, data);
            }

            @Override public void onError(Exception error) { scheduleRetry(); }
            @Override public void onFailure(int code, String message) { scheduleRetry(); }

            private void scheduleRetry() {
                if (lease.getGeneration() != generation || !lease.isReleasing()) return;
                if (SystemClock.elapsedRealtime() >= deadlineMillis) {
                    commitAcquire(generation, null);
                    return;
                }
                // Exponential backoff, capped at 15 seconds
                int shift = Math.min(attempt, 4);
                // Delays are 1, 2, 4 and 8 s for attempts 0 to 3. From attempt 4 on, the shift
                // stays at 4 (16 s), which is capped to 15 s.
                long delay = Math.min(15_000L, 1_000L << shift);
                handler.postDelayed(() -> pollStatus(
                        generation, call, requestMainToken, deadlineMillis, attempt + 1), delay);
            }
        });
    }

    /**
     * Ends a release. endRelease rejects stale generations. Null data leaves the last session in
     * place but still bumps sessionVersion. The pending action is posted rather than run inline,
     * so it runs after the current call returns.
     */
    public void commitAcquire(long generation, HotspotQuotaSessionData newSession) {
        if (!lease.endRelease(generation, newSession)) {
            return;
        }
        applySessionUpdate(newSession);
        notifyListener();
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) handler.post(action);
    }

    /**
     * Null still bumps the version, so in-flight summaries are discarded even when no new data
     * arrived.
     */
    public void applySessionUpdate(HotspotQuotaSessionData data) {
        sessionVersion++;
        if (data != null) session = data;
    }

    /**
     * Best-effort server close with an empty callback. It is skipped when the id or token is
     * empty, since the close call needs both.
     */
    public void cancelRemoteStart(HotspotQuotaSessionData startedSession) {
        if (startedSession == null || TextUtils.isEmpty(startedSession.getSession_id())
                || TextUtils.isEmpty(startedSession.getLease_token())) {
            return;
        }
        new HotspotQuotaApi().closeQuotaSession(startedSession.getSession_id(),
                startedSession.getLease_token(), "START_CANCELLED").start(new ApiCallback() {});
    }

    /**
     * A route mismatch re-runs the status decision instead of sending a heartbeat. A requested
     * start postpones the heartbeat by another 15 s. Otherwise, one heartbeat with the next client
     * sequence is sent.
     */
    public void resumeLease() {
        HotspotQuotaSessionData leaseSession = lease.getActiveSession();
        if (leaseSession == null || lease.isReleasing()) return;
        if (!isRouteValid(leaseSession)) {
            onServiceStateChanged(NetCoreService.getCurrentState());
            return;
        }
        if (startRequested) {
            scheduleResume();
            return;
        }
        long generation = lease.getGeneration();
        // Blocks scheduleResume until the response is handled, so heartbeats never overlap.
        leaseInFlight = true;
        ApiServer.ApiHandler call = new HotspotQuotaApi().heartbeatQuotaSession(
                leaseSession.getSession_id(), leaseSession.getLease_token(),
                lease.nextClientSeq(),
                true);
        requestLease(leaseSession, generation, call, APPV1Client.token,
                SystemClock.elapsedRealtime(), 0);
    }

    public void requestLease(HotspotQuotaSessionData leaseSession, long generation,
                             ApiServer.ApiHandler call, String requestMainToken,
                             long startedAt, int retryCount) {
        // Stops if the lease was released or replaced since this heartbeat began.
        if (!lease.matchesActiveSession(generation, leaseSession.getSession_id())) return;
        // This run is the pending retry, so it no longer needs to be cancellable.
        retryRunnable = null;
        if (!isRouteValid(leaseSession)) {
            leaseInFlight = false;
            onServiceStateChanged(NetCoreService.getCurrentState());
            return;
        }
        // A login change or a passed deadline ends the session and turns the hotspot off.
        if (!TextUtils.equals(requestMainToken, APPV1Client.token)
                || SystemClock.elapsedRealtime() >= leaseDeadlineMillis) {
            endSession("LEASE_UNAVAILABLE");
            return;
        }
        call.start(new ApiCallback() {
            @Override public void onSuccess(Object data) {
                handleLease((HotspotQuotaSessionData) data);
            }

            private void handleLease(HotspotQuotaSessionData newLeaseSession) {
                if (!lease.matchesActiveSession(generation, leaseSession.getSession_id())) return;
                if (!isRouteValid(leaseSession)) {
                    leaseInFlight = false;
                    onServiceStateChanged(NetCoreService.getCurrentState());
                    return;
                }
                if (!TextUtils.equals(requestMainToken, APPV1Client.token)) {
                    endSession("LEASE_UNAVAILABLE");
                    return;
                }
                if (newLeaseSession == null) {
                    retryOrFail(true, "EMPTY_RESPONSE");
                    return;
                }
                // A renewal the lease rejects is treated like a transient error and retried.
                if (!lease.renewLease(generation, newLeaseSession)) {
                    retryOrFail(true, "INVALID_RESPONSE");
                    return;
                }

                // Cleared before scheduleResume runs below, otherwise the next heartbeat could not
                // be posted.
                leaseInFlight = false;
                applySessionUpdate(newLeaseSession);
                notifyListener();
                // Exhausted quota or a closed, expiring or expired state ends the lease. A lease
                // that may forward restarts the expiry timer. Otherwise, only the next heartbeat
                // is scheduled, and the old deadline stays.
                if (LeaseMath.isQuotaExhausted(newLeaseSession)
                        || "CLOSED".equals(newLeaseSession.getState())
                        || "EXPIRED".equals(newLeaseSession.getState())
                        || "CLOSING".equals(newLeaseSession.getState())) {
                    endSession("LEASE_UNAVAILABLE");
                } else if (newLeaseSession.canStartForMode(leaseSession.getMode())
                        && newLeaseSession.isCan_forward()) {
                    // startedAt is the first attempt of this heartbeat, so time spent in retries
                    // counts toward the transit time.
                    if (!startLeaseTimer(newLeaseSession, startedAt)) {
                        endSession("LEASE_EXPIRED");
                    } else {
                        scheduleResume();
                    }
                } else {
                    scheduleResume();
                }
            }

            @Override
            public void onError(Exception error) {
                retryOrFail(true, error.getClass().getSimpleName());
            }

            @Override
            public void onFailureWithData(int code, String message, Object data) {
                HotspotQuotaSessionData newLeaseSession = (HotspotQuotaSessionData) data;
                String reason = newLeaseSession == null ? null : newLeaseSession.getReason();
                // Reasons that LeaseMath treats as terminal are not retried and end the session.
                retryOrFail(!LeaseMath.isTerminalErrorCode(reason), "API_" + code);
            }

            // Retries reuse the same call, and the count is capped at 4. A negative delay (not
            // eligible, or the token changed) ends the session with SHARING_REJECTED.
            // leaseInFlight stays set while retrying, so no second heartbeat is posted.
            private void retryOrFail(boolean eligible, String errorClass) {
                if (!lease.matchesActiveSession(generation, leaseSession.getSession_id())) return;
                if (!isRouteValid(leaseSession)) {
                    leaseInFlight = false;
                    onServiceStateChanged(NetCoreService.getCurrentState());
                    return;
                }
                long delay = eligible
                        && TextUtils.equals(requestMainToken, APPV1Client.token)
                        ? LeaseMath.computeBackoffMillis(retryCount) : -1L;
                if (delay >= 0) {
                    retryRunnable = () -> requestLease(leaseSession, generation, call,
                            requestMainToken, startedAt,
                            Math.min(4, retryCount + 1));
                    handler.postDelayed(retryRunnable, delay);
                } else {
                    endSession("SHARING_REJECTED");
                }
            }
        });
    }

    public boolean startLeaseTimer(HotspotQuotaSessionData activeSession, long startedAt) {
        long now = SystemClock.elapsedRealtime();
        // Elapsed time since the request started, never negative. It is passed both to the
        // deadline math and to the gateway.
        long deviceToServerMs = Math.max(0L, now - startedAt);
        long remainingMs = LeaseMath.computeRemainingMillis(
                activeSession.getServer_time(), activeSession.getExpires_at(), deviceToServerMs);
        if (remainingMs <= 0) return false;
        // Guard against overflow of the absolute deadline
        leaseDeadlineMillis = remainingMs <= Long.MAX_VALUE - now
                ? now + remainingMs : Long.MAX_VALUE;
        // Replaces any earlier expiry timer, so only the newest deadline fires.
        handler.removeCallbacks(leaseExpiryRunnable);
        handler.postDelayed(leaseExpiryRunnable, remainingMs);
        HotspotQuotaGateway.updateSession(activeSession, deviceToServerMs);
        return true;
    }

    public void scheduleResume() {
        if (resumeScheduled || leaseInFlight || !hasActiveLease() || lease.isReleasing()) return;
        // Stores postDelayed's result, so a post the handler refuses leaves the flag false.
        resumeScheduled = handler.postDelayed(resumeRunnable, 15_000L);
    }

    public boolean isRouteValid(HotspotQuotaSessionData activeSession) {
        // The session's route counts as valid according to QuotaLease, given the current service
        // state, gateway tag and connection.
        return QuotaLease.isValidSessionWithFallback(activeSession,
                NetCoreService.getCurrentState() == ServiceState.State.CONNECTED,
                NetCoreService.getGatewayTag(), NetCoreService.isConnected());
    }

    /**
     * Stops the session and also turns the hotspot off, unlike stopSession alone.
     */
    public void endSession(String reason) {
        stopSession(reason);
        HotspotManager.getInstance(appContext).disableHotspot();
    }

    public void notifyListener() {
        // Reads the listener once, so a concurrent setListener(null) cannot cause a null call.
        SessionListener l = listener;
        if (l != null) l.onSessionChanged(session);
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the model and SDK level, such as "MODEL:33", when ANDROID_ID is empty.
        return TextUtils.isEmpty(id) ? Build.MODEL + ":" + Build.VERSION.SDK_INT : id;
    }

    public static String newRequestId() {
        // A random UUID without its four dashes: 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
