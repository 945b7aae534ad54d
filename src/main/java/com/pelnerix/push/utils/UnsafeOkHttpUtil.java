/*
 * Builds an OkHttpClient with the builder's defaults and nothing else configured, wrapping any
 * failure in an unchecked RuntimeException.
 */
package com.pelnerix.push.utils;

import okhttp3.OkHttpClient;

public class UnsafeOkHttpUtil {

    public static OkHttpClient getSafeOkHttpClient() {
        try {
            // Use system default TrustManager
            return new OkHttpClient.Builder()
                    .build();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create OkHttpClient with system trust manager", e);
        }
    }
}
