/*
 * Polls the server for notifications in weak connection mode as a self-rescheduling WorkManager
 * job, shows each returned notification, and after a successful poll may start a short socket
 * service burst. Each run enqueues the next run under one unique name with REPLACE, so only one
 * follow-up poll is pending at a time. A chain of config, identity, cooldown and device-power
 * checks decides whether a burst starts and for how long. Counters and skip reasons go to
 * WeakModeMetrics, and a snapshot of them is pushed to the backend at most once per two minutes.
 * Two persisted timestamps, for the last burst and the last metrics push, carry state between
 * runs.
 */
package com.pelnerix.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelnerix.push.connectors.ConnectorModeEnum;
import com.pelnerix.push.model.ResponseModel;
import com.pelnerix.push.model.ResponseModelNotification;
import com.pelnerix.push.model.PelnerixNotification;
import com.pelnerix.push.service.SocketService;
import com.pelnerix.push.utils.AuthUtil;
import com.pelnerix.push.utils.IntentMessageBus;
import com.pelnerix.push.utils.JsonUtil;
import com.pelnerix.push.utils.NotificationUtil;
import com.pelnerix.push.utils.PersistUtil;
import com.pelnerix.push.utils.RestClientUtil;
import com.pelnerix.push.utils.ToastUtil;
import com.pelnerix.push.utils.WeakModeMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Worker for polling messages in weak network mode.
 * Handles scheduled polling of notifications from the server.
 */
public class PullMessagesWorker extends Worker {
    private static final String TAG = "PullMessagesWorker";
    private static final String POLL_NEXT_WORK_NAME = "poll-messages-next";
    /**
     * Minimum gap between metrics pushes: 2 * 60 * 1000 = 120000 ms.
     */
    private static final long METRICS_PUSH_MIN_INTERVAL_MS = 2 * 60 * 1000L;
    /**
     * Poll interval that scheduleNext uses only when config is null.
     */
    private static final int DEFAULT_WEAK_POLL_MINUTES = 5;
    /**
     * A battery percentage at or below this value, while not charging or full, denies a burst.
     */
    private static final int LOW_BATTERY_PERCENT = 15;
    /**
     * Epoch milliseconds stored as a string, written only after the backend answers a metrics push
     * with code 1000.
     */
    private static final String KEY_LAST_METRICS_PUSH_AT = "WEAK_METRICS_LAST_PUSH_AT_MS";
    /**
     * Epoch milliseconds stored as a string, written only after the burst service start returns
     * true; an absent or unparsable value reads as 0, meaning no earlier burst.
     */
    private static final String KEY_LAST_BURST_AT = "WEAK_BURST_LAST_AT_MS";

    /**
     * Read once per worker instance from the persisted service params. When it is null, doWork
     * only records a failure and reschedules, and the gate and metrics push both return early.
     */
    private final Config config;

