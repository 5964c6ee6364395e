/*
 * Hosts a JavaScript-enabled page and forwards its navigation, progress and errors to a
 * BluPartialWebViewListener. loadSimpleBalance and loadUserInfoUrl build a URL from
 * BraviNor.bluBaseUrl plus account query parameters and load it. The page then calls back through
 * JsBridge, registered as AppJsHandler, to sign messages, read the MFA token, log, or ask the host
 * to open other screens. Bridge calls that reach screen-level callbacks are posted to the main
 * looper, because bridge methods run on a WebView background thread. With no listener set, every
 * event is dropped.
 */
package com.bravinor.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.webbridge.BaseWebView
import com.bravinor.BraviNor
import com.bravinor.log.BluLogType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class BluPartialWebView(
    context: Context,
    attrs: AttributeSet? = null
) : BaseWebView(context, attrs) {

    private var username:String? = null
    private var companyCode:String? = null
    private var deviceId:String? = null
    /**
     * Defaults to "id". Both load methods overwrite it, with null if null is passed.
     */
    private var lang:String? = "id"

    private var listener: BluPartialWebViewListener? = null

    fun setListener(bluPartialWebViewListener: BluPartialWebViewListener){
        this.listener = bluPartialWebViewListener
    }

    /**
     * Loading callbacks arrive on the main thread. bluLog can also arrive on the bridge thread,
     * from JsBridge.bluLog and signMessage.
     */
    interface BluPartialWebViewListener{
        fun bluIsNeedOpenAuth()
        fun bluIsNeedLinkage()
        fun bluFailedLoadWebView(error: Throwable)
        fun bluWebViewDidStartNavigation()
        fun bluWebViewDidFinishNavigation()
        fun bluWebViewLoading(progress: Int)
        fun bluOpenMainWebView()
        fun bluIsNeedOpenTopUp()
        fun bluLog(
            type: BluLogType,
            message: String?,
            error: Throwable?
        )
    }

    init {
        initializeWebView()
    }

    private fun initializeWebView() {
        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        // Set up WebChromeClient for progress handling
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                listener?.bluWebViewLoading(newProgress)
            }
        }

        // Set up WebViewClient
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.bluWebViewDidFinishNavigation()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.bluWebViewDidStartNavigation()
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Wraps the code and description as "code - description" in one Throwable, which
                // is both logged and passed to bluFailedLoadWebView.
                val error = Throwable("$errorCode - $description")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", error)
                listener?.bluFailedLoadWebView(error)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing counts, and super would report it once more
                // through the overload above.
                if (request?.isForMainFrame == false) return
                val throwable = Throwable("${error?.errorCode} - ${error?.description}")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", throwable)
                listener?.bluFailedLoadWebView(throwable)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Subresource HTTP errors are ignored. A null request still counts as the main
                // frame, because only an explicit false returns. The message reads like "404 - Not
                // Found".
                if (request?.isForMainFrame == false) return
                val error = Throwable("${errorResponse?.statusCode} - ${errorResponse?.reasonPhrase}")
                listener?.bluLog(BluLogType.ERROR, "Fail to load webview", error)
                listener?.bluFailedLoadWebView(error)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true stops the WebView from loading the URL. A missing URL returns
                // false so the WebView loads it; otherwise openInBrowserIfOffHost decides.
                return openInBrowserIfOffHost(request?.url ?: return false)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return openInBrowserIfOffHost(Uri.parse(url ?: return false))
            }
        }

        // The page reaches JsBridge as window.AppJsHandler, and only methods annotated
        // @JavascriptInterface are callable.
        addJavascriptInterface(JsBridge(), "AppJsHandler")
    }

    /**
     * Without a public key it only asks the host for linkage and keeps the previous account
     * values, so past that check hasUnboundToken is always "true". The result is
     * bluBaseUrl/show-simple-balance?companyCode=…&username=…&deviceId=…&hasUnboundToken=true&lang=…,
     * with username first passed through checkPhoneNumber.
     */
    fun loadSimpleBalance(companyCode: String, username: String, deviceId: String, lang: String?){
        if(!BraviNor.isHavePublicKey()){
            listener?.bluIsNeedLinkage()
            return
        }
        this.companyCode = companyCode
        this.username = username
        this.deviceId = deviceId
        this.lang = lang

        val finalUsername = checkPhoneNumber(username)

        val urlBuilder = Uri.parse(BraviNor.bluBaseUrl).buildUpon().appendPath("show-simple-balance")
            .appendQueryParameter("companyCode", companyCode)
            .appendQueryParameter("username", finalUsername)
            .appendQueryParameter("deviceId", deviceId)
            .appendQueryParameter("hasUnboundToken", BraviNor.isHavePublicKey().toString())
            .appendQueryParameter("lang", lang)

        loadUrl(urlBuilder.toString())
    }

    /**
     * Unlike loadSimpleBalance, this loads even without a public key and sends
     * hasUnboundToken=false in that case.
     */
    fun loadUserInfoUrl(companyCode: String, username: String, deviceId: String, lang: String?) {

        this.companyCode = companyCode
        this.username = username
        this.deviceId = deviceId
        this.lang = lang

        val finalUsername = checkPhoneNumber(username)
        val urlBuilder = Uri.parse(BraviNor.bluBaseUrl).buildUpon().appendPath("user-info")
            .appendQueryParameter("companyCode", companyCode)
            .appendQueryParameter("username", finalUsername)
            .appendQueryParameter("deviceId", deviceId)
            .appendQueryParameter("hasUnboundToken", BraviNor.isHavePublicKey().toString())
            .appendQueryParameter("lang", lang)

        loadUrl(urlBuilder.toString())
    }

    /**
     * JS openAuthWebView ends here and reaches the host as bluIsNeedOpenAuth on the main thread.
     */
    private fun openBluBalance(){
        Handler(context.mainLooper).post {
            listener?.bluIsNeedOpenAuth()
        }
    }

    /**
     * Called by JS openMainWebView; reaches the host as bluOpenMainWebView on the main thread.
     */
    private fun openLinkage(){
        Handler(context.mainLooper).post {
            listener?.bluOpenMainWebView()
        }
    }

    private fun openTopUpInfo(){
        Handler(context.mainLooper).post {
            listener?.bluIsNeedOpenTopUp()
        }
    }

    inner class JsBridge{
        /**
         * A null error becomes the text "null" through toString(). userMessage is used only as the
         * log message, and only the error reaches bluFailedLoadWebView.
         */
        @JavascriptInterface
        fun bluFailedLoadWebView(error: String?, userMessage: String?){
            Handler(context.mainLooper).post {
                listener?.bluLog(BluLogType.ERROR, userMessage, Throwable(error.toString()))
                listener?.bluFailedLoadWebView(Throwable(error.toString()))
            }
        }

        /**
         * The JavaScript caller waits until this returns. The message is UTF-8 encoded, signed by
         * BraviNor.generateDigitalSignature inside runBlocking, and answered as JSON such as
         * {"stringToSign":"abc","signature":"..."}. If signing throws, the error is logged and the
         * signature is an empty string rather than the call failing.
         */
        @JavascriptInterface
        fun signMessage(message: String): String {
            return runBlocking {
                val stringBytesUtf8 = message.toByteArray()
                val signedStringBase64: String = try {
                    BraviNor.generateDigitalSignature(stringBytesUtf8)
                } catch (e: Throwable) {
                    listener?.bluLog(BluLogType.ERROR, null, e)
                    Log.e(
                        "BraviNorLog",
                        "Logging sign message exception: ${e.message}"
                    )
                    ""
                }
                JSONObject().apply {
                    put("stringToSign", message)
                    put("signature", signedStringBase64)
                }.toString()
            }
        }

        @JavascriptInterface
        fun openAuthWebView(){
            openBluBalance()
        }

        @JavascriptInterface
        fun openMainWebView(){
            openLinkage()
        }

        @JavascriptInterface
        fun openTopUpWebView(){
            openTopUpInfo()
        }

        /**
         * level must match a BluLogType constant name exactly, or valueOf throws
         * IllegalArgumentException. A null throwable becomes the text "null", and this listener
         * call is not posted to the main thread.
         */
        @JavascriptInterface
        fun bluLog(level: String, logText: String?, throwable: String?) {
            listener?.bluLog(BluLogType.valueOf(level), logText, Throwable(throwable.toString()))
        }

        /**
         * Returns BraviNor.getMfaToken() to the page synchronously on the bridge thread.
         */
        @JavascriptInterface
        fun getMfa():String{
            return BraviNor.getMfaToken()
        }
    }
}
