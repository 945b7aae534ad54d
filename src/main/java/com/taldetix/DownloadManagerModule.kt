/*
 * A React Native bridge that hands HTTP(S) downloads to Android's DownloadManager and stores, in
 * SharedPreferences, which download id belongs to each URL fingerprint, so JS can later check for
 * or open the finished file. When enqueue gets a requestId, the download is added to a concurrent
 * map, and a main-looper runnable polls it every 500 ms, sending downloadStatus progress events
 * and then a terminal event that drops it from the map. Lookups try the stored id first and then
 * scan successful downloads whose source URL has the same fingerprint. Stale ids are removed from
 * preferences along the way.
 */
package com.taldetix

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.URLUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// Central polling cadence for all active downloads.
private const val DOWNLOAD_POLL_INTERVAL_MS = 500L

// Marks a download id that does not exist.
private const val MISSING_DOWNLOAD_ID = -1L
/**
 * SharedPreferences file mapping each URL fingerprint to the DownloadManager id last enqueued or
 * found for it.
 */
private const val DOWNLOAD_PREFERENCES = "downloaded_attachments"
/**
 * Event sent to JS with requestId, a status of "progress", "completed" or "failed", and an
 * optional percent.
 */
private const val DOWNLOAD_STATUS_EVENT = "downloadStatus"

class DownloadManagerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Poll runs and the isPolling check-and-set all run on the main thread through this handler.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Keyed by DownloadManager id; concurrent because enqueue inserts from the calling thread while
   * the poll loop iterates and removes entries on the main thread.
   */
  private val trackedDownloads = ConcurrentHashMap<Long, TrackedDownload>()
  private val preferences: SharedPreferences =
    reactContext.getSharedPreferences(DOWNLOAD_PREFERENCES, Context.MODE_PRIVATE)

  /**
   * True while pollRunnable is scheduled; cleared when a poll leaves the map empty, or by
   * invalidate.
   */
  @Volatile
  private var isPolling = false

  /**
   * Each run polls once, then reschedules itself while anything is still tracked; once the map is
   * empty it stops and clears isPolling, so the next ensurePolling starts a new loop.
   */
  private val pollRunnable = object : Runnable {
    override fun run() {
      pollTrackedDownloads()
      if (trackedDownloads.isEmpty()) {
        isPolling = false
      } else {
        handler.postDelayed(this, DOWNLOAD_POLL_INTERVAL_MS)
      }
    }
  }

  override fun getName(): String = "DownloadManagerBridge"

  @ReactMethod
  fun enqueue(
    url: String,
    preferredFilename: String,
    mimeType: String?,
    userAgent: String?,
    requestId: String?,
    promise: Promise,
  ) {
    try {
      val parsedUri = Uri.parse(url)
      if (parsedUri.scheme != "http" && parsedUri.scheme != "https") {
        promise.reject("UNSUPPORTED_URL", "Only HTTP(S) downloads are supported")
        return
      }

      // The fingerprint uses java.net.URI, so a URL it cannot parse throws here and is rejected as
      // DOWNLOAD_FAILED.
      val attachmentKey = attachmentFingerprint(url)
      val filename = safeFilename(preferredFilename, url, mimeType)
      val request = DownloadManager.Request(parsedUri)
        .setTitle(filename)
        .setDescription("Downloading file")
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

      // Blank values are skipped so the request carries no empty header or MIME type.
      mimeType?.takeIf { it.isNotBlank() }?.let(request::setMimeType)
      userAgent?.takeIf { it.isNotBlank() }?.let {
        request.addRequestHeader("User-Agent", it)
      }
      // WebView cookies for this URL are forwarded so the download uses the same session as the
      // page.
      CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let {
        request.addRequestHeader("Cookie", it)
      }

      val manager = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val downloadId = manager.enqueue(request)
      // Stored before resolving and overwrites any earlier id for the same fingerprint, so the
      // latest enqueue wins.
      preferences.edit().putLong(attachmentKey, downloadId).apply()

      // Without a requestId no events are sent, but the download is still recorded for
      // isDownloaded and openDownloaded.
      requestId?.takeIf { it.isNotBlank() }?.let {
        trackedDownloads[downloadId] = TrackedDownload(it, attachmentKey)
        ensurePolling()
      }

      // The bridge has no long type, so the id goes to JS as a double.
      promise.resolve(downloadId.toDouble())
    } catch (error: Exception) {
      promise.reject("DOWNLOAD_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun isDownloaded(url: String, promise: Promise) {
    try {
      // Any lookup failure, including an unparseable URL, is reported as not downloaded.
      promise.resolve(findAvailableDownload(url) != null)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun openDownloaded(url: String, promise: Promise) {
    try {
      val download = findAvailableDownload(url)
      if (download == null) {
        promise.resolve(false)
        return
      }

      // The read grant lets the viewer open the content URI; NEW_TASK is needed because the
      // activity is started from the application context.
      val openIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(download.uri, download.mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

      try {
        reactApplicationContext.startActivity(openIntent)
      } catch (_: ActivityNotFoundException) {
        // No default handler: open the system downloads list or let the user pick an app.
        val chooserIntent = if (canBrowseWithAndroidFiles(download.mimeType)) {
          Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        } else {
          Intent.createChooser(openIntent, null)
        }
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(chooserIntent)
      }
      // Resolves true once either launch succeeds; if the fallback launch throws, the outer catch
      // rejects with OPEN_FAILED.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("OPEN_FAILED", error.message, error)
    }
  }

  /**
   * Empty stubs for NativeEventEmitter, which calls these when listeners are added or removed.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  /**
   * Stops polling and forgets tracked requests; the downloads themselves stay queued in
   * DownloadManager and stay recorded in preferences.
   */
  override fun invalidate() {
    handler.removeCallbacks(pollRunnable)
    trackedDownloads.clear()
    isPolling = false
    super.invalidate()
  }

  /**
   * The check and set run in a posted block on the main thread, so two quick enqueues still start
   * only one loop.
   */
  private fun ensurePolling() {
    handler.post {
      if (isPolling) return@post
      isPolling = true
      handler.post(pollRunnable)
    }
  }

  /**
   * A missing row, STATUS_FAILED, an unknown status or any query exception all end as "failed";
   * pending, paused and running downloads report progress.
   */
  private fun pollTrackedDownloads() {
    val manager = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    trackedDownloads.forEach { (downloadId, tracked) ->
      try {
        val query = DownloadManager.Query().setFilterById(downloadId)
        manager.query(query).use { cursor ->
          if (!cursor.moveToFirst()) {
            emitTerminal(downloadId, tracked.requestId, "failed")
            return@use
          }

          val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          when (status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_RUNNING -> emitProgress(cursor, tracked)
            DownloadManager.STATUS_SUCCESSFUL -> emitTerminal(downloadId, tracked.requestId, "completed")
            DownloadManager.STATUS_FAILED -> emitTerminal(downloadId, tracked.requestId, "failed")
            else -> emitTerminal(downloadId, tracked.requestId, "failed")
          }
        }
      } catch (_: Exception) {
        emitTerminal(downloadId, tracked.requestId, "failed")
      }
    }
  }

  /**
   * Emits only when the percentage changes, but always once; e.g. 1,000 of 4,000 bytes sends 25,
   * and a later poll still at 25 sends nothing.
   */
  private fun emitProgress(cursor: Cursor, tracked: TrackedDownload) {
    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
    val progress = calculateDownloadProgress(downloaded, total)

    if (tracked.emittedProgress && tracked.lastProgress == progress) return
    tracked.emittedProgress = true
    tracked.lastProgress = progress
    emitStatus(tracked.requestId, "progress", progress)
  }

  /**
   * On failure the stored mapping is also cleared if it still points to this id, so later lookups
   * skip the dead download; completion always reports 100.
   */
  private fun emitTerminal(downloadId: Long, requestId: String?, status: String) {
    val tracked = trackedDownloads.remove(downloadId)
    if (status != "completed" && tracked != null) {
      removeStoredDownload(tracked.attachmentKey, downloadId)
    }
    emitStatus(requestId, status, if (status == "completed") 100 else null)
  }

  /**
   * If the stored id is still pending, running or paused, this returns null without scanning;
   * otherwise the stale mapping is dropped and successful downloads are scanned, and the first
   * readable match is stored again.
   */
  private fun findAvailableDownload(url: String): AvailableDownload? {
    val parsedUri = Uri.parse(url)
    if (parsedUri.scheme != "http" && parsedUri.scheme != "https") return null

    val manager = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val attachmentKey = attachmentFingerprint(url)
    val cachedId = preferences.getLong(attachmentKey, MISSING_DOWNLOAD_ID)

    if (cachedId != MISSING_DOWNLOAD_ID) {
      readAvailableDownload(manager, cachedId)?.let { return it }

      when (readDownloadStatus(manager, cachedId)) {
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED -> return null
        else -> removeStoredDownload(attachmentKey, cachedId)
      }
    }

    findExistingDownloads(manager, attachmentKey).forEach { downloadId ->
      readAvailableDownload(manager, downloadId)?.let { download ->
        preferences.edit().putLong(attachmentKey, downloadId).apply()
        return download
      }
    }

    return null
  }

  /**
   * Fingerprints the source URI of every successful download and returns the matching ids, highest
   * id first.
   */
  private fun findExistingDownloads(
    manager: DownloadManager,
    attachmentKey: String,
  ): List<Long> {
    val matches = mutableListOf<Long>()
    val query = DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)

    manager.query(query).use { cursor ->
      val idIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
      val uriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
      while (cursor.moveToNext()) {
        // Rows without a source URI are skipped.
        val downloadedUrl = cursor.getString(uriIndex) ?: continue
        if (attachmentFingerprint(downloadedUrl) == attachmentKey) {
          matches.add(cursor.getLong(idIndex))
        }
      }
    }

    return matches.sortedDescending()
  }

  private fun readDownloadStatus(manager: DownloadManager, downloadId: Long): Int? {
    val query = DownloadManager.Query().setFilterById(downloadId)
    return manager.query(query).use { cursor ->
      if (!cursor.moveToFirst()) null else {
        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      }
    }
  }

  private fun readAvailableDownload(manager: DownloadManager, downloadId: Long): AvailableDownload? {
    val successful = manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
      cursor.moveToFirst() &&
        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
        DownloadManager.STATUS_SUCCESSFUL
    }
    if (!successful) return null

    val uri = manager.getUriForDownloadedFile(downloadId) ?: return null
    // Make sure the downloaded file can still be opened.
    val readable = try {
      // Gives Unit when a descriptor opens (and closes it), or null when the provider returns
      // none.
      reactApplicationContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { Unit }
    } catch (_: Exception) {
      null
    }
    if (readable == null) return null
    return AvailableDownload(uri, manager.getMimeTypeForDownloadedFile(downloadId) ?: "*/*")
  }

  /**
   * Removes the mapping only if it still holds this id, so a newer download for the same URL is
   * kept.
   */
  private fun removeStoredDownload(attachmentKey: String, downloadId: Long) {
    if (preferences.getLong(attachmentKey, MISSING_DOWNLOAD_ID) == downloadId) {
      preferences.edit().remove(attachmentKey).apply()
    }
  }

  private data class AvailableDownload(val uri: Uri, val mimeType: String)

  /**
   * Events are dropped when no React instance is active to receive them.
   */
  private fun emitStatus(requestId: String?, status: String, progress: Int?) {
    if (!reactApplicationContext.hasActiveReactInstance()) return

    val params = Arguments.createMap().apply {
      putString("requestId", requestId)
      putString("status", status)
      progress?.let { putInt("progress", it) }
    }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(DOWNLOAD_STATUS_EVENT, params)
  }

  /**
   * Uses the trimmed preferred name, else one guessed from the URL; e.g. "../a:b.pdf" becomes
   * ".._a_b.pdf", then "_a_b.pdf" once leading dots are trimmed, and the result is capped at 180
   * chars.
   */
  private fun safeFilename(preferred: String, url: String, mimeType: String?): String {
    val guessed = URLUtil.guessFileName(url, null, mimeType)
    val candidate = preferred.trim().ifEmpty { guessed }
    val sanitized = candidate
      .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
      .trim('.', ' ')
      .take(180)
    // If nothing survives sanitizing, a name based on the current time is used.
    return sanitized.ifEmpty { String.format(Locale.US, "download-%d", System.currentTimeMillis()) }
  }
}

/* Returns null when total size is unknown instead of synthesizing 0 or 100%. */
fun calculateDownloadProgress(downloadedBytes: Long, totalBytes: Long): Int? {
    // A total of zero or less means unknown; e.g. 750 of 1,000 gives 75, and a count above the
    // total is clamped to 100.
    if (totalBytes <= 0L) return null
    return ((downloadedBytes.coerceAtLeast(0L) * 100L) / totalBytes).toInt().coerceIn(0, 100)
}

/* The fingerprint covers scheme, authority and path only; query strings and
   fragments are left out. */
fun attachmentFingerprint(url: String): String {
    val uri = URI(url)
    val stableLocation =
        "${uri.scheme.lowercase(Locale.US)}://${uri.rawAuthority.lowercase(Locale.US)}${uri.rawPath.orEmpty()}"
    // The SHA-256 digest becomes 64 lowercase hex characters, which is used as the preference key.
    return MessageDigest.getInstance("SHA-256")
        .digest(stableLocation.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }
}

/* MIME types that Android's file browser is handed as ZIP archives. */
fun canBrowseWithAndroidFiles(mimeType: String): Boolean {
    // Parameters and case are dropped first, so "Application/ZIP; charset=binary" matches.
    val normalized = mimeType.substringBefore(';').trim().lowercase(Locale.US)
    return normalized == "application/zip"
            || normalized == "application/x-zip-compressed"
            || normalized == "application/x-zip"
}
