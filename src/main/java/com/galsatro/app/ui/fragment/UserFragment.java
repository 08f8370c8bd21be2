/*
 * Builds the account page: it inflates the layout, stores its views in fields and routes clicks to
 * onClick, which opens the matching screen. User data is read from SessionPrefs on create, resume
 * and unhide, and also arrives through EventBus user-info-change events. Both sources go through
 * bindUserData, which fills in the name, the expiry text, the membership icon and the remaining
 * time. Pull-to-refresh reapplies the visibility toggles and asks UserApi for fresh user info,
 * with a RefreshCallback that stops the spinner. The maintenance status is applied from its saved
 * value and then fetched; it is kept in statusCode, which showBlockedDialog reads before a hotspot
 * screen opens.
 */
package com.galsatro.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomButton;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.UserData;
import com.galsatro.app.ui.ConnectHotspotActivity;
import com.galsatro.app.ui.DebugActivity;
import com.galsatro.app.ui.LockTimeActivity;
import com.galsatro.app.ui.MainActivity;
import com.galsatro.app.ui.MobileHotspotActivity;
import com.galsatro.app.ui.MoreSettingActivity;
import com.galsatro.app.ui.OnlineDevicesActivity;
import com.galsatro.app.ui.OrderListActivity;
import com.galsatro.app.ui.ShareAppActivity;
import com.galsatro.app.ui.UsageHelpActivity;
import com.galsatro.app.ui.UsageRecordsActivity;
import com.galsatro.app.ui.WebActivity;

