/*
 * Holds the one delivery string that the response data carries.
 */
package com.galsatro.app.data;

public class OnlineDeviceKickResult {
    private String delivery;

    public String getDelivery() { return delivery; }
    public void setDelivery(String delivery) { this.delivery = delivery; }
}
