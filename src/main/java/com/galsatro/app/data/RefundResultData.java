/*
 * Holds the tips text that the refund response data carries.
 */
package com.galsatro.app.data;

public class RefundResultData {
    private String tips;

    public String getTips() { return tips; }
    public void setTips(String tips) { this.tips = tips; }
}
