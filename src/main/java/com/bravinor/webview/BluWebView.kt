/*
 * Shows payment flows in a WebView subclass. Each public open* method hands its arguments to a
 * private load* method, which builds a URL on BraviNor.bluBaseUrl with a path for that flow and
 * loads it. Every load* method except linkage first checks BraviNor.isHavePublicKey() and calls
 * bluIsNeedLinkage when it is false. The WebViewClient turns main-frame load errors into listener
 * calls and catches mail, phone, wa.me and the stored thank-you or homepage URLs before the page
 * loads them. Pages call back through the JsBridge registered as AppJsHandler, which reaches
 * BraviNor's token store, the IBluWebViewListener host and the WebBridge. Geolocation prompt state
 * waits in fields until onGeoLocationAllowed or onGeoLocationDenied, and location updates run from
 * initLocationManager until onPause.
 */
package com.bravinor.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import app.holder.InstanceHolder
import app.holder.appendConditionalQueryParam
import app.webbridge.BaseWebView
import app.webbridge.WebBridge

import com.bravinor.BraviNor
import com.bravinor.log.BluLogType

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Log tag for every Log call in the class except openBluApp, which logs under "blu".
 */
private const val TAG = "BraviNorLog"

/**
 * Construction installs the settings, the JS bridge and both clients, so an instance is ready for
 * open* calls at once. The host listener and the WebBridge are optional: every use goes through a
 * safe call, so events that arrive before they are set are dropped.
 */
class BluWebView : BaseWebView {

    /**
     * Host callbacks, null until setListener is called. Every call site uses ?., so events raised
     * before then are lost rather than failing.
     */
    private var listener: IBluWebViewListener? = null
    /**
     * Set by initLocationManager and cleared by disposeLocationManager. It is null whenever no
     * updates are requested.
     */
    private var locationManager: LocationManager? = null
    /**
     * Created once and kept through disposeLocationManager, so each initLocationManager call
     * registers the same listener object again.
     */
    private var locationListener: LocationListener? = null
    /**
     * Wall-clock milliseconds stamped in onPageStarted. onPageFinished subtracts it: a start at
     * 1000 and a finish at 1850 log "Execution time: 850 ms".
     */
    private var executionTime: Long = 0

    /**
     * Origin and callback from the latest geolocation prompt. A new prompt overwrites them and
     * nothing clears them, so allow or deny always answers the most recent prompt.
     */
    private var geoLocationOrigin: String? = null
    private var geoLocationPermissionCallback: GeolocationPermissions.Callback? = null

    /**
     * Device-feature handler used by the chrome client and JsBridge. It stays null until
     * setInternalWebViewListener, and those requests do nothing until then.
     */
    private var internalWebViewListener: WebBridge? = null

    /**
     * Redirect targets that handleUrl compares every navigation against. They start at the
     * companion defaults, are replaced by the payment and QRIS flows, and keep their last value
     * across later flows.
     */
    private var thankYouPageUrl: String = THANK_YOU_URL_DEFAULT
    private var homepageUrl: String = HOMEPAGE_URL_DEFAULT

    fun setListener (bluWebViewListener: IBluWebViewListener) {
        this.listener = bluWebViewListener
    }

    /**
     * The default null attrs allows creation from code with only a Context. Inflation from layout
     * supplies the attrs.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        initializeWebView(context, attrs)
    }

    /**
     * Host callbacks. JsBridge posts most of its calls to the main thread, but its bluLog method
     * invokes bluLog directly on the bridge thread.
     */
    interface IBluWebViewListener {
        fun onPaymentCompleted()
        fun onQrisCompleted()
        fun onLinkageFailed()
        fun bluWebViewDidStartNavigation()
        fun bluWebViewDidFinishNavigation()
        fun onClose()
        fun bluIsNeedReloadPartialView()
        fun bluIsNeedLinkage()
        fun bluWebViewLoading(progress: Int)
        fun bluGenerateSignatureFailed()
        fun bluFailedLoadWebView(error: Throwable?)
        fun bluLog(type: BluLogType, message: String?, error: Throwable?)
    }

    /**
     * Plain substring test on the host app's package name. A true result makes every load* URL
     * carry flag=1.
     */
    private fun isInternalApp(packageName: String): Boolean {
        return packageName.contains("com.cermati.millhousedigimon")
    }

