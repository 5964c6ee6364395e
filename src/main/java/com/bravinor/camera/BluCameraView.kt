/*
 * Shows a live camera preview with an overlay frame, takes one still on request, and lets the user
 * retry or accept it. Accepting crops the still to the frame region and hands it to a callback as
 * a Base64 JPEG. `setup` must run first: it picks the lens from the document type, creates the
 * Fotoapparat instance, starts the preview and sets localized labels. After that, the click
 * listeners share `capturedBitmap`, `readyToCapture`, `lensFacing` and `documentType`. The flow
 * runs from capture, which stops the camera and stores a rotated bitmap, to save, which crops and
 * encodes it, or to retry, which restarts the preview.
 */
package com.bravinor.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.bravinor.R
import com.google.android.material.button.MaterialButton
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.torch
import io.fotoapparat.selector.wideRatio
import io.fotoapparat.view.CameraView
import sdk.internal.camera.LensFacing
import app.holder.InstanceHolder
import java.io.ByteArrayOutputStream
import java.util.EventListener
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

class BluCameraView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet), EventListener {

    /**
     * Assigned only in setup. Every click listener uses it, so a tap before setup throws; release
     * guards with isInitialized instead.
     */
    lateinit var fotoapparat: Fotoapparat

    var listener: CaptureCallback? = null

    private var documentType: String? = null
    /**
     * Holds the rotated still between a capture and the following save or retry. startPreview and
     * release recycle it and set it back to null.
     */
    private var capturedBitmap: Bitmap? = null
    private var lensFacing: LensFacing = LensFacing.BACK
    /**
     * Blocks a second capture while one is in flight. The capture click clears it, and only
     * startPreview sets it back to true.
     */
    var readyToCapture: Boolean = true
        private set

    /**
     * Receives the cropped image as a JPEG, compressed at quality 70 and Base64 encoded without
     * line breaks.
     */
    fun interface CaptureCallback {
        fun onImageEncoded(base64: String)
    }

    /**
     * Selects the highest resolution with a wide aspect ratio,
     * and falls back to standard 4:3 if it is not available.
     */
    val resolutionSelector = firstAvailable(
        wideRatio(highestResolution()),
        standardRatio(highestResolution())
    )

    /**
     * The listeners only reach fotoapparat when clicked, so wiring them here, before setup creates
     * the camera, does not touch it.
     */
    init {
        inflate(context, R.layout.blu_camera_view, this)
        setupListeners()
    }

