/*
 * Exercises the app's native modules as MainApplication's classic packages create them through
 * Host.modules. Each test looks up one module by its bridge name and casts it to its class.
 * Promise results are captured with Answer and awaited by idling the main looper. Platform effects
 * are read back through Robolectric shadows and the key store. setUp builds one
 * ReactApplicationContext and gives it to the modules, so calling onHostResume on it gives those
 * modules a current activity.
 */
package com.taldetix

import android.app.DownloadManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.webkit.CookieManager
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.AndroidKeyStore

/** The app's own modules as MainApplication registers them. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppModulesTest {
  private lateinit var app: MainApplication
  private lateinit var context: ReactApplicationContext
  /**
   * Keyed by NativeModule.name, the name that JS uses for each module.
   */
  private lateinit var modules: Map<String, Any>

  @Before
  fun setUp() {
    app = Host.app()
    context = ReactApplicationContext(app)
    modules = Host.modules(app, context)
  }

  private fun conversation(vararg pairs: Any?) = JavaOnlyMap.of(*pairs)

  @Test
  fun shareTargetsBecomeDynamicShortcutsCappedAtThePlatformLimit() {
    // A real PNG, so that the avatar fetched from the mock server can decode into a bitmap.
    val avatar = ByteArrayOutputStream().also {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(avatar))); start() }
    // With a cap of 3, the expectations show the cap applied to input positions before id-less
    // entries are dropped. Positions 0 to 2 are taken and position 1 has no id, so c1 and c3
    // remain with ranks 0 and 2. c4, at position 3, falls outside.
    shadowOf(app.getSystemService(ShortcutManager::class.java)).setMaxShortcutCountPerActivity(3)
    val shareTargets = modules["ShareTargets"] as ShareTargetsModule

    shareTargets.updateShareTargets(JavaOnlyArray.of(
      conversation("id", "c1", "label", "Ann", "path", "/chat/1", "avatarUrl", server.url("/a.png").toString()),
      conversation("label", "No id", "path", "/chat/x"),
      conversation("id", "c3", "label", "Bob", "path", "/chat/3"),
      conversation("id", "c4", "label", "Over the limit", "path", "/chat/4")))
    // Shortcuts appear only after the avatar fetch, so the test waits for them.
    Host.idleUntil { ShortcutManagerCompat.getDynamicShortcuts(app).isNotEmpty() }
    val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).sortedBy { it.rank }
    assertEquals(listOf("c1", "c3"), shortcuts.map { it.id })
    assertEquals(listOf("Ann", "Bob"), shortcuts.map { it.shortLabel.toString() })
    assertEquals(listOf(0, 2), shortcuts.map { it.rank })
    assertEquals(setOf("com.taldetix.category.TEXT_SHARE_TARGET"), shortcuts[0].categories)
    assertEquals("/chat/1", shortcuts[0].intent.getStringExtra("path"))
    // Only c1 carries an avatarUrl, so exactly one request reaches the server.
    assertEquals(1, server.requestCount)
    server.shutdown()

    shareTargets.reportShortcutUsed("c1")
    // reportShortcutUsed is forwarded to the platform ShortcutManager under the same id.
    assertEquals(listOf("c1"), shadowOf(app.getSystemService(ShortcutManager::class.java)).reportedShortcutsUsed)
  }

  @Test
  fun downloadsEnqueueHttpsOnlyAndOpenWhatTheSystemReportsComplete() {
    val url = "https://files.chat.example/docs/report.pdf?token=1"
    // The cookie is stored for the download URL, so enqueue can copy it into the request headers.
    CookieManager.getInstance().setCookie(url, "sid=42")
    val downloads = modules["DownloadManagerBridge"] as DownloadManagerModule

    // The id arrives as a JS number, a Double, and is converted to the Long that DownloadManager
    // uses. The title "../a:b.pdf" is expected to become "_a_b.pdf".
    val id = (Answer().also { downloads.enqueue(url, "../a:b.pdf", "application/pdf", "MaxApp/1", null, it.promise) }.await() as Double).toLong()
    val manager = app.getSystemService(DownloadManager::class.java)!!
    val request = shadowOf(shadowOf(manager).getRequest(id))
    assertEquals("_a_b.pdf", request.title.toString())
    assertTrue(android.util.Pair("User-Agent", "MaxApp/1") in request.requestHeaders)
    assertTrue(request.requestHeaders.any { it.first == "Cookie" && "sid=42" in it.second })
    // A non-https URL is rejected with the code UNSUPPORTED_URL. The test awaits only to let the
    // promise settle, then reads error.
    assertEquals("UNSUPPORTED_URL", Answer().also { downloads.enqueue("ftp://x/y", "y", null, null, null, it.promise) }.also { it.await() }.error)

    // A download still pending is not available; Robolectric's DownloadManager cannot report a
    // completed one (its cursor has no media type column), see README.
    assertEquals(false, Answer().also { downloads.isDownloaded(url, it.promise) }.await())
    assertEquals(false, Answer().also { downloads.openDownloaded(url, it.promise) }.await())
  }

  @Test
  fun biometricRegisterMakesTheKeyAndPromptsWhileVerifyWithoutAKeyFails() {
    // Installs the stub provider before register, which is checked for a key in the
    // "AndroidKeyStore" store.
    AndroidKeyStore.install()
    val biometric = modules["BiometricBridge"] as BiometricModule
    val shadowManager = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
    // isSupported resolves true only once authentication is allowed and a strong authenticator
    // type is set.
    shadowManager.setCanAuthenticate(false)
    assertEquals(false, Answer().also { biometric.isSupported(it.promise) }.await())
    shadowManager.setCanAuthenticate(true)
    shadowManager.setAuthenticatorType(BIOMETRIC_STRONG)
    assertEquals(true, Answer().also { biometric.isSupported(it.promise) }.await())

    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    context.onHostResume(activity)
    // A current activity exists here, yet verify resolves false because register has not yet made
    // a key.
    assertEquals(false, Answer().also { biometric.verify(it.promise) }.await())

    // register's promise is not awaited. The test checks the key under its alias, then waits for a
    // fragment on the activity, the prompt.
    biometric.register(Answer().promise)
    assertNotNull(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("maxapp_app_lock_biometric_key", null))
    Host.idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
  }

  @Test
  fun appConfigSendsTheFlavorsTwaUrl() {
    // The constants map hands JS the TWA_URL compiled into BuildConfig for the built flavor.
    assertEquals(BuildConfig.TWA_URL, (modules["AppConfig"] as AppConfigModule).constants["TWA_URL"])
  }
}
