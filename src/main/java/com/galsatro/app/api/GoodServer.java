/*
 * Builds ApiHandlers for the goods list and for checking a code against one good, each from a
 * JsonRequest payload, an endpoint path and a result class.
 */
package com.galsatro.app.api;

import android.os.Build;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.Good;
import com.galsatro.app.data.GoodList;

public class GoodServer extends ApiServer {

    /**
     * Sends the device's Build fields so the list can depend on the hardware asking for it.
     */
    public ApiHandler<GoodList> fetchAll() {
        JsonRequest payload = new JsonRequest();
        payload.add("board", Build.BOARD);
        payload.add("brand", Build.BRAND);
        payload.add("model", Build.MODEL);
        payload.add("hardware", Build.HARDWARE);
        payload.add("product", Build.PRODUCT);
        payload.add("manufacturer", Build.MANUFACTURER);
        return new ApiHandler<>("good/get", payload, GoodList.class);
    }

    public ApiHandler<Good> queryCode(int goodId, String code) {
        JsonRequest payload = new JsonRequest();
        // The id is sent as a string, unlike the integer ids used by the other endpoints.
        payload.add("id", String.valueOf(goodId));
        payload.add("code", code);
        return new ApiHandler<>("good/query_code", payload, Good.class);
    }
}
