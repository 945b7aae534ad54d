package com.pelnerix.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnerix.push.Config;

import org.json.JSONException;

/**
 * The SDK's stored values (JWT, CID, MOB, the service params, counters), all kept as strings in
 * one preferences file.
 */
public final class PersistUtil {
    private static final String PREFS_NAME = "pelnerix_push";
    private static final String KEY_SERVICE_PARAMS = "SERVICE_PARAMS";

    private PersistUtil() {}

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        save(context, key, String.valueOf(value));
    }

    public static String getData(Context context, String key) {
        return getData(context, key, null);
    }

    public static String getData(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void saveServiceParams(Context context, Config config) throws JSONException, IllegalAccessException {
        save(context, KEY_SERVICE_PARAMS, JsonUtil.toJson(config).toString());
    }

    /** The saved Config, or null when none was saved or it cannot be read. */
    public static Config getServiceParam(Context context) {
        return (Config) JsonUtil.fromJson(getData(context, KEY_SERVICE_PARAMS), Config.class);
    }
}
