/*
 * Deduplicates message ids over a 30-minute window, using one static map of id to first-seen time
 * shared by all callers. seen both checks and records an id, while clearExpired sweeps out entries
 * that are never queried again.
 */
package com.pelnerix.push.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class TimedCache {

    private static final long EXPIRE_MINUTES = 30;
    private static final ConcurrentHashMap<String, Long> MAP = new ConcurrentHashMap<>();

    private TimedCache() {}

    /**
     * Returns true if message is duplicate
     */
    public static boolean seen(String messageId) {

        if (messageId == null) return false;

        long now = System.currentTimeMillis();

        Long ts = MAP.get(messageId);

        // An id recorded at time t counts as a repeat until just before t+30min; at exactly 30
        // minutes it has expired.
        if (ts != null && (now - ts) < TimeUnit.MINUTES.toMillis(EXPIRE_MINUTES)) {
            return true;
        }

        if (ts != null) {
            // The two-argument remove drops only this stale timestamp, so a fresher one just
            // stored by another thread survives.
            MAP.remove(messageId, ts);
        }

        // Only the first of two callers with the same new id records it; the other sees a repeat.
        return MAP.putIfAbsent(messageId, now) != null;
    }

    public static void clearExpired() {

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = MAP.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();

            // Uses the same inclusive 30-minute cutoff as seen.
            if ((now - entry.getValue()) >= TimeUnit.MINUTES.toMillis(EXPIRE_MINUTES)) {
                it.remove();
            }
        }
    }
}
