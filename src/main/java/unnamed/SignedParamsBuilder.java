/*
 * Collects request parameters in a map, then adds a nonce, a timestamp and a signature computed by
 * SignUtils over the map, and serializes the result to JSON with fastjson.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.galsatro.app.api.request.ApiRequest;

import java.util.HashMap;

public class SignedParamsBuilder extends ApiRequest {
    public SignedParamsBuilder() {
        this.params = new HashMap<>();
    }

    public SignedParamsBuilder addParam(String name, Object value) {
        this.params.put(name, value);
        return this;
    }

    // Adds nonce (if absent) and timestamp in seconds, then signs over all parameters.
    public String toSignedJson() {
        if (!this.params.containsKey("nonce")) {
            this.params.put("nonce", SignUtils.randomString(16));
        }
        // A nonce the caller already set is kept, but the timestamp is replaced on every call, so
        // a caller-supplied timestamp is lost.
        this.params.put("timestamp", System.currentTimeMillis() / 1000L);
        String sign = SignUtils.sign(this.params);
        this.params.put("sign", sign);
        return JSON.toJSONString(this.params);
    }

    public HashMap<String, Object> params;
}
