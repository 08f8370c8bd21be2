package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The signed Alipay order string that PayTask.payV2 takes.
 */
public class AliPaymentCreated {
    @JSONField(name = "order_info")
    private String orderInfo;

    public String getOrderInfo() { return orderInfo; }
    public void setOrderInfo(String orderInfo) { this.orderInfo = orderInfo; }
}
