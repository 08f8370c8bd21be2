/*
 * Implements a bottom-sheet picker for a line (channel) and one of up to four profiles, with
 * channels split into three tabs: VIP (vip == 1), normal (vip == 0, name without "免费") and free
 * (vip == 0, name containing "免费"). setChannelData sorts the channels by weight and builds a
 * deduplicated, number-sorted list of profile names for each tab. The current tab and profile
 * index then filter the rows handed to the nested ChannelListAdapter. The dialog and the adapter
 * each keep their own copy of the selection (line uid and profile index), and most handlers copy
 * the dialog's state into the adapter before calling notifyDataSetChanged. Profile indices are
 * 0-based in the UI and become 1-based profileUid values when reported to listeners.
 */
package com.galsatro.app.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.galsatro.app.R;
import com.galsatro.app.data.Channel;
import com.galsatro.app.data.Profile;
import com.galsatro.app.data.UserData;
import com.galsatro.app.ui.WebActivity;
import com.galsatro.app.widget.ShadowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ChannelStyleMapper;
import unnamed.ScreenUtils;
import unnamed.SessionPrefs;

/**
 * A bottom-sheet dialog that is also the click listener for every view it registers in onCreate
 * and its own dismiss listener. Selection made in the sheet is only committed to channelUid and
 * profileUid by Apply or by the adapter's confirm callback, and onDismiss rolls the visible
 * selection back to those committed values.
 */
public class ChannelBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DialogInterface.OnDismissListener {
    private TextView vipModeChannel;
    private TextView normalBtn;
    private TextView freeBtn;
    private ImageView bottomSheetDialogClose;
    private ImageView bottomSheetDialogApply;
    private ImageView channelMoreBtn;
    private RecyclerView channelList;
    private ImageView bottomSheetDialogHelpBtn;
    private ImageView ivsSwitchSpecial;


    /**
     * Created in the constructor, so setters called before the first show already have an adapter
     * to write into. It stays non-null afterwards.
     */
    private ChannelListAdapter channelListAdapter;

    /**
     * Holds the caller's list after sorting it by weight. It is null until setChannelData receives
     * a non-null list, and every filter and count method treats null as empty.
     */
    private ArrayList<Channel> channels;
    /**
     * Holds the rows the adapter actually shows. filterChannelsByMode rebuilds it as a new list
     * each time and never leaves it null after running.
     */
    private ArrayList<Channel> filteredChannels;
    private OnSelectedListener onSelectedListener = null;

    private OnSwitchSpecialListener onSwitchSpecialListener = null;
    private ChannelListAdapter.OnChannelConnectListener onChannelConnectListener;
    private StateBall stateBall;

    /**
     * Holds the committed profile as a 1-based id. The default of 1 maps to UI index 0, and a
     * value of 0 or below means no profile.
     */
    private int profileUid = 1;


    private static final String TAG = "ChannelBottomSheetDialog";

    /**
     * Holds the committed line uid. updateProfileList also overwrites it on every call, so it
     * follows whatever uid the last refresh was given.
     */
    private int channelUid = 1;

    /**
     * Set at the start of onCreate. show, update, setChannelUid and setProfileUid check it because
     * views and button lists exist only after that point.
     */
    private boolean isCreated = false;

    /**
     * Static, so it holds the context of the most recently constructed dialog. The static adapter
     * reads it through getAppContext to create views and read strings, colors and dimensions.
     */
    private static Context context;


    // 横向滑动相关字段
    private int selectedTabIndex = 0; // 0: VIP模式, 1: 普通模式, 2: 免费模式
    private TextView profileBtn1, profileBtn2, profileBtn3, profileBtn4;

    private View line1, line2;

    private ShadowLayout vipModeContainer, normalContainer, freeContainer,
            profileBtn1Container, profileBtn2Container, profileBtn3Container, profileBtn4Container;
    /**
     * Holds the four profile buttons in slot order. profileButtonContainers is filled in the same
     * order, so index i in either list refers to profile slot i and to the index used for
     * filtering.
     */
    private List<TextView> profileButtons;
    private List<ShadowLayout> profileButtonContainers;
    private boolean isScrollListenerAdded = false; // 标记是否已添加滚动监听器
    private int selectedProfileIndex = -1; // 当前选中的配置索引（0-based, 仅用于UI），-1表示未选择

    // 三个独立的最大数量，分别对应 VIP、普通、免费 三个 Table
    private int maxProfileCountVip = 1;     // VIP Table 的最大配置数量
    private int maxProfileCountNormal = 1;  // 普通 Table 的最大配置数量
    private int maxProfileCountFree = 1;    // 免费 Table 的最大配置数量
    
    // 三个独立的配置名称列表
    private List<String> profileNamesVip = new ArrayList<>();
    private List<String> profileNamesNormal = new ArrayList<>();
    private List<String> profileNamesFree = new ArrayList<>();


    /**
     * Both thresholds are compared with raw MotionEvent values: pixels of travel for the distance
     * and pixels per second for the fling velocity.
     */
    private static final int SWIPE_THRESHOLD = 50;
    private static final int SWIPE_VELOCITY_THRESHOLD = 50;
    private GestureDetector gestureDetector;

