/*
 * Builds order requests: create, list, query and refund amount by trade number, and refund
 * cancellation on the payment path. Creation adds the Android id as device_id when it can be read.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.OrderCreated;
import com.galsatro.app.data.OrderData;
import com.galsatro.app.data.OrderListData;
import com.galsatro.app.data.RefundAmountData;

import unnamed.DeviceIdentity;
import unnamed.SignedParamsBuilder;

public class OrderApi extends ApiServer {
    public ApiHandler createOrder(int goodId, String code) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("good_id", goodId);
        params.addParam("code", code);
        // A failure reading the id, or an empty id, just leaves device_id out so the order is
        // still sent.
        try {
            String androidId = DeviceIdentity.getAndroidId();
            if (androidId != null && androidId.length() > 0) {
                params.addParam("device_id", androidId);
            }
        } catch (Exception ignored) {
        }

        return new ApiHandler("order/create", params, OrderCreated.class);
    }

    public ApiHandler listOrders() {
        return new ApiHandler("order/list", null, OrderListData.class);
    }

    public ApiHandler queryOrder(String tradeNo) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tradeNo);
        return new ApiHandler("order/query", params, OrderData.class);
    }

    public ApiHandler getRefundAmount(String tradeNo) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tradeNo);
        return new ApiHandler("order/refund_amount", params, RefundAmountData.class);
    }

    public ApiHandler cancelRefund(String tradeNo) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tradeNo);
        return new ApiHandler("payment/refund_cancel", params, Void.class);
    }
}
