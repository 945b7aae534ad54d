package com.pelnerix.push.utils;

import android.content.Context;

import java.util.Map;

public final class AuthUtil {
    private static final String KEY_UUID = "UUID";

    private AuthUtil() {}

    /** Adds the JWT as a bearer token when there is one, and returns the same map. */
    public static Map<String, String> addJwtTokenHeader(Map<String, String> headers, String jwt) {
        if (jwt != null && !jwt.isBlank()) {
            headers.put("Authorization", "Bearer " + jwt.trim());
        }
        return headers;
    }

    /** This install's id, made once and then kept. */
    public static synchronized String getUUID(Context context) {
        String uuid = PersistUtil.getData(context, KEY_UUID);
        if (uuid == null) {
            uuid = RandomStringGenerator.randomString(32);
            PersistUtil.save(context, KEY_UUID, uuid);
        }
        return uuid;
    }
}
