package com.nordania

import android.os.Looper
import com.bravinor.R
import com.bravinor.webview.BluWebView
import com.facebook.react.bridge.ReactApplicationContext
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host example. React Native's runtime doesn't run here, so this does its part and no more:
 * it gets BluModule from BluPackage and calls openLinkage with the values given in -Dlinkage
 * (companyCode,userName,deviceId,challenge,challengeId,email,lang). Android (Robolectric, with the
 * keystore stand-in of stubs/ registered) then launches the intent that the module started, and the
 * example prints what BluActivity's web view loaded. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

  @Test
  fun openLinkage() {
    AndroidKeyStoreProvider.install()
    val values = System.getProperty("linkage", "ACME,081234567890,device-1,challenge-1,ch-1,user@example.com,en").split(",")
    val app = RuntimeEnvironment.getApplication()
    val module = BluPackage().createNativeModules(ReactApplicationContext(app)).single() as BluModule
    module.openLinkage(values[0], values[1], values[2], values[3], values[4], values[5], values[6])

    val activity = Robolectric.buildActivity(BluActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    val webView = activity.findViewById<BluWebView>(R.id.bluWebView)
    val deadline = System.currentTimeMillis() + 20000
    while (shadowOf(webView).lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    println("BluActivity \"${activity.supportActionBar?.title}\" loaded: ${shadowOf(webView).lastLoadedUrl}")
  }
}
