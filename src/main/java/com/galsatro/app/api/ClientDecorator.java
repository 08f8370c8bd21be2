/*
 * Sends one JSON-bodied HTTP request on the calling thread and parses the reply into an
 * ApiResponse. The public entry points differ only in how the body string is made, from a
 * JsonRequest's build() or a SignedParamsBuilder's toSignedJson(). All of them then go through
 * send, which builds an OkHttpClient with the given timeouts, adds the Access-Token and User-Agent
 * headers, picks the HTTP verb and deserialises the body. When the instance token is null,
 * APPV1Client.token is read as each request is built, so a later change to it affects later
 * requests.
 */
package com.galsatro.app.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.api.request.JsonRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import unnamed.ApiUrls;
import unnamed.SignedParamsBuilder;

/**
 * 网络请求过程装饰类
 */
public class ClientDecorator {

    private final String TAG = ClientDecorator.class.getSimpleName();

    /**
     * Access-Token of this decorator's requests; null reads APPV1Client.token when each request is
     * built.
     */
    private final String token;

    public ClientDecorator() {
        this(null);
    }

    public ClientDecorator(String token) {
        this.token = token;
    }

    /**
     * 组装HTTP请求的Query String
     */
    private String buildHttpQueryString(HashMap<String, String> qs) {
        StringBuilder sb = new StringBuilder();
        // A null or empty map yields an empty string, so buildUrl appends nothing.
        if (qs == null || qs.isEmpty()) {
            return "";
        }
        try {
            for (Map.Entry<String, String> param : qs.entrySet()) {
                // Only values are URL-encoded and keys go in as given. Each pair gets a leading
                // '&' and the first one is cut off below, so {q: "a b"} becomes "?q=a+b". HashMap
                // order decides the parameter order.
                sb.append("&").append(param.getKey()).append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "?" + sb.toString().substring(1);
    }

    private String buildUrl(String path, String queryString) {
        // The query string already starts with '?' or is empty, so it is appended as is.
        return ApiUrls.apiUrl(path) + queryString;
    }

    public <T> ApiResponse<T> request(String requestMethod, String api, HashMap<String, String> query, JsonRequest payloadParams, Class<T> payloadClass) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        return sendRequest(requestMethod, api, query, payloadParams, payloadClass);
    }

    /**
     * The same request with a SignedParamsBuilder body (null sends only nonce, timestamp and sign).
     */
    public <T> ApiResponse<T> request(String requestMethod, String api, HashMap<String, String> query, SignedParamsBuilder body, Class<T> payloadClass) throws IOException {
        String payload = (body == null ? new SignedParamsBuilder() : body).toSignedJson();
        // The timeouts are 8 s connect, 5 s read and 5 s write, the same defaults that sendRequest
        // uses.
        return send(requestMethod, api, query, null, payload, payloadClass, 8, 5, 5);
    }

    /**
     * APPV1Client.RequestBuilder's call: extra headers (may be null) and its own timeouts in seconds.
     * An I/O failure is thrown unchecked.
     */
    public ApiResponse execute(String method, String api, HashMap headers, SignedParamsBuilder body, Class payloadClass,
                               long connectTimeout, long readTimeout, long writeTimeout) {
        String payload = (body == null ? new SignedParamsBuilder() : body).toSignedJson();
        try {
            // No query map is passed, so the URL has no query string. The caller's headers are
            // applied after the defaults and may replace them.
            return send(method, api, null, headers, payload, payloadClass, connectTimeout, readTimeout, writeTimeout);
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException; the original exception is the
            // cause.
            throw new UncheckedIOException(e);
        }
    }

    public <T> ApiResponse<T> sendRequest(String method, String api, HashMap<String, String> query, JsonRequest payloadParams, Class<T> payloadClass) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        // 取出调用方法以及JSON内请求参数
        JsonRequest requestPayload = (payloadParams == null) ? new JsonRequest() : payloadParams;
        // A null payloadParams becomes an empty JsonRequest, so a body string is always produced.
        String payload = requestPayload.build();
        return send(method, api, query, null, payload, payloadClass, 8, 5, 5);
    }

    /**
     * Each call builds its own OkHttpClient, so no connection pool or client state is shared
     * between requests.
     */
    private <T> ApiResponse<T> send(String method, String api, HashMap<String, String> query, Map<String, String> headers, String payload, Class<T> payloadClass,
                                    long connectTimeout, long readTimeout, long writeTimeout) throws IOException {
        // 创建HTTP请求
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();

        // POST JSON字符串请求
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The body is created for every method but attached only for POST, DELETE and PUT; GET
        // sends none.
        RequestBody httpRequestBody = RequestBody.create(payload, mediaType);

        String httpQueryString = buildHttpQueryString(query);
        String httpUrl = buildUrl(api, httpQueryString);

        // 创建HTTP请求
        Request.Builder httpReqBuilder = new Request.Builder();
        // The instance token wins and the global token is the fallback. If both are null, the
        // header is sent empty rather than left out.
        String accessToken = token != null ? token : APPV1Client.token;
        // User-Agent is removed before it is added, so only one value is present.
        httpReqBuilder.addHeader("Access-Token", accessToken == null ? "" : accessToken).removeHeader("User-Agent").addHeader("User-Agent", "Netbox Client V1.0").url(httpUrl);
        // header() replaces any value already set, so extra headers can override Access-Token or
        // User-Agent.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpReqBuilder.header(header.getKey(), header.getValue());
            }
        }
        //----- 按照['get','post','put','delete']请求 -----//
        switch (method) {
            // Matching is case-sensitive, so "post" or any unknown verb falls through to GET. A
            // null method throws NullPointerException from the string switch.
            case "POST":
                httpReqBuilder.post(httpRequestBody);
                break;
            case "DELETE":
                httpReqBuilder.delete(httpRequestBody);
                break;
            case "PUT":
            // "PULL" is sent as a PUT.
            case "PULL":
                httpReqBuilder.put(httpRequestBody);
                break;
            default:
                httpReqBuilder.get();
                break;
        }
        Request httpRequest = httpReqBuilder.build();

        //----- 发起HTTP请求 -----//
        Call call = httpClient.newCall(httpRequest);
        // try-with-resources closes the response once its body has been read.
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            // A missing body parses as an empty object. The HTTP status is not checked, so an
            // error reply is parsed like any other.
            String json = (responseBody != null ? responseBody.string() : "{}");
            // Passing payloadClass to the TypeReference binds T, so the generic payload is parsed
            // into that class.
            return JSON.parseObject(json, new TypeReference<ApiResponse<T>>(payloadClass) {
            });
        }
    }
}
