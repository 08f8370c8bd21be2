/*
 * Shows a list of orders in a RecyclerView, one inflated row per OrderItem, and turns each order's
 * refund fields into a status line and a refund button. The holder's bind fills the plain fields,
 * then bindRefundState picks one button state by testing conditions in a fixed order and returning
 * at the first match. Clicks that start or cancel a refund go to the RefundListener set by the
 * host; other states show a toast or disable the button. The item list, listener and time-lock
 * flag are shared by all rows, and changing the list or the flag redraws every row.
 */
package com.galsatro.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.data.OrderItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.MessageTranslator;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderItemViewHolder> {

    public List<OrderItem> items = new ArrayList<>();
    /**
     * One formatter serves all rows, and binding only reads from it.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d HH:mm", Locale.CHINA);
    public RefundListener refundListener;
    /**
     * Only affects paid orders that reach the fallback text at the end of bindRefundState.
     */
    public boolean timeLockEnabled;

    public interface RefundListener {
        /**
         * withConfirm is false when canRefund is 2 and true when it is 1.
         */
        void onApplyRefund(OrderItem orderItem, boolean withConfirm);

        void onCancelRefund(OrderItem orderItem);
    }

    public void setItems(List<OrderItem> list) {
        // A null list becomes an empty one so getItemCount never dereferences null; a non-null
        // list is stored as given rather than copied.
        this.items = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    public void setOnRefundClickListener(RefundListener refundListener) {
        this.refundListener = refundListener;
    }

    public void setTimeLockEnabled(boolean timeLockEnabled) {
        // Skips a full redraw when the flag is unchanged.
        if (this.timeLockEnabled == timeLockEnabled) {
            return;
        }
        this.timeLockEnabled = timeLockEnabled;
        notifyDataSetChanged();
    }

    @Override
    public OrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_order_item, parent, false);
        return new OrderItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderItemViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class OrderItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView goodName;
        public final TextView vipTag;
        public final TextView amount;
        public final TextView payType;
        public final TextView refundedAmount;
        public final TextView refundButton;
        public final TextView payTime;
        public final TextView tradeNo;

        public OrderItemViewHolder(View itemView) {
            super(itemView);
            goodName = itemView.findViewById(R.id.tv_good_name);
            vipTag = itemView.findViewById(R.id.tv_vip_tag);
            refundButton = itemView.findViewById(R.id.btn_refund);
            amount = itemView.findViewById(R.id.tv_amount);
            payType = itemView.findViewById(R.id.tv_pay_type);
            refundedAmount = itemView.findViewById(R.id.tv_refunded_amount);
            payTime = itemView.findViewById(R.id.tv_pay_time);
            tradeNo = itemView.findViewById(R.id.tv_trade_no);
        }

        public void bind(OrderItem orderItem, int index) {
            goodName.setText(orderItem.getGoodName());
            String goodInfo = orderItem.getGoodInfo();
            // Plain substring test on the raw goodInfo text, so it matches only that exact
            // character sequence and depends on how goodInfo is serialized.
            vipTag.setVisibility(goodInfo != null && goodInfo.contains("\"vip\":1") ? View.VISIBLE : View.GONE);
            // Always two decimals, e.g. 12.5 shows as 12.50.
            amount.setText(String.format(Locale.CHINA, "%.2f", orderItem.getAmount()));
            payType.setText(orderItem.getPayTypeText());
            // Orders the item flags as in-app purchases hide the button, and bindRefundState is
            // skipped for them below.
            if (orderItem.isAppleInAppPurchase()) {
                refundButton.setVisibility(View.GONE);
            } else {
                refundButton.setVisibility(View.VISIBLE);
            }
            // success time is stored in seconds
            if (orderItem.getSuccessTime() > 0) {
                // Seconds times 1000L gives milliseconds for Date, with the product kept in long
                // arithmetic.
                payTime.setText(dateFormat.format(new Date(orderItem.getSuccessTime() * 1000L)));
            } else {
                payTime.setText("-");
            }
            tradeNo.setText(orderItem.getTradeNo());
            if (!orderItem.isAppleInAppPurchase()) {
                bindRefundState(orderItem, index);
            }
        }

        /**
         * Order matters: refund progress in flight, then rejection, then canRefund 2, 1 and 6,
         * then a pending application, then a disabled status text; each branch returns, so an
         * earlier match hides all later ones.
         */
        public final void bindRefundState(OrderItem orderItem, int index) {
            int canRefund = orderItem.getCanRefund();
            OrderItem.RefundProgress refundProgress = orderItem.getRefundProgress();
            // A refunded order shows the item's refunded amount if positive, else the refund
            // record's amount if positive, else nothing.
            if (orderItem.isRefunded()) {
                if (orderItem.getRefundedAmount() > 0f) {
                    refundedAmount.setVisibility(View.VISIBLE);
                    refundedAmount.setText(String.format(Locale.CHINA, "已退款 %.2f 元", orderItem.getRefundedAmount()));
                } else if (orderItem.getRefund() != null && orderItem.getRefund().getAmount() > 0f) {
                    refundedAmount.setVisibility(View.VISIBLE);
                    refundedAmount.setText(String.format(Locale.CHINA, "已退款 %.2f 元", orderItem.getRefund().getAmount()));
                } else {
                    refundedAmount.setVisibility(View.GONE);
                }
            } else {
                refundedAmount.setVisibility(View.GONE);
            }
            // For orders not yet refunded, the progress line replaces whatever the amount block
            // set.
            if (refundProgress != null && !orderItem.isRefunded()) {
                refundedAmount.setVisibility(View.VISIBLE);
                String tips = refundProgress.statusText != null ? refundProgress.statusText : "请刷新查看退款进度";
                // FAILED or UNKNOWN with non-blank tips uses the tips instead of the status text;
                // either text is then translated, and DECLINED with a reason gets it appended
                // after a full-width colon.
                if (("FAILED".equals(refundProgress.state) || "UNKNOWN".equals(refundProgress.state))
                        && refundProgress.tips != null && !refundProgress.tips.trim().isEmpty()) {
                    tips = refundProgress.tips;
                }
                tips = MessageTranslator.translateRefundMessage(tips);
                if ("DECLINED".equals(refundProgress.state) && orderItem.getRefundRejectReason() != null) {
                    tips += "：" + orderItem.getRefundRejectReason();
                }
                refundedAmount.setText(tips);
                // While in progress the button stays clickable but looks disabled, and clicking
                // only shows a toast; the early return keeps any canRefund value from offering a
                // new application.
                if (refundProgress.isInProgress()) {
                    refundButton.setText("UNKNOWN".equals(refundProgress.state) ? "退款待确认" : "退款处理中");
                    refundButton.setEnabled(true);
                    refundButton.setBackgroundResource(R.drawable.btn_refund_disabled_bg);
                    refundButton.setOnClickListener(v -> {
                        String toastMessage = refundProgress.tips != null ? MessageTranslator.translateRefundMessage(refundProgress.tips) : "请刷新订单查看退款进度";
                        Toast.makeText(v.getContext(), toastMessage, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
            }
            // Excluding canRefund 1 and 2 means a rejected order that may apply again gets the
            // apply button instead of the reason.
            if (orderItem.isRefundRejected() && canRefund != 1 && canRefund != 2) {
                refundButton.setText("查看原因");
                refundButton.setEnabled(true);
                refundButton.setBackgroundResource(R.drawable.btn_refund_disabled_bg);
                refundButton.setOnClickListener(v -> {
                    String reason = orderItem.getRefundRejectReason();
                    String toastMessage = reason == null || reason.isEmpty() ? "退款申请未通过" : "退款申请未通过：" + reason;
                    Toast.makeText(v.getContext(), toastMessage, Toast.LENGTH_LONG).show();
                });
                return;
            }
            if (canRefund == 2) {
                refundButton.setText("申请退款");
                refundButton.setEnabled(true);
                refundButton.setBackgroundResource(R.drawable.btn_refund_bg);
                refundButton.setOnClickListener(v -> {
                    if (refundListener != null) {
                        refundListener.onApplyRefund(orderItem, false);
                    }
                });
                return;
            }
            if (canRefund == 1) {
                refundButton.setText("申请退款");
                refundButton.setEnabled(true);
                refundButton.setBackgroundResource(R.drawable.btn_refund_bg);
                refundButton.setOnClickListener(v -> {
                    if (refundListener != null) {
                        refundListener.onApplyRefund(orderItem, true);
                    }
                });
                return;
            }
            // canRefund 6 disables the button; values other than 1, 2 and 6 fall through to the
            // pending-application check.
            if (canRefund == 6) {
                refundButton.setText("订单已过期");
                refundButton.setEnabled(false);
                refundButton.setBackgroundResource(R.drawable.btn_refund_disabled_bg);
                refundButton.setOnClickListener(null);
                return;
            }
            // A pending application offers cancellation through the listener.
            if (orderItem.hasPendingRefundApplication()) {
                refundButton.setText("撤销申请");
                refundButton.setEnabled(true);
                refundButton.setBackgroundResource(R.drawable.btn_refund_bg);
                refundButton.setOnClickListener(v -> {
                    if (refundListener != null) {
                        refundListener.onCancelRefund(orderItem);
                    }
                });
                return;
            }
            // Fallback ladder, first match wins; e.g. a paid order with the time lock on shows the
            // locked text, and with it off the generic not-refundable text.
            String statusText;
            if (orderItem.isRefunded()) {
                statusText = "已退款";
            } else if (orderItem.isRefunding()) {
                statusText = "退款中";
            } else if (orderItem.getRefund() != null && orderItem.getRefund().getStatus() == 1) {
                statusText = "已退款";
            } else if (orderItem.isCreated()) {
                statusText = "待支付";
            } else if (orderItem.isClosed()) {
                statusText = "已关闭";
            } else if (orderItem.isPaid() && timeLockEnabled) {
                statusText = "剩余时间已锁定";
            } else {
                statusText = "暂不可退款";
            }
            refundButton.setText(statusText);
            refundButton.setEnabled(false);
            refundButton.setBackgroundResource(R.drawable.btn_refund_disabled_bg);
            // Clearing the listener matters because holders are reused, and it drops the lambda
            // left by an earlier row along with that row's OrderItem.
            refundButton.setOnClickListener(null);
        }
    }
}
