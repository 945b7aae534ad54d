/*
 * Runs the SDK in foreground mode. connect stops weak polling, starts the socket service through
 * PushApi and schedules the service saver that restarts it; disconnect cancels the saver and stops
 * the service.
 */
package com.pelnerix.push.connectors;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnerix.push.Config;
import com.pelnerix.push.PushApi;
import com.pelnerix.push.ServiceSaverWorker;
import com.pelnerix.push.WorkScheduler;
import com.pelnerix.push.service.SocketService;

import org.json.JSONException;

public class ForegroundConnector extends ConnectorContract {

    private static final String TAG = "ForegroundConnector";

    public ForegroundConnector(Context context) {
        super(context);
    }

    @Override
    public boolean connect(Config config) throws IllegalAccessException, JSONException {
        // Foreground mode keeps the socket open; weak polling stops.
        WorkScheduler.cancelWeakPolling(context);
        // startService reads CID, MOB and JWT from PersistUtil, so this only works after
        // registration.
        PushApi.get().startService(context, config);
        // The service saver restarts the socket service whenever it is found down.
        WorkScheduler.scheduleServiceSaver(context, ServiceSaverWorker.class);
        Log.d(TAG, "Foreground mode started");
        return true;
    }

    @Override
    public void disconnect() {
        // The saver is cancelled first so it cannot start the service again after it stops.
        WorkScheduler.cancelServiceSaver(context);
        context.stopService(new Intent(context, SocketService.class));
        Log.d(TAG, "Foreground mode disconnected");
    }
}