    public PullMessagesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        config = PersistUtil.getServiceParam(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Counted before any check, so runs that stop on a missing config still count as attempts.
        WeakModeMetrics.inc(context, WeakModeMetrics.POLL_ATTEMPT);

        if (config == null) {
            Log.w(TAG, "Config is null in PullMessagesWorker, retrying later");
            WeakModeMetrics.inc(context, WeakModeMetrics.POLL_FAILED);
            WeakModeMetrics.addReason(context, WeakModeMetrics.POLL_FAILED, "config_missing");
            // With config null this schedules at the default 5 minutes. Returning retry also asks
            // WorkManager to rerun this work under its own backoff.
            scheduleNext();
            return Result.retry();
        }

        // Schedule next run first to ensure continuity even if current work fails
        scheduleNext();

        boolean success = false;
        // Collects debug text that the finally block shows as a toast. Outside debug mode it stays
        // empty and is never shown.
        String msg = "";

        if (config.isDebugMode()) {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            msg = "Worker run at " + formatter.format(currentTime) + " \r\n";
        }

        Log.d(TAG, "----- Start work -----");
        try {
            Log.d(TAG, JsonUtil.toJson(config).toString());
        } catch (JSONException | IllegalAccessException e) {
            // This return sits outside the request block, so its finally does not run and no
            // metrics push happens on this path.
            return Result.failure();
        }

        try {
            // The client is built with a 10-second timeout. The request sends a null body with
            // only the JWT header read from persisted storage.
            RestClientUtil restApi = RestClientUtil.getRestClient(10 * 1000);
            Map<String, String> headers = AuthUtil.addJwtTokenHeader(
                new HashMap<>(), 
                PersistUtil.getData(context, "JWT")
            );
            
            Log.d(TAG, RestClientUtil.getAddress(config, "getNotificationsWeakMode"));
            if (config.isDebugMode()) {
                msg = msg + "calling " + RestClientUtil.getAddress(config, "getNotificationsWeakMode") + " \r\n";
            }
            
            String response = restApi.post(
                RestClientUtil.getAddress(config, "getNotificationsWeakMode"), 
                null, 
                headers
            );
            
            Log.d(TAG, response);
            // A response that can't be parsed into the model yields null, and that is handled as a
            // failed code below.
            ResponseModelNotification responseModel =
                (ResponseModelNotification) JsonUtil.fromJson(response, ResponseModelNotification.class);
            
            // Gives the text used in the failure reason, e.g. a null model gives "api_code_null"
            // and code 500 gives "api_code_500".
            String code = responseModel != null ? String.valueOf(responseModel.getCode()) : "null";
            // Only code 1000 counts as success. Other codes are recorded as POLL_FAILED, yet the
            // method still returns success, so WorkManager doesn't retry.
            if (responseModel != null && responseModel.getCode() == 1000) {
                success = true;
                WeakModeMetrics.inc(context, WeakModeMetrics.POLL_SUCCESS);
            } else {
                success = false;
                WeakModeMetrics.inc(context, WeakModeMetrics.POLL_FAILED);
                WeakModeMetrics.addReason(context, WeakModeMetrics.POLL_FAILED, "api_code_" + code);
            }
            
            if (config.isDebugMode()) {
                msg = msg + "call succeed with code " + code + " \r\n";
            }

            // Process notifications if successful
            if (success && responseModel.getData() != null) {
                Log.d(TAG, "response size:" + responseModel.getData().size());
                if (config.isDebugMode()) {
                    msg = msg + "row returned count is " + responseModel.getData().size();
                }

                // Each notification gets its own extras map. Timestamp and date are added when
                // non-null, and the string fields only when non-null and non-blank.
                for (PelnerixNotification n : responseModel.getData()) {
                    // Build extras
                    Map<String, String> extrasToAttach = new HashMap<>();
                    if (n.getTimestamp() != null) {
                        extrasToAttach.put("timestamp", String.valueOf(n.getTimestamp()));
                    }
                    if (n.getDate() != null) {
                        // The date is written as an ISO-8601 UTC instant string via toInstant.
                        extrasToAttach.put("date", n.getDate().toInstant().toString());
                    }
                    if (n.getKey() != null && !n.getKey().isBlank()) {
                        extrasToAttach.put("key", n.getKey());
                    }
                    if (n.getTag() != null && !n.getTag().isBlank()) {
                        extrasToAttach.put("tag", n.getTag());
                    }
                    if (n.getChannel() != null && !n.getChannel().isBlank()) {
                        extrasToAttach.put("channel", n.getChannel());
                    }
                    if (n.getIcon() != null && !n.getIcon().isBlank()) {
                        extrasToAttach.put("icon", n.getIcon());
                    }
                    if (n.getBadge() != null && !n.getBadge().isBlank()) {
                        extrasToAttach.put("badge", n.getBadge());
                    }
                    if (n.getImage() != null && !n.getImage().isBlank()) {
                        extrasToAttach.put("image", n.getImage());
                    }
                    if (n.getVibrate() != null && !n.getVibrate().isBlank()) {
                        extrasToAttach.put("vibrate", n.getVibrate());
                    }
                    if (n.getRequireInteraction() != null && !n.getRequireInteraction().isBlank()) {
                        extrasToAttach.put("requireInteraction", n.getRequireInteraction());
                    }
                    if (n.getSound() != null && !n.getSound().isBlank()) {
                        extrasToAttach.put("sound", n.getSound());
                    }

                    // A null or blank title falls back to the channel name, and an empty extras
                    // map is passed as null rather than empty.
                    NotificationUtil.get().showNotificationCompat(
                        context,
                        n.getId(),
                        (n.getTitle() == null || n.getTitle().isBlank()) ? n.getChannel() : n.getTitle(),
                        n.getMessage(),
                        extrasToAttach.isEmpty() ? null : extrasToAttach,
                        config
                    );
                }

                // Notify listeners that messages were loaded
                Intent update = new Intent("message");
                // Sent once after the loop on the shared message bus, whenever the code is 1000
                // and data is non-null, even if the list was empty.
                update.putExtra("channel", "messages");
                update.putExtra("message", "load");
                update.putExtra("route", "weak-rest");
                IntentMessageBus.getInstance().sendMessage(update);
            }

            // Depends only on the response code, so a successful poll with no data can still start
            // a burst.
            if (success) {
                maybeStartWeakBurst(context);
            }

            return Result.success();
        } catch (Exception e) {
            // Any exception in request, parsing or display counts as POLL_FAILED with reason
            // "exception" and ends in retry, even if some notifications were already shown.
            msg = msg + "Error: " + e.getMessage();
            Log.e(TAG, "Error in PullMessagesWorker", e);
            WeakModeMetrics.inc(context, WeakModeMetrics.POLL_FAILED);
            WeakModeMetrics.addReason(context, WeakModeMetrics.POLL_FAILED, "exception");
            return Result.retry();
        } finally {
            // Runs on every exit from the request block, including success and retry. Its
            // exceptions are swallowed so they can't replace the Result already chosen.
            try {
                maybePushWeakMetrics(context);
            } catch (Exception ignored) {
            }
            if (config.isDebugMode()) {
                ToastUtil.showToast(getApplicationContext(), msg);
            }
        }
    }

