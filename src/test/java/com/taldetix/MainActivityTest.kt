/*
 * Checks how MainActivity turns incoming intents into the static MainActivity.pendingSharePath.
 * That field outlives activities and tests, which is why setUp and coldStart both clear it. A cold
 * start stores a path, while a new intent on a running activity does not.
 * ShareTargetsModule.getPendingSharePath hands the stored value out once. The notification test
 * first runs Host.init so the push SDK can report the tapped message to PushServerStub.
 */
package com.taldetix

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.pelnerix.push.connectors.ConnectorModeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stubs.PushServerStub

/** The intents MainActivity takes, and ShareTargets handing the stored path out once. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {
  private lateinit var app: MainApplication

  @Before
  fun setUp() {
    app = Host.app()
    MainActivity.pendingSharePath = null
  }

  /**
   * Returns whatever a freshly created MainActivity stored, or null when it recognised nothing.
   */
  private fun coldStart(intent: Intent): String? {
    MainActivity.pendingSharePath = null
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return MainActivity.pendingSharePath
  }

  @Test
  fun coldShareDeepLinkAndShortcutIntentsStoreTheirPath() {
    val text = "héllo?/+"
    // Shared text is expected under sharedText as URL-safe Base64 with padding kept. The non-ASCII
    // letter and the characters "?", "/" and "+" are there to show that the raw text never reaches
    // the query.
    val encoded = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    assertEquals("/home?sharedText=$encoded",
      coldStart(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)))
    // A path extra is stored verbatim. A VIEW URI keeps its path, query and fragment but loses its
    // scheme and host. A shortcut intent uses its path extra.
    assertEquals("/chat/2", coldStart(Intent(Intent.ACTION_VIEW).putExtra("path", "/chat/2")))
    assertEquals("/chat/3?a=b#c",
      coldStart(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.chat.example/chat/3?a=b#c"))))
    assertEquals("/chat/4",
      coldStart(Intent().putExtra(Intent.EXTRA_SHORTCUT_ID, "c4").putExtra("path", "/chat/4")))

    val shareTargets = Host.modules(app)["ShareTargets"] as ShareTargetsModule
    // The last cold start left "/chat/4". The first read returns it and the second returns null,
    // so each read clears the value.
    assertEquals("/chat/4", Answer().also { shareTargets.getPendingSharePath(it.promise) }.await())
    assertNull(Answer().also { shareTargets.getPendingSharePath(it.promise) }.await())
  }

  @Test
  fun warmShareGoesToTheEventPathInsteadOfTheStoredPath() {
    val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
    val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "warm")
    // newIntent replaces the activity's intent, but the share does not touch pendingSharePath.
    activity.newIntent(share)
    assertEquals(share, activity.get().intent)
    assertNull(MainActivity.pendingSharePath)
  }

  @Test
  fun notificationRouteOnTheAllowedOriginOnlyAndMessageReportedSeen() {
    Host.init(app, Host.sdkConfig(ConnectorModeEnum.FOREGROUND))
    // A route on the allowed origin is cut to its path, query and fragment. Its messageId is
    // reported as seen asynchronously, hence the wait that follows.
    val tap = Intent().putExtra("route", "https://web.chat.example/chat/1?x=1#m").putExtra("messageId", "n1")
    assertEquals("/chat/1?x=1#m", coldStart(tap))
    Host.idleUntil { "n1" in PushServerStub.seen }

    // A route on any other origin stores nothing.
    assertNull(coldStart(Intent().putExtra("route", "https://evil.example/chat/1")))
  }
}
