/*
 * Connects the app to an external push SDK and replays notifications that were missed. initialize
 * checks the app config and the SDK, creates the message channel, builds the SDK Config and
 * reports exactly one SandbodInitResult through onResult. replayPending runs on its own thread and
 * reads the service parameters and JWT that PersistUtil has saved. It posts to the pending
 * endpoint and shows up to five recent entries through the SDK's NotificationUtil. stop
 * disconnects the SDK connector and then calls reset.
 */
package com.taldetix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import com.pelnerix.push.Config
import com.pelnerix.push.PushApi
import com.pelnerix.push.callback.ActionCallBack
import com.pelnerix.push.connectors.ConnectorModeEnum
import com.pelnerix.push.model.ResponseModelNotification
import com.pelnerix.push.model.PelnerixNotification
import com.pelnerix.push.utils.AuthUtil
import com.pelnerix.push.utils.JsonUtil
import com.pelnerix.push.utils.NotificationUtil
import com.pelnerix.push.utils.PersistUtil
import com.pelnerix.push.utils.RestClientUtil

object SandbodPushClient {
    private const val TAG = "SandbodPush"
    private const val PUSH_API_CLASS = "com.pelnerix.push.PushApi"
    private const val PENDING_PATH = "getNotificationsWeakMode"
    private const val PENDING_SUCCESS_CODE = 1000
    private const val PENDING_LIMIT = 5
    /**
     * Ten minutes, which is 600,000 ms.
     */
    private const val PENDING_MAX_AGE_MS = 10 * 60 * 1_000L
    private const val REPLAY_DELAY_MS = 2_000L
    private const val MESSAGE_CHANNEL_ID = "general_v2"

    /**
     * Looks the class up by name, so callers can check for the SDK without loading its classes;
     * any Throwable from Class.forName counts as unavailable.
     */
    fun isSdkAvailable(): Boolean =
        runCatching { Class.forName(PUSH_API_CLASS) }.isSuccess

    fun initialize(
        context: Context,
        pushConfig: SandbodPushConfig,
        mobileNo: String,
        displayName: String?,
        onResult: (SandbodInitResult) -> Unit
    ) {
        // The config is checked before the SDK, so an unconfigured app reports NOT_CONFIGURED even
        // when the SDK is missing.
        if (!pushConfig.isConfigured) {
            onResult(SandbodInitResult.NOT_CONFIGURED)
            return
        }

        if (!isSdkAvailable()) {
            onResult(SandbodInitResult.SDK_UNAVAILABLE)
            return
        }

        val appContext = context.applicationContext
        // The channel is created before PushApi.init runs, so it exists before the SDK is set up.
        ensureMessageChannel(appContext)
        val notifTitle = appContext.getString(R.string.app_name)
        // valueOf needs the exact, case-sensitive constant name; an unknown name reports FAILED
        // and the SDK is never called.
        val socketProtocol = try {
            Config.SocketProtocolEnum.valueOf(pushConfig.socketProtocol)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "unsupported socket protocol")
            onResult(SandbodInitResult.FAILED)
            return
        }
        val config = Config()
            .setBaseUrl(pushConfig.baseUrl)
            .setSocketProtocol(socketProtocol)
            .setSocketAddress(pushConfig.socketAddress)
            .setMobileNo(mobileNo)
            .setAppName(pushConfig.appName)
            .setFullName(displayName)
            .setNotifTitle(notifTitle)
            .setForegroundNotifText(
                appContext.getString(R.string.sandbod_foreground_text)
            )
            .setNotifSmallIcon(R.drawable.ic_notification)
            .setMainAppActivity(MainActivity::class.java)
            .setEnableFcm(pushConfig.fcmEnabled)
            .setConnectionMode(ConnectorModeEnum.FOREGROUND)
            .setAutoStartService(true)
            .setAutoSeenOnNotificationClick(true)
            .setRetryToConnect(true)
            .setEncryptionEnabled(false)

