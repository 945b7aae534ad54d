/*
 * Publishes a list of conversations sent from React Native as Android long-lived dynamic shortcuts
 * tagged as share targets, and hands a pending share path back to JavaScript. Each
 * updateShareTargets call takes a number from the counter, then builds the shortcuts on a
 * background coroutine, fetching avatars through downloadBitmap. Only the call that still holds
 * the latest number replaces the dynamic shortcut set. Each shortcut opens MainActivity with the
 * conversation's path as an extra. getPendingSharePath reads and clears the path kept on
 * MainActivity, and reportShortcutUsed passes usage on to the shortcut manager.
 */
package com.taldetix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareTargetsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript looks this module up under the returned name in NativeModules.
   */
  override fun getName(): String {
    return "ShareTargets"
  }

  // Counts update calls, so that only the newest one replaces the shortcuts.
  private val updateCalls = AtomicInteger()

  @ReactMethod
  fun updateShareTargets(conversations: ReadableArray) {
    // Runs on a background dispatcher because avatar downloads block; any failure is only printed,
    // and the shortcuts are then left unchanged, as they are when a newer call has been made.
    val call = updateCalls.incrementAndGet()
    CoroutineScope(Dispatchers.Default).launch {
      try {
        val shortcuts = mutableListOf<ShortcutInfoCompat>()
        val maxShortcuts = ShortcutManagerCompat.getMaxShortcutCountPerActivity(reactContext)
        
        // Only the first maxShortcuts entries are read: with 12 conversations and a cap of 10,
        // indices 10 and 11 are dropped.
        for (i in 0 until minOf(conversations.size(), maxShortcuts)) {
          val conv: ReadableMap = conversations.getMap(i)
          // An entry without an id is skipped but still uses up a slot of the cap, so the ranks
          // can have gaps.
          val id = conv.getString("id") ?: continue
          val label = conv.getString("label") ?: ""
          val path = conv.getString("path") ?: ""
          val avatarUrl = conv.getString("avatarUrl") ?: ""
          val personKey = conv.getString("personKey") ?: id

          // Falls back to a stock icon when there is no avatar or it cannot be loaded
          val icon: IconCompat = try {
            if (avatarUrl.isNotEmpty()) {
              val bitmap = downloadBitmap(avatarUrl)
              if (bitmap != null) {
                IconCompat.createWithAdaptiveBitmap(bitmap)
              } else {
                IconCompat.createWithResource(reactContext, android.R.drawable.ic_dialog_info)
              }
            } else {
              IconCompat.createWithResource(reactContext, android.R.drawable.ic_dialog_info)
            }
          } catch (e: Exception) {
            IconCompat.createWithResource(reactContext, android.R.drawable.ic_dialog_info)
          }

          val person = Person.Builder()
            .setKey(personKey)
            .setName(label)
            .setIcon(icon)
            .setImportant(true)
            .build()

          val intent = Intent(Intent.ACTION_VIEW)
            .setClass(reactContext, MainActivity::class.java)
            .putExtra("path", path)
            .setAction(Intent.ACTION_VIEW)

          val shortcut = ShortcutInfoCompat.Builder(reactContext, id)
            .setShortLabel(label)
            .setIcon(icon)
            .setIntent(intent)
            .setLongLived(true)
            .setPerson(person)
            .setCategories(setOf("com.taldetix.category.TEXT_SHARE_TARGET"))
            .setRank(i)
            .build()

          shortcuts.add(shortcut)
        }

        // The check and the replace hold one lock together, so an older call cannot pass the check
        // and then write after a newer call has written.
        synchronized(updateCalls) {
          if (call == updateCalls.get()) ShortcutManagerCompat.setDynamicShortcuts(reactContext, shortcuts)
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  @ReactMethod
  fun reportShortcutUsed(id: String) {
    try {
      ShortcutManagerCompat.reportShortcutUsed(reactContext, id)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  @ReactMethod
  fun getPendingSharePath(promise: Promise) {
    // Reading and then clearing gives each pending path to JavaScript only once, and the promise
    // resolves with null when none is stored.
    val path = MainActivity.pendingSharePath
    MainActivity.pendingSharePath = null
    promise.resolve(path)
  }

  private suspend fun downloadBitmap(urlString: String): Bitmap? {
    return try {
      val url = URL(urlString)
      val connection = url.openConnection()
      // The connect and read timeouts are 5000 ms each, and when one fires the catch returns null,
      // so the caller uses the stock icon.
      connection.connectTimeout = 5000
      connection.readTimeout = 5000
      val input = connection.getInputStream()

      // decodeStream returns null for data it cannot decode, which also leads to the stock icon.
      val bitmap = BitmapFactory.decodeStream(input)
      input.close()
      bitmap
    } catch (e: Exception) {
      null
    }
  }

  // No-op listener methods
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }
}
