/*
 * Builds the channel-list request and supplies the two transports that ChannelHandler chooses
 * between. buildChannelRequest reads the saved channel type and cached list version from SpUtils,
 * decides whether that version may be sent, and passes both endpoint paths to a ChannelHandler.
 * requestSecureChannel sends device info plus an ECDH nonce and ephemeral key, checks the
 * encrypted reply, and parses the decrypted JSON into an ApiResponse of ChannelList.
 * requestPlainChannel posts the same device info to the unencrypted path. The version key includes
 * the session's test flag, so test and normal users keep separate cached versions.
 */
package com.galsatro.app.api;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.api.secure.SecureChannelPayload;
import com.galsatro.app.data.ChannelList;
import com.galsatro.app.data.UserData;

import unnamed.ChannelDao;
import unnamed.EcdhChannelEngine;
import unnamed.SpUtils;
import unnamed.SessionPrefs;
import unnamed.SignedParamsBuilder;

public class ChannelApi extends ApiServer {
    public ApiHandler buildChannelRequest(Context context,
                                          boolean forceRefresh) {
        String channelType = readChannelType(context);
        String cachedVersion = readCachedChannel(context, channelType);
        // The cached version is used only when the call is not forced, the value is non-empty and
        // all digits, and ChannelDao still holds channels of that type. For example "42" with
        // stored channels gives true, while "42a" or a forced refresh gives false, so no version
        // is sent.
        boolean useCache = !forceRefresh
                && !cachedVersion.isEmpty()
                && isNumeric(cachedVersion)
                && canUseCache(context, channelType);

        String securePath = "channel/get2_secure/" + channelType;
        String plainPath = "channel/get2/" + channelType;
        // The secure path doubles as the base path, and params is null because ChannelHandler's
        // execute builds its own parameters from the stored paths and version.
        return new ChannelHandler(this, securePath, null, ChannelList.class, useCache, cachedVersion, securePath, plainPath);
    }

    public final SignedParamsBuilder buildDeviceInfo(String cachedVersion) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("board", Build.BOARD);
        params.addParam("brand", Build.BRAND);
        params.addParam("model", Build.MODEL);
        params.addParam("hardware", Build.HARDWARE);
        params.addParam("product", Build.PRODUCT);
        params.addParam("manufacturer", Build.MANUFACTURER);
        // Leaves out the version for null or empty, so the server then receives only the device
        // fields.
        if (cachedVersion != null && !cachedVersion.isEmpty()) {
            params.addParam("version", cachedVersion);
        }
        return params;
    }

    /**
     * A DAO failure counts as no cache rather than failing the request.
     */
    public final boolean canUseCache(Context context, String channelType) {
        if (context == null || channelType == null || channelType.isEmpty()) {
            return false;
        }
        try {
            return ChannelDao.hasChannelsOfType(context, channelType);
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "general4" when the context is null, the saved value is not a non-empty String, or
     * reading throws.
     */
    public final String readChannelType(Context context) {
        try {
            if (context != null) {
                Object saved = SpUtils.get(context, "channel_type", "general4");
                if (saved instanceof String && ((String) saved).length() > 0) {
                    return (String) saved;
                }
            }
        } catch (Exception ignored) {
        }
        return "general4";
    }

    /**
     * Returns the trimmed stored version, or "" for a null context, a blank type, a non-String or
     * blank value, or an error. It never returns null, which buildChannelRequest relies on when it
     * calls isEmpty.
     */
    public final String readCachedChannel(Context context, String channelType) {
        String type = trimOrEmpty(channelType);
        if (context == null || type.isEmpty()) {
            return "";
        }
        try {
            Object saved = SpUtils.get(context, channelListCacheKey(context, type), "");
            if (saved instanceof String) {
                String version = ((String) saved).trim();
                if (!version.isEmpty()) {
                    return version;
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public final String channelListCacheKey(Context context, String channelType) {
        // For example, type "general4" gives "ChannelListVersion_general4_test1" for a test user
        // and "ChannelListVersion_general4_test0" otherwise.
        return "ChannelListVersion_" + channelType + "_test" + (isTestUser(context) ? 1 : 0);
    }

    public final boolean isTestUser(Context context) {
        UserData userData = context == null ? null : SessionPrefs.getUserData(context);
        // Only getIsTest() == 1 counts; missing user data means not a test user.
        return userData != null && userData.getIsTest() == 1;
    }

    public final String trimOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    public final ApiResponse requestPlainChannel(String url, String cachedVersion) {
        return new APPV1Client.RequestBuilder()
                .setUrl(url)
                .setTimeouts(12L, 8L, 15L)
                .post(buildDeviceInfo(cachedVersion), ChannelList.class);
    }

    public final ApiResponse requestSecureChannel(String url, String cachedVersion) throws Exception {
        SignedParamsBuilder params = buildDeviceInfo(cachedVersion);
        // A new ECDH session is created on each call, and its nonce and public key go out with the
        // device info.
        EcdhChannelEngine.EcdhSession exchange = new EcdhChannelEngine().createSession();
        params.addParam("nonce", exchange.getNonce());
        params.addParam("client_ephemeral_pubkey", exchange.getClientEphemeralPubkey());
        ApiResponse<SecureChannelPayload> apiResponse = new APPV1Client.RequestBuilder()
                .setUrl(url)
                .setTimeouts(12L, 8L, 15L)
                .post(params, SecureChannelPayload.class);
        if (apiResponse == null) {
            throw new Exception("secure apiResponse is null");
        }
        // A server-side failure is returned as an unsuccessful ApiResponse with code, message and
        // time but no data, so ChannelHandler can fall back to the plain path. Missing or
        // malformed replies throw instead.
        if (!apiResponse.isSuccess()) {
            ApiResponse<ChannelList> failure = new ApiResponse<>();
            failure.setCode(apiResponse.getCode());
            failure.setMsg(apiResponse.getMsg());
            failure.setTime(apiResponse.getTime());
            return failure;
        }
        SecureChannelPayload payload = apiResponse.getData();
        if (payload == null) {
            throw new Exception("secure payload is null");
        }
        if (!"ECDH-ES+A256GCM".equals(payload.getAlg())) {
            throw new Exception("secure algorithm mismatch");
        }
        String responseNonce = payload.getNonce();
        // A reply without a nonce is treated as carrying the request's own nonce, so only a
        // present but different nonce fails the check.
        if (responseNonce == null || responseNonce.length() == 0) {
            responseNonce = exchange.getNonce();
        }
        if (!exchange.getNonce().equals(responseNonce)) {
            throw new Exception("secure nonce mismatch");
        }
        String plaintext = exchange.decrypt(
                payload.getServerPubkey(),
                payload.getIv(),
                payload.getTag(),
                payload.getCiphertext(),
                responseNonce
        );
        // The decrypted text is itself a full ApiResponse envelope, so its own code and message
        // decide success.
        ApiResponse<ChannelList> decrypted = JSON.parseObject(plaintext, new TypeReference<ApiResponse<ChannelList>>() {
        });
        if (decrypted == null) {
            throw new Exception("decrypted response is null");
        }
        return decrypted;
    }

}
