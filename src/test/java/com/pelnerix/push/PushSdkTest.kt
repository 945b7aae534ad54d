/*
 * Robolectric tests that run the push SDK end to end against PushServerStub, using Host helpers to
 * build configs, call init and wait for conditions. Robolectric records service starts without
 * running them, so tests launch SocketService themselves and run unique work through Host. They
 * then check posted notifications, stored values, the stub's records and WeakModeMetrics counters.
 */
package com.pelnerix.push

import android.app.Notification
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelnerix.push.connectors.ConnectorModeEnum
import com.pelnerix.push.service.NotificationClickReceiver
import com.pelnerix.push.service.SocketService
import com.pelnerix.push.utils.NotificationUtil
import com.pelnerix.push.utils.PersistUtil
import com.pelnerix.push.utils.WeakModeMetrics
import com.taldetix.Answer
import com.taldetix.Host
import com.taldetix.MainActivity
import com.taldetix.MainApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RunConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowContextImpl
import android.content.ComponentName
import android.os.Looper
import stubs.PushServerStub
import java.time.Duration

/** The SDK against the push stand-in, joined as the SDK joins itself. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushSdkTest {
  /**
   * The mobile number by which the stub keys queued messages and connections.
   */
  private val mobile = "01234567890"
  private lateinit var app: MainApplication

  @Before
  fun setUp() {
    app = Host.app()
  }

  private fun config(mode: ConnectorModeEnum, mobileNo: String = mobile) = Host.sdkConfig(mode, mobileNo)

  private fun init(config: Config): Answer = Host.init(app, config)

  private fun titled(title: String) = Host.posted(app).filter { Host.title(it) == title }

  @Test
  fun foregroundInitRegistersAndTheSocketShowsEachQueuedMessageOnceAndReconnects() {
    val answer = init(config(ConnectorModeEnum.FOREGROUND))
    assertNull(answer.error)
    assertEquals(PersistUtil.getData(app, "CID"), answer.value)
    // The stub maps the issued JWT to the registered mobile, showing that registration reached it.
    assertEquals(mobile, PushServerStub.devices[PersistUtil.getData(app, "JWT")])
    assertEquals(mobile, PersistUtil.getData(app, "MOB"))
    assertEquals(mobile, PersistUtil.getServiceParam(app).mobileNo)

    // Foreground connect asked for SocketService; Robolectric only recorded that, so the test
    // builds and starts the service from the same intent.
    val started = shadowOf(app).nextStartedService
    assertEquals(SocketService::class.java.name, started.component?.className)
    val service = Robolectric.buildService(SocketService::class.java, started).create().startCommand(0, 1)
    assertTrue(SocketService.isServiceRunning())
    Host.idleUntil { PushServerStub.connected(mobile) }

    val message = JSONObject().put("id", "m1").put("title", "Hello").put("message", "Hi there")
    PushServerStub.queue(mobile, message)
    // The same id is queued twice; the second copy must be dropped, which single() below checks.
    PushServerStub.queue(mobile, message)
    Host.idleUntil { titled("Hello").isNotEmpty() }
    // Gives the second copy time to arrive, so a missed duplicate would show up.
    Thread.sleep(500)
    val shown = titled("Hello").single()
    assertEquals("general_v2", shown.channelId)
    assertEquals("Hi there", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    PushServerStub.drop()
    Host.idleUntil {
      // Advancing the main looper by 5 s each round reaches RECONNECT_DELAY_MS, so the delayed
      // reconnect runs after the drop.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
      PushServerStub.connected(mobile)
    }
    service.destroy()
  }

  @Test
  @RunConfig(shadows = [BackgroundServiceStartRefused::class])
  fun weakInitPollsTheHeldMessageReportsMetricsAndBurstsUntilItsDeadline() {
    assertNull(init(config(ConnectorModeEnum.WEAK)).error)
    // Weak mode starts no service during init.
    assertNull(shadowOf(app).nextStartedService)
    PushServerStub.queue(mobile, JSONObject().put("id", "w1").put("title", "Weak").put("message", "polled"))

    // Runs the poll worker once; it shows the held message and reports its metrics to the stub.
    Host.runUniqueWork(app, "poll-messages-next")
    Host.idleUntil { titled("Weak").isNotEmpty() }
    val reported = PushServerStub.metrics.single().getJSONObject("metrics")
    assertEquals("1", reported.getString(WeakModeMetrics.POLL_SUCCESS))

    // The poll then started a burst, a foreground start that the shadow lets through.
    val burst = shadowOf(app).nextStartedService
    assertTrue(burst.getBooleanExtra("burstMode", false))
    val service = Robolectric.buildService(SocketService::class.java, burst).create().startCommand(0, 1)
    assertNotNull(shadowOf(service.get()).lastForegroundNotification)
    Host.idleUntil { PushServerStub.connected(mobile) }
    // Advancing the main looper by burstDurationSec fires the burst deadline, so the service stops
    // itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(burst.getIntExtra("burstDurationSec", 0).toLong()))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
    val counters = WeakModeMetrics.snapshot(app)
    // Each counter is 1: one burst, one socket open, one deadline stop.
    assertEquals("1", counters[WeakModeMetrics.BURST_STARTED])
    assertEquals("1", counters[WeakModeMetrics.BURST_SOCKET_OPEN])
    assertEquals("1", counters[WeakModeMetrics.BURST_STOP_DEADLINE])
  }

  @Test
  fun serviceSaverRestartsTheSocketInForegroundModeAndEndsInWeakMode() {
    init(config(ConnectorModeEnum.FOREGROUND))
    // Cleared so the next check sees only a start made by the saver.
    shadowOf(app).clearStartedServices()
    Host.runUniqueWork(app, "service-saver")
    assertEquals(SocketService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

    // With WEAK saved as the service params, the saver starts nothing and leaves no enqueued run
    // behind.
    PersistUtil.saveServiceParams(app, config(ConnectorModeEnum.WEAK))
    Host.runUniqueWork(app, "service-saver")
    assertNull(shadowOf(app).nextStartedService)
    val chain = WorkManager.getInstance(app).getWorkInfosForUniqueWork("service-saver").get()
    assertFalse(chain.any { it.state == WorkInfo.State.ENQUEUED })
  }

  @Test
  fun tappingANotificationReportsItSeenAndOpensTheAppWithRouteAndId() {
    val config = config(ConnectorModeEnum.FOREGROUND)
    init(config)
    val route = "https://web.chat.example/chat/1"
    NotificationUtil.get().showNotificationCompat(app, "t1", "Tap", "me", mapOf("route" to route), config)

    // Sending the content intent delivers the broadcast to NotificationClickReceiver; the test
    // expects MainActivity opened with route and id, and the id reported seen.
    titled("Tap").single().contentIntent.send()
    Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    assertEquals(route, opened.getStringExtra(NotificationClickReceiver.EXTRA_ROUTE))
    assertEquals("t1", opened.getStringExtra(NotificationClickReceiver.EXTRA_MESSAGE_ID))
    Host.idleUntil { "t1" in PushServerStub.seen }
  }

  @Test
  fun refusedRegistrationAnswersWithTheErrorAndStartsNothing() {
    // A blank mobile number is refused: the answer has an error, no JWT is stored and no service
    // starts.
    val answer = init(config(ConnectorModeEnum.FOREGROUND, mobileNo = " "))
    assertNotNull(answer.error)
    assertNull(PersistUtil.getData(app, "JWT"))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun pollRefusedForAnUnknownJwtCountsAsFailedUnderItsCode() {
    init(config(ConnectorModeEnum.WEAK))
    // An unknown JWT makes the poll fail; the failure is counted once overall and once under a key
    // naming the server's code.
    PersistUtil.save(app, "JWT", "unknown")
    Host.runUniqueWork(app, "poll-messages-next")
    val counters = WeakModeMetrics.snapshot(app)
    assertEquals("1", counters[WeakModeMetrics.POLL_FAILED])
    assertEquals("1", counters["poll_failed_api_code_4010"])
  }
}

/** Android 8+ for the worker's background app: a plain service start is refused. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class BackgroundServiceStartRefused : ShadowContextImpl() {
  /**
   * Throws as Android 8 and later do when a background app makes a plain service start.
   */
  @Implementation
  override fun startService(service: Intent): ComponentName = throw IllegalStateException("Not allowed to start service: app is in background")

  /**
   * Foreground starts are allowed and recorded through the default start path.
   */
  @Implementation
  override fun startForegroundService(service: Intent): ComponentName? = super.startService(service)
}
