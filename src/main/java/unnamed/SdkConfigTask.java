/*
 * A JsonBase task built on the "sdkConfig" and "obtain" pair, reporting "5.0.0" from n and true
 * from o.
 */
package unnamed;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigTask extends JsonBase {

    @Override
    public JSONObject j() throws JSONException {
        return k("sdkConfig", "obtain");
    }

    @Override
    public String n() {
        return "5.0.0";
    }

    @Override
    public boolean o() {
        return true;
    }

    /**
     * Merges the ParamsBuilder.b parameters into hashMap2, creating it if null. Same-named keys
     * are overwritten and a caller's map is changed in place; the result is then logged and passed
     * to the base h.
     */
    @Override
    public String h(ConfigRequest configRequest, HashMap hashMap, HashMap hashMap2) throws JSONException {
        if (hashMap2 == null) {
            hashMap2 = new HashMap();
        }
        hashMap2.putAll(ParamsBuilder.b(configRequest));
        Logs.h("mspl", "cf " + hashMap2);
        return super.h(configRequest, hashMap, hashMap2);
    }
}
