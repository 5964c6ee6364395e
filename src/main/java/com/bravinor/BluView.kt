/*
 * A layout view that holds a BluWebView and a BluCameraView and connects the web page to native
 * features: camera capture, location, contact and gallery picking, file download and opening,
 * sharing and clipboard. Each feature that needs a runtime permission checks it first, asks
 * through PermissionCallback.CHECKER under a fixed request code (1001 location, 1003 WebView
 * resources, 1004 storage, 1005 camera, 1006 contacts), and keeps its arguments in fields so the
 * grant path can repeat the same call. The host must call setContextParent before any of this, and
 * must pass permission results, activity results and back presses to this view. Results reach the
 * page as JavaScript CustomEvents dispatched on window through sendEventScript, or through the
 * WebView's own callbacks.
 */
package com.bravinor

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.ContactsContract
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.bravinor.camera.BluCameraView
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluWebView

import app.holder.ContactUtils
import app.holder.DownloadUtils
import app.holder.PermissionCallback
import app.holder.InstanceHolder
import app.webbridge.WebBridge

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class BluView : RelativeLayout, LifecycleObserver, WebBridge,
    PermissionCallback {

    /**
     * Host parents set by setContextParent. Every request path checks activity first, so if both
     * are set the fragment is not used. If neither is set, no permission request or picker is
     * started.
     */
    private var activity: AppCompatActivity? = null
    private var fragment: Fragment? = null
    /**
     * Pending gallery chooser callback from getFileFromGallery. triggerFileCallback answers it
     * once and then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * WebView request kept so that code 1003 can repeat checkForOtherPermissions after a grant, or
     * call deny() on it after a refusal.
     */
    private var lastPermissionRequest: PermissionRequest? = null
    private var permissionRationaleDialog: AlertDialog? = null

    /**
     * The last openFile arguments, replayed by onPermissionAlreadyGranted under code 1004 once
     * storage access is granted.
     */
    private var method: String = ""
    private var fileUrl: String = ""
    private var fileName: String = ""
    private var fileHeaders: String? = null

    /**
     * The last openCamera arguments, replayed under code 1005 after the camera permission is
     * granted.
     */
    private var docType: String = ""
    private var lang: String = ""

    /**
     * Also used by downloadFile to report download exceptions as ERROR logs.
     */
    private var bluWebViewListener: BluWebView.IBluWebViewListener? = null

    private val vidCallPerms = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    private val locationPerms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    private val storagePerms = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val cameraPerms = arrayOf(Manifest.permission.CAMERA)
    private val contactPerms = arrayOf(Manifest.permission.READ_CONTACTS)

    /**
     * Every constructor inflates the layout and wires the WebView listener before anything else,
     * so the child views exist for later findViewById calls.
     */
    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateLayout(context)
        applyAttributes(attrs)
    }

    /**
     * Continues to the camera only when CAMERA is held. Otherwise it asks with code 1005 and
     * returns, and the result comes back through the PermissionCallback methods, which call this
     * again using the stored docType and lang.
     */
    private fun checkForCameraPermission(docType: String, lang: String) {
        val perms = cameraPerms
        if (
            !perms.all {
                // Runtime permissions exist only from API 23 (M). On older devices they are
                // granted at install, so each one counts as held.
                return@all if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
            }
        ) {
            if (activity != null)
                PermissionCallback.CHECKER.requestPermissionsFromActivity(
                    activity!!,
                    cameraPerms,
                    permissionCallback = this,
                    requestCode = 1005
                )
            else if (fragment != null)
                PermissionCallback.CHECKER.requestPermissionsFromFragment(
                    fragment!!,
                    cameraPerms,
                    permissionCallback = this,
                    requestCode = 1005
                )
            return
        }

        onCameraPermissionAllowed(docType, lang)
    }

    /**
     * Same pattern as the camera check with code 1001. Once granted, the WebView's location
     * manager is started before it is told geolocation is allowed.
     */
    override fun checkForLocationPermission() {
        val perms = locationPerms
        if (
            !perms.all {
                return@all if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
            }
        ) {
            if (activity != null)
                PermissionCallback.CHECKER.requestPermissionsFromActivity(
                    activity!!,
                    locationPerms,
                    permissionCallback = this,
                    requestCode = 1001
                )
            else if (fragment != null)
                PermissionCallback.CHECKER.requestPermissionsFromFragment(
                    fragment!!,
                    locationPerms,
                    permissionCallback = this,
                    requestCode = 1001
                )
            return
        }

        findViewById<BluWebView>(R.id.bluWebView).initLocationManager()
        findViewById<BluWebView>(R.id.bluWebView).onGeoLocationAllowed()
    }

    /**
     * Handles a WebView permission request by turning its resource names into Android permissions.
     * The request's own array is copied so it is not changed. A null request gives an empty array,
     * and all() on an empty array is true, so it goes straight to
     * onPermissionsRequestedAllowed(null).
     */
    override fun checkForOtherPermissions(request: PermissionRequest?) {
        var resources = request?.resources?.copyOf() ?: arrayOf()
        lastPermissionRequest = request
        // Map WebView resource names to the Android permissions they need
        resources.forEachIndexed { idx, it ->
            if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                resources[idx] = Manifest.permission.CAMERA
            // Audio capture needs two permissions, so the array grows. For example,
            // [VIDEO_CAPTURE, AUDIO_CAPTURE] becomes [CAMERA, MODIFY_AUDIO_SETTINGS,
            // RECORD_AUDIO]. The loop keeps walking the array it started with, and later index
            // writes go to the reassigned copy.
            if (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                resources[idx] = Manifest.permission.MODIFY_AUDIO_SETTINGS
                resources = resources.plus(Manifest.permission.RECORD_AUDIO)
            }
        }
        if (
            !resources.all {
                return@all if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
            }
        ) {
            if (activity != null)
                PermissionCallback.CHECKER.requestPermissionsFromActivity(
                    activity!!,
                    resources,
                    permissionCallback = this,
                    requestCode = 1003
                )
            else if (fragment != null)
                PermissionCallback.CHECKER.requestPermissionsFromFragment(
                    fragment!!,
                    resources,
                    permissionCallback = this,
                    requestCode = 1003
                )
            return
        }
        // Reached only when every mapped permission is held. It hands the original request, not
        // the mapped array, back to the WebView.
        findViewById<BluWebView>(R.id.bluWebView).onPermissionsRequestedAllowed(request)
    }

    override fun makeVideoCall(sessionId: String, agent: String) {}

    /**
     * While the camera is showing, a press when readyToCapture is false restarts the preview. Any
     * other press closes the camera and releases it. Otherwise the press steps back in WebView
     * history, if there is any.
     */
    fun onBackPressed() {
        if (findViewById<BluCameraView>(R.id.bluCameraView).visibility == View.VISIBLE) {
            if (findViewById<BluCameraView>(R.id.bluCameraView).readyToCapture == false) {
                if (InstanceHolder.debugFlag != 0) {
                    Log.d(
                        "BraviNorLog",
                        "readyToCapture: ${findViewById<BluCameraView>(R.id.bluCameraView).readyToCapture}"
                    )
                }
                findViewById<BluCameraView>(R.id.bluCameraView).startPreview()
            } else {
                closeCameraAndReturnToWebView()
                findViewById<BluCameraView>(R.id.bluCameraView).release()
            }
        } else {
            if (findViewById<BluWebView>(R.id.bluWebView).canGoBack()) {
                findViewById<BluWebView>(R.id.bluWebView).goBack()
            }
        }
    }

    /**
     * Asks the system directly through the host activity or fragment. The result only reaches this
     * view if the host calls onRequestPermissionsResult.
     */
    override fun onNeedPermission(permissions: Array<String>, requestCode: Int) {
        if (activity != null)
            ActivityCompat.requestPermissions(activity!!, permissions, requestCode)
        else if (fragment != null)
            fragment?.requestPermissions(permissions, requestCode)
    }

    /**
     * Sorts the results by index. If everything asked for was granted, the original action is
     * replayed. If anything was refused, the denial path runs. For example, [CAMERA, RECORD_AUDIO]
     * with [GRANTED, DENIED] produces only onPermissionsDenied(code, [RECORD_AUDIO]). With no
     * results at all, neither path runs.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val permissionsGranted = mutableListOf<String>()
        val permissionsDenied = mutableListOf<String>()

        permissions.forEachIndexed { idx, permission ->
            if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted.add(permission)
            } else if (grantResults[idx] == PackageManager.PERMISSION_DENIED) {
                permissionsDenied.add(permission)
            }
        }

        if (permissionsGranted.isNotEmpty() && permissionsDenied.isEmpty()) {
            onPermissionAlreadyGranted(requestCode)
        }

        if (permissionsDenied.isNotEmpty()) {
            onPermissionsDenied(requestCode, permissionsDenied)
        }
    }

    /**
     * This method and the other open* methods below pass their arguments to the matching
     * BluWebView method, with lang defaulting to "id". The biller and payment calls put
     * partnerReferenceNumber in a different position from the one they receive it in.
     */
    fun openBluAuth(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String? = "id"
    ) {
        findViewById<BluWebView>(R.id.bluWebView).openAuthWebView(companyCode, username, deviceId, lang)
    }

    fun openBluBiller(
        companyCode: String,
        username: String,
        deviceId: String,
        billerType: String,
        partnerReferenceNumber: String,
        lang: String? = "id"
    ) {
        findViewById<BluWebView>(R.id.bluWebView).openBluBiller(companyCode, username, deviceId, partnerReferenceNumber, billerType, lang)
    }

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
        findViewById<BluWebView>(R.id.bluWebView).openBluLinkage(companyCode, username, deviceId, challenge, challengeId, email, homepageUrl, lang)
    }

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
        findViewById<BluWebView>(R.id.bluWebView).openBluPayment(companyCode, username, deviceId, virtualAccountNumber, partnerReferenceNumber, amount, customerAdminFee, billDescription, thankYouPageUrl, lang)
    }

    fun openBluQris(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        homepageUrl: String,
        lang: String? = "id"
    ) {
        findViewById<BluWebView>(R.id.bluWebView).openBluQris(companyCode, username, deviceId, partnerReferenceNumber, qrisCode, homepageUrl, lang)
    }

    fun openBluTopUp(
        companyCode: String,
        username: String,
        deviceId: String,
        lang: String? = "id"
    ) {
        findViewById<BluWebView>(R.id.bluWebView).openTopUpWebView(companyCode, username, deviceId, lang)
    }

    fun openBluTransfer(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        lang: String? = "id"
    ) {
        findViewById<BluWebView>(R.id.bluWebView).openBluTransfer(companyCode, username, deviceId, partnerReferenceNumber, lang)
    }

    /**
     * The contacts permission is checked only on API 30 (R) and above. Below that, the picker
     * opens without a check. Refusal uses code 1006.
     */
    override fun openContactActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val perms = contactPerms
            if (
                !perms.all {
                    return@all if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ContextCompat.checkSelfPermission(context, it) ==
                                PackageManager.PERMISSION_GRANTED
                    } else {
                        true
                    }
                }
            ) {
                if (activity != null)
                    PermissionCallback.CHECKER.requestPermissionsFromActivity(
                        activity!!,
                        contactPerms,
                        permissionCallback = this,
                        requestCode = 1006
                    )
                else if (fragment != null)
                    PermissionCallback.CHECKER.requestPermissionsFromFragment(
                        fragment!!,
                        contactPerms,
                        permissionCallback = this,
                        requestCode = 1006
                    )
                return
            }
        }
        onReadContactAllowed()
    }

    /**
     * Stores the arguments before the check, so that a grant under code 1004 can call this again
     * with the same values.
     */
    override fun openFile(method: String, url: String, headers: String?, fileName: String) {
        this.method = method
        this.fileUrl = url
        this.fileHeaders = headers
        this.fileName = fileName

        // From API 30 onward only READ_EXTERNAL_STORAGE is requested. Older versions ask for both
        // read and write.
        val perms =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else storagePerms
        if (
            !perms.all {
                return@all if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
            }
        ) {
            if (activity != null)
                PermissionCallback.CHECKER.requestPermissionsFromActivity(
                    activity!!,
                    perms,
                    permissionCallback = this,
                    requestCode = 1004
                )
            else if (fragment != null)
                PermissionCallback.CHECKER.requestPermissionsFromFragment(
                    fragment!!,
                    perms,
                    permissionCallback = this,
                    requestCode = 1004
                )
            return
        }

        downloadAndOpenFile(method, url, headers, fileName)
    }

    override fun reportLatestStatus(statusCode: Int, responseBody: String) {}

    /**
     * saveImage writes the decoded JPEG into internal storage. FileProvider then turns that file
     * into a content URI under the authority "<package>.blu.provider", which must match a provider
     * declared for the app. The read-grant flag lets the receiving app open it. If saving fails,
     * nothing is shared.
     */
    override fun shareImage(imageData: String, fileName: String) {
        val imgUri = saveImage(imageData, fileName)
        if (imgUri != null) {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.blu.provider",
                imgUri
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "image/*"
            }

            context.startActivity(intent)
        }
    }

    override fun shareText(message: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }

        // A chooser with no title lets the user pick the target app each time.
        val shareIntent = Intent.createChooser(sendIntent, null)
        context.startActivity(shareIntent)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val xmlAttrs = context.obtainStyledAttributes(attrs, R.styleable.BluView)

        val canSwitchCamera = xmlAttrs.getBoolean(R.styleable.BluView_canSwitchCamera, false)
        val canMute = xmlAttrs.getBoolean(R.styleable.BluView_canMute, false)

        xmlAttrs.recycle()
    }

    private fun attachLifecycleObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private fun closeCameraAndReturnToWebView() {
        findViewById<BluCameraView>(R.id.bluCameraView).visibility =
            View.GONE
        findViewById<BluWebView>(R.id.bluWebView).visibility = View.VISIBLE
    }

    /**
     * Runs on the main dispatcher. downloadFile moves the network and disk work to IO, and
     * execution resumes here on the main thread. The page is sent the openFileFinish event first;
     * on success, a viewer chooser is then started for the file's content URI.
     */
    private fun downloadAndOpenFile(
        method: String,
        url: String,
        headers: String?,
        fileName: String
    ) {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val file = downloadFile(method, url, headers, fileName)

            if (file != null) {
                sendOpenFileFinishedEvent(true)

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    type = "application/pdf"
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.blu.provider",
                        file
                    )
                    // setDataAndType sets the data and the type together, so this call replaces
                    // the earlier type assignment with the value passed here.
                    setDataAndType(uri, null)
                }
                context.startActivity(Intent.createChooser(intent, null))
            } else {
                sendOpenFileFinishedEvent(false)
            }
        }
    }

    private fun inflateLayout(context: Context) {
        // Inflates R.layout.blu_view into this view. The layout must contain bluWebView and
        // bluCameraView, because every later findViewById call here assumes both exist.
        inflate(context, R.layout.blu_view, this)
        setup()
    }

    /**
     * JSONObject.quote turns each value into a quoted, escaped string literal, so names with
     * quotes or backslashes still form valid JavaScript. Nothing is sent unless both values are
     * present.
     */
    private fun insertContacts(name: String?, phoneNumber: String?) {
        if (name != null && phoneNumber != null) {
            sendEventScript("var event = new CustomEvent('contactChanged',{ detail: {name: ${JSONObject.quote(name)}, phoneNumber: ${JSONObject.quote(phoneNumber)} }});window.dispatchEvent(event);")
        }
    }

    /**
     * Posted to the main looper so the view switches run on the UI thread. The capture callback
     * receives base64 JPEG data, wraps it in a data URL with the document type in a
     * 'cameraCapture' event, and then switches back to the WebView.
     */
    private fun onCameraPermissionAllowed(docType: String, lang: String) {
        Handler(context.mainLooper).post {
            findViewById<BluWebView>(R.id.bluWebView).visibility = View.GONE
            findViewById<BluCameraView>(R.id.bluCameraView).visibility = View.VISIBLE
            findViewById<BluCameraView>(R.id.bluCameraView).setup(docType, lang) {
                if (InstanceHolder.debugFlag != 0) {
                    Log.d("BraviNorLog", "camresult:$it")
                }
                sendEventScript("var event = new CustomEvent('cameraCapture',{ detail: {image: 'data:image/jpeg;base64,$it', document: '$docType' }});window.dispatchEvent(event);")
                closeCameraAndReturnToWebView()
            }
        }
    }

    /**
     * Opens a phone-number contact picker. The chosen contact comes back through
     * handleActivityResult under REQUEST_CODE_CONTACT.
     */
    private fun onReadContactAllowed() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        if (activity != null)
            activity!!.startActivityForResult(intent, REQUEST_CODE_CONTACT)
        else if (fragment != null)
            fragment!!.startActivityForResult(intent, REQUEST_CODE_CONTACT)
    }

    /**
     * Strips the JPEG data-URL prefix if it is there, decodes the base64, and re-encodes the
     * bitmap as JPEG at quality 90 under filesDir/title. It returns null if the bytes do not
     * decode to an image, if the resolved path falls outside filesDir, or if opening the file or
     * running out of memory is caught.
     */
    private fun saveImage(imageData: String?, title: String): File? {
        val data = imageData?.removePrefix("data:image/jpeg;base64,")
        val byteData = Base64.decode(data, Base64.DEFAULT)

        val bitmap: Bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.size) ?: return null
        val file = File("${context.filesDir}/$title")
        // A title such as "../x.jpg" resolves outside filesDir and is rejected here before any
        // write.
        if (!isWithinDirectory(context.filesDir, file)) return null

        try {
            val stream: OutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.flush()
            stream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return null
        }


        return file
    }

    /**
     * Walks up from the canonical parent of file and returns true when some ancestor equals the
     * canonical base. Canonical paths resolve ".." and symlinks first. For example, base/a/b.pdf
     * matches, but base itself does not, because the search starts at its parent. Any IOException
     * during resolution gives false.
     */
    private fun isWithinDirectory(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalFile
            var current: File? = file.canonicalFile.parentFile
            while (current != null) {
                if (current == basePath) return true
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            false
        }
    }

    private fun sendOpenFileFinishedEvent(isSuccess: Boolean) {
        // isSuccess is sent to the page as the string 'true' or 'false', not as a JavaScript
        // boolean.
        sendEventScript("var event = new CustomEvent('openFileFinish',{ detail: {isSuccess: '$isSuccess'}});window.dispatchEvent(event);")
    }

    private fun setup() {
        // Registers this view as the WebView's bridge, which is how the overridden WebBridge
        // methods here receive the page's calls.
        findViewById<BluWebView>(R.id.bluWebView).setInternalWebViewListener(this)
    }

    /**
     * Defaults to Uri.EMPTY, so a cancelled or empty pick still answers the pending chooser with a
     * one-element array. Clearing the field stops the same callback from being answered twice.
     */
    private fun triggerFileCallback(uri: Uri = Uri.EMPTY) {
        if (filePathCallback != null) {
            filePathCallback?.onReceiveValue(arrayOf(uri))
            filePathCallback = null
        }
    }

    override fun copyTextToClipboard(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("bluClipboard", text)
        clipboard.setPrimaryClip(clipData)
    }

    /**
     * Saves into the app's external Downloads directory as "<fileName>.pdf" and returns null early
     * if that path escapes the directory. Headers arrive as a JSON object string; null or
     * malformed headers leave hdrs null rather than failing.
     */
    suspend fun downloadFile(
        method: String,
        url: String,
        headers: String?,
        fileName: String
    ): File? {
        return withContext(Dispatchers.IO) {
            val downloadsDir =
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
            val file = File("$downloadsDir/$fileName.pdf")
            if (!isWithinDirectory(File(downloadsDir), file)) return@withContext null
            file.apply {
                try {
                    // A failure to create the file is only printed. The download is still
                    // attempted, and any error from it is caught below.
                    createNewFile()
                    if (InstanceHolder.debugFlag != 0) {
                        Log.d("BraviNorLog", "File created: $this")
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            var hdrs: JSONObject? = null
            try {
                hdrs = JSONObject(headers)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            // The withContext result is the file when the download returns, or null after any
            // exception, which is also reported to the listener as an ERROR log.
            try {
                DownloadUtils.downloader.downloadFile(url, file, method, hdrs)
                file
            } catch (e: Exception) {
                e.printStackTrace()
                bluWebViewListener?.bluLog(BluLogType.ERROR, null, e)
                null
            }
        }
    }

    fun getBluWebView(): BluWebView {
        return findViewById(R.id.bluWebView)
    }

    /**
     * Opens the document picker for images. The chosen URI comes back through handleActivityResult
     * under REQUEST_CODE_GALLERY and is then given to the stored callback.
     */
    override fun getFileFromGallery(filePathCallback: ValueCallback<Array<Uri>>?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"

        this.filePathCallback = filePathCallback
        if (activity != null)
            activity!!.startActivityForResult(intent, REQUEST_CODE_GALLERY)
        else if (fragment != null)
            fragment!!.startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * The host must forward its activity results here. Results are ignored until a parent has been
     * set. Only the two request codes in the companion object are handled.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activity == null && fragment == null) return

        if (requestCode == REQUEST_CODE_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data?.data != null) {
                    data.data.let {
                        // ContactUtils reads the picked contact. The "display_name" and "data1"
                        // entries supply the name and the number, and both must be non-blank
                        // before they reach the page.
                        val contactData =
                            ContactUtils.reader.readContacts(it!!, (activity?.applicationContext ?: fragment?.activity?.applicationContext))
                        contactData["display_name"].let { name ->
                            contactData["data1"].let { phoneNumber ->
                                if (!name.isNullOrBlank() && !phoneNumber.isNullOrBlank())
                                    insertContacts(name, phoneNumber)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let {
                    // Takes a persistable grant on the picked URI so access lasts beyond this
                    // result, then hands the URI to the pending WebView callback.
                    context.contentResolver.takePersistableUriPermission(
                        it,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );

                    triggerFileCallback(it)
                } ?: triggerFileCallback()
            } else {
                triggerFileCallback()
            }
        }
    }

    /**
     * Reports the same cases onBackPressed acts on: true whenever the camera is visible, otherwise
     * true only when the WebView has history to go back to.
     */
    fun hasHandleBackPress(): Boolean {
        return if (findViewById<BluCameraView>(R.id.bluCameraView).visibility == View.VISIBLE)
            true
        else findViewById<BluWebView>(R.id.bluWebView).canGoBack()
    }

    /**
     * Runs at the owner's ON_DESTROY because setContextParent registered this view as an observer.
     * It drops the activity reference and releases the camera.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        activity = null
        findViewById<BluCameraView>(R.id.bluCameraView).release()
    }

    /**
     * Called once permissions for a request code are held. It re-runs the original entry point
     * with the stored arguments, which now passes its check and goes ahead. Unknown codes do
     * nothing.
     */
    override fun onPermissionAlreadyGranted(requestCode: Int) {
        when (requestCode) {
            1001 -> checkForLocationPermission()
            1003 -> checkForOtherPermissions(lastPermissionRequest)
            1004 -> openFile(method, fileUrl, fileHeaders, fileName)
            1005 -> checkForCameraPermission(docType, lang)
            1006 -> openContactActivity()
        }
    }

    /**
     * Shows a rationale chosen by request code, with 1003 and unknown codes using the default
     * text. Cancel takes the denial path for the whole list, and OK asks the system again through
     * onNeedPermission.
     */
    override fun onPermissionPreviouslyDenied(permissions: Array<String>, requestCode: Int) {
        val message = when (requestCode) {
            1001 -> R.string.location_permission_rationale
            1004 -> R.string.storage_permission_rationale
            1005 -> R.string.camera_permission_rationale
            1006 -> R.string.read_contacts_permission_rationale
            else -> R.string.default_permission_rationale
        }
        permissionRationaleDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setNegativeButton(R.string.blu_cancel) { dialog, _ ->
                dialog?.dismiss()
                onPermissionsDenied(requestCode, permissions.toList())
            }
            .setPositiveButton(R.string.blu_ok) { dialog, _ ->
                dialog?.dismiss()
                onNeedPermission(permissions, requestCode)
            }
            .create().apply {
                show()
            }
    }

    /**
     * Only location, WebView resources and file opening tell anyone about a refusal. Codes 1005,
     * 1006 and any others end silently.
     */
    override fun onPermissionsDenied(requestCode: Int, deniedPermissions: List<String>) {
        when (requestCode) {
            1001 -> findViewById<BluWebView>(R.id.bluWebView).onGeoLocationDenied()
            1003 -> lastPermissionRequest?.deny()
            1004 -> sendOpenFileFinishedEvent(false)
            else -> return
        }
    }

    /**
     * Stores the arguments so that code 1005 can replay the camera open after a grant.
     */
    override fun openCamera(docType: String, lang: String) {
        this.docType = docType
        this.lang = lang
        checkForCameraPermission(docType, lang)
    }

    /**
     * Runs the script in the embedded WebView. Every result event in this view is sent this way.
     */
    fun sendEventScript(script: String) {
        getBluWebView().executeJs(script)
    }

    /**
     * Sets a parent and subscribes this view to its lifecycle so onDestroy runs with it. One of
     * the two overloads must be called before any permission, picker or activity-result path can
     * work.
     */
    fun setContextParent(activity: AppCompatActivity) {
        this.activity = activity
        attachLifecycleObserver(activity)
    }

    fun setContextParent(fragment: Fragment) {
        this.fragment = fragment
        attachLifecycleObserver(fragment)
    }

    /**
     * Stored here for download error logging and also passed to the WebView.
     */
    fun setWebViewListener(bluWebViewListener: BluWebView.IBluWebViewListener) {
        this.bluWebViewListener = bluWebViewListener
        findViewById<BluWebView>(R.id.bluWebView).setListener(bluWebViewListener)
    }

    companion object {
        /**
         * Activity-result codes, kept separate from the 1001–1006 permission request codes so
         * handleActivityResult can tell the two pickers apart.
         */
        private const val REQUEST_CODE_CONTACT = 2001
        private const val REQUEST_CODE_GALLERY = 2002
    }
}
