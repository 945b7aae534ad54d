/*
 * Suppresses repeated notifications by reducing each one to a key and remembering that key for
 * thirty minutes in a static map shared across threads. The key comes from an explicit id when one
 * is present, and otherwise from a hash of channel, title and body; either form gets a record time
 * from the data map appended when one parses. isDuplicate builds the key, checks it and records
 * it. After recording a new key it sweeps expired entries, but only once the map holds 400 or
 * more.
 */
package com.pelnerix.push.utils;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight duplicate guard for incoming notifications.
 */
public final class NotificationDedupUtil {

    /** 30-minute deduplication window (ms). */
    private static final long DEDUPE_WINDOW_MS = 30 * 60 * 1000L;
    /**
     * Maps each key to its expiry time in epoch milliseconds; entries leave only through the
     * conditional removes below.
     */
    private static final ConcurrentHashMap<String, Long> CACHE = new ConcurrentHashMap<>();

    private NotificationDedupUtil() {}

    public static boolean isDuplicate(String eventId, String title, String body, Map<String, String> data) {
        String key = buildKey(eventId, title, body, data);
        // A key that cannot be built is reported as new and is never recorded, so such
        // notifications are never suppressed.
        if (key == null || key.isBlank()) {
            return false;
        }

        long now = System.currentTimeMillis();

        Long expiresAt = CACHE.get(key);
        if (expiresAt != null && now < expiresAt) {
            return true; // duplicate; the existing expiry is kept
        }

        // This runs only for new or expired keys, so repeats never extend the window. Of two
        // callers with the same new key, only the first records it; the other sees a duplicate.
        if (expiresAt != null) {
            // The two-argument remove deletes only if the stored expiry is still the one read
            // above, so a fresh record written meanwhile by another thread survives.
            CACHE.remove(key, expiresAt);
        }
        if (CACHE.putIfAbsent(key, now + DEDUPE_WINDOW_MS) != null) {
            return true;
        }
        // Cleanup runs only on the path that recorded a new key, never for duplicates.
        cleanup(now);
        return false;
    }

    private static String buildKey(String eventId, String title, String body, Map<String, String> data) {
        // Id priority is eventId, then data "id", "key", "tag". For example, eventId "abc" with
        // timestamp "1700000000" gives "id|abc|t|1700000000000".
        String explicitId = firstNotBlank(eventId, get(data, "id"), get(data, "key"), get(data, "tag"));
        long recordTime = parseRecordTime(data);
        if (explicitId != null) {
            return recordTime > 0 ? ("id|" + explicitId + "|t|" + recordTime) : ("id|" + explicitId);
        }

        String channel = get(data, "channel");
        // Missing parts become empty strings, so channel "c" with null title and body "b" joins to
        // "c||b".
        String fallback = (channel == null ? "" : channel)
                + "|" + (title == null ? "" : title)
                + "|" + (body == null ? "" : body);

        if (fallback.isBlank()) {
            return null;
        }
        // The key holds the 32-bit hashCode of the joined text, not the text, so different
        // contents with equal hashes share a key.
        return recordTime > 0 ? ("content|" + fallback.hashCode() + "|t|" + recordTime)
                : ("content|" + fallback.hashCode());
    }

    /**
     * A positive "timestamp" wins over "date"; -1 means neither gave a usable time, and buildKey
     * then leaves the time out of the key.
     */
    private static long parseRecordTime(Map<String, String> data) {
        long tsMs = parseTimestamp(get(data, "timestamp"));
        if (tsMs > 0) {
            return tsMs;
        }
        return parseDate(get(data, "date"));
    }

    /**
     * Returns -1 for blank, non-numeric or non-positive input; positive values come back in
     * milliseconds.
     */
    private static long parseTimestamp(String value) {
        if (value == null || value.isBlank()) {
            return -1L;
        }
        try {
            long raw = Long.parseLong(value.trim());
            if (raw <= 0) {
                return -1L;
            }
            // Normalize seconds to milliseconds when needed.
            return raw < 10_000_000_000L ? raw * 1000L : raw;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Parses an ISO-8601 instant; any parse failure gives -1.
     */
    private static long parseDate(String value) {
        if (value == null || value.isBlank()) {
            return -1L;
        }
        try {
            return Instant.parse(value.trim()).toEpochMilli();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * A null map, a missing entry and a blank value all give null; other values come back trimmed.
     */
    private static String get(Map<String, String> data, String key) {
        if (data == null || key == null) {
            return null;
        }
        String value = data.get(key);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String firstNotBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Drops entries whose expiry is at or before now; the conditional remove spares an entry that
     * another thread has rewritten during the sweep.
     */
    private static void cleanup(long now) {
        if (CACHE.size() < 400) {
            return;
        }
        for (Map.Entry<String, Long> entry : CACHE.entrySet()) {
            if (entry.getValue() <= now) {
                CACHE.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