import unnamed.TimeFormat;
import unnamed.MaintenanceUtils;
import unnamed.ToggleHelper;
import unnamed.SessionPrefs;
import unnamed.ApiUrls;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    public String tag = UserFragment.class.getSimpleName();
    public TextView usernameView;
    public TextView expireTimeView;
    public ImageView vipIcon;
    public ImageView normalIcon;
    public TextView remainTimeView;
    public CustomButton viewLogButton;
    public View viewLogDivider;
    public CustomButton vpnLogButton;
    public View vpnLogDivider;
    public CustomButton mobileHotspotButton;
    public CustomButton connectHotspotButton;
    public View hotspotTopDivider;
    public View hotspotMiddleDivider;
    public RefreshableView refreshView;
    public StatePage statePage;

    /**
     * Last maintenance status passed to setStatusCode. It is 0 until onCreateView applies the
     * saved value, and showBlockedDialog tests it.
     */
    public int statusCode = 0;
    public View trafficLogItem;
    public View onlineDevicesItem;
    public View trafficLogDivider;
    public View onlineDevicesDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        CustomButton myOrder = view.findViewById(R.id.customMyOrder);
        trafficLogItem = view.findViewById(R.id.customTrafficLog);
        onlineDevicesItem = view.findViewById(R.id.customOnlineDevices);
        trafficLogDivider = view.findViewById(R.id.dividerTrafficLog);
        onlineDevicesDivider = view.findViewById(R.id.dividerOnlineDevices);
        CustomButton lockTime = view.findViewById(R.id.customAccountLock);
        CustomButton kf = view.findViewById(R.id.customAccountKf);
        CustomButton share = view.findViewById(R.id.customShare);
        CustomButton more = view.findViewById(R.id.customMore);
        viewLogButton = view.findViewById(R.id.customViewLog);
        viewLogDivider = view.findViewById(R.id.dividerViewLog);
        vpnLogButton = view.findViewById(R.id.customVpnLog);
        vpnLogDivider = view.findViewById(R.id.dividerVpnLog);
        mobileHotspotButton = view.findViewById(R.id.customMobileHotspot);
        connectHotspotButton = view.findViewById(R.id.customConnectHotspot);
        hotspotTopDivider = view.findViewById(R.id.dividerHotspotTop);
        hotspotMiddleDivider = view.findViewById(R.id.dividerHotspotMiddle);
        usernameView = view.findViewById(R.id.tvUsername);
        expireTimeView = view.findViewById(R.id.tvExpireTime);
        vipIcon = view.findViewById(R.id.ivVipIcon);
        normalIcon = view.findViewById(R.id.ivNormalIcon);

        refreshView = view.findViewById(R.id.nsRefresh);
        refreshView.setRefreshHeaderStyle(R.mipmap.me_bg1, ContextCompat.getColor(requireContext(), R.color.textColorPrimary));
        statePage = view.findViewById(R.id.stateContainer);

        remainTimeView = view.findViewById(R.id.tvRemainTime);
        // Switches the host's tab bar to index 1; the cast assumes the host is MainActivity and
        // throws ClassCastException otherwise.
        view.findViewById(R.id.pay_pei).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) requireActivity();
            activity.tabBar.setActive(1);
        });
        view.findViewById(R.id.noticeIv).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            // WebActivity reads the page address from the "url" extra.
            intent.putExtra("url", unnamed.ApiUrls.h5Url("notice/list"));
            startActivity(intent);
        });
        // Placeholder name; it stays if no user data is stored, because bindUserData returns early
        // on null.
        usernameView.setText("加载中…");

        myOrder.setOnClickListener(this);
        trafficLogItem.setOnClickListener(this);
        onlineDevicesItem.setOnClickListener(this);
        lockTime.setOnClickListener(this);
        kf.setOnClickListener(this);
        view.findViewById(R.id.customUsageHelp).setOnClickListener(this);
        share.setOnClickListener(this);
        more.setOnClickListener(this);
        viewLogButton.setOnClickListener(this);
        vpnLogButton.setOnClickListener(this);
        // The hotspot buttons may be missing from the layout, so they are null-checked here and in
        // setStatusCode.
        if (mobileHotspotButton != null) {
            mobileHotspotButton.setOnClickListener(this);
        }
        if (connectHotspotButton != null) {
            connectHotspotButton.setOnClickListener(this);
        }

        // Cached state is applied first so the page is filled before any network result arrives;
        // observeStatus later overwrites the saved status with the fetched one.
        updateDebugItems(SessionPrefs.getUserData(requireActivity()));
        setStatusCode(MaintenanceUtils.getSavedSwitchValue(requireContext()));
        observeStatus();
        updateItemVisibility();
        bindUserData(SessionPrefs.getUserData(requireContext()));
        // The observer is bound to the view lifecycle, so events stop arriving once the view is
        // destroyed; the payload is cast to UserData.
        EventBus.observe(getViewLifecycleOwner(), "EVENT_USERINFO_CHANGE", (tag, data) -> {
            bindUserData((UserData) data);
        });
        // A pull reapplies the toggles right away, while the user info comes back later through
        // UserApi, and RefreshCallback clears the spinner.
        refreshView.setOnRefreshListener(() -> {
            refreshContent();
            UserApi.getUserInfo(UserFragment.this, new RefreshCallback(this));
        });
        return view;
    }

    /**
     * Each toggle value maps to its item and its divider together: 0 hides both (GONE), and any
     * other value, for example 1, shows both.
     */
    public final void updateItemVisibility() {
        int usageRecordsState = ToggleHelper.getSwitch(requireContext(), "usage_records_switch");
        int usageRecordsVis = usageRecordsState == 0 ? View.GONE : View.VISIBLE;
        int onlineDevicesState = ToggleHelper.getSwitch(requireContext(), "online_devices_switch");
        int onlineDevicesVis = onlineDevicesState == 0 ? View.GONE : View.VISIBLE;
        trafficLogItem.setVisibility(usageRecordsVis);
        trafficLogDivider.setVisibility(usageRecordsVis);
        onlineDevicesItem.setVisibility(onlineDevicesVis);
        onlineDevicesDivider.setVisibility(onlineDevicesVis);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // With show/hide transactions onResume does not fire, so the page is refreshed here as
        // well; the getView check skips the case where no view exists yet.
        if (!hidden && getView() != null) {
            refreshContent();
            bindUserData(SessionPrefs.getUserData(requireContext()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
        bindUserData(SessionPrefs.getUserData(requireContext()));
    }

    /**
     * Null data is ignored. The expiry is treated as seconds: formatDate gets it times 1000 as
     * milliseconds, while isExpired and formatRemaining get the raw value.
     */
    public final void bindUserData(UserData userData) {
        if (userData == null) return;
        usernameView.setText(userData.getUsername());
        updateDebugItems(userData);
        int lockTime = userData.getLockTime();
        // A positive lock time replaces the expiry date with the account_lock text.
        if (lockTime > 0) {
            expireTimeView.setText(R.string.account_lock);
        } else {
            expireTimeView.setText(TimeFormat.formatDate(userData.getExpireTime() * 1000L));
        }
        boolean expired = TimeFormat.isExpired(userData.getExpireTime());
        // At most one icon shows: an unexpired account with vip 1 gets the VIP icon, any other
        // unexpired account gets the normal icon, and an expired account gets neither.
        vipIcon.setVisibility(!expired && userData.getVip() == 1 ? View.VISIBLE : View.GONE);
        normalIcon.setVisibility(!expired && userData.getVip() != 1 ? View.VISIBLE : View.GONE);
        updateRemainTime(userData);
    }

    // Log entries are only shown for the test account.
    public final void updateDebugItems(UserData userData) {
        // Does nothing unless all four log views were found in the layout.
        if (viewLogButton == null
                || viewLogDivider == null
                || vpnLogButton == null
                || vpnLogDivider == null) {
            return;
        }
        String username = userData != null ? userData.getUsername() : null;
        // Exact string match; a null username or null data gives false and hides all four views.
        boolean visible = "222333".equals(username);
        viewLogButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewLogDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        vpnLogButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        vpnLogDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * No null check, so callers must pass non-null data. Its only caller, bindUserData, checks
     * first.
     */
    public final void updateRemainTime(UserData userData) {
        // For a deleted account (isDelete 1) the remaining time is shown even when a lock time is
        // set.
        if (userData.getIsDelete() == 1) {
            remainTimeView.setText(TimeFormat.formatRemaining(userData.getExpireTime()));
            return;
        }
        int lockTime = userData.getLockTime();
        if (lockTime > 0) {
            remainTimeView.setText(R.string.account_lock);
        } else {
            remainTimeView.setText(TimeFormat.formatRemaining(userData.getExpireTime()));
        }
    }

    public final void observeStatus() {
        // The callback also receives an enabled flag, but only the status code is stored.
        MaintenanceUtils.fetchMaintenance(requireContext(), getViewLifecycleOwner(),
                (statusCode, enabled) -> setStatusCode(statusCode));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; a click from a view with none of these ids does nothing.
        int id = v.getId();
        if (id == R.id.customUsageHelp) {
            startActivity(new Intent(requireActivity(), UsageHelpActivity.class));
        } else if (id == R.id.customMyOrder) {
            startActivity(new Intent(requireActivity(), OrderListActivity.class));
        } else if (id == R.id.customAccountLock) {
            startActivity(new Intent(requireActivity(), LockTimeActivity.class));
        } else if (id == R.id.customTrafficLog) {
            // If the helper reports the switch as blocked, nothing opens. The toggle is checked
            // again here because visibility was set from an earlier read.
            if (ToggleHelper.isSwitchBlocked((AppCompatActivity) requireActivity(), "usage_records_switch")) return;
            startActivity(new Intent(requireActivity(), UsageRecordsActivity.class));
        } else if (id == R.id.customAccountKf) {
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            intent.putExtra("url", ApiUrls.pageKfUrl);
            startActivity(intent);
        } else if (id == R.id.customOnlineDevices) {
            if (ToggleHelper.isSwitchBlocked((AppCompatActivity) requireActivity(), "online_devices_switch")) return;
            startActivity(new Intent(requireActivity(), OnlineDevicesActivity.class));
        } else if (id == R.id.customShare) {
            startActivity(new Intent(requireActivity(), ShareAppActivity.class));
        } else if (id == R.id.customMore) {
            startActivity(new Intent(requireActivity(), MoreSettingActivity.class));
        } else if (id == R.id.customMobileHotspot) {
            // The hotspot screen opens only when showBlockedDialog returns false, that is, when
            // the status is not offline mode.
            if (!showBlockedDialog()) {
                startActivity(new Intent(requireActivity(), MobileHotspotActivity.class));
            }
        } else if (id == R.id.customConnectHotspot) {
            if (!showBlockedDialog()) {
                startActivity(new Intent(requireActivity(), ConnectHotspotActivity.class));
            }
        } else if (id == R.id.customViewLog) {
            startActivity(new Intent(requireActivity(), DebugActivity.class));
        } else if (id == R.id.customVpnLog) {
            // The same DebugActivity is opened, with the "debug_mode" extra set to "vpn_log" to
            // choose the log type.
            Intent intent = new Intent(requireActivity(), DebugActivity.class);
            intent.putExtra("debug_mode", "vpn_log");
            startActivity(intent);
        }
    }

    // Stores the status and hides the hotspot entries.
    public final void setStatusCode(int statusCode) {
        // The status is stored before any view check, so showBlockedDialog works even when the
        // hotspot views are missing.
        this.statusCode = statusCode;
        if (hotspotTopDivider != null) {
            hotspotTopDivider.setVisibility(View.GONE);
        }
        if (mobileHotspotButton != null) {
            mobileHotspotButton.setVisibility(View.GONE);
        }
        if (hotspotMiddleDivider != null) {
            hotspotMiddleDivider.setVisibility(View.GONE);
        }
        if (connectHotspotButton != null) {
            connectHotspotButton.setVisibility(View.GONE);
        }
    }

    public final boolean showBlockedDialog() {
        // Returning true tells the caller the dialog was shown and it must not navigate; the
        // dialog text comes from the maintenance title and content.
        if (!MaintenanceUtils.isOfflineMode(statusCode)) {
            return false;
        }
        new CustomDialog.Builder(requireActivity())
                .setTitle(MaintenanceUtils.getMaintenanceTitle(requireContext()))
                .setMessage(MaintenanceUtils.getMaintenanceContent(requireContext()))
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
        return true;
    }

    public final void refreshContent() {
        // getViewLifecycleOwner throws when there is no view, so the method returns early before
        // the view is created or after it is destroyed.
        if (getView() == null) return;
        updateItemVisibility();
        // Also registers a view-lifecycle-bound observer, so updateItemVisibility runs again when
        // the toggles change.
        ToggleHelper.observeSwitches(requireContext(), getViewLifecycleOwner(), this::updateItemVisibility);
    }
}
