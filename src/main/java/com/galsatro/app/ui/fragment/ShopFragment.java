/*
 * Runs the shop screen: it loads the signed-in user, the goods list and the order list, splits
 * goods into a VIP tab and a normal tab, and turns the user's state and the chosen good into a
 * purchase flow. Each of the three network loads takes a fresh request id from its own counter,
 * and a callback acts only if its id is still current, so stale or post-teardown responses are
 * dropped. The busy flags for the three loads are shared, and the pull-to-refresh spinner stops
 * only when all three are clear. Selections are kept by good id rather than by position, so they
 * survive reloads and state restore. The inner adapter reports clicks back to the fragment, which
 * updates the pay button.
 */
package com.galsatro.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.api.GoodApi;
import com.galsatro.app.api.OrderApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.Good;
import com.galsatro.app.data.GoodList;
import com.galsatro.app.data.OrderItem;
import com.galsatro.app.data.OrderListData;
import com.galsatro.app.data.UserData;
import com.galsatro.app.ui.OrderConfirmActivity;
import com.galsatro.app.ui.OrderListActivity;
import com.galsatro.app.ui.WebActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.ExpireUtils;
import unnamed.PrefsUtils;
import unnamed.ScrollPositionKeeper;
import unnamed.SelectionHolder;
import unnamed.SessionPrefs;

public class ShopFragment extends BaseFragment {
    public View vipActiveIndicator;
    public TextView vipTabText;
    public View freeTabIndicator;
    public TextView freeTabText;
    public ConstraintLayout tabLayout;
    /**
     * Which tab is shown: false is the VIP tab, true the normal tab. It starts as false, so
     * getValue() is never null when it is unboxed in getSelectedGood and updatePayButton.
     */
    public MutableLiveData<Boolean> isNormalTab = new MutableLiveData<>(false);
    public GoodAdapter vipGoodAdapter;
    public GoodAdapter normalGoodAdapter;
    public ArrayList<GoodItem> vipGoodList;
    public ArrayList<GoodItem> normalGoodList;
    /**
     * These remember the chosen good by id, one per tab, so a reload can find the same good again
     * even if its position changed; -1 means no choice.
     */
    public final SelectionHolder vipSelection = new SelectionHolder();
    public final SelectionHolder normalSelection = new SelectionHolder();
    /**
     * One keeper tracks the whole page's scroll and the other the goods area, so both offsets can
     * be saved before a list rebuild or tab switch and put back after.
     */
    public final ScrollPositionKeeper pageScroll = new ScrollPositionKeeper();
    public final ScrollPositionKeeper goodsScroll = new ScrollPositionKeeper();
    public UserData user;
    public TextView usernameText;
    public TextView expireTimeText;
    public ImageView userVipIcon;
    public TextView vipDescText;
    public Button payButton;
    public LinearLayout agreementLayout;
    public TextView agreementText;
    public RefreshableView refreshView;
    public StatePage statePage;
    public FrameLayout vipRowLayout, freeRowLayout;
    public LinearLayout planDetailLayout, landVipDetailLayout, landFreeDetailLayout, portVipDetailLayout, portFreeDetailLayout;
    public ImageView freeIconEndTop;
    public ActivityResultLauncher<Intent> orderLauncher;
    public View goodsScrollView;
    /**
     * True only between renderGoods and the next fetchGoods or view teardown; while false, clicks
     * on goods are ignored and the pay button stays disabled.
     */
    public boolean goodsLoaded;
    /**
     * Each counter is bumped by its fetch and by onDestroyView; callbacks compare their captured
     * id against it so only the newest request may touch the UI.
     */
    public int goodsRequestSeq;
    public int userRequestSeq;
    public int orderRequestSeq;
    public boolean userRefreshing;
    public boolean goodsLoading;
    public boolean orderLoading;
    /**
     * Three states: null when the order list has not loaded or failed, otherwise whether a
     * counting order exists. Only FALSE selects the "expired without order" text.
     */
    public Boolean hasOrders;

    /**
     * Called from each fetch's onFinish; the spinner stops after the last of the user, goods and
     * order loads ends, whichever finishes last.
     */
    private void finishRefreshIfIdle() {
        if (!userRefreshing && !goodsLoading && !orderLoading && refreshView != null) {
            refreshView.setRefreshing(false);
        }
    }

