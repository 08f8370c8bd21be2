/*
 * Builds SMS requests on the sms2 paths: sending a code for registration or password reset, which
 * differ only in their fixed channel value, and verifying a code.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.SmsSent;
import com.galsatro.app.data.SmsVerified;

import unnamed.SignedParamsBuilder;

public class SmsApi extends ApiServer {
    public ApiHandler sendRegisterSms(String phone) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("phone", phone);
        params.addParam("channel", "user_register");
        return new ApiHandler("sms2/send", params, SmsSent.class);
    }

    public ApiHandler sendResetPasswordSms(String phone) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("phone", phone);
        params.addParam("channel", "forget_password");
        return new ApiHandler("sms2/send", params, SmsSent.class);
    }

    public ApiHandler verifySms(String phone, String code, String channel) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("phone", phone);
        params.addParam("code", code);
        // channel is left out when null or empty.
        if (channel != null && !channel.isEmpty()) {
            params.addParam("channel", channel);
        }
        return new ApiHandler("sms2/verify", params, SmsVerified.class);
    }
}