    /**
     * Scales the frame view's on-screen size into bitmap pixels and cuts a centered region. Each
     * dimension is widened by the screen/bitmap aspect difference when that exceeds 0.01. Example:
     * screen 1000x2000, bitmap 1000x1500, frame height 1000 gives 1000/2000*1500 = 750. The ratio
     * difference is 2.0-1.5 = 0.5, so 750+375 = 1125, capped at 1500. For width, 0.5-0.667 is
     * negative, so it stays at the frame's scaled width.
     */
    fun cropToFrame(bitmap: Bitmap, documentType: String): Bitmap {
        val frameViewHeight = findViewById<BluFrameView>(R.id.frameView).height
        val frameViewWidth = findViewById<BluFrameView>(R.id.frameView).width

        val heightCenter = bitmap.height / 2
        val widthCenter = bitmap.width / 2

        val screenHeight = context.resources.displayMetrics.heightPixels
        val screenWidth = context.resources.displayMetrics.widthPixels

        val screenRatio = screenHeight.toDouble() / screenWidth.toDouble()
        val bitmapRatio = bitmap.height.toDouble() / bitmap.width.toDouble()
        val ratioDiff: Double = screenRatio - bitmapRatio

        var bitmapHeightToCrop: Int = (frameViewHeight / screenHeight.toDouble() * bitmap.height).toInt()
        if (InstanceHolder.debugFlag != 0) {
            Log.d("BraviNorLog", "parentH: $screenHeight frameH: $frameViewHeight bitmapH: ${bitmap.height}")
        }
        if (ratioDiff > 0.01) {
            bitmapHeightToCrop = min(bitmap.height, bitmapHeightToCrop + (bitmapHeightToCrop * ratioDiff).toInt())
        }

        val ratioDiffWidth: Double = screenWidth.toDouble() / screenHeight.toDouble() - bitmap.width.toDouble() / bitmap.height.toDouble()
        var bitmapWidthToCrop: Int = (frameViewWidth / screenWidth.toDouble() * bitmap.width).toInt()
        if (InstanceHolder.debugFlag != 0) {
            Log.d("BraviNorLog", "bitmapWidthToCrop: $bitmapWidthToCrop ratioDiff: $ratioDiffWidth")
        }

        if (ratioDiffWidth > 0.01) {
            bitmapWidthToCrop = min(bitmap.width, bitmapWidthToCrop + (bitmapWidthToCrop * ratioDiffWidth).toInt())
        }

        // Top-left corner that centers the crop of the computed size on the bitmap's midpoint.
        val minXCrop = widthCenter - (bitmapWidthToCrop / 2)
        val minYCrop = heightCenter - (bitmapHeightToCrop / 2)

        var bmCropped = Bitmap.createBitmap(bitmap, minXCrop, minYCrop, bitmapWidthToCrop, bitmapHeightToCrop)

        // For these types a second crop is taken inside the first. The frame view's ratios are
        // fractions of the first crop's width and height, turned into pixel offsets and sizes.
        when (documentType) {
            "ktp", "npwp", "signature" -> {
                val x = findViewById<BluFrameView>(R.id.frameView).getCropPointAndSize()["pointXRatio"]!!.toFloat().times(bitmapWidthToCrop).roundToInt()
                val y = findViewById<BluFrameView>(R.id.frameView).getCropPointAndSize()["pointYRatio"]!!.toFloat().times(bitmapHeightToCrop).roundToInt()

                val w: Int = findViewById<BluFrameView>(R.id.frameView).getCropPointAndSize()["widthRatio"]!!.toFloat().times(bitmapWidthToCrop).roundToInt()
                val h: Int = findViewById<BluFrameView>(R.id.frameView).getCropPointAndSize()["heightRatio"]!!.toFloat().times(bitmapHeightToCrop).roundToInt()

                bmCropped = Bitmap.createBitmap(bmCropped, x, y, w, h)
            }
            else -> {}
        }

        return bmCropped
    }

    /**
     * docType drives the lens, title, hint, button label and overlay shape. lang sets the locale
     * before any string lookup.
     */
    fun setup(docType: String, lang: String, callback: CaptureCallback?) {
        documentType = docType

        // Selfie-style document types open the front camera; all others use the back camera.
        lensFacing = when (docType) {
            "faceEnrollment",
            "selfieKtp",
            "profile" -> LensFacing.FRONT
            else -> LensFacing.BACK
        }

        fotoapparat = Fotoapparat(
            context = context,
            view = findViewById<CameraView>(R.id.previewCamera),   // view which will draw the camera preview
            lensPosition = when (lensFacing) {
                LensFacing.FRONT -> front()
                else -> back()
            }
        )

        // Starting here also clears any earlier capture and shows the capture controls.
        // documentType is already set, so the option buttons follow the new type.
        startPreview()

        listener = callback
        if (InstanceHolder.debugFlag != 0) {
            Log.d("BraviNorLog", "#trackAction setupUi $docType")
        }

        // Sets the process-wide default Locale and updates this view's resources, so the getString
        // calls below resolve in lang.
        val configuration: Configuration = resources.configuration
        val locale = Locale(lang)
        Locale.setDefault(locale)
        // setLocale exists from API 24; older versions assign the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)

        findViewById<TextView>(R.id.documentTitle).text = when (docType) {
            "ktp" -> context.getString(R.string.ktp_title)
            "npwp" -> context.getString(R.string.npwp_title)
            "faceEnrollment" -> context.getString(R.string.face_title)
            "selfieKtp" -> context.getString(R.string.selfie_ktp_title)
            "signature" -> context.getString(R.string.signature_title)
            "profile" -> context.getString(R.string.profile_title)
            else -> ""
        }

        // profile has no hint of its own and falls to the empty string.
        findViewById<TextView>(R.id.assistiveTitle).text = when (docType) {
            "ktp" -> context.getString(R.string.ktp_hint)
            "npwp" -> context.getString(R.string.npwp_hint)
            "faceEnrollment" -> context.getString(R.string.face_hint)
            "selfieKtp" -> context.getString(R.string.selfie_ktp_hint)
            "signature" -> context.getString(R.string.signature_hint)
            else -> ""
        }

        findViewById<MaterialButton>(R.id.save).text = when (docType) {
            "profile" -> context.getString(R.string.blu_save)
            else -> context.getString(R.string.blu_continue)
        }

        findViewById<MaterialButton>(R.id.retry).text = context.getString(R.string.blu_camera_retry)

        setCameraOptionVisibility(View.VISIBLE)

        setupOverlayFrame(docType)

        // Shows the flash toggle as off at the start of each setup.
        findViewById<ImageView>(R.id.flash).isSelected = false
    }

