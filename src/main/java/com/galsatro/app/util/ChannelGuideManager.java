/*
 * Tracks, per signed-in user and session token, whether a channel guide should be shown, and keeps
 * that state in step with a server. refresh runs only in the main process and on the main thread.
 * When the username or token hash changes, it reloads the cached state from preferences. It then
 * asks the state for the next action and sends a background POST. The result is applied back on
 * the main thread only if the version, token and user still match. Failures schedule a delayed
 * retry. Successes persist the state, notify listeners and call refresh again.
 */
package com.galsatro.app.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.api.ApiResponse;
import com.galsatro.app.api.ClientDecorator;
import com.galsatro.app.data.ChannelGuideData;
import com.galsatro.app.data.UserData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.SignedParamsBuilder;
import unnamed.BackgroundExecutor;
import unnamed.SessionPrefs;

public final class ChannelGuideManager {
    /**
     * Created lazily by getInstance, which stores the application context so the singleton does
     * not hold an activity.
     */
    public static ChannelGuideManager instance;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public final Set<Runnable> listeners = new HashSet<>();
    public final boolean isMainProcess;
    /**
     * Stored once so that removeCallbacks can cancel earlier posted refreshes, because a new
     * method reference on each call would not match the posted one.
     */
    public final Runnable refreshTask;
    public String username = "";
    /**
     * SHA-256 hex of the session token read in refresh, or empty when there is no token; the raw
     * token is not kept in a field.
     */
    public String keyHash = "";
    public ChannelGuideState guideState = new ChannelGuideState(false, false, "");
    /**
     * Incremented on every user or token change so that responses to requests sent for the
     * previous identity are dropped in the response callback.
     */
    public long stateVersion;
    /**
     * requestPending stops a second request while one is in flight; retryCount picks the backoff
     * delay; retryAt is an elapsedRealtime deadline before which refresh only reschedules itself.
     */
    public boolean requestPending;
    public int retryCount;
    public long retryAt;

    public ChannelGuideManager(Context applicationContext) {
        refreshTask = this::refresh;
        context = applicationContext;
        isMainProcess = isMainProcess(context);
        prefs = context.getSharedPreferences("channel_guide", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ChannelGuideManager getInstance(Context context) {
        if (instance == null) instance = new ChannelGuideManager(context.getApplicationContext());
        return instance;
    }

    /**
     * On API 28 and later it compares the current process name directly; older versions search the
     * running processes for this pid, and return false if the manager or the entry is unavailable.
     */
    public static boolean isMainProcess(Context context) {
        if (Build.VERSION.SDK_INT >= 28) return context.getPackageName().equals(Application.getProcessName());
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) return context.getPackageName().equals(process.processName);
        }
        return false;
    }

    public void reset(String accountKey) {
        // Ignores keys built for another account, for example one captured before a switch, and
        // calls made while no user or token is loaded.
        if (!accountKey.equals(key()) || username.isEmpty() || keyHash.isEmpty()) return;
        guideState.markAcknowledged();
        persistState();
        // Clearing the backoff deadline lets the refresh below send right away instead of waiting
        // out an earlier failure.
        retryAt = 0L;
        notifyListeners();
        refresh();
    }

