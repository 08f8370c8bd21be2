/*
 * Everything on screen is rebuilt by refreshUi() from two inputs: whether a HotspotDiagnostics
 * session is active and the local showDetailLogs flag. onCreate finishes at once for
 * non-diagnostic users, leaving every handler below inert through the logsSupported guard.
 * Otherwise refreshTask re-runs refreshUi on the main Handler from onResume until onPause. The
 * session toggle, detail toggle, clear and self-check buttons each change state and then call
 * refreshUi. The self-check runs on a single background thread and posts its result back through
 * the same Handler, so all view and flag changes happen on the main thread.
 */
package com.galsatro.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.HotspotDiagnostics;
import unnamed.StatusBarUtils;

/**
 * The shared hotspot's proxy logs, the counterpart of ConnectHotspotLogsActivity: a summary of the
 * hotspot and its proxies, the diagnostics session, the latest log lines and the proxy self-check.
 * Only diagnostic users can open it; it refreshes every 3 seconds while in the foreground. The
 * log list and its limits are ConnectHotspotLogsActivity's.
 */
public class MobileHotspotLogsActivity extends AppCompatActivity {
    private TextView summaryText;
    private TextView hintText;
    private TextView sectionHintText;
    private TextView emptyText;
    private Button sessionToggleButton;
    private Button detailLogsToggleButton;
    private Button selfTestButton;
    private RecyclerView logRecycler;
    /**
     * Row rendering is shared with ConnectHotspotLogsActivity; the adapter is attached in
     * bindViews and fed only through setLines, by refreshUi or showEmptyState.
     */
    private final ConnectHotspotLogsActivity.LogLineAdapter adapter = new ConnectHotspotLogsActivity.LogLineAdapter();

