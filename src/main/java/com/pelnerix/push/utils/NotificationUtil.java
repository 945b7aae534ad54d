/*
 * Shows pushed messages and reports them seen, through one shared instance. showNotificationCompat
 * skips repeats via NotificationDedupUtil, derives a notification id, attaches a broadcast to
 * NotificationClickReceiver carrying the message id and route, and posts on CHANNEL_ID. sendSeen
 * posts the message id with the stored JWT to baseUrl + "seen" on a thread of its own.
 */
package com.pelnerix.push.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelnerix.push.Config;
import com.pelnerix.push.service.NotificationClickReceiver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Shows the pushed messages and reports them seen. */
public final class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    /** Created by the app before init. */
    public static final String CHANNEL_ID = "general_v2";
    private static final NotificationUtil INSTANCE = new NotificationUtil();

    private NotificationUtil() {}

    public static NotificationUtil get() {
        return INSTANCE;
    }

    /**
     * Posts one message unless it repeats one shown before; a tap reaches NotificationClickReceiver
     * with the message id and the data's route. A blank title falls back to Config.notifTitle.
     */
    public void showNotificationCompat(Context context, String id, String title, String message,
                                       Map<String, String> data, Config config) {
        if (NotificationDedupUtil.isDuplicate(id, title, message, data)) {
            Log.d(TAG, "duplicate notification skipped id=" + id);
            return;
        }
        // Example: id "m1" gives "m1".hashCode(); with no id, title "A" and message "B" give
        // "A|B".hashCode(). The same id always yields the same number, so a repost replaces the
        // earlier notification.
        int notificationId = (id != null ? id : title + "|" + message).hashCode();
        Intent click = new Intent(context, NotificationClickReceiver.class)
                .setAction(NotificationClickReceiver.ACTION_NOTIFICATION_CLICK)
                .putExtra(NotificationClickReceiver.EXTRA_MESSAGE_ID, id)
                .putExtra(NotificationClickReceiver.EXTRA_ROUTE, data == null ? null : data.get("route"));
        // The notification id doubles as the request code, which keeps a distinct PendingIntent
        // per message; FLAG_UPDATE_CURRENT refreshes extras for a reused one, and Android 12 and
        // later require the mutability flag.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(config.getNotifSmallIcon())
                .setContentTitle(title == null || title.isBlank() ? config.getNotifTitle() : title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        try {
            // Posting without the notification permission throws SecurityException; it is logged
            // so callers such as SocketService.handleMessage carry on.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "notification permission missing", e);
        }
    }

    /** Reports messageId seen to the server, on a thread of its own (callers may be on the main thread). */
    public void sendSeen(Context context, Config config, String messageId) {
        // A null or blank id leaves nothing to report, so no thread is started.
        if (messageId == null || messageId.isBlank()) {
            return;
        }
        new Thread(() -> {
            try {
                Map<String, String> headers = AuthUtil.addJwtTokenHeader(new HashMap<>(), PersistUtil.getData(context, "JWT"));
                String body = new JSONObject().put("messageId", messageId).toString();
                // The whole call is capped at ten seconds; a failure is only logged, never
                // retried.
                RestClientUtil.getRestClient(10_000).post(RestClientUtil.getAddress(config, "seen"), body, headers);
            } catch (Exception e) {
                Log.w(TAG, "seen report failed for " + messageId, e);
            }
        }, "pelnerix-seen").start();
    }
}
