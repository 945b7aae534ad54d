/*
 * Registers the device with the push server, then starts the connection for the configured mode.
 * init does its work on a new thread. register posts the identity to baseUrl + "register", rejects
 * any answer whose code is not 1000, and stores JWT, CID, MOB and the Config in PersistUtil; then
 * a connector is built and, when autoStartService is set, connected. socketIntent later reads
 * those stored values back, so it yields a usable intent only after a successful registration. The
 * instance is a process-wide singleton behind the synchronized get.
 */
package com.pelnerix.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelnerix.push.callback.ActionCallBack;
import com.pelnerix.push.connectors.ConnectorContract;
import com.pelnerix.push.connectors.ConnectorFactory;
import com.pelnerix.push.service.SocketService;
import com.pelnerix.push.utils.AuthUtil;
import com.pelnerix.push.utils.CrashReporter;
import com.pelnerix.push.utils.JsonUtil;
import com.pelnerix.push.utils.PersistUtil;
import com.pelnerix.push.utils.RestClientUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** The SDK's entry point: registers the device, then connects in the configured mode. */
public class PushApi {
    private static final String TAG = "PushApi";
    private static final int SUCCESS_CODE = 1000;
    private static final int TIMEOUT_MS = 15_000;

    private static PushApi instance;

    /**
     * volatile because the init thread writes it while getConnector may read it from any other
     * thread.
     */
    private volatile ConnectorContract connector;

    public static PushApi get() {
        return get(false);
    }

    /** With fresh true, a new instance replaces the current one. */
    public static synchronized PushApi get(boolean fresh) {
        if (fresh || instance == null) {
            instance = new PushApi();
        }
        return instance;
    }

    public ConnectorContract getConnector() {
        return connector;
    }

    /**
     * Registers with the server, saves JWT, CID, MOB and the service params, then connects through
     * the mode's connector; runs on a thread of its own and answers callBack with the customer id,
     * or with the error.
     */
    public void init(Context context, Config config, ActionCallBack<String> callBack) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String customerId;
            try {
                // Any exception from registration, crash reporter setup or connecting ends in
                // result(null, e); the callback runs on this worker thread, not on the main
                // thread.
                customerId = register(appContext, config);
                CrashReporter.install(appContext, config);
                // The connector is kept even when autoStartService is false, so the app can
                // connect later through getConnector.
                connector = ConnectorFactory.create(appContext, config.getConnectionMode());
                if (config.isAutoStartService()) {
                    connector.connect(config);
                }
            } catch (Exception e) {
                Log.e(TAG, "init failed", e);
                callBack.result(null, e);
                return;
            }
            callBack.result(customerId, null);
        }, "pelnerix-init").start();
    }

    private String register(Context context, Config config) throws Exception {
        String body = new JSONObject()
                .put("mobileNo", config.getMobileNo())
                .put("appName", config.getAppName())
                .put("fullName", config.getFullName())
                .put("uuid", AuthUtil.getUUID(context))
                .put("platform", "android")
                .toString();
        String response = RestClientUtil.getRestClient(TIMEOUT_MS)
                .post(RestClientUtil.getAddress(config, "register"), body, new HashMap<>());
        JSONObject answer = new JSONObject(response);
        // optInt yields 0 for a missing code, so an answer without one is treated as refused; a
        // non-JSON body has already failed in the constructor above with JSONException.
        if (answer.optInt("code") != SUCCESS_CODE) {
            throw new IllegalStateException("registration refused, code " + answer.optInt("code"));
        }
        JSONObject data = answer.getJSONObject("data");
        // Nothing is saved unless the code check passed, so a refused registration leaves JWT
        // unset.
        PersistUtil.save(context, "JWT", data.getString("jwt"));
        PersistUtil.save(context, "CID", data.getString("customerId"));
        PersistUtil.save(context, "MOB", config.getMobileNo());
        PersistUtil.saveServiceParams(context, config);
        return data.getString("customerId");
    }

    /** Starts the socket service as a foreground service with the saved identity. */
    public void startService(Context context, Config config) throws JSONException, IllegalAccessException {
        // A foreground start obliges the service to call startForeground soon, which SocketService
        // does in onStartCommand.
        ContextCompat.startForegroundService(context, socketIntent(context, config));
    }

    /** The socket service's intent: where to connect, with the saved identity and config. */
    static Intent socketIntent(Context context, Config config) throws JSONException, IllegalAccessException {
        Intent it = new Intent(context, SocketService.class);
        it.putExtra("address", config.getSocketAddress());
        it.putExtra("appname", config.getNotifTitle());
        it.putExtra("customerId", PersistUtil.getData(context, "CID"));
        it.putExtra("mobileNo", PersistUtil.getData(context, "MOB"));
        it.putExtra("uuid", AuthUtil.getUUID(context));
        it.putExtra("jwtToken", PersistUtil.getData(context, "JWT"));
        // The enum travels as a Serializable extra; SocketService reads it back with
        // getSerializableExtra.
        it.putExtra("wsprotocol", config.getSocketProtocol());
        it.putExtra("config", JsonUtil.toJson(config).toString());
        return it;
    }
}
