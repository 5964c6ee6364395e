/*
 * Tests BluPartialWebView on three points: which page URL it loads depending on whether a sign
 * token is stored, how JavaScript bridge calls and web client events reach its listener on the
 * main thread, and how links to other hosts go to the browser. Before each test, start installs
 * the keystore provider, builds BluActivity and removes any token, so every test begins without
 * one. The listener is a recorder that adds each call to calls and marks any call that arrived off
 * the main thread.
 */
package com.bravinor.webview

import android.content.Intent
import android.os.Looper
import android.webkit.WebResourceResponse
import com.bravinor.BraviNor
import com.bravinor.recorder
import com.bravinor.request
import com.nordania.BluActivity
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BluPartialWebViewTest {
    /**
     * Copy-on-write because bridge calls are made from a worker thread while the test thread reads
     * the list.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var partial: BluPartialWebView

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(BluActivity::class.java).setup().get()
        BraviNor.removeToken()
        partial = BluPartialWebView(activity)
        partial.setListener(recorder(BluPartialWebView.BluPartialWebViewListener::class.java) {
            calls += if (Looper.myLooper() == Looper.getMainLooper()) it else "$it (off the main thread)"
        })
    }

    @Test
    fun loadsItsPagesOrAsksForLinkage() {
        // The first %s is the page path and the second is hasUnboundToken; %% gives a literal %,
        // so the username "0812" is expected as %2B62812, the encoded form of +62812.
        val page = "https://uat.vendor.example/pay/%s?companyCode=C01&username=%%2B62812&deviceId=d1&hasUnboundToken=%s&lang=en"
        partial.loadSimpleBalance("C01", "0812", "d1", "en")
        // Without a token, simple balance loads nothing and asks the listener for linkage instead.
        assertEquals(listOf("bluIsNeedLinkage"), calls)
        assertNull(shadowOf(partial).lastLoadedUrl)
        partial.loadUserInfoUrl("C01", "0812", "d1", "en")
        // User info loads even without a token, with hasUnboundToken=false.
        assertEquals(page.format("user-info", false), shadowOf(partial).lastLoadedUrl)
        // createSignToken is a suspend function, so it is run blocking; after it, the same simple
        // balance call loads its page with hasUnboundToken=true.
        runBlocking { BraviNor.createSignToken("u1") }
        partial.loadSimpleBalance("C01", "0812", "d1", "en")
        assertEquals(page.format("show-simple-balance", true), shadowOf(partial).lastLoadedUrl)
    }

    @Test
    fun bridgeAndLoadEventsReachTheListenerOnTheMainThread() {
        val bridge = shadowOf(partial).getJavascriptInterface("AppJsHandler") as BluPartialWebView.JsBridge
        // The bridge is called on a separate thread, and join waits for it to finish before the
        // check below.
        thread { bridge.openAuthWebView(); bridge.openMainWebView(); bridge.openTopUpWebView(); bridge.bluFailedLoadWebView("gone", "u") }.join()
        // Nothing has arrived yet because bridge calls are posted to the main looper; idling it
        // delivers them in order.
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(partial).webChromeClient!!.onProgressChanged(partial, 40)
        shadowOf(partial).webViewClient.onReceivedError(partial, -2, "down", "u")
        // An image that fails is not the page failing.
        val missing = WebResourceResponse("image/png", null, 404, "Not Found", mapOf(), null)
        shadowOf(partial).webViewClient.onReceivedHttpError(partial, request("https://uat.vendor.example/pay/logo.png", mainFrame = false), missing)
        // A bridge failure is logged before it is reported, and a load error is logged and then
        // reported as "code - description".
        assertEquals(listOf("bluIsNeedOpenAuth", "bluOpenMainWebView", "bluIsNeedOpenTopUp", "bluLog ERROR u gone", "bluFailedLoadWebView gone",
            "bluWebViewLoading 40", "bluLog ERROR Fail to load webview -2 - down", "bluFailedLoadWebView -2 - down"), calls)
    }

    @Test
    fun otherSitesOpenInTheBrowser() {
        val client = shadowOf(partial).webViewClient
        // false means a page on the configured host stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(partial, request("https://uat.vendor.example/pay/user-info")))
        assertTrue(client.shouldOverrideUrlLoading(partial, request("https://other.example/")))
        // A URL on another host is handed to an ACTION_VIEW intent, which the shadow application
        // records as the next started activity.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} https://other.example/", "${opened.action} ${opened.dataString}")
    }
}
