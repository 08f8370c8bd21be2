/*
 * Shows and changes whether the user's remaining time is locked, along with how many locks are
 * used and how many remain. On create it loads in a fixed chain: user info sets the locked flag,
 * then the lock total sets the allowed count, then the lock number sets the used count. Only the
 * last step takes the page out of its loading state. The lock and unlock buttons each ask for
 * confirmation before calling the server. Their callbacks update the shared fields locked,
 * lockCount and maxUnlockCount, then redraw through updateLockState and updateLockCounts.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.LockNumberData;
import com.galsatro.app.data.LockTotalData;
import com.galsatro.app.data.UserData;

import unnamed.ApiCallback;
import unnamed.StatusBarUtils;

public class LockTimeActivity extends AppCompatActivity {

    public TextView statusText;
    public TextView lockCountText;
    public TextView remainCountText;
    public Button lockButton;
    public Button unlockButton;
    public StatePage statePage;

    /**
     * Mirrors the server's lock state. It is set from the user's lock time on load and flipped
     * only by a successful lock or unlock.
     */
    public boolean locked = false;
    /**
     * Number of locks used so far. It is replaced by the server value on load, reset to 0 if that
     * call fails, and raised by one locally after each successful lock.
     */
    public int lockCount = 0;
    /**
     * Allowed lock count; 3 is both the starting value and the fallback when the total cannot be
     * fetched.
     */
    public int maxUnlockCount = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_lock_time);

        // Views must be bound first, since loadUserData immediately sets the state page and its
        // callbacks write to the text views.
        bindViews();
        loadUserData();
    }

    private void bindViews() {
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        TextView btnHistory = findViewById(R.id.btn_history);
        btnHistory.setOnClickListener(v -> {
            startActivity(new Intent(this, LockHistoryActivity.class));
        });

        statusText = findViewById(R.id.tv_status);
        lockCountText = findViewById(R.id.tv_lock_count);
        remainCountText = findViewById(R.id.tv_remain_count);
        lockButton = findViewById(R.id.btn_lock);
        unlockButton = findViewById(R.id.btn_unlock);
        statePage = findViewById(R.id.statePage);

        lockButton.setOnClickListener(v -> showLockConfirmDialog());
        unlockButton.setOnClickListener(v -> showUnlockConfirmDialog());
        // Retrying from the error page reruns the whole load chain from the start.
        statePage.setOnTrgAgainListener(this::loadUserData);
    }

    private void loadUserData() {
        // The page stays in LOADING until fetchLockNumber answers; only the user-info step can
        // move it to ERROR.
        statePage.setPageState(StatePage.PageState.LOADING);
        new UserApi().getUserInfo().addDeviceInfo(this).execute(new ApiCallback<UserData>() {

            @Override
            public void onSuccess(UserData data) {
                // Any positive lock time counts as locked; zero or negative means unlocked.
                locked = data.getLockTime() > 0;
                updateLockState();
                // The count chain starts only after the lock state is known, so updateLockCounts
                // later sees the right locked value.
                fetchLockTotal();
            }

            @Override
            public void onFailure(int code, String message) {
                statePage.setPageState(StatePage.PageState.ERROR);
                Toast.makeText(LockTimeActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                statePage.setPageState(StatePage.PageState.ERROR);
                Toast.makeText(LockTimeActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showLockConfirmDialog() {
        // The cancel label sits on the positive button and the confirm label on the negative one,
        // so only the negative button goes on to startLock.
        new CustomDialog.Builder(this)
                .setTitle("锁定时间")
                .setMessage("确定要锁定剩余时间吗？")
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    startLock();
                })
                .create()
                .show();
    }

    public final void showUnlockConfirmDialog() {
        new CustomDialog.Builder(this)
                .setTitle("锁定时间")
                .setMessage("确定要解锁并恢复剩余时间吗？")
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    startUnlock();
                })
                .create()
                .show();
    }

    public final void startLock() {
        // Disabling the button blocks a second request while this one is in flight.
        lockButton.setEnabled(false);
        lockButton.setText("正在锁定…");
        new UserApi().lockUser().addDeviceInfo(this).execute(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                Toast.makeText(LockTimeActivity.this, "剩余时间已锁定", Toast.LENGTH_SHORT).show();
                locked = true;
                // The count is raised locally rather than refetched, so the remaining figure drops
                // at once. For example, 3 allowed and 1 used becomes 2 used and 1 remaining.
                lockCount += 1;
                updateLockState();
                updateLockCounts();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(LockTimeActivity.this, message, Toast.LENGTH_SHORT).show();
                // Only the failure paths re-enable the button here; on success, updateLockState
                // has already set its state.
                lockButton.setEnabled(true);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(LockTimeActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                lockButton.setEnabled(true);
            }

            @Override
            public void onComplete() {
                // Puts back the idle label; whether the button is enabled is left to the outcome
                // callbacks.
                lockButton.setText("立即锁定");
            }
        });
    }

    public final void startUnlock() {
        unlockButton.setEnabled(false);
        unlockButton.setText("正在解锁…");
        new UserApi().unlockUser().addDeviceInfo(this).execute(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                Toast.makeText(LockTimeActivity.this, "剩余时间已恢复", Toast.LENGTH_SHORT).show();
                // Unlocking does not lower lockCount, so used locks keep counting against the
                // allowed total.
                locked = false;
                updateLockState();
                // Must follow updateLockState: that call re-enables the lock button, and this one
                // disables it again when no locks remain.
                updateLockCounts();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(LockTimeActivity.this, message, Toast.LENGTH_SHORT).show();
                unlockButton.setEnabled(true);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(LockTimeActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                unlockButton.setEnabled(true);
            }

            @Override
            public void onComplete() {
                unlockButton.setText("立即解锁");
            }
        });
    }

	public final void fetchLockTotal() {
		new UserApi().getLockTotal().addDeviceInfo(this).execute(new ApiCallback<LockTotalData>() {
			@Override
			public void onSuccess(LockTotalData data) {
				maxUnlockCount = data.getMaxUnlockCount();
				// The used count is fetched only after the allowed total is set, so the remaining
				// figure is computed against the right maximum.
				fetchLockNumber();
			}

			@Override
			public void onFailure(int code, String message) {
				// On failure the default of 3 is restored, and the chain still goes on to fetch
				// the used count.
				maxUnlockCount=3;
				fetchLockNumber();
			}

			@Override
			public void onError(Exception e) {
				maxUnlockCount=3;
				fetchLockNumber();
			}
		});
	}

	public final void fetchLockNumber() {
		new UserApi().getLockNumber().addDeviceInfo(this).execute(new ApiCallback<LockNumberData>() {
			@Override
			public void onSuccess(LockNumberData data) {
				lockCount = data.getNumber();
				updateLockCounts();
				// Leaving LOADING here, at the end of the chain, keeps the content hidden until
				// both counts are in place.
				statePage.setPageState(StatePage.PageState.NORMAL);
			}

			@Override
			public void onFailure(int code, String message) {
				// A failure here still shows the page, treating the used count as 0 so every
				// allowed lock appears available.
				statePage.setPageState(StatePage.PageState.NORMAL);
				lockCount = 0;
				updateLockCounts();
			}

			@Override
			public void onError(Exception e) {
				statePage.setPageState(StatePage.PageState.NORMAL);
				lockCount = 0;
				updateLockCounts();
			}
		});
	}

    public final void updateLockCounts() {
        lockCountText.setText(String.valueOf(lockCount));
		int remain;
		// Remaining locks are clamped at zero so the display never goes negative. For example, 3
		// allowed and 5 used gives -2, shown as 0.
		remain = maxUnlockCount - lockCount;
		if (remain < 0) {
			remain = 0;
		}
        remainCountText.setText(String.valueOf(remain));

		// With no locks left and nothing currently locked, locking is blocked; when locked,
		// updateLockState has already disabled the button.
		if (remain <= 0 && !locked) {
			lockButton.setEnabled(false);
			lockButton.setAlpha(1f);
        }
    }

    public final void updateLockState() {
        // Exactly one of the two buttons is enabled at a time. The unlock button also swaps its
        // background and text colours to mark whether it is the available action.
        if (locked) {
            statusText.setText("已锁定");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.mobile_hotspot_accent));

            lockButton.setEnabled(false);
            lockButton.setAlpha(1f);
            unlockButton.setEnabled(true);
            unlockButton.setAlpha(1f);
            unlockButton.setBackgroundResource(R.drawable.bg_lock_time_primary);
            unlockButton.setTextColor(ContextCompat.getColorStateList(this, R.color.lock_time_primary_text));
        } else {
            statusText.setText("未锁定");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.setting_item_title_color));

            lockButton.setEnabled(true);
            lockButton.setAlpha(1f);
            unlockButton.setEnabled(false);
            unlockButton.setAlpha(1f);
            unlockButton.setBackgroundResource(R.drawable.bg_lock_time_secondary);
            unlockButton.setTextColor(ContextCompat.getColorStateList(this, R.color.lock_time_secondary_text));
        }
    }
}
