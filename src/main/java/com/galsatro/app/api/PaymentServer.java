/*
 * Builds the ApiHandlers that create an Alipay or a WeChat payment for an existing order,
 * identified by trade number.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.AliPaymentCreated;
import com.galsatro.app.data.PaymentCreated;

public class PaymentServer extends ApiServer {

    /**
     * Returns an AliPaymentCreated, a result type separate from the WeChat one.
     */
    public ApiHandler<AliPaymentCreated> createAlipay(String tradeNo) {
        JsonRequest payload = new JsonRequest();
        payload.add("trade_no", tradeNo);
        return new ApiHandler<>("payment/create/alipay", payload, AliPaymentCreated.class);
    }

    public ApiHandler<PaymentCreated> createWechat(String tradeNo) {
        JsonRequest payload = new JsonRequest();
        payload.add("trade_no", tradeNo);
        return new ApiHandler<>("payment/create/wechat", payload, PaymentCreated.class);
    }

}
