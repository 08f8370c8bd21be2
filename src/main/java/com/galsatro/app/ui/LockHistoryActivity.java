/*
 * Lists the user's lock records, fetched from UserApi with the all filter, showing each record's
 * status, lock time and unlock time. loadLockRecords moves a StatePage through loading, normal and
 * error states and refills the activity's lockRecords list in place. The inner adapter reads that
 * same list directly, so each change is followed by notifyDataSetChanged. The StatePage retry
 * action calls loadLockRecords again, and it also runs once from onCreate.
 */
package com.galsatro.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.LockListData;
import com.galsatro.app.data.LockRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.StatusBarUtils;

public class LockHistoryActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public LockRecordAdapter adapter;
    public StatePage statePage;
    /**
     * Shared with the inner adapter; cleared and refilled on each successful load rather than
     * replaced.
     */
    public List<LockRecord> lockRecords = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);

        setContentView(R.layout.activity_lock_history);


        initViews();
        loadLockRecords();
    }

    private void initViews() {
        // 设置返回按钮点击事件
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recyclerView);
        statePage = findViewById(R.id.statePage);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new LockRecordAdapter();
        recyclerView.setAdapter(adapter);

        // Retry reruns the same request, which replaces the whole list on success.
        statePage.setOnTrgAgainListener(this::loadLockRecords);
    }

    public final void loadLockRecords() {
        // Stays in the loading state for the duration of the request; each callback then leaves
        // the page in the normal or error state.
        statePage.setPageState(StatePage.PageState.LOADING);

        new UserApi().getLockList("all").bindLifecycle(this).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                LockListData listData = (LockListData) data;
                lockRecords.clear();
                // A null list from the server is treated as empty, leaving lockRecords cleared.
                if (listData.getList() != null) {
                    lockRecords.addAll(listData.getList());
                }
                adapter.notifyDataSetChanged();
                
                // Both branches show the normal page. An empty result only adds a short toast, so
                // an empty list area is shown instead of the error view.
                if (lockRecords.isEmpty()) {
                    statePage.setPageState(StatePage.PageState.NORMAL);
                    Toast.makeText(LockHistoryActivity.this, "还没有锁定记录", Toast.LENGTH_SHORT).show();
                } else {
                    statePage.setPageState(StatePage.PageState.NORMAL);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Shows the server's message. On failure lockRecords still holds the records from
                // the last successful load.
                statePage.setPageState(StatePage.PageState.ERROR);
                Toast.makeText(LockHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                statePage.setPageState(StatePage.PageState.ERROR);
                Toast.makeText(LockHistoryActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // RecyclerView适配器
    public class LockRecordAdapter extends RecyclerView.Adapter<LockRecordAdapter.LockRecordViewHolder> {

        @Override
        public LockRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lock_record, parent, false);
            return new LockRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LockRecordViewHolder holder, int position) {
            LockRecord record = lockRecords.get(position);
            // For example, with 3 records, positions 0, 1 and 2 show #3, #2 and #1.
            holder.bind(record, lockRecords.size() - position); // 序号倒序
        }

        @Override
        public int getItemCount() {
            return lockRecords.size();
        }

        public class LockRecordViewHolder extends RecyclerView.ViewHolder {
            public TextView tvStatus;
            public TextView tvIndex;
            public TextView tvLockTime;
            public TextView tvUnlockTime;

            public LockRecordViewHolder(View itemView) {
                super(itemView);
                tvStatus = itemView.findViewById(R.id.tv_status);
                tvIndex = itemView.findViewById(R.id.tv_index);
                tvLockTime = itemView.findViewById(R.id.tv_lock_time);
                tvUnlockTime = itemView.findViewById(R.id.tv_unlock_time);
            }

            public void bind(LockRecord record, int index) {
                // 设置序号
                tvIndex.setText("#" + index);

                // 设置状态
                // 根据解锁时间判断状态：解锁时间大于0表示已解锁，否则锁定中
                boolean isUnlocked = record.getUnlockTime() > 0;
                if (isUnlocked) {
                    tvStatus.setText("已解锁");
                    // The status tag background also differs between unlocked and locked records.
                    tvStatus.setBackgroundResource(R.drawable.bg_lock_status_tag);
                } else {
                    tvStatus.setText("锁定中");
                    tvStatus.setBackgroundResource(R.drawable.bg_lock_status_locked);
                }

                // 设置锁定时间
                tvLockTime.setText(formatTime(record.getCreateTime()));

                // 设置解锁时间
                if (isUnlocked) {
                    tvUnlockTime.setText(formatTime(record.getUnlockTime()));
                } else {
                    tvUnlockTime.setText("--");
                }
            }

            public final String formatTime(long timestamp) {
                // Non-positive timestamps show as --, the same placeholder used for the unlock
                // time of records still locked.
                if (timestamp <= 0) {
                    return "--";
                }
                // Uses the device's default locale and time zone, unlike the share records page,
                // which fixes Beijing time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                return sdf.format(new Date(timestamp * 1000)); // 时间戳单位为秒
            }
        }
    }
}
