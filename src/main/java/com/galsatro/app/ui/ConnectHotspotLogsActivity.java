/*
 * Shows connection status for the hotspot VPN service to users that HotspotDiagnostics accepts,
 * and while a diagnostic session runs, it also shows the most recent log lines. Every refresh
 * reads one StatusSnapshot from HotspotConnectVpnService and passes it to bindSummary and
 * bindButtons. It then shows either the log list or an empty-state message. Refreshes come from a
 * self-reposting timer and a state-change broadcast, both started in onResume and stopped in
 * onPause. The session button starts or stops diagnostics, a second button expands the log list
 * only while diagnostics are active, and the copy button puts a text report on the clipboard.
 */
package com.galsatro.app.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.service.HotspotConnectVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.HotspotDiagnostics;
import unnamed.MessageFormatter;
import unnamed.StatusBarUtils;

public class ConnectHotspotLogsActivity extends AppCompatActivity {
    /**
     * Upper bound on log lines shown and copied; recentLines keeps only the newest this many.
     */
    static final int MAX_VISIBLE_LINES = 80;

    private TextView summaryText;
    private TextView hintText;
    private TextView sectionHintText;
    private TextView emptyText;
    private Button sessionToggleButton;
    private Button detailLogsToggleButton;
    private RecyclerView logRecycler;

    private LogLineAdapter adapter;

