package com.taldetix

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.util.Locale

/**
 * Bridges the JS push layer to [SandbodPushClient].
 *
 * The bridge enforces its own identity guards: the payload must carry a
 * non-blank userId and a mobile number matching the expected pattern, and
 * `displayName` is cut to 128 characters. No public API fails the React
 * promise — every rejection or SDK failure is reported as a status string
 * instead.
 */
class SandbodPushModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SandbodPush"

    private var lastUserId: String? = null

    private fun buildConfig(): SandbodPushConfig {
        return SandbodPushConfig(
            BuildConfig.SANDBOD_APP_BASE_URL,
            BuildConfig.SANDBOD_SOCKET_ADDRESS,
            BuildConfig.SANDBOD_SOCKET_PROTOCOL,
            BuildConfig.SANDBOD_APP_NAME,
            BuildConfig.SANDBOD_FCM_ENABLED,
        )
    }

    @ReactMethod
    fun syncSession(identity: ReadableMap, promise: Promise) {
        val userId = identity.optString("userId")
        val mobile = identity.optString("mobileNo")
        // Truncation runs before the blank check at the initialize call, where a blank name is
        // passed as null.
        val displayName = identity.optString("displayName")?.take(DISPLAY_NAME_MAX_LENGTH)

        // The identity guards run before any configuration access so a
        // malformed payload never touches the SDK.
        if (userId.isNullOrBlank() || mobile == null || !MOBILE_NUMBER_PATTERN.matches(mobile)) {
            Log.w(TAG, "identity rejected")
            promise.resolve(STATUS_IDENTITY_UNAVAILABLE)
            return
        }

        val config = buildConfig()
        if (!config.isConfigured) {
            Log.w(TAG, "no Sandbod endpoints configured for this flavor")
            promise.resolve(STATUS_INITIALIZATION_FAILED)
            return
        }
        lastUserId?.let { previous ->
            if (previous != userId) {
                // Switching accounts discards the SDK instance so a fresh one
                // is constructed.
                Log.d(TAG, "identity changed; resetting SDK instance")
                // The reset happens before the permission prompt, so it takes effect even if the
                // sync then resolves as permission_denied.
                SandbodPushClient.reset()
            }
        }

        ensureNotificationPermission { granted ->
            if (!granted) {
                Log.d(TAG, "notification permission denied")
                promise.resolve(STATUS_PERMISSION_DENIED)
                return@ensureNotificationPermission
            }
            // A throwing SDK call must still produce a JS status, not a crash.
            val settled = booleanArrayOf(false)
            try {
                SandbodPushClient.initialize(
                    reactApplicationContext,
                    config,
                    mobile,
                    displayName?.takeUnless { it.isBlank() },
                ) { result ->
                    if (result == SandbodInitResult.READY) {
                        SandbodPushClient.replayPending(reactApplicationContext)
                        settle(settled, userId, promise, STATUS_READY)
                    } else {
                        Log.w(TAG, "SDK initialization result=$result")
                        settle(settled, userId, promise, STATUS_INITIALIZATION_FAILED)
                    }
                }
            } catch (error: Throwable) {
                Log.e(TAG, "SDK initialization threw ${error.javaClass.simpleName}")
                settle(settled, userId, promise, STATUS_INITIALIZATION_FAILED)
            }
        }
    }

    @ReactMethod
    fun stopSession(promise: Promise) {
        // Clearing this before stop means the next syncSession skips the account-switch reset,
        // whichever user it carries.
        lastUserId = null
        try {
            SandbodPushClient.stop()
        } catch (error: Throwable) {
            Log.e(TAG, "stop threw ${error.javaClass.simpleName}")
        }
        // Resolves true even when stop threw; the failure only reaches the log.
        promise.resolve(true)
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Both the SDK and an endpoint configuration must be present.
        promise.resolve(SandbodPushClient.isSdkAvailable() && buildConfig().isConfigured)
    }

    /**
     * Opens the OS notification-settings screen for this app, where the user
     * can allow notifications.
     */
    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        val activity = currentActivity ?: run {
            promise.resolve(false)
            return
        }
        try {
            // Before API 26 there is no per-app notification screen, so the app details screen is
            // opened instead.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", activity.packageName, null))
            }
            activity.startActivity(intent)
            promise.resolve(true)
        } catch (error: Throwable) {
            Log.e(TAG, "opening notification settings threw ${error.javaClass.simpleName}")
            promise.resolve(false)
        }
    }

    /** Records the connected user once per session and settles the promise. */
    private fun settle(settled: BooleanArray, userId: String, promise: Promise, status: String) {
        // initialize's callback and the catch block can both reach here, or the callback can fire
        // more than once; only the first outcome resolves the promise and later ones are ignored.
        if (settled[0]) return
        settled[0] = true
        // Only a READY outcome records the user, so a failed or denied sync leaves the previous
        // userId in place for the next identity comparison.
        if (status == STATUS_READY) lastUserId = userId
        promise.resolve(status)
    }

    /**
     * POST_NOTIFICATIONS only exists from API 33; below that every request
     * resolves as granted. On API 33+ an already-granted permission resolves
     * immediately without a system dialog.
     */
    private fun ensureNotificationPermission(callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback(true)
            return
        }
        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(reactApplicationContext, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            callback(true)
            return
        }
        // Without a permission-aware activity no dialog can be shown, so the request counts as
        // denied.
        val activity = currentActivity as? PermissionAwareActivity ?: run {
            callback(false)
            return
        }
        val delivered = booleanArrayOf(false)
        val listener = PermissionListener { requestCode, _, grantResults ->
            if (requestCode != PERMISSION_REQUEST_CODE) return@PermissionListener false
            if (!delivered[0]) {
                delivered[0] = true
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            }
            true
        }
        activity.requestPermissions(arrayOf(permission), PERMISSION_REQUEST_CODE, listener)
    }

    companion object {
        private const val TAG = "SandbodPush"

        private const val STATUS_READY = "ready"
        private const val STATUS_PERMISSION_DENIED = "permission_denied"
        private const val STATUS_IDENTITY_UNAVAILABLE = "identity_unavailable"
        private const val STATUS_INITIALIZATION_FAILED = "initialization_failed"

        private const val PERMISSION_REQUEST_CODE = 7311
        private const val DISPLAY_NAME_MAX_LENGTH = 128
        /**
         * Exactly 11 digits with a leading 0, e.g. "01234567890"; a "+" prefix or spaces fail.
         */
        private val MOBILE_NUMBER_PATTERN = Regex("^0[0-9]{10}$")
    }
}

