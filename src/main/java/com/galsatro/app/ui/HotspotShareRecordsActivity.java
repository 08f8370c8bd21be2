/*
 * Shows the signed-in user's hotspot share reward records in a list, with refresh and load-more
 * buttons, a notice line and reward text for each record. The username and token come from default
 * shared preferences. loadRecords copies them into the HotspotShareRecordsState, asks it for a
 * request version and sends a HotspotShareApi request. The callback must pass canUpdate before it
 * writes the page or the failure into the state. updateViews then rebuilds every widget from that
 * state alone. Loads start on each resume, on either button, and when the stored username or token
 * changes while the page is resumed.
 */
package com.galsatro.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.api.HotspotShareApi;
import com.galsatro.app.data.HotspotShareRecordsData;
import com.galsatro.app.util.HotspotShareRecordsState;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.ApiCallback;
import unnamed.ByteFormatter;
import unnamed.StatusBarUtils;

public final class HotspotShareRecordsActivity extends AppCompatActivity {

    /**
     * Holds the credentials, loaded rewards, paging, loading flag and failure kind that
     * updateViews renders.
     */
    public final HotspotShareRecordsState state = new HotspotShareRecordsState();

    public final RecordAdapter adapter = new RecordAdapter();
    public SharedPreferences preferences;
    public Button refreshButton;
    public Button moreButton;
    public TextView noticeView;
    /**
     * Set in onDestroy so that canUpdate drops any callback that arrives after teardown.
     */
    public boolean destroyed;
    /**
     * Reacts only to the username and token keys. The state is resynced and redrawn at once, but a
     * reload is sent only while resumed, because onResume reloads anyway when the page comes back.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sp, key) -> {
        if (!"username".equals(key) && !"token".equals(key)) {
            return;
        }
        state.setKeys(getUsername(), getToken());
        updateViews();
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            loadRecords(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_hotspot_share_records);
        findViewById(R.id.share_records_back).setOnClickListener(v -> finish());
        refreshButton = findViewById(R.id.share_records_refresh);
        moreButton = findViewById(R.id.share_records_more);
        noticeView = findViewById(R.id.share_records_notice);
        RecyclerView recyclerView = findViewById(R.id.share_records_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        refreshButton.setOnClickListener(v -> loadRecords(false));
        moreButton.setOnClickListener(v -> loadRecords(true));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy, so the listener lives exactly as long as this
        // activity.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // Clears the credentials held by the state as the page goes away.
        state.setKeys("", "");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page each time the page comes to the foreground, including right after
        // onCreate.
        loadRecords(false);
    }

    public final void loadRecords(boolean loadMore) {
        // Syncs the state with the stored credentials before a request begins.
        state.setKeys(getUsername(), getToken());
        long version = state.beginRequest(loadMore);
        updateViews();
        // A negative version means no request is sent. updateViews has already run, so the buttons
        // and notice match the state either way.
        if (version < 0) return;
        // Each callback captures this call's version, so canUpdate can drop a response to an older
        // or superseded request.
        new HotspotShareApi().getShareRecords(getUsername(), state.getPendingRewardId())
                .bindLifecycle(this)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!canUpdate(version)) return;
                        state.applyRewardPage(version, (HotspotShareRecordsData) data);
                        refreshViews();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (!canUpdate(version)) return;
                        // Server failure codes go to the state for mapping. Errors without a
                        // response are recorded as NETWORK below.
                        state.failWithCode(version, code);
                        refreshViews();
                    }

                    @Override
                    public void onError(Exception e) {
                        if (!canUpdate(version)) return;
                        state.failRequest(version, HotspotShareRecordsState.Failure.NETWORK);
                        refreshViews();
                    }
                });
    }

    public final void updateViews() {
        adapter.setRecords(state.getRewards());
        // Any failure other than NONE switches refresh to a retry label. While appending, it also
        // turns the more button into a retry for that page.
        boolean hasFailure = state.getFailure() != HotspotShareRecordsState.Failure.NONE;
        // Refresh is disabled while a request is in flight or when no credentials are stored. The
        // more button is shown only when a next page exists.
        refreshButton.setEnabled(!state.isLoading() && state.isKeySet());
        refreshButton.setText(hasFailure ? "重试" : "刷新");
        moreButton.setVisibility(state.hasNextPage() ? View.VISIBLE : View.GONE);
        moreButton.setEnabled(!state.isLoading());
        moreButton.setText(state.isLoading() && state.isAppending() ? "正在加载…" : (hasFailure && state.isAppending() ? "重试加载更多" : "查看更多"));
        // Notice priority: missing credentials or an AUTH failure comes first, then loading, then
        // other failures, then an empty loaded list. Otherwise the notice is empty and hidden. For
        // example, a failed refresh with rewards already listed keeps them on screen and says the
        // last records are shown.
        String notice = "";
        if (!state.isKeySet() || state.getFailure() == HotspotShareRecordsState.Failure.AUTH) {
            notice = "请重新登录后查看分享记录";
        } else if (state.isLoading()) {
            notice = "正在加载分享记录…";
        } else if (hasFailure) {
            notice = state.getRewards().isEmpty() ? "分享记录加载失败，请重试" : "加载失败，显示上次记录";
        } else if (state.isLoaded() && state.getRewards().isEmpty()) {
            notice = "暂无兑换记录";
        }
        noticeView.setText(notice);
        noticeView.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // 账号变化或页面已关闭时丢弃旧请求的结果
    public final boolean canUpdate(long version) {
        if (destroyed || isFinishing()) return false;
        // If the account changed after the request began, the state moves to the new credentials
        // and is redrawn here, and the stale result is dropped.
        if (!state.matchesKeys(getUsername(), getToken())) {
            state.setKeys(getUsername(), getToken());
            updateViews();
            return false;
        }
        // With the same account, only the version the state considers current may apply its
        // result.
        return state.isCurrentVersion(version);
    }

    public void refreshViews() {
        updateViews();
    }

    public final String getUsername() { return preferences.getString("username", ""); }
    public final String getToken() { return preferences.getString("token", ""); }

    public static final class RecordViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView rewardView;
        public final TextView timeView;
        public final TextView reasonView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.share_record_title);
            rewardView = itemView.findViewById(R.id.share_record_reward);
            timeView = itemView.findViewById(R.id.share_record_time);
            reasonView = itemView.findViewById(R.id.share_record_reason);
        }
    }

    public static final class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        /**
         * Starts as an empty list so getItemCount returns zero before the first setRecords.
         */
        public List<HotspotShareRecordsState.RewardRecord> records = Collections.emptyList();