    /**
     * Every call counts a BURST_ATTEMPT. Each outcome other than a started service, namely a
     * denied gate, a false start or an exception, records exactly one skip with its reason. The
     * last-burst time is saved only after a real start, so the cooldown counts from that point.
     */
    private void maybeStartWeakBurst(Context context) {
        WeakModeMetrics.inc(context, WeakModeMetrics.BURST_ATTEMPT);
        try {
            GateDecision gate = evaluateBurstGate(context);
            if (!gate.allowed) {
                recordBurstSkip(context, gate.reason);
                return;
            }

            int burstSeconds = gate.burstSeconds;
            // The capped count is recorded before the start, so it also counts when the start then
            // fails.
            if (gate.cappedByPowerSave) {
                WeakModeMetrics.inc(context, WeakModeMetrics.BURST_CAPPED);
                WeakModeMetrics.addReason(context, WeakModeMetrics.BURST_CAPPED, "power_save");
                Log.d(TAG, "Burst duration capped by power-save mode: " + burstSeconds + "s");
            }

            boolean started = startWeakBurstSocket(context, burstSeconds);
            if (started) {
                PersistUtil.save(context, KEY_LAST_BURST_AT, String.valueOf(System.currentTimeMillis()));
                WeakModeMetrics.inc(context, WeakModeMetrics.BURST_STARTED);
                Log.i(TAG, "Weak realtime burst started for " + burstSeconds + "s");
            } else {
                recordBurstSkip(context, "start_service_failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "Weak burst start failed", e);
            recordBurstSkip(context, "exception");
        }
    }

    /**
     * The config is saved as service params before the intent is built from it. The duration extra
     * is clamped to at least 10 seconds, e.g. 4 becomes 10. An exception records
     * BURST_START_FAILED and returns false, and the caller then also records a skip.
     */
    private boolean startWeakBurstSocket(Context context, int burstSeconds) {
        try {
            PersistUtil.saveServiceParams(context, config);
            Intent it = PushApi.socketIntent(context, config);
            it.putExtra("nonotif", true);
            it.putExtra("burstMode", true);
            it.putExtra("burstDurationSec", Math.max(10, burstSeconds));
            // From Android 8 a background app may start it only as a foreground service. A null
            // ComponentName counts as not started. Any non-null result counts as started.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(it) : context.startService(it)) != null;
        } catch (Exception e) {
            Log.w(TAG, "Could not start weak burst socket service", e);
            WeakModeMetrics.inc(context, WeakModeMetrics.BURST_START_FAILED);
            WeakModeMetrics.addReason(context, WeakModeMetrics.BURST_START_FAILED, "start_exception");
            return false;
        }
    }

    /**
     * Any parse error returns the fallback, including a null value, since Long.parseLong throws
     * NumberFormatException on null.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The checks run in a fixed order and the first failing one decides the reason, so the
     * reported reason is the earliest check that failed. Config checks come first, then persisted
     * state, then system-service queries.
     */
    private GateDecision evaluateBurstGate(Context context) {
        if (config == null) return GateDecision.deny("config_missing");
        if (config.getConnectionMode() != ConnectorModeEnum.WEAK) return GateDecision.deny("mode_not_weak");
        if (!config.isWeakBurstEnabled()) return GateDecision.deny("disabled_by_config");
        if (SocketService.isServiceRunning()) return GateDecision.deny("service_running");
        if (!hasIdentityData(context)) return GateDecision.deny("identity_missing");

        int cooldownSec = config.resolveWeakBurstCooldownSeconds();
        long now = System.currentTimeMillis();
        // E.g. with a 300 s cooldown and a last burst 120000 ms ago, 120000 < 300000 gives
        // "cooldown". The int seconds value is multiplied by a long literal, so the product is
        // computed as a long.
        long lastBurstAt = parseLong(PersistUtil.getData(context, KEY_LAST_BURST_AT, "0"), 0L);
        if (lastBurstAt > 0L) {
            long elapsedMs = now - lastBurstAt;
            if (elapsedMs < cooldownSec * 1000L) {
                return GateDecision.deny("cooldown");
            }
        }

        if (isBackgroundRestricted(context)) return GateDecision.deny("background_restricted");
        if (isLowBatteryAndNotCharging(context)) return GateDecision.deny("battery_low");
        if (isDeviceIdle(context)) return GateDecision.deny("device_idle");

        int burstSeconds = config.resolveWeakBurstSeconds();
        boolean cappedByPowerSave = false;
        // Power-save mode lowers the duration to the configured minimum when that is smaller, e.g.
        // 60 and 20 give 20. A smaller resolved value is kept as it is.
        if (isPowerSaveMode(context)) {
            burstSeconds = Math.min(burstSeconds, config.getWeakBurstMinSeconds());
            cappedByPowerSave = true;
        }
        // Zero or negative seconds deny the burst. Positive values below 10 are raised to 10 by
        // allow, e.g. 5 becomes 10.
        if (burstSeconds <= 0) return GateDecision.deny("burst_zero");
        return GateDecision.allow(burstSeconds, cappedByPowerSave);
    }

    /**
     * Also stores the reason as the most recent skip reason under its own key, besides the counter
     * and the per-reason tally.
     */
    private void recordBurstSkip(Context context, String reason) {
        WeakModeMetrics.inc(context, WeakModeMetrics.BURST_SKIPPED);
        WeakModeMetrics.addReason(context, WeakModeMetrics.BURST_SKIPPED, reason);
        WeakModeMetrics.setLastReason(context, "burst_last_skip_reason", reason);
        Log.d(TAG, "Burst skipped. reason=" + reason);
    }

    /**
     * Best-effort push of rolling weak-mode counters to backend for monitoring.
     * The push is rate-limited.
     */
    private void maybePushWeakMetrics(Context context) {
        // Each early return here leaves the stored push time unchanged: not weak mode, inside the
        // two-minute window, no JWT, or an empty snapshot.
        if (config == null || config.getConnectionMode() != ConnectorModeEnum.WEAK) return;
        boolean debugToast = config.isDebugMode();

        long now = System.currentTimeMillis();
        if (!shouldPushMetrics(now, context)) {
            return;
        }

        // The token is trimmed here and again for the header, so a token of only whitespace stops
        // the push.
        String jwtToken = PersistUtil.getData(context, "JWT", "");
        if (jwtToken == null || jwtToken.trim().isEmpty()) return;

        Map<String, String> metrics = WeakModeMetrics.snapshot(context);
        if (metrics == null || metrics.isEmpty()) return;

        try {
            HashMap<String, String> headers = new HashMap<>();
            AuthUtil.addJwtTokenHeader(headers, jwtToken.trim());

            WeakMetricsReportPayload payload = new WeakMetricsReportPayload();
            payload.sdkVersion = "1.1.67";
            payload.mode = config.getConnectionMode().name();
            payload.clientType = "android";
            payload.capturedAtMillis = now;
            payload.metrics = metrics;
            if (debugToast) {
                String countedMsg = "weakMetrics sending... counters=" + metrics.size();
                Log.d(TAG, countedMsg);
                ToastUtil.showToast(context, countedMsg);
            }

            String response = RestClientUtil.getRestClient(6000).post(
                RestClientUtil.getAddress(config, "weakMetrics"),
                JsonUtil.toJson(payload).toString(),
                headers
            );
            // Only code 1000 saves the push time. A rejected or thrown push is tried again on the
            // next run instead of waiting out the interval.
            ResponseModel model = (ResponseModel) JsonUtil.fromJson(response, ResponseModel.class);
            if (model != null && model.getCode() == 1000) {
                PersistUtil.save(context, KEY_LAST_METRICS_PUSH_AT, String.valueOf(now));
                if (debugToast) {
                    Log.d(TAG, "weakMetrics sent successfully");
                    ToastUtil.showToast(context, "weakMetrics sent successfully");
                }
            } else {
                // -1 stands for a response that could not be parsed into a model.
                int code = model == null ? -1 : model.getCode();
                Log.d(TAG, "weakMetrics push rejected. code=" + code);
                if (debugToast) {
                    ToastUtil.showToast(context, "weakMetrics rejected. code=" + code);
                }
            }
        } catch (Exception e) {
            // Metrics push must never fail the polling flow.
            Log.d(TAG, "weakMetrics push failed: " + e.getMessage());
            if (debugToast) {
                ToastUtil.showToast(context, "weakMetrics failed: " + e.getMessage());
            }
        }
    }

    /**
     * With no stored time, last is 0 and the difference is far above 120000, so the first push
     * goes ahead. E.g. a push 100 s ago gives 100000 < 120000 and returns false.
     */
    private boolean shouldPushMetrics(long now, Context context) {
        long last = parseLong(PersistUtil.getData(context, KEY_LAST_METRICS_PUSH_AT, "0"), 0L);
        return (now - last) >= METRICS_PUSH_MIN_INTERVAL_MS;
    }

    /**
     * All three persisted values, CID, JWT and MOB, must be non-null and non-blank after trimming.
     */
    private boolean hasIdentityData(Context context) {
        String cid = PersistUtil.getData(context, "CID", "");
        String jwt = PersistUtil.getData(context, "JWT", "");
        String mob = PersistUtil.getData(context, "MOB", "");
        return cid != null && !cid.trim().isEmpty() &&
            jwt != null && !jwt.trim().isEmpty() &&
            mob != null && !mob.trim().isEmpty();
    }

    /**
     * Always false below Android P, where the check does not exist. Exceptions also give false, so
     * an unknown state doesn't block the burst.
     */
    private boolean isBackgroundRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isBackgroundRestricted();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reports Doze idle mode, and any failure counts as not idle.
     */
    private boolean isDeviceIdle(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isDeviceIdleMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Failures count as not in power-save mode, so the duration is then left uncapped.
     */
    private boolean isPowerSaveMode(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so no receiver stays
     * registered. E.g. level 14 of scale 100 gives 14, and level 3 of scale 20 gives 15, both low
     * unless charging or full. A level or scale of zero or less, including the -1 default, returns
     * false.
     */
    private boolean isLowBatteryAndNotCharging(Context context) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent status = context.registerReceiver(null, filter);
            if (status == null) return false;
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int battState = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = battState == BatteryManager.BATTERY_STATUS_CHARGING
                || battState == BatteryManager.BATTERY_STATUS_FULL;
            if (level <= 0 || scale <= 0) return false;
            int pct = Math.round((level * 100f) / scale);
            return !charging && pct <= LOW_BATTERY_PERCENT;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Immutable result of the gate. deny carries a reason and zero seconds. allow carries no
     * reason and at least 10 seconds.
     */
    private static final class GateDecision {
        final boolean allowed;
        final String reason;
        final int burstSeconds;
        final boolean cappedByPowerSave;

        private GateDecision(boolean allowed, String reason, int burstSeconds, boolean cappedByPowerSave) {
            this.allowed = allowed;
            this.reason = reason;
            this.burstSeconds = burstSeconds;
            this.cappedByPowerSave = cappedByPowerSave;
        }

        static GateDecision deny(String reason) {
            return new GateDecision(false, reason, 0, false);
        }

        static GateDecision allow(int burstSeconds, boolean cappedByPowerSave) {
            return new GateDecision(true, null, Math.max(10, burstSeconds), cappedByPowerSave);
        }
    }

    /**
     * Plain holder that JsonUtil.toJson serializes into the metrics request body.
     */
    private static class WeakMetricsReportPayload {
        String sdkVersion;
        String mode;
        String clientType;
        Long capturedAtMillis;
        Map<String, String> metrics;
    }

    /**
     * The interval is at least one minute, so a configured 0 or a negative value becomes 1. The
     * next run needs a connected network, and if it returns retry, backoff is exponential from one
     * minute. REPLACE under the fixed name swaps any pending request for this one, so calls from
     * repeated runs don't stack.
     */
    private void scheduleNext() {
        int next = Math.max(1,
            config != null ? config.getWeakPollIntervalMinutes() : DEFAULT_WEAK_POLL_MINUTES);
        Constraints c = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest nextRequest = new OneTimeWorkRequest.Builder(PullMessagesWorker.class)
            .setInitialDelay(next, TimeUnit.MINUTES)
            .setConstraints(c)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build();

        WorkManager.getInstance(getApplicationContext())
            .enqueueUniqueWork(POLL_NEXT_WORK_NAME, ExistingWorkPolicy.REPLACE, nextRequest);
    }
}
