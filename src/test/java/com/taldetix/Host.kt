package com.taldetix

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader
import com.pelnerix.push.Config
import com.pelnerix.push.PushApi
import com.pelnerix.push.callback.ActionCallBack
import com.pelnerix.push.connectors.ConnectorModeEnum
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.PushServerStub

/**
 * The host's part of every run: SoLoader in test mode before the application is created (the JVM
 * has no native libraries), WorkManager's test initializer in place of the startup provider, and
 * the push stand-in.
 */
object Host {
  fun app(): MainApplication {
    SoLoader.setInTestMode()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    PushServerStub.start()
    return app
  }

  /** The modules as the bridge gets them: from MainApplication's own packages. */
  fun modules(app: MainApplication, context: ReactApplicationContext = ReactApplicationContext(app)): Map<String, NativeModule> =
    app.reactNativeHost.reactInstanceManager.packages
      .filter { it !is TurboReactPackage }
      .flatMap { it.createNativeModules(context) }
      .associateBy { it.name }

  fun moduleNames(app: MainApplication): List<String> =
    app.reactNativeHost.reactInstanceManager.packages.flatMap {
      (it as? TurboReactPackage)?.reactModuleInfoProvider?.reactModuleInfos?.keys
        ?: it.createNativeModules(ReactApplicationContext(app)).map { module -> module.name }
    }

  /** The push SDK's settings as the app gives them, at the stand-in's address. */
  fun sdkConfig(mode: ConnectorModeEnum, mobileNo: String = "01234567890"): Config = Config()
    .setBaseUrl(BuildConfig.SANDBOD_APP_BASE_URL)
    .setSocketProtocol(Config.SocketProtocolEnum.WSS)
    .setSocketAddress(BuildConfig.SANDBOD_SOCKET_ADDRESS)
    .setMobileNo(mobileNo)
    .setAppName(BuildConfig.SANDBOD_APP_NAME)
    .setNotifTitle("MaxApp")
    .setNotifSmallIcon(R.drawable.ic_notification)
    .setMainAppActivity(MainActivity::class.java)
    .setConnectionMode(mode)
    .setAutoStartService(true)
    .setAutoSeenOnNotificationClick(true)
    .setRetryToConnect(true)

  /** PushApi.init on a fresh instance, awaited. */
  fun init(app: MainApplication, config: Config): Answer =
    Answer().also {
      PushApi.get(true).init(app, config, it.callback())
      it.await()
    }

  /** Lets WorkManager's test driver run the pending request of a unique work name. */
  fun runUniqueWork(app: MainApplication, name: String) {
    val pending = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
      .single { it.state == WorkInfo.State.ENQUEUED }
    WorkManagerTestInitHelper.getTestDriver(app)!!.run {
      setAllConstraintsMet(pending.id)
      setInitialDelayMet(pending.id)
    }
  }

  fun idleUntil(seconds: Int = 15, done: () -> Boolean) {
    repeat(seconds * 10) {
      if (done()) return
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(100)
    }
    assertTrue("condition not met in ${seconds}s", done())
  }

  fun posted(app: MainApplication): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
}

/** What a module's promise or an SDK callback was settled with. */
class Answer {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var error: Any? = null

  val promise: Promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    if (method.name == "resolve") value = args[0] else error = args[0]
    latch.countDown()
    null
  } as Promise

  fun <T> callback() = object : ActionCallBack<T>() {
    override fun result(result: T, error: Exception?) {
      value = result
      this@Answer.error = error
      latch.countDown()
    }
  }

  fun await(seconds: Int = 20): Any? {
    Host.idleUntil(seconds) { latch.count == 0L }
    return value
  }
}
