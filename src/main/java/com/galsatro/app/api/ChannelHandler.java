/*
 * Runs the channel-list request against the secure endpoint first and falls back to the plain
 * endpoint. It reports through the inherited notify methods like any other request. It is created
 * by ChannelApi.buildChannelRequest, and its execute override replaces the single base request
 * while still going through dispatch, so delay and lifecycle binding apply unchanged.
 */
package com.galsatro.app.api;

import com.galsatro.app.APPV1Client;

import unnamed.SignedParamsBuilder;

public class ChannelHandler extends ApiServer.ApiHandler<Object> {
    private final ChannelApi channelApi;
    private final String cachedVersion;
    private final String securePath;
    private final String plainPath;
    private final boolean useCache;

    public ChannelHandler(ChannelApi channelApi,
                          String path,
                          SignedParamsBuilder params,
                          Class responseType,
                          boolean useCache,
                          String cachedVersion,
                          String securePath,
                          String plainPath) {

        // A qualified superclass call is required because ApiHandler is an inner class; it ties
        // this handler to channelApi's main-thread handler.
        channelApi.super(path, params, responseType);
        this.channelApi = channelApi;
        this.useCache = useCache;
        this.cachedVersion = cachedVersion;
        this.securePath = securePath;
        this.plainPath = plainPath;
    }

    @Override
    public void execute(String path,
                        SignedParamsBuilder params,
                        ApiServer.ApiHandler handler,
                        Class<?> responseType) {
        // Without a token the request fails before dispatch, and error and complete are posted
        // straight away with no network call.
        if (APPV1Client.token == null || APPV1Client.token.trim().isEmpty()) {
            handler.notifyError(new IllegalStateException("access token is empty"));
            handler.notifyComplete();
            return;
        }

        dispatch(() -> {
            try {
                // Null means device info is sent without a version parameter.
                String usedVersion = useCache ? cachedVersion : null;
                ApiResponse apiResponse = null;
                Exception secureException = null;
                // The encrypted endpoint is tried first; the plain one serves as fallback.
                try {
                    apiResponse = channelApi.requestSecureChannel(securePath, usedVersion);
                } catch (Exception ex) {
                    secureException = ex;
                }

                try {
                    // The plain endpoint is tried when the secure attempt threw or was
                    // unsuccessful. It replaces the secure result only if it succeeds or there was
                    // no secure result; if both return failures, the secure failure is kept.
                    if (apiResponse == null || (!apiResponse.isSuccess())) {
                        ApiResponse plainResponse = channelApi.requestPlainChannel(plainPath, usedVersion);
                        if (plainResponse != null && (plainResponse.isSuccess() || apiResponse == null)) {
                            apiResponse = plainResponse;
                        }
                    }
                } catch (Exception plainException) {
                    // Attaches the secure error as suppressed so that both causes reach onError.
                    if (secureException != null) {
                        plainException.addSuppressed(secureException);
                    }
                    throw plainException;
                }

                // Reached only when neither attempt produced a response; the secure error is
                // preferred over a generic message.
                if (apiResponse == null) {
                    if (secureException != null) {
                        throw secureException;
                    }
                    throw new Exception("channel apiResponse is null");
                }
                handler.notifyResult(apiResponse);
            } catch (Exception e) {
                e.printStackTrace();
                handler.notifyError(e);
            } finally {
                handler.notifyComplete();
            }
        });
    }
}
