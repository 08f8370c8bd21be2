/*
 * Runs the main screen: four tab fragments shown through a FragmentSwitcher and a TabBar, a banner
 * for deleted or locked accounts, and dialogs for app updates and notices. onCreate stops early if
 * the application is not ready. Otherwise it sets the window to draw under the status bar, builds
 * the navigator, and picks the first tab from the saved bundle or view model, which a valid
 * "selected_tab" intent extra overrides. It then wires the event observers and replays cached user
 * data. The update and notice fetch is queued once after the first layout and runs again on each
 * CONNECTED state from the network service.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.galsatro.app.Application;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.api.NoticeApi;
import com.galsatro.app.api.UpdateApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.TabBar;
import com.galsatro.app.components.TabItem;
import com.galsatro.app.data.Notice;
import com.galsatro.app.data.UpdateInfo;
import com.galsatro.app.data.UserData;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import com.galsatro.app.ui.fragment.HomeFragment;
import com.galsatro.app.ui.fragment.HotspotFragment;
import com.galsatro.app.ui.fragment.QuestionFragment;
import com.galsatro.app.ui.fragment.ShopFragment;
import com.galsatro.app.ui.fragment.UserFragment;

import unnamed.ApiCallback;
import unnamed.ApiUrls;
import unnamed.ConnectionEvent;
import unnamed.DeviceInfo;
import unnamed.FragmentSwitcher;
import unnamed.ScreenUtils;
import unnamed.SessionPrefs;
import unnamed.StatusBarUtils;

/**
 * In this class the handler only posts runnables, and handleMessage consumes any message without
 * acting on it.
 */
