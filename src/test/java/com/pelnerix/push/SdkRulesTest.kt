/*
 * Checks three groups of SDK helpers under Robolectric. PayloadCryptoUtil turns an incoming string
 * into a JSONObject, whether plain or wrapped in an AES-GCM envelope. TimedCache and
 * NotificationDedupUtil recognise repeats. Config survives a JsonUtil round trip. The payload test
 * encrypts its envelope with the JDK cipher and hands the key to the SDK through Config JSON. The
 * dedup helpers keep state between calls, so each pair of assertions depends on its order: the
 * first call records a key and the second is checked against it.
 */
package com.pelnerix.push

import android.util.Base64
import com.pelnerix.push.connectors.ConnectorModeEnum
import com.pelnerix.push.utils.JsonUtil
import com.pelnerix.push.utils.NotificationDedupUtil
import com.pelnerix.push.utils.PayloadCryptoUtil
import com.pelnerix.push.utils.TimedCache
import com.taldetix.MainActivity
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The rules of the SDK helpers that the socket and the notifications rest on. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SdkRulesTest {
  /**
   * Serializes a Config with encryption on, drops its closing brace and appends ",extra}". This
   * needs toJson to emit at least one field, so that the inserted comma follows one.
   */
  private fun configJson(extra: String) =
    JsonUtil.toJson(Config().setEncryptionEnabled(true)).toString().dropLast(1) + ",$extra}"

  @Test
  fun payloadsDecodePlainDecryptWithTheKeyAndDropOrFailOtherwise() {
    // A 16-byte key means AES-128. The 12-byte IV and the 128-bit tag are the parameters the SDK
    // must use to decrypt.
    val key = ByteArray(16) { it.toByte() }
    val iv = ByteArray(12) { 7 }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    }
    // The iv, the ct and the configured key all use this URL-safe alphabet without padding or line
    // breaks, so tryDecodeIncomingJson has to accept that form.
    val url = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    // The envelope is marked by _enc true and carries iv and ct. Here ct is the output of doFinal,
    // which includes the GCM tag.
    val envelope = JSONObject().put("_enc", true).put("iv", Base64.encodeToString(iv, url))
      .put("ct", Base64.encodeToString(cipher.doFinal("""{"id":"e1"}""".toByteArray()), url)).toString()
    val keyed = JsonUtil.fromJson(configJson("\"encryptionKeyBase64\":\"${Base64.encodeToString(key, url)}\""), Config::class.java) as Config

    // Plain JSON with a null config comes back as parsed. The envelope decrypts to its inner
    // object with the matching key. With a default Config, which has no key, the envelope yields
    // null instead of an exception.
    assertEquals("p1", PayloadCryptoUtil.tryDecodeIncomingJson("""{"id":"p1"}""", null).getString("id"))
    assertEquals("e1", PayloadCryptoUtil.tryDecodeIncomingJson(envelope, keyed).getString("id"))
    assertNull(PayloadCryptoUtil.tryDecodeIncomingJson(envelope, Config()))
    // With encryptionRequired set and no key, both the envelope and plain JSON throw
    // IllegalStateException. Strict mode therefore refuses plaintext as well as input it cannot
    // decrypt.
    val strict = JsonUtil.fromJson(configJson("\"encryptionRequired\":true"), Config::class.java) as Config
    assertThrows(IllegalStateException::class.java) { PayloadCryptoUtil.tryDecodeIncomingJson(envelope, strict) }
    assertThrows(IllegalStateException::class.java) { PayloadCryptoUtil.tryDecodeIncomingJson("""{"id":"p1"}""", strict) }
    // Malformed JSON is not turned into null; some exception reaches the caller.
    assertThrows(Exception::class.java) { PayloadCryptoUtil.tryDecodeIncomingJson("{broken", null) }
  }

  @Test
  fun repeatsAreCaughtByIdOrContentButNotAcrossRecordTimes() {
    // seen answers false for the first sight of a key and true afterwards. A null key never counts
    // as seen, however often it is given.
    assertFalse(TimedCache.seen("s1"))
    assertTrue(TimedCache.seen("s1"))
    assertFalse(TimedCache.seen(null))
    assertFalse(TimedCache.seen(null))

    // The id matches whether it comes as the argument or as data["id"]. The second call is a
    // duplicate of "d1" even though its title and text differ.
    assertFalse(NotificationDedupUtil.isDuplicate("d1", "t", "m", null))
    assertTrue(NotificationDedupUtil.isDuplicate(null, "other", "text", mapOf("id" to "d1")))
    // With the same id, the two timestamp values in data get different answers: the first call is
    // new and the second is a duplicate. The timestamp in data therefore decides whether a
    // repeated id counts.
    assertFalse(NotificationDedupUtil.isDuplicate("d1", "t", "m", mapOf("timestamp" to "1700000000")))
    assertTrue(NotificationDedupUtil.isDuplicate("d1", "t", "m", mapOf("timestamp" to "1700000000000")))
    // With no id anywhere, the title and text together act as the key.
    assertFalse(NotificationDedupUtil.isDuplicate(null, "same", "body", null))
    assertTrue(NotificationDedupUtil.isDuplicate(null, "same", "body", null))
  }

  @Test
  fun configRoundTripsThroughJsonAndResolvesUnsetBurstValues() {
    // The protocol is looked up by its constant name, and the activity is given as a class.
    val config = Config().setSocketProtocol(Config.SocketProtocolEnum.valueOf("WSS"))
      .setConnectionMode(ConnectorModeEnum.WEAK).setMainAppActivity(MainActivity::class.java)
    // mainAppActivity comes back from JSON as a class name, which is why it is checked with
    // Class.forName.
    val back = JsonUtil.fromJson(JsonUtil.toJson(config).toString(), Config::class.java) as Config
    assertEquals(Config.SocketProtocolEnum.WSS, back.socketProtocol)
    assertEquals(ConnectorModeEnum.WEAK, back.connectionMode)
    assertEquals(MainActivity::class.java, Class.forName(back.mainAppActivity))
    // Unset burst fields resolve to 60 and 300 seconds. An explicit 0 stays 0, so resolution tells
    // unset apart from zero.
    assertEquals(60, back.resolveWeakBurstSeconds())
    assertEquals(300, back.resolveWeakBurstCooldownSeconds())
    assertEquals(0, (JsonUtil.fromJson("""{"weakBurstSeconds":0}""", Config::class.java) as Config).resolveWeakBurstSeconds())
    // Input that is not JSON gives null rather than an exception.
    assertNull(JsonUtil.fromJson("not json", Config::class.java))
  }
}
