package com.pelnerix.push.utils;

import com.pelnerix.push.Config;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Blocking JSON POSTs to the push server; call it off the main thread. */
public class RestClientUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;

    private RestClientUtil(OkHttpClient client) {
        this.client = client;
    }

    public static RestClientUtil getRestClient(int timeoutMs) {
        return new RestClientUtil(UnsafeOkHttpUtil.getSafeOkHttpClient().newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build());
    }

    /** The server's own base URL (Config.baseUrl) followed by path. */
    public static String getAddress(Config config, String path) {
        return config.getBaseUrl() + path;
    }

    /** Sends body (an empty body when null) and returns the answer's text, whatever its status. */
    public String post(String url, String body, Map<String, String> headers) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body == null ? "" : body, JSON));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body() == null ? null : response.body().string();
        }
    }
}
