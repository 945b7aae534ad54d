/*
 * Follows the launch from the launcher intent. SplashScreenActivity must forward the action, data
 * and path extra to MainActivity and finish itself. MainActivity is then built from that forwarded
 * intent and stores the path. The registered module names are also checked, including those from
 * TurboReactPackages, and printed for the run log.
 */
package com.taldetix

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The launch, and the README's start: the launcher intent through SplashScreenActivity to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LaunchTest {
  @Test
  fun launcherIntentReachesMainActivityWithTheAppModulesRegistered() {
    val app = Host.app()
    val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://web.chat.example/chat/7"))
      .putExtra("path", "/chat/7")
    val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
    // nextStartedActivity returns the intent that the splash activity started, taken from its
    // shadow.
    val forwarded = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, forwarded.component?.className)
    assertEquals(Intent.ACTION_VIEW, forwarded.action)
    assertEquals(launch.data, forwarded.data)
    assertEquals("/chat/7", forwarded.getStringExtra("path"))
    assertTrue(splash.isFinishing)

    val main = Robolectric.buildActivity(MainActivity::class.java, forwarded).setup().get()
    // moduleNames also reads TurboReactPackage modules through their info provider, which
    // Host.modules leaves out.
    val names = Host.moduleNames(app)
    println("Activity reached: ${main.javaClass.simpleName} (from ${splash.javaClass.simpleName})")
    println("Native modules registered: ${names.sorted()}")
    assertTrue(names.containsAll(listOf("AppConfig", "BiometricBridge", "DownloadManagerBridge", "SandbodPush", "ShareTargets")))
    // The static pendingSharePath is filled from the forwarded path extra while MainActivity is
    // set up.
    assertEquals("/chat/7", MainActivity.pendingSharePath)
    assertEquals("MaxApp", app.getString(R.string.app_name))
  }
}
