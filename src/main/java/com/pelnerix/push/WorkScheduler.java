/*
 * Schedules and cancels the SDK's background work through WorkManager unique work names. Weak
 * message polling is one-time work queued under "poll-messages-next", and any older periodic or
 * warm-up polling names are cancelled first. The service-saver request shares its name with
 * ServiceSaverWorker, which re-enqueues itself under that name. The debug helpers block on
 * WorkManager futures, so they suit background threads.
 */
package com.pelnerix.push;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to manage polling and service-saver tasks using androidx.work.
 *
 * Provides methods to:
 *
 *   Schedule and cancel one-time weak polling tasks
 *   Cancel legacy periodic and warm-up polling tasks
 *   Schedule and cancel the service-saver task
 *   Log active WorkManager jobs for debugging
 *
 */
public class WorkScheduler {

    private static final String TAG = "WorkScheduler";

    /**
     * The periodic and warm-up names are never enqueued here; they exist only so
     * cancelLegacyWeakPolling can remove earlier work left under them.
     */
    private static final String POLL_PERIODIC_WORK_NAME = "poll-messages-periodic";
    private static final String POLL_WARMUP_WORK_NAME = "poll-messages-warmup";
    private static final String POLL_NEXT_WORK_NAME = "poll-messages-next";
    private static final int DEFAULT_WEAK_POLL_MINUTES = 5;
    private static final String SERVICE_SAVER_WORK_NAME = "service-saver";

    /**
     * Logs all WorkInfo entries currently scheduled via WorkManager.
     * Useful for debugging scheduled and queued jobs.
     */
    public static void logAllWorkInfos(Context context) {
        try {
            // Querying with every WorkInfo.State lists all work, including finished and cancelled
            // entries, and get() blocks until the query finishes.
            List<WorkInfo> workInfos = WorkManager.getInstance(context)
                    .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values()))
                    .get();

            Log.d("WorkManagerDebug", "----- All scheduled works -----");
            for (WorkInfo info : workInfos) {
                Log.d("WorkManagerDebug", "id=" + info.getId()
                        + ", state=" + info.getState()
                        + ", tags=" + info.getTags()
                        + ", runAttempt=" + info.getRunAttemptCount());
            }
            Log.d("WorkManagerDebug", "--------------------------------");
        } catch (Exception e) {
            Log.e("WorkManagerDebug", "Error while reading WorkInfos", e);
        }
    }

    public static void scheduleMessagePolling(Context context, Class<? extends ListenableWorker> workerClass) {
        // The defaults chain through the overloads: five minutes, then a fifteen second initial
        // delay.
        scheduleMessagePolling(context, workerClass, DEFAULT_WEAK_POLL_MINUTES);
    }

    public static void scheduleMessagePolling(Context context, Class<? extends ListenableWorker> workerClass, int intervalMinutes) {
        scheduleMessagePolling(context, workerClass, intervalMinutes, 15);
    }

    public static void scheduleMessagePolling(Context context, Class<? extends ListenableWorker> workerClass, int intervalMinutes, int initialDelaySeconds) {
        Log.d(TAG, "Starting weak polling orchestrator for worker: " + workerClass.getSimpleName());
        // Inputs are clamped to at least 1, so for example an interval of 0 becomes 1 minute and a
        // delay of -5 becomes 1 second.
        int safeIntervalMinutes = Math.max(1, intervalMinutes);
        int safeDelaySeconds = Math.max(1, initialDelaySeconds);
        // Legacy polling names are cleared first, so work still queued under them does not run
        // beside the new chain.
        cancelLegacyWeakPolling(context);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(constraints)
                .setInitialDelay(safeDelaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();

        // REPLACE cancels any pending or running request under this name, so calling again
        // restarts the delay instead of stacking extra polls.
        WorkManager.getInstance(context).enqueueUniqueWork(
                POLL_NEXT_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );

        Log.d(TAG, "Weak polling warm-up enqueued (interval=" + safeIntervalMinutes + "m, delay=" + safeDelaySeconds + "s)");
        // Blocks the caller until WorkManager returns the status of the request just enqueued.
        logCurrentWorkStatus(context);
    }

    public static void scheduleServiceSaver(Context context, Class<? extends ListenableWorker> workerClass) {
        Log.d(TAG, "Starting scheduleServiceSaver for worker: " + workerClass.getSimpleName());
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(constraints)
                .setInitialDelay(30L, TimeUnit.SECONDS)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        80L,
                        TimeUnit.SECONDS
                )
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(
                SERVICE_SAVER_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );
        Log.d(TAG, "service-saver enqueued.");
    }

    public static void cancelServiceSaver(Context context) {
        // Cancels the whole service-saver chain, because every run is enqueued under this one
        // name.
        WorkManager.getInstance(context).cancelUniqueWork(SERVICE_SAVER_WORK_NAME);
    }

    public static void cancelLegacyWeakPolling(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork(POLL_PERIODIC_WORK_NAME);
        workManager.cancelUniqueWork(POLL_WARMUP_WORK_NAME);
    }

    /**
     * Stops all weak polling, both the legacy names and the current "poll-messages-next" chain.
     */
    public static void cancelWeakPolling(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        cancelLegacyWeakPolling(context);
        workManager.cancelUniqueWork(POLL_NEXT_WORK_NAME);
    }

    private static void logCurrentWorkStatus(Context context) {
        try {
            List<WorkInfo> workInfos = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(POLL_NEXT_WORK_NAME)
                    .get();

            // An empty list means nothing has been enqueued under the name; the null check covers
            // any null result.
            if (workInfos == null || workInfos.isEmpty()) {
                Log.d(TAG, "No work info found for: " + POLL_NEXT_WORK_NAME);
                return;
            }

            for (WorkInfo info : workInfos) {
                Log.d(TAG, "Work status: " + info.getState().name());
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Error fetching work status", e);
        }
    }

}