    /**
     * Uses the main looper, so refreshTask always touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the screen, then reposts itself 3 seconds later while the activity is alive;
     * onPause removes it, so the loop only runs while the screen is resumed.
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
     * Redraws immediately on each state-change broadcast instead of waiting for the next timer
     * tick.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    /**
     * Tracks registration so onResume never registers twice and onPause only unregisters a
     * receiver that is registered.
     */
    private boolean receiverRegistered;
    /**
     * Set once in onCreate; every entry point returns early while it is false.
     */
    private boolean logsSupported;
    /**
     * Whether the user expanded the log list; bindButtons and toggleSession force it back to false
     * when diagnostics stop or restart.
     */
    private boolean showDetailLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_connect_hotspot_logs);
        bindViews();
        // A user who is not a diagnostic user gets a toast, and the activity finishes before any
        // refresh, leaving logsSupported false.
        logsSupported = HotspotDiagnostics.isDiagnosticUser(this);
        if (!logsSupported) {
            Toast.makeText(this, "当前账号暂不支持查看连接日志", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!logsSupported) return;
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                    this,
                    stateReceiver,
                    new IntentFilter("com.galsatro.app.action.HOTSPOT_CONNECT_STATE_CHANGED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
            receiverRegistered = true;
        }
        // Removing first keeps only one refresh chain alive when onResume runs again; the post
        // runs refreshUi right away and then starts the 3-second cycle.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer and the receiver while the screen is not in the foreground; both restart
        // in the next onResume.
        handler.removeCallbacks(refreshTask);
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    private void bindViews() {
        ImageView backButton = findViewById(R.id.btn_back);
        summaryText = findViewById(R.id.text_connect_hotspot_diagnostic_summary);
        hintText = findViewById(R.id.text_connect_hotspot_diagnostic_hint);
        sectionHintText = findViewById(R.id.text_connect_hotspot_log_section_hint);
        emptyText = findViewById(R.id.text_connect_hotspot_diagnostic_empty);
        sessionToggleButton = findViewById(R.id.button_connect_hotspot_toggle_session);
        detailLogsToggleButton = findViewById(R.id.button_connect_hotspot_toggle_detail_logs);
        Button clearButton = findViewById(R.id.button_connect_hotspot_clear_logs);
        Button copyButton = findViewById(R.id.button_connect_hotspot_copy_logs);
        logRecycler = findViewById(R.id.recycler_connect_hotspot_diagnostic_logs);

        backButton.setOnClickListener(v -> finish());
        adapter = new LogLineAdapter();
        logRecycler.setLayoutManager(new LinearLayoutManager(this));
        logRecycler.setAdapter(adapter);
        // With no item animator, the full data-set change every few seconds does not run item
        // change animations.
        logRecycler.setItemAnimator(null);
        sessionToggleButton.setOnClickListener(v -> toggleSession());
        detailLogsToggleButton.setOnClickListener(v -> {
            // Ignored unless a diagnostic session is active; with diagnostics off, bindButtons
            // also disables this button.
            if (!HotspotDiagnostics.isActive(ConnectHotspotLogsActivity.this)) return;
            showDetailLogs = !showDetailLogs;
            refreshUi();
        });

        clearButton.setOnClickListener(v -> {
            // Clears the service's stored logs, then redraws so the list or empty state reflects
            // the cleared buffer.
            HotspotConnectVpnService.clearLogs(ConnectHotspotLogsActivity.this);
            refreshUi();
            Toast.makeText(ConnectHotspotLogsActivity.this, R.string.connect_hotspot_logs_cleared, Toast.LENGTH_SHORT).show();
        });

        copyButton.setOnClickListener(v -> copyLogs());
    }

    private void copyLogs() {
        if (!logsSupported) return;
        // Reads a fresh snapshot rather than the adapter's lines, so the copied report includes
        // the newest lines even when the log list is collapsed.
        HotspotConnectVpnService.StatusSnapshot snapshot = HotspotConnectVpnService.getStatusSnapshot(this);
        HotspotConnectVpnService.ConnectionStatus status = snapshot.status;
        HotspotConnectVpnService.TrafficStats traffic = snapshot.traffic;
        List<String> visibleLines = recentLines(traffic.logLines);
        // With no lines, the text depends on diagnostics: the empty-log string when recording is
        // on, a summary-only notice when it is off. Otherwise the lines are joined with newlines.
        String logsText = visibleLines.isEmpty()
                ? snapshot.diagnosticsEnabled
                ? getString(R.string.connect_hotspot_logs_empty)
                : "详细日志未开启，当前仅导出摘要。"
                : TextUtils.join("\n", visibleLines);

        // Holds the same fields as the first six rows of bindSummary, plus the diagnostics state
        // and the line limit; a port of 0 or below prints "-". The limit is literal text, so
        // changing MAX_VISIBLE_LINES does not change it.
        String message =
                "状态：" + (TextUtils.isEmpty(status.statusMessage)
                        ? getString(R.string.connect_hotspot_status_idle)
                        : MessageFormatter.formatStatus(status.statusMessage))
                        + "\n服务器："
                        + (TextUtils.isEmpty(status.server) ? "-" : status.server)
                        + "\n端口："
                        + (status.port > 0 ? status.port : "-")
                        + "\n"
                        + getString(R.string.connect_hotspot_traffic_upload_label)
                        + "："
                        + formatBytes(traffic.uploadBytes)
                        + "\n"
                        + getString(R.string.connect_hotspot_traffic_download_label)
                        + "："
                        + formatBytes(traffic.downloadBytes)
                        + "\n详细日志："
                        + (snapshot.diagnosticsEnabled ? "已开启（日志已脱敏）" : "未开启，仅导出摘要")
                        + "\n日志上限："
                        + "最近 80 行"
                        + "\n\n最近日志：\n"
                        + logsText;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getSystemService can return null; the copy is then abandoned with a toast.
        if (clipboardManager == null) {
            Toast.makeText(this, R.string.connect_hotspot_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("pxwifi_connect_hotspot_logs", message));
        Toast.makeText(this, R.string.connect_hotspot_logs_copied, Toast.LENGTH_SHORT).show();
    }

    private void toggleSession() {
        if (!logsSupported) return;
        // Connection state is read before diagnostics change, and it only decides which toast is
        // shown when a session starts.
        HotspotConnectVpnService.ConnectionStatus status = HotspotConnectVpnService.getConnectionStatus(this);
        // Stops an active session: it clears the diagnostic state, collapses the list and notifies
        // the service of the change.
        if (HotspotDiagnostics.isActive(this)) {
            HotspotDiagnostics.clear(this);
            showDetailLogs = false;
            HotspotConnectVpnService.notifyDiagnosticsChanged(this);
            Toast.makeText(this, "详细日志已停止", Toast.LENGTH_SHORT).show();
            refreshUi();
            return;
        }

        // Starting a session clears earlier logs first, so the list holds only lines recorded in
        // this session; the service is notified after both steps.
        HotspotDiagnostics.activate(this);
        showDetailLogs = false;
        HotspotConnectVpnService.clearLogs(this);
        HotspotConnectVpnService.notifyDiagnosticsChanged(this);
        // When the connection is connected, connecting or paused, a long toast advises
        // reconnecting; otherwise a short start notice is shown.
        if (status.state == HotspotConnectVpnService.ConnectionState.CONNECTED
                || status.state == HotspotConnectVpnService.ConnectionState.CONNECTING
                || status.state == HotspotConnectVpnService.ConnectionState.PAUSED) {
            Toast.makeText(this, "详细日志已开启。建议断开后重新连接，以记录完整过程", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "已开始记录详细日志，10 分钟后自动停止", Toast.LENGTH_SHORT).show();
        }
        refreshUi();
    }

    private void refreshUi() {
        if (!logsSupported) return;
        // One snapshot feeds every part of the redraw, so the summary, buttons and list agree.
        HotspotConnectVpnService.StatusSnapshot snapshot = HotspotConnectVpnService.getStatusSnapshot(this);
        bindSummary(snapshot);
        // bindButtons runs before the checks below because it resets showDetailLogs to false when
        // diagnostics are off.
        bindButtons(snapshot);

        sectionHintText.setText(getString(R.string.connect_hotspot_logs_recent_hint_format, MAX_VISIBLE_LINES));
        // Three empty states are checked in order: diagnostics off, list collapsed, then no lines.
        // The list is shown only when none of them applies.
        if (!snapshot.diagnosticsEnabled) {
            showEmptyState(getString(R.string.connect_hotspot_logs_empty_hint));
            return;
        }
        if (!showDetailLogs) {
            showEmptyState(getString(R.string.connect_hotspot_logs_collapsed_hint));
            return;
        }

        List<String> visible = recentLines(snapshot.traffic.logLines);
        if (visible.isEmpty()) {
            showEmptyState(getString(R.string.connect_hotspot_logs_empty));
            return;
        }

        logRecycler.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        adapter.setLines(visible);
    }

    private void bindSummary(HotspotConnectVpnService.StatusSnapshot snapshot) {
        HotspotConnectVpnService.ConnectionStatus status = snapshot.status;
        HotspotConnectVpnService.TrafficStats traffic = snapshot.traffic;
        // An empty or null status message shows the idle string; otherwise MessageFormatter turns
        // it into display text.
        String rawState = status.statusMessage;
        String state = TextUtils.isEmpty(rawState)
                ? getString(R.string.connect_hotspot_status_idle)
                : MessageFormatter.formatStatus(rawState);
        String server = TextUtils.isEmpty(status.server) ? "-" : status.server;
        String port = status.port > 0 ? String.valueOf(status.port) : "-";

        StringBuilder builder = new StringBuilder()
                .append("状态：").append(state)
                .append("\n服务器：").append(server)
                .append("\n端口：").append(port)
                .append("\n")
                .append(getString(R.string.connect_hotspot_traffic_upload_label))
                .append("：")
                .append(formatBytes(traffic.uploadBytes))
                .append("\n")
                .append(getString(R.string.connect_hotspot_traffic_download_label))
                .append("：")
                .append(formatBytes(traffic.downloadBytes));

        // Failure counters are added only while diagnostics are enabled; otherwise a single line
        // says they are off.
        if (snapshot.diagnosticsEnabled) {
            builder.append("\nVirtual DNS 目标失败：").append(traffic.virtualDnsFailures)
                    .append("\nDNS 上游失败：").append(traffic.dnsUpstreamFailures)
                    .append("\nUDP SOCKS5 失败：").append(traffic.udpSocksFailures)
                    .append("\nTCP SOCKS5 失败：").append(traffic.tcpSocksFailures)
                    .append("\n目标拒绝连接：").append(traffic.connectionRefusedCount)
                    .append("\n忽略的 ICMP/ICMPv6 控制报文：").append(traffic.ignoredIcmpCount);
        } else {
            builder.append("\n详细故障计数：未开启");
        }

        summaryText.setText(builder.toString());

        if (snapshot.diagnosticsEnabled) {
            // Remaining time goes through formatDuration, so for example 90,000 ms left gives
            // (90,000 + 59,999) / 60,000 = 2 minutes.
            StringBuilder diagnosticHint = new StringBuilder()
                    .append("正在记录详细日志，约 ")
                    .append(formatDuration(snapshot.remainingMillis))
                    .append(" 后自动停止。点击“查看详细日志”查看，敏感信息已隐藏。");
            HotspotConnectVpnService.ConnectionState connectionState = status.state;
            // The reconnect advice is added for CONNECTED or PAUSED only, not for CONNECTING.
            if (connectionState == HotspotConnectVpnService.ConnectionState.CONNECTED || connectionState == HotspotConnectVpnService.ConnectionState.PAUSED) {
                diagnosticHint.append("\n为记录完整的连接过程，建议断开后重新连接。");
            }
            hintText.setText(diagnosticHint.toString());
        } else {
            hintText.setText(R.string.connect_hotspot_logs_summary);
        }
    }

    private void bindButtons(HotspotConnectVpnService.StatusSnapshot snapshot) {
        sessionToggleButton.setText(snapshot.diagnosticsEnabled
                ? getString(R.string.hotspot_diagnostics_button_stop)
                : getString(R.string.hotspot_diagnostics_button_start));
        // Collapses the list whenever diagnostics are off, so a stopped or expired session never
        // leaves the list expanded.
        if (!snapshot.diagnosticsEnabled) {
            showDetailLogs = false;
        }
        detailLogsToggleButton.setEnabled(snapshot.diagnosticsEnabled);
        detailLogsToggleButton.setText(showDetailLogs
                ? getString(R.string.hotspot_diagnostics_button_hide_logs)
                : getString(R.string.hotspot_diagnostics_button_show_logs));
        // Half opacity marks the detail button as disabled while diagnostics are off.
        detailLogsToggleButton.setAlpha(snapshot.diagnosticsEnabled ? 1.0f : 0.5f);
    }

    private void showEmptyState(String message) {
        // Clears the adapter as well as hiding the list, so stale lines are not kept behind the
        // empty message.
        adapter.setLines(Collections.emptyList());
        logRecycler.setVisibility(View.GONE);
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a new list the caller can keep, and null or empty input gives an empty immutable
     * list. For example, with 100 lines, subList(20, 100) keeps the newest 80.
     */
    static List<String> recentLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return Collections.emptyList();
        if (lines.size() <= MAX_VISIBLE_LINES) return new ArrayList<>(lines);
        return new ArrayList<>(lines.subList(lines.size() - MAX_VISIBLE_LINES, lines.size()));
    }

    static String formatDuration(long millis) {
        // Rounds up to whole minutes with a floor of 1. For example, 61,000 ms gives (61,000 +
        // 59,999) / 60,000 = 2, and 0 or negative values give 1.
        long minutes = Math.max(1L, (millis + 59_999L) / 60_000L);
        return minutes + "分钟";
    }

    /**
     * Prints whole bytes below 1024, then one decimal in KB, then two decimals in MB, with
     * Locale.US forcing a dot. For example, 1,536 gives "1.5KB" and 1,572,864 gives "1.50MB";
     * negative values take the byte branch.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + "B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        return String.format(Locale.US, "%.2fMB", bytes / 1024f / 1024f);
    }

    /**
     * Holds its own copy of the lines; setLines replaces the whole content and redraws every row.
     */
    static final class LogLineAdapter extends RecyclerView.Adapter<LogLineViewHolder> {
        private final List<String> lines = new ArrayList<>();

        /**
         * Clears before copying; null and empty input both leave the list empty.
         */
        void setLines(List<String> newLines) {
            lines.clear();
            if (newLines != null && !newLines.isEmpty()) {
                lines.addAll(newLines);
            }
            notifyDataSetChanged();
        }

        @Override
        public @NonNull LogLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotspot_log_line, parent, false);
            return new LogLineViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull LogLineViewHolder holder, int position) {
            holder.setLineText(lines.get(position));
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }

    /**
     * Caches the line's TextView, so binding does not look it up again.
     */
    static final class LogLineViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        LogLineViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_hotspot_log_line);
        }

        void setLineText(String text) {
            textView.setText(text);
        }
    }
}
