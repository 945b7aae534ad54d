/*
 * Plain JUnit without Robolectric, covering top-level functions that need no Android state:
 * download percentage, attachment key, zip detection, the notification origin filter and push
 * config validation.
 */
package com.taldetix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the app rests on. */
class RulesTest {
  @Test
  fun downloadProgressIsUnknownWithoutATotalAndClampedOtherwise() {
    // A total of 0 means unknown (null) instead of a division by zero. Values clamp to 0 and 100,
    // and 1 of 3 gives 33, so the percentage is truncated.
    assertNull(calculateDownloadProgress(10, 0))
    assertEquals(0, calculateDownloadProgress(-5, 100))
    assertEquals(33, calculateDownloadProgress(1, 3))
    assertEquals(100, calculateDownloadProgress(300, 100))
  }

  @Test
  fun attachmentFingerprintIgnoresQueryFragmentAndSchemeHostCase() {
    // Scheme and host compare case-insensitively and the query and fragment are dropped, but case
    // in the path still matters.
    val key = attachmentFingerprint("https://files.example/a/b.pdf")
    assertEquals(key, attachmentFingerprint("HTTPS://Files.Example/a/b.pdf?token=1#page=2"))
    assertNotEquals(key, attachmentFingerprint("https://files.example/A/b.pdf"))
  }

  @Test
  fun onlyZipTypesAreBrowsedWithAndroidFiles() {
    // The type is trimmed and lowercased, and parameters after ";" are ignored. The
    // x-zip-compressed alias counts as zip too.
    assertTrue(canBrowseWithAndroidFiles(" Application/ZIP; charset=binary"))
    assertTrue(canBrowseWithAndroidFiles("application/x-zip-compressed"))
    assertFalse(canBrowseWithAndroidFiles("application/pdf"))
  }

  @Test
  fun notificationPathsKeepOnlyTheAllowedOrigin() {
    val allowed = "https://web.chat.example"
    // An explicit default port matches the allowed origin, and a bare origin maps to "/". Percent
    // escapes are kept. Another port, plain http, a relative path and an unencoded space each give
    // null.
    assertEquals("/", allowedNotificationPath("https://WEB.chat.example:443", allowed))
    assertEquals("/c?q=%20#f", allowedNotificationPath("https://web.chat.example/c?q=%20#f", allowed))
    assertNull(allowedNotificationPath("https://web.chat.example:8443/c", allowed))
    assertNull(allowedNotificationPath("http://web.chat.example/c", allowed))
    assertNull(allowedNotificationPath("/chat/1", allowed))
    assertNull(allowedNotificationPath("https://web.chat.example/a b", allowed))
  }

  @Test
  fun pushConfigNeedsTheApiPathASchemelessSocketAndAnAppName() {
    // The good config takes its values from BuildConfig. A baseUrl without the expected API path
    // makes it unconfigured, as do a socket address with a scheme, a socket address with a
    // different path, and a blank appName.
    val good = SandbodPushConfig(BuildConfig.SANDBOD_APP_BASE_URL, BuildConfig.SANDBOD_SOCKET_ADDRESS, "WSS", "max", false)
    assertTrue(good.isConfigured)
    assertFalse(good.copy(baseUrl = "https://push.chat.example/push/api/v1/app").isConfigured)
    assertFalse(good.copy(socketAddress = "wss://push.chat.example/push").isConfigured)
    assertFalse(good.copy(socketAddress = "push.chat.example/push/server").isConfigured)
    assertFalse(good.copy(appName = " ").isConfigured)
  }
}
