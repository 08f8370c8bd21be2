package com.galsatro.app.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.api.request.JsonRequest;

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

/**
 * 网络请求过程装饰类
 */
public class ClientDecorator {

    private final String TAG = ClientDecorator.class.getSimpleName();

    /**
     * 组装HTTP请求的Query String
     */
    private String buildHttpQueryString(HashMap<String, String> qs) {
        StringBuilder sb = new StringBuilder();
        // A null or empty map gives an empty string, so the URL gets no '?' at all.
        if (qs == null || qs.isEmpty()) {
            return "";
        }
        try {
            // Only values are URL-encoded and keys are appended as given. Each pair gets a leading
            // '&' that is cut below, e.g. {a=1, b=x y} gives "?a=1&b=x+y" in HashMap order.
            for (Map.Entry<String, String> param : qs.entrySet()) {
                sb.append("&").append(param.getKey()).append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "?" + sb.toString().substring(1);
    }

    /**
     * queryString is appended right after path, so it must be empty or already start with '?'.
     */
    private String buildUrl(String path, String queryString) {
        String host = "android.appservice.example";
        return "https://" + host + "/api/v1/" + path + queryString;
    }

    public <T> ApiResponse<T> request(String requestMethod, String api, HashMap<String, String> query, JsonRequest payloadParams, Class<T> payloadClass) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        return sendRequest(requestMethod, api, query, payloadParams, payloadClass);
    }

    /**
     * Builds a new OkHttpClient for every call and blocks in execute until the response arrives,
     * so it must not run on the Android main thread.
     */
    public <T> ApiResponse<T> sendRequest(String method, String api, HashMap<String, String> query, JsonRequest payloadParams, Class<T> payloadClass) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // 取出调用方法以及JSON内请求参数
        JsonRequest requestPayload = (payloadParams == null) ? new JsonRequest() : payloadParams;
        String payload = requestPayload.build();

        // 创建HTTP请求
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // POST JSON字符串请求
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The body is built for every method, but GET never attaches it.
        RequestBody httpRequestBody = RequestBody.create(payload, mediaType);

        String httpQueryString = buildHttpQueryString(query);
        String httpUrl = buildUrl(api, httpQueryString);

        // 创建HTTP请求
        Request.Builder httpReqBuilder = new Request.Builder();
        // The token is read when each request is built. The default User-Agent is removed before
        // the custom one is added, so only one value is kept.
        httpReqBuilder.addHeader("Access-Token", APPV1Client.accessToken).removeHeader("User-Agent").addHeader("User-Agent", "Netbox Client V1.0").url(httpUrl);
        //----- 按照['get','post','put','delete']请求 -----//
        switch (method) {
            case "POST":
                httpReqBuilder.post(httpRequestBody);
                break;
            case "DELETE":
                httpReqBuilder.delete(httpRequestBody);
                break;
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
        // try-with-resources closes the response and frees its connection even if reading or
        // parsing throws.
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            // A response with no body is parsed as "{}", giving an ApiResponse with default field
            // values.
            String json = (responseBody != null ? responseBody.string() : "{}");
            // Passing payloadClass fills in T, so data is parsed into that class and not a generic
            // JSON object.
            return JSON.parseObject(json, new TypeReference<ApiResponse<T>>(payloadClass) {
            });
        }
    }
}
