/*
 * Robolectric tests drive the camera screen inside BluView through opening, capture, save, retry,
 * back and the camera permission request. Each test first calls start(), which may grant CAMERA
 * and builds BluActivity. It then calls open(), which asks BluView for the camera and idles the
 * main looper so posted work has run before any assertion. The helpers look up children of the
 * camera view by id, and pageShown and cameraShown check that exactly one of the web page and the
 * camera is visible. drawFrame must run before a save or a crop read, because the frame only sizes
 * itself when drawn.
 */
package com.bravinor.camera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravinor.BluView
import com.bravinor.R
import com.nordania.BluActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class BluCameraFlowTest {
    /**
     * Captured when the test instance is built, before any test opens the camera with its own
     * language, so restoreLocale can put it back after each test.
     */
    private val defaultLocale = Locale.getDefault()
    private lateinit var activity: BluActivity
    private lateinit var bluView: BluView
    /**
     * A getter, so every use looks the camera up again in the current bluView; requireViewById
     * throws rather than returning null if the id is missing.
     */
    private val camera get() = bluView.requireViewById<BluCameraView>(R.id.bluCameraView)

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * With granted false no permission is given, so opening the camera goes through the request or
     * rationale path instead of showing the preview.
     */
    private fun start(granted: Boolean = true) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(BluActivity::class.java).setup().get()
        bluView = activity.requireViewById(R.id.bluView)
    }

    private fun open(docType: String, lang: String) {
        bluView.openCamera(docType, lang)
        // Runs whatever openCamera posted to the main thread, so the visibility and text checks
        // see its result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> view(id: Int): T = camera.requireViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * isShown is false when the view or any ancestor is not visible, so a hidden parent also makes
     * it false.
     */
    private fun shown(id: Int) = view<View>(id).isShown
    private fun click(id: Int) = view<View>(id).performClick()
    /** Lays the camera out full screen and draws its frame, which sizes itself in onDraw. */
    private fun drawFrame() {
        // EXACTLY specs force the given pixel size; at mdpi, set by the config qualifiers, 360x640
        // px is the whole 360x640 dp screen.
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        camera.measure(exactly(360), exactly(640))
        camera.layout(0, 0, 360, 640)
        // Drawing into an off-screen bitmap runs the frame's onDraw without a window, which is
        // what sizes the frame for the crop.
        view<View>(R.id.frameView).draw(Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)))
    }
    /**
     * Both conditions are required, so a state where the page and the camera are both visible, or
     * both hidden, fails either check.
     */
    private fun pageShown() = bluView.getBluWebView().visibility == View.VISIBLE && camera.visibility == View.GONE
    private fun cameraShown() = bluView.getBluWebView().visibility == View.GONE && camera.visibility == View.VISIBLE

    @Test
    fun savedKtpIsCroppedToTheFrameAndSentToThePage() {
        start()
        open("ktp", "id")
        assertTrue(cameraShown())
        assertEquals("ktp", view<BluFrameView>(R.id.frameView).documentType)
        assertEquals("Foto e-KTP", text(R.id.documentTitle))
        assertEquals("Posisikan e-KTP di dalam bingkai", text(R.id.assistiveTitle))

        click(R.id.capture)
        drawFrame()
        click(R.id.save)

        // Only the last script evaluated is kept, so the save click must be the final thing that
        // runs JavaScript on the page.
        val js = shadowOf(bluView.getBluWebView()).lastEvaluatedJavascript
        assertTrue(js, js.contains("'cameraCapture'") && js.contains("document: 'ktp'"))
        // The image is taken from the text between "base64," and the next single quote, that is,
        // the data inside a quoted string in the script.
        val jpeg = Base64.decode(js.substringAfter("base64,").substringBefore("'"), Base64.DEFAULT)
        // A JPEG stream begins with the bytes FF D8; each signed byte is masked to 0..255 before
        // the two are combined.
        assertEquals(0xFFD8, (jpeg[0].toInt() and 0xFF shl 8) or (jpeg[1].toInt() and 0xFF))
        // The picture (1920x1080 * 0.7, upright: 756x1344) has the screen's ratio, so the first crop
        // keeps it whole; the ktp frame, 210x126 of 360x640, gives 210/360*756 by 126/640*1344.
        val cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 210/360 of 756 is exactly 441, and 126/640 of 1344 is 264.6, so the expected 265 shows
        // the height is rounded rather than truncated.
        assertEquals(441, cropped.width)
        assertEquals(265, cropped.height)
        assertTrue(pageShown())
    }

    @Test
    fun retryAndBackRestartThePreviewAndBackAgainCloses() {
        start()
        open("ktp", "id")
        click(R.id.capture)
        click(R.id.retry)
        // After retry the preview can take a picture again: capture is shown and save is hidden.
        assertTrue(camera.readyToCapture && shown(R.id.capture) && !shown(R.id.save))

        click(R.id.capture)
        // Back while a captured picture is on screen discards it and returns to the preview rather
        // than closing the camera.
        activity.onBackPressed()
        assertTrue(camera.readyToCapture && cameraShown())
        assertFalse(shown(R.id.retry))

        // A second back, with the preview live, closes the camera and shows the page again.
        activity.onBackPressed()
        assertTrue(pageShown())
    }

    @Test
    fun profileOffersSwitchAndFlashInEnglish() {
        start()
        open("profile", "en")
        assertEquals("Profile photo", text(R.id.documentTitle))
        // The profile document has no assistive text, so the title is empty.
        assertEquals("", text(R.id.assistiveTitle))
        assertEquals("Save", text(R.id.save))
        assertTrue(shown(R.id.switchCamera))
        // The front lens has no flash; switching to the back lens shows it.
        assertFalse(shown(R.id.flash))
        click(R.id.switchCamera)
        assertTrue(shown(R.id.flash))
        click(R.id.flash)
        // Each click on flash flips its selected state.
        assertTrue(view<View>(R.id.flash).isSelected)
        click(R.id.flash)
        assertFalse(view<View>(R.id.flash).isSelected)
        // The circle's crop starts at its top left, so it is centred on the frame.
        drawFrame()
        val crop = view<BluFrameView>(R.id.frameView).getCropPointAndSize()
        // The crop's top-left ratio plus half its size gives its centre, expected at 0.5 on both
        // axes.
        assertEquals(0.5f, crop["pointXRatio"]!! + crop["widthRatio"]!! / 2, 0.001f)
        assertEquals(0.5f, crop["pointYRatio"]!! + crop["heightRatio"]!! / 2, 0.001f)
    }

    @Test
    fun grantingTheRequestedPermissionOpensTheCamera() {
        start(granted = false)
        open("ktp", "id")
        val request = shadowOf(activity).lastRequestedPermission
        // The request is expected with code 1005, and the same code is used below to deliver the
        // result.
        assertEquals(1005, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // While the request is pending, the page stays in front.
        assertTrue(pageShown())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted in the shadow before the result arrives, so any permission
        // check made while handling it succeeds; the looper idle then lets the camera open.
        activity.onRequestPermissionsResult(1005, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cameraShown())
    }

    @Test
    fun denyingAfterTheRationaleLeavesThePage() {
        start(granted = false)
        // With the rationale flag set, opening shows an explanation dialog instead of requesting
        // the permission straight away.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        open("ktp", "id")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining the dialog means no permission request was made at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(pageShown())
    }
}
