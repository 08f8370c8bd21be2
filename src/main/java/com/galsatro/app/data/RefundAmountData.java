/*
 * Carries a refund quote response bound from snake_case JSON keys. It holds the quoted amount, a
 * quote id, refund days, the destination, the remaining time and the deduction and general
 * messages. isNeedOutline turns the raw integer flag into a boolean, and every other accessor
 * returns the parsed value unchanged.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;

/**
 * 退款试算响应
 */
public class RefundAmountData {

    @JSONField(name = "deduct_message")
    private String deductMessage;

    private String message;

    /**
     * Kept as the raw integer so the value read from JSON survives; isNeedOutline interprets it.
     */
    @JSONField(name = "need_outline")
    private int needOutline;

    /**
     * Returned unchanged for callers to reuse; no method here checks that it is present.
     */
    @JSONField(name = "quote_id")
    private String quoteId;

    /**
     * BigDecimal keeps a decimal amount such as 0.1 exact, where a float would store only an
     * approximation; the value is null when the key is missing.
     */
    @JSONField(name = "refund_amount")
    private BigDecimal refundAmount;

    @JSONField(name = "refund_days")
    private int refundDays;

    @JSONField(name = "refund_destination")
    private String refundDestination;

    @JSONField(name = "time_remaining")
    private int timeRemaining;

    public String getDeductMessage() {
        return deductMessage;
    }

    public String getMessage() {
        return message;
    }

    public int getNeedOutline() {
        return needOutline;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public int getRefundDays() {
        return refundDays;
    }

    public String getRefundDestination() {
        return refundDestination;
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    /**
     * 是否需要填写退款原因
     */
    public boolean isNeedOutline() {
        // Only exactly 1 means true; 0, 2, or a missing key (default 0) all give false.
        return needOutline == 1;
    }

    public void setDeductMessage(String deductMessage) {
        this.deductMessage = deductMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNeedOutline(int needOutline) {
        this.needOutline = needOutline;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundDays(int refundDays) {
        this.refundDays = refundDays;
    }

    public void setRefundDestination(String refundDestination) {
        this.refundDestination = refundDestination;
    }

    public void setTimeRemaining(int timeRemaining) {
        this.timeRemaining = timeRemaining;
    }
}
