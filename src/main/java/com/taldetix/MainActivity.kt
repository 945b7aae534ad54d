/*
 * Turns the activity's launch intents into navigation paths for the React Native side. An intent
 * with a route extra is treated as a notification tap and, once handled, skips share handling. Any
 * other intent goes through share handling, where view links, shortcut taps and share intents each
 * yield a path. On a cold start the path is stored in the companion's pendingSharePath to be read
 * later; while the app is running it is emitted as a device event instead. A tapped notification's
 * message id is also reported as seen on a background thread.
 */
package com.taldetix

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pelnerix.push.utils.NotificationUtil
import com.pelnerix.push.utils.PersistUtil

class MainActivity : ReactActivity() {
  companion object {
    /* Shared temporary handoff for launch intents received before React's
       context exists. */
    var pendingSharePath: String? = null
    private const val EXTRA_MESSAGE_ID = "messageId"
    private const val EXTRA_ROUTE = "route"
    private const val PUSH_TAG = "SandbodPush"
  }

  override fun getMainComponentName(): String = "MaxApp"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keep the newest intent as the Activity's current one.
    setIntent(intent)
    // A notification intent returns true even when its route is rejected, so it never falls
    // through to share handling.
    if (handleNotificationIntent(intent, coldStart = false)) return
    handleShareIntent(intent, coldStart = false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (handleNotificationIntent(intent, coldStart = true)) return
    handleShareIntent(intent, coldStart = true)
  }

  /**
   * Returns false only when the route extra is absent; any intent carrying it counts as handled,
   * accepted or not.
   */
  private fun handleNotificationIntent(intent: Intent?, coldStart: Boolean): Boolean {
    if (intent == null || !intent.hasExtra(EXTRA_ROUTE)) return false
    val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
    // The seen report starts before the route check, so a rejected route still marks the message
    // seen.
    markNotificationSeen(messageId)

    // Only routes on the allowed origin are followed.
    val targetPath =
        allowedNotificationPath(intent.getStringExtra(EXTRA_ROUTE), "https://web.chat.example")
    // A null result from allowedNotificationPath means the route was rejected, and nothing is
    // stored or emitted.
    if (targetPath == null) {
      Log.w(PUSH_TAG, "notification route rejected (origin not allowed), messageId=$messageId")
      return true
    }
    if (coldStart) {
      pendingSharePath = targetPath
      Log.d(PUSH_TAG, "notification cold start stored, messageId=$messageId")
    } else {
      emitNotificationEvent(targetPath)
      Log.d(PUSH_TAG, "notification navigation emitted, messageId=$messageId")
    }
    return true
  }

  private fun markNotificationSeen(messageId: String?) {
    if (messageId.isNullOrBlank()) return
    // The thread captures the application context rather than the Activity.
    val appContext = applicationContext
    // Keeps the persisted-config read and the send off the calling thread; any exception inside is
    // caught and logged by class name only.
    Thread {
        /* Reports the tapped notification as seen when the stored service
           config enables it. */
        runCatching {
          val param = PersistUtil.getServiceParam(appContext) ?: return@Thread
          if (!param.isAutoSeenOnNotificationClick) return@Thread
          NotificationUtil.get().sendSeen(appContext, param, messageId)
        }.onFailure {
          Log.w(PUSH_TAG, "notification seen failed ${it.javaClass.simpleName}")
        }
      }
          .start()
  }

