/*
 * Builds the React Native host that the activity reaches through reactNativeHost. It registers the
 * autolinked packages plus five of the app's own native packages, and loads the bundle named index
 * with developer support off, the new architecture off and Hermes on. SoLoader is initialised when
 * the process starts.
 */
package com.taldetix

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // The app's own packages are added after the autolinked list.
          val packages = PackageList(this).packages
          // Register the app's own native packages.
          packages.add(ShareTargetsPackage())
          packages.add(DownloadManagerPackage())
          packages.add(SandbodPushPackage())
          packages.add(AppConfigPackage())
          packages.add(BiometricPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Declared as a getter, so every access asks DefaultReactHost for a host built from
   * reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
  }
}
