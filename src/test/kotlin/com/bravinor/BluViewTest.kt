package com.bravinor

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.*
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bravinor.webview.BluWebView
import com.nordania.BluActivity
import com.sun.net.httpserver.HttpServer
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGenerator
import kotlin.concurrent.thread

/** A listener that notes each call as its name and arguments (a Throwable by its message). */
internal fun <T> recorder(type: Class<T>, note: (String) -> Unit): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        note((listOf(m.name) + (a ?: arrayOf()).map { (it as? Throwable)?.message ?: it }).joinToString(" ")); null
    })

internal fun verifies(publicKey: String, text: String, signature: String) = Signature.getInstance("SHA256withECDSA").run {
    initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKey))))
    update(text.toByteArray())
    verify(java.util.Base64.getDecoder().decode(signature))
}

/** A web view's request for url, made by the page itself or by one of its parts. */
internal fun request(url: String, mainFrame: Boolean = true) =
    Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "isForMainFrame") mainFrame else Uri.parse(url)
    } as WebResourceRequest

internal fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
    assertTrue(done())
}

@RunWith(RobolectricTestRunner::class)
class BluViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = CopyOnWriteArrayList<String>()
    private lateinit var activity: BluActivity
    private lateinit var bluView: BluView
    private lateinit var web: BluWebView
    private val page get() = shadowOf(web).getJavascriptInterface("AppJsHandler") as BluWebView.JsBridge
    private val js get() = shadowOf(web).lastEvaluatedJavascript ?: ""
    private fun started() = shadowOf(app).nextStartedActivity
    private fun token() = runBlocking { BraviNor.createSignToken("u1")!! }
    private fun answer(code: Int, vararg granted: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        shadowOf(app).grantPermissions(*granted)
        activity.onRequestPermissionsResult(code, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted.isEmpty()) PERMISSION_DENIED else 0 })
    }

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        activity = Robolectric.buildActivity(BluActivity::class.java).setup().get()
        bluView = activity.findViewById(R.id.bluView)
        web = activity.findViewById(R.id.bluWebView)
        BraviNor.removeToken()
        // FileProvider keeps the first test's folders; each test here has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        bluView.setWebViewListener(recorder(BluWebView.IBluWebViewListener::class.java) {
            calls += if (Looper.myLooper() == Looper.getMainLooper()) it else "$it (off the main thread)"
        })
    }

    @Test
    fun pageKeepsMfaAndSignsWithTheStoredKey() {
        page.storeMfa("t1", "1700")
        assertEquals("t1 1700", JSONObject(page.getMfa()).run { getString("token") + " " + getString("expiryTime") })
        val key = token()
        val signed = JSONObject(page.signMessage("hello"))
        assertEquals("hello", signed.getString("stringToSign"))
        assertTrue(verifies(key, "hello", signed.getString("signature")))
        page.clearUnboundToken()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(BraviNor.isHavePublicKey())
        assertEquals(listOf("bluIsNeedReloadPartialView"), calls)
        assertEquals("", JSONObject(page.signMessage("hello")).getString("signature"))
        assertTrue(calls[1], calls[1].startsWith("bluLog ERROR null generateDigitalSignature failed"))
        assertEquals("1.27.4-nr", page.getSdkVersion())
    }

    @Test
    fun pageAndLoadEventsReachTheHostListener() {
        // The bridge calls in on its own thread; the host hears of them on the main thread.
        thread { page.closeBluWebView(); page.reloadBluPartialView(); page.bluFailedLoadWebView("gone", "u") }.join()
        assertTrue(calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        page.bluLog("WARNING", "slow", "e1")
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 40)
        shadowOf(web).webViewClient.onReceivedError(web, -2, "down", "u")
        // Only the page's own answer counts as a failed load, not an image's.
        val missing = WebResourceResponse("text/html", "utf-8", 404, "Not Found", mapOf(), null)
        shadowOf(web).webViewClient.onReceivedHttpError(web, request("https://uat.vendor.example/pay/logo.png", mainFrame = false), missing)
        shadowOf(web).webViewClient.onReceivedHttpError(web, request("https://uat.vendor.example/pay/show-balance"), missing)
        assertEquals(listOf("onClose", "bluIsNeedReloadPartialView", "bluLog ERROR u gone", "bluFailedLoadWebView gone",
            "bluLog WARNING slow e1", "bluWebViewLoading 40",
            "bluLog ERROR Fail to load webview -2 - down", "bluFailedLoadWebView -2 - down",
            "bluLog ERROR Fail to load webview 404 - Not Found", "bluFailedLoadWebView 404 - Not Found"), calls)
    }

    @Test
    fun pageCopiesAndSharesTextAndImages() {
        page.copyText("VA 123")
        assertEquals("VA 123", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        page.shareText("hi")
        assertEquals("hi", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val data = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        page.shareImage(data, "receipt.jpeg")
        assertEquals("content://com.bravinor.blu.provider/blu_files/receipt.jpeg", started().getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(File(app.filesDir, "receipt.jpeg").length() > 0)
        page.shareImage(data, "../receipt.jpeg")
        assertNull(started())
        assertFalse(File(app.filesDir.parentFile, "receipt.jpeg").exists())
    }

    @Test
    fun openFileDownloadsAfterTheStoragePermissionAndOffersAViewer() {
        val heard = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            heard += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("X-Key")}"
            val found = ex.requestURI.path == "/bill"
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) 4 else -1)
            if (found) ex.responseBody.write("%PDF".toByteArray())
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            page.openFile("GET", "$url/bill", """{"X-Key":"k1"}""", "bill")
            answer(1004)
            assertTrue(js.contains("isSuccess: 'false'"))
            page.openFile("GET", "$url/bill", """{"X-Key":"k1"}""", "bill")
            assertTrue(heard.isEmpty())
            answer(1004, READ_EXTERNAL_STORAGE)
            idleUntil { js.contains("isSuccess: 'true'") }
            assertEquals("%PDF", File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bill.pdf").readText())
            val viewer = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("content://com.bravinor.blu.provider/blu_downloads/bill.pdf", viewer.data.toString())
            shadowOf(app).clearNextStartedActivities()
            page.openFile("POST", "$url/bill", """{"X-Key":"k2"}""", "bill2")
            idleUntil { shadowOf(app).peekNextStartedActivity() != null }
            page.openFile("GET", "$url/none", null, "none")
            idleUntil { js.contains("isSuccess: 'false'") }
            assertEquals(listOf("/bill k1", "/bill k2", "/none null"), heard)
            assertTrue(calls.single().startsWith("bluLog ERROR null"))
        } finally {
            server.stop(0)
        }
    }

    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("Ann Lee", "0812 345")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun chooseContactSendsThePickedContactToThePage() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        page.chooseContact()
        answer(1006, READ_CONTACTS)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("", js)
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertTrue(js, js.contains("'contactChanged',{ detail: {name: \"Ann Lee\", phoneNumber: \"0812 345\" }}"))
    }

    @Test
    fun fileChooserOpensTheGalleryAndAnswersThePage() {
        val got = mutableListOf<Uri>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val picked = Uri.parse("content://media/images/5")
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(shadowOf(web).webChromeClient!!.onShowFileChooser(web, ValueCallback { got += it }, params))
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            shadowOf(activity).callOnActivityResult(pick.requestCode, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(picked, Uri.EMPTY), got)

        // A view whose parent is a fragment opens the gallery through the fragment.
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "page").commitNow()
        val inFragment = BluView(activity).apply { setContextParent(fragment) }
        val fragmentWeb = inFragment.findViewById<BluWebView>(R.id.bluWebView)
        assertTrue(shadowOf(fragmentWeb).webChromeClient!!.onShowFileChooser(fragmentWeb, ValueCallback { got += it }, params))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        inFragment.handleActivityResult(2002, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked, Uri.EMPTY, picked), got)
    }

    @Test
    fun geolocationAsksForThePermissionWithRationaleThenGrantsOrDenies() {
        val answers = mutableListOf<Boolean>()
        fun prompt() = shadowOf(web).webChromeClient!!.onGeolocationPermissionsShowPrompt("u") { _, allow, _ -> answers += allow }
        prompt()
        answer(1001)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val asked = shadowOf(activity).lastRequestedPermission
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            prompt()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        answer(1001, ACCESS_FINE_LOCATION)
        assertEquals(listOf(false, false, true), answers)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        assertFalse(location.locationUpdateListeners.isEmpty())
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertFalse(page.checkGpsEnabled())
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(page.checkGpsEnabled())
    }

    @Test
    fun cameraAndMicrophoneRequestIsGrantedOnceTheirPermissionsAre() {
        val asked = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val resources = asked.toTypedArray()
        var granted: List<String>? = null
        var denied = false
        // Like the system's request, this one hands out its own array.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("u")
            override fun getResources() = resources
            override fun grant(r: Array<String>) { granted = r.toList() }
            override fun deny() { denied = true }
        }
        shadowOf(web).webChromeClient!!.onPermissionRequest(request)
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO), first.requestedPermissions.toList())
        // The camera allowed but not the microphone: the page is refused, and not asked again.
        shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(1003, first.requestedPermissions, intArrayOf(0, PERMISSION_DENIED, PERMISSION_DENIED))
        assertTrue(denied)
        assertSame(first, shadowOf(activity).lastRequestedPermission)
        shadowOf(web).webChromeClient!!.onPermissionRequest(request)
        assertNull(granted)
        answer(1003, CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO)
        assertEquals(asked, granted)
    }

    @Test
    fun pageOpensBrowserMapAndAppAndHandlesItsLinks() {
        val browser = ComponentName("com.browser", "Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
            })
        }
        shadowOf(app).checkActivities(true)
        page.openBrowser("com.browser", "https://shop.example")
        idleUntil { js.contains("isInstalled: true") }
        assertEquals("com.browser https://shop.example", started().run { "$`package` $dataString" })
        page.openBrowser("com.absent", "https://shop.example")
        idleUntil { js.contains("isInstalled: false") }
        page.openMap("-6.2,106.8", null)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-6.2%2C106.8", started().dataString)
        page.openMap("-6.2,106.8", "-6.1,106.7")
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-6.2%2C106.8&origin=-6.1%2C106.7", started().dataString)
        page.openBluApp("https://app.example/open")
        assertEquals("https://app.example/open", started().dataString)
        fun link(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))
        // With no app for them, an app link and a phone link open nothing.
        page.openBluApp("blu://open")
        assertTrue(link("tel:0812"))
        assertNull(started())
        shadowOf(app).checkActivities(false)

        val opened = listOf("https://wa.me/62812", "tel:0812", "mailto:cs@shop.example?subject=Refund&body=Order%201").map {
            assertTrue(link(it))
            started().run { "$action $dataString " + listOfNotNull(getStringArrayExtra(Intent.EXTRA_EMAIL)?.single(),
                getStringExtra(Intent.EXTRA_SUBJECT), getStringExtra(Intent.EXTRA_TEXT)) }
        }
        assertEquals(listOf("${Intent.ACTION_VIEW} https://wa.me/62812 []", "${Intent.ACTION_DIAL} tel:0812 []",
            "${Intent.ACTION_SENDTO} mailto: [cs@shop.example, Refund, Order 1]"), opened)
        assertTrue(link(BluWebView.THANK_YOU_URL_DEFAULT + "?id=9"))
        assertTrue(link(BluWebView.HOMEPAGE_URL_DEFAULT))
        // Other sites open in the browser; the SDK's own pages stay in the view.
        assertTrue(link("https://shop.example/other"))
        assertEquals("https://shop.example/other", started().dataString)
        assertFalse(link("https://uat.vendor.example/pay/show-balance"))
        assertEquals(listOf("onPaymentCompleted", "onQrisCompleted"), calls)
    }

    @Test
    fun hostOpensSignedPagesOrAsksForLinkage() {
        fun pay() = bluView.openBluPayment("C01", "0812", "d1", "VA9", "R7", "10000", "0", "bill", "https://shop.example/done")
        pay()
        assertEquals(listOf("bluIsNeedLinkage"), calls)
        val key = token()
        val base = "https://uat.vendor.example/pay/"
        val who = "companyCode=C01&username=%2B62812&deviceId=d1"
        fun signedPage(signed: String): String {
            val url = Uri.parse(shadowOf(web).lastLoadedUrl)
            val (ts, signature) = listOf("timestamp", "signature").map { url.getQueryParameter(it)!! }
            assertTrue(verifies(key, "$signed#$ts", signature))
            return url.toString().replace(ts, "TS").replace(Uri.encode(signature), "SIG")
        }
        pay()
        assertEquals("${base}payment-verification?$who&virtualAccountNumber=VA9&partnerReferenceNumber=R7&amount=10000&customerAdminFee=0" +
            "&timestamp=TS&signature=SIG&billDescription=bill&lang=id&thankYouPageUrl=https%3A%2F%2Fshop.example%2Fdone",
            signedPage("C01#+62812#d1#VA9#R7#10000#0"))
        bluView.openBluQris("C01", "0812", "d1", "R7", "QR1", "https://shop.example/home", "en")
        assertEquals("${base}qris-verification?$who&partnerReferenceNumber=R7&qrisCode=QR1&timestamp=TS&signature=SIG" +
            "&lang=en&homepageUrl=https%3A%2F%2Fshop.example%2Fhome", signedPage("C01#+62812#d1#R7#QR1"))
        val pages = listOf({ bluView.openBluAuth("C01", "0812", "d1") }, { bluView.openBluTopUp("C01", "0812", "d1") },
            { bluView.openBluBiller("C01", "0812", "d1", "PLN", "R7") }, { bluView.openBluTransfer("C01", "0812", "d1", "R7") })
            .map { it(); shadowOf(web).lastLoadedUrl }
        assertEquals(listOf("${base}show-balance?$who&lang=id", "${base}top-up-info?$who&lang=id",
            "${base}payment-purchase/favorite?$who&lang=id&billerType=PLN&partnerReferenceNumber=R7",
            "${base}transfer-partner/list?$who&lang=id&partnerReferenceNumber=R7"), pages)

        // A page that can't be built, here for want of a base URL, is a failed load.
        BraviNor.initialize(app, BraviNor.ENV_CUSTOM, "app-id")
        pay()
        bluView.openBluQris("C01", "0812", "d1", "R7", "QR1", "https://shop.example/home", "en")
        assertEquals(listOf("bluFailedLoadWebView", "bluFailedLoadWebView"), calls.drop(1).map { it.substringBefore(" ") })

        // A keystore entry under the token's name that can no longer sign fails the signature.
        KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
            init(KeyGenParameterSpec.Builder("BLU_PUBLIC_KEY", KeyProperties.PURPOSE_ENCRYPT).setKeySize(128).build())
            generateKey()
        }
        pay()
        assertEquals("bluGenerateSignatureFailed", calls[3])
        assertEquals(pages.last(), shadowOf(web).lastLoadedUrl)
    }
}