    /**
     * Called by setup, by retry, and by save when there is nothing to deliver. It restarts the
     * camera, reopens the capture gate, frees the previous still and switches back from the review
     * buttons to the capture controls.
     */
    fun startPreview() {
        fotoapparat.start()
        readyToCapture = true
        capturedBitmap?.recycle()
        capturedBitmap = null
        setCameraControlVisibility(View.VISIBLE)
        findViewById<Group>(R.id.previewControlGroup).visibility = View.GONE
    }

    private fun setCameraControlVisibility(visibility: Int) {
        findViewById<TextView>(R.id.assistiveTitle).visibility = visibility
        findViewById<ImageView>(R.id.capture).visibility = visibility
        setCameraOptionVisibility(visibility)
    }

    /**
     * Only the profile type shows lens and flash controls. There, flash stays hidden while the
     * front lens is active, even when the controls are being shown.
     */
    private fun setCameraOptionVisibility(visibility: Int) {
        if (documentType != "profile") {
            findViewById<ImageView>(R.id.switchCamera).visibility = View.GONE
            findViewById<ImageView>(R.id.flash).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.switchCamera).visibility =
                visibility
            findViewById<ImageView>(R.id.flash).visibility =
                if (visibility == VISIBLE && lensFacing == LensFacing.FRONT) {
                    GONE
                } else {
                    visibility
                }
        }
    }

    /**
     * Passes the type to the frame view. After the next layout pass it sends the bottom edge of
     * the title (y plus height) so the frame can sit below it. The listener removes itself, so
     * this runs once per setup call.
     */
    private fun setupOverlayFrame(documentType: String) {
        findViewById<BluFrameView>(R.id.frameView).documentType = documentType
        findViewById<TextView>(R.id.documentTitle)
            .viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<BluFrameView>(R.id.frameView).setTitleBottomPosition(
                        (findViewById<TextView>(R.id.documentTitle).y.roundToInt() +
                                findViewById<TextView>(R.id.documentTitle).height)
                    )
                    findViewById<TextView>(R.id.documentTitle).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        // Forces a redraw so the new document type takes effect.
        findViewById<BluFrameView>(R.id.frameView).invalidate()
    }

    fun setupListeners() {
        findViewById<ImageView>(R.id.capture).setOnClickListener {
            // Ignores taps until startPreview reopens the gate after the previous capture.
            if (readyToCapture.not()) return@setOnClickListener

            readyToCapture = false

            // Focuses, shoots and downscales the photo to 70% of each side. The result arrives
            // asynchronously, and the camera is stopped so the preview freezes while the still is
            // reviewed.
            fotoapparat.autoFocus().takePicture().toBitmap(
                scaled(0.7f)
            ).whenAvailable { photo ->
                fotoapparat.stop()
                // A null photo leaves capturedBitmap null, but the review buttons still appear;
                // save then just restarts the preview.
                if (photo != null) {
                    val baseBitmap = photo.bitmap
                    // Front-lens captures of selfie types are turned -90 degrees; every other
                    // capture is turned 90 degrees.
                    val rotateDegrees = when (documentType!!) {
                        "faceEnrollment",
                        "selfieKtp",
                        "profile" -> {
                            if (lensFacing== LensFacing.FRONT) {
                                -90f
                            } else {
                                90f
                            }
                        }
                        else -> 90F
                    }
                    val matrix = Matrix()
                    matrix.postRotate(rotateDegrees)

                    // Builds a rotated, filtered copy of the scaled photo; width and height swap
                    // for these quarter turns.
                    capturedBitmap = Bitmap.createBitmap(
                        baseBitmap,
                        0,
                        0,
                        baseBitmap.width,
                        baseBitmap.height,
                        matrix,
                        true
                    )
                }
                setCameraControlVisibility(GONE)
                findViewById<Group>(R.id.previewControlGroup).visibility = VISIBLE
            }
        }

        // Flips between lenses and reuses the lazily built configuration, so both lenses get the
        // same resolution choice. Moving to the front lens hides the flash and marks it
        // unselected; moving back shows it again.
        findViewById<ImageView>(R.id.switchCamera).setOnClickListener {
            if (lensFacing == LensFacing.BACK) {
                fotoapparat.switchTo(
                    lensPosition = front(),
                    cameraConfiguration = configuration
                )
                findViewById<ImageView>(R.id.flash).visibility = GONE
                findViewById<ImageView>(R.id.flash).isSelected = false
                lensFacing = LensFacing.FRONT
            } else {
                fotoapparat.switchTo(
                    lensPosition = back(),
                    cameraConfiguration = configuration
                )
                findViewById<ImageView>(R.id.flash).visibility = VISIBLE
                lensFacing = LensFacing.BACK
            }
        }

        // The selected state doubles as the torch state: selected turns the torch on, unselected
        // turns the flash off.
        findViewById<ImageView>(R.id.flash).setOnClickListener { flashButton ->
            flashButton.isSelected = !flashButton.isSelected

            fotoapparat.updateConfiguration(
                UpdateConfiguration(
                    flashMode = if (flashButton.isSelected) torch() else off()
                )
            )
        }

        findViewById<MaterialButton>(R.id.retry).setOnClickListener {
            startPreview()
        }

        // Crops, compresses at JPEG quality 70 and delivers Base64 without line wrapping. The
        // early return keeps the camera stopped after delivery. With no still or no listener, it
        // falls through to restart the preview.
        findViewById<MaterialButton>(R.id.save).setOnClickListener {
            capturedBitmap?.let {
                val croppedBitmap = cropToFrame(it, documentType!!)
                listener?.let { listener ->
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
                    listener.onImageEncoded(
                        Base64.encodeToString(
                            byteArrayOutputStream.toByteArray(),
                            Base64.NO_WRAP
                        )
                    )
                    return@setOnClickListener
                }
            }
            startPreview()
        }
    }

    /**
     * Drops the callback, stops the camera if setup ever created it, and frees any held still. The
     * isInitialized check lets this run even when setup never did.
     */
    fun release() {
        listener = null
        if (::fotoapparat.isInitialized) fotoapparat.stop()
        capturedBitmap?.recycle()
        capturedBitmap = null
    }

    /**
     * Detaching from the window releases the camera and the bitmap before the parent's teardown.
     */
    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Built on first use, which is the first lens switch. The same selector is applied to both
     * picture and preview sizes.
     */
    private val configuration: CameraConfiguration by lazy {
        CameraConfiguration(
            pictureResolution = resolutionSelector,
            previewResolution = resolutionSelector
        )
    }
}
