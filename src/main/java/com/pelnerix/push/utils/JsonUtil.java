/*
 * Converts SDK objects to and from JSON with one shared Gson, which reads and writes fields
 * directly. toJson reparses Gson's string into an org.json JSONObject; fromJson returns null for
 * null or unparsable input and leaves callers to cast.
 */
package com.pelnerix.push.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/** Converts the SDK's models to and from JSON through their fields. */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {}

    public static JSONObject toJson(Object value) throws JSONException, IllegalAccessException {
        return new JSONObject(GSON.toJson(value));
    }

    public static Object fromJson(String json, Class<?> type) {
        return fromJson(json, (Type) type);
    }

    /** Null for null or unparsable input. */
    public static Object fromJson(String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
