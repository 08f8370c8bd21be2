/*
 * Maps one order record from snake_case JSON keys through fastjson. Two nested types carry refund
 * data: RefundProgress and RefundInfo. Besides plain accessors, derived checks read the fields.
 * The state predicates compare state ignoring case, and getPayTypeText and isAppleInAppPurchase
 * classify the type string. hasPendingRefundApplication prefers refundProgress over the refund
 * record, while getRefundRejectReason and isRefundRejected read only the refund record. Either
 * nested object may be null, and these helpers then return null or false instead of throwing.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Locale;

public class OrderItem {
    private float amount;
    @JSONField(name = "can_refund")
    private int canRefund;
    private String code;
    @JSONField(name = "created_time")
    private long createdTime;
    @JSONField(name = "expire_time")
    private long expireTime;
    @JSONField(name = "good_id")
    private int goodId;
    @JSONField(name = "good_info")
    private String goodInfo;
    @JSONField(name = "good_name")
    private String goodName;
    @JSONField(name = "good_number")
    private int goodNumber;
    @JSONField(name = "good_price")
    private float goodPrice;
    private int id;
    /**
     * Nullable; when absent, getRefundRejectReason returns null, isRefundRejected returns false
     * and hasPendingRefundApplication falls back to false unless refundProgress decides.
     */
    private RefundInfo refund;
    @JSONField(name = "refund_progress")
    private RefundProgress refundProgress;
    @JSONField(name = "refunded_amount")
    private float refundedAmount;
    private String state;
    @JSONField(name = "success_time")
    private long successTime;
    @JSONField(name = "trade_no")
    private String tradeNo;
    @JSONField(name = "transaction_id")
    private String transactionId;
    private String type;
    @JSONField(name = "updated_time")
    private long updatedTime;
    @JSONField(name = "user_id")
    private int userId;
    private int vip;

    public float getAmount() {
        return amount;
    }

    public int getCanRefund() {
        return canRefund;
    }

    public String getCode() {
        return code;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getGoodId() {
        return goodId;
    }

    public String getGoodInfo() {
        return goodInfo;
    }

    public String getGoodName() {
        return goodName;
    }

    public int getGoodNumber() {
        return goodNumber;
    }

    public float getGoodPrice() {
        return goodPrice;
    }

    public int getId() {
        return id;
    }

    /**
     * The checks run in order and the first match wins, so a type containing both "wx" and "ali"
     * gets the WeChat label. The first two checks use case-sensitive contains on the raw string,
     * while the Apple check lowercases. For example, "wx_app" gives the WeChat label, "apple_iap"
     * gives the App Store label, and "ALIPAY" matches neither of the first two checks and returns
     * "".
     */
    public String getPayTypeText() {
        if (type == null || type.isEmpty()) {
            return "";
        }
        if (type.contains("wechat") || type.contains("wx")) {
            return "微信支付";
        }
        if (type.contains("alipay") || type.contains("ali")) {
            return "支付宝支付";
        }
        if (isAppleInAppPurchase()) {
            return "App Store 支付";
        }
        return "";
    }

    public RefundInfo getRefund() {
        return refund;
    }

    public RefundProgress getRefundProgress() {
        return refundProgress;
    }

    /**
     * 从 refund 对象获取退款拒绝原因
     */
    public String getRefundRejectReason() {
        if (refund != null) {
            // 优先使用 refuse_message
            if (refund.getRefuseMessage() != null && !refund.getRefuseMessage().isEmpty()) {
                return refund.getRefuseMessage();
            }
            // 其次使用 reject_reason
            if (refund.getRejectReason() != null && !refund.getRejectReason().isEmpty()) {
                return refund.getRejectReason();
            }
        }
        // Reached when refund is null or both messages are null or empty, so callers get null
        // rather than an empty string.
        return null;
    }

    public float getRefundedAmount() {
        return refundedAmount;
    }

    public String getState() {
        return state;
    }

    public long getSuccessTime() {
        return successTime;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getType() {
        return type;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getVip() {
        return vip;
    }

    /**
     * With refundProgress present, the result is true only for state exactly "REVIEW" with
     * canCancel 1. Otherwise it falls back to refund status 2. For example, progress in REVIEW
     * with canCancel 0 gives false even if refund.status is 2, and a null progress with
     * refund.status 2 gives true.
     */
    public boolean hasPendingRefundApplication() {
        if (refundProgress != null) {
            return "REVIEW".equals(refundProgress.state) && refundProgress.canCancel == 1;
        }
        return refund != null && refund.getStatus() == 2;
    }

    public boolean isAppleInAppPurchase() {
        if (type == null || type.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale; under a Turkish
        // locale "IAP" would lower to a dotless i and miss the "iap" match.
        String lowerType = type.toLowerCase(Locale.ROOT);
        return lowerType.contains("apple") || lowerType.contains("iap");
    }

    public boolean isClosed() {
        // These state predicates ignore case, so "closed" and "Closed" both match; a null state
        // makes every one of them return false.
        return "CLOSED".equalsIgnoreCase(state);
    }

    public boolean isCreated() {
        return "CREATED".equalsIgnoreCase(state);
    }

    public boolean isPaid() {
        return "PAID".equalsIgnoreCase(state);
    }

    /**
     * 检查退款是否被拒绝
     */
    public boolean isRefundRejected() {
        // 通过 refund.status 判断
        if (refund != null && refund.getStatus() == 4) {
            // Only refund status 4 yields true; refundProgress and its DECLINED state are not
            // consulted here.
            return true;
        }
        return false;
    }

    public boolean isRefunded() {
        return "REFUNDED".equalsIgnoreCase(state);
    }

    /**
     * 检查订单是否正在退款中
     */
    public boolean isRefunding() {
        // Reads only the order state, so it can be true while refund and refundProgress are both
        // null.
        return "REFUNDING".equalsIgnoreCase(state);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCanRefund(int canRefund) {
        this.canRefund = canRefund;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setGoodId(int goodId) {
        this.goodId = goodId;
    }

    public void setGoodInfo(String goodInfo) {
        this.goodInfo = goodInfo;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public void setGoodNumber(int goodNumber) {
        this.goodNumber = goodNumber;
    }

    public void setGoodPrice(float goodPrice) {
        this.goodPrice = goodPrice;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRefund(RefundInfo refund) {
        this.refund = refund;
    }

    public void setRefundProgress(RefundProgress refundProgress) {
        this.refundProgress = refundProgress;
    }

    public void setRefundedAmount(float refundedAmount) {
        this.refundedAmount = refundedAmount;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSuccessTime(long successTime) {
        this.successTime = successTime;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    /**
     * 退款进度信息
     */
    public static class RefundProgress {
        /**
         * Bound from the refund_state key; isInProgress and hasPendingRefundApplication compare it
         * case-sensitively.
         */
        @JSONField(name = "refund_state")
        public String state;
        public String tips;
        @JSONField(name = "status_text")
        public String statusText;
        @JSONField(name = "can_cancel")
        public int canCancel;

        /**
         * 判断退款是否处于审核之后、尚未结束的处理阶段
         */
        public boolean isInProgress() {
            // A null state gives false. Any other string outside the five listed values gives
            // true, including values not listed anywhere, so new terminal states would count as in
            // progress until added here.
            return state != null && !"REVIEW".equals(state) && !"SUCCEEDED".equals(state) && !"FAILED".equals(state) && !"CANCELLED".equals(state) && !"DECLINED".equals(state);
        }
    }

    /**
     * Refund record nested under the order's refund key; OrderItem reads its messages and compares
     * its status with 2 and 4.
     */
    public static class RefundInfo {
        private float amount;
        @JSONField(name = "created_time")
        private long createdTime;
        private int id;
        private String message;
        @JSONField(name = "refund_no")
        private String refundNo;
        @JSONField(name = "refuse_message")
        private String refuseMessage;
        @JSONField(name = "reject_reason")
        private String rejectReason;
        /**
         * A missing key leaves 0, which matches neither value OrderItem checks, so both pending
         * and rejected checks treat it as false.
         */
        private int status;
        @JSONField(name = "trade_no")
        private String tradeNo;
        @JSONField(name = "updated_time")
        private long updatedTime;

        public float getAmount() {
            return amount;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }

        public String getRefundNo() {
            return refundNo;
        }

        /**
         * 获取退款拒绝消息
         */
        public String getRefuseMessage() {
            return refuseMessage;
        }

        /**
         * 获取拒绝原因
         */
        public String getRejectReason() {
            return rejectReason;
        }

        /**
         * 获取退款状态
         */
        public int getStatus() {
            return status;
        }

        public String getTradeNo() {
            return tradeNo;
        }

        public long getUpdatedTime() {
            return updatedTime;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public void setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRefundNo(String refundNo) {
            this.refundNo = refundNo;
        }

        public void setRefuseMessage(String refuseMessage) {
            this.refuseMessage = refuseMessage;
        }

        public void setRejectReason(String rejectReason) {
            this.rejectReason = rejectReason;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setTradeNo(String tradeNo) {
            this.tradeNo = tradeNo;
        }

        public void setUpdatedTime(long updatedTime) {
            this.updatedTime = updatedTime;
        }
    }
}
