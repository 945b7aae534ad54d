/*
 * Exposes the build-time TWA_URL to React Native JavaScript as a constant on the native module
 * named AppConfig.
 */
package com.taldetix

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppConfigModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AppConfig"

  override fun getConstants(): Map<String, Any> = mapOf(
    "TWA_URL" to BuildConfig.TWA_URL
  )
}
