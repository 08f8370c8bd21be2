/*
 * Builds ApiHandlers for creating an order for a good with a code and for looking an order up by
 * its trade number.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.OrderCreated;
import com.galsatro.app.data.OrderData;

import unnamed.DeviceIdentity;

public class OrderServer extends ApiServer {

    public ApiHandler<OrderCreated> create(int goodId, String code) {
        JsonRequest payload = new JsonRequest();
        payload.add("good_id", goodId);
        payload.add("code", code);
        try {
            // Any exception from reading the device id is swallowed. The order is then sent
            // without device_id, as it is when the id is null or empty.
            String deviceId = DeviceIdentity.getAndroidId();
            if (deviceId != null && deviceId.length() > 0) {
                payload.add("device_id", deviceId);
            }
        } catch (Exception e) {
        }
        return new ApiHandler<>("order/create", payload, OrderCreated.class);
    }

    public ApiHandler<OrderData> query(String tradeNo) {
        JsonRequest payload = new JsonRequest();
        payload.add("trade_no", tradeNo);
        return new ApiHandler<>("order/query", payload, OrderData.class);
    }

}
