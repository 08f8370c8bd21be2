/*
 * Shows the user's orders and runs refund apply and cancel flows from each row. loadOrders fetches
 * the order list and starts loadUserInfo alongside it. Each request type has its own counter, so
 * only the newest response changes the UI. Each also has its own busy flag, and stopRefreshing
 * ends the pull-to-refresh spinner only when both flags are clear. Refund submissions and
 * cancellations show a blocking loading dialog and reload the list on success. User info passes a
 * lock state to the adapter and shows a lock notice once, a flag that survives recreation through
 * saved state.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsatro.app.R;
import com.galsatro.app.adapter.OrderListAdapter;
import com.galsatro.app.api.OrderApi;
import com.galsatro.app.api.PaymentApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.OrderItem;
import com.galsatro.app.data.OrderListData;
import com.galsatro.app.data.RefundAmountData;
import com.galsatro.app.data.RefundResultData;
import com.galsatro.app.data.UserData;

import java.util.Locale;

import unnamed.StatusBarUtils;
import unnamed.MessageTranslator;
import unnamed.ApiCallback;

/**
 * 订单列表页面
 */
public class OrderListActivity extends AppCompatActivity {

    public StatePage statePage;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public OrderListAdapter adapter;
    /**
     * At most one loading dialog is referenced at a time; showLoadingDialog replaces it and
     * dismissLoadingDialog clears it.
     */
    public CustomDialog loadingDialog;
    /**
     * Kept as a field so onDestroy can dismiss the lock notice if it is still open.
     */
    public CustomDialog lockDialog;
    /**
     * Incremented by every loadOrders call; callbacks compare their captured copy against it and
     * drop stale responses.
     */
    public int orderRequestId;
    /**
     * Same role as orderRequestId, but for loadUserInfo responses.
     */
    public int userInfoSeq;
    /**
     * Both busy flags must be false before stopRefreshing hides the spinner.
     */
    public boolean orderLoading;
    public boolean userLoading;
    /**
     * Read by loadUserInfo, so it must be restored in onCreate before the first load starts.
     */
    public boolean lockNoticeShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_order_list);
        // 防止页面重建后重复弹出锁定提示弹窗
        lockNoticeShown = savedInstanceState != null
                && savedInstanceState.getBoolean("lock_notice_shown");
        // Views must be bound before loadOrders, which reads swipeRefresh and statePage right
        // away.
        setupViews();
        loadOrders();
    }

    @Override
    public void onDestroy() {
        // 销毁 Activity 时关闭锁定提示弹窗并清理引用
        if (lockDialog != null) {
            lockDialog.dismiss();
            lockDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 保存锁定提示状态，防止页面重建后重复弹出
        outState.putBoolean("lock_notice_shown", lockNoticeShown);
        super.onSaveInstanceState(outState);
    }

    private void setupViews() {
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        TextView btnRefundRule = findViewById(R.id.btn_refund_rule);
        btnRefundRule.setOnClickListener(v -> {
            // 打开退款规则网页
            Intent intent = new Intent(OrderListActivity.this, WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/refund_abount"));
            intent.putExtra("title", "退款规则");
            startActivity(intent);
        });

        statePage = findViewById(R.id.statePage);
        statePage.setErrorTips("订单加载失败", getString(R.string.tv_error_tips), R.drawable.no_network);
        statePage.setRetryButtonText(getString(R.string.selected_copy_reload));
        // The retry button, pull-to-refresh and every successful refund action all funnel into
        // loadOrders.
        statePage.setOnTrgAgainListener(this::loadOrders);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.settings_page_primary);
        // During a pull the spinner is already showing, so loadOrders skips the full-page loading
        // state.
        swipeRefresh.setOnRefreshListener(this::loadOrders);

        emptyView = findViewById(R.id.tv_empty_orders);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderListAdapter();
        // The adapter decides needsTermsConfirm per row, and that value selects the refund path in
        // requestRefund.
        adapter.setOnRefundClickListener(new OrderListAdapter.RefundListener() {
            @Override
            public void onApplyRefund(OrderItem orderItem, boolean needsTermsConfirm) {
                requestRefund(orderItem, needsTermsConfirm);
            }

            @Override
            public void onCancelRefund(OrderItem orderItem) {
                showCancelRefundDialog(orderItem);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadOrders() {
        // Pre-increment: the first load gets id 1. If the user refreshes before it answers, the
        // new load gets 2 and every callback carrying 1 returns early.
        final int requestId = ++orderRequestId;
        orderLoading = true;
        // 不是下拉刷新时才显示加载态
        if (!swipeRefresh.isRefreshing()) {
            statePage.setPageState(StatePage.PageState.LOADING);
        }
        // 异步加载用户信息（检测套餐锁定），与订单列表加载并行
        loadUserInfo();
        // 加载订单列表
        new OrderApi().listOrders().bindTo(this).execute(new ApiCallback<OrderListData>() {
            @Override
            public void onData(OrderListData data) {
                if (requestId != orderRequestId) return;
                // A null or empty list clears the adapter and shows the empty view instead of the
                // error page.
                if (data.getList() == null || data.getList().isEmpty()) {
                    statePage.setPageState(StatePage.PageState.NORMAL);
                    adapter.setItems(null);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                statePage.setPageState(StatePage.PageState.NORMAL);
                adapter.setItems(data.getList());
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, String message) {
                if (requestId != orderRequestId) return;
                // Errors switch to the error page, whose retry button calls loadOrders again.
                statePage.setPageState(StatePage.PageState.ERROR);
                emptyView.setVisibility(View.GONE);
                Toast.makeText(OrderListActivity.this, MessageTranslator.translateRefundMessage(message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                if (requestId != orderRequestId) return;
                statePage.setPageState(StatePage.PageState.ERROR);
                emptyView.setVisibility(View.GONE);
                Toast.makeText(OrderListActivity.this, "订单加载失败，请检查网络后重试。", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                if (requestId != orderRequestId) return;
                // Only the current request clears orderLoading; a superseded one leaves the flag
                // to the newer request.
                orderLoading = false;
                stopRefreshing();
            }
        });
    }

    /**
     * Without terms confirmation, a refund quote is fetched first and shown for confirmation. With
     * it, the terms dialog leads to submitRefund with no quote.
     */
    public final void requestRefund(OrderItem item, boolean needsTermsConfirm) {
        if (needsTermsConfirm) {
            showRefundTermsConfirm(item);
            return;
        }
        // Every callback below dismisses this dialog, so it never outlives the quote request.
        showLoadingDialog("正在计算可退款金额，请稍候…");
        new OrderApi().getRefundAmount(item.getTradeNo()).bindTo(this).execute(new ApiCallback<RefundAmountData>() {
            @Override
            public void onData(RefundAmountData quote) {
                dismissLoadingDialog();
                // When the quote says the connection must be dropped first, only the tip is shown
                // and nothing is submitted.
                if (quote.isNeedOutline()) {
                    showDisconnectTip();
                    return;
                }
                showRefundAmountConfirm(item, quote);
            }

            @Override
            public void onError(int code, String message) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, MessageTranslator.translateRefundMessage(message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, "暂时无法计算退款金额，请检查网络后重试。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The positive button is the one labelled cancel; the negative button dismisses the dialog and
     * submits the refund without a quote.
     */
    public final void showRefundTermsConfirm(OrderItem item) {
        new CustomDialog.Builder(this)
                .setTitle("确认申请退款？")
                .setMessage("提交后将按退款规则审核，符合条件时可能直接退款。退款成功后，会扣除本订单的全部套餐时间，款项原路退回。\n\n确认申请退款吗？")
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("申请退款", (dialog, which) -> {
                    dialog.dismiss();
                    submitRefund(item);
                })
                .create()
                .show();
    }

    public final void showDisconnectTip() {
        new CustomDialog.Builder(this)
                .setTitle("申请退款前请断开连接")
                .setMessage("请先断开加速连接，再申请退款。")
                .setPositiveButton("我知道了", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Null deduct message or destination fall back to fixed text. For example, 3 days and amount
     * 12.5 render as 可退款天数：3 天 and 可退款金额：12.50 元. Locale.CHINA keeps the decimal point as a
     * period.
     */
    public final void showRefundAmountConfirm(OrderItem item, RefundAmountData quote) {
        String deductMessage = quote.getDeductMessage() == null
                ? "退款成功后，将扣除本订单的全部套餐时间。"
                : MessageTranslator.translateRefundMessage(quote.getDeductMessage());
        String destination = quote.getRefundDestination() == null
                ? "原付款账户"
                : quote.getRefundDestination();
        String message = String.format(Locale.CHINA,
                "可退款天数：%d 天\n可退款金额：%.2f 元\n\n%s\n退款去向：%s\n\n确定要申请退款吗？",
                quote.getRefundDays(),
                quote.getRefundAmount(),
                deductMessage,
                destination);
        new CustomDialog.Builder(this)
                .setTitle("确认申请退款？")
                .setMessage(message)
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("申请退款", (dialog, which) -> {
                    dialog.dismiss();
                    // The quote id from the fetched amount is sent with the submission.
                    submitRefundWithQuote(item, quote.getQuoteId());
                })
                .create()
                .show();
    }

    /**
     * On success, empty or null tips give a toast and non-empty tips open the progress dialog;
     * both then reload the list. A server error only shows the translated message.
     */
    public final void submitRefund(OrderItem item) {
        showLoadingDialog("正在提交退款申请…");
        new PaymentApi().refund(item.getTradeNo(), null, false).bindTo(this).execute(new ApiCallback<RefundResultData>() {
            @Override
            public void onData(RefundResultData result) {
                dismissLoadingDialog();
                String tips = result.getTips();
                if (tips == null || tips.isEmpty()) {
                    Toast.makeText(OrderListActivity.this, "退款申请已提交，可在订单中查看进度。", Toast.LENGTH_SHORT).show();
                } else {
                    showRefundProgress(tips);
                }
                loadOrders();
            }

            @Override
            public void onError(int code, String message) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, MessageTranslator.translateRefundMessage(message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                dismissLoadingDialog();
                // The outcome is unknown after a transport failure, so the toast stays longer,
                // warns against resubmitting, and the list is reloaded to show the real state.
                Toast.makeText(OrderListActivity.this, "退款结果暂未确认，请刷新订单查看进度，不要重复提交。", Toast.LENGTH_LONG).show();
                loadOrders();
            }
        });
    }

    /**
     * Mirrors submitRefund but goes through refundWithQuote, carrying the quote id confirmed in
     * showRefundAmountConfirm.
     */
    public final void submitRefundWithQuote(OrderItem item, String quoteId) {
        showLoadingDialog("正在提交退款申请…");
        new PaymentApi().refundWithQuote(item.getTradeNo(), null, true, quoteId).bindTo(this).execute(new ApiCallback<RefundResultData>() {
            @Override
            public void onData(RefundResultData result) {
                dismissLoadingDialog();
                String tips = result.getTips();
                if (tips == null || tips.isEmpty()) {
                    Toast.makeText(OrderListActivity.this, "退款申请已提交，可在订单中查看进度。", Toast.LENGTH_SHORT).show();
                } else {
                    showRefundProgress(tips);
                }
                loadOrders();
            }

            @Override
            public void onError(int code, String message) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, MessageTranslator.translateRefundMessage(message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, "退款结果暂未确认，请刷新订单查看进度，不要重复提交。", Toast.LENGTH_LONG).show();
                loadOrders();
            }
        });
    }

    public final void showCancelRefundDialog(OrderItem item) {
        new CustomDialog.Builder(this)
                .setTitle("撤销退款申请")
                .setMessage("确认撤销这笔退款申请吗？")
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("撤销申请", (dialog, which) -> {
                    dialog.dismiss();
                    cancelRefund(item);
                })
                .create()
                .show();
    }

    /**
     * On success the list reloads so the row reflects the withdrawn request. On failure the user
     * is only told to refresh.
     */
    public final void cancelRefund(OrderItem item) {
        showLoadingDialog("正在撤销退款申请…");
        new OrderApi().cancelRefund(item.getTradeNo()).bindTo(this).execute(new ApiCallback<Void>() {
            @Override
            public void onData(Void data) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, "已撤销退款申请", Toast.LENGTH_SHORT).show();
                loadOrders();
            }

            @Override
            public void onError(int code, String message) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, MessageTranslator.translateRefundMessage(message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                dismissLoadingDialog();
                Toast.makeText(OrderListActivity.this, "暂未确认是否撤销成功，请刷新订单查看。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The server text is passed through MessageTranslator before display, as with the other refund
     * messages.
     */
    public final void showRefundProgress(String message) {
        new CustomDialog.Builder(this)
                .setTitle("退款进度")
                .setMessage(MessageTranslator.translateRefundMessage(message))
                .setPositiveButton("我知道了", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    public final void showLoadingDialog(String message) {
        // Any visible previous dialog is dismissed before the field is overwritten, so no shown
        // dialog loses its reference.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new CustomDialog.Builder(this)
                .setTitle("请稍候")
                .setMessage(message)
                .setCancelable(false)
                .create();
        loadingDialog.show();
    }

    public final void dismissLoadingDialog() {
        // The reference is cleared only when the dialog was showing; a hidden one stays referenced
        // until showLoadingDialog replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public final void stopRefreshing() {
        // Example: orders finish first and clear orderLoading while userLoading is still true, so
        // the spinner keeps turning until user info also succeeds.
        if (!userLoading && !orderLoading) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * 加载用户信息，检测套餐时间锁定状态
     */
    public final void loadUserInfo() {
        final int requestSeq = ++userInfoSeq;
        userLoading = true;

        UserApi.requireLoginActivity(this, new ApiCallback<UserData>() {
            @Override
            public void onData(UserData user) {
                // A newer loadUserInfo call makes this response stale, and it is ignored.
                if (requestSeq != userInfoSeq) return;
                // Building a dialog on a finishing or destroyed activity would fail, so late
                // responses stop here.
                if (isFinishing() || isDestroyed()) return;

                // Any positive lock time counts as locked; zero or negative counts as unlocked.
                boolean isLocked = user.getLockTime() > 0;
                // The adapter gets the lock state on every load, even when the notice is not shown
                // again.
                adapter.setTimeLockEnabled(isLocked);

                // The notice appears at most once per screen, including across recreation, because
                // the flag is saved in onSaveInstanceState.
                if (isLocked && !lockNoticeShown) {
                    lockNoticeShown = true;
                    lockDialog = new CustomDialog.Builder(OrderListActivity.this)
                            .setTitle("剩余时间已锁定")
                            .setMessage("剩余时间已锁定，暂不能申请退款。请到「我的 → 锁定时间」解锁后再试。")
                            .setPositiveButton("我知道了", (dialog, which) -> dialog.dismiss())
                            .create();
                    lockDialog.show();
                }
            }

            @Override
            public void onError(int code, String message) {
                // Error and failure share one tip, which applies the same staleness and lifecycle
                // guards.
                showLockUnknownTip(requestSeq);
            }

            @Override
            public void onFailure(Exception e) {
                showLockUnknownTip(requestSeq);
            }

            @Override
            public void onSuccess() {
                if (requestSeq != userInfoSeq) return;
                // As in loadOrders, only the newest request clears its busy flag before checking
                // the spinner.
                userLoading = false;
                stopRefreshing();
            }
        });
    }

    public final void showLockUnknownTip(int requestSeq) {
        // The toast is skipped for superseded requests or when the activity is going away.
        if (requestSeq != userInfoSeq) return;
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, "暂时无法确认剩余时间是否已锁定，请下拉刷新重试。", Toast.LENGTH_SHORT).show();
    }
}
