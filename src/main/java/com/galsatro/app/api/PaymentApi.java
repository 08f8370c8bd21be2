/*
 * Builds payment requests: creating a WeChat or Alipay payment for a trade number, and asking for
 * a refund. refund is refundWithQuote without a quote id.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.AliPaymentCreated;
import com.galsatro.app.data.PaymentCreated;
import com.galsatro.app.data.RefundResultData;

import unnamed.SignedParamsBuilder;

public class PaymentApi extends ApiServer {
    public ApiHandler createWechatPayment(String tarde_no) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tarde_no);

        return new ApiHandler("payment/create/wechat", params, PaymentCreated.class);
    }

    public ApiHandler createAlipayPayment(String tarde_no) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tarde_no);

        return new ApiHandler("payment/create/alipay", params, AliPaymentCreated.class);
    }

    public ApiHandler refund(String tradeNo, String refundMessage, boolean requestAdminApproval) {
        return refundWithQuote(tradeNo, refundMessage, requestAdminApproval, null);
    }

    public ApiHandler refundWithQuote(String tradeNo,
                                      String refundMessage,
                                      boolean requestAdminApproval,
                                      String quoteId) {
        // Each optional field is added only when set: refund_message when non-empty, reqauto 1
        // when approval is requested, and quote_id when non-empty. For example, refund("T1", "",
        // false) sends only trade_no.
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("trade_no", tradeNo);
        if (refundMessage != null && !refundMessage.isEmpty()) {
            params.addParam("refund_message", refundMessage);
        }
        if (requestAdminApproval) {
            params.addParam("reqauto", 1);
        }
        if (quoteId != null && !quoteId.isEmpty()) {
            params.addParam("quote_id", quoteId);
        }
        return new ApiHandler("payment/refund", params, RefundResultData.class);
    }
}
