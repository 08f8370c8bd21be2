/*
 * Shows the current account's online devices and lets the user kick one after confirming in a
 * dialog. Screen state lives in an OnlineDevicesState kept in a ViewModel, so it survives activity
 * recreation while the views are rebuilt. beginRefresh and beginKick give each request a version.
 * Callbacks drop any result whose version, or captured username and token, no longer matches the
 * state. Changes to the token or username preferences, and onResume, go through
 * refreshIfAccountChanged, which resets the screen and fetches again. Refreshes are deferred
 * through pendingRefresh while a device is selected, a kick is pending or the screen is paused,
 * and run later from dialog dismissal, onResume or the delayed recheck after a kick.
 */
package com.galsatro.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.R;
import com.galsatro.app.api.OnlineDeviceApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.OnlineDeviceKickResult;
import com.galsatro.app.data.OnlineDevicesResponse;
import com.galsatro.app.data.OnlineDevicesSnapshot;
import com.galsatro.app.util.OnlineDevicesState;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.StatusBarUtils;
import unnamed.ToggleHelper;

public class OnlineDevicesActivity extends AppCompatActivity {

    /**
     * The ViewModel holder that onCreate reads the state from, so the snapshot, request versions
     * and kick state carry over a configuration change while the activity instance is replaced.
     */
    public static class RetainedState extends ViewModel {
        public final OnlineDevicesState state = new OnlineDevicesState();
    }

