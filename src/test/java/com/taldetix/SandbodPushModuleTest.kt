/*
 * Runs SandbodPushModule through the real SDK against PushServerStub. syncSession checks the
 * identity map and the POST_NOTIFICATIONS permission, then settles with a status string such as
 * "ready", "identity_unavailable" or "permission_denied". PushServerStub records registered
 * devices and serves queued messages, so the tests read its state after the promise settles.
 * PushApi.get() returns the current SDK instance, and comparing instances before and after a call
 * shows when the module reset it.
 */
package com.taldetix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.pelnerix.push.PushApi
import com.pelnerix.push.service.SocketService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stubs.PushServerStub

/** The SandbodPush module as MainApplication registers it, against the push stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SandbodPushModuleTest {
  private val mobile = "01234567890"
  private lateinit var app: MainApplication
  private lateinit var context: ReactApplicationContext
  private lateinit var module: SandbodPushModule

  @Before
  fun setUp() {
    app = Host.app()
    context = ReactApplicationContext(app)
    module = Host.modules(app, context)["SandbodPush"] as SandbodPushModule
  }

  /**
   * Builds the identity map the module reads and awaits the status it settles with.
   */
  private fun sync(userId: String, mobileNo: String = mobile): Any? {
    val identity = JavaOnlyMap.of("userId", userId, "mobileNo", mobileNo, "displayName", "Ann")
    return Answer().also { module.syncSession(identity, it.promise) }.await()
  }

  /**
   * Takes a module method that accepts a Promise and returns what that promise settled with.
   */
  private fun call(method: (com.facebook.react.bridge.Promise) -> Unit): Any? =
    Answer().also { method(it.promise) }.await()

  @Test
  fun readySyncRegistersTheNumberAndReplaysTheHeldMessage() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The message is queued for the number before that number is registered. Seeing it posted
    // afterwards shows that sync delivers messages held for the device.
    PushServerStub.queue(mobile, JSONObject().put("id", "p1").put("title", "Held").put("message", "before sync")
      .put("timestamp", System.currentTimeMillis()))

    assertEquals("ready", sync("u1"))
    // Device values are mobile numbers, and exactly one registration is expected.
    assertEquals(listOf(mobile), PushServerStub.devices.values.toList())
    Host.idleUntil { Host.posted(app).any { Host.title(it) == "Held" } }
  }

  @Test
  fun badIdentityOrDeniedPermissionNeverReachesTheServer() {
    // A blank userId and a number in another form are both rejected before the permission check.
    // The third call has a valid identity but no grant, so it reaches "permission_denied".
    assertEquals("identity_unavailable", sync(" "))
    assertEquals("identity_unavailable", sync("u1", "+4412345678"))
    assertEquals("permission_denied", sync("u1"))
    // None of the three calls registered anything with PushServerStub.
    assertTrue(PushServerStub.devices.isEmpty())
  }

  @Test
  fun anotherUserResetsTheSdkAndStopDisconnects() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals("ready", sync("u1"))
    val first = PushApi.get()
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Even though the sync for another user fails on permission, PushApi has already been replaced
    // by a new instance.
    assertEquals("permission_denied", sync("u2"))
    assertNotSame(first, PushApi.get())

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals("ready", sync("u2"))
    val session = PushApi.get()
    // stopSession resolves true, stops SocketService and replaces the PushApi instance.
    // isAvailable still answers true afterwards.
    assertEquals(true, call(module::stopSession))
    assertEquals(SocketService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertNotSame(session, PushApi.get())
    assertEquals(true, call(module::isAvailable))
  }

  @Test
  fun notificationSettingsOpenOnlyWithACurrentActivity() {
    // With no current activity this resolves false. After onHostResume it opens the app's
    // notification settings for this package from that activity.
    assertEquals(false, call(module::openNotificationSettings))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    assertEquals(true, call(module::openNotificationSettings))
    val opened: Intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
    assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }
}
