/*
 * A WorkManager worker that keeps the socket service alive while the persisted config selects
 * FOREGROUND connection mode. Each run enqueues its own successor and then restarts SocketService
 * through PushApi if it is not running. The config is read in the constructor and read again in
 * doWork if it was null.
 */
package com.pelnerix.push;

import android.content.Context;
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
import com.pelnerix.push.service.SocketService;
import com.pelnerix.push.utils.PersistUtil;

import java.util.concurrent.TimeUnit;

public class ServiceSaverWorker extends Worker {
    private static final String TAG = "ServiceSaverWorker";
    /**
     * Must equal the name WorkScheduler uses, so that scheduleServiceSaver, cancelServiceSaver and
     * scheduleNext all act on the same single unique work chain.
     */
    private static final String SERVICE_SAVER_WORK_NAME = "service-saver";

    private final Config config;
    public ServiceSaverWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // May be null here; doWork tries PersistUtil once more before giving up.
        config = PersistUtil.getServiceParam(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Config localConfig = config;
            if (localConfig == null) {
                localConfig = PersistUtil.getServiceParam(getApplicationContext());
            }

            if (localConfig == null) {
                Log.w(TAG, "Config is null; retrying later");
                // Retry lets the backoff policy run this worker again later, once a config may
                // have been persisted.
                return Result.retry();
            }

            if (localConfig.getConnectionMode() != ConnectorModeEnum.FOREGROUND) {
                Log.d(TAG, "ServiceSaver skipped (mode is not FOREGROUND)");
                // Any mode other than FOREGROUND ends the chain: the unique work is cancelled and
                // no successor is enqueued.
                WorkScheduler.cancelServiceSaver(getApplicationContext());
                return Result.success();
            }

            // The successor is enqueued before the service check, so it is already queued if
            // starting the service throws.
            scheduleNext();

            if (!SocketService.isServiceRunning()) {
                PushApi.get().startService(getApplicationContext(), localConfig);
            }
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "Service saver cycle failed", e);
            return Result.retry();
        }
    }

    private void scheduleNext() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServiceSaverWorker.class)
                .setInitialDelay(120L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        120L,
                        TimeUnit.SECONDS
                )
                .build();

        // REPLACE keeps at most one pending run under this name: each cycle swaps in a fresh
        // request with a 120 second delay.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(
                SERVICE_SAVER_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
        );
    }
}