    /**
     * 判断订单列表中是否存在需计入的订单：
     * - 已支付、退款中、已退款的订单计入
     * - 其他订单仅在状态非空且不为 CREATED / CLOSED 时计入
     */
    private boolean hasActiveOrder(OrderListData data) {
        // A null holder, null list or empty list all count as no orders.
        if (data == null || data.getList() == null || data.getList().isEmpty()) {
            return false;
        }
        // Returns on the first item that counts. For example [unpaid CREATED, PAID] skips the
        // first and returns true at the second, and [unpaid CLOSED, unpaid ""] returns false.
        for (OrderItem item : data.getList()) {
            if (item == null) {
                continue;
            }
            if (!item.isPaid() && !item.isRefunding() && !item.isRefunded()) {
                String state = item.getState();
                // 无状态、已创建或已关闭的未支付订单不计入
                if (state == null || state.isEmpty() || "CREATED".equalsIgnoreCase(state)
                        || "CLOSED".equalsIgnoreCase(state)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 重绘商品列表及页面状态
     */
    public final void renderGoods(List<Good> goods) {
        // Offsets are saved before the lists are cleared, because clearing and notifying can reset
        // the scroll, and they are restored at the end.
        pageScroll.saveScrollPosition();
        goodsScroll.saveScrollPosition();
        updateExpireInfo();

        // 将 Good 转换为 GoodItem
        vipGoodList.clear();
        normalGoodList.clear();
        // Expects a non-null list; fetchGoods only calls this after checking getList() when
        // disabledShow is off.
        for (Good good : goods) {
            // Goods with no id, or a non-positive one, are dropped, so every GoodItem has a usable
            // id for selection matching.
            if (good == null || good.getId() <= 0) continue;

            GoodItem item = new GoodItem();
            item.goodId = good.getId();
            item.goodName = good.getName();
            item.goodPrice = good.getPrice();
            item.isVip = good.getVip() == 1;

            // Only vip values 1 and 0 are placed; a good with any other value lands in neither
            // list.
            if (good.getVip() == 1) {
                vipGoodList.add(item);
            }
            if (good.getVip() == 0) {
                normalGoodList.add(item);
            }
        }

        // The remembered id per tab is matched against the new id order, and the index found
        // becomes the highlighted position. For example, a remembered id 7 in a new order [3, 7]
        // gives index 1.
        vipGoodAdapter.setSelectedPosition(vipSelection.findIndex(getGoodIds(vipGoodList), false));
        normalGoodAdapter.setSelectedPosition(normalSelection.findIndex(getGoodIds(normalGoodList), false));

        // Set before updatePayButton so the button can move past the "choose package" state.
        goodsLoaded = true;
        vipGoodAdapter.notifyDataSetChanged();
        normalGoodAdapter.notifyDataSetChanged();
        updatePayButton();
        // The goods area starts INVISIBLE in onCreateView and is shown only once a list has been
        // rendered.
        goodsScrollView.setVisibility(View.VISIBLE);
        statePage.setPageState(StatePage.PageState.NORMAL);
        pageScroll.restoreScroll();
        goodsScroll.restoreScroll();
    }

    /**
     * When no user is loaded, this refreshes the placeholders and shows a toast, so callers can
     * just return on false.
     */
    public final boolean checkUserAvailable() {
        if (user != null) {
            return true;
        }
        bindUserInfo();
        Toast.makeText(requireContext(), R.string.shop_account_unavailable, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Shared by both tabs; isNormalStyle picks the normal-tab drawables, colors and head layout.
     * selectedPosition is an index into goods, with -1 for none.
     */
    public class GoodAdapter extends RecyclerView.Adapter<GoodViewHolder> {
        public final ArrayList<GoodItem> goods;
        public int selectedPosition = -1;
        public final Boolean isNormalStyle;
        public OnItemSelectedListener onItemSelectedListener;

        public GoodAdapter(ArrayList<GoodItem> goods, Boolean isNormalStyle) {
            this.goods = goods;
            this.isNormalStyle = isNormalStyle;
        }

        public final int getSelectedBgRes() {
            return isNormalStyle ? R.drawable.good_item_selected_bg_free : R.drawable.good_item_selected_bg;
        }

        public final int getHeadLayoutRes() {
            return isNormalStyle ? R.layout.layout_shop_head_free : R.layout.layout_shop_head;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public final int getSelectedTextColorRes() {
            return isNormalStyle ? R.color.goodTextColor_selected_free : R.color.goodTextColor_selected;
        }

        @NonNull
        @Override
        public GoodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every position reports type 60 from getItemViewType, so good rows are built from
            // layout_good_item.
            if (viewType == 59) {
                View headView = LayoutInflater.from(parent.getContext()).inflate(getHeadLayoutRes(), parent, false);
                GoodViewHolder holder = new GoodViewHolder(headView, 59);
                return holder;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_good_item, parent, false);
            return new GoodViewHolder(view, 60);
        }

        @Override
        public int getItemViewType(int position) {
            return 60;
        }

        @Override
        public void onBindViewHolder(@NonNull GoodViewHolder holder, int position) {
            bindGood(holder, position);
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public void bindGood(GoodViewHolder holder, int position) {
            if (getItemViewType(position) == 59) {
                return;
            }
            GoodItem item = goods.get(position);
            holder.nameText.setText(item.goodName);
            // Shows the price with two decimals, for example 12.5 becomes "12.50"; the CHINA
            // locale fixes the decimal separator as a dot.
            holder.priceText.setText(String.format(Locale.CHINA, "%.2f", item.goodPrice));

            // 设置选中状态UI
            if (holder.getAdapterPosition() == selectedPosition) {
                holder.itemLayout.setBackgroundResource(getSelectedBgRes());
                holder.nameText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
                holder.priceText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
                holder.priceUnitText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.good_item_normal_bg);
                holder.nameText.setTextColor(getResources().getColor(R.color.color_33_ff));
                holder.priceText.setTextColor(getResources().getColor(R.color.color_33_ff));
                holder.priceUnitText.setTextColor(getResources().getColor(R.color.color_33_ff));
            }

            // Clicks read the holder's live position because the bound position may be stale;
            // clicks are ignored until goods are loaded or when the row is gone.
            holder.itemLayout.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (!goodsLoaded || pos == RecyclerView.NO_POSITION || pos >= goods.size()) return;

                // Tapping the already selected row clears the choice and repaints this row
                // directly, then reports (false, -1).
                if (pos == selectedPosition) {
                    selectedPosition = -1;
                    holder.itemLayout.setBackgroundResource(R.drawable.good_item_normal_bg);
                    holder.nameText.setTextColor(getResources().getColor(R.color.color_33_ff));
                    holder.priceText.setTextColor(getResources().getColor(R.color.color_33_ff));
                    holder.priceUnitText.setTextColor(getResources().getColor(R.color.color_33_ff));

                    // 通过监听器通知主界面
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(false, -1);
                    }
                    return;
                }

                // The old row is repainted through notifyItemChanged, which rebinds it with normal
                // colors, while the new row is painted here at once. For example, going from 0 to
                // 2 rebinds row 0 and highlights row 2.
                int lastPosition = selectedPosition;
                selectedPosition = pos;
                if (lastPosition != -1) notifyItemChanged(lastPosition);

                holder.itemLayout.setBackgroundResource(getSelectedBgRes());
                holder.nameText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
                holder.priceText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
                holder.priceUnitText.setTextColor(getResources().getColor(getSelectedTextColorRes()));
                // 通过监听器通知主界面
                if (onItemSelectedListener != null) {
                    // The fragment's listener turns this position into a good id for the tab's
                    // SelectionHolder and refreshes the pay button.
                    onItemSelectedListener.onItemSelected(true, selectedPosition);
                }
            });
        }

        public void setOnItemSelected(OnItemSelectedListener listener) {
            this.onItemSelectedListener = listener;
        }
    }

    // 商品选中状态回调
    public interface OnItemSelectedListener {
        void onItemSelected(boolean selected, int position);
    }

    /**
     * Builds the ids in list order, so index i of the result matches position i of the adapter's
     * list.
     */
    public final int[] getGoodIds(List<GoodItem> goods) {
        int[] ids = new int[goods.size()];
        for (int index = 0; index < goods.size(); index++) {
            ids[index] = goods.get(index).goodId;
        }
        return ids;
    }

    /**
     * Looks up the same views whatever viewType is passed; the argument is not used.
     */
    public static class GoodViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout itemLayout;
        public TextView nameText;
        public TextView priceText;
        public TextView priceUnitText;
        public ImageView vipIcon;
        public ImageView normalIcon;

        public GoodViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.package_item);
            nameText = itemView.findViewById(R.id.package_name);
            priceText = itemView.findViewById(R.id.package_price);
            priceUnitText = itemView.findViewById(R.id.package_price_unit);
            vipIcon = itemView.findViewById(R.id.package_vip_icon);
            normalIcon = itemView.findViewById(R.id.package_normal_icon);
        }
    }

