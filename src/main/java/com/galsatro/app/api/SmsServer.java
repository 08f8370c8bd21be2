/*
 * Builds the ApiHandlers that send or verify SMS codes for a phone number.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.SmsSent;
import com.galsatro.app.data.SmsVerified;

public class SmsServer extends ApiServer {

    /**
     * Both send methods call "sms2/send" and differ only in the channel value: "user_register"
     * here and "forget_password" below.
     */
    public ApiServer.ApiHandler<SmsSent> send(String phoneNumber) {
        JsonRequest payload = new JsonRequest();
        payload.add("phone", phoneNumber);
        payload.add("channel", "user_register");
        return new ApiServer.ApiHandler<>("sms2/send", payload, SmsSent.class);
    }

    public ApiHandler<SmsSent> sendForgetPwd(String phoneNumber) {
        JsonRequest payload = new JsonRequest();
        payload.add("phone", phoneNumber);
        payload.add("channel", "forget_password");
        return new ApiServer.ApiHandler<>("sms2/send", payload, SmsSent.class);
    }

    /**
     * Checks a code from either flow. No channel is sent, so the same verify call serves both.
     */
    public ApiHandler<SmsVerified> verify(String phoneNumber, String code) {
        JsonRequest payload = new JsonRequest();
        payload.add("phone", phoneNumber);
        payload.add("code", code);
        return new ApiServer.ApiHandler<>("sms2/verify", payload, SmsVerified.class);
    }
}
