/*
 * Keeps process-wide request state, a static token and the chosen channel, plus a fluent builder
 * that gathers a URL, headers and timeouts and hands them to a ClientDecorator as one POST.
 * Callers chain setUrl, and optionally setTimeouts, before post, because post reads those fields
 * only when it runs.
 */
package com.galsatro.app;

import com.galsatro.app.api.ApiResponse;
import com.galsatro.app.api.ClientDecorator;
import com.galsatro.app.data.Channel;

import java.util.HashMap;

import unnamed.SignedParamsBuilder;

public abstract class APPV1Client {
    /**
     * Application.onCreate loads this from the "token" preference, falling back to "" when none is
     * stored.
     */
    public static String token = "";
    /**
     * The channel chosen on the Home screen; the VPN notification shows its name.
     */
    public static Channel selectedChannel = null;

    /**
     * Each builder owns the ClientDecorator made in its constructor, so settings on one builder
     * never reach another.
     */
    public static class RequestBuilder {

        public final HashMap headers = new HashMap<>();
        public String url;
        public long connectTimeout = 8;
        public long readTimeout = 5;
        public long writeTimeout = 5;

        public final ClientDecorator client;

        public RequestBuilder(){
            client = new ClientDecorator();
        }

        /**
         * Returns null instead of an empty map, so execute gets null for a request with no
         * headers.
         */
        public HashMap getHeaders(){

            if(headers.size() > 0) return headers;

            return null;
        }

        public RequestBuilder setUrl(String url){
            this.url = url;
            return this;
        }

        /**
         * Passes "POST", the stored url (null if setUrl was never called), headers or null, the
         * signed body, the expected response class and all three timeouts to execute, and returns
         * its result.
         */
        public ApiResponse post(SignedParamsBuilder body, Class responseType){

            return client.execute(
                "POST",
                url,
                this.getHeaders(),
                body,
                    responseType,
                connectTimeout,
                readTimeout,
                writeTimeout
            );
        }

        public RequestBuilder setTimeouts(long connectTimeout, long readTimeout, long writeTimeout){
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            return this;
        }


    }

    public static class ServerException extends Exception{}
}