        public void setRecords(List<HotspotShareRecordsState.RewardRecord> records) {
            // Compares by reference, so passing the same list object again skips
            // notifyDataSetChanged; only a different list triggers a full redraw.
            if (this.records == records) return;
            this.records = records;
            notifyDataSetChanged();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotspot_share_record, parent, false));
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            HotspotShareRecordsState.RewardRecord record = records.get(position);
            // NODE_BYTES mode means rewardAmount is bytes; any other mode is formatted as seconds.
            boolean bytes = "NODE_BYTES".equals(record.mode);
            String prefix = "INVITEE".equals(record.role) ? "来自 " : "分享给 ";
            holder.titleView.setText(prefix + record.maskedAccount + " · " + getStatusText(record));
            // V2-rule records show both the byte reward and the time reward; other records show
            // one, chosen by mode.
            holder.rewardView.setText(record.useV2Rule
                    ? "连接线路：" + ByteFormatter.formatBytes(record.v2RewardBytes) + "\n不连接线路：" + formatDuration(record.v2RewardSeconds)
                    : (bytes ? "线路流量：" + ByteFormatter.formatBytes(record.rewardAmount)
                    : "直连时间：" + formatDuration(record.rewardAmount)));
            // Times go through formatTimestamp in Beijing time. The arrival time from updatedAt is
            // added only for GRANTED records.
            holder.timeView.setText("兑换时间：" + formatTime(record.createdAt) + "（北京时间）"
                    + ("GRANTED".equals(record.status) ? "\n到账时间：" + formatTime(record.updatedAt) + "（北京时间）" : ""));
            String reason = getRewardDescription(record);
            holder.reasonView.setText(reason);
            // An empty description hides the reason line entirely.
            holder.reasonView.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    public static String getRewardDescription(HotspotShareRecordsState.RewardRecord record) {
        return buildRewardDescription(record);
    }

    public static String buildRewardDescription(HotspotShareRecordsState.RewardRecord record) {
        // Checked in order: V2 pending wording by role, then pending wording by mode, then the
        // known failure reasons. An unknown non-empty failureReason gives a generic
        // awaiting-confirmation text, and an empty one gives an empty string.
        if (record.useV2Rule && "PENDING".equals(record.status)) {
            return "INVITEE".equals(record.role)
                    ? "成功开启热点后，你和邀请者各得流量与时间奖励"
                    : "好友成功开启热点后，双方各得流量与时间奖励";
        }
        if ("PENDING".equals(record.status)) {
            return "NODE_BYTES".equals(record.mode) ? "好友首次以线路模式开启热点后发放" : "好友首次以直连模式开启热点后发放";
        }
        if ("CAMPAIGN_EXPIRED".equals(record.failureReason)) {
            return "分享活动已过期";
        }
        if ("REWARD_LIMIT".equals(record.failureReason)) {
            return "已达到奖励上限";
        }
        if ("INVITEE_ALREADY_USED".equals(record.failureReason)) {
            return "账号已兑换过分享码";
        }
        if ("PHONE_REGISTRATION_REQUIRED".equals(record.failureReason)) {
            return "未满足短信注册新用户条件";
        }
        if ("REGISTRATION_DEVICE_REQUIRED".equals(record.failureReason)) {
            return "注册设备信息验证未通过";
        }
        if ("REGISTRATION_EXPIRED".equals(record.failureReason)) {
            return "兑换时已超过注册15天";
        }
        if ("ACCOUNT_REUSED".equals(record.failureReason)) {
            return "账号有注销记录";
        }
        if ("REGISTRATION_DEVICE_LIMIT".equals(record.failureReason)) {
            return "设备注册次数超过限制";
        }
        if ("DEVICE_EXCHANGE_LIMIT".equals(record.failureReason)) {
            return "设备兑换次数已达上限";
        }
        return record.failureReason.isEmpty() ? "" : "奖励结果待确认";
    }

    public static String getStatusText(HotspotShareRecordsState.RewardRecord record) {
        return buildStatusText(record);
    }

    public static String buildStatusText(HotspotShareRecordsState.RewardRecord record) {
        if ("GRANTED".equals(record.status)) return "奖励已到账";
        if ("PENDING".equals(record.status)) return "待完成条件";
        // REVOKED and EXPIRED share the not-granted label. Any other status, null included, falls
        // through to the awaiting-confirmation text.
        if ("REVOKED".equals(record.status) || "EXPIRED".equals(record.status)) return "未发放";
        return "结果待确认";
    }

    public static String formatDuration(BigInteger seconds) {
        return formatMinutesOrSeconds(seconds);
    }

    public static String formatTimestamp(long seconds) {
        // Builds a new formatter on each call, fixed to Asia/Shanghai so the output matches the
        // Beijing-time label whatever the device zone. Input is epoch seconds; for example, 0
        // gives 1970-01-01 08:00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(new Date(seconds * 1000L));
    }

    public static String formatTime(long seconds) {
        return formatTimestamp(seconds);
    }

    public static String formatMinutesOrSeconds(BigInteger seconds) {
        // Whole minutes print as minutes, otherwise the raw seconds are printed: 120 gives 2 分钟,
        // 90 gives 90 秒 and 0 gives 0 分钟.
        BigInteger[] minutes = seconds.divideAndRemainder(BigInteger.valueOf(60));
        return minutes[1].signum() == 0 ? minutes[0] + " 分钟" : seconds + " 秒";
    }

}