/**
 * Whitelist gate for notification-derived routes: same scheme, host, and
 * effective port as [allowedUrl], ignoring the path. Relative routes cannot be
 * checked against an origin here, so they are dropped rather than guessed at.
 *
 * @return the raw path of [route] (or "/" when it has none) followed by its
 *         raw query and fragment, or null when it must be dropped.
 */
fun allowedNotificationPath(route: String?, allowedUrl: String): String? {
    val target = parseHttpUri(route) ?: return null
    val allowed = parseHttpUri(allowedUrl) ?: return null

    if (!target.scheme.equals(allowed.scheme, ignoreCase = true)) return null
    if (!target.host.equals(allowed.host, ignoreCase = true)) return null
    if (effectivePort(target) != effectivePort(allowed)) return null

    val path = target.rawPath.takeUnless { it.isNullOrEmpty() } ?: "/"
    return buildString {
        append(path)
        target.rawQuery?.let { query ->
            append("?")
            append(query)
        }
        target.rawFragment?.let { fragment ->
            append("#")
            append(fragment)
        }
    }
}

private fun parseHttpUri(value: String?): java.net.URI? {
    if (value.isNullOrBlank()) return null
    val uri = try {
        java.net.URI(value.trim())
    } catch (error: java.net.URISyntaxException) {
        return null
    }
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    if (scheme != "http" && scheme != "https") return null
    // Relative routes and origins without a host cannot be whitelist-checked.
    if (uri.host.isNullOrEmpty()) return null
    return uri
}

private fun effectivePort(uri: java.net.URI): Int {
    // -1 means no explicit port, so an explicit default port such as ":443" compares equal to an
    // omitted one.
    if (uri.port != -1) return uri.port
    return if (uri.scheme.lowercase(Locale.ROOT) == "https") 443 else 80
}

private fun ReadableMap.optString(key: String): String? =
    if (hasKey(key) && !isNull(key)) getString(key) else null
