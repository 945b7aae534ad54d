/*
 * Keeps one OkHttp WebSocket to the push server inside a foreground service and turns each message
 * into a notification. onStartCommand reads the intent built by PushApi.socketIntent, rebuilds the
 * Config from its JSON extra, enters the foreground and calls connect. The listener hands each
 * text frame to handleMessage and each close or failure to onSocketEnded. socket holds the newest
 * WebSocket. The main-looper handler runs reconnects and the burst deadline, so onDestroy can
 * cancel both by clearing it.
 */
package com.pelnerix.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelnerix.push.Config;
import com.pelnerix.push.utils.AuthUtil;
import com.pelnerix.push.utils.CrashReporter;
import com.pelnerix.push.utils.IntentMessageBus;
import com.pelnerix.push.utils.JsonUtil;
import com.pelnerix.push.utils.NotificationUtil;
import com.pelnerix.push.utils.PayloadCryptoUtil;
import com.pelnerix.push.utils.TimedCache;
import com.pelnerix.push.utils.UnsafeOkHttpUtil;
import com.pelnerix.push.utils.WeakModeMetrics;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The push socket: opens <wsprotocol>://<address>/server with the device's JWT and shows each
 * message it delivers. In burst mode (from weak polling) it runs for burstDurationSec, then stops.
 */
public class SocketService extends Service {
    private static final String TAG = "SocketService";
    private static final int FOREGROUND_ID = 7301;
    private static final long RECONNECT_DELAY_MS = 5_000L;

    /**
     * Static so isServiceRunning works without a binding; it is true from onCreate until
     * onDestroy.
     */
    private static volatile boolean running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = UnsafeOkHttpUtil.getSafeOkHttpClient();
    /**
     * Counts the deadline stop and ends the service; it is posted only in burst mode.
     */
    private final Runnable stopAtDeadline = () -> {
        WeakModeMetrics.inc(this, WeakModeMetrics.BURST_STOP_DEADLINE);
        stopSelf();
    };
    private Intent params;
    private Config config;
    private boolean burstMode;
    private boolean stopped;
    private volatile WebSocket socket;

    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        CrashReporter.installIfDebug(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves nothing to connect with, so the service stops without asking to be
        // restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        params = intent;
        config = (Config) JsonUtil.fromJson(intent.getStringExtra("config"), Config.class);
        burstMode = intent.getBooleanExtra("burstMode", false);
        // Started as a foreground service, it must go to the foreground; nonotif keeps that silent.
        startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, NotificationUtil.CHANNEL_ID)
                .setSmallIcon(config.getNotifSmallIcon())
                .setContentTitle(config.getNotifTitle())
                .setContentText(config.getForegroundNotifText())
                .setOngoing(true)
                .setSilent(intent.getBooleanExtra("nonotif", false))
                .build());
        if (burstMode) {
            // Removing first means a second start moves the deadline instead of adding another.
            // For example, burstDurationSec 60 stops the service 60 s after the latest start, and
            // a missing extra means 10 s.
            handler.removeCallbacks(stopAtDeadline);
            handler.postDelayed(stopAtDeadline, intent.getIntExtra("burstDurationSec", 10) * 1000L);
        }
        connect();
        // START_REDELIVER_INTENT has the system restart a killed service with this same intent, so
        // the stored identity is reused.
        return START_REDELIVER_INTENT;
    }

    private void connect() {
        WebSocket previous = socket;
        String scheme = ((Config.SocketProtocolEnum) params.getSerializableExtra("wsprotocol")).name().toLowerCase(Locale.ROOT);
        Request request = new Request.Builder()
                .url(scheme + "://" + params.getStringExtra("address") + "/server")
                .headers(Headers.of(AuthUtil.addJwtTokenHeader(new HashMap<>(), params.getStringExtra("jwtToken"))))
                .build();
        // The new socket becomes current before the old one is closed, so the old one's onClosed
        // finds it is no longer socket and schedules no reconnect.
        socket = client.newWebSocket(request, new Listener());
        if (previous != null) {
            previous.close(1000, "replaced");
        }
    }

    private void handleMessage(String text) {
        try {
            JSONObject json = PayloadCryptoUtil.tryDecodeIncomingJson(text, config);
            if (json == null) {
                return;
            }
            // optString with a null fallback gives null for a message with no id.
            String id = json.optString("id", null);
            if (TimedCache.seen(id)) {
                Log.d(TAG, "repeated message dropped id=" + id);
                return;
            }
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value becomes a string, and receiveRoute is stored as route, the key
                // NotificationUtil puts on the tap intent.
                data.put("receiveRoute".equals(key) ? "route" : key, json.optString(key));
            }
            NotificationUtil.get().showNotificationCompat(this, id, json.optString("title", null),
                    json.optString("message", null), data, config);

            // Sent after each message that reaches this point, even when NotificationUtil skipped
            // it as a duplicate.
            Intent update = new Intent("message");
            update.putExtra("channel", "messages");
            update.putExtra("message", "load");
            update.putExtra("route", "socket");
            IntentMessageBus.getInstance().sendMessage(update);
        } catch (Exception e) {
            Log.w(TAG, "message dropped", e);
        }
    }

    /** Reconnects a socket that closed or failed while it was the current one, if config asks. */
    private void onSocketEnded(WebSocket webSocket, String metric) {
        if (burstMode) {
            WeakModeMetrics.inc(this, metric);
        }
        handler.post(() -> {
            // Checked on the main looper, where connect and onDestroy run. A replaced socket, a
            // stopped service or retryToConnect being off each mean no reconnect; otherwise a new
            // socket follows after 5 s.
            if (webSocket == socket && !stopped && config.isRetryToConnect()) {
                handler.postDelayed(this::connect, RECONNECT_DELAY_MS);
            }
        });
    }

    @Override
    public void onDestroy() {
        running = false;
        stopped = true;
        // Clears pending reconnects and the burst deadline; the close below still ends in
        // onClosed, whose posted check then finds stopped true.
        handler.removeCallbacksAndMessages(null);
        if (socket != null) {
            socket.close(1000, "service stopped");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "socket open");
            if (burstMode) {
                WeakModeMetrics.inc(SocketService.this, WeakModeMetrics.BURST_SOCKET_OPEN);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the peer's close with the same code completes the handshake, so onClosed
            // follows.
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onSocketEnded(webSocket, WeakModeMetrics.BURST_SOCKET_CLOSE);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.w(TAG, "socket failed", t);
            onSocketEnded(webSocket, WeakModeMetrics.BURST_SOCKET_FAIL);
        }
    }
}