    /**
     * Treats a fling as a swipe only when horizontal travel beats vertical travel and both the x
     * distance and the x velocity exceed 50. For example, dx = -120, dy = 30 and vx = -400 counts
     * as a left swipe, which selects the next profile. Any exception is printed and the fling is
     * reported as not consumed.
     */
    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            // 向右滑动：切换到上一个配置
                            onSwipeRight();
                        } else {
                            // 向左滑动：切换到下一个配置
                            onSwipeLeft();
                        }
                        return true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns whatever context the last constructor call stored. Before any dialog has been
     * constructed it is null.
     */
    private static Context getAppContext() {
        return ChannelBottomSheetDialog.context;
    }

    private boolean isTablet(Context context) {
        return ScreenUtils.isLargeScreen(context);
    }

    // 将弹窗在大屏设备上“锁定”在屏幕底部（避免拖拽/尺寸变化后离开底部）
    private void alignBottomSheetToParentBottom(@NonNull FrameLayout bottomSheet) {
        // Works only when the sheet's parent is a View, because the parent's height is the
        // reference for where the bottom edge should be.
        if (!(bottomSheet.getParent() instanceof View)) {
            return;
        }
        View parent = (View) bottomSheet.getParent();
        int parentHeight = parent.getHeight();
        int sheetHeight = bottomSheet.getHeight();
        // For example, a parent of 2000 px and a sheet of 1200 px give desiredTop 800. If the
        // current top is 760, the offset of 40 moves the sheet down by 40 px. A sheet taller than
        // its parent is clamped to top 0.
        int desiredTop = Math.max(0, parentHeight - sheetHeight);
        int currentTop = bottomSheet.getTop();
        int offset = desiredTop - currentTop;
        if (offset != 0) {
            bottomSheet.offsetTopAndBottom(offset);
        }
    }

    /**
     * Makes the window full-size with bottom gravity and no window animation, and makes the
     * design_bottom_sheet container span the full width with no side margins. On large screens it
     * also removes the bottom margin, skips the collapsed state and stops the sheet adjusting for
     * the gesture inset. It is re-run from onStart, setBottomSheetDialogStatus and each posted
     * refresh, so later layout passes get the same settings again.
     */
    private void ensureBottomSheetWindowLayout() {
        Window window = getWindow();
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if (window == null || bottomSheet == null) {
            return;
        }

        window.setWindowAnimations(0);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);

        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (marginLayoutParams.leftMargin != 0 || marginLayoutParams.rightMargin != 0) {
                marginLayoutParams.leftMargin = 0;
                marginLayoutParams.rightMargin = 0;
            }
            if (isTablet(getContext()) && marginLayoutParams.bottomMargin != 0) {
                marginLayoutParams.bottomMargin = 0;
            }
            bottomSheet.setLayoutParams(marginLayoutParams);
        } else {
            // Plain LayoutParams carry no margins, so only the width is forced here.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomSheet.setLayoutParams(layoutParams);
        }

        if (isTablet(getContext())) {
            // Only on large screens: with skipCollapsed set, the sheet does not rest in the
            // collapsed peek state between expanded and hidden.
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setGestureInsetBottomIgnored(true);
        }
    }

    /**
     * Stores the context statically for the adapter before creating it. The gesture detector is
     * built here too, so setupGlobalSwipeGesture can attach it as soon as onCreate has found the
     * views.
     */
    public ChannelBottomSheetDialog(@NonNull Context context) {
        super(context);
        ChannelBottomSheetDialog.context = context;
        this.channelListAdapter = new ChannelListAdapter();

        // 初始化手势检测器
        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

    }


    /**
     * Selects the profile at the given index in the channel list adapter
     *
     * @param position The index of the profile to select, starting from 0
     */
    private void ChannelSelect(int position) {
        // Changes only the adapter's profile index. The dialog's selectedProfileIndex and the
        // profile buttons are left as they are.
        channelListAdapter.setSelectedProfileIndex(position);
    }

    private void addScrollListenerIfNeeded() {
        // The flag is set only after a listener has actually been attached. If the list or its
        // layout manager is still null, nothing is recorded and a later call can try again.
        if (isScrollListenerAdded) {
            return;
        }
        if (channelList != null && channelList.getLayoutManager() != null) {
            channelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        checkAndToggleMoreButton();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    checkAndToggleMoreButton();
                }
            });
            isScrollListenerAdded = true;
        }
    }


    /**
     * Runs on every scroll callback and when scrolling goes idle, and it hides the more button
     * whatever the scroll position is.
     */
    private void checkAndToggleMoreButton() {
        if (channelMoreBtn == null) {
            return;
        }
        channelMoreBtn.setVisibility(View.GONE);
    }

    // 滑动切换方法
    private void onSwipeLeft() {
        // 向左滑动：切换到下一个配置
        switchProfileByOffset(1);
    }

    private void onSwipeRight() {
        // 向右滑动：切换到上一个配置
        switchProfileByOffset(-1);
    }

    /**
     * Steps through the current tab's names with wrap-around, using the list size rather than
     * maxCount; the lists are already capped at 4 entries.
     */
    private void switchProfileByOffset(int offset) {
        // 根据当前选中的tab获取对应的配置数据
        List<String> tabProfileNames = selectedTabIndex == 0 ? profileNamesVip : (selectedTabIndex == 1 ? profileNamesNormal : profileNamesFree);
        
        if (tabProfileNames == null || tabProfileNames.isEmpty()) {
            return;
        }
        // 未选中或索引无效时，按第一个配置处理
        int current = this.selectedProfileIndex >= 0 && this.selectedProfileIndex < tabProfileNames.size()
                ? this.selectedProfileIndex : 0;
        int nextIndex = current + offset;
        if (nextIndex < 0) {
            nextIndex = tabProfileNames.size() - 1;
        } else if (nextIndex >= tabProfileNames.size()) {
            nextIndex = 0;
        }
        handleProfileButtonClick(nextIndex);
    }
    
    /**
     * Ignores a repeat of the current tab. Tab clicks in onClick do not go through here and always
     * refresh, even for the tab already shown.
     */
    private void switchToTab(int tabIndex) {
        if (tabIndex == selectedTabIndex) return;
        
        selectedTabIndex = tabIndex;
        updateTabSelection(tabIndex);
        filterAndUpdateList();
    }

    /**
     * The adapter index is set before filterAndUpdateList so that both copies agree when the rows
     * are rebuilt. filterAndUpdateList pushes channelUid as the selected row, and the
     * setSelectedUid(-1) that follows then clears it. Apply therefore shows the choose-mode toast
     * until a row is tapped again. Any exception from the bottom-sheet refresh is swallowed.
     */
    private void handleProfileButtonClick(int index) {
        selectedProfileIndex = index;

        // 先更新按钮选中状态
        updateProfileButtonSelection();

        // 同步到适配器并执行过滤，按照已选中配置名称过滤可见频道
        if (channelListAdapter != null) {
            channelListAdapter.setSelectedProfileIndex(selectedProfileIndex);
        }
        filterAndUpdateList();

        if (channelListAdapter != null) {
            channelListAdapter.setSelectedUid(-1);
            channelListAdapter.notifyDataSetChanged();
        }
        // 重新计算并锁定在底部（避免拖拽/自适应导致离开底部）
        try {
            refreshBottomSheetAfterContentChanged(true);
        } catch (Exception ignored) {}
    }
    

    
    /**
     * Requires the three tab text views from onCreate. It does not filter rows itself, which is
     * why callers follow it with filterAndUpdateList, but its final updateProfileList relabels the
     * profile buttons for the new tab.
     */
    private void updateTabSelection(int tabIndex) {
        vipModeChannel.setSelected(tabIndex == 0);
        normalBtn.setSelected(tabIndex == 1);
        freeBtn.setSelected(tabIndex == 2);

        if (line1 != null && line2 != null) {
            if (tabIndex == 0) {
                // VIP模式：line1不显示，line2显示
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.VISIBLE);
            } else if (tabIndex == 1) {
                // 普通模式：两条都不显示
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
            } else if (tabIndex == 2) {
                // 免费模式：line1显示，line2不显示
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.GONE);
            } else {
                // An index outside 0..2 shows both lines.
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
            }
        }
        vipModeChannel.setTypeface(null, tabIndex == 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        normalBtn.setTypeface(null, tabIndex == 1 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        freeBtn.setTypeface(null, tabIndex == 2 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);

        // 当切换tab时，立即移除其他两个按钮的阴影，只保留被选中按钮的阴影
        applyShadowRemoveWhenUnselected(tabIndex);

        // 同一数据更新配置按钮
        updateProfileList(channelUid);
    }

    // 帮助方法：应用配置按钮的阴影效果（选中时显示阴影，未选中时移除）
    private void applyProfileShadowEffect(ShadowLayout container, boolean isSelected) {
        if (container == null) return;
        // Reads the dimension on every call. Selected containers get zero offset and radius px3 in
        // the fixed color, unselected ones get radius 0 with the tab_background color, and commit
        // applies the change.
        float px3 = getContext().getResources().getDimension(R.dimen.qb_px_3);
        int shadowColor = Color.parseColor("#992086FF");
        if (isSelected) {
            // 选中状态：显示蓝色阴影
            container.getShadowConfig()
                    .setOffsetAndRadius(0, px3)
                    .setColor(shadowColor)
                    .commit();
        } else {
            // 未选中状态：移除阴影
            container.getShadowConfig()
                    .setOffsetAndRadius(0, 0f)
                    .setColorRes(R.color.tab_background)
                    .commit();
        }
        // Setting the selected state on the container as well lets any state-based drawable in the
        // layout follow the shadow.
        container.setSelected(isSelected);
    }

    // 帮助方法：当tab切换时，只保留被选中tab的阴影，移除其他两个tab的阴影
    private void applyShadowRemoveWhenUnselected(int selectedTabIdx) {
        // Applies the same selected and unselected shadow pair as the profile buttons to each tab
        // container, skipping containers that were not found.
        float px3 = getContext().getResources().getDimension(R.dimen.qb_px_3);
        int shadowColor = Color.parseColor("#992086FF");
        
        // Tab 0: VIP 模式
        if (vipModeContainer != null) {
            if (selectedTabIdx == 0) {
                vipModeContainer.getShadowConfig().setOffsetAndRadius(0, px3).setColor(shadowColor).commit();
            } else {
                vipModeContainer.getShadowConfig().setOffsetAndRadius(0, 0f).setColorRes(R.color.tab_background).commit();
            }
            vipModeContainer.setSelected(selectedTabIdx == 0);
        }
        
        // Tab 1: 普通模式
        if (normalContainer != null) {
            if (selectedTabIdx == 1) {
                normalContainer.getShadowConfig().setOffsetAndRadius(0, px3).setColor(shadowColor).commit();
            } else {
                normalContainer.getShadowConfig().setOffsetAndRadius(0, 0f).setColorRes(R.color.tab_background).commit();
            }
            normalContainer.setSelected(selectedTabIdx == 1);
        }
        
        // Tab 2: 免费模式
        if (freeContainer != null) {
            if (selectedTabIdx == 2) {
                freeContainer.getShadowConfig().setOffsetAndRadius(0, px3).setColor(shadowColor).commit();
            } else {
                freeContainer.getShadowConfig().setOffsetAndRadius(0, 0f).setColorRes(R.color.tab_background).commit();
            }
            freeContainer.setSelected(selectedTabIdx == 2);
        }
    }
    
    /**
     * 更新配置列表，显示所选频道的profile
     */
    private void updateProfileList(int channelUid) {
        // Records the uid even when it returns early before onCreate. The number of visible
        // buttons is the smallest of maxCount, the number of names and the four buttons. For
        // example, VIP names [A1, A2] with maxCount 2 show slots 0 and 1 and hide slots 2 and 3.
        this.channelUid = channelUid;
        
        // 确定当前tab应该使用哪个配置名称列表和最大数量
        List<String> currentProfileNames;
        int maxCount;
        
        if (selectedTabIndex == 0) {
            // VIP Table
            currentProfileNames = profileNamesVip;
            maxCount = maxProfileCountVip;
        } else if (selectedTabIndex == 1) {
            // 普通 Table
            currentProfileNames = profileNamesNormal;
            maxCount = maxProfileCountNormal;
        } else {
            // 免费 Table
            currentProfileNames = profileNamesFree;
            maxCount = maxProfileCountFree;
        }
        
        // 确保至少显示1个profile
        if (maxCount < 1) {
            maxCount = 1;
        }

        // Before onCreate the lists are null, so the adapter is not given the index or the names
        // from here.
        if (profileButtons == null || profileButtonContainers == null) {
            // 按钮列表未初始化，可能在onCreate之前调用
            return;
        }
        
        // 更新profile按钮的显示和内容
        for (int i = 0; i < profileButtons.size(); i++) {
            TextView button = profileButtons.get(i);
            ShadowLayout container = profileButtonContainers.get(i);
            
            if (i < maxCount && i < currentProfileNames.size()) {
                // 显示按钮并设置profile名称
                button.setText(currentProfileNames.get(i));
                button.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            } else {
                // 隐藏多余的按钮
                button.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
        }
        
        // 选中索引超出当前配置数量时清除选择
        if (selectedProfileIndex >= currentProfileNames.size()) {
            selectedProfileIndex = -1;
        }
        
        updateProfileButtonSelection();
        if (channelListAdapter != null) {
            channelListAdapter.setSelectedProfileIndex(selectedProfileIndex);
            // The adapter receives the same list object, not a copy.
            // validateAndAdjustSelectedProfile checks indices against the tab that was current at
            // the last call here.
            channelListAdapter.tabProfileNames = currentProfileNames;
        }
    }
    
    /**
     * 更新配置按钮的选中状态
     */
    private void updateProfileButtonSelection() {
        // Assumes the button lists exist, which holds once onCreate has run. Hidden buttons are
        // also reset to the unselected style, and an index of -1 matches no slot, so every button
        // is shown unselected.
        for (int i = 0; i < profileButtons.size(); i++) {
            TextView button = profileButtons.get(i);
            ShadowLayout container = profileButtonContainers.get(i);
            // 当 selectedProfileIndex == -1 时，所有按钮都不显示蓝色（未选中状态）
            if (i == selectedProfileIndex) {
                button.setSelected(true);
                button.setTypeface(null, android.graphics.Typeface.BOLD);
                // 选中状态：显示蓝色阴影
                applyProfileShadowEffect(container, true);
            } else {
                button.setSelected(false);
                button.setTypeface(null, android.graphics.Typeface.NORMAL);
                // 未选中状态：移除阴影
                applyProfileShadowEffect(container, false);
            }
        }
    }

    /**
     * Returns the last uid handed to updateProfileList or committed, not necessarily the row
     * highlighted in the adapter.
     */
    public int getChannelUid() {
        return this.channelUid;
    }

    public int getProfileUid() {
        return profileUid;
    }


    @Override
    public void onClick(View view) {
        // Profile buttons map to slots 0 to 3. Tab ids update the tab, buttons and rows. The help
        // button opens WebActivity with a built page URL, and the special switch calls its
        // listener. Apply validates the selection and commits it. Any other id, including the
        // close button, just dismisses.
        int id = view.getId();
        // 处理横向配置按钮的点击
        if (id == R.id.profile_btn_1) {
            handleProfileButtonClick(0);
        } else if (id == R.id.profile_btn_2) {
            handleProfileButtonClick(1);
        } else if (id == R.id.profile_btn_3) {
            handleProfileButtonClick(2);
        } else if (id == R.id.profile_btn_4) {
            handleProfileButtonClick(3);
        // 处理Tab按钮点击
        } else if (id == R.id.vip_mode_channel) {
            selectedTabIndex = 0;
            updateTabSelection(0);
            filterAndUpdateList();
        } else if (id == R.id.normal_btn) {
            selectedTabIndex = 1;
            updateTabSelection(1);
            filterAndUpdateList();
        } else if (id == R.id.free_btn) {
            selectedTabIndex = 2;
            updateTabSelection(2);
            filterAndUpdateList();
        } else if (id == R.id.bottom_sheet_dialog_help_btn) {
            Intent intent = new Intent(this.getContext(), WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/line"));
            // Starts the activity from the static context that the last constructed dialog stored.
            context.startActivity(intent);

        } else if (id == R.id.ivsSwitchSpecial) {
            if (onSwitchSpecialListener != null) {
                onSwitchSpecialListener.onSwitch();
            }
        } else if (id == R.id.channel_apply) {
            // 确保必须先选中配置后才能应用
            if (selectedProfileIndex < 0) {
                Toast.makeText(context, R.string.home_choose_profile_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // 获取用户当前选择的线路UID
            int selectedUidValue = channelListAdapter != null
                    ? channelListAdapter.getSelectedUid() : -1;
            // 未选择线路时提示
            if (selectedUidValue <= 0) {
                Toast.makeText(context, R.string.home_choose_mode_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // For example, UI index 2 is committed as profileUid 3. The listener gets reconnect
            // false, while row taps and connect buttons in the adapter pass true.
            profileUid = selectedProfileIndex + 1; // 转为1-based
            channelUid = selectedUidValue;
            if (onSelectedListener != null) {
                onSelectedListener.onSelected(channelUid, profileUid, false);
            }
            dismiss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dialog.show calls this on its first run, so the work done here happens inside the first
        // show() call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_channel);
        isCreated = true;

        FrameLayout dialogContainer = findViewById(R.id.design_bottom_sheet);
        if (dialogContainer != null) {
            // 移除背景
            dialogContainer.setBackgroundResource(android.R.color.transparent);
        }

        setOnDismissListener(this);

        vipModeChannel = findViewById(R.id.vip_mode_channel);
        normalBtn = findViewById(R.id.normal_btn);
        freeBtn = findViewById(R.id.free_btn);
        bottomSheetDialogHelpBtn = findViewById(R.id.bottom_sheet_dialog_help_btn);
        bottomSheetDialogHelpBtn.setOnClickListener(this);
        vipModeChannel.setOnClickListener(this);
        normalBtn.setOnClickListener(this);
        freeBtn.setOnClickListener(this);
        
        // 初始化Tab容器引用
        vipModeContainer = findViewById(R.id.vip_mode_channel_container);
        normalContainer = findViewById(R.id.normal_btn_container);
        freeContainer = findViewById(R.id.free_btn_container);
        
        // 初始化4个配置按钮
        profileBtn1 = findViewById(R.id.profile_btn_1);
        profileBtn2 = findViewById(R.id.profile_btn_2);
        profileBtn3 = findViewById(R.id.profile_btn_3);
        profileBtn4 = findViewById(R.id.profile_btn_4);

        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        
        // Both lists must be filled before updateTabSelection runs. Otherwise its
        // updateProfileList call returns early and leaves the buttons unlabeled.
        profileButtons = new ArrayList<>();

        profileButtons.add(profileBtn1);
        profileButtons.add(profileBtn2);
        profileButtons.add(profileBtn3);
        profileButtons.add(profileBtn4);
        
        profileBtn1Container = findViewById(R.id.profile_btn_1_container);
        profileBtn2Container = findViewById(R.id.profile_btn_2_container);
        profileBtn3Container = findViewById(R.id.profile_btn_3_container);
        profileBtn4Container = findViewById(R.id.profile_btn_4_container);
        
        profileButtonContainers = new ArrayList<>();
        profileButtonContainers.add(profileBtn1Container);
        profileButtonContainers.add(profileBtn2Container);
        profileButtonContainers.add(profileBtn3Container);
        profileButtonContainers.add(profileBtn4Container);
        
        // 为配置按钮设置点击监听器
        profileBtn1.setOnClickListener(this);
        profileBtn2.setOnClickListener(this);
        profileBtn3.setOnClickListener(this);
        profileBtn4.setOnClickListener(this);
        
        // 初始化Tab选择状态
        updateTabSelection(selectedTabIndex);
        bottomSheetDialogClose = findViewById(R.id.channel_close);
        bottomSheetDialogApply = findViewById(R.id.channel_apply);
        ivsSwitchSpecial = findViewById(R.id.ivsSwitchSpecial);
        bottomSheetDialogClose.setOnClickListener(this);
        bottomSheetDialogApply.setOnClickListener(this);
        ivsSwitchSpecial.setOnClickListener(this);
        channelList = findViewById(R.id.channel_list);
        channelMoreBtn = findViewById(R.id.channel_more_btn);
        // Uses the static context, which here is the one this constructor stored.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        channelList.setLayoutManager(layoutManager);
        channelList.setAdapter(channelListAdapter);

        // 关闭条目变更动画
        SimpleItemAnimator animator = (SimpleItemAnimator) channelList.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }

        // Called when the adapter's connect button changes the selected row, so the profile
        // buttons are relabeled for that uid.
        channelListAdapter.setOnSelectedChangedListener(new ChannelListAdapter.OnSelectedChangedListener() {
            @Override
            public void onSelectedChanged(int channelUid) {
                updateProfileList(channelUid);
            }
        });
        channelListAdapter.setSelectedUid(channelUid);
        // The outer listener is read when the event fires, so a listener set after onCreate still
        // receives connect events.
        channelListAdapter.setOnChannelConnectListener(new ChannelListAdapter.OnChannelConnectListener() {
            @Override
            public void onChannelConnect(int channelUid, int profileUid) {
                if (onChannelConnectListener != null) {
                    onChannelConnectListener.onChannelConnect(channelUid, profileUid);
                }
            }
        });

        // Called when a different row is tapped. An adapter index of -1 leaves profileUid
        // unchanged, and a uid of 0 or below leaves channelUid unchanged. The gate uses the
        // dialog's own selectedProfileIndex, after updateProfileList may have reset it: without a
        // selection the dialog shows a toast and stays open, otherwise it dismisses.
        channelListAdapter.setOnChannelConfirmListener(new OnChannelConfirmListener() {

            @Override
            public void confirmChoose() {
                // 同步当前选择的配置与线路
                int profileIdxRaw = channelListAdapter.getSelectedProfileIndex();
                int selectedUid = channelListAdapter.getSelectedUid();

                if (profileIdxRaw >= 0) {
                    profileUid = profileIdxRaw + 1; // 后端使用1-based
                }
                if (selectedUid > 0) {
                    channelUid = selectedUid;
                }

                // 同步 UI 选中与线路列表
                updateProfileList(channelUid);

                // 确保必须先选中配置后才能点选线路
                if (selectedProfileIndex < 0) {
                    Toast.makeText(context, R.string.home_choose_profile_first, Toast.LENGTH_SHORT).show();
                    return;
                }

                dismiss();
            }
        });

        // 初始化展示默认选中的配置（选中状态稍后在 prepareContentForDisplay 中统一处理）
        ChannelSelect(profileUid - 1);
        updateProfileList(channelUid);

        // 设置全局滑动手势监听器，既绑定根视图也绑定RecyclerView，保证任何落点滑动可触发
        setupGlobalSwipeGesture();



        // 统一的数据准备和UI更新方法
        prepareContentForDisplay();
    }

    /**
     * The same detector receives touches from the window's root view and from the list. Both
     * listeners return false, so taps and scrolling still reach the views, and a swipe that starts
     * over the list still changes profiles.
     */
    private void setupGlobalSwipeGesture() {
        // 在对话框的根视图上设置触摸监听器
        View contentView = (View) findViewById(R.id.channel_list);
        View parent = (View) contentView.getRootView();
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false; // 不消费事件，让RecyclerView正常处理
            }
        });
        channelList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false; // 仍然返回false，保证RecyclerView可以滚动
            }
        });
    }

    /**
     * 更新更多按钮的显示状态
     * 始终隐藏更多按钮
     */
    private void updateMoreButtonVisibility() {
        if (channelMoreBtn == null) {
            return;
        }

        channelMoreBtn.setVisibility(View.GONE);
    }

    /**
     * 统一准备对话框内容和UI显示
     */
    @SuppressLint("NotifyDataSetChanged")
    private void prepareContentForDisplay() {
        // Does nothing before onCreate, which is why show() relies on onCreate for the first
        // display.
        if (!isCreated || channelListAdapter == null) {
            return;
        }

        // 1. 统一确定并设置 profile 选择
        // 优先级：selectedProfileIndex > profileUid
        int profileIndexToUse = selectedProfileIndex;

        // 如果selectedProfileIndex未设置或无效，则使用profileUid（1-based转0-based）
        if (profileIndexToUse < 0 && profileUid > 0) {
            profileIndexToUse = profileUid - 1;
            selectedProfileIndex = profileIndexToUse;
        }

        // 2. 设置 tab 选择
        int targetTabIndex = null != resolveTabIndexForChannelUid(channelUid) ? resolveTabIndexForChannelUid(channelUid) : resolveFirstAvailableTabIndex(selectedTabIndex);
        
        // 3. 按顺序更新UI（顺序很重要：tab -> profile list -> 列表数据 -> 按钮选中状态）
        // 3.1 切换到目标tab
        selectedTabIndex = targetTabIndex;
        // updateTabSelection also runs updateProfileList, which can reset selectedProfileIndex to
        // -1 when the index is too large for the new tab. The adapter sync below therefore sees
        // the corrected value.
        updateTabSelection(targetTabIndex);
        // 3.2 更新配置列表
        updateProfileList(channelUid);
        
        // 3.3 设置适配器的选择索引
        if (channelListAdapter != null) {
            channelListAdapter.setSelectedProfileIndex(selectedProfileIndex);
        }
        
        // 3.4 过滤并更新列表
        filterChannelsByMode();
        if (channelListAdapter != null) {
            // The committed uid is pushed as the selected row even when the filter removed it, in
            // which case no row appears selected.
            channelListAdapter.setChannelArrayList(filteredChannels);
            channelListAdapter.setSelectedUid(channelUid);
            channelListAdapter.notifyDataSetChanged();
        }
        
        // 3.5 确保按钮UI与状态同步（最终确认）
        updateProfileButtonSelection();
    }

    /**
     * 解析外部传入的 channelUid 所属的标签索引
     */
    @Nullable
    private Integer resolveTabIndexForChannelUid(int targetUid) {
        // Searches all channels, including test channels hidden from the user, and the first uid
        // match wins. A vip value of 0 maps to tab 1 or 2 by name, and any other value maps to tab
        // 0.
        if (channels == null || channels.isEmpty()) {
            return null;
        }
        for (Channel ch : channels) {
            if (ch.getUid() == targetUid) {
                if (ch.getVip() == 0) {
                    String name = ch.getName();
                    return (name != null && name.contains("免费")) ? 2 : 1;
                }
                return 0;
            }
        }
        return null;
    }

    /**
     * 获取第一个有频道的标签索引
     * Gets the first tab index that has channels
     */
    private int resolveFirstAvailableTabIndex(int preferredTabIndex) {
        // 如果首选标签有频道，直接使用
        if (preferredTabIndex >= 0 && preferredTabIndex <= 2 && hasChannelsForTab(preferredTabIndex)) {
            // For example, a preferred tab 1 with no visible normal rows, no VIP rows and some
            // free rows gives 2. With no visible rows anywhere, the preferred index is kept when
            // it lies in 0..2, otherwise 0 is used.
            return preferredTabIndex;
        }

        // 否则返回第一个有频道的标签索引
        for (int i = 0; i <= 2; i++) {
            if (hasChannelsForTab(i)) {
                return i;
            }
        }

        // 如果都没有频道，默认返回首选标签索引
        return (preferredTabIndex >= 0 && preferredTabIndex <= 2) ? preferredTabIndex : 0;
    }

    /**
     * 检查指定标签索引是否有频道
     */
    private boolean hasChannelsForTab(int tabIndex) {
        // Uses the same visibility and tab rules as filterChannelsByMode, but ignores the profile
        // selection.
        if (channels == null || channels.isEmpty()) {
            return false;
        }
        for (Channel ch : channels) {
            if (!isChannelVisibleToCurrentUser(ch)) {
                continue;
            }
            if (matchesTab(ch, tabIndex)) {
                return true;
            }
        }
        return false;
    }


    private void selectTabForChannelUid(int targetUid) {
        // Expects a non-null name for vip-0 channels because contains is called on it directly.
        // The rows are refreshed only when the tab actually changes.
        if (channels == null || channels.isEmpty()) {
            return;
        }
        Channel target = null;
        for (Channel ch : channels) {
            if (ch.getUid() == targetUid) {
                target = ch;
                break;
            }
        }
        if (target == null) {
            return;
        }
        int desiredTabIndex = (target.getVip() == 0) ? (target.getName().contains("免费") ? 2 : 1) : 0;
        if (selectedTabIndex != desiredTabIndex) {
            selectedTabIndex = desiredTabIndex;
            updateTabSelection(desiredTabIndex);
            filterAndUpdateList();
        }
    }

    private void setBottomSheetDialogPeekHeight() {
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // The peek height is computed after the first layout pass. The listener removes itself
            // so it runs once, and the peek is the smaller of the dimension and the laid-out
            // height. For example, a 1000 px dimension and an 800 px sheet give 800. The sheet is
            // also set to expanded right away.
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // 设置peek高度
            int peekHeight = context.getResources().getDimensionPixelSize(R.dimen.qb_px_595);
            int height = context.getResources().getDimensionPixelSize(R.dimen.qb_px_595);
            // 等待布局完成后设置peek height
            bottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bottomSheet.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int actualSheetHeight = bottomSheet.getHeight();
                            int actualPeekHeight = Math.min(peekHeight, actualSheetHeight);
                            behavior.setPeekHeight(actualPeekHeight,true);
                        }
                    }
            );
            setBottomSheetDialogStatus();
        }
    }
    private void setBottomSheetDialogStatus() {
        ensureBottomSheetWindowLayout();
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Applies the window layout first, then expands. On large screens it also pins the
            // sheet to the bottom edge.
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (isTablet(getContext())) {
                alignBottomSheetToParentBottom(bottomSheet);
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 未选择配置时为-1
        selectedProfileIndex = profileUid > 0 ? (profileUid - 1) : -1;
        if (channelListAdapter != null) {
            channelListAdapter.setSelectedProfileIndex(selectedProfileIndex);
            channelListAdapter.setSelectedUid(channelUid);
            channelListAdapter.notifyDataSetChanged();
            // Stops any connecting-seconds timer so it does not keep updating a row while the
            // dialog is hidden.
            channelListAdapter.stopConnectingCountdown();
        }
        updateProfileButtonSelection();
        filterAndUpdateList();
    }

    @Override
    public void onStart() {
        // Runs each time the dialog starts, so the full-width bottom layout is applied again on
        // every show.
        super.onStart();
        ensureBottomSheetWindowLayout();
    }

    public void setChannelData(ArrayList<Channel> channels) {
        // A null argument is ignored and the previous data is kept. The list is sorted in place
        // and stored by reference, so the caller's list is reordered by ascending weight.
        if (null != channels) {
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel o1, Channel o2) {
                    return Integer.compare(o1.getWeight(), o2.getWeight());
                }
            });
            this.channels = channels;
            // 预计算三个独立的配置数量和名称
            computeMaxProfileCounts();
            // 按当前模式过滤
            filterChannelsByMode();
            // The adapter gets the new rows here without a notify call. show, update and the
            // filter paths notify it afterwards.
            channelListAdapter.setChannelArrayList(filteredChannels);
            updateMoreButtonVisibility();
            // 同步配置按钮
            updateProfileList(channelUid);
            Gson gson = new Gson();
            gson.toJson(channels);
        }
    }

    private void computeMaxProfileCounts() {
        // The old lists are cleared in place, which also empties the list the adapter still holds
        // until updateProfileList gives it the new one.
        profileNamesVip.clear();
        profileNamesNormal.clear();
        profileNamesFree.clear();
        
        // 重置最大数量
        maxProfileCountVip = 1;
        maxProfileCountNormal = 1;
        maxProfileCountFree = 1;
        
        if (channels == null || channels.isEmpty()) {
            return;
        }

        // 使用 LinkedHashSet 保持顺序且去重，分别统计三个 Table 的配置名称
        Set<String> vipProfileNamesSet = new LinkedHashSet<>();
        Set<String> normalProfileNamesSet = new LinkedHashSet<>();
        Set<String> freeProfileNamesSet = new LinkedHashSet<>();

        // 遍历所有频道，按类型分类统计配置名称
        for (Channel channel : channels) {
            if (channel == null) {
                continue;
            }
            if (!isChannelVisibleToCurrentUser(channel)) {
                continue;
            }
            
            List<Profile> profiles = channel.getProfiles();
            if (profiles == null || profiles.isEmpty()) {
                continue;
            }
            
            // 判断频道类型
            boolean isVip = channel.getVip() == 1;
            String channelName = channel.getName();
            boolean isFree = !isVip && channelName != null && channelName.contains("免费");
            
            // 遍历该频道的所有 profile，统计enabled == 1的 profile 的名字
            for (Profile profile : profiles) {
                if (profile == null) {
                    continue;
                }
                // 只统计 enabled == 1 的 profile
                if (profile.getEnabled() != 1) {
                    continue;
                }
                
                // 统计 profile 的名字（去重）
                String profileName = profile.getName();
                if (profileName != null && !profileName.isEmpty()) {
                    // 按频道类型添加到对应的集合
                    if (isVip) {
                        vipProfileNamesSet.add(profileName);
                    } else if (isFree) {
                        freeProfileNamesSet.add(profileName);
                    } else {
                        normalProfileNamesSet.add(profileName);
                    }
                }
            }
        }

        // 将集合转换为列表（保持顺序）
        this.profileNamesVip = new ArrayList<>(vipProfileNamesSet);
        this.profileNamesNormal = new ArrayList<>(normalProfileNamesSet);
        this.profileNamesFree = new ArrayList<>(freeProfileNamesSet);
        
        // 对每个列表中的名称进行升序排序（按数字排序）
        Comparator<String> numberComparator = new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                int num1 = extractNumber(name1);
                int num2 = extractNumber(name2);
                return Integer.compare(num1, num2);
            }
        };
        
        // The sort compares only the last number in each name, so [P10, P2, P1] becomes [P1, P2,
        // P10]. Names without digits count as 0, and equal numbers keep their seen order because
        // Collections.sort is stable.
        Collections.sort(profileNamesVip, numberComparator);
        Collections.sort(profileNamesNormal, numberComparator);
        Collections.sort(profileNamesFree, numberComparator);
        
        // 限制每个列表最多显示4项
        if (profileNamesVip.size() > 4) {
            // subList returns a view of the sorted list rather than a separate copy, limited to
            // the first four names, which matches the four buttons.
            profileNamesVip = profileNamesVip.subList(0, 4);
        }
        if (profileNamesNormal.size() > 4) {
            profileNamesNormal = profileNamesNormal.subList(0, 4);
        }
        if (profileNamesFree.size() > 4) {
            profileNamesFree = profileNamesFree.subList(0, 4);
        }

        // 分别计算三个最大数量，每个最多不超过4个
        maxProfileCountVip = Math.min(Math.max(this.profileNamesVip.size(), 1), 4);
        maxProfileCountNormal = Math.min(Math.max(this.profileNamesNormal.size(), 1), 4);
        maxProfileCountFree = Math.min(Math.max(this.profileNamesFree.size(), 1), 4);
    }
    
    /**
     * 从字符串中提取最后一个数字，用于排序
     * 例如："配置1" -> 1, "模式13" -> 13
     */
    private int extractNumber(String str) {
        // Keeps the value of the last run of ASCII digits, so "A12B3" gives 3. A run too long for
        // an int throws NumberFormatException and is skipped, leaving the previous value; a null
        // or digit-free string gives 0.
        if (str == null) {
            return 0;
        }
        // 使用正则表达式依次匹配数字
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(str);
        int lastNum = 0;
        while (matcher.find()) {
            try {
                lastNum = Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                // 忽略无法解析的数字
            }
        }
        return lastNum;
    }

    /**
     * The adapter stores both strings and rebinds all rows. Only the selected, connected row
     * displays them.
     */
    public void updateDelayStatus(String delayShow, String lossShow) {
        if (channelListAdapter != null) {
            channelListAdapter.setDelaySates(delayShow, lossShow);
        }
    }

    public void updateState(StateBall.State state) {
        if (channelListAdapter != null) {
            channelListAdapter.setConnectState(state);
        }
    }

    public void setChannelUid(int channelUid) {
        // Before onCreate this only records the uid. Afterwards the adapter's selected row is
        // updated too, but it is not notified here.
        this.channelUid = channelUid;
        updateProfileList(channelUid);
        if (isCreated) {
            channelListAdapter.setSelectedUid(this.channelUid);
        }
    }

    public void setOnChannelConnectListener(ChannelListAdapter.OnChannelConnectListener listener) {
        this.onChannelConnectListener = listener;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        // Also handed to the adapter, so row taps and connect buttons report straight to the same
        // listener with reconnect true.
        this.onSelectedListener = listener;
        if (channelListAdapter != null) {
            channelListAdapter.setOnSelectedListener(listener);
        }
    }

    public void setOnSwitchSpecialListener(OnSwitchSpecialListener listener) {
        this.onSwitchSpecialListener = listener;
    }


    public void setProfileUid(int profileUid) {
        // profileUid 是 1-based 的，需要转换为 0-based 的 index
        this.profileUid = profileUid;
        // 转换为 0-based 的 index 用于 UI 显示
        this.selectedProfileIndex = profileUid - 1;
        if (channelListAdapter != null) {
            channelListAdapter.setSelectedProfileIndex(this.selectedProfileIndex);
        }
        if (isCreated) {
            // 明确指定了 profileUid，确保使用它来更新 selectedProfileIndex
            updateProfileButtonSelection();
            filterAndUpdateList();
            if (filteredChannels != null && !filteredChannels.isEmpty()) {
                boolean found = false;
                for (Channel ch : filteredChannels) {
                    if (ch.getUid() == channelUid) {
                        found = true;
                        break;
                    }
                }
                // 当前线路不在过滤结果中时，改选第一条线路
                if (!found) {
                    channelUid = filteredChannels.get(0).getUid();
                }
            }
            if (channelListAdapter != null) {
                channelListAdapter.setSelectedUid(channelUid);
                channelListAdapter.notifyDataSetChanged();
            }

            updateProfileList(channelUid);
        }
    }

    public void setStateBall(StateBall stateBall) {
        // Only the adapter keeps it, and it checks its retry ball when binding the selected row.
        if (channelListAdapter != null) {
            channelListAdapter.setStateBall(stateBall);
        }

    }

    @Override
    public void show() {
        // 在显示对话框之前准备所有内容，避免显示后的重复刷新
        if (isCreated) {
            prepareContentForDisplay();
        }

        super.show();

        // 显示后刷新并展开底部弹窗
        if (isCreated && channelUid > 0) {
            // 使用 post 延迟执行，避免阻塞对话框显示
            findViewById(R.id.design_bottom_sheet).post(() -> {
                refreshBottomSheetAfterContentChanged(true);
            });
        }
    }

    /**
     * 强制刷新线路列表
     */
    @SuppressLint("NotifyDataSetChanged")
    public void update() {
        // After prepareContentForDisplay, the adapter is notified once more and the profile
        // buttons are relabeled for the committed uid.
        if (!isCreated) {
            return;
        }
        prepareContentForDisplay();
        // update() 时总是强制更新数据，因为数据可能已经变化
        if (channelListAdapter != null) {
            channelListAdapter.notifyDataSetChanged();
        }
        updateProfileList(channelUid);
    }

    /**
     * 判断频道是否可见（排除测试频道，除非是测试用户）
     */
    private boolean isChannelVisibleToCurrentUser(@Nullable Channel channel) {
        // Test channels (isTest == 1) are shown only when the stored user data also has isTest ==
        // 1. A null context or missing user data hides them, and a null channel is never visible.
        if (channel == null) {
            return false;
        }
        if (channel.getIsTest() == 1) {
            UserData userData = context == null ? null : SessionPrefs.getUserData(context);
            return userData != null && userData.getIsTest() == 1;
        }
        return true;
    }

    /**
     * 根据当前 tab 和选中的配置过滤频道，并刷新列表和配置按钮
     */
    private void filterAndUpdateList() {
        // 1. 根据当前 tab 和 selectedProfileIndex 过滤频道数据
        filterChannelsByMode();
        
        // 2. 立即更新适配器的数据源和选中线路
        if (channelListAdapter != null) {
            // The adapter keeps channelUid as its selected row even when that row was filtered
            // out.
            channelListAdapter.setChannelArrayList(filteredChannels);
            channelListAdapter.setSelectedUid(channelUid);
            channelListAdapter.notifyDataSetChanged();
        }
        // Runs after filtering, so an index too large for the tab filters with the old value first
        // and is then reset to -1 here.
        updateProfileList(channelUid);
        // 3. 确保 BottomSheet 状态正确
        refreshBottomSheetAfterContentChanged(false);
    }


    /**
     * 内容更新后，在大屏设备上刷新底部弹窗布局
     *
     * @param forceExpand 是否强制展开
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshBottomSheetAfterContentChanged(boolean forceExpand) {
        // Does nothing on small screens or while hidden. Otherwise it requests layout now, and on
        // the next post reapplies the window layout, expands the sheet if forced or already
        // expanded, and re-pins it. With forceExpand false, a sheet that is not expanded keeps its
        // state.
        if (!isTablet(getContext()) || !isShowing()) {
            return;
        }

        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }

        if (channelList != null) {
            channelList.requestLayout();
        }
        bottomSheet.requestLayout();

        // 在下一帧执行
        bottomSheet.post(() -> {
            ensureBottomSheetWindowLayout();
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // 如果是强制展开，或者当前已经是展开状态，则保持展开
            if (forceExpand || (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            if (isTablet(getContext())) {
                alignBottomSheetToParentBottom(bottomSheet);
            }
        });
        
    }
    
    /**
     * 过滤频道数据，根据当前tab和选中的profile
     * 过滤条件：
     * 1. 频道必须匹配当前tab类型（VIP/普通/免费）
     * 2. 如果选中了profile，频道必须包含该profile
     */
    private void filterChannelsByMode() {
        // Keeps visible channels of the current tab. When a profile is selected, a channel must
        // also have an enabled profile whose name exactly equals the tab's name at that index. For
        // example, on the VIP tab with names [P1, P2, P3] and index 1, only VIP channels with an
        // enabled "P2" remain.
        if (this.channels == null) {
            this.filteredChannels = new ArrayList<>();
            return;
        }

        // 根据当前模式过滤
        this.filteredChannels = new ArrayList<>();
        for (Channel ch : this.channels) {
            if (!isChannelVisibleToCurrentUser(ch)) {
                continue;
            }
            // 第一层过滤：根据当前tab类型过滤
            // 0: VIP模式, 1: 普通模式, 2: 免费模式
            boolean currentMatches = matchesTab(ch, selectedTabIndex);
            if (!currentMatches) {
                continue;
            }
            
            // 第二层过滤：如果选中了profile，频道必须包含该profile
            if (selectedProfileIndex < 0) {
                // 未选中profile，不进行profile过滤
                filteredChannels.add(ch);
                continue;
            }

            // 确定当前tab对应的profile名称列表
            List<String> profileNamesList;
            if (selectedTabIndex == 0) {
                // Tab 0 (VIP): 使用 profileNamesVip
                profileNamesList = profileNamesVip;
            } else if (selectedTabIndex == 1) {
                // Tab 1 (普通): 使用 profileNamesNormal
                profileNamesList = profileNamesNormal;
            } else {
                // Tab 2 (免费): 使用 profileNamesFree
                profileNamesList = profileNamesFree;
            }
            
            // 索引超出当前tab的配置数量时，跳过该频道
            if (selectedProfileIndex >= profileNamesList.size()) {
                continue;
            }
            String selectedProfileName = profileNamesList.get(selectedProfileIndex);
            
            // 获取频道的profiles并检查是否包含选中的profile
            List<Profile> profiles = ch.getProfiles();
            if (profiles == null || profiles.isEmpty()) {
                // 如果频道没有profiles，跳过该频道
                continue;
            }

            // 检查频道是否包含选中的profile（只匹配enabled == 1的profile）
            boolean hasSelectedProfile = false;
            for (Profile profile : profiles) {
                if (profile == null) {
                    continue;
                }
                // 只匹配 enabled == 1 的 profile
                if (profile.getEnabled() != 1) {
                    continue;
                }
                String profileName = profile.getName();
                if (profileName != null && profileName.equals(selectedProfileName)) {
                    hasSelectedProfile = true;
                    break;
                }
            }
            
            // 只有包含选中profile的频道才显示
            if (hasSelectedProfile) {
                filteredChannels.add(ch);
            }
        }
    }
    
    /**
     * 判断频道是否匹配指定的tab
     * @param ch 频道
     * @param tabIndex tab索引：0=VIP模式, 1=普通模式, 2=免费模式
     * @return 是否匹配
     */
    private boolean matchesTab(@Nullable Channel ch, int tabIndex) {
        // Tab 0 needs vip == 1, and tabs 1 and 2 need vip == 0 and are split by whether the name
        // contains "免费". An index outside 0..2 matches every channel.
        if (ch == null) {
            return false;
        }
        boolean isFree = ch.getName() != null && ch.getName().contains("免费");
        if (tabIndex == 0) {
            // VIP 模式：vip=1 的频道
            return ch.getVip() == 1;
        } else if (tabIndex == 1) {
            // 普通模式：非 VIP 且不含“免费”
            return ch.getVip() == 0 && !isFree;
        } else if (tabIndex == 2) {
            // 免费模式：非 VIP 且名称含“免费”
            return ch.getVip() == 0 && isFree;
        }
        return true;
    }

    /**
     * Called when the special-switch button is clicked.
     */
    public static interface OnSwitchSpecialListener {
        public void onSwitch();
    }

    public static interface OnChannelConnectListener {
        public void onChannelConnect(int channelUid, int profileUid);
    }

    /**
     * Receives a line uid and a 1-based profile id. The reconnect flag is false from Apply and
     * true from the adapter's row and connect clicks.
     */
    public static interface OnSelectedListener {
        public void onSelected(int channelUid, int profileUid, boolean reconnect);
    }

    /**
     * The dialog sets this in onCreate and the adapter fires it after a row tap.
     */
    public static interface OnChannelConfirmListener {
        public void confirmChoose();
    }

    /**
     * A static adapter that keeps its own selected row, connected row, profile index and
     * connection state. Each setter that affects the display rebinds all rows. Views are built and
     * resources read through the static context, and a single Handler drives the connecting timer
     * shown on the connected row.
     */
    public static class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelItemViewHolder> {
        private ArrayList<Channel> channelArrayList;
        private OnSelectedListener onSelectedListener = null;
        /**
         * Matches the dialog's default line uid. A value of 0 or below means no row is selected,
         * which Apply refuses.
         */
        private int selectedUid = 1;
        /**
         * The uid of the row whose connect button was last pressed. -1 means none, and only this
         * row can show the timer, the disconnect style or the delay values.
         */
        private int connectedChannelUid = -1;
        private String delayShow;
        private String lostShow;
        private OnChannelConnectListener onChannelConnectListener;
        private StateBall stateBall;
        /**
         * The no-argument Handler uses the looper of the thread that creates the adapter, which is
         * the thread that constructs the dialog.
         */
        private Handler handler = new Handler();
        private Runnable updateRunnable;
        private int seconds = 0;
        private int selectedProfileIndex = -1; // 当前选中的配置索引（0-based, 仅用于UI）
        /**
         * Replaced by the dialog's updateProfileList with the current tab's list. It is only used
         * to range-check the index when the selected row changes.
         */
        private List<String> tabProfileNames = new ArrayList<>();
        private OnChannelConfirmListener onChannelConfirmListener;

        private StateBall.State connectState = StateBall.State.UNCONNECTED;
        private OnSelectedChangedListener onSelectedChangedListener;

        public StateBall.State getConnectState() {
            return connectState;
        }

        public void setConnectState(StateBall.State connectState) {
            this.connectState = connectState;
            notifyDataSetChanged();
        }

        public void setCurrentSelectedUid() {
            // Moves the highlight back to the connected row when there is one. With -1 nothing
            // changes.
            if (connectedChannelUid != -1) {
                setSelectedUid(connectedChannelUid);
                notifyDataSetChanged();
            }
        }

        public void setDelaySates(String delayShow, String lostShow) {
            this.delayShow = delayShow;
            this.lostShow = lostShow;
            notifyDataSetChanged();
        }

        public void setConnectedChannelUid(int uid) {
            this.connectedChannelUid = uid;
            notifyDataSetChanged();
        }

        public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
            this.onSelectedChangedListener = listener;
        }

        // 清除配置网格中上一次选中的配置
        private void clearPreviousSelection(LinearLayout container) {
            // The grid has four cells per row, so index 5 is row 1, column 1. Only that cell is
            // unselected, and bounds checks skip it if the grid is smaller.
            if (selectedProfileIndex < 0) {
                return;
            }
            int row = selectedProfileIndex / 4;
            int column = selectedProfileIndex % 4;
            if (row < container.getChildCount()) {
                LinearLayout rowLayout = (LinearLayout) container.getChildAt(row);
                if (column < rowLayout.getChildCount()) {
                    View child = rowLayout.getChildAt(column);
                    if (child instanceof TextView) {
                        child.setSelected(false);
                    }
                }
            }
        }

        // 以每行4个的网格显示频道的配置
        private void displayProfiles(ChannelItemViewHolder holder, Channel channel) {
            // Builds ceil(size / 4) rows of four equally weighted cells. For example, 6 profiles
            // give 2 rows, and cells 6 and 7 become invisible placeholders that keep the widths
            // equal.
            holder.profileListContainer.removeAllViews();
            List<Profile> profiles = channel.getProfiles();
            if (profiles == null || profiles.isEmpty()) {
                holder.profileListContainer.setVisibility(View.GONE);
                return;
            }
            holder.profileListContainer.setVisibility(View.VISIBLE);
            int size = profiles.size();
            int rowCount = (int) Math.ceil(size / 4.0);
            for (int row = 0; row < rowCount; row++) {
                LinearLayout rowLayout = new LinearLayout(getAppContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int column = 0; column < 4; column++) {
                    final int index = row * 4 + column;
                    TextView profileView = new TextView(getAppContext());
                    profileView.setTextSize(15f);
                    profileView.setPadding(20, 9, 19, 8);
                    profileView.setGravity(Gravity.CENTER);
                    boolean isFreeChannel = channel.getVip() == 0 && channel.getName().contains("免费");
                    profileView.setBackgroundResource(channel.getVip() == 1 ? R.drawable.profile_vip_item_bg
                            : isFreeChannel ? R.drawable.profile_free_item_bg : R.drawable.profile_normal_item_bg);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    int margin = getAppContext().getResources().getDimensionPixelSize(R.dimen.qb_px_3);
                    params.setMargins(margin, margin, margin, margin);
                    profileView.setLayoutParams(params);
                    if (index < size) {
                        profileView.setText(profiles.get(index).getName());
                        profileView.setVisibility(View.VISIBLE);
                        // A cell starts highlighted only on the selected row, at the adapter's
                        // profile index.
                        if (channel.getUid() == selectedUid && selectedProfileIndex != -1 && index == selectedProfileIndex) {
                            profileView.setSelected(true);
                        }
                        // Tapping a cell changes only the adapter's index and highlight; the
                        // dialog and the listeners are not told.
                        profileView.setOnClickListener(v -> {
                            if (index != selectedProfileIndex) {
                                clearPreviousSelection(holder.profileListContainer);
                                selectedProfileIndex = index;
                                v.setSelected(true);
                            }
                        });
                    } else {
                        profileView.setText("");
                        profileView.setVisibility(View.INVISIBLE);
                    }
                    rowLayout.addView(profileView);
                }
                holder.profileListContainer.addView(rowLayout);
            }
        }

        private void setItemSelected(ChannelItemViewHolder holder, Channel ch){
            // A vip value other than 0 picks the VIP drawables. vip == 0 picks the free_1
            // drawables when the name contains "免费", otherwise the free drawables.
            holder.selectedView.setBackgroundResource(ch.getVip() == 0 ? (ch.getName().contains("免费") ? R.drawable.channel_item_selected_free_1_bg : R.drawable.channel_item_selected_free_bg) : R.drawable.channel_item_selected_bg);
            holder.selectedView.setVisibility(View.VISIBLE);
            holder.selectedIcon.setBackgroundResource(ch.getVip() == 0 ? (ch.getName().contains("免费") ? R.drawable.channel_item_selecter_free_1_bg : R.drawable.channel_item_selecter_free_bg) : R.drawable.channel_item_selecter_bg);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }

        private void setItemNoSelected(ChannelItemViewHolder holder){
            // 隐藏选中效果的view
            holder.selectedView.setVisibility(View.GONE);
            // 隐藏白色对号
            holder.selectedIcon.setVisibility(View.GONE);
        }

        /**
         * Cancels any running timer first so only one runnable is ever scheduled. The first run is
         * posted immediately and then repeats every 1000 ms, adding one to seconds and writing it
         * to this holder's button.
         */
        private void startConnectingCountdown(ChannelItemViewHolder holder) {
            // 如果已经有定时器在运行，先停止它
            if (updateRunnable != null) {
                handler.removeCallbacks(updateRunnable);
            }

            // 创建新的定时任务
            updateRunnable = () -> {
                seconds++;
                holder.connectStatusButton.setText(getAppContext().getString(R.string.home_channel_connecting_seconds, seconds));
                handler.postDelayed(updateRunnable, 1000);
            };

            // 启动定时器
            handler.post(updateRunnable);
        }

        /**
         * seconds is reset only here, and only when a runnable exists. Restarting without a stop
         * continues the count.
         */
        private void stopConnectingCountdown() {
            if (updateRunnable != null) {
                handler.removeCallbacks(updateRunnable);
                seconds = 0;
            }
        }

        private void updateConnectButtonState(ChannelItemViewHolder holder, boolean isCurrentChannel) {
            // The countdown stops whenever the selected row is bound and is not the connected
            // channel counting down in CONNECTING.
            if (!isCurrentChannel || connectState != StateBall.State.CONNECTING) {
                stopConnectingCountdown();
            }
            // Only the current, connected row shows the timer while connecting or the disconnect
            // style once connected. Other rows show "开始加速", and FAILED shows "重新加速" on any
            // selected row.
            switch (connectState) {
                case UNCONNECTED:
                    holder.connectStatusButton.setText("开始加速");
                    holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_connect_bg);
                    holder.connectStatusButton.setTextColor(Color.parseColor("#2186FF"));
                    break;

                case CONNECTING:
                    if (isCurrentChannel) {
                        // 当前选中的通道正在连接，显示秒数
                        holder.connectStatusButton.setText(getAppContext().getString(R.string.home_channel_connecting_seconds, 1));
                        // 清除背景
                        holder.connectStatusButton.setBackground(null);
                        holder.connectStatusButton.setTextColor(Color.parseColor("#2186FF"));
                        startConnectingCountdown(holder);
                    } else {
                        holder.connectStatusButton.setText("开始加速");
                        holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_connect_bg);
                        holder.connectStatusButton.setTextColor(Color.parseColor("#2186FF"));
                    }
                    break;

                case CONNECTED:
                    if (isCurrentChannel) {
                        // 当前选中的通道已连接，显示已连接状态
                        holder.connectStatusButton.setText(R.string.home_disconnect_connection);
                        holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_connected_bg);
                        holder.connectStatusButton.setTextColor(Color.parseColor("#00BB46"));
                    } else {
                        // 非当前通道，显示"开始加速"
                        holder.connectStatusButton.setText("开始加速");
                        holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_connect_bg);
                        holder.connectStatusButton.setTextColor(Color.parseColor("#2186FF"));
                    }
                    break;

                case FAILED:
                    // 连接失败，显示"重新加速"
                    holder.connectStatusButton.setText("重新加速");
                    holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_reconnect_bg);
                    holder.connectStatusButton.setTextColor(Color.parseColor("#FF0000"));
                    break;
            }

            // 特殊情况：如果重试球可见，当前通道显示"重新加速"
            if (isCurrentChannel && stateBall != null && stateBall.getRetryBall().getVisibility() == View.VISIBLE) {
                holder.connectStatusButton.setText("重新加速");
                holder.connectStatusButton.setBackgroundResource(R.drawable.connect_status_btn_reconnect_bg);
                holder.connectStatusButton.setTextColor(Color.parseColor("#FF0000"));
            }
        }

        /**
         * 更新延迟显示的颜色
         * 逻辑：
         * 1. 数字小于90：显示绿色
         * 2. 数字大于等于90小于等于180：显示橙色
         * 3. 数字大于180：显示红色
         * 4. 没有数据或解析失败：显示红色，显示超时
         */
        private void updateDelayColor(ChannelItemViewHolder holder, String delayText) {
            // Strips every non-digit before parsing, so "85ms" gives 85 (first band) and "12.5ms"
            // becomes 125 (second band). Text without digits equal to the default string leaves
            // the view untouched, other text without digits shows the timeout text, and numbers
            // too large for an int fail to parse and also time out.
            try {
                // 检查是否为空或无效值
                if (delayText == null || delayText.isEmpty()) {
                    holder.delayPingText.setText("超时");
                    holder.delayPingText.setTextColor(Color.RED);
                    return;
                }

                // 提取数字部分（支持 "XXXms" 或 "XXX" 格式）
                String numberStr = delayText.replaceAll("[^0-9]", "");
                if (numberStr.isEmpty()) {
                    // 默认值显示，保持原样
                    if (delayText.equals(getAppContext().getString(R.string.delay_show_default))) {
                        return;
                    }
                    holder.delayPingText.setText("超时");
                    holder.delayPingText.setTextColor(Color.RED);
                    return;
                }

                int delayValue = Integer.parseInt(numberStr);

                // 根据数字范围设置颜色
                if (delayValue < 90) {
                    holder.delayPingText.setTextColor(Color.parseColor("#00BB46"));
                } else if (delayValue <= 180) {
                    holder.delayPingText.setTextColor(Color.parseColor("#FF8104"));
                } else {
                    holder.delayPingText.setTextColor(Color.RED);
                }
                holder.delayPingText.setText(delayText);
            } catch (NumberFormatException e) {
                // 解析失败，显示红色和超时
                holder.delayPingText.setText("超时");
                holder.delayPingText.setTextColor(Color.RED);
            }
        }
        @Override
        public void onBindViewHolder(@NonNull ChannelItemViewHolder holder, int position) {
            Channel channel = this.channelArrayList.get(position);
            channel.toString();

            // 判断当前频道是否属于免费类型
            boolean isFreeChannel = channel.getVip() == 0 && channel.getName().contains("免费");

            // 根据频道类型设置图标和背景
            if (channel.getVip() == 0) {
                if (isFreeChannel) {
                    // 普通频道(免费)显示free1图标和背景
                    holder.free1Icon.setVisibility(View.VISIBLE);
                    holder.freeIcon.setVisibility(View.GONE);
                    holder.itemContainer.setBackgroundResource(R.drawable.channel_select_free_selector);
                } else {
                    // 普通频道显示free图标和背景
                    holder.freeIcon.setVisibility(View.VISIBLE);
                    holder.free1Icon.setVisibility(View.GONE);
                    holder.itemContainer.setBackgroundResource(R.drawable.channel_select_free_selector);
                }
                holder.vipIcon.setVisibility(View.GONE);
            } else {
                // VIP频道显示vip图标和背景
                holder.freeIcon.setVisibility(View.GONE);
                holder.free1Icon.setVisibility(View.GONE);
                holder.vipIcon.setVisibility(View.VISIBLE);
                // A VIP row's background comes from ChannelStyleMapper for the channel's style.
                // The unselected branch below replaces it with the unselected background.
                holder.itemContainer.setBackgroundResource(ChannelStyleMapper.toBackgroundRes(channel.getStyle()));
            }

            // 根据频道类型和选中状态设置文字颜色
            holder.nameText.setTextColor(
                    channel.getUid() == selectedUid
                            ? (channel.getVip() == 0
                                ? getAppContext().getResources().getColor(isFreeChannel ? R.color.color_50638C : R.color.color_ff2186ff)
                                : getAppContext().getResources().getColor(R.color.color_ffff850d))
                            : getAppContext().getResources().getColor(R.color.textColorPrimary)
            );
            holder.describeText.setTextColor(
                    channel.getUid() == selectedUid
                            ? (channel.getVip() == 0
                                ? getAppContext().getResources().getColor(isFreeChannel ? R.color.color_50638C : R.color.color_cc2186ff)
                                : getAppContext().getResources().getColor(R.color.color_850d))
                            : getAppContext().getResources().getColor(R.color.color_66_99)
            );
            holder.nameText.setText(channel.getDisplayName());
            holder.describeText.setText(channel.getDescribe());

            // 根据channel name是否包含"游戏"字样来显示或隐藏gameIcon
            if (channel.getName().contains("游戏")) {
                holder.gameIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gameIcon.setVisibility(View.GONE);
            }

            // Selected is the row the user picked, and current is the row that was connected. They
            // can differ, and the delay values need both.
            final boolean isSelected = channel.getUid() == selectedUid;
            final boolean isCurrentChannel = channel.getUid() == connectedChannelUid;
            
            // 优先检查当前选中的线路是哪个
            if (isSelected) {
                // 设置当前选中效果
                setItemSelected(holder, channel);

                // 显示操作按钮
                holder.connectStatusButton.setVisibility(View.VISIBLE);

                // 更新连接按钮状态
                updateConnectButtonState(holder, isCurrentChannel);

                // 如果当前状态是已连接且是当前通道，显示 Ping 和延迟时间
                if (connectState == StateBall.State.CONNECTED && isCurrentChannel) {
                    holder.delayLayout.setVisibility(View.VISIBLE); // Ping 就是 delayLayout
                    // 确保白色对号隐藏（正在运行中）
                    holder.selectedIcon.setVisibility(View.GONE);

                    // 使用格式化方法更新延迟文本，并设置颜色
                    updateDelayColor(holder, delayShow);
                    holder.delayLostText.setText(lostShow); // 延迟时间就是 delayLostText
                } else {
                    // 未连接或非当前通道时，隐藏 Ping 并显示白色对号
                    holder.delayLayout.setVisibility(View.INVISIBLE);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // 其他未选中的线路，使用未选中背景
                holder.itemContainer.setBackgroundResource(R.drawable.channel_item_game_un_select_bg);
                // 隐藏选中效果和白色对号
                setItemNoSelected(holder);
                // 不显示操作按钮
                holder.connectStatusButton.setVisibility(View.GONE);
                holder.delayLayout.setVisibility(View.INVISIBLE);
            }

            // 点击通道条目即选中该通道
            holder.itemContainer.setOnClickListener(v -> {
                if (channel.getUid() != selectedUid) {
                    selectedUid = channel.getUid();

                    setItemSelected(holder, channel);

                    // 先验证当前选中的 profile 是否在新线路中仍然存在
                    validateAndAdjustSelectedProfile(channel);
                    
                    if (onSelectedListener != null) {
                        // 使用验证后的 selectedProfileIndex（序号从1开始）
                        onSelectedListener.onSelected(channel.getUid(), selectedProfileIndex + 1, true);
                    }

                    // 同时触发确认监听，确保底部模式与线路同步
                    if (onChannelConfirmListener != null) {
                        onChannelConfirmListener.confirmChoose();
                    }

                    notifyDataSetChanged();
                }
            });

            // 连接按钮
            holder.connectStatusButton.setOnClickListener(v -> {
                int profileIndex = selectedProfileIndex;
                // 确保必须先选中配置后才能连接
                if (profileIndex < 0) {
                    Toast.makeText(getAppContext(), R.string.home_choose_profile_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (onChannelConnectListener != null) {
                    channel.getProfiles();
                    
                    selectedUid = channel.getUid();
                    
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(channel.getUid(), profileIndex + 1, true);
                    }
                    
                    // 通知监听器选中的线路已变化
                    if (onSelectedChangedListener != null) {
                        onSelectedChangedListener.onSelectedChanged(selectedUid);
                    }

                    connectedChannelUid = selectedUid;
                    onChannelConnectListener.onChannelConnect(channel.getUid(), profileIndex + 1);
                    notifyDataSetChanged();
                }
            });

        }



        @NonNull
        @Override
        public ChannelItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent but without attaching, as RecyclerView requires.
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.layout_channel_item, parent, false);
            return new ChannelItemViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the dialog first hands over a list.
            if (null == this.channelArrayList) {
                return 0;
            } else {
                return this.channelArrayList.size();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getSelectedUid() {
            return selectedUid;
        }

        public int getSelectedProfileIndex() {
            return selectedProfileIndex;
        }

        
        /**
         * 验证当前选中的 profile 索引在新线路中是否仍然有效
         * 用于线路切换时调用
         * 如果新线路没有 profile 或索引超出范围，则重置为未选中状态（-1）
         * 
         * @param channel 要验证的频道（新线路）
         */
        private void validateAndAdjustSelectedProfile(Channel channel) {
            // 如果还没有选中任何 profile，直接返回
            if (selectedProfileIndex < 0) {
                return;
            }
            
            // Resets the index to -1 when the new row has no profiles or the index lies beyond the
            // current tab's names. For example, 2 names and index 3 give -1. Other indices are
            // kept because the filtered rows already contain the profile with that name.
            List<Profile> profiles = channel.getProfiles();
            if (profiles == null || profiles.isEmpty()) {
                // 新线路没有 profiles，重置索引
                selectedProfileIndex = -1;
                return;
            }
            
            int oldIndex = selectedProfileIndex;
            // The index points into the current tab's name list, and the rows shown already carry
            // the profile with that name.
            if (oldIndex >= tabProfileNames.size()) {
                // 索引超出范围，重置索引
                selectedProfileIndex = -1;
                return;
            }
        }


        /**
         * Stores the reference without notifying; the dialog's refresh paths call
         * notifyDataSetChanged after this.
         */
        public void setChannelArrayList(ArrayList<Channel> value) {
            this.channelArrayList = value;
        }

        public void setOnChannelConnectListener(OnChannelConnectListener onChannelConnectListener) {
            this.onChannelConnectListener = onChannelConnectListener;
        }



        public void setOnSelectedListener(OnSelectedListener listener) {
            this.onSelectedListener = listener;
        }

        /**
         * Plain setter with no notify, so the highlight changes only on the next rebind.
         */
        public void setSelectedUid(int uid) {
            this.selectedUid = uid;
        }

        public void setSelectedProfileIndex(int index) {
            this.selectedProfileIndex = index;
        }


        public StateBall getStateBall() {
            return stateBall;
        }

        public void setStateBall(StateBall stateBall) {
            this.stateBall = stateBall;
        }

        public void setDelayShow(String delayShow) {
            this.delayShow = delayShow;
        }

        public void setLostShow(String lostShow) {
            this.lostShow = lostShow;
        }

        /**
         * 设置线路确认监听器，选中线路时触发
         */
        public void setOnChannelConfirmListener(OnChannelConfirmListener listener) {
            this.onChannelConfirmListener = listener;
        }


        public static interface OnChannelConnectListener {
            public void onChannelConnect(int channelUid, int profileUid);
        }
        
        public static interface OnSelectedChangedListener {
            public void onSelectedChanged(int channelUid);
        }

        /**
         * Looks up every view once per inflated item so that binding does no further view
         * searches.
         */
        public static class ChannelItemViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ImageView vipIcon;
            public ImageView freeIcon;
            public ImageView normalIcon;
            public ImageView free1Icon;
            public TextView describeText;
            public View selectedView;
            public RelativeLayout selectedIcon;
            public RelativeLayout itemContainer;
            public TextView connectStatusButton;
            public LinearLayout delayLayout;
            public TextView delayPingText;
            public TextView delayLostText;
            public LinearLayout profileListContainer;
            public ImageView gameIcon;

            public ChannelItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemContainer = itemView.findViewById(R.id.channel_item);
                this.nameText = itemView.findViewById(R.id.channel_name);
                this.describeText = itemView.findViewById(R.id.channel_describe);
                this.selectedView = itemView.findViewById(R.id.channel_selected);
                this.vipIcon = itemView.findViewById(R.id.channel_user_vip);
                this.normalIcon = itemView.findViewById(R.id.channel_user_normal);
                this.selectedIcon = itemView.findViewById(R.id.selected_icon);
                this.freeIcon = itemView.findViewById(R.id.channel_user_free);
                this.free1Icon = itemView.findViewById(R.id.channel_user_free_1);
                this.profileListContainer = itemView.findViewById(R.id.profile_list_container);
                this.connectStatusButton = itemView.findViewById(R.id.connect_status_btn);
                this.delayLayout = itemView.findViewById(R.id.channel_item_delay_ll);
                this.delayPingText = itemView.findViewById(R.id.channel_item_delay_ping);
                this.delayLostText = itemView.findViewById(R.id.channel_item_delay_lost_percent);
                this.gameIcon = itemView.findViewById(R.id.channel_game_icon);
            }
        }

    }
}
