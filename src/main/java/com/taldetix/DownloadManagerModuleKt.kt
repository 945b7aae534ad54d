package com.taldetix

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

// Central polling cadence for all active downloads.
private const val DOWNLOAD_POLL_INTERVAL_MS = 500L

// Marks a download id that does not exist.
private const val MISSING_DOWNLOAD_ID = -1L
private const val DOWNLOAD_PREFERENCES = "downloaded_attachments"
private const val DOWNLOAD_STATUS_EVENT = "downloadStatus"

/* Returns null when total size is unknown instead of synthesizing 0 or 100%. */
fun calculateDownloadProgress(downloadedBytes: Long, totalBytes: Long): Int? {
    if (totalBytes <= 0L) return null
    return ((downloadedBytes.coerceAtLeast(0L) * 100L) / totalBytes).toInt().coerceIn(0, 100)
}

/* The fingerprint covers scheme, authority and path only; query strings and
   fragments are left out. */
fun attachmentFingerprint(url: String): String {
    val uri = URI(url)
    val stableLocation =
        "${uri.scheme.lowercase(Locale.US)}://${uri.rawAuthority.lowercase(Locale.US)}${uri.rawPath.orEmpty()}"
    return MessageDigest.getInstance("SHA-256")
        .digest(stableLocation.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }
}

/* MIME types that Android's file browser is handed as ZIP archives. */
fun canBrowseWithAndroidFiles(mimeType: String): Boolean {
    val normalized = mimeType.substringBefore(';').trim().lowercase(Locale.US)
    return normalized == "application/zip"
            || normalized == "application/x-zip-compressed"
            || normalized == "application/x-zip"
}
