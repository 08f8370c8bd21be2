/*
 * Builds goods requests: the list sends the device's Build fields, and the lookup sends a good id
 * with a code. Each returned handler still needs start to be sent.
 */
package com.galsatro.app.api;

import android.os.Build;

import com.galsatro.app.data.Good;
import com.galsatro.app.data.GoodList;

import unnamed.SignedParamsBuilder;

public class GoodApi extends ApiServer {
    public ApiHandler getGoodList() {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("board", Build.BOARD);
        params.addParam("brand", Build.BRAND);
        params.addParam("model", Build.MODEL);
        params.addParam("hardware", Build.HARDWARE);
        params.addParam("product", Build.PRODUCT);
        params.addParam("manufacturer", Build.MANUFACTURER);

        return new ApiHandler("good/get", params, GoodList.class);
    }

    public ApiHandler queryGoodByCode(int goodId, String code) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        // The id is sent as its decimal string.
        params.addParam("id", String.valueOf(goodId));
        params.addParam("code", code);

        return new ApiHandler("good/query_code", params, Good.class);
    }
}