    public static class GoodItem {
        public int goodId;
        public String goodName;
        public float goodPrice;
        public boolean isVip;
    }

    /**
     * Picks the list for the current tab and bounds-checks the adapter position, so a position
     * left over from a longer list gives null instead of an exception.
     */
    public final GoodItem getSelectedGood() {
        if (!goodsLoaded) return null;
        if (isNormalTab.getValue()) {
            int pos = normalGoodAdapter.getSelectedPosition();
            if (pos >= 0 && pos < normalGoodList.size()) {
                return normalGoodList.get(pos);
            }
        } else {
            int pos = vipGoodAdapter.getSelectedPosition();
            if (pos >= 0 && pos < vipGoodList.size()) {
                return vipGoodList.get(pos);
            }
        }
        return null;
    }

    /**
     * The good's id, name, price and VIP flag go out as extras; the result comes back to
     * orderLauncher, which refetches the user on RESULT_OK.
     */
    public final void openOrderConfirm(GoodItem selectedGood) {
        if (!checkUserAvailable()) {
            return;
        }
        Intent intent = new Intent(requireActivity(), OrderConfirmActivity.class);
        intent.putExtra("goodId", selectedGood.goodId);
        intent.putExtra("goodName", selectedGood.goodName);
        intent.putExtra("goodPrice", selectedGood.goodPrice);
        intent.putExtra("goodVip", selectedGood.isVip);
        orderLauncher.launch(intent);
    }

    /**
     * Pull-to-refresh entry; passing false means a refresh already in progress is not restarted.
     */
    public final void reloadUser() {
        fetchUser(false);
    }

