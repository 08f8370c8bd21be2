/*
 * Shows the signed-in account's monthly traffic quota, a week trend and daily records, and lets
 * the user spend a reset card. loadUsage starts a versioned load in a retained
 * UsageRecordLoadState, and each callback drops its result unless the version and the captured
 * user name and token still match. updateViews draws the whole screen from that state together
 * with requestPending, pendingErrorRes and the open dialog. A reset is written to a private
 * preferences file before its request is sent, so an unanswered request stays pending and can be
 * retried. Account changes arrive through the preference listener, onResume and checks inside
 * callbacks, and they all meet in onAccountChanged.
 */
package com.galsatro.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.R;
import com.galsatro.app.api.TrafficApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.TrafficQuotaSummary;
import com.galsatro.app.data.TrafficResetCards;
import com.galsatro.app.data.TrafficResetResult;
import com.galsatro.app.data.UsageRecordData;
import com.galsatro.app.util.UsageRecordLoadState;
import com.galsatro.app.view.UsageTrendView;

import java.io.IOException;

import unnamed.ApiCallback;
import unnamed.ByteFormatter;
import unnamed.PendingReset;
import unnamed.StatusBarUtils;
import unnamed.ToggleHelper;

public class UsageRecordsActivity extends AppCompatActivity {
    /**
     * ViewModel holder, so the load state outlives configuration changes and onCreate can tell
     * whether restored data belongs to the current account.
     */
    public static class RetainedState extends ViewModel {
        public final UsageRecordLoadState loadState = new UsageRecordLoadState();
    }
    // Re-checks the account whenever the login token or user name changes.
    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (p, key) -> {
        if (!"token".equals(key) && !"username".equals(key)) return;
        // Removing before posting merges a burst of preference changes into one queued account
        // check.
        this.rootView.removeCallbacks(this.refreshTask);
        this.rootView.post(this.refreshTask);
    };
    public SharedPreferences prefs;
    public SharedPreferences trafficResetPrefs;
    public UsageRecordLoadState loadState;
    public CustomDialog dialog;
    /**
     * Record last drawn by renderQuota and renderRecords; compared by identity to skip redrawing
     * unchanged data.
     */
    public UsageRecordData usageData;
    /**
     * Set first in onDestroy so the dismiss listener, loads and reset callbacks stop touching
     * views.
     */
    public boolean destroying;
    public boolean requestPending;
    /**
     * String resource shown as the reset notice after a reset attempt or storage failure; 0 means
     * none.
     */
    public int pendingErrorRes;
    /**
     * Scroll offset still waiting to be restored; 0 means nothing is pending.
     */
    public int savedScrollY;
    public View rootView;
    public SwipeRefreshLayout swipeRefresh;
    public NestedScrollView scrollView;

    public ToggleHelper.ToggleBinding switchController;

