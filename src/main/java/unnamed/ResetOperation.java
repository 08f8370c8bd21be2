package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * One hotspot reset-card request: use a card (mode DIRECT_TIME adds direct time, NODE_BYTES clears
 * the used node traffic) or redeem a code. Its request_id stays the same on every retry, so the
 * server applies it once; the panel stores it until a response confirms it.
 */
public final class ResetOperation {
    public static final String MODE_REDEEM = "REDEEM";

    public final String requestId;
    public final String cardValue;
    public final String mode;

    private ResetOperation(String requestId, String cardValue, String mode) {
        this.requestId = requestId;
        this.cardValue = cardValue;
        this.mode = mode;
    }

    public static ResetOperation forCard(String cardId, boolean direct) {
        return new ResetOperation(UUID.randomUUID().toString(), cardId, direct ? "DIRECT_TIME" : "NODE_BYTES");
    }

    /**
     * Throws IllegalArgumentException, with the message to show, for an empty or malformed code.
     */
    public static ResetOperation forRedeemCode(String code) {
        String value = code == null ? "" : code.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("请输入兑换码");
        }
        if (!value.matches("[A-Za-z0-9-]{4,64}")) {
            throw new IllegalArgumentException("兑换码格式不正确");
        }
        return new ResetOperation(UUID.randomUUID().toString(), value, MODE_REDEEM);
    }

    /**
     * The stored operation, or null when nothing or nothing readable is stored.
     */
    public static ResetOperation fromStored(String stored) {
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(stored);
            String requestId = json.getString("request_id");
            String value = json.getString("value");
            String mode = json.getString("mode");
            if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(value) || TextUtils.isEmpty(mode)) {
                return null;
            }
            return new ResetOperation(requestId, value, mode);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean isRedeem() {
        return MODE_REDEEM.equals(mode);
    }

    public String toStorage() {
        JSONObject json = new JSONObject(true);
        json.put("request_id", requestId);
        json.put("value", cardValue);
        json.put("mode", mode);
        return json.toJSONString();
    }

    /**
     * True when a response is this request's, for this account, and reports it done.
     */
    public boolean matches(String owner, String account, String responseRequestId, boolean consumed, boolean redeemed) {
        return !TextUtils.isEmpty(owner) && owner.equals(account) && requestId.equals(responseRequestId)
                && (isRedeem() ? redeemed : consumed);
    }
}