    /**
     * A forced call (true, from a successful order) starts over even while a refresh is running,
     * and the bumped id silences the older callbacks. Goods and orders are refetched at the same
     * time, so the spinner waits for all three.
     */
    public final void fetchUser(boolean refreshChannelAfterSuccess) {
        if (userRefreshing && !refreshChannelAfterSuccess) {
            return;
        }
        final int requestId = ++userRequestSeq;
        userRefreshing = true;
        UserApi.requireLoginFragment(this, new ApiCallback<UserData>() {
            @Override
            public void onError(@Nullable Exception e) {
                if (requestId != userRequestSeq) {
                    return;
                }
                Toast.makeText(requireContext(), R.string.shop_account_refresh_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(UserData loadedUser) {
                if (requestId != userRequestSeq) {
                    return;
                }
                // Only after an order does success lead further: unless the stored channel id is
                // 3, it posts a channel-change event carrying whether the loaded user is VIP. The
                // stored channel defaults to 1 when none is saved.
                if (!refreshChannelAfterSuccess) {
                    return;
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                int selectChannelId = sharedPreferences.getInt("selected_channel_uid", 1);
                if (selectChannelId == 3) {
                    return;
                }
                EventBus.postNow("EVENT_CHANGE_CHANNEL", loadedUser.getVip() == 1);
            }

            @Override
            public void onFinish() {
                // Stale finishes return before clearing the flag, because the newer request still
                // owns userRefreshing.
                if (requestId != userRequestSeq) {
                    return;
                }
                userRefreshing = false;
                finishRefreshIfIdle();
            }
        });
        fetchGoods();
        fetchOrders();
    }

    /**
     * With no user, this shows placeholders and hides the VIP badge; otherwise it fills the name
     * (placeholder when empty), badge, expiry text and pay button from the same user object.
     */
    public final void bindUserInfo() {
        if (user == null) {
            usernameText.setText(R.string.shop_account_placeholder);
            expireTimeText.setText(R.string.shop_expire_placeholder);
            userVipIcon.setVisibility(View.GONE);
            vipDescText.setText("");
            vipDescText.setVisibility(View.GONE);
            updatePayButton();
            return;
        }
        String username = user.getUsername();
        usernameText.setText(username == null || username.isEmpty() ? getString(R.string.shop_account_placeholder) : username);
        updateVipBadge();
        updateExpireInfo();
        updatePayButton();
    }

    /**
     * Only vip values 1 and 0 change the icon and label; any other value leaves the previous ones
     * in place.
     */
    private void updateVipBadge() {
        if (user != null) {
            if (user.getVip() == 1) {
                userVipIcon.setImageResource(R.mipmap.vip);
                vipDescText.setText("VIP");
            } else if (user.getVip() == 0) {
                userVipIcon.setImageResource(R.mipmap.icon_free_user);
                vipDescText.setText("普通");
            }
        }
    }

    private void updateExpireInfo() {
        if (user == null) {
            return;
        }
        // The badge shows only while the membership has not expired; its icon and label come from
        // updateVipBadge.
        boolean expired = ExpireUtils.isExpired(user.getExpireTime());
        if (!expired) {
            userVipIcon.setVisibility(View.VISIBLE);
            vipDescText.setVisibility(View.VISIBLE);
        } else {
            userVipIcon.setVisibility(View.GONE);
            vipDescText.setVisibility(View.GONE);
        }
        // A deleted account shows its plain expiry date and a locked one shows the lock text; both
        // take precedence over the normal expiry wording.
        if (user.getIsDelete() == 1) {
            expireTimeText.setText(getString(R.string.expired_time, ExpireUtils.format(user.getExpireTime())));
        } else if (user.getLockTime() > 0) {
            expireTimeText.setText(R.string.shop_locked_time);
        } else {
            updateExpireText();
        }
    }

    /**
     * An expired user sees one of two texts depending on hasOrders; a live user sees the formatted
     * expiry date.
     */
    public final void updateExpireText() {
        if (user == null || expireTimeText == null) {
            return;
        }
        boolean expired = ExpireUtils.isExpired(user.getExpireTime());
        if (expired) {
            // hasOrders null counts as "with order", so the wording changes only after the order
            // list has loaded and found nothing that counts.
            expireTimeText.setText(Boolean.FALSE.equals(hasOrders) ? R.string.shop_expired_without_order : R.string.shop_expired_with_order);
        } else {
            expireTimeText.setText(getString(R.string.expired_time, ExpireUtils.format(user.getExpireTime())));
        }
    }

    /**
     * The goods are marked not loaded and the pay button refreshed before the request, so no
     * purchase can use a list that is being replaced.
     */
    public final void fetchGoods() {
        final int requestId = ++goodsRequestSeq;
        goodsLoading = true;
        goodsLoaded = false;
        updatePayButton();
        new GoodApi().getGoodList().bindTo(this).enqueue(new ApiCallback<GoodList>() {
            @Override
            public void onError(@Nullable Exception e) {
                super.onError(e);
                if (requestId != goodsRequestSeq) {
                    return;
                }
                statePage.setPageState(StatePage.PageState.ERROR);
                // A timeout gets its own message; every other failure shares the generic network
                // text.
                if (e instanceof SocketTimeoutException) {
                    statePage.setErrorTips(getString(R.string.shop_goods_load_failed),
                            getString(R.string.shop_goods_load_timeout), R.drawable.no_network);
                } else {
                    statePage.setErrorTips(getString(R.string.shop_goods_load_failed),
                            getString(R.string.shop_network_error), R.drawable.no_network);
                }
            }

            @Override
            public void onCodeError(int code, String message) {
                super.onCodeError(code, message);
                if (requestId != goodsRequestSeq) {
                    return;
                }
                statePage.setPageState(StatePage.PageState.ERROR);
                statePage.setErrorTips(getString(R.string.shop_goods_load_failed),
                        getString(R.string.shop_network_error), R.drawable.no_network);
            }

            @Override
            public void onSuccess(GoodList data) {
                super.onSuccess(data);
                if (requestId != goodsRequestSeq) {
                    return;
                }
                // 如果数据为空或列表为空，显示错误状态
                if (data == null || (!data.isDisabledShow() && data.getList() == null)) {
                    onError(new IllegalStateException("套餐列表为空"));
                    return;
                }
                // 先处理 disabledShow 状态
                if (data.isDisabledShow()) {
                    vipGoodList.clear();
                    normalGoodList.clear();
                    vipSelection.setSelectedId(-1);
                    normalSelection.setSelectedId(-1);
                    vipGoodAdapter.setSelectedPosition(-1);
                    normalGoodAdapter.setSelectedPosition(-1);
                    vipGoodAdapter.notifyDataSetChanged();
                    normalGoodAdapter.notifyDataSetChanged();
                    updatePayButton();
                    statePage.setErrorTips(data.getTitle(), data.getTips(), R.drawable.noting);
                    statePage.setPageState(StatePage.PageState.ERROR);

                } else {
                    // 正常显示商品列表
                    renderGoods(data.getList());
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (requestId != goodsRequestSeq) {
                    return;
                }
                goodsLoading = false;
                finishRefreshIfIdle();
            }
        });
    }

    /**
     * The result only feeds hasOrders and the expiry text; a failure resets hasOrders to null
     * rather than false.
     */
    public final void fetchOrders() {
        final int requestId = ++orderRequestSeq;
        orderLoading = true;
        new OrderApi().listOrders().bindTo(this).enqueue(new ApiCallback<OrderListData>() {
            @Override
            public void onError(@Nullable Exception e) {
                super.onError(e);
                if (requestId != orderRequestSeq) {
                    return;
                }
                hasOrders = null;
            }

            @Override
            public void onCodeError(int code, String message) {
                super.onCodeError(code, message);
                if (requestId != orderRequestSeq) {
                    return;
                }
                hasOrders = null;
            }

            @Override
            public void onSuccess(OrderListData data) {
                super.onSuccess(data);
                if (requestId != orderRequestSeq) {
                    return;
                }
                // bindUserInfo is rerun so the expiry wording picks up the new hasOrders value.
                hasOrders = hasActiveOrder(data);
                bindUserInfo();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (requestId != orderRequestSeq) {
                    return;
                }
                orderLoading = false;
                finishRefreshIfIdle();
            }

        });
    }

    /**
     * Checks run in order: user present, good chosen, then the user's expiry and tier against the
     * good's tier. For an expired user the order goes straight to confirmation.
     */
    public final void onPurchaseClicked() {
        if (!checkUserAvailable()) {
            return;
        }
        GoodItem selectedGood = getSelectedGood();
        if (selectedGood == null) {
            Toast.makeText(getContext(), R.string.shop_select_good, Toast.LENGTH_SHORT).show();
            return;
        }
        if (user != null && ExpireUtils.isExpired(user.getExpireTime())) {
            openOrderConfirm(selectedGood);
            return;
        }
        // For a live membership, a VIP user picking a normal good is stopped with a notice, and a
        // normal user picking a VIP good outside the renew window is stopped with an option to
        // view orders.
        if (!ExpireUtils.isExpired(user.getExpireTime())) {
            if (user.getVip() == 1 && !selectedGood.isVip) {
                new CustomDialog.Builder(requireActivity())
                        .setTitle(R.string.shop_vip_not_expired_title)
                        .setMessage(R.string.shop_vip_not_expired_message)
                        .setPositiveButton(R.string.shop_acknowledge, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
                return;
            }
            if (user.getVip() == 0 && selectedGood.isVip && !ExpireUtils.isWithinRenewWindow(user.getExpireTime())) {
                new CustomDialog.Builder(requireActivity())
                        .setTitle(R.string.shop_normal_not_expired_title)
                        .setMessage(R.string.shop_normal_not_expired_message)
                        .setPositiveButton(R.string.shop_acknowledge, (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("查看订单", (dialog, which) -> {
                            dialog.dismiss();
                            startActivity(new Intent(getContext(), OrderListActivity.class));
                        })
                        .create()
                        .show();
                return;
            }
        }
        // Reads as (vip == 1) == !isVip, true when the user's tier and the good's tier differ. For
        // example, a VIP user picking a normal good inside the renew window gets a confirm dialog
        // whose continue button goes on to confirmation.
        if (user.getVip() == 1 == !selectedGood.isVip
                && ExpireUtils.isWithinRenewWindow(user.getExpireTime())) {
            new CustomDialog.Builder(requireActivity())
                    .setTitle(R.string.shop_change_package_title)
                    .setMessage(R.string.shop_change_package_message)
                    .setPositiveButton(R.string.cancel_buy, (dialog, which) -> dialog.dismiss())
                    .setNegativeButton(R.string.continue_buy, (dialog, which) -> {
                        dialog.dismiss();
                        openOrderConfirm(selectedGood);
                    })
                    .create()
                    .show();
            return;
        }
        openOrderConfirm(selectedGood);
    }

    /**
     * States are checked in priority order: no user, goods not loaded, deleted account, locked
     * account, then the current tab's selection. The first match sets the button and returns.
     */
    public final void updatePayButton() {
        if (user == null) {
            payButton.setEnabled(false);
            payButton.setText(R.string.shop_account_unavailable);
            agreementLayout.setVisibility(View.GONE);
            return;
        }
        if (!goodsLoaded) {
            payButton.setEnabled(false);
            payButton.setText(R.string.shop_choose_package);
            agreementLayout.setVisibility(View.GONE);
            return;
        }
        // The deleted and locked branches also overwrite the expiry text, since updateExpireText
        // is not reached for them.
        if (user.getIsDelete() == 1) {
            payButton.setEnabled(false);
            agreementLayout.setVisibility(View.GONE);
            payButton.setText(R.string.shop_delete_pending);
            expireTimeText.setText(getString(R.string.expired_time, ExpireUtils.format(user.getExpireTime())));
            return;
        }
        if (user.getLockTime() > 0) {
            payButton.setEnabled(false);
            agreementLayout.setVisibility(View.GONE);
            payButton.setText(R.string.shop_locked_pay);
            expireTimeText.setText(R.string.shop_locked_time);
            return;
        }
        // Before the tab checks, the expiry text is refreshed, so an unlocked, undeleted user
        // always gets the up-to-date wording.
        updateExpireText();
        if (!isNormalTab.getValue()) {
            // VIP
            if (vipGoodAdapter.getSelectedPosition() >= 0 && vipGoodAdapter.getSelectedPosition() < vipGoodList.size()) {
                GoodItem selected = vipGoodList.get(vipGoodAdapter.getSelectedPosition());
                // The button shows the chosen good's price through the shop_selected_good format,
                // and the agreement row appears only when a valid good is chosen.
                payButton.setText(getString(R.string.shop_selected_good, selected.goodPrice));
                payButton.setEnabled(true);
                agreementLayout.setVisibility(View.VISIBLE);

            } else {
                payButton.setText(getString(R.string.shop_choose_package));
                payButton.setEnabled(false);
                agreementLayout.setVisibility(View.GONE);

            }
        } else {
            // Normal
            if (normalGoodAdapter.getSelectedPosition() >= 0 && normalGoodAdapter.getSelectedPosition() < normalGoodList.size()) {
                GoodItem selected = normalGoodList.get(normalGoodAdapter.getSelectedPosition());
                payButton.setText(getString(R.string.shop_selected_good, selected.goodPrice));
                payButton.setEnabled(true);
                agreementLayout.setVisibility(View.VISIBLE);

            } else {
                payButton.setText(getString(R.string.shop_choose_package));
                payButton.setEnabled(false);
                agreementLayout.setVisibility(View.GONE);

            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tab, the selected id per tab and both scroll offsets under the same keys
        // that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            isNormalTab.setValue(savedInstanceState.getBoolean("shop_normal_tab", false));
            vipSelection.setSelectedId(savedInstanceState.getInt("shop_vip_good_id", -1));
            normalSelection.setSelectedId(savedInstanceState.getInt("shop_normal_good_id", -1));
            pageScroll.setScrollPosition(savedInstanceState.getInt("shop_page_scroll_y", 0));
            goodsScroll.setScrollPosition(savedInstanceState.getInt("shop_goods_scroll_y", 0));
        }
        // Registered in onCreate, because activity-result launchers must be registered before the
        // fragment starts. A successful order forces a user refetch, but only while a view exists.
        orderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && getView() != null) {
                fetchUser(true);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_shop, container, false);
        RecyclerView goodList = root.findViewById(R.id.goodList);
        goodsScrollView = root.findViewById(R.id.shop_goods_scroll);
        // Kept invisible until renderGoods shows it, so an empty grid is not shown while loading.
        goodsScrollView.setVisibility(View.INVISIBLE);
        pageScroll.attach(root.findViewById(R.id.shop_page_scroll));
        goodsScroll.attach(root.findViewById(R.id.shop_goods_scroll));
        goodsLoaded = false;
        landVipDetailLayout = root.findViewById(R.id.ll_plan_detail_land_vip);
        landFreeDetailLayout = root.findViewById(R.id.ll_plan_detail_land_free);
        portVipDetailLayout = root.findViewById(R.id.ll_plan_detail_port_vip);
        portFreeDetailLayout = root.findViewById(R.id.ll_plan_detail_port_free);
        vipRowLayout = root.findViewById(R.id.vipRlyt);
        freeRowLayout = root.findViewById(R.id.freeRlyt);
        payButton = root.findViewById(R.id.btnShopPay);
        agreementLayout = root.findViewById(R.id.protocalLlyt);
        refreshView = root.findViewById(R.id.nsRefresh);
        refreshView.setRefreshHeaderStyle(R.mipmap.charge_top_bg, ContextCompat.getColor(requireContext(), R.color.color_fff));
        refreshView.setReleaseToRefreshText(R.string.shop_release_to_refresh);
        View llQuestion = root.findViewById(R.id.llQuestion);
        statePage = root.findViewById(R.id.stateContainer);
        statePage.setRetryButtonText(getString(R.string.selected_copy_reload));
        vipActiveIndicator = root.findViewById(R.id.vip_active);
        vipTabText = root.findViewById(R.id.vipTv);
        freeTabIndicator = root.findViewById(R.id.free_active);
        freeTabText = root.findViewById(R.id.freeTv);
        tabLayout = root.findViewById(R.id.cl_tab);
        usernameText = root.findViewById(R.id.tvShopUsername);
        agreementText = root.findViewById(R.id.hy_xieyi);
        agreementText.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/vip"));
            startActivity(intent);
        });
        planDetailLayout = root.findViewById(R.id.ll_plan_detail);
        if (planDetailLayout != null) {
            planDetailLayout.setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), WebActivity.class);
                intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
                startActivity(intent);
            });
        }
        freeIconEndTop = root.findViewById(R.id.free_icon_endtop);
        View payRecordView = root.findViewById(R.id.pay_record);
        payRecordView.setOnClickListener(v -> startActivity(new Intent(requireActivity(), OrderListActivity.class)));
        // The tab observer restyles both tab labels, switches the plan detail, swaps the grid
        // adapter only if it differs, and refreshes the pay button. Scroll offsets are restored
        // only after goods have loaded.
        isNormalTab.observe(getViewLifecycleOwner(), isNormal -> {
            if (isNormal) {
                // Free
                freeTabText.setTextSize(17);
                freeTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_fff));
                freeTabIndicator.setVisibility(View.VISIBLE);
                vipTabText.setTextSize(14);
                vipTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_shop_unchecked));
                vipActiveIndicator.setVisibility(View.GONE);
                switchPlanDetail(true);
                if (goodList.getAdapter() != normalGoodAdapter) {
                    goodList.setAdapter(normalGoodAdapter);
                }
                updatePayButton();
            } else {
                // VIP
                freeTabText.setTextSize(14);
                freeTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_shop_unchecked));
                freeTabIndicator.setVisibility(View.GONE);
                vipTabText.setTextSize(17);
                vipTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_fff));
                vipActiveIndicator.setVisibility(View.VISIBLE);
                switchPlanDetail(false);
                if (goodList.getAdapter() != vipGoodAdapter) {
                    goodList.setAdapter(vipGoodAdapter);
                }
                updatePayButton();
            }
            if (goodsLoaded) {
                pageScroll.restoreScroll();
                goodsScroll.restoreScroll();
            }
        });
        // Scroll offsets are saved before the tab value changes, because the observer's adapter
        // swap may reset them.
        freeRowLayout.setOnClickListener(v -> {
            pageScroll.saveScrollPosition();
            goodsScroll.saveScrollPosition();
            isNormalTab.setValue(true);

        });
        vipRowLayout.setOnClickListener(v -> {
            pageScroll.saveScrollPosition();
            goodsScroll.saveScrollPosition();
            isNormalTab.setValue(false);
        });
        llQuestion.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
            startActivity(intent);
        });
        vipGoodList = new ArrayList<>();
        normalGoodList = new ArrayList<>();
        // Two columns in portrait and four otherwise; the same count feeds the layout manager and
        // the spacing decoration so column math matches.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), spanCount);
        // These are dimension resource ids, not pixels; GridSpacingItemDecoration converts them
        // with getDimensionPixelSize.
        int spacing = R.dimen.qb_px_15;
        int spacingEdge = R.dimen.qb_px_12;
        RecyclerView.ItemDecoration itemDecoration = new GridSpacingItemDecoration(getContext(), spanCount, spacing, spacingEdge, true);
        goodList.addItemDecoration(itemDecoration);
        // The two adapters hold these two list instances for good; renderGoods and fetchGoods
        // clear and refill them in place and never replace them.
        vipGoodAdapter = new GoodAdapter(vipGoodList, false);
        normalGoodAdapter = new GoodAdapter(normalGoodList, true);
        goodList.setAdapter(Boolean.TRUE.equals(isNormalTab.getValue()) ? normalGoodAdapter : vipGoodAdapter);
        goodList.setLayoutManager(layoutManager);
        vipGoodAdapter.setOnItemSelected((selected, position) -> {
            // The clicked position is turned into a good id so the choice survives a reload; an
            // unselect or an out-of-range position stores -1.
            vipSelection.setSelectedId(selected && position >= 0 && position < vipGoodList.size() ? vipGoodList.get(position).goodId : -1);
            updatePayButton();
        });
        normalGoodAdapter.setOnItemSelected((selected, position) -> {
            normalSelection.setSelectedId(selected && position >= 0 && position < normalGoodList.size() ? normalGoodList.get(position).goodId : -1);
            updatePayButton();
        });
        payButton.setOnClickListener(v -> {
            // On HUAWEI devices the first pay shows a notice first. The stored flag defaults to
            // true there and is set false only after "continue", so cancelling shows the notice
            // again next time.
            boolean isHuawei = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                    || "HUAWEI".equalsIgnoreCase(Build.BRAND);
            Boolean isFirstPay = (Boolean) PrefsUtils.get(getContext(), "is_first_pay", isHuawei);
            if (isHuawei && Boolean.TRUE.equals(isFirstPay)) {
                new CustomDialog.Builder(getContext())
                        .setTitle("提示")
                        .setStyle(3)
                        .setCancelable(false)
                        .setMessage(getString(R.string.pay_important_tip))
                        .setNegativeButton("继续购买", (dialog, which) -> {
                            onPurchaseClicked();
                            PrefsUtils.put(getContext(), "is_first_pay", false);
                            dialog.dismiss();
                        })
                        .setPositiveButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .create()
                        .show();
                return;
            }

            onPurchaseClicked();
        });
        // With no item animator, notifyItemChanged on the old selection repaints without a change
        // animation.
        goodList.setItemAnimator(null);
        refreshView.setOnRefreshListener(this::reloadUser);
        expireTimeText = root.findViewById(R.id.tvExpireTime);
        userVipIcon = root.findViewById(R.id.ivUserVip);
        vipDescText = root.findViewById(R.id.vipDescTv);
        // The cached user from SessionPrefs is shown at once; the view is filled before any
        // network load runs.
        user = SessionPrefs.getUserData(requireContext());
        bindUserInfo();
        // Another part of the app can push a new user through this event; it replaces the field
        // and rebinds the header and button.
        EventBus.observe(getViewLifecycleOwner(), "EVENT_USERINFO_CHANGE", (event, data) -> {
            user = (UserData) data;
            bindUserInfo();
        });
        // The error page's retry reloads only goods, not user or orders.
        statePage.setOnTrgAgainListener(this::fetchGoods);
        return root;
    }

    @Override
    public void onDestroyView() {
        pageScroll.release();
        goodsScroll.release();
        goodsScrollView = null;
        goodsLoaded = false;
        goodsRequestSeq++;
        userRequestSeq++;
        orderRequestSeq++;
        userRefreshing = false;
        goodsLoading = false;
        orderLoading = false;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view rereads the cached user, but only when a view exists to bind.
        if (!hidden && getView() != null) {
            user = SessionPrefs.getUserData(requireContext());
            bindUserInfo();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The first view load fetches goods and orders only; the user comes from the cache in
        // onCreateView.
        super.onViewCreated(view, savedInstanceState);
        fetchGoods();
        fetchOrders();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("shop_normal_tab", Boolean.TRUE.equals(isNormalTab.getValue()));
        outState.putInt("shop_vip_good_id", vipSelection.getSelectedId());
        outState.putInt("shop_normal_good_id", normalSelection.getSelectedId());
        outState.putInt("shop_page_scroll_y", pageScroll.getScrollY());
        outState.putInt("shop_goods_scroll_y", goodsScroll.getScrollY());
    }

    /**
     * Any of these layouts may be null if the inflated layout lacks them, so each pair is
     * null-checked. Only the visible variant keeps a click listener, and the hidden one has its
     * listener removed.
     */
    public final void switchPlanDetail(boolean isNormal) {
        if (isNormal) {
            // 免费套餐：切换背景，显示 endtop
            if (freeIconEndTop != null && planDetailLayout != null) {
                planDetailLayout.setBackgroundResource(R.mipmap.bg_free_detail);
                freeIconEndTop.setVisibility(View.VISIBLE);
            }
            if (landFreeDetailLayout != null && landVipDetailLayout != null) {
                landFreeDetailLayout.setVisibility(View.VISIBLE);
                landVipDetailLayout.setVisibility(View.GONE);
                landFreeDetailLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
                    startActivity(intent);
                });
                landVipDetailLayout.setOnClickListener(null);
            }
            if (portFreeDetailLayout != null && portVipDetailLayout != null) {
                portFreeDetailLayout.setVisibility(View.VISIBLE);
                portVipDetailLayout.setVisibility(View.GONE);
                portFreeDetailLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
                    startActivity(intent);
                });
                portVipDetailLayout.setOnClickListener(null);
            }
        } else {
            // VIP列表：切换背景，隐藏 endtop
            if (freeIconEndTop != null && planDetailLayout != null) {
                planDetailLayout.setBackgroundResource(R.mipmap.vip_icon);
                freeIconEndTop.setVisibility(View.GONE);
            }
            if (landFreeDetailLayout != null && landVipDetailLayout != null) {
                landFreeDetailLayout.setVisibility(View.GONE);
                landVipDetailLayout.setVisibility(View.VISIBLE);
                landVipDetailLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
                    startActivity(intent);
                });
                landFreeDetailLayout.setOnClickListener(null);
            }
            if (portFreeDetailLayout != null && portVipDetailLayout != null) {
                portFreeDetailLayout.setVisibility(View.GONE);
                portVipDetailLayout.setVisibility(View.VISIBLE);
                portVipDetailLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("url", unnamed.ApiUrls.h5Url("page/good_type_info"));
                    startActivity(intent);
                });
                portFreeDetailLayout.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the cached user on each resume, so changes made in other screens, such as after
        // an order, show here.
        user = SessionPrefs.getUserData(requireContext());
        bindUserInfo();
    }

    /**
     * Splits the horizontal spacing across columns by integer math so outer and inner gaps come
     * out even. A separate spacingEdge is used vertically.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spacingStart;
        public int spacingEdge;
        public boolean includeEdge;
        public int spanCount;

        public GridSpacingItemDecoration(Context context, int spanCount, int spacing, int spacingEdge, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacingStart = context.getResources().getDimensionPixelSize(spacing);
            this.spacingEdge = context.getResources().getDimensionPixelSize(spacingEdge);
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // For example, with 2 columns and spacingStart 30: column 0 gets left 30 and right
                // 15, column 1 gets left 15 and right 30, so every gap between cells is 30.
                outRect.left = spacingStart - column * spacingStart / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacingStart / spanCount; // (column + 1) * ((1f /    spanCount) * spacing)

                // Only the first row gets a top offset when edges are included; every row gets
                // spacingEdge below it.
                if (position < spanCount) { // top edge
                    outRect.top = spacingEdge;
                }
                outRect.bottom = spacingEdge; // item bottom
            } else {
                // Without edges, for 2 columns and 30: column 0 gets left 0 and right 15, column 1
                // gets left 15 and right 0, and rows after the first get spacingEdge above.
                outRect.left = column * spacingStart / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacingStart - (column + 1) * spacingStart / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacingEdge; // item top
                }
            }
        }
    }
}