    private HotspotManager hotspotManager;
    /**
     * One thread, so self-checks never overlap; it is shut down in onDestroy.
     */
    private final ExecutorService selfTestExecutor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run re-queues itself 3 seconds later, so the loop lasts until onPause removes it or the
     * activity is finishing or destroyed.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            if (!isFinishing() && !isDestroyed()) {
                handler.postDelayed(this, 3_000L);
            }
        }
    };

    /**
     * Set once in onCreate; hotspotManager stays null when it is false, which is why every entry
     * point checks it first.
     */
    private boolean logsSupported;
    /**
     * Only true while a session is active: refreshUi resets it when the session has ended, and
     * toggleSession resets it on every start or stop.
     */
    private boolean showDetailLogs;
    /**
     * Read and written only on the main thread; it blocks a second self-check until the first
     * one's result is posted back.
     */
    private boolean selfTestRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_mobile_hotspot_logs);
        bindViews();
        logsSupported = HotspotDiagnostics.isDiagnosticUser(this);
        // Returns before hotspotManager is set, so nothing below may run for this user.
        if (!logsSupported) {
            Toast.makeText(this, "当前账号暂不支持查看热点日志", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        hotspotManager = HotspotManager.getInstance(this);
        // First fill, before onResume starts the periodic loop.
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!logsSupported) return;
        // Removing before posting keeps at most one copy of the loop queued.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running self-check, but a result it already posted still
        // arrives, hence the isFinishing/isDestroyed check in runSelfTest.
        selfTestExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        View backButton = findViewById(R.id.btn_back);
        summaryText = findViewById(R.id.text_proxy_diagnostic_summary);
        hintText = findViewById(R.id.text_proxy_diagnostic_hint);
        sectionHintText = findViewById(R.id.text_proxy_log_section_hint);
        emptyText = findViewById(R.id.text_proxy_diagnostic_empty);
        sessionToggleButton = findViewById(R.id.button_proxy_toggle_session);
        detailLogsToggleButton = findViewById(R.id.button_proxy_toggle_detail_logs);
        selfTestButton = findViewById(R.id.button_proxy_self_test);
        Button clearButton = findViewById(R.id.button_proxy_clear_logs);
        Button copyButton = findViewById(R.id.button_proxy_copy_logs);
        logRecycler = findViewById(R.id.recycler_proxy_diagnostic_logs);

        backButton.setOnClickListener(v -> finish());
        logRecycler.setLayoutManager(new LinearLayoutManager(this));
        logRecycler.setAdapter(adapter);
        // No item animations while the list is replaced on every refresh.
        logRecycler.setItemAnimator(null);
        sessionToggleButton.setOnClickListener(v -> toggleSession());
        detailLogsToggleButton.setOnClickListener(v -> {
            // Ignored without an active session; refreshUi also disables the button then.
            if (!HotspotDiagnostics.isActive(this)) return;
            showDetailLogs = !showDetailLogs;
            refreshUi();
        });
        selfTestButton.setOnClickListener(v -> runSelfTest());
        clearButton.setOnClickListener(v -> {
            if (!logsSupported) return;
            hotspotManager.clearLogs();
            refreshUi();
            Toast.makeText(this, R.string.connect_hotspot_logs_cleared, Toast.LENGTH_SHORT).show();
        });
        copyButton.setOnClickListener(v -> copyLogs());
    }

    /** Stops an active diagnostics session, or starts a new one with empty logs. */
    private void toggleSession() {
        if (!logsSupported) return;
        // Starting or stopping a session always collapses the log list.
        showDetailLogs = false;
        if (HotspotDiagnostics.isActive(this)) {
            HotspotDiagnostics.clear(this);
            Toast.makeText(this, "详细日志已停止", Toast.LENGTH_SHORT).show();
        } else {
            HotspotDiagnostics.activate(this);
            // Clearing on start means the session shows only lines recorded after it began.
            hotspotManager.clearLogs();
            Toast.makeText(this, "已开始记录详细日志，10 分钟后自动停止", Toast.LENGTH_SHORT).show();
        }
        refreshUi();
    }

    /** The self-check opens connections to the proxies, so it runs off the main thread. */
    private void runSelfTest() {
        if (!logsSupported || selfTestRunning) return;
        selfTestRunning = true;
        selfTestButton.setEnabled(false);
        // A local copy, so the background task does not read the activity's field.
        HotspotManager manager = hotspotManager;
        selfTestExecutor.execute(() -> {
            HotspotManager.SelfCheckResult result = manager.runSelfCheck();
            handler.post(() -> {
                // The flag is reset before the finishing check, so it never stays set after a
                // result arrives.
                selfTestRunning = false;
                if (isFinishing() || isDestroyed()) return;
                selfTestButton.setEnabled(true);
                Toast.makeText(this, result.summary, Toast.LENGTH_LONG).show();
                refreshUi();
            });
        });
    }

    private void copyLogs() {
        if (!logsSupported) return;
        // Uses the same recentLines trimming as the on-screen list.
        List<String> lines = ConnectHotspotLogsActivity.recentLines(hotspotManager.getLogLines());
        // Copied text: the summary, a blank line, a recent-logs header, then the lines one per
        // row, or the empty-logs text when there are none.
        String message = buildSummary(HotspotDiagnostics.isActive(this)) + "\n\n最近日志：\n"
                + (lines.isEmpty() ? getString(R.string.connect_hotspot_logs_empty) : TextUtils.join("\n", lines));
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService may return null; the copy is dropped with a toast.
        if (clipboardManager == null) {
            Toast.makeText(this, R.string.connect_hotspot_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("pxwifi_mobile_hotspot_logs", message));
        Toast.makeText(this, R.string.connect_hotspot_logs_copied, Toast.LENGTH_SHORT).show();
    }

    private void refreshUi() {
        if (!logsSupported) return;
        boolean diagnosticsEnabled = HotspotDiagnostics.isActive(this);
        summaryText.setText(buildSummary(diagnosticsEnabled));
        hintText.setText(diagnosticsEnabled
                ? "正在记录详细日志，约 " + ConnectHotspotLogsActivity.formatDuration(HotspotDiagnostics.getRemainingTimeMs(this)) + " 后自动停止。"
                : getString(R.string.connect_hotspot_logs_summary));
        sessionToggleButton.setText(diagnosticsEnabled
                ? R.string.hotspot_diagnostics_button_stop : R.string.hotspot_diagnostics_button_start);
        // A session that ended on its own, for example by its automatic stop, collapses the list
        // on the next refresh.
        if (!diagnosticsEnabled) showDetailLogs = false;
        detailLogsToggleButton.setEnabled(diagnosticsEnabled);
        // Half alpha shows the button as disabled while no session is active.
        detailLogsToggleButton.setAlpha(diagnosticsEnabled ? 1.0f : 0.5f);
        detailLogsToggleButton.setText(showDetailLogs
                ? R.string.hotspot_diagnostics_button_hide_logs : R.string.hotspot_diagnostics_button_show_logs);

        sectionHintText.setText(getString(R.string.connect_hotspot_logs_recent_hint_format, ConnectHotspotLogsActivity.MAX_VISIBLE_LINES));
        // Three empty states are checked in order: no session, list collapsed, no lines; the list
        // appears only when all three pass.
        if (!diagnosticsEnabled) {
            showEmptyState(getString(R.string.connect_hotspot_logs_empty_hint));
            return;
        }
        if (!showDetailLogs) {
            showEmptyState(getString(R.string.connect_hotspot_logs_collapsed_hint));
            return;
        }
        List<String> lines = ConnectHotspotLogsActivity.recentLines(hotspotManager.getLogLines());
        if (lines.isEmpty()) {
            showEmptyState(getString(R.string.connect_hotspot_logs_empty));
            return;
        }
        logRecycler.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // setLines replaces the whole list with the latest lines on each refresh.
        adapter.setLines(lines);
    }

    private String buildSummary(boolean diagnosticsEnabled) {
        HotspotManager.HotspotStatus2 status = hotspotManager.getSnapshot();
        HotspotManager.PortPair ports = hotspotManager.getSessionInfo();
        // Empty ssid or address and ports of 0 or less are shown as "-", e.g. proxyPort 0 prints
        // "-" while 8080 prints "8080".
        StringBuilder builder = new StringBuilder()
                .append("热点：").append(status.dhcpEnabled ? "已开启" : "未开启")
                .append("\n名称：").append(TextUtils.isEmpty(status.ssid) ? "-" : status.ssid)
                .append("\n地址：").append(TextUtils.isEmpty(status.ipAddress) ? "-" : status.ipAddress)
                .append("\nHTTP 代理端口：").append(ports.proxyPort > 0 ? String.valueOf(ports.proxyPort) : "-")
                .append("\nSOCKS5 端口：").append(ports.socksPort > 0 ? String.valueOf(ports.socksPort) : "-");
        // The last self-check line appears only once a summary exists.
        String selfCheck = hotspotManager.lastSelfCheckSummary;
        if (!TextUtils.isEmpty(selfCheck)) {
            builder.append("\n上次自检：").append(selfCheck);
        }
        builder.append("\n详细日志：").append(diagnosticsEnabled ? "已开启（日志已脱敏）" : "未开启");
        return builder.toString();
    }

    private void showEmptyState(String message) {
        // Clearing the adapter keeps the hidden list from holding stale lines.
        adapter.setLines(Collections.emptyList());
        logRecycler.setVisibility(View.GONE);
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }
}
