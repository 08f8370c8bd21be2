/*
 * A debug screen that shows one of two texts, chosen once in onCreate from the "debug_mode" intent
 * extra. One is the VPN log held by NetCoreService, kept current through an EventBus subscription.
 * The other is a one-time snapshot of device build properties. vpnMode records that choice and
 * decides whether the clear button is visible, which clip label copying uses, and whether the
 * placeholder text counts as empty. Both texts are written into logText, and copyLog reads back
 * from that view rather than from either source.
 */
package com.galsatro.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.service.NetCoreService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Objects;

/**
 * 调试信息页
 */
public class DebugActivity extends AppCompatActivity {

    public TextView logText;
    public TextView titleText;
    public TextView subtitleText;
    public ScrollView logScroll;
    public Button copyButton;
    public Button clearButton;
    /**
     * Set once in onCreate and true only when the "debug_mode" extra is exactly "vpn_log"; a
     * missing extra gives false.
     */
    public boolean vpnMode;

    // Reads the first line of /proc/cpuinfo and returns the part after the colon
    public static String readCpuName() {
        try {
            Reader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fileReader);
            String line = reader.readLine();
            reader.close();
            fileReader.close();
            // An empty file yields null here, and showDeviceInfo then appends it as the text
            // "null".
            if (line == null) return null;
            // The limit of 2 keeps later colons inside the value: "a: b: c" splits into "a" and
            // "b: c". A line with no colon followed by whitespace does not split, so the whole
            // line is returned.
            String[] result = line.split(":\\s+", 2);
            if (result.length >= 2) {
                return result[1];
            }
            return line;
        } catch (IOException ignored) {
        }
        // A read failure is swallowed and reported the same way as an empty file.
        return null;
    }

    /**
     * Clears the service's buffer first, then shows the placeholder rather than blank text, so
     * copyLog still treats the view as empty.
     */
    public final void clearLog() {
        NetCoreService.clearLogs();
        logText.setText(logOrPlaceholder(""));
        scrollToBottom();
        Toast.makeText(this, "VPN日志已清空", Toast.LENGTH_SHORT).show();
    }

    public final void copyLog() {
        CharSequence sequence = logText.getText();
        String content = Objects.isNull(sequence) ? "" : sequence.toString();
        // Only VPN mode ever shows the placeholder, so only there must it be treated as having
        // nothing to copy; in device mode just an empty view blocks copying.
        if (TextUtils.isEmpty(content) || (vpnMode && content.equals(logOrPlaceholder("")))) {
            Toast.makeText(this, "暂无可复制内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // getSystemService can return null, which is reported as a copy failure instead of
        // throwing.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (Objects.isNull(clipboardManager)) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The clip label records which mode the text came from.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(vpnMode ? "vpn_log" : "device_log", content));
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Null counts as empty here, because TextUtils.isEmpty treats it so; both "" and null become
     * the placeholder, and any other text passes through unchanged.
     */
    public final String logOrPlaceholder(String message) {
        return TextUtils.isEmpty(message) ? "暂无VPN日志" : message;
    }

    public final void scrollToBottom() {
        // Posting defers the scroll until the view has laid out the text just set, so fullScroll
        // measures the new content height.
        logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        logScroll = findViewById(R.id.scroll_view);
        titleText = findViewById(R.id.tv_page_title);
        subtitleText = findViewById(R.id.tv_page_subtitle);
        logText = findViewById(R.id.tv_debug_log);
        copyButton = findViewById(R.id.btn_copy);
        clearButton = findViewById(R.id.btn_clear);
        // Lets the TextView scroll its own content by touch.
        logText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Calling equals on the constant keeps a null extra from throwing and falls back to
        // device-info mode.
        vpnMode = "vpn_log".equals(getIntent().getStringExtra("debug_mode"));

        if (vpnMode) {
            setTitle("VPN日志");
            titleText.setText("VPN日志");
            subtitleText.setText("实时输出连接过程和网络事件，便于排查连接问题。");
            clearButton.setVisibility(View.VISIBLE);
            showVpnLog();
        } else {
            setTitle("查看日志");
            titleText.setText("查看日志");
            subtitleText.setText("设备与系统信息，便于反馈兼容性问题。");
            clearButton.setVisibility(View.GONE);
            showDeviceInfo();
        }

        copyButton.setOnClickListener(v -> copyLog());
        // The button is hidden outside VPN mode; the check also keeps clearLog from running there.
        clearButton.setOnClickListener(v -> {
            if (vpnMode) {
                clearLog();
            }
        });
    }

    /**
     * Builds one "KEY:value" line per property, each ending in a newline, and sets it once; the
     * text is not refreshed later.
     */
    public final void showDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPU_NAME:").append(readCpuName()).append('\n');
        sb.append("BOARD:").append(Build.BOARD).append('\n');
        sb.append("BOOTLOADER:").append(Build.BOOTLOADER).append('\n');
        sb.append("BRAND:").append(Build.BRAND).append('\n');
        // The SoC fields exist only from API 31 (S) on, so older devices omit those two lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sb.append("SOC_MANUFACTURER:").append(Build.SOC_MANUFACTURER).append('\n');
            sb.append("SOC_MODEL:").append(Build.SOC_MODEL).append('\n');
        }
        sb.append("SUPPORTED_ABIS:").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("CPU_ABI:").append(Build.CPU_ABI).append('\n');
        sb.append("CPU_ABI2:").append(Build.CPU_ABI2).append('\n');
        sb.append("DEVICE:").append(Build.DEVICE).append('\n');
        sb.append("DISPLAY:").append(Build.DISPLAY).append('\n');
        sb.append("FINGERPRINT:").append(Build.FINGERPRINT).append('\n');
        sb.append("HARDWARE:").append(Build.HARDWARE).append('\n');
        sb.append("HOST:").append(Build.HOST).append('\n');
        sb.append("ID:").append(Build.ID).append('\n');
        sb.append("MANUFACTURER:").append(Build.MANUFACTURER).append('\n');
        sb.append("MODEL:").append(Build.MODEL).append('\n');
        sb.append("PRODUCT:").append(Build.PRODUCT).append('\n');
        sb.append("RADIO:").append(Build.RADIO).append('\n');
        sb.append("TAGS:").append(Build.TAGS).append('\n');
        sb.append("TIME:").append(Build.TIME).append('\n');
        sb.append("TYPE:").append(Build.TYPE).append('\n');
        sb.append("UNKNOWN:").append(Build.UNKNOWN).append('\n');
        sb.append("USER:").append(Build.USER).append('\n');
        sb.append("VERSION.CODENAME:").append(Build.VERSION.CODENAME).append('\n');
        sb.append("VERSION.INCREMENTAL:").append(Build.VERSION.INCREMENTAL).append('\n');
        sb.append("VERSION.RELEASE:").append(Build.VERSION.RELEASE).append('\n');
        sb.append("VERSION.SDK:").append(Build.VERSION.SDK).append('\n');
        sb.append("VERSION.SDK_INT:").append(Build.VERSION.SDK_INT).append('\n');
        logText.setText(sb.toString());
    }

    public final void showVpnLog() {
        // Shows the current snapshot first, so the view is filled before any event arrives.
        logText.setText(logOrPlaceholder(NetCoreService.getLogText()));
        scrollToBottom();
        // Each event replaces the whole text rather than appending, so the value is treated as the
        // full log. A null value becomes "" and then the placeholder.
        EventBus.observe(this, "EVENT_SERVICE_LOG", (event, value) -> {
            logText.setText(logOrPlaceholder(String.valueOf(value == null ? "" : value)));
            scrollToBottom();
        });
    }
}
