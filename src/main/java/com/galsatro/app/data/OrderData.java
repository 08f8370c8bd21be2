/*
 * Holds an order's amount, state and trade number, with the trade_no JSON key bound to tradeNo.
 * isPaid matches "PAID" case-sensitively, so "paid" gives false here, while OrderItem.isPaid
 * ignores case.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class OrderData {

    private float amount;
    private String state;
    @JSONField(name = "trade_no")
    private String tradeNo;

    public float getAmount() {
        return amount;
    }

    public String getState() {
        return state;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public boolean isPaid(){
        return "PAID".equals(state);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