    public void addListener(Runnable listener) { listeners.add(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    public final boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public final void notifyListeners() {
        // Iterates over a copy so a listener can add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (Runnable listener : new HashSet<>(listeners)) listener.run();
    }

    public String key() { 
    	// A key matches only when both the username and the token hash are the same; the newline
    	// separates the two parts.
    	return username + "\n" + keyHash;
    }

    public static String sha256Hex(String value) {
        // Null or empty input gives an empty string rather than a digest, so a missing user or
        // token stays empty and fails the isEmpty checks in refresh and reset.
        if (value == null || value.isEmpty()) return "";
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Each byte is masked to 0–255 and written as two lowercase hex digits, so the 32-byte
            // digest gives 64 characters.
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void refresh() {
        if (!isMainProcess) return;
        // Re-posts itself to the main looper so every field here is read and written on one
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(this::refresh); return; }
        UserData user = SessionPrefs.getUserData(context);
        String nextUsername = user == null || user.getUsername() == null ? "" : user.getUsername();
        String sessionToken = APPV1Client.token;
        String nextKeyHash = sessionToken == null || sessionToken.isEmpty() ? "" : sha256Hex(sessionToken);
        if (!username.equals(nextUsername) || !keyHash.equals(nextKeyHash)) {
            // The identity changed: any in-flight response becomes stale, the backoff and
            // scheduled retry are discarded, and the cached state for the new user is loaded from
            // keys prefixed with the username hash.
            stateVersion++; requestPending = false; retryCount = 0; retryAt = 0L; handler.removeCallbacks(refreshTask);
            username = nextUsername; keyHash = nextKeyHash;
            String usernameHash = sha256Hex(username);
            guideState = new ChannelGuideState(prefs.getBoolean(usernameHash + ".seen", false),
                    prefs.getBoolean(usernameHash + ".pending", false), prefs.getString(usernameHash + ".session", ""));
            notifyListeners();
        }
        if (username.isEmpty() || keyHash.isEmpty() || requestPending) return;
        final ChannelGuideState.Action action = guideState.actionFor(keyHash);
        // When there is nothing to send or the device is offline, nothing is scheduled, so a later
        // external refresh call has to trigger the request.
        if (action == ChannelGuideState.Action.NONE || !isOnline()) return;
        long delay = retryAt - SystemClock.elapsedRealtime();
        // Still inside the backoff window: replace any scheduled refresh with a single one for the
        // remaining time.
        if (delay > 0) { handler.removeCallbacks(refreshTask); handler.postDelayed(refreshTask, delay); return; }
        final long version = stateVersion;
        // Captured so the callback can tell whether the user, token or version changed while the
        // request ran.
        final String requestUsername = username; final String requestKeyHash = keyHash; requestPending = true;
        BackgroundExecutor.getInstance().execute(() -> {
            ChannelGuideData result = null;
            try {
                String url = action == ChannelGuideState.Action.ACKNOWLEDGE ? "guide/acknowledge" : "guide/status";
                // Sends the token read at the start of this refresh, not whatever the client holds
                // when the background task runs.
                ApiResponse<ChannelGuideData> response = new ClientDecorator(sessionToken).request("POST", url, null, new SignedParamsBuilder(), ChannelGuideData.class);
                if (response != null && response.isSuccess()) result = response.getData();
            } catch (Exception ignored) {}
            final ChannelGuideData finalResult = result;
            handler.post(() -> {
                // Stale result: it is dropped without clearing requestPending, because the next
                // refresh that sees the identity change resets that flag.
                if (version != stateVersion || !requestKeyHash.equals(sha256Hex(APPV1Client.token)) || !requestUsername.equals(username)) return;
                requestPending = false;
                if (finalResult == null || !"home_channel_switch_v1".equals(finalResult.guideId)
                        || !requestUsername.equals(finalResult.username) || finalResult.acknowledged == null
                        || (action == ChannelGuideState.Action.ACKNOWLEDGE && !finalResult.acknowledged)) {
                    // Retry transport failures and contradictory statuses without replacing the cached state.
                    retryCount++; long nextDelay = retryCount == 1 ? 30000 : retryCount == 2 ? 120000 : 600000;
                    retryAt = SystemClock.elapsedRealtime() + nextDelay; handler.removeCallbacks(refreshTask); handler.postDelayed(refreshTask, nextDelay); return;
                }
                if (action == ChannelGuideState.Action.ACKNOWLEDGE) guideState.markUpdated(requestKeyHash);
                else guideState.applyStatus(requestKeyHash, finalResult.acknowledged);
                // Calls refresh again so that any follow-up action the updated state now needs is
                // sent without waiting for an outside call.
                persistState(); retryCount = 0; retryAt = 0L; notifyListeners(); refresh();
            });
        });
    }

    /**
     * Keys are prefixed with the username hash so each user's cache stays separate; apply commits
     * asynchronously.
     */
    public final void persistState() {
        String usernameHash = sha256Hex(username);
        prefs.edit().putBoolean(usernameHash + ".seen", guideState.stale)
                .putBoolean(usernameHash + ".pending", guideState.acknowledged)
                .putString(usernameHash + ".session", guideState.statusText).apply();
    }

    public boolean shouldShowGuide() {
        // Needs a loaded user and a state that isCurrent accepts for the current token hash.
        return !username.isEmpty() && guideState.isCurrent(keyHash);
    }
}