    public OnlineDevicesState state;
    /**
     * Kept as one field so prefsListener can cancel an earlier post of the same runnable with
     * removeCallbacks before posting it again.
     */
    public final Runnable refreshRunnable = this::refreshIfAccountChanged;
    // Re-fetches the list unless the screen is paused or a kick is in progress.
    public final Runnable delayedRefreshRunnable = () -> {
        // The flag is cleared first because the posted run has fired. If it is blocked,
        // pendingRefresh records the request so onResume or the dialog's dismiss listener can run
        // it later.
        refreshScheduled = false;
        if (!this.resumed || state.hasSelectedDevice() || state.hasKickPending()) {
            pendingRefresh = true;
            return;
        }
        refreshDevices();
    };
    /**
     * Only the "token" and "username" keys matter. Removing before posting merges several quick
     * changes into one account check on the main thread. The check itself compares against
     * getToken, which reads APPV1Client.token rather than this preference.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sp, key) -> {
        if (!"token".equals(key) && !"username".equals(key)) return;
        this.rootView.removeCallbacks(refreshRunnable);
        this.rootView.post(refreshRunnable);
    };

    public RecyclerView recyclerView;
    public DeviceAdapter adapter;
    /**
     * Saved layout-manager position, applied once on the first render that shows content and then
     * nulled.
     */
    public Parcelable scrollState;
    public SwipeRefreshLayout refreshLayout;
    public View rootView;
    public SharedPreferences prefs;
    public CustomDialog dialog;
    public ToggleHelper.ToggleBinding switchController;
    /**
     * resumed follows onResume and onPause. pendingRefresh means a refresh was wanted but
     * deferred. refreshScheduled means delayedRefreshRunnable is currently posted. destroyed is
     * set at the start of onDestroy.
     */
    public boolean resumed, pendingRefresh, refreshScheduled, destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.online_background);
        // Draws edge to edge; the insets listener below then pads the root by the system bars and
        // display cutout so content stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_online_devices);

        rootView = findViewById(R.id.online_root);
        switchController = new ToggleHelper.ToggleBinding(
                this, "online_devices_switch", rootView);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(rootView);

        state = new ViewModelProvider(this).get(RetainedState.class).state;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        recyclerView = findViewById(R.id.online_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(null);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        // A saved position exists only when the activity is recreated from a saved bundle.
        scrollState = savedInstanceState == null ? null :
                savedInstanceState.getParcelable("online_scroll");

        refreshLayout = findViewById(R.id.online_swipe);
        refreshLayout.setColorSchemeResources(R.color.online_accent);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.online_surface);
        refreshLayout.setOnRefreshListener(this::refreshDevices);

        findViewById(R.id.online_back).setOnClickListener(v -> finish());
        findViewById(R.id.online_refresh).setOnClickListener(v -> refreshDevices());
        findViewById(R.id.online_retry).setOnClickListener(v -> {
            if (needsAuth()) finish();
            else refreshDevices();
        });

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // If the retained state last saw a different account, the saved position belongs to
        // another list, so it is dropped before the new keys are recorded.
        if (!state.matchesKeys(getUsername(), getToken())) scrollState = null;
        state.setKeys(getUsername(), getToken());
        refreshDevices();
    }

    private String getUsername() { return prefs.getString("username", ""); }
    private String getToken() {
        // A null token becomes an empty string, so matchesKeys and the @NonNull token parameters
        // always get a string.
        return APPV1Client.token == null ? "" : APPV1Client.token;
    }

    /**
     * Any other onError code becomes Failure.DATA for a refresh, or a null kick result for a kick.
     */
    public static boolean isAuthError(int code) {
        return code == 20003 || code == 20004 || code == 20006;
    }

    public final boolean isActive() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    /**
     * True when no keys are set or the last failure was AUTH. It switches updateViews to the auth
     * screen and makes the retry button finish the activity.
     */
    public final boolean needsAuth() {
        return !state.isKeySet() || state.getFailure() == OnlineDevicesState.Failure.AUTH;
    }

    /**
     * Does nothing while the account matches. Otherwise it cancels any delayed refresh, records
     * the new keys, closes an open kick dialog, drops the scroll position and fetches again. After
     * setKeys, callbacks holding the old username or token fail matchesKeys in isSessionCurrent.
     */
    public final void refreshIfAccountChanged() {
        if (!isActive() || state == null) return;
        if (state.matchesKeys(getUsername(), getToken())) return;
        rootView.removeCallbacks(delayedRefreshRunnable);
        refreshScheduled = pendingRefresh = false;
        state.setKeys(getUsername(), getToken());
        if (dialog != null) dialog.dismiss();
        scrollState = null;
        recyclerView.scrollToPosition(0);
        refreshDevices();
    }

    // True if a response still belongs to the current request and account.
    public final boolean isSessionCurrent(long v, @NonNull String username, @NonNull String token) {
        if (!isActive()) return false;
        // The account check runs first, so a switch not yet noticed is applied before comparing.
        // Example: a fetch for user A gets version 5, then the user becomes B; setKeys(B) runs
        // here and matchesKeys(A, ...) rejects the version-5 response.
        refreshIfAccountChanged();
        return state.isCurrentVersion(v) && state.matchesKeys(username, token);
    }

    public final void refreshDevices() {
        if (!isActive()) return;
        // On a mismatch, refreshIfAccountChanged records the new keys and then calls back into
        // this method.
        if (!state.matchesKeys(getUsername(), getToken())) { refreshIfAccountChanged(); return; }
        if (!state.isKeySet()) { updateViews(); return; }
        // A selected device or a pending kick blocks the fetch. The spinner is stopped because a
        // swipe gesture may already have started it.
        if (state.hasSelectedDevice() || state.hasKickPending()) {
            pendingRefresh = true;
            refreshLayout.setRefreshing(false);
            return;
        }
        rootView.removeCallbacks(delayedRefreshRunnable);
        refreshScheduled = pendingRefresh = false;
        // Keys are captured now so each callback checks against the account the request was made
        // for, not the one current when it arrives.
        String username = getUsername(), token = getToken();
        long v = state.beginRefresh();
        updateViews();
        new OnlineDeviceApi().getOnlineDevices()
                .bindLifecycle(this)
                .enqueue(new ApiCallback<OnlineDevicesResponse>() {
                    @Override public void onSuccess(OnlineDevicesResponse d) {
                        if (!isSessionCurrent(v, username, token)) return;
                        try {
                            // OnlineDevicesSnapshot.from may throw IllegalArgumentException; that
                            // case is stored as a DATA failure for this version.
                            state.applySnapshot(v, OnlineDevicesSnapshot.from(d, username),
                                    System.currentTimeMillis());
                        } catch (IllegalArgumentException e) {
                            state.setFailure(v, OnlineDevicesState.Failure.DATA);
                        }
                        updateViews();
                    }
                    @Override public void onFailure(Exception e) {
                        if (!isSessionCurrent(v, username, token)) return;
                        // The failure kind selects the message in updateViews: network text for
                        // IOException, data text otherwise.
                        state.setFailure(v, e instanceof IOException ?
                                OnlineDevicesState.Failure.NETWORK :
                                OnlineDevicesState.Failure.DATA);
                        updateViews();
                    }
                    @Override public void onError(int c, String m) {
                        if (!isSessionCurrent(v, username, token)) return;
                        state.setFailure(v, isAuthError(c) ? OnlineDevicesState.Failure.AUTH :
                                OnlineDevicesState.Failure.DATA);
                        updateViews();
                    }
                });
    }

    /**
     * Content shows whenever a snapshot exists and auth is not needed. Example: a snapshot is
     * present and a new fetch fails with NETWORK, so content stays true, the list remains and the
     * header's stale marker appears. Without a snapshot, a fetch shows only the loading view;
     * otherwise the icon, copy and retry button show.
     */
    private void updateViews() {
        boolean auth = needsAuth(), loading = state.isRefreshing();
        OnlineDevicesSnapshot s = state.getSnapshot();
        boolean content = s != null && !auth;
        // The refresh button also waits for a running fetch and is dimmed to 0.4 alpha. Swipe
        // refresh is disabled only by a kick or a selection.
        boolean canRefresh = !auth && !loading && !state.hasKickPending()
                && !state.hasSelectedDevice();
        findViewById(R.id.online_refresh).setEnabled(canRefresh);
        findViewById(R.id.online_refresh).setAlpha(canRefresh ? 1f : .4f);
        refreshLayout.setEnabled(!state.hasKickPending() && !state.hasSelectedDevice());
        refreshLayout.setVisibility(content ? View.VISIBLE : View.GONE);
        refreshLayout.setRefreshing(content && loading);
        setVisible(R.id.online_state, !content);
        if (content) {
            adapter.notifyDataSetChanged();
            // The position is restored after notifyDataSetChanged so the rows exist, and it is
            // nulled so it applies only once.
            if (scrollState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
                scrollState = null;
            }
            return;
        }
        // When auth is needed it overrides loading, so the auth message and return button show
        // even during a fetch.
        setVisible(R.id.online_loading, loading && !auth);
        setVisible(R.id.online_state_icon, !loading || auth);
        setVisible(R.id.online_retry, !loading || auth);
        setVisible(R.id.online_state_copy, !loading || auth);
        setTextRes(R.id.online_state_title, auth ? R.string.online_auth_title :
                loading ? R.string.online_loading : R.string.online_error_title);
        setTextRes(R.id.online_state_copy, auth ? R.string.online_auth_copy :
                state.getFailure() == OnlineDevicesState.Failure.NETWORK ?
                        R.string.online_network_error : R.string.online_data_error);
        setTextRes(R.id.online_retry, auth ? R.string.online_return : R.string.online_retry);
        adapter.notifyDataSetChanged();
    }

    public final void setTextRes(int id, int res) { ((TextView) findViewById(id)).setText(res); }
    public final void setVisible(int id, boolean v) {
        findViewById(id).setVisibility(v ? View.VISIBLE : View.GONE);
    }

    public final void showKickDialog(String deviceId) {
        refreshIfAccountChanged();
        // Stops when the activity is inactive or state.selectDevice refuses the id. The device is
        // looked up only after a successful selection.
        if (!isActive() || !state.selectDevice(deviceId)) return;
        OnlineDevicesSnapshot.Device d = state.getSnapshot().find(deviceId);
        updateViews();
        dialog = new CustomDialog.Builder(this)
                .setTitle(R.string.online_confirm_title)
                .setMessage(getString(R.string.online_confirm_copy,
                        getPlatformLabel(d), d.username, displayOrUnknown(d.loginTime)))
                .setPositiveButton(R.string.online_cancel, (di, w) -> di.dismiss())
                .setNegativeButton(R.string.online_confirm, (di, w) -> {
                    // The confirm action sits on the negative button, which is styled below in the
                    // danger color. The finally block closes the dialog even if kickDevice throws.
                    try { kickDevice(d.id); }
                    finally { di.dismiss(); }
                })
                .create();
        dialog.findViewById(R.id.btnClose).setContentDescription(
                getString(R.string.online_cancel));
        TextView confirm = dialog.findViewById(R.id.negative_button);
        confirm.setBackgroundResource(R.drawable.online_action_bg);
        confirm.setTextColor(ContextCompat.getColor(this, R.color.online_danger));
        // Runs on every close: cancel, confirm, close button, account change or onDestroy. After a
        // confirm, kickDevice has already cleared pendingRefresh and started the kick, so only a
        // refresh deferred while the dialog was open, with no kick pending, runs here.
        dialog.setOnDismissListener(di -> {
            dialog = null;
            state.clearSelection();
            if (!isActive()) return;
            updateViews();
            if (pendingRefresh && !state.hasKickPending()) delayedRefreshRunnable.run();
        });
        dialog.show();
    }

    public final void kickDevice(String deviceId) {
        // A kick is never sent for an account other than the one the list was loaded for. The
        // account switch is applied instead.
        if (!state.matchesKeys(getUsername(), getToken())) {
            refreshIfAccountChanged();
            return;
        }
        long v = state.beginKick(deviceId);
        // A negative version means the state refused to start a kick for this id.
        if (v < 0) return;
        String username = getUsername(), token = getToken();
        // The scheduled refresh is cancelled because the kick result decides when to recheck.
        rootView.removeCallbacks(delayedRefreshRunnable);
        refreshScheduled = pendingRefresh = false;
        updateViews();
        new OnlineDeviceApi().kickOnlineDevice(deviceId)
                .bindLifecycle(this)
                .enqueue(new ApiCallback<OnlineDeviceKickResult>() {
                    @Override public void onSuccess(OnlineDeviceKickResult r) {
                        if (!isSessionCurrent(v, username, token)) return;
                        // A null result and a transport failure both pass a null delivery, so the
                        // state treats them the same way.
                        state.onKickResult(v, r == null ? null : r.getDelivery());
                        onStateChanged();
                    }
                    @Override public void onFailure(Exception e) {
                        if (!isSessionCurrent(v, username, token)) return;
                        state.onKickResult(v, null);
                        onStateChanged();
                    }
                    @Override public void onError(int c, String m) {
                        if (!isSessionCurrent(v, username, token)) return;
                        // failAuth makes needsAuth true, so onStateChanged shows the auth screen
                        // and returns before any notice or recheck.
                        if (isAuthError(c)) state.failAuth(v);
                        else state.onKickResult(v, null);
                        onStateChanged();
                    }
                });
    }

    /**
     * The snackbar appears only while resumed. ACCEPTED or PENDING schedules a recheck after 7000
     * ms, or when paused sets pendingRefresh so onResume runs it. Any other notice runs a waiting
     * deferred refresh at once.
     */
    public final void onStateChanged() {
        updateViews();
        if (needsAuth()) return;
        int notice = getNoticeResId();
        if (resumed && notice != 0) Snackbar.make(recyclerView, notice, Snackbar.LENGTH_LONG).show();
        if (state.getNotice() == OnlineDevicesState.Notice.ACCEPTED ||
                state.getNotice() == OnlineDevicesState.Notice.PENDING) {
            pendingRefresh = !resumed;
            if (resumed) {
                refreshScheduled = true;
                rootView.postDelayed(delayedRefreshRunnable, 7000);
            }
        } else if (pendingRefresh) delayedRefreshRunnable.run();
    }

    public final String getPlatformLabel(OnlineDevicesSnapshot.Device d) {
        return d.platform.isEmpty() ? getString(R.string.online_unknown_device) : d.platform;
    }

    public final String displayOrUnknown(String value) {
        return value.isEmpty() ? getString(R.string.online_unknown) : value;
    }

    /**
     * Returns 0 for a notice without a message. Callers treat 0 as "no notice".
     */
    public final int getNoticeResId() {
        return switch (state.getNotice()) {
            case SENDING -> R.string.online_sending;
            case ACCEPTED -> R.string.online_accepted;
            case PENDING -> R.string.online_pending;
            case UNKNOWN -> R.string.online_uncertain;
            case REFRESHED -> R.string.online_rechecked;
            default -> 0;
        };
    }

    /**
     * Reads the state's snapshot directly rather than keeping a copy. Position 0 is the header,
     * device rows map to devices.get(p - 1), and an empty list gives one empty row.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER = 0, DEVICE = 1, EMPTY = 2;

        @Override public int getItemViewType(int position) {
            if (position == 0) return HEADER;
            return state.getSnapshot().devices.isEmpty() ? EMPTY : DEVICE;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
            int layout = type == HEADER ? R.layout.item_online_header :
                    type == DEVICE ? R.layout.item_online_device : R.layout.item_online_empty;
            View v = LayoutInflater.from(p.getContext()).inflate(layout, p, false);
            // A bare holder is enough because each bind looks up its views by id.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int p) {
            // The empty row has nothing to bind.
            if (p == 0) bindHeader(h.itemView);
            else if (!state.getSnapshot().devices.isEmpty())
                bindDevice(h.itemView, state.getSnapshot().devices.get(p - 1));
        }

        // Header row plus one row per device, or a single empty row.
        @Override public int getItemCount() {
            // Zero rows while no snapshot exists. For example, 3 devices give 4 rows and 0 devices
            // give 2 rows.
            if (state.getSnapshot() == null) return 0;
            return 1 + Math.max(1, state.getSnapshot().devices.size());
        }

        public final void bindHeader(View v) {
            OnlineDevicesSnapshot s = state.getSnapshot();
            String count = getString(R.string.online_device_count, s.devices.size());
            SpannableString ss = new SpannableString(count);
            int space = count.indexOf(' ');
            // The count text from its first space onward is drawn at 42% size. With no space, no
            // span is applied.
            if (space >= 0) ss.setSpan(new RelativeSizeSpan(.42f), space,
                    count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTv(v, R.id.online_count, ss);
            setTv(v, R.id.online_ipv6_count, getString(R.string.online_ipv6_count,
                    s.ipv6Count));
            // The timestamp is the snapshot time in the default locale. The label switches to the
            // refreshing string while a fetch runs.
            String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(state.getSnapshotTime()));
            setTv(v, R.id.online_updated, getString(state.isRefreshing() ?
                    R.string.online_refreshing : R.string.online_updated, time));
            v.findViewById(R.id.online_stale).setVisibility(state.getFailure()
                    == OnlineDevicesState.Failure.NONE ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.online_limit_hint).setVisibility(
                    s.devices.size() == 500 ? View.VISIBLE : View.GONE);
            int notice = getNoticeResId();
            TextView tv = v.findViewById(R.id.online_notice);
            tv.setVisibility(notice == 0 ? View.GONE : View.VISIBLE);
            if (notice != 0) tv.setText(notice);
        }

        public final void bindDevice(View v, OnlineDevicesSnapshot.Device d) {
            int icon = switch (d.kind) {
                case PHONE -> R.drawable.ic_online_phone;
                case TABLET -> R.drawable.ic_online_tablet;
                case DESKTOP -> R.drawable.ic_online_desktop;
                case LAPTOP -> R.drawable.ic_online_laptop;
                default -> R.drawable.ic_online_devices;
            };
            ((ImageView) v.findViewById(R.id.online_device_icon)).setImageResource(icon);
            setTv(v, R.id.online_device_platform, getPlatformLabel(d));
            setTv(v, R.id.online_device_account, getString(R.string.online_account, d.username));
            setTv(v, R.id.online_device_duration, displayOrUnknown(d.duration));
            setTv(v, R.id.online_device_time, displayOrUnknown(d.loginTime));
            setTv(v, R.id.online_device_ipv6, getString(d.ipv6 == null ?
                    R.string.online_unknown : d.ipv6 ? R.string.online_yes : R.string.online_no));
            // A null value means no kick is in progress for this device. It then gets the normal
            // status and the success colors; any kick state gets the warning colors.
            OnlineDevicesState.Kick k = state.getKickState(d.id);
            TextView status = v.findViewById(R.id.online_device_status);
            status.setText(k == null ? R.string.online_status :
                    k == OnlineDevicesState.Kick.UNKNOWN ? R.string.online_status_unknown :
                            R.string.online_status_waiting);
            status.setBackgroundResource(k == null ? R.drawable.online_status_bg :
                    R.drawable.online_warning_bg);
            status.setTextColor(ContextCompat.getColor(OnlineDevicesActivity.this,
                    k == null ? R.color.online_success : R.color.online_warning));
            TextView btn = v.findViewById(R.id.online_device_kick);
            btn.setText(k == null ? R.string.online_kick :
                    k == OnlineDevicesState.Kick.SENDING ? R.string.online_kick_sending :
                            k == OnlineDevicesState.Kick.UNKNOWN ? R.string.online_kick_unknown :
                                    R.string.online_kick_waiting);
            // state.canKick decides whether the button is enabled; a disabled button is dimmed to
            // 0.55 alpha.
            btn.setEnabled(state.canKick(d.id));
            btn.setAlpha(btn.isEnabled() ? 1f : .55f);
            btn.setContentDescription(getString(R.string.online_kick_accessibility,
                    getPlatformLabel(d), displayOrUnknown(d.loginTime)));
            // The listener captures only the id. showKickDialog checks it again through
            // selectDevice before showing anything.
            btn.setOnClickListener(x -> showKickDialog(d.id));
        }

        public final void setTv(View v, int id, CharSequence text) {
            ((TextView) v.findViewById(id)).setText(text);
        }
    }

    @Override
    public void onDestroy() {
        // Set first so isActive is false during teardown; the dismiss listener then clears the
        // selection but skips updateViews.
        destroyed = true;
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        rootView.removeCallbacks(refreshRunnable);
        rootView.removeCallbacks(delayedRefreshRunnable);
        if (dialog != null) dialog.dismiss();
        // The kick is cleared in the retained state, which a recreated activity may reuse.
        state.cancelKick();
        if (switchController != null) switchController.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        // A posted delayed refresh becomes pendingRefresh and is removed, so it runs in onResume
        // instead of while paused.
        if (refreshScheduled) pendingRefresh = true;
        refreshScheduled = false;
        rootView.removeCallbacks(delayedRefreshRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        switchController.resume();
        resumed = true;
        refreshIfAccountChanged();
        // The account check may fetch on its own, which clears pendingRefresh. A deferred refresh
        // is skipped while a fetch is running, and delayedRefreshRunnable still defers it if a
        // selection or kick is active.
        if (pendingRefresh && !state.isRefreshing()) delayedRefreshRunnable.run();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        // A position not yet applied is saved again instead of the current one, so it survives
        // repeated recreation before data arrives.
        Parcelable saved = scrollState != null ? scrollState :
                recyclerView.getLayoutManager().onSaveInstanceState();
        out.putParcelable("online_scroll", saved);
        super.onSaveInstanceState(out);
    }
}