    public final Runnable refreshTask = this::onAccountChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.usage_background);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_usage_records);
        rootView = findViewById(R.id.usage_root);
        // Created here, resumed in onResume and released in onDestroy.
        switchController = new ToggleHelper.ToggleBinding(this, "usage_records_switch", rootView);
        // The window no longer fits system windows, so bar and cutout insets become root padding
        // to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(rootView);
        loadState = new ViewModelProvider(this).get(RetainedState.class).loadState;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        trafficResetPrefs = getSharedPreferences("traffic_reset_pending", MODE_PRIVATE);
        swipeRefresh = findViewById(R.id.usage_swipe);
        scrollView = findViewById(R.id.usage_scroll);
        // Restoring is deferred until data is drawn, since the scroll content is empty at this
        // point.
        savedScrollY = savedInstanceState == null ? 0 : savedInstanceState.getInt("usage_scroll", 0);
        scrollView.setOnTouchListener((v, event) -> {
            // Any touch cancels the pending restore so it cannot jump away from where the user
            // scrolls.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) savedScrollY = 0;
            return false;
        });
        swipeRefresh.setColorSchemeResources(R.color.usage_accent);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.usage_surface);
        swipeRefresh.setOnRefreshListener(this::loadUsage);
        findViewById(R.id.usage_back).setOnClickListener(v -> finish());
        findViewById(R.id.usage_refresh).setOnClickListener(v -> loadUsage());
        findViewById(R.id.usage_reset_use).setOnClickListener(v -> showResetDialog());
        findViewById(R.id.usage_retry).setOnClickListener(v -> {
            // With no credentials or an auth failure the retry button acts as a return button,
            // matching the label set in updateViews.
            if (!loadState.isKeySet() || loadState.getFailure() == UsageRecordLoadState.Failure.AUTH) finish();
            else loadUsage();
        });
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // A retained state holding another account's keys means the saved offset belongs to
        // different content, so it is dropped.
        if (!loadState.matchesKeys(getUsername(), getToken())) savedScrollY = 0;
        loadState.setKeys(getUsername(), getToken());
        loadUsage();
    }

    @Override
    public void onDestroy() {
        // Set before dismissing, so the dismiss listener sees it and skips updateViews.
        destroying = true;
        if (dialog != null) dialog.dismiss();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        rootView.removeCallbacks(refreshTask);
        loadState.invalidate();
        if (switchController != null) switchController.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        switchController.resume();
        // getToken reads a static client field whose changes raise no preference event, so each
        // resume compares the keys again.
        onAccountChanged();
    }

    private void onAccountChanged() {
        if (isFinishing() || isDestroyed()) return;
        // On an account switch everything tied to the old account is dropped: the request flag,
        // notice, open dialog, drawn data and scroll position, then a fresh load starts.
        if (loadState != null && !loadState.matchesKeys(getUsername(), getToken())) {
            loadState.setKeys(getUsername(), getToken());
            requestPending = false;
            pendingErrorRes = 0;
            if (dialog != null) dialog.dismiss();
            usageData = null;
            savedScrollY = 0;
            scrollView.scrollTo(0, 0);
            loadUsage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("usage_scroll", savedScrollY > 0 ? savedScrollY : scrollView.getScrollY());
        super.onSaveInstanceState(outState);
    }

    private void loadUsage() {
        if (destroying || isFinishing() || isDestroyed()) return;
        // While a reset is sent or the reset dialog is open, loads are refused; the swipe spinner
        // is stopped so a pull does not spin forever.
        if (requestPending || dialog != null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        loadState.setKeys(getUsername(), getToken());
        // Without credentials no request is made; updateViews shows the sign-in state.
        if (!loadState.isKeySet()) {
            updateViews();
            return;
        }
        // Captured so callbacks can tell whether they still serve the account that asked.
        String username = getUsername(), token = getToken();
        // Each load gets a version; callbacks pass it back so results of an older load can be
        // recognised and ignored.
        long version = loadState.beginLoad();
        updateViews();
        TrafficApi api = new TrafficApi();
        api.getTrafficOverview().bindTo(this).enqueue(new ApiCallback() {
            @Override public void onSuccess(Object o) { applySummary((TrafficQuotaSummary) o); }
            public void applySummary(TrafficQuotaSummary summary) {
                if (!isActive()) return;
                // UsageRecordData.from rejects an unusable summary with IllegalArgumentException,
                // which is recorded as a DATA failure.
                try { loadState.applyRecord(version, UsageRecordData.from(summary)); }
                catch (IllegalArgumentException e) { loadState.failLoad(version, UsageRecordLoadState.Failure.DATA); }
                refreshViews(UsageRecordsActivity.this);
            }
            @Override public void onApiError(int code, String msg) {
                if (!isActive()) return;
                // These codes mean the login is no longer valid.
                boolean auth = code == 20003 || code == 20004 || code == 20006;
                loadState.failLoad(version, auth ? UsageRecordLoadState.Failure.AUTH : UsageRecordLoadState.Failure.DATA);
                refreshViews(UsageRecordsActivity.this);
            }
            @Override public void onError(Exception e) {
                if (!isActive()) return;
                // IOException marks a transport failure and gets the network message; any other
                // exception counts as bad data.
                loadState.failLoad(version, e instanceof IOException ? UsageRecordLoadState.Failure.NETWORK : UsageRecordLoadState.Failure.DATA);
                refreshViews(UsageRecordsActivity.this);
            }
            // Drops results of a superseded request or of another account.
            private boolean isActive() {
                if (isFinishing() || isDestroyed()) return false;
                // Runs the account check first, so a switch already observed starts its own load
                // before this result is judged.
                checkAccountChanged(UsageRecordsActivity.this);
                return loadState.isCurrentVersion(version) && loadState.matchesKeys(username, token);
            }
        });
    }

    private void updateViews() {
        UsageRecordData data = loadState.getRecord();
        // auth means either no credentials or a failure flagged as AUTH; both show the sign-in
        // state instead of data.
        boolean loading = loadState.isLoading(), auth = !loadState.isKeySet() || loadState.getFailure() == UsageRecordLoadState.Failure.AUTH;
        // busy covers a load, a reset request and an open dialog; each of them disables the
        // refresh button.
        boolean hasData = data != null && !auth, busy = loading || requestPending || dialog != null;
        findViewById(R.id.usage_refresh).setEnabled(!busy && !auth);
        findViewById(R.id.usage_refresh).setAlpha(busy || auth ? 0.4f : 1f);
        swipeRefresh.setEnabled(!requestPending && dialog == null);
        swipeRefresh.setVisibility(hasData ? View.VISIBLE : View.GONE);
        // With data already shown, a reload appears as the swipe spinner over the old data rather
        // than the full-screen loading state.
        swipeRefresh.setRefreshing(hasData && loading);
        setVisible(R.id.usage_state, !hasData);
        // Without data the full-screen state is used: a spinner while loading, otherwise an icon,
        // message and retry/return button chosen by failure kind.
        if (!hasData) {
            setVisible(R.id.usage_loading, loading && !auth);
            setVisible(R.id.usage_state_icon, !loading || auth);
            setVisible(R.id.usage_retry, !(loading && !auth));
            // Title priority is auth, then loading, then error; for example a NETWORK failure with
            // a key set gives the error title and network copy.
            setTextResource(R.id.usage_state_title, auth ? R.string.usage_auth_title : loading ? R.string.usage_loading : R.string.usage_error_title);
            TextView copy = findViewById(R.id.usage_state_copy);
            copy.setVisibility(loading && !auth ? View.GONE : View.VISIBLE);
            copy.setText(auth ? R.string.usage_auth_copy : loadState.getFailure() == UsageRecordLoadState.Failure.NETWORK ? R.string.usage_network_error : R.string.usage_data_error);
            setTextResource(R.id.usage_retry, auth ? R.string.usage_return : R.string.usage_retry);
            return;
        }
        setText(R.id.usage_feedback, loading ? getString(R.string.usage_refreshing)
                : data.updateLabel().isEmpty() ? getString(R.string.usage_updated_unknown) : getString(R.string.usage_updated, data.updateLabel()));
        // A failed refresh keeps the last good record, so this marker shows that the figures may
        // be out of date.
        setVisible(R.id.usage_stale, loadState.getFailure() != UsageRecordLoadState.Failure.NONE);
        renderResetCard(data, busy);
        // A failed reload keeps the same record object, so only the header, marker and reset card
        // are redrawn, not the quota and record rows.
        if (data != usageData) {
            usageData = data;
            renderQuota(data);
            renderRecords(data);
            // Posted so the restore happens after the new rows are laid out and the offset can be
            // reached.
            if (savedScrollY > 0) scrollView.post(() -> {
                if (!isDestroyed() && savedScrollY > 0) {
                    scrollView.scrollTo(0, savedScrollY);
                    savedScrollY = 0;
                }
            });
        }
    }

    public final void showResetDialog() {
        // Checked first so the dialog never offers a reset for data of a previous account.
        onAccountChanged();
        if (destroying || requestPending || dialog != null || loadState.isLoading()
                || loadState.getFailure() != UsageRecordLoadState.Failure.NONE
                || loadState.getRecord() == null) return;
        String username = getUsername(), token = getToken();
        UsageRecordData data = loadState.getRecord();
        PendingReset pending = getPendingReset();
        TrafficResetCards cards = data.summary.getReset_cards();
        // Without a pending reset the dialog opens only when cards are usable for this summary, at
        // least one remains, the quota is limited and both used and limit are positive; a pending
        // reset can always be retried.
        if (pending == null && (cards == null || !cards.usableFor(data.summary)
                || cards.getCount() < 1L || data.summary.isUnlimited()
                || data.summary.getUsedBytesValue().signum() <= 0
                || data.summary.getLimitBytesValue().signum() <= 0)) return;
        CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setTitle(pending != null ? R.string.usage_reset_retry_title : R.string.usage_reset_confirm_title)
                .setMessage(pending != null ? getString(R.string.usage_reset_retry_copy)
                        : getString(R.string.usage_reset_confirm_copy, ByteFormatter.format(data.summary.getLimitBytesValue())))
                .setPositiveButton(R.string.usage_reset_cancel, (d, which) -> d.dismiss())
                .setNegativeButton(pending != null ? R.string.usage_reset_retry_confirm : R.string.usage_reset_confirm,
                        (d, which) -> {
                            try {
                                // Credentials are compared again at confirm time, since they may
                                // change while the dialog is open; on a change no reset is sent.
                                if (!loadState.matchesKeys(username, token) || !username.equals(getUsername())
                                        || !token.equals(getToken())) onAccountChanged();
                                else performReset(pending == null ? PendingReset.fromMonth(data.summary.getMonth()) : pending, username, token);
                            } finally { d.dismiss(); }
                        });
        dialog = builder.create();
        dialog.findViewById(R.id.btnClose).setContentDescription(getString(R.string.usage_reset_cancel));
        // Clearing the field lets loads and a new dialog proceed again; updateViews re-enables
        // refresh afterwards.
        dialog.setOnDismissListener(d -> { dialog = null; if (!destroying && !isFinishing()) updateViews(); });
        dialog.show();
        // Redraws after show, so the open dialog counts as busy and disables refresh and swipe.
        updateViews();
    }

    public final PendingReset getPendingReset() {
        // Pending resets are stored per user name, so one account never sees another's retry;
        // callers treat null as none pending.
        return PendingReset.parse(trafficResetPrefs.getString(PendingReset.keyFor(getUsername()), ""));
    }

    public final void performReset(PendingReset pending, String username, String token) {
        String key = PendingReset.keyFor(username);
        // The pending reset is stored before the request so an unanswered request can be retried.
        if (!trafficResetPrefs.edit().putString(key, pending.serialize()).commit()) {
            pendingErrorRes = R.string.usage_reset_storage_error;
            updateViews();
            return;
        }
        requestPending = true;
        loadState.invalidate();
        pendingErrorRes = 0;
        updateViews();
        new TrafficApi().useResetCard(pending.cardId, pending.month, username).bindTo(this).enqueue(new ApiCallback() {
            @Override public void onSuccess(Object o) { handleResult((TrafficResetResult) o); }
            public void handleResult(TrafficResetResult result) {
                // Success counts only if the server reports the card consumed, for the same month,
                // with a positive use time.
                boolean matched = result != null && result.isConsumed()
                        && pending.month.equals(result.getMonth()) && result.getUsed_at() > 0L;
                // Success on a month other than the one displayed gets its own message; e.g. a
                // retry sent for an older month while a newer record is shown yields
                // usage_reset_previous_success.
                boolean refresh = loadState.getRecord() != null && pending.month.equals(loadState.getRecord().summary.getMonth());
                finishWith(matched ? refresh ? R.string.usage_reset_success : R.string.usage_reset_previous_success
                        : R.string.usage_reset_uncertain, matched);
            }
            @Override public void onApiError(int code, String msg) {
                if (!isActive()) return;
                // On these codes the request ends and a load is begun and failed at once with
                // AUTH, so the sign-in state replaces the data; the stored entry is kept.
                if (code == 20003 || code == 20004 || code == 20006) {
                    requestPending = false;
                    loadState.failLoad(loadState.beginLoad(), UsageRecordLoadState.Failure.AUTH);
                    refreshViews(UsageRecordsActivity.this);
                } else finishWith(code == 10001
                        ? R.string.usage_reset_rejected : R.string.usage_reset_uncertain,
                        code == 10001);
            }
            // A transport failure leaves the result unknown, so the entry stays and the button
            // offers a retry.
            @Override public void onError(Exception e) { finishWith(R.string.usage_reset_uncertain, false); }
            private void finishWith(int message, boolean clear) {
                if (!isActive()) return;
                // Cleared only on a matched success or a rejection, the two answers that settle
                // the reset.
                if (clear) trafficResetPrefs.edit().remove(key).commit();
                requestPending = false;
                pendingErrorRes = message;
                refreshViews(UsageRecordsActivity.this);
                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                // Reloads so the quota shown reflects whatever the server did with the card.
                reloadUsage(UsageRecordsActivity.this);
            }
            // Ignores the answer if the account changed or the stored entry no longer equals the
            // one sent.
            private boolean isActive() {
                return !isDestroying(UsageRecordsActivity.this) && !isDestroyed() && !isFinishing()
                        && username.equals(usernameOf(UsageRecordsActivity.this))
                        && token.equals(tokenOf(UsageRecordsActivity.this))
                        && pending.serialize().equals(getTrafficResetPrefs(UsageRecordsActivity.this).getString(key, ""));
            }
        });
    }

    public final void renderResetCard(UsageRecordData data, boolean busy) {
        String reset = data.resetLabel();
        setText(R.id.usage_reset_time, reset.isEmpty() ? getString(R.string.usage_reset_unknown) : reset);
        TrafficResetCards cards = data.summary.getReset_cards();
        // Card counts are shown only when cards apply to this summary and a reset time is known.
        boolean cardInfo = cards != null && cards.usableFor(data.summary) && !reset.isEmpty();
        setText(R.id.usage_reset_balance, cardInfo ? getString(R.string.usage_reset_card_count, cards.getCount())
                : getString(R.string.usage_reset_card_unavailable));
        PendingReset pending = getPendingReset();
        // Reset only makes sense for a limited quota with positive limit and positive usage.
        boolean used = !data.summary.isUnlimited() && data.summary.getLimitBytesValue().signum() > 0 && data.summary.getUsedBytesValue().signum() > 0;
        View use = findViewById(R.id.usage_reset_use);
        // Enabled for a retry whenever an entry is pending, else only with cards left and usage to
        // reset, and never while busy or after a failed load.
        use.setEnabled(!busy && loadState.getFailure() == UsageRecordLoadState.Failure.NONE
                && (pending != null || (cardInfo && cards.getCount() > 0L && used)));
        use.setAlpha(1f);
        setTextResource(R.id.usage_reset_use, requestPending ? R.string.usage_reset_sending
                : pending != null ? R.string.usage_reset_pending : R.string.usage_reset_use);
        // Notice priority: none while sending, then the uncertain notice for a pending entry, then
        // the last attempt's message, then a note that cards exist but nothing needs resetting.
        int notice = requestPending ? 0 : pending != null ? R.string.usage_reset_uncertain
                : pendingErrorRes != 0 ? pendingErrorRes
                : cardInfo && cards.getCount() > 0L && !used ? R.string.usage_reset_full : 0;
        setVisible(R.id.usage_reset_notice, notice != 0);
        if (notice != 0) setTextResource(R.id.usage_reset_notice, notice);
    }

    public final void renderQuota(UsageRecordData data) {
        TrafficQuotaSummary q = data.summary;
        setText(R.id.usage_month, data.monthLabel());
        CharSequence usedLabel = ByteFormatter.format(q.getUsedBytesValue());
        SpannableString usedText = new SpannableString(usedLabel);
        // Shrinks the unit after the last space.
        int separator = usedLabel.toString().lastIndexOf(' ');
        // For a label like "1.5 GB" the separator is 3, so characters 3 to 6, " GB", are drawn at
        // 52% size.
        if (separator >= 0) usedText.setSpan(new RelativeSizeSpan(0.52f), separator, usedLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(R.id.usage_used, usedText);
        setText(R.id.usage_remaining, q.isUnlimited() ? getString(R.string.usage_unlimited)
                : ByteFormatter.format(q.getRemainingBytesValue()));
        setText(R.id.usage_limit, q.isUnlimited() ? getString(R.string.usage_unlimited) : ByteFormatter.format(q.getLimitBytesValue()));
        ProgressBar progress = findViewById(R.id.usage_quota_progress);
        progress.setVisibility(q.isUnlimited() ? View.GONE : View.VISIBLE);
        progress.setProgress(data.quotaProgress());
        // quotaProgress is read as hundredths of a percent: 4250 gives 42.50, stripped to "42.5%";
        // 5000 gives "50%".
        String percent = java.math.BigDecimal.valueOf(data.quotaProgress(), 2).stripTrailingZeros().toPlainString() + "%";
        setText(R.id.usage_quota_status, q.isUnlimited() ? getString(R.string.usage_unlimited_hint)
                : q.isActuallyExhausted() ? getString(R.string.usage_exhausted)
                : getString(R.string.usage_progress, percent));
        java.math.BigInteger daily = q.getDailyRemainingBytesValue();
        // The daily line is hidden when the summary has no daily remaining value.
        setVisible(R.id.usage_daily_remaining, daily != null);
        if (daily != null) {
            java.math.BigInteger dailyLimit = q.getDailyLimitBytesValue();
            // Negative values stand for no daily limit.
            boolean unlimited = daily.signum() < 0 || (dailyLimit != null && dailyLimit.signum() < 0);
            setText(R.id.usage_daily_remaining, getString(R.string.usage_daily_remaining,
                    unlimited ? getString(R.string.usage_unlimited) : ByteFormatter.format(daily)));
        }
    }

    public final void renderRecords(UsageRecordData data) {
        setVisible(R.id.usage_trend_card, !data.week.isEmpty());
        // Week peak starts at zero, so an empty week shows a zero peak while its card is hidden.
        java.math.BigInteger peak = java.math.BigInteger.ZERO;
        for (UsageRecordData.Day day : data.week) peak = peak.max(day.bytes);
        setText(R.id.usage_peak, getString(R.string.usage_peak, ByteFormatter.format(peak)));
        ((UsageTrendView) findViewById(R.id.usage_chart)).setDays(data.week);
        LinearLayout records = findViewById(R.id.usage_records);
        records.removeAllViews();
        for (UsageRecordData.Day day : data.records) {
            View row = getLayoutInflater().inflate(R.layout.item_usage_record, records, false);
            ((TextView) row.findViewById(R.id.usage_day_date)).setText(getString(R.string.usage_date,
                    Integer.parseInt(day.date.substring(5, 7)), Integer.parseInt(day.date.substring(8, 10))));
            ((TextView) row.findViewById(R.id.usage_day_year)).setText(day.date);
            ((TextView) row.findViewById(R.id.usage_day_value)).setText(ByteFormatter.format(day.bytes));
            ((ProgressBar) row.findViewById(R.id.usage_day_bar)).setProgress(UsageRecordData.ratio(day.bytes, data.peak, 10000));
            records.addView(row);
        }
        setVisible(R.id.usage_empty, data.records.isEmpty());
        // The empty-state text tells an empty history apart from history the server did not
        // provide.
        setTextResource(R.id.usage_empty_title, data.historyAvailable ? R.string.usage_empty_title : R.string.usage_history_missing);
        setTextResource(R.id.usage_empty_copy, data.historyAvailable ? R.string.usage_empty_copy : R.string.usage_history_missing_copy);
    }

    private void setVisible(int id, boolean visible) { findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE); }
    public final void setText(int id, CharSequence text) { ((TextView) findViewById(id)).setText(text); }
    private void setTextResource(int id, int resId) { ((TextView) findViewById(id)).setText(resId); }
    private String getUsername() { return prefs.getString("username", ""); }
    /**
     * A null client token reads as empty, which loadState treats like signed out.
     */
    private String getToken() { return APPV1Client.token == null ? "" : APPV1Client.token; }

    /**
     * Static accessors through which the anonymous callbacks reach this activity's state and
     * methods.
     */
    public static boolean isDestroying(UsageRecordsActivity activity) { return activity.destroying; }
    public static SharedPreferences getTrafficResetPrefs(UsageRecordsActivity activity) { return activity.trafficResetPrefs; }
    public static View getRootView(UsageRecordsActivity activity) { return activity.rootView; }
    public static UsageRecordLoadState getLoadState(UsageRecordsActivity activity) { return activity.loadState; }
    public static String usernameOf(UsageRecordsActivity activity) { return activity.getUsername(); }
    public static String tokenOf(UsageRecordsActivity activity) { return activity.getToken(); }
    public static void reloadUsage(UsageRecordsActivity activity) { activity.loadUsage(); }
    public static void refreshViews(UsageRecordsActivity activity) { activity.updateViews(); }
    public static void checkAccountChanged(UsageRecordsActivity activity) { activity.onAccountChanged(); }
    public static void setPendingError(UsageRecordsActivity activity, int message) { activity.pendingErrorRes = message; }
    public static void setRequestPending(UsageRecordsActivity activity, boolean pending) { activity.requestPending = pending; }
}