        // A synchronous throw from init reports FAILED here; otherwise the result comes later
        // through the callback.
        runCatching {
            PushApi.get().init(
                appContext,
                config,
                object : ActionCallBack<String>() {
                    override fun result(id: String?, ex: Exception?) {
                        if (ex != null) {
                            Log.e(TAG, "SDK init failed ${ex.javaClass.simpleName}")
                            onResult(SandbodInitResult.FAILED)
                        } else {
                            onResult(SandbodInitResult.READY)
                        }
                    }
                }
            )
        }.onFailure {
            Log.e(TAG, "SDK init threw ${it.javaClass.simpleName}")
            onResult(SandbodInitResult.FAILED)
        }
    }

    /**
     * Returns at once; all the work runs on a new thread, and any failure inside it is only
     * logged.
     */
    fun replayPending(context: Context) {
        val appContext = context.applicationContext
        Thread {
            runCatching {
                // Waits two seconds before reading the persisted state.
                Thread.sleep(REPLAY_DELAY_MS)
                // With no saved service parameters or a blank JWT, the thread ends silently, and
                // no request is made.
                val config = PersistUtil.getServiceParam(appContext) ?: return@Thread
                val jwt = PersistUtil.getData(appContext, "JWT")
                if (jwt.isNullOrBlank()) return@Thread

                val headers = AuthUtil.addJwtTokenHeader(HashMap(), jwt)
                val url = RestClientUtil.getAddress(config, PENDING_PATH)
                val response = RestClientUtil.getRestClient(10_000)
                    .post(url, null, headers)
                // The as? check ends quietly on null or an unexpected result.
                val model = JsonUtil.fromJson(response, ResponseModelNotification::class.java)
                    as? ResponseModelNotification ?: return@Thread

                // Only responses with code 1000 are processed; any other code drops the whole
                // batch.
                if (model.code != PENDING_SUCCESS_CODE) return@Thread
                val notifications = model.data ?: return@Thread
                val now = System.currentTimeMillis()
                // The sequence is lazy and filters before it takes, so the limit counts only
                // recent entries: with eight entries of which three are stale, the first five
                // recent ones are shown.
                notifications.asSequence()
                    .filter { isRecentEnough(it, now) }
                    .take(PENDING_LIMIT)
                    .forEach { showPending(appContext, config, it) }
            }.onFailure {
                Log.w(TAG, "pending replay failed ${it.javaClass.simpleName}")
            }
        }.start()
    }

    private fun showPending(
        context: Context,
        config: Config,
        notification: PelnerixNotification
    ) {
        // Entries with a blank id are dropped here, after take, so they still use up one of the
        // five slots.
        val id = notification.id?.trim().orEmpty()
        if (id.isEmpty()) return
        // A blank or missing title falls back to the app name.
        val title = notification.title?.trim().orEmpty()
            .ifEmpty { context.getString(R.string.app_name) }
        val message = notification.message.orEmpty()
        val data = HashMap<String, String>()
        // Only present values are added, so the data map may be empty.
        notification.timestamp?.let { data["timestamp"] = it.toString() }
        notification.channel?.takeIf { it.isNotBlank() }?.let { data["channel"] = it }
        // The route is kept only when it is an http or https URL.
        notification.receiveRoute
            ?.takeIf { it.isHttpUrl() }
            ?.let { data["route"] = it }

        NotificationUtil.get().showNotificationCompat(
            context,
            id,
            title,
            message,
            data,
            config
        )
    }

    private fun isRecentEnough(
        notification: PelnerixNotification,
        now: Long
    ): Boolean {
        // A missing or non-positive timestamp counts as recent, so such entries are never filtered
        // out.
        val timestamp = notification.timestamp ?: return true
        if (timestamp <= 0L) return true
        // Values below 10^10 are treated as seconds rather than milliseconds.
        val timestampMs = if (timestamp < 10_000_000_000L) {
            timestamp * 1_000L
        } else {
            timestamp
        }
        // The limit is inclusive, so an entry exactly 600,000 ms old passes; a timestamp in the
        // future gives a negative difference and also passes.
        return now - timestampMs <= PENDING_MAX_AGE_MS
    }

    private fun String.isHttpUrl(): Boolean =
        trim().startsWith("https://") || trim().startsWith("http://")

    private fun ensureMessageChannel(context: Context) {
        // Notification channels exist only on API 26 and above; on older devices nothing is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel with this id is left exactly as it is.
        if (manager.getNotificationChannel(MESSAGE_CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            context.getString(R.string.sandbod_message_channel),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun reset() {
        if (!isSdkAvailable()) return
        // get(true) is called only when the SDK class is present; a failure is only logged.
        runCatching { PushApi.get(true) }
            .onFailure { Log.e(TAG, "reset threw ${it.javaClass.simpleName}") }
    }

    fun stop() {
        if (!isSdkAvailable()) return
        // When the connector is null, disconnect is skipped; reset still runs, even if disconnect
        // threw.
        runCatching { PushApi.get().connector?.disconnect() }
            .onFailure { Log.e(TAG, "stop threw ${it.javaClass.simpleName}") }
        reset()
    }
}
