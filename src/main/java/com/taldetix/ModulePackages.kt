/*
 * Exposes the app's native modules to React Native. ModulePackage calls its constructor reference
 * once per createNativeModules call and returns a list holding that single module; each subclass
 * binds one module class.
 */
package com.taldetix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** A package that registers one native module of the app and no views. */
open class ModulePackage(private val create: (ReactApplicationContext) -> NativeModule) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(create(reactContext))

  /**
   * No view managers, so these packages add modules only.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

class ShareTargetsPackage : ModulePackage(::ShareTargetsModule)

class DownloadManagerPackage : ModulePackage(::DownloadManagerModule)

class SandbodPushPackage : ModulePackage(::SandbodPushModule)

class AppConfigPackage : ModulePackage(::AppConfigModule)

class BiometricPackage : ModulePackage(::BiometricModule)
