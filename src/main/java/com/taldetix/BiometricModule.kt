/*
 * Gives React Native JavaScript a strong-biometric app lock through promise-based methods.
 * register generates an Android Keystore AES key that requires user authentication, then shows a
 * prompt bound to a cipher over that key; verify shows the prompt with a cipher over the existing
 * key. Both resolve the promise with their result value on success, and with false on a caught
 * exception, a missing activity, unavailable biometrics or a prompt error.
 */
package com.taldetix

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The same alias is used to generate and to look up the key, so register and verify share one key.
 */
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
private const val BIOMETRIC_KEY_ALIAS = "maxapp_app_lock_biometric_key"

class BiometricModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "BiometricBridge"

  @ReactMethod
  fun isSupported(promise: Promise) {
    // Any status other than success, such as no enrolled biometrics, resolves false.
    promise.resolve(
      BiometricManager.from(reactApplicationContext)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS,
    )
  }

  @ReactMethod
  fun register(promise: Promise) {
    try {
      createBiometricKey()
      authenticate(
        title = "Enable biometric unlock",
        subtitle = "Confirm your biometric to enable app unlock",
        cipher = getCipherForBiometricKey(),
        promise = promise,
        result = "native-biometric-v1",
      )
    } catch (_error: Exception) {
      // Covers failures in key generation or cipher setup.
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun verify(promise: Promise) {
    try {
      // Needs the key from an earlier register; a missing key throws in getCipherForBiometricKey,
      // which resolves false here.
      authenticate(
        title = "Unlock with biometric",
        subtitle = "Confirm your biometric to unlock CleverMax",
        cipher = getCipherForBiometricKey(),
        promise = promise,
        result = true,
      )
    } catch (_error: Exception) {
      promise.resolve(false)
    }
  }

  private fun authenticate(
    title: String,
    subtitle: String,
    cipher: Cipher,
    promise: Promise,
    result: Any,
  ) {
    // BiometricPrompt needs a FragmentActivity host, so any other activity type, or none, resolves
    // false.
    val activity = currentActivity as? FragmentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    // Checked again here because register and verify can be called without isSupported.
    if (BiometricManager.from(reactApplicationContext)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
      BiometricManager.BIOMETRIC_SUCCESS
    ) {
      promise.resolve(false)
      return
    }

    // BiometricPrompt must be built and shown on the main thread, while React methods are called
    // off it.
    activity.runOnUiThread {
      val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            promise.resolve(result)
          }

          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            // Also reached when the user taps the negative button or cancels, so JavaScript gets
            // false and can fall back.
            promise.resolve(false)
          }

          override fun onAuthenticationFailed() {
            // Keep the prompt open so the user can retry with biometric.
          }
        },
      )

      val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setNegativeButtonText("Use Passcode")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build()

      prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
  }

  /**
   * A key that requires authentication can be used only after a successful prompt, and enrolling a
   * new biometric invalidates it, so verify resolves false until register runs again.
   */
  private fun createBiometricKey() {
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    val spec = KeyGenParameterSpec.Builder(
      BIOMETRIC_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true)
      .build()

    keyGenerator.init(spec)
    keyGenerator.generateKey()
  }

  private fun getCipherForBiometricKey(): Cipher {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
      // The keystore must be loaded before it can be queried.
      load(null)
    }
    // A null password is passed because keystore entries are not password protected.
    val key = keyStore.getKey(BIOMETRIC_KEY_ALIAS, null) as? SecretKey
      ?: throw IllegalStateException("Biometric key is missing")

    return Cipher.getInstance("AES/GCM/NoPadding").apply {
      // No IV is supplied here, so the keystore generates one for GCM encryption.
      init(Cipher.ENCRYPT_MODE, key)
    }
  }
}