  private fun emitNotificationEvent(path: String) {
    try {
      // Without a current React context the event is dropped and is not stored in
      // pendingSharePath.
      val reactContext = reactNativeHost.reactInstanceManager.currentReactContext ?: return
      val params = Arguments.createMap()
      params.putString("path", path)
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("notificationOpened", params)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun handleShareIntent(intent: Intent?, coldStart: Boolean) {
    if (intent == null) return

    Log.d("ShareTargets", "handleShareIntent: action=${intent.action}, coldStart=$coldStart")
    Log.d("ShareTargets", "  extras=${intent.extras}")
    Log.d("ShareTargets", "  EXTRA_SHORTCUT_ID=${intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)}")
    Log.d("ShareTargets", "  path=${intent.getStringExtra("path")}")

    // Accepted intent sources:
    // 1. ACTION_VIEW with extra "path"
    // 2. ACTION_VIEW deeplink
    // 3. Shortcut tap with extra "path"
    // 4. ACTION_SEND / ACTION_SEND_MULTIPLE — native Share Target
    val path: String?
    when {
      // Branch order matters: a VIEW intent carrying both a path extra and data uses the extra and
      // ignores the URI.
      intent.action == Intent.ACTION_VIEW && intent.getStringExtra("path") != null -> {
        Log.d("ShareTargets", "Matched: ACTION_VIEW with path extra")
        path = intent.getStringExtra("path")
      }
      intent.action == Intent.ACTION_VIEW && intent.data != null -> {
        val uri = intent.data!!
        // The URI is reduced to path, query and fragment, so a link ending in /chat/5?x=1#top
        // becomes "/chat/5?x=1#top", and an empty or missing path starts from "/".
        val builder = StringBuilder(uri.path?.takeIf { it.isNotEmpty() } ?: "/")
        uri.query?.let { builder.append("?").append(it) }
        uri.fragment?.let { builder.append("#").append(it) }
        path = builder.toString()
        Log.d("ShareTargets", "Matched: deeplink VIEW, path=$path")
      }
      intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID) != null -> {
        Log.d("ShareTargets", "Matched: EXTRA_SHORTCUT_ID")
        // A shortcut with no path extra yields "", which buildPath then turns into "/home".
        path = intent.getStringExtra("path") ?: ""
      }
      intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE -> {
        Log.d("ShareTargets", "Matched: ACTION_SEND/SEND_MULTIPLE")
        // A share intent yields no route, so buildPath uses "/home" as the base.
        path = null // native share target, no explicit route
      }
      else -> {
        Log.d("ShareTargets", "No matching intent pattern")
        return
      }
    }

    // Only native share intents carry text, in EXTRA_TEXT.
    val sharedText =
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) {
          // For ACTION_SEND_MULTIPLE this reads a single string extra, so null is possible and
          // leaves the path unchanged.
          intent.getStringExtra(Intent.EXTRA_TEXT)
        } else null

    if (coldStart) {
      val result = buildPath(path, sharedText)
      Log.d("ShareTargets", "Cold start: storing pendingSharePath=$result")
      pendingSharePath = result
    } else {
      // The log shows the raw path, while the emitted value goes through buildPath first.
      Log.d("ShareTargets", "Foreground: emitting share event with path=$path")
      emitShareEvent(path, sharedText)
    }
  }

  /**
   * With no path and the shared text "hi", the result is "/home?sharedText=aGk=".
   */
  private fun buildPath(path: String?, sharedText: String?): String {
    val base = path?.takeIf { it.isNotEmpty() } ?: "/home"
    return if (!sharedText.isNullOrEmpty()) {
      // The URL-safe alphabet uses - and _ in place of + and /, and NO_WRAP keeps the value on one
      // line; = padding is kept.
      val encoded = Base64.encodeToString(sharedText.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
      "$base?sharedText=$encoded"
    } else base
  }

  private fun emitShareEvent(path: String?, sharedText: String?) {
      try {
          val reactContext = reactNativeHost.reactInstanceManager.currentReactContext
          // A share received before React's context exists is dropped here, since only the
          // cold-start path uses pendingSharePath.
          if (reactContext != null) {
              val params = Arguments.createMap()
              params.putString("path", buildPath(path, sharedText))
              reactContext
                      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                      .emit("shareReceived", params)
          }
      } catch (e: Exception) {
          e.printStackTrace()
      }
  }
}
