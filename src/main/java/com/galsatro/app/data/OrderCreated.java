/*
 * Maps the JSON key trade_no from the data of a created order onto tradeNo.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class OrderCreated {
    @JSONField(name = "trade_no")
    private String tradeNo;

    public String getTradeNo() { return tradeNo; }
    public void setTradeNo(String tradeNo) { this.tradeNo = tradeNo; }
}
