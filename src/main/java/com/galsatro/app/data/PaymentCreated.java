/*
 * Carries the six strings of a pay request as the server returns them. They are set and read back
 * unchanged, with no checking or conversion, and timestamp stays a string.
 */
package com.galsatro.app.data;

/**
 * The WeChat app-pay request fields (JSON appid, partnerid, prepayid, noncestr, timestamp, sign).
 */
public class PaymentCreated {
    private String appid;
    private String partnerId;
    private String prepayId;
    private String nonceStr;
    /**
     * Kept as a string rather than a number, so its text reaches the pay request exactly as it was
     * sent.
     */
    private String timestamp;
    private String sign;

    public String getAppid() { return appid; }
    public String getPartnerId() { return partnerId; }
    public String getPrepayId() { return prepayId; }
    public String getNonceStr() { return nonceStr; }
    public String getTimestamp() { return timestamp; }
    public String getSign() { return sign; }

    public void setAppid(String appid) { this.appid = appid; }
    public void setPartnerId(String partnerId) { this.partnerId = partnerId; }
    public void setPrepayId(String prepayId) { this.prepayId = prepayId; }
    public void setNonceStr(String nonceStr) { this.nonceStr = nonceStr; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setSign(String sign) { this.sign = sign; }
}
