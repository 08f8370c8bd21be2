/*
 * Shows the devices connected to the hotspot in a list that refreshes itself while the hotspot is
 * enabled, and lets the user set or clear a remark for each device, keyed by its MAC address. The
 * initial snapshot and each status change go through applyHotspotState, which either empties the
 * list or calls requestRefresh. requestRefresh and scheduleRefresh post the one shared refreshTask
 * on the main handler. That task queries devices on the single-thread executor, passes the result
 * to updateDevices, and then schedules the next round. The refresh flags and timestamp are fields
 * shared with RefreshTask, which reads and writes them directly.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StatusBarUtils;
import unnamed.HotspotDevicesListener;

public class MobileHotspotDevicesActivity extends AppCompatActivity {

    /**
     * Wait before the next poll once a query has finished and no other refresh was requested while
     * it ran.
     */
    private static final long REFRESH_IDLE_DELAY_MS = 3000L;
    /**
     * Minimum gap between the starts of two device queries, enforced in requestRefresh.
     */
    private static final long REFRESH_MIN_INTERVAL_MS = 1200L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Package-private so RefreshTask can submit queries. Because it has a single thread, queries
     * never overlap and run in the order they were submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance, so removeCallbacks(refreshTask) cancels whatever refresh is
     * pending before a new one is posted.
     */
    private final Runnable refreshTask = new RefreshTask(this);
    /**
     * Added in onResume and removed in onPause, so status pushes arrive only between those two
     * calls.
     */
    private final HotspotManager.Listener hotspotListener = new HotspotDevicesListener(this);

    private View noDevicesLayout;
    HotspotManager hotspotManager;
    private DeviceAdapter deviceAdapter;
    private TextView heroCountText;
    private TextView heroSummaryText;
    private TextView connectedTitleText;
    private TextView connectedCountText;
    private TextView noDevicesText;
    /**
     * True from the moment a query is handed to the executor until its result is back on the main
     * thread.
     */
    boolean refreshing;
    /**
     * Records that a refresh was requested while a query was in flight, so it can run once that
     * query ends.
     */
    boolean refreshPending;
    /**
     * Copy of the enabled flag from the last applied status. Every refresh path checks it first.
     */
    boolean active;
    /**
     * elapsedRealtime at the start of the last query. It is 0 until the first query, which
     * requestRefresh treats as "long ago".
     */
    long lastRefreshTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_mobile_hotspot_devices);
        hotspotManager = HotspotManager.getInstance(this);
        bindViews();
        // Fills the screen at once. onResume applies the snapshot again, and its posted refresh
        // replaces this one through removeCallbacks.
        applyHotspotState(hotspotManager.getSnapshot());
    }

    @Override
    public void onResume() {
        super.onResume();
        hotspotManager.addStatusListener(hotspotListener);
        applyHotspotState(hotspotManager.getSnapshot());
    }

    @Override
    public void onPause() {
        super.onPause();
        hotspotManager.removeStatusListener(hotspotListener);
        // Only cancels a queued refresh; a query already handed to the executor is not stopped
        // here.
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running query and drops queued ones. Results that still arrive
        // afterwards are dropped by the isFinishing/isDestroyed check in RefreshTask.
        executor.shutdownNow();
    }

    private void bindViews() {
        ImageView backButton = findViewById(R.id.btn_back);
        RecyclerView deviceRecyclerView = findViewById(R.id.recycler_hotspot_devices);
        heroCountText = findViewById(R.id.text_devices_hero_count);
        heroSummaryText = findViewById(R.id.text_devices_hero_summary);
        connectedTitleText = findViewById(R.id.text_connected_devices_title);
        connectedCountText = findViewById(R.id.text_connected_devices_count);
        noDevicesText = findViewById(R.id.text_no_devices);
        noDevicesLayout = findViewById(R.id.layout_no_devices);

        // The row and its edit icon both open the rename dialog for the device bound to that row.
        deviceAdapter = new DeviceAdapter(this::showRenameDialog);
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceRecyclerView.setAdapter(deviceAdapter);

        backButton.setOnClickListener(view -> finish());
    }

    /**
     * Static bridge that lets HotspotDevicesListener, which is in another package, reach the
     * private applyHotspotState.
     */
    public static void applyStatus(MobileHotspotDevicesActivity activity, HotspotManager.HotspotStatus2 status) {
        activity.applyHotspotState(status);
    }

    private void applyHotspotState(HotspotManager.HotspotStatus2 status) {
        // Cancels any queued refresh first, so a disabled hotspot cannot still run a query that
        // was posted earlier.
        mainHandler.removeCallbacks(refreshTask);
        active = status.enabled;
        if (!active) {
            // Clears both flags so a later enable starts without a stale in-flight or pending
            // state, then shows the empty list.
            refreshing = false;
            refreshPending = false;
            updateDevices(new ArrayList<HotspotManager.ClientSession>());
            return;
        }
        requestRefresh();
    }

    void requestRefresh() {
        // Requests are dropped while the hotspot is off or the activity is going away.
        if (!active || isFinishing() || isDestroyed()) {
            return;
        }
        // Coalesces requests: any number arriving during a query turn into one follow-up refresh.
        if (refreshing) {
            refreshPending = true;
            return;
        }
        // Keep at least REFRESH_MIN_INTERVAL_MS between two device queries.
        long now = SystemClock.elapsedRealtime();
        // Example: the last query started 500 ms ago, so delay = 1200 - 500 = 700 ms. At 2000 ms
        // ago the delay is 0. Before any query, lastRefreshTime is 0, elapsed becomes
        // Long.MAX_VALUE, and the refresh runs at once. max(0, …) keeps elapsed non-negative.
        long elapsed = lastRefreshTime <= 0L ? Long.MAX_VALUE : Math.max(0L, now - lastRefreshTime);
        long delay = elapsed < REFRESH_MIN_INTERVAL_MS ? REFRESH_MIN_INTERVAL_MS - elapsed : 0L;
        postRefreshDelayed(delay);
    }

    private void postRefreshDelayed(long delayMs) {
        // Removing first keeps at most one refresh queued. A new request replaces the old delay
        // even when the old one was shorter, for example a pending 3000 ms poll replaced by an
        // immediate one.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, Math.max(0L, delayMs));
    }

    /**
     * Used after a query completes with nothing pending, so polling repeats about every 3 s plus
     * the time the query takes.
     */
    void scheduleRefresh() {
        if (!active || isFinishing() || isDestroyed()) {
            return;
        }
        postRefreshDelayed(REFRESH_IDLE_DELAY_MS);
    }

    private void showRenameDialog(final HotspotManager.ClientSession device) {
        // The remark is stored per MAC, so sessions with no MAC or with the "--" value cannot be
        // renamed; a toast is shown instead.
        if (device == null || TextUtils.isEmpty(device.macAddress) || "--".equals(device.macAddress)) {
            Toast.makeText(this, "\u6682\u65f6\u65e0\u6cd5\u4fee\u6539\u8bbe\u5907\u540d\u79f0\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", Toast.LENGTH_SHORT).show();
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_device_remark, null, false);
        TextView detectedNameText = dialogView.findViewById(R.id.text_dialog_detected_name);
        TextView macText = dialogView.findViewById(R.id.text_dialog_mac);
        TextView clearText = dialogView.findViewById(R.id.text_dialog_clear);
        EditText remarkEditText = dialogView.findViewById(R.id.edit_dialog_remark);
        Button cancelButton = dialogView.findViewById(R.id.button_dialog_cancel);
        Button saveButton = dialogView.findViewById(R.id.button_dialog_save);
        // Prefills the existing remark and puts the cursor after it.
        if (!TextUtils.isEmpty(device.remark)) {
            remarkEditText.setText(device.remark);
            remarkEditText.setSelection(remarkEditText.getText().length());
        }
        // Shows the same formatted detected label that the list rows use, not the raw
        // detectedName.
        detectedNameText.setText(formatDeviceLabel(device.detectedName));
        macText.setText(device.macAddress);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        // getWindow() can be null, so it is checked. The transparent background and MATCH_PARENT
        // width let the inflated layout supply the dialog's look and span the screen width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }

        // The clear action is shown only when a remark exists. Clearing stores an empty remark.
        if (!TextUtils.isEmpty(device.remark)) {
            clearText.setVisibility(View.VISIBLE);
            clearText.setOnClickListener(view -> {
                hotspotManager.setDeviceRemark(device.macAddress, "");
                dialog.dismiss();
                // Posts refreshTask directly with no delay, skipping the minimum interval, so the
                // new name appears at once. If a query is in flight, run() only sets
                // refreshPending.
                mainHandler.removeCallbacks(refreshTask);
                mainHandler.post(refreshTask);
                Toast.makeText(this, "\u8bbe\u5907\u540d\u79f0\u5df2\u6e05\u9664", Toast.LENGTH_SHORT).show();
            });
        } else {
            clearText.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(view -> dialog.dismiss());
        saveButton.setOnClickListener(view -> {
            // Blank or whitespace-only input clears the remark like the clear action. Any other
            // text is saved exactly as typed, without trimming.
            String remarkName = remarkEditText.getText() == null ? "" : remarkEditText.getText().toString();
            if (TextUtils.isEmpty(remarkName.trim())) {
                hotspotManager.setDeviceRemark(device.macAddress, "");
                dialog.dismiss();
                mainHandler.removeCallbacks(refreshTask);
                mainHandler.post(refreshTask);
                Toast.makeText(this, "\u8bbe\u5907\u540d\u79f0\u5df2\u6e05\u9664", Toast.LENGTH_SHORT).show();
                return;
            }
            hotspotManager.setDeviceRemark(device.macAddress, remarkName);
            dialog.dismiss();
            mainHandler.removeCallbacks(refreshTask);
            mainHandler.post(refreshTask);
            Toast.makeText(this, "\u8bbe\u5907\u540d\u79f0\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    /**
     * The adapter is notified only when the content differs, so polls that bring no change do not
     * rebind the rows. The header counts and empty-state views are updated every time.
     */
    void updateDevices(List<HotspotManager.ClientSession> devices) {
        if (deviceAdapter.submitDevices(devices)) {
            deviceAdapter.notifyDataSetChanged();
        }
        int deviceCount = devices.size();
        // These views are checked for null, and the empty-state views are shown only when the list
        // has no devices.
        if (heroCountText != null) {
            heroCountText.setText(String.valueOf(deviceCount));
        }
        if (heroSummaryText != null) {
            heroSummaryText.setText("\u5df2\u8fde\u63a5 " + deviceCount + " \u53f0\u8bbe\u5907");
        }
        if (connectedTitleText != null) {
            connectedTitleText.setText("\u5df2\u8fde\u63a5\u8bbe\u5907");
        }
        if (connectedCountText != null) {
            connectedCountText.setText(deviceCount + " \u53f0");
        }
        if (noDevicesLayout != null) {
            noDevicesLayout.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (noDevicesText != null) {
            noDevicesText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns a fixed placeholder for a null or empty name. Otherwise it looks for three labelled
     * fields in a "|"-separated string and rebuilds the found ones with shorter labels, joined by
     * " | ". If none is found, it returns the trimmed input as it is. Input of only spaces
     * therefore returns "".
     */
    public static String formatDeviceLabel(String detectedName) {
        if (TextUtils.isEmpty(detectedName)) {
            return "\u672a\u8bc6\u522b\u8bbe\u5907";
        }
        String normalized = detectedName.trim();
        String deviceName = extractField(normalized, "\u8bbe\u5907\u540d");
        String vendor = extractField(normalized, "\u5382\u5546");
        String system = extractField(normalized, "\u7cfb\u7edf");
        // A field whose label is present but whose value is blank yields a placeholder from
        // extractField, so it still appears in the rebuilt label.
        if (!TextUtils.isEmpty(deviceName) || !TextUtils.isEmpty(vendor) || !TextUtils.isEmpty(system)) {
            StringBuilder builder = new StringBuilder();
            appendPart(builder, "\u8bbe\u5907", deviceName);
            appendPart(builder, "\u5382\u5546", vendor);
            appendPart(builder, "\u7cfb\u7edf", system);
            if (builder.length() != 0) {
                return builder.toString();
            }
        }
        return normalized;
    }

    /**
     * Empty values are skipped, and " | " goes only between parts, never before the first.
     */
    private static void appendPart(StringBuilder builder, String label, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(" | ");
        }
        builder.append(label).append("\uff1a").append(value);
    }

    /**
     * Splits on "|" (escaped because split takes a regex) and returns the first part that starts
     * with the field name plus the separator character. It returns "" when no part matches, and a
     * placeholder when the label is there but has no value, so a missing field and a blank field
     * can be told apart.
     */
    private static String extractField(String detectedName, String fieldName) {
        String prefix = fieldName + "\uff1a";
        String[] parts = detectedName.split("\\|");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.startsWith(prefix)) {
                String value = trimmed.substring(prefix.length()).trim();
                return TextUtils.isEmpty(value) ? "\u672a\u77e5" : value;
            }
        }
        return "";
    }

    /**
     * Holds its own copy of the device list and rebinds only when submitDevices reports a change.
     */
    static final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        interface OnDeviceClickListener {
            void onDeviceClicked(HotspotManager.ClientSession device);
        }

        private final List<HotspotManager.ClientSession> devices = new ArrayList<>();
        private final OnDeviceClickListener listener;

        DeviceAdapter(OnDeviceClickListener listener) {
            this.listener = listener;
        }

        /**
         * Returns false and keeps the current list when the new one is equal field by field. A
         * null argument counts as an empty list.
         */
        boolean submitDevices(List<HotspotManager.ClientSession> newDevices) {
            if (areListsEqual(devices, newDevices)) {
                return false;
            }
            devices.clear();
            if (newDevices != null) {
                devices.addAll(newDevices);
            }
            return true;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_hotspot_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            HotspotManager.ClientSession device = devices.get(position);
            String detectedName = formatDeviceLabel(device.detectedName);
            // With a remark set, the row title shows displayName, and the detected label goes on a
            // second line only if it is non-empty and differs from the remark. Without a remark,
            // the detected label is the title.
            boolean hasManualName = !TextUtils.isEmpty(device.remark);
            holder.nameText.setText(hasManualName ? device.displayName : detectedName);
            boolean shouldShowDetected = hasManualName
                    && !TextUtils.isEmpty(detectedName)
                    && !TextUtils.equals(device.remark, detectedName);
            holder.detectedNameText.setVisibility(shouldShowDetected ? View.VISIBLE : View.GONE);
            if (shouldShowDetected) {
                holder.detectedNameText.setText(detectedName);
            }
            holder.ipText.setText("IP 地址：" + device.ipAddress);
            holder.macText.setText("MAC 地址：" + device.macAddress);
            boolean hasAuthUsername = !TextUtils.isEmpty(device.authUsername);
            holder.authUsernameText.setVisibility(hasAuthUsername ? View.VISIBLE : View.GONE);
            if (hasAuthUsername) {
                holder.authUsernameText.setText(holder.itemView.getContext().getString(
                        R.string.hotspot_authentication_device_username_format, device.authUsername));
            }
            holder.trafficText.setText("上传：" + formatBytes(device.uploadBytes) + "  下载：" + formatBytes(device.downloadBytes));
            holder.socksStatusText.setText(holder.itemView.getContext().getString(
                    R.string.hotspot_device_socks_status_format,
                    holder.itemView.getContext().getString(
                            device.socksConnected
                                    ? R.string.hotspot_device_socks_status_connected
                                    : R.string.hotspot_device_socks_status_disconnected)));
            // The remaining-traffic and expiry lines appear only for sessions that report
            // authentication.
            boolean hasAuthSummary = device.hasAuthentication();
            holder.authRemainingText.setVisibility(hasAuthSummary ? View.VISIBLE : View.GONE);
            holder.authExpireText.setVisibility(hasAuthSummary ? View.VISIBLE : View.GONE);
            if (hasAuthSummary) {
                // Unlimited traffic, or an expireTime of 0 or less, shows the "unlimited" string
                // instead of a number or date.
                String remainingTraffic = device.trafficLimited
                        ? formatBytes(device.remainingTrafficBytes)
                        : holder.itemView.getContext().getString(
                                R.string.hotspot_authentication_traffic_unlimited);
                String expireTime = device.expireTime > 0L
                        ? HotspotAuthenticationStore.formatDate(device.expireTime)
                        : holder.itemView.getContext().getString(
                                R.string.hotspot_authentication_traffic_unlimited);
                holder.authRemainingText.setText(holder.itemView.getContext().getString(
                        R.string.hotspot_authentication_traffic_remaining_format,
                        remainingTraffic));
                holder.authExpireText.setText(holder.itemView.getContext().getString(
                        R.string.hotspot_authentication_expire_time_format,
                        expireTime));
            }
            // Both click targets capture the device bound in this call, so a recycled row always
            // opens the device it currently shows.
            holder.editImage.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onDeviceClicked(device);
                }
            });
            holder.itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onDeviceClicked(device);
                }
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Element-by-element comparison. oldList is always the adapter's own non-null list. A null
         * newList has size 0, so an empty old list and null count as equal and no change is
         * reported.
         */
        private static boolean areListsEqual(
                List<HotspotManager.ClientSession> oldList,
                List<HotspotManager.ClientSession> newList) {
            if (oldList == newList) {
                return true;
            }
            int newSize = newList == null ? 0 : newList.size();
            if (oldList.size() != newSize) {
                return false;
            }
            for (int i = 0; i < oldList.size(); i++) {
                if (!areDevicesEqual(oldList.get(i), newList.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares every field that onBindViewHolder displays or depends on, so any visible change
         * triggers a rebind.
         */
        private static boolean areDevicesEqual(
                HotspotManager.ClientSession oldDevice,
                HotspotManager.ClientSession newDevice) {
            if (oldDevice == newDevice) {
                return true;
            }
            if (oldDevice == null || newDevice == null) {
                return false;
            }
            return TextUtils.equals(oldDevice.displayName, newDevice.displayName)
                    && TextUtils.equals(oldDevice.detectedName, newDevice.detectedName)
                    && TextUtils.equals(oldDevice.remark, newDevice.remark)
                    && TextUtils.equals(oldDevice.ipAddress, newDevice.ipAddress)
                    && TextUtils.equals(oldDevice.macAddress, newDevice.macAddress)
                    && TextUtils.equals(oldDevice.authUsername, newDevice.authUsername)
                    && oldDevice.socksConnected == newDevice.socksConnected
                    && oldDevice.trafficLimited == newDevice.trafficLimited
                    && oldDevice.remainingTrafficBytes == newDevice.remainingTrafficBytes
                    && oldDevice.expireTime == newDevice.expireTime
                    && oldDevice.uploadBytes == newDevice.uploadBytes
                    && oldDevice.downloadBytes == newDevice.downloadBytes;
        }

        /**
         * Uses binary units with float division and stops at MB. For example, 1023 gives "1023B",
         * 1536 gives "1.5KB", and 1048576 gives "1.00MB". Locale.US keeps the decimal point as
         * ".".
         */
        private static String formatBytes(long bytes) {
            if (bytes < 1024L) {
                return bytes + "B";
            }
            if (bytes < 1024L * 1024L) {
                return String.format(Locale.US, "%.1fKB", bytes / 1024f);
            }
            return String.format(Locale.US, "%.2fMB", bytes / 1024f / 1024f);
        }

        /**
         * Looks up the row's child views once per inflated row, so binding does not search the
         * view tree again.
         */
        static final class DeviceViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView detectedNameText;
            final TextView ipText;
            final TextView macText;
            final TextView authUsernameText;
            final TextView trafficText;
            final TextView socksStatusText;
            final TextView authRemainingText;
            final TextView authExpireText;
            final ImageView editImage;

            DeviceViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.text_device_name);
                detectedNameText = itemView.findViewById(R.id.text_device_detected_name);
                ipText = itemView.findViewById(R.id.text_device_ip);
                macText = itemView.findViewById(R.id.text_device_mac);
                authUsernameText = itemView.findViewById(R.id.text_device_auth_username);
                trafficText = itemView.findViewById(R.id.text_device_traffic);
                socksStatusText = itemView.findViewById(R.id.text_device_socks_status);
                authRemainingText = itemView.findViewById(R.id.text_device_auth_remaining);
                authExpireText = itemView.findViewById(R.id.text_device_auth_expire_time);
                editImage = itemView.findViewById(R.id.image_edit_device);
            }
        }
    }
}
