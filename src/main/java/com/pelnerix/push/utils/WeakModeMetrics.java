/*
 * Keeps named counters and last-reason strings for polling and burst activity in the app's shared
 * preferences. Each is stored under a WM_ prefix so that snapshot and reset can pick them out from
 * other preferences. inc bumps a counter, addReason builds a per-reason counter key and passes it
 * to inc, and setLastReason stores text. snapshot and snapshotJson read everything back without
 * the prefix.
 */
package com.pelnerix.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class WeakModeMetrics {

    public static final String POLL_ATTEMPT = "poll_attempt";
    public static final String POLL_SUCCESS = "poll_success";
    public static final String POLL_FAILED  = "poll_failed";

    public static final String BURST_ATTEMPT      = "burst_attempt";
    public static final String BURST_STARTED      = "burst_started";
    public static final String BURST_SKIPPED      = "burst_skipped";
    public static final String BURST_CAPPED       = "burst_capped";
    public static final String BURST_STOP_DEADLINE= "burst_stop_deadline";
    public static final String BURST_SOCKET_OPEN  = "burst_socket_open";
    public static final String BURST_SOCKET_CLOSE = "burst_socket_close";
    public static final String BURST_SOCKET_FAIL  = "burst_socket_fail";
    public static final String BURST_START_FAILED = "burst_start_failed";

    private static final String PREFIX = "WM_";

    private WeakModeMetrics() {}

    public static void inc(Context context, String key) {
        if (context == null || key == null || key.trim().isEmpty()) {
            return;
        }
        SharedPreferences prefs = PersistUtil.getPrefs(context);
        String prefKey = PREFIX + key.trim();
        // Counts are kept as decimal strings; a missing or unparsable value restarts from 0, so
        // the first call stores "1".
        long next = parseLong(prefs.getString(prefKey, "0"), 0L) + 1L;
        prefs.edit().putString(prefKey, String.valueOf(next)).apply();
    }

    public static void addReason(Context context, String baseKey, String reason) {
        // Null or blank reasons become "unknown"; otherwise, for example, baseKey burst_skipped
        // with reason " Time Out!" increments WM_burst_skipped_time_out_.
        String safeReason = sanitize(reason == null || reason.trim().isEmpty() ? "unknown" : reason);
        inc(context, baseKey + "_" + safeReason);
    }

    public static void setLastReason(Context context, String key, String reason) {
        if (context == null || key == null || key.trim().isEmpty()) {
            return;
        }
        // Unlike addReason, a blank reason is not replaced and is stored as an empty string.
        String safeReason = sanitize(reason == null ? "unknown" : reason);
        PersistUtil.save(context, PREFIX + key.trim(), safeReason);
    }

    public static Map<String, String> snapshot(Context context) {
        Map<String, String> out = new HashMap<>();
        if (context == null) {
            return out;
        }
        SharedPreferences prefs = PersistUtil.getPrefs(context);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String k = entry.getKey();
            // Only WM_ entries are returned, keyed without the prefix, with every value turned
            // into a string.
            if (k == null || !k.startsWith(PREFIX)) {
                continue;
            }
            Object v = entry.getValue();
            out.put(k.substring(PREFIX.length()), v == null ? "" : String.valueOf(v));
        }
        return out;
    }

    public static String snapshotJson(Context context) {
        try {
            return new JSONObject(snapshot(context)).toString();
        } catch (Exception e) {
            // Any serialization failure yields an empty JSON object instead of an exception.
            return "{}";
        }
    }

    public static void reset(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PersistUtil.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // All WM_ keys are removed in one editor and committed with a single apply, leaving other
        // preferences untouched.
        for (String k : prefs.getAll().keySet()) {
            if (k != null && k.startsWith(PREFIX)) {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    /**
     * Used for stored counts; null or malformed text gives the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Trims, lowercases and replaces every character outside a-z, 0-9, underscore and hyphen with
     * an underscore.
     */
    private static String sanitize(String s) {
        return s.trim().toLowerCase().replaceAll("[^a-z0-9_\\-]", "_");
    }
}