    /**
     * Builds and loads the linkage page. Unlike the other load* methods, it does not check for a
     * stored public key first.
     */
    private fun loadBluLinkageUrl(
        companyCode: String,
        username: String,
        deviceId: String,
        challenge: String,
        challengeId: String,
        email: String?,
        homepageUrl: String?,
        lang: String?
    ) {
        // The coroutine starts on Main so that loadUrl runs on the UI thread, while phone
        // normalisation, key generation and signing run in the Default block. An exception from
        // any step, including URL building, reaches the catch below.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val webviewUrl = withContext(Dispatchers.Default) {
                    val finalUsername = username.checkPhoneNumber()
                    // The same timestamp value is both signed and sent as a query parameter, so
                    // the two always agree.
                    val timestamp = getTimestampSeconds()
                    // The public key is derived from the normalised username, not the raw
                    // argument.
                    val unboundPublicKey = BraviNor.generateUnboundKey(finalUsername)
                    val signature = BraviNor.generateLinkageSignature(
                        companyCode, finalUsername, deviceId, challenge, timestamp
                    )

                    Uri.parse(BraviNor.bluBaseUrl)
                        .buildUpon()
                        .appendPath("welcome")
                        .appendQueryParameter("companyCode", companyCode)
                        .appendQueryParameter("username", finalUsername)
                        .appendQueryParameter("deviceId", deviceId)
                        .appendQueryParameter("timestamp", timestamp)
                        .appendQueryParameter("publicKey", unboundPublicKey)
                        .appendQueryParameter("signature", signature)
                        .appendQueryParameter("challengeId", challengeId)
                        .appendQueryParameter("lang", lang)
                        .appendQueryParameter("email", email)
                        .appendConditionalQueryParam(
                            "homepageUrl",
                            homepageUrl,
                            !homepageUrl.isNullOrBlank()
                        )
                        .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))
                }

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                // Linkage failures are reported through onLinkageFailed plus bluLog, not through
                // bluFailedLoadWebView as the signed flows do.
                Log.e(TAG, "Logging linkage web view exception: ${e.message}")
                listener?.onLinkageFailed()
                listener?.bluLog(BluLogType.ERROR, null, e)
            }
        }
    }

    /**
     * The thankYouPageUrl argument is stored on the field before signing. If signing later fails,
     * the field still holds the new value.
     */
    private fun loadBluPaymentUrl(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        billDescription: String,
        thankYouPageUrl: String,
        lang: String?,
    ) {
        // Without a stored public key, nothing is signed or loaded and only bluIsNeedLinkage
        // fires.
        if (BraviNor.isHavePublicKey()) {
            this.thankYouPageUrl = thankYouPageUrl
            val finalUsername = username.checkPhoneNumber()

            val timestamp = getTimestampSeconds()
            // Signing errors stop the flow here. They are reported through
            // bluGenerateSignatureFailed and bluLog, and the page is left as it was.
            val signature = try {
                BraviNor.generatePaymentSignature(companyCode, finalUsername, deviceId, virtualAccountNumber, partnerReferenceNumber, amount, customerAdminFee, timestamp)
            } catch (e: Throwable) {
                Log.e(TAG, "Logging payment generate signature exception: ${e.message}")
                listener?.bluGenerateSignatureFailed()
                listener?.bluLog(BluLogType.ERROR, null, e)
                return
            }

            // Errors while building or loading the URL go only to bluFailedLoadWebView, with no
            // bluLog entry.
            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("payment-verification")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("virtualAccountNumber", virtualAccountNumber)
                    .appendQueryParameter("partnerReferenceNumber", partnerReferenceNumber)
                    .appendQueryParameter("amount", amount)
                    .appendQueryParameter("customerAdminFee", customerAdminFee)
                    .appendQueryParameter("timestamp", timestamp)
                    .appendQueryParameter("signature", signature)
                    .appendQueryParameter("billDescription", billDescription)
                    .appendQueryParameter("lang", lang)
                    .appendQueryParameter("thankYouPageUrl", thankYouPageUrl)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging payment web view exception: ${e.message}")
                listener?.bluFailedLoadWebView(e)
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Same steps as loadBluPaymentUrl, but it signs the QRIS code and stores homepageUrl, whose
     * match in handleUrl raises onQrisCompleted.
     */
    private fun loadBluQrisUrl(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        homepageUrl: String,
        lang: String? = "id"
    ) {
        if (BraviNor.isHavePublicKey()) {
            // Stored before signing, so a signing failure still leaves the new homepage as the
            // redirect to watch for.
            this.homepageUrl = homepageUrl
            val finalUsername = username.checkPhoneNumber()
            val timestamp = getTimestampSeconds()
            val signature = try {
                BraviNor.generateQrisSignature(companyCode, finalUsername, deviceId, partnerReferenceNumber, qrisCode, timestamp)
            } catch (e: Throwable) {
                Log.e(TAG, "Logging qris generate signature exception: ${e.message}")
                listener?.bluGenerateSignatureFailed()
                listener?.bluLog(BluLogType.ERROR, null, e)
                return
            }

            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("qris-verification")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("partnerReferenceNumber", partnerReferenceNumber)
                    .appendQueryParameter("qrisCode", qrisCode)
                    .appendQueryParameter("timestamp", timestamp)
                    .appendQueryParameter("signature", signature)
                    .appendQueryParameter("lang", lang)
                    .appendQueryParameter("homepageUrl", homepageUrl)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging qris web view exception: ${e.message}")
                listener?.bluFailedLoadWebView(e)
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Balance page: unlike payment and QRIS it sends no timestamp or signature. Load errors are
     * only written to Logcat, and the listener is not told.
     */
    private fun loadBluBalance(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String?
    ) {
        if (BraviNor.isHavePublicKey()) {
            val finalUsername = username.checkPhoneNumber()

            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("show-balance")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("lang", lang)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging load balance web view exception: ${e.message}")
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Biller page under the two path segments payment-purchase/favorite. partnerReferenceNumber
     * may be null here, unlike in the transfer flow.
     */
    private fun loadBluBiller(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String?,
        billerType: String,
        lang: String?
    ) {
        if (BraviNor.isHavePublicKey()) {
            val finalUsername = username.checkPhoneNumber()

            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("payment-purchase")
                    .appendPath("favorite")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("lang", lang)
                    .appendQueryParameter("billerType", billerType)
                    .appendQueryParameter("partnerReferenceNumber", partnerReferenceNumber)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging load biller web view exception: ${e.message}")
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Transfer list page under transfer-partner/list. Like balance, it is unsigned and logs load
     * errors without notifying the listener.
     */
    private fun loadBluTransfer(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        lang: String?
    ) {
        if (BraviNor.isHavePublicKey()) {
            val finalUsername = username.checkPhoneNumber()

            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("transfer-partner")
                    .appendPath("list")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("lang", lang)
                    .appendQueryParameter("partnerReferenceNumber", partnerReferenceNumber)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging load transfer web view exception: ${e.message}")
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Top-up info page, built exactly like balance apart from its path segment.
     */
    private fun loadBluTopUpInfo(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String?
    ) {
        if (BraviNor.isHavePublicKey()) {
            val finalUsername = username.checkPhoneNumber()

            try {
                val webviewUrl = Uri.parse(BraviNor.bluBaseUrl)
                    .buildUpon()
                    .appendPath("top-up-info")
                    .appendQueryParameter("companyCode", companyCode)
                    .appendQueryParameter("username", finalUsername)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("lang", lang)
                    .appendConditionalQueryParam("flag", "1", isInternalApp(context.packageName))

                loadUrl(webviewUrl.toString())
            } catch (e: Throwable) {
                Log.e(TAG, "Logging top up info web view exception: ${e.message}")
            }
        } else {
            listener?.bluIsNeedLinkage()
        }
    }

    /**
     * Runs once from the constructor. Scripts must be enabled for pages to reach the AppJsHandler
     * bridge, and media may start without a user gesture.
     */
    private fun initializeWebView(
        context: Context,
        attrs: AttributeSet?
    ) {
        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.allowFileAccess = true
        // Page scripts reach JsBridge under this name. Changing it breaks every page call into the
        // app.
        addJavascriptInterface(JsBridge(), "AppJsHandler")

        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // A debugFlag other than 0 turns on the verbose Log.d output here and throughout
                // the class.
                if (InstanceHolder.debugFlag != 0) {
                    Log.d(TAG, "On permission request: ${request?.resources?.joinToString(", ")}")
                }
                // The request is handed to the WebBridge. Approval comes back through
                // onPermissionsRequestedAllowed. With no WebBridge set, nothing answers the
                // request.
                internalWebViewListener?.checkForOtherPermissions(request)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Only when the chooser parameters can build an intent is the WebBridge asked to
                // fill filePathCallback from the gallery. If no activity can handle it, a toast is
                // shown and false tells WebView the chooser was not handled.
                if (fileChooserParams?.createIntent() != null) {
                    try {
                        internalWebViewListener?.getFileFromGallery(filePathCallback)
                    } catch (e: ActivityNotFoundException) {
                        if (InstanceHolder.debugFlag != 0) {
                            Log.d(TAG, e.stackTraceToString())
                        }
                        Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                        return false
                    }
                }
                // True is also returned when createIntent() gave null and nothing was launched.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Origin and callback must be stored before the permission check starts, because
                // the check's outcome arrives later through onGeoLocationAllowed or
                // onGeoLocationDenied, which read these fields.
                super.onGeolocationPermissionsShowPrompt(origin, callback)
                geoLocationOrigin = origin
                geoLocationPermissionCallback = callback
                internalWebViewListener?.checkForLocationPermission()
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // WebView progress, from 0 to 100, is forwarded to the host unchanged on each
                // update.
                listener?.bluWebViewLoading(newProgress)
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.bluWebViewDidStartNavigation()
                // The start time is taken after the listener call, so time spent in
                // bluWebViewDidStartNavigation does not count towards the logged load time.
                executionTime = System.currentTimeMillis()
                Log.i(TAG, "Started $url at $executionTime")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.bluWebViewDidFinishNavigation()
                // The navigation callback always fires, but timing is logged only when the view
                // reports full progress.
                if (view?.progress == 100) {
                    val time = System.currentTimeMillis()
                    Log.i(TAG, "Finished $url at $time")
                    Log.i(TAG, "Execution time: ${time - executionTime} ms")
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only the page itself failing counts, and super would report it once more
                // through the overload below.
                if (request?.isForMainFrame == false) return
                // Builds the error message as "code - description". For example, errorCode -2
                // (WebViewClient.ERROR_HOST_LOOKUP) becomes "-2 - " followed by the description
                // text.
                val description = Throwable("${error?.errorCode} - ${error?.description}")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", description)
                listener?.bluFailedLoadWebView(description)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Legacy overload. It has no main-frame test, so every call to it is reported to
                // the host as a load failure.
                super.onReceivedError(view, errorCode, description, failingUrl)
                val errorDescription = Throwable("$errorCode - $description")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", errorDescription)
                listener?.bluFailedLoadWebView(errorDescription)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // HTTP errors for sub-resources such as images or scripts are ignored. A main page
                // answering 500 becomes "500 - " followed by its reason phrase.
                if (request?.isForMainFrame == false) return
                val description = Throwable("${errorResponse?.statusCode} - ${errorResponse?.reasonPhrase}")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", description)
                listener?.bluFailedLoadWebView(description)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request or URL returns false, which lets WebView load it as usual.
                return handleUrl(request?.url ?: return false)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The older String overload goes through the same handleUrl, so both API paths
                // apply the same rules.
                return handleUrl(Uri.parse(url ?: return false))
            }

            // Tries the special cases in order, then falls back. Returning true keeps WebView from
            // loading the URL itself. The order matters: scheme cases come before the redirect
            // comparison, and thank-you is checked before homepage.
            private fun handleUrl(webUrl: Uri): Boolean {
                if (InstanceHolder.debugFlag != 0) {
                    Log.d(TAG, "Logging request url: $webUrl")
                }

                // Inside with, `this` is the full URL string, which the tel and mailto branches
                // parse again.
                with(webUrl.toString()) {
                    val thankYouPageUrlUri= Uri.parse(thankYouPageUrl)
                    val homePageUrlUri = Uri.parse(homepageUrl)
                    when {
                        // Handle WhatsApp links
                        webUrl.host == "wa.me" -> {
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                data = webUrl
                            }
                            // The wa.me link is handed to whichever app handles a VIEW intent for
                            // it.
                            context.startActivity(intent)
                            return true
                        }

                        // Handle phone links
                        webUrl.scheme == "tel" -> {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in; it
                                // does not place a call. Even when no dialer exists, true is
                                // returned, so WebView never tries to load the tel: URL.
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(this)))
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            return true
                        }

                        // Handle email links
                        webUrl.scheme == "mailto" -> {
                            sendEmail(Uri.parse(this))
                            return true
                        }

                        // Handle the thank-you and homepage redirects
                        compareUrl(thankYouPageUrlUri, webUrl) -> {
                            listener?.onPaymentCompleted()
                            return true
                        }
                        compareUrl(homePageUrlUri, webUrl) -> {
                            listener?.onQrisCompleted()
                            return true
                        }
                    }
                }

                // Every URL not caught above is decided by openInBrowserIfOffHost, whose result is
                // returned to WebView.
                return openInBrowserIfOffHost(webUrl)
            }

            private fun compareUrl(url1: Uri?, url2: Uri?): Boolean {
                if (url1 == null || url2 == null) return false
                if (url1.scheme != url2.scheme) return false
                if (url1.host != url2.host) return false
                // Equal segment counts must hold before the loop, which indexes both lists by the
                // same position.
                if (url1.pathSegments.size != url2.pathSegments.size) return false
                for (i in 0..< url1.pathSegments.size) {
                    val segment1 = url1.pathSegments[i]
                    val segment2 = url2.pathSegments[i]
                    if (segment1 != segment2) {
                        return false
                    }
                }
                return true
            }
        }
    }

    private fun sendEmail(addressUri: Uri) {
        try {
            val emailString = addressUri.toString()
            // The raw encoded query is stripped from the string form, so only the address part is
            // left as the recipient.
            val recipient = emailString.removePrefix("mailto:")
                .replace("?" + addressUri.encodedQuery, "")

            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                type = "text/plain"
                // A bare mailto: data URI with ACTION_SENDTO limits the choice to mail apps. The
                // recipient travels in EXTRA_EMAIL instead.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))

                // Manually parse and set subject and body from the query parts if present
                addressUri.query?.split("&")?.forEach { part ->
                    if (part.startsWith("subject=")) {
                        // Query parts other than subject= and body= are dropped.
                        putExtra(Intent.EXTRA_SUBJECT, part.removePrefix("subject="))
                    } else if (part.startsWith("body=")) {
                        putExtra(Intent.EXTRA_TEXT, part.removePrefix("body="))
                    }
                }
            }

            context.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Internal, so only code in the same module can attach the WebBridge.
     */
    internal fun setInternalWebViewListener(bluInternalWvListener: WebBridge) {
        this.internalWebViewListener = bluInternalWvListener
    }

    /**
     * Pausing the view always stops location updates. initLocationManager must be called again to
     * restart them.
     */
    override fun onPause() {
        super.onPause()
        disposeLocationManager()
    }

    private fun disposeLocationManager() {
        if (locationListener != null) {
            // Updates are removed only if a listener was ever made. The manager reference is then
            // dropped while the listener object is kept.
            locationManager?.removeUpdates(locationListener!!)
        }

        locationManager = null
    }

    private fun isGpsEnabled(): Boolean {
        // Uses a fresh system service rather than the field, so it answers even before
        // initLocationManager or after onPause. Only the GPS provider is checked.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun initLocationManager() {
        // Disposing first removes any earlier registration, so repeated calls do not stack
        // updates. It also always leaves the field null, which means the manager is fetched again
        // below.
        disposeLocationManager()

        if (locationManager == null) {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        if (locationListener == null) {
            locationListener = NoOpLocationListener()
        }

        locationManager?.let { manager ->
            // Get the location provider
            val provider = getLocationProvider(manager)
            // Request location updates
            manager.requestLocationUpdates(
                provider,
                10000L,
                0f,
                locationListener!!,
                Looper.getMainLooper()
            )
        }
    }

    /**
     * Picks a provider by widening the search step by step. First comes a fine, high-power match
     * among enabled providers; then coarse among enabled; then coarse among all; then the first
     * provider in allProviders. Each step runs only if the previous one returned null.
     */
    private fun getLocationProvider(locationManager: LocationManager): String {
        val criteria = Criteria()
        criteria.powerRequirement = Criteria.POWER_HIGH
        criteria.accuracy = Criteria.ACCURACY_FINE

        var provider: String? = null
        var useFirstProvider = false
        var enabledOnly = true

        // Fine accuracy, then coarse accuracy among enabled providers, then coarse among all, then the first provider
        while (provider == null) {
            when {
                useFirstProvider -> provider = locationManager.allProviders[0]
                criteria.accuracy == Criteria.ACCURACY_FINE -> {
                    provider = locationManager.getBestProvider(criteria, enabledOnly)
                    // Accuracy is lowered after the first attempt whatever the result. A non-null
                    // provider ends the loop before the coarse step runs.
                    criteria.accuracy = Criteria.ACCURACY_COARSE
                }
                criteria.accuracy == Criteria.ACCURACY_COARSE -> {
                    provider = locationManager.getBestProvider(criteria, enabledOnly)
                    if (enabledOnly) {
                        enabledOnly = false
                    } else {
                        useFirstProvider = true
                    }
                }
            }
        }

        return provider
    }

    fun onGeoLocationAllowed() {
        // The last argument, false, means the decision is not remembered, so the page's next
        // request prompts again. Before any prompt the callback is null and this does nothing.
        geoLocationPermissionCallback?.invoke(geoLocationOrigin, true, false)
    }

    fun onGeoLocationDenied() {
        geoLocationPermissionCallback?.invoke(geoLocationOrigin, false, false)
    }

    fun onPermissionsRequestedAllowed(request: PermissionRequest?) {
        if (InstanceHolder.debugFlag != 0) {
            Log.d(TAG, "On permission granted: ${request?.resources?.joinToString(", ")}")
        }
        // Grants every resource the request asked for; no subset is chosen here.
        request?.grant(request.resources)
    }

    fun executeJs(script: String) {
        if (InstanceHolder.debugFlag != 0) {
            Log.d(TAG, "Blu custom event: $script")
        }
        // evaluateJavascript must run on the UI thread, which is why JsBridge posts its executeJs
        // call to Main.
        evaluateJavascript(script, EvalResultCallback.instance)
    }

    /**
     * Opens the balance page with provided credentials.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     */
    fun openAuthWebView(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String? = "id"
    ) {
        // Despite its name, this opens the balance page through loadBluBalance.
        loadBluBalance(companyCode, username, deviceId, lang)
    }

    /**
     * Opens the top up info page with provided credentials.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     */
    fun openTopUpWebView(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String? = "id"
    ) {
        loadBluTopUpInfo(companyCode, username, deviceId, lang)
    }

    /**
     * Opens the linkage page with provided credentials.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     */
    fun openBluLinkage(
        companyCode: String,
        username: String,
        deviceId: String,
        challenge: String,
        challengeId: String,
        email: String? = "",
        homepageUrl: String? = null,
        lang: String? = "id"
    ) {
        // Forwards everything unchanged. The email default is an empty string, not null, so an
        // email parameter is still appended.
        loadBluLinkageUrl(companyCode, username, deviceId, challenge, challengeId, email, homepageUrl, lang)
    }

    /**
     * Payment system with provided credentials and transaction details.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param virtualAccountNumber The virtual account number for the payment.
     * @param partnerReferenceNumber The partner reference number.
     * @param amount The total amount to be paid.
     * @param customerAdminFee The admin fee charged to the customer.
     * @param billDescription The description of the bill.
     */
    fun openBluPayment(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        billDescription: String,
        lang: String? = "id"
    ) {
        // Passing the default URL makes loadBluPaymentUrl replace any custom thank-you URL stored
        // earlier, provided a public key is present.
        loadBluPaymentUrl(companyCode, username, deviceId, virtualAccountNumber, partnerReferenceNumber, amount, customerAdminFee, billDescription, THANK_YOU_URL_DEFAULT, lang)
    }

    /**
     * Payment system with provided credentials and transaction details.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param virtualAccountNumber The virtual account number for the payment.
     * @param partnerReferenceNumber The partner reference number.
     * @param amount The total amount to be paid.
     * @param customerAdminFee The admin fee charged to the customer.
     * @param billDescription The description of the bill.
     * @param thankYouPageUrl The redirect url when payment is done.
     */
    fun openBluPayment(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        billDescription: String,
        thankYouPageUrl: String,
        lang: String? = "id"
    ) {

        // Stored before the public-key check, so the custom URL is kept even when linkage is
        // needed first. loadBluPaymentUrl then stores the same value again.
        this.thankYouPageUrl = thankYouPageUrl

        loadBluPaymentUrl(companyCode, username, deviceId, virtualAccountNumber, partnerReferenceNumber, amount, customerAdminFee, billDescription, thankYouPageUrl, lang)
    }

    /**
     * Qris system with provided credentials and transaction details.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param partnerReferenceNumber The partner reference number.
     * @param qrisCode The QRIS Code.
     */
    fun openBluQris(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        lang: String? = "id"
    ) {
        // Passing the default homepage makes loadBluQrisUrl replace any custom homepage stored
        // earlier, provided a public key is present.
        loadBluQrisUrl(companyCode, username, deviceId, partnerReferenceNumber, qrisCode,
            HOMEPAGE_URL_DEFAULT, lang
        )
    }

    /**
     * Qris system with provided credentials and transaction details.
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param partnerReferenceNumber The partner reference number.
     * @param qrisCode The QRIS Code.
     * @param homepageUrl The redirect url that completes the QRIS flow.
     */
    fun openBluQris(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        homepageUrl: String,
        lang: String? = "id"
    ) {
        // Stored before the public-key check, like the thank-you URL in the payment overload.
        this.homepageUrl = homepageUrl

        loadBluQrisUrl(companyCode, username, deviceId, partnerReferenceNumber, qrisCode, homepageUrl, lang)
    }

    /**
     * Open biller category page
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param billerType The biller type.
     */
    fun openBluBiller(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String? = null,
        billerType: String,
        lang: String? = "id"
    ) {
        // partnerReferenceNumber comes before the required billerType, so callers that omit it
        // must name billerType.
        loadBluBiller(companyCode, username, deviceId, partnerReferenceNumber, billerType, lang)
    }

    /**
     * Open transfer list page
     *
     * @param companyCode The company code.
     * @param username The username (phone number).
     * @param deviceId The device ID.
     * @param partnerReferenceNumber The partner reference number.
     */
    fun openBluTransfer(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        lang: String? = "id"
    ) {
        // Forwards unchanged to the transfer list page.
        loadBluTransfer(companyCode, username, deviceId, partnerReferenceNumber, lang)
    }

    @Suppress("unused")
    inner class JsBridge {

        @JavascriptInterface
        fun getMfa(): String {
            // Returned synchronously to the page as the call's result.
            return BraviNor.getMfaToken()
        }

        @JavascriptInterface
        fun clearUnboundToken() {
            // The token is removed on the bridge thread before the host is asked, on Main, to
            // reload the partial view.
            BraviNor.removeToken()
            CoroutineScope(Dispatchers.Main).launch {
                listener?.bluIsNeedReloadPartialView()
            }
        }

        @JavascriptInterface
        fun storeMfa(token: String, expTime: String) {
            BraviNor.storeMfaToken(token, expTime)
        }

        @JavascriptInterface
        fun reloadBluPartialView() {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.bluIsNeedReloadPartialView()
            }
        }

        @JavascriptInterface
        fun closeBluWebView() {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.onClose()
            }
        }

        @JavascriptInterface
        fun bluFailedLoadWebView(descriptionStr: String?, failingUrlStr: String?) {
            CoroutineScope(Dispatchers.Main).launch {
                // A null description becomes the text "null" through toString(). The failing URL
                // is used as the log message.
                listener?.bluLog(BluLogType.ERROR, failingUrlStr, Throwable(descriptionStr.toString()))
                listener?.bluFailedLoadWebView(Throwable(descriptionStr.toString()))
            }
        }

        @JavascriptInterface
        fun bluLog(level: String, description: String?, exception: String?) {
            // level must exactly match a BluLogType constant name, or valueOf throws. This call is
            // not moved to Main, so the host receives it on the bridge thread.
            listener?.bluLog(BluLogType.valueOf(level), description, Throwable(exception.toString()))
        }

        @JavascriptInterface
        @Throws(InterruptedException::class)
        fun signMessage(message: String): String {
            // runBlocking holds the bridge thread until signing ends, so the page's call returns
            // the finished JSON.
            return runBlocking {
                val signature = try {
                    // The message is signed as its UTF-8 bytes.
                    BraviNor.generateDigitalSignature(message.toByteArray(Charsets.UTF_8))
                } catch (e: Throwable) {
                    // On failure the JSON is still returned, with the signature field left empty.
                    listener?.bluLog(BluLogType.ERROR, null, e)
                    Log.e(TAG, "Logging sign message exception: ${e.message}")
                    ""
                }

                // Output has the form {"stringToSign":"abc","signature":"..."}, echoing the input
                // next to its signature.
                val jsonObject = JSONObject()
                jsonObject.put("stringToSign", message)
                jsonObject.put("signature", signature)

                return@runBlocking jsonObject.toString()
            }
        }

        @JavascriptInterface
        fun getSdkVersion(): String {
            // Reported to the page as a fixed string.
            return "1.27.4-nr"
        }

        @JavascriptInterface
        fun copyText(text: String) {
            internalWebViewListener?.copyTextToClipboard(text)
        }

        @JavascriptInterface
        fun shareText(message: String) {
            internalWebViewListener?.shareText(message)
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun shareImage(imageData: String, nameImageStr: String?) {
            // The name "image.jpeg" is used when the page passes no name.
            internalWebViewListener?.shareImage(imageData, nameImageStr ?: "image.jpeg")
        }

        @JavascriptInterface
        fun openCamera(document: String, lang: String) {
            internalWebViewListener?.openCamera(document, lang)
        }

        @JavascriptInterface
        fun openFile(method: String, url: String, bodyParams: String?, fileName: String) {
            internalWebViewListener?.openFile(method, url, bodyParams, fileName)
        }

        @JavascriptInterface
        fun openBrowser(packageName: String, url: String) {
            // setPackage limits the view intent to the named app. When that app is missing,
            // startActivity throws and the page is told isInstalled false.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.setPackage(packageName)
            try {
                context.startActivity(intent)
                notifyBrowserInstalled(true)
            } catch (ex: ActivityNotFoundException) {
                if (InstanceHolder.debugFlag != 0) {
                    Log.d(TAG, "$packageName is not found")
                }
                notifyBrowserInstalled(false)
            }
        }

        private fun notifyBrowserInstalled(isBrowserInstalled: Boolean) {
            // Pages learn the outcome by listening for the onOpenBrowser event on window and
            // reading detail.isInstalled.
            val jsCommand = "var event = new CustomEvent('onOpenBrowser',{ detail: {isInstalled: $isBrowserInstalled}});window.dispatchEvent(event);"
            CoroutineScope(Dispatchers.Main).launch {
                executeJs(jsCommand)
            }
        }

        @JavascriptInterface
        fun chooseContact() {
            internalWebViewListener?.openContactActivity()
        }

        @JavascriptInterface
        fun checkGpsEnabled(): Boolean {
            // True only for the GPS provider; network location does not count.
            return isGpsEnabled()
        }

        @JavascriptInterface
        fun openMap(destination: String, origin: String?)  {
            // destination is encoded by hand with Uri.encode, while origin goes through
            // appendQueryParameter, which encodes it too. For example, "A B" becomes A%20B.
            val baseUri = "https://www.google.com/maps/dir/?api=1&destination=${Uri.encode(destination)}"
            val gmapsUri = Uri.parse(baseUri).let {
                if (!origin.isNullOrBlank()) {
                    it.buildUpon().appendQueryParameter("origin", origin).build()
                } else {
                    it
                }
            }

            val intent = Intent(Intent.ACTION_VIEW, gmapsUri)

            // With no app able to show the link, nothing happens and the page is not told.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        }

        @JavascriptInterface
        fun reportLatestStatus(status: Int, responseBody: String) {
            internalWebViewListener?.reportLatestStatus(status, responseBody)
        }

        @JavascriptInterface
        fun makeVideoCall(sessionId: String, agent: String) {
            if (InstanceHolder.debugFlag != 0) {
                Log.d(TAG, "CallBlu web make vc: $agent/$sessionId")
            }
            internalWebViewListener?.makeVideoCall(sessionId, agent)
        }

        @JavascriptInterface
        fun openBluApp(url: String) {
            // Logged under the "blu" tag and regardless of debugFlag.
            Log.d("blu", "open blu: $url")

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Any browsable app that handles the URL may open it, since no package is set. If none
            // exists, the error is only printed.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Redirect targets used until a custom URL is stored by an openBluPayment or openBluQris
         * overload.
         */
        const val HOMEPAGE_URL_DEFAULT = "https://www.payments.example/home"
        const val THANK_YOU_URL_DEFAULT = "https://www.payments.example/thank-you"
    }
}
