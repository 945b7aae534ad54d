/*
 * Runs the connection as periodic WorkScheduler jobs using PullMessagesWorker rather than a
 * persistent service. connect clears existing scheduled work and schedules polling at the interval
 * from Config, while disconnect cancels only the polling.
 */
package com.pelnerix.push.connectors;

import android.content.Context;
import android.util.Log;

import com.pelnerix.push.Config;
import com.pelnerix.push.PullMessagesWorker;
import com.pelnerix.push.WorkScheduler;

public class WeakConnector extends ConnectorContract {

    private static final String TAG = "WeakConnector";

    public WeakConnector(Context context) {
        super(context);
    }

    @Override
    public boolean connect(Config config) {
        // Weak mode is polling-only. Stop persistent service-saver path.
        WorkScheduler.cancelServiceSaver(context);
        // Cancelling prior polling first means the schedule below starts with no earlier polling
        // work in place.
        WorkScheduler.cancelWeakPolling(context);
        WorkScheduler.logAllWorkInfos(context);

        // Orchestrate polling first.
        WorkScheduler.scheduleMessagePolling(context, PullMessagesWorker.class, config.getWeakPollIntervalMinutes());

        Log.d(TAG, "Weak mode started with polling-first orchestration. Interval=" + config.getWeakPollIntervalMinutes() + "m");
        return true;
    }

    @Override
    public void disconnect() {
        // The service-saver work is not touched here; only connect cancels it.
        WorkScheduler.cancelWeakPolling(context);
        Log.d(TAG, "Weak mode disconnected and weak polling canceled");
    }
}