public class MainActivity extends AppCompatActivity implements
        Handler.Callback, View.OnClickListener {
    
    public MainViewModel viewModel;
    public FragmentSwitcher tabNavigator;
    /**
     * Built with the activity as its callback, so it uses the looper of the thread that creates
     * the activity.
     */
    public final Handler handler = new Handler(this);
    /**
     * Set by scheduleNetworkFetch so the first deferred fetch is queued at most once for this
     * activity instance.
     */
    public boolean checkStarted = false;
    public LinearLayout accountStateLayout;
    public TextView unlockButton;
    public TextView accountStateTips;
    /**
     * Assigned by the EVENT_USERINFO_CHANGE observer and read by onClick to choose between
     * deletion and unlock.
     */
    public UserData userData;
    public TabBar tabBar;
    public View bottomGradientBg;
    /**
     * Stops the optional update dialog from showing twice for this instance; forced updates ignore
     * it.
     */
    public boolean updateDialogShown = false;

    /**
     * A ViewModel that keeps the last selected tab; onCreate reads it when there is no saved
     * bundle.
     */
    public static class MainViewModel extends ViewModel {
        public FragmentSwitcher navigator;
        public int selectedTab = 0;
        /** The last connection event HomeFragment handled; a repeat of it is skipped. */
        public ConnectionEvent lastEvent;

        public int getSelectedTab() {
            return selectedTab;
        }

        public FragmentSwitcher getNavigator() {
            return navigator;
        }

        public void setSelectedTab(int tab) {
            this.selectedTab = tab;
        }

        public void setNavigator(FragmentSwitcher navigator) {
            this.navigator = navigator;
        }

        public ConnectionEvent getLastEvent() {
            return lastEvent;
        }

        public void setLastEvent(ConnectionEvent lastEvent) {
            this.lastEvent = lastEvent;
        }
    }

    /**
     * Creates the fragment for each tab position. The count of 4 matches the range that isValidTab
     * accepts.
     */
    public class TabPagerAdapter extends FragmentSwitcher.Adapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 is Home, 1 Shop, 2 Hotspot and 3 User; any other value falls through to
            // HomeFragment.
            switch(position) {
                case 1: return new ShopFragment();
                case 2: return new HotspotFragment();
                case 3: return new UserFragment();
                case 0:
                default: return new HomeFragment();
            }
        }

        /**
         * Records the tab in the view model and posts the bar restyle so it runs after this
         * callback returns.
         */
        @Override
        public void onFragmentSelected(int position) {
            viewModel.setSelectedTab(position);
            new Handler(Looper.getMainLooper()).post(() -> updateTabStyle(position));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is set before super.onCreate. Large screens follow the user's rotation; all
        // others are locked to portrait.
        setRequestedOrientation(ScreenUtils.isLargeScreen(this) ? 
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER : 
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        super.onCreate(savedInstanceState);
        // Back sends the whole task to the background instead of finishing, so the activity and
        // its tabs stay alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });
        
        // Runs after the back callback is registered but before any layout, so an early finish
        // leaves every view field null.
        if (!Application.isReady()) {
            finish();
            return;
        }

        // Makes the status bar transparent with dark icons and lets content draw beneath it.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0);

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        setContentView(R.layout.activity_main);
        FrameLayout mainLayout = findViewById(R.id.main_fl);
        // Pads left, right and bottom for the system bars and display cutout, but leaves the top
        // at 0 so content stays under the transparent status bar.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        
        // Asks for insets now so the listener above pads the layout on first display.
        ViewCompat.requestApplyInsets(mainLayout);
        
        bottomGradientBg = findViewById(R.id.bottom_gradient_bg);

        // A QuestionFragment restored under this tag is removed with commitNow, which runs at
        // once, so it is gone before the FragmentSwitcher is built and restores fragments.
        androidx.fragment.app.Fragment legacyQuestionFragment =
                getSupportFragmentManager().findFragmentByTag("fragment_tag_2");
        if (legacyQuestionFragment instanceof QuestionFragment) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(legacyQuestionFragment)
                    .commitNow();
        }
        
        tabNavigator = new FragmentSwitcher(
                getSupportFragmentManager(),
                R.id.fragmentContainer,
                new TabPagerAdapter()
        );
        
        // The saved bundle wins when present (default 0), otherwise the view model. A valid intent
        // extra overrides either one. For example, bundle 3 with extra 7 gives 3 because 7 is out
        // of range; sanitizeTab then turns any remaining out-of-range value into 0.
        int savedTab;
        if (savedInstanceState != null) {
            tabNavigator.restoreFragments();
            savedTab = savedInstanceState.getInt("fragment_selected", 0);
        } else {
            savedTab = viewModel.getSelectedTab();
        }

        int selectedTab = sanitizeTab(getSelectedTabFromIntent(getIntent(), savedTab));
        // Removing the extra stops a later recreation with the same intent from overriding the
        // restored tab.
        getIntent().removeExtra("selected_tab");

        accountStateLayout = findViewById(R.id.llAccountStateTips);
        accountStateTips = findViewById(R.id.tvAccountStateTips);
        unlockButton = findViewById(R.id.tvUnlock);

        tabNavigator.setCurrentItem(selectedTab);
        unlockButton.setOnClickListener(this);
        
        // 初始化 TabBar
        tabBar = findViewById(R.id.tabBar);
        // The TabBar highlight is set to match the navigator. Item clicks go to the navigator,
        // whose adapter callback records and styles the tab.
        tabBar.setActive(selectedTab);
        tabBar.setOnItemClickListener(new TabBar.OnItemClickListener() {
            @Override
            public void onItemClick(TabItem item, int position) {
                tabNavigator.setCurrentItem(position);
            }
        });
        
        // Deletion takes priority over a lock: isDelete 1 shows the delete text even when lockTime
        // is positive. The cast assumes every value posted under this key is UserData.
        EventBus.observe(this, "EVENT_USERINFO_CHANGE", (key, value) -> {
            userData = (UserData) value;
            if (userData.getIsDelete() == 1) {
                accountStateTips.setText(R.string.home_account_delete_tips);
                unlockButton.setText(R.string.home_btn_delete_text);
                accountStateLayout.setVisibility(View.VISIBLE);
            } else if (userData.getLockTime() > 0) {
                accountStateTips.setText(R.string.home_account_lock_tips);
                unlockButton.setText(R.string.home_btn_unlock_text);
                accountStateLayout.setVisibility(View.VISIBLE);
            } else {
                accountStateLayout.setVisibility(View.GONE);
            }
        });

        // Each CONNECTED state fetches again. Optional update dialogs are limited by
        // updateDialogShown, and notices by the stored no-remind id.
        NetCoreService.observeState(this, state -> {
            if (state.state == ServiceState.State.CONNECTED) {
                fetchUpdateAndNotice();
            }
        });
        
        // Only restyles the bars for the given position; it does not switch the visible fragment.
        EventBus.observe(this, "EVENT_CHANGE_TAB", (key, value) -> {
            int position = (Integer) value;
            updateTabStyle(position);
        });
        
        // Replays the user data from the last session through the observer above, so userData and
        // the banner are set before any network reply.
        UserData savedUserData = SessionPrefs.getUserData(this);
        if (savedUserData != null) {
            EventBus.postNow("EVENT_USERINFO_CHANGE", savedUserData);
        }

        handleHotspotIntent(getIntent());
        scheduleNetworkFetch();
    }

    /**
     * The default of -1 marks that no tab was requested, so an intent without a valid extra leaves
     * the current tab alone.
     */
    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int selectedTab = getSelectedTabFromIntent(intent, -1);
        intent.removeExtra("selected_tab");
        if (selectedTab >= 0) {
            selectTab(selectedTab);
        }
        handleHotspotIntent(intent);
    }

    /**
     * Ignores positions outside 0..3 and calls made before the navigator exists. When a TabBar
     * exists, only its setActive is called here; the navigator is set directly only when tabBar is
     * null.
     */
    public void selectTab(int position) {
        if (!isValidTab(position) || tabNavigator == null) {
            return;
        }
        if (tabBar != null) {
            tabBar.setActive(position);
        } else {
            tabNavigator.setCurrentItem(position);
        }
        if (viewModel != null) {
            viewModel.setSelectedTab(position);
        }
        updateTabStyle(position);
    }
    
    /**
     * Tab 2 gets the setting_background status bar color and every other tab a transparent one,
     * while the navigation bar always uses tabs_bg_color. Tab 3 alone gets the user gradient
     * behind the bottom area.
     */
    public final void updateTabStyle(int position) {
        StatusBarUtils.setBarColors(this, 
                position == 2 ? R.color.setting_background : android.R.color.transparent, R.color.tabs_bg_color);
        
        if (position == 3) {
            bottomGradientBg.setBackgroundResource(R.drawable.home_gradient_user_bg);
        } else {
            bottomGradientBg.setBackgroundResource(R.drawable.home_gradient_bg);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stored under "fragment_selected", the key onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("fragment_selected", tabNavigator.getCurrentIndex());
        super.onSaveInstanceState(outState);
    }

    /**
     * Drops the posted hotspot page selection and any deferred fetch that still sit on this
     * handler, so they cannot run after destruction.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the account deletion screen for a deleted account, and otherwise the web page at the
     * lock-account URL.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvUnlock) {
            if (userData.getIsDelete() == 1) {
                Intent intent = new Intent(this, DeleteAccountActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("url", ApiUrls.lockAccountUrl);
                startActivity(intent);
            }
        }
    }

    public final boolean isValidTab(int position) {
        return position >= 0 && position < 4;
    }

    /**
     * Forced updates show on every call. An optional update shows once per instance: the first
     * sets the flag and shows, a second returns early, and a later forced one still shows without
     * touching the flag.
     */
    private void showUpdateDialog(UpdateInfo updateInfo) {
        boolean force = updateInfo != null && updateInfo.isForceUpgrade();
        if (!force && updateDialogShown) {
            return;
        }
        if (!force) {
            updateDialogShown = true;
        }
        String desc = updateInfo != null ? updateInfo.getShortDesc() : "";

        CustomDialog.Builder builder = new CustomDialog.Builder(this)
            .setTitle(force ? R.string.home_update_required : R.string.home_update_available)
            .setMessage(desc != null ? desc : "");

        // The forced dialog cannot be cancelled by back or by touching outside. Its buttons either
        // exit the process via finishAffinity and System.exit, or start the upgrade.
        if (force) {
            builder.setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setPositiveButton(R.string.home_exit_app, (dialog, which) -> {
                        dialog.dismiss();
                        finishAffinity();
                        System.exit(0);
                    })
                    .setNegativeButton(R.string.home_update_now, (dialog, which) -> {
                        dialog.dismiss();
                        startUpgrade(updateInfo);
                    });
            Dialog force_dialog = builder.create();
            // Hides the dialog's close button when the created dialog has one, so a forced update
            // can only be left through its two buttons.
            android.view.View btnClose = force_dialog.findViewById(R.id.btnClose);
            if (btnClose != null) btnClose.setVisibility(android.view.View.GONE);
            force_dialog.show();
        } else {
            builder.setPositiveButton(R.string.home_update_later, (dialog, which) -> dialog.dismiss())
                    .setNegativeButton(R.string.home_update_now, (dialog, which) -> {
                        dialog.dismiss();
                        startUpgrade(updateInfo);
                    })
                    .create().show();
        }
    }

    /**
     * The auto-download flag is always set. The download URL is added only when it is non-null and
     * not blank.
     */
    public final void startUpgrade(UpdateInfo updateInfo) {
        Intent intent = new Intent(this, UpgradeActivity.class);
        intent.putExtra("extra_auto_download", true);

        String downloadUrl = updateInfo != null ? updateInfo.getDownloadUrl() : null;
        if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
            intent.putExtra("extra_download_url", downloadUrl);
        }

        startActivity(intent);
    }

    public final void fetchUpdateAndNotice() {
        com.galsatro.app.api.UserApi.requireLoginActivity(this, null);

        UpdateApi updateApi = new UpdateApi();
        String versionName = DeviceInfo.getVersionName(this);
        int currentVersionCode = DeviceInfo.getVersionCode(this);

        // A dialog appears only when the server's version code is strictly greater than the
        // installed one. For example, installed 120 with server 120 shows nothing, while 121 shows
        // the dialog.
        updateApi.checkUpdate(versionName, currentVersionCode)
            .bindLifecycle(this)
            .subscribe(new ApiCallback<UpdateInfo>() {
                @Override
                public void onSuccess(UpdateInfo updateInfo) {
                    super.onSuccess(updateInfo);
                    if (updateInfo != null && updateInfo.getNewVersionCode() > currentVersionCode) {
                        showUpdateDialog(updateInfo);
                    }
                }
            });

        SharedPreferences noticePrefs = getSharedPreferences("notice", MODE_PRIVATE);
        // Read once when the fetch starts. The default 0 never matches a notice that is shown,
        // because shown notices need an id above 0.
        int lastNoticeId = noticePrefs.getInt("no_remind_notice_id", 0);

        NoticeApi noticeApi = new NoticeApi();
        noticeApi.getNotice(0)
            .bindLifecycle(this)
            .subscribe(new ApiCallback<Notice>() {
                @Override
                public void onSuccess(Notice data) {
                    super.onSuccess(data);
                    // A notice is shown only when both its version and id are positive and its id
                    // differs from the one the user chose to silence.
                    if (data.getVersion() > 0 && data.getId() > 0) {
                        if (data.getId() == lastNoticeId) {
                            return;
                        }
                        new CustomDialog.Builder(MainActivity.this)
                            .setTitle(data.getTitle())
                            .setMessage(data.getContent())
                            .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                            .setPositiveButton("不再提示", (dialog, which) -> {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = noticePrefs.edit();
                                editor.putInt("no_remind_notice_id", data.getId());
                                editor.apply();
                            })
                            .create().show();
                    }
                }
            });
    }

    /**
     * Returns defaultTab when the intent is null, lacks the extra, or holds a value outside 0..3.
     * For example, an extra of 2 gives 2, and 9 gives defaultTab.
     */
    public final int getSelectedTabFromIntent(Intent intent, int defaultTab) {
        if (intent == null || !intent.hasExtra("selected_tab")) {
            return defaultTab;
        }
        int selectedTab = intent.getIntExtra("selected_tab", defaultTab);
        return isValidTab(selectedTab) ? selectedTab : defaultTab;
    }

    public final int sanitizeTab(int position) {
        return isValidTab(position) ? position : 0;
    }

    /**
     * Removes the extra so the page is applied only once. The switch is posted, then skipped if
     * the activity is finishing, destroyed or has saved its state. It only acts when tab 2
     * currently holds a HotspotFragment; the page defaults to 0.
     */
    public final void handleHotspotIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("hotspot_page")) {
            return;
        }

        int page = intent.getIntExtra("hotspot_page", 0);
        intent.removeExtra("hotspot_page");
        handler.post(() -> {
            if (isFinishing() || isDestroyed() || getSupportFragmentManager().isStateSaved()) {
                return;
            }
            androidx.fragment.app.Fragment fragment = tabNavigator.getFragment(2);
            if (fragment instanceof HotspotFragment) {
                ((HotspotFragment) fragment).selectPage(page);
            }
        });
    }

    /**
     * Posting to the decor view delays the fetch until the view is attached and the current
     * message finishes. The handler is the fallback when there is no window or decor view.
     */
    public final void scheduleNetworkFetch() {
        if (checkStarted) {
            return;
        }
        checkStarted = true;
        Window window = getWindow();
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null) {
            decorView.post(this::fetchUpdateAndNotice);
        } else {
            handler.post(this::fetchUpdateAndNotice);
        }
    }
}
