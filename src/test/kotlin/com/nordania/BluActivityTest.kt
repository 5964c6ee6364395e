/*
 * Tests BluActivity's entry points and its lifetime. It checks that the React Native module
 * launches the activity with the user's extras and that the page then receives the email. It
 * checks that back steps inside the page before leaving, that the toolbar home item finishes the
 * activity, and that destroying the activity ends the BraviNor SDK. It also checks which base URL
 * BraviNor.initialize picks for each environment value.
 */
package com.nordania

import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import app.NotInitializedException
import com.bravinor.BraviNor
import com.bravinor.R
import com.bravinor.idleUntil
import com.bravinor.webview.BluWebView
import com.facebook.react.bridge.ReactApplicationContext
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BluActivityTest {

  @Test
  fun reactNativeOpensLinkageInBluActivity() {
    val app = RuntimeEnvironment.getApplication()
    // The package is expected to create exactly one native module; single throws otherwise.
    val module = BluPackage().createNativeModules(ReactApplicationContext(app)).single() as BluModule
    assertEquals("BluModule", module.name)
    module.openLinkage("ACME", "0812", "dev-1", "chal", "ch-1", "a@b.example", "en")

    val intent = shadowOf(app).nextStartedActivity
    assertEquals(BluActivity::class.java.name, intent.component?.className)
    assertEquals("0812", intent.getStringExtra("userName"))
    assertEquals("en", intent.getStringExtra("lang"))
    // The activity opens the linkage page with the user's email as the email.
    AndroidKeyStoreProvider.install()
    val web = Robolectric.buildActivity(BluActivity::class.java, intent).setup().get().findViewById<BluWebView>(R.id.bluWebView)
    // The page URL is set asynchronously, so the main looper is idled until a load is recorded.
    idleUntil { shadowOf(web).lastLoadedUrl != null }
    assertEquals("a@b.example", Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("email"))
  }

  @Test
  fun toolbarUpAndBackAndDestroy() {
    val controller = Robolectric.buildActivity(BluActivity::class.java).setup()
    val activity = controller.get()
    assertEquals("Acme x blu", activity.supportActionBar?.title)
    // Before any token exists, the MFA token is a JSON string whose fields hold the text "null".
    assertEquals("{\"token\":\"null\", \"expiryTime\":\"null\"}", BraviNor.getMfaToken())

    // Back goes back inside the page first, and leaves the activity open.
    val webView = activity.findViewById<BluWebView>(R.id.bluWebView)
    webView.loadUrl("https://uat.vendor.example/pay/one")
    webView.loadUrl("https://uat.vendor.example/pay/two")
    // Marking the web view able to go back makes back pressed go to the page's history instead of
    // closing the activity.
    shadowOf(webView).setCanGoBack(true)
    activity.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertFalse(activity.isFinishing)

    // A MenuItem proxy that answers getItemId with android.R.id.home and returns null for every
    // other method.
    val home = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuItem::class.java)) { _, method, _ ->
      if (method.name == "getItemId") android.R.id.home else null
    } as MenuItem
    assertTrue(activity.onOptionsItemSelected(home))
    assertTrue(activity.isFinishing)

    // Destroying the activity and idling the looper must leave the SDK uninitialized, so the next
    // SDK call throws NotInitializedException.
    controller.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    try {
      BraviNor.getMfaToken()
      // This line is reached only if no exception was thrown, and it fails the test.
      throw AssertionError("the SDK outlived the activity")
    } catch (expected: NotInitializedException) {
    }
  }

  @Test
  fun baseUrlPerEnvironment() {
    val app = RuntimeEnvironment.getApplication()
    BraviNor.initialize(app, BraviNor.ENV_CUSTOM, "app-id", "https://custom.example/pay")
    assertEquals("https://custom.example/pay", BraviNor.bluBaseUrl)
    // The value 42 is expected to select the dev base URL.
    BraviNor.initialize(app, 42, "app-id")
    assertEquals("https://dev.vendor.example/pay", BraviNor.bluBaseUrl)
    BraviNor.initialize(app, BraviNor.ENV_PROD, "app-id")
    assertEquals("https://page.wallet.example/pay", BraviNor.bluBaseUrl)
    // Ends the SDK initialized in this test.
    BraviNor.destroy()
  }
}
