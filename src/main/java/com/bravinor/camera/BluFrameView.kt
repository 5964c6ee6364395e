/*
 * Draws camera guide frames over a preview. onDraw picks a layout from documentType, then strokes
 * each frame in white and clips its interior out of the canvas. It then fills all that is still
 * drawable with the preview background color, so the frame interiors stay uncovered. All frames
 * share one Paint and one framePath, so each helper sets style, color and path effect before
 * stroking. The geometry of the last frame laid out stays in pointX, pointY, frameWidth and
 * frameHeight, which getCropPointAndSize turns into ratios of the view size.
 */
package com.bravinor.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import com.bravinor.R

/**
 * Frame per type of documentType
 * - ktp
 * - npwp
 * - profile
 * - signature
 * - faceEnrollment
 * - selfieKtp
 */
class BluFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Shared by every frame and the final fill. strokeWidth is only set in drawRectFrame and then
     * persists, so before any rect frame it is Paint's default 0, a hairline.
     */
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cornerRadius = 12f

    var documentType: String? = null
    private val dashEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f) // this defines the dash pattern
    private val cornerEffect = CornerPathEffect(cornerRadius) // this defines the pattern of the corner
    var framePath = Path()
    private var frameWidth = 0f
    private var frameHeight = 0f
    private var pointX = 0f
    private var pointY = 0f
    /**
     * Bottom edge of the title in pixels, zero until setTitleBottomPosition is called. Layouts
     * that subtract it size their frame from the space below it.
     */
    private var titleBottomPosition = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        framePath.reset()
        // A null or any other documentType draws no frame, so the whole view is filled and the
        // crop fields keep their previous values.
        when(documentType){
            "ktp" -> {
                canvas.apply {
                    // For a 1080x1920 view: frameWidth 930, frameHeight 558, pointX 75, pointY
                    // 681. width/2 is integer division before the float math.
                    frameWidth = this@BluFrameView.width - 150f
                    frameHeight = frameWidth * 0.6f
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = this@BluFrameView.height/2 - frameHeight/2

                    // Holds the x of the photo box's right edge, 5% of the card width inside the
                    // card. In the example that is 958.5, giving a 223.2 by 279 box at x 735.3, y
                    // 759.12.
                    val photoFrameWidth = pointX + frameWidth - (0.05f * frameWidth)
                    val photoFrameHeight = frameHeight * 0.5f
                    val photoFrameX = photoFrameWidth - (photoFrameHeight * 0.8f)
                    val photoFrameY = pointY + (frameHeight * 0.14f)
                    drawRectFrame(this, photoFrameHeight * 0.8f, photoFrameHeight, photoFrameX, photoFrameY)

                    val nikFrameWidth = frameWidth * 0.45f
                    val nikFrameHeight = frameHeight * 0.1f
                    // Sits left of the photo box with a 3% card-width gap and shares its top:
                    // 418.5 by 55.8 at x 288.9 in the example.
                    val nikFrameX = photoFrameX - (0.03f * frameWidth) - nikFrameWidth
                    drawRectFrame(this, nikFrameWidth, nikFrameHeight, nikFrameX, photoFrameY)

                    drawRoundedFrame(this, frameWidth, frameHeight, pointX, pointY)
                }
            }
            "npwp" -> {
                canvas.apply {
                    frameWidth = this@BluFrameView.width - 150f
                    frameHeight = frameWidth * 0.6f
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = this@BluFrameView.height/2 - frameHeight/2
                    drawRoundedFrame(this, frameWidth, frameHeight, pointX, pointY)
                }
            }
            "profile" -> {
                canvas.apply {
                    // A 1080x1920 view with the title bottom at 200 gives a 930 diameter. The
                    // circle is centered on the whole view, not on the space below the title.
                    frameHeight = (minOf(this@BluFrameView.width, this@BluFrameView.height - titleBottomPosition) - 150f)
                    frameWidth = frameHeight
                    pointX = this@BluFrameView.width/2f - frameWidth/2
                    pointY = this@BluFrameView.height/2f - frameHeight/2
                    framePath.addCircle(pointX + frameWidth / 2, pointY + frameHeight / 2, frameHeight / 2, Path.Direction.CCW)
                    paint.style = Paint.Style.STROKE
                    paint.pathEffect = dashEffect
                    paint.color = Color.WHITE
                    drawPath(framePath, paint)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.clipOutPath(framePath)
                    } else {
                        @Suppress("DEPRECATION")
                        this.clipPath(framePath, Region.Op.DIFFERENCE)
                    }
                }
            }
            "signature" -> {
                canvas.apply {
                    frameWidth = this@BluFrameView.width - 150f
                    frameHeight = frameWidth * 0.6f
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = this@BluFrameView.height/2 - frameHeight/2
                    drawRectFrame(this, frameWidth, frameHeight, pointX, pointY)
                }
            }
            "faceEnrollment" -> {
                canvas.apply {
                    // Height 1920 and title 200 give an oval 1146.67 tall and 860 wide, centered
                    // in the full view.
                    frameHeight = (this@BluFrameView.height - titleBottomPosition) * (2f/3f)
                    frameWidth = frameHeight * 0.75f
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = this@BluFrameView.height/2 - frameHeight/2
                    drawOvalFrame(this, frameWidth, frameHeight, pointX, pointY)
                }
            }
            "selfieKtp" -> {
                canvas.apply {
                    // The oval's top sits on the title bottom: height 1920 and title 200 give 1075
                    // by 806.25 at y 200.
                    frameHeight = (this@BluFrameView.height - titleBottomPosition) * (5f/8f)
                    frameWidth = frameHeight * 0.75f
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = titleBottomPosition.toFloat()
                    drawOvalFrame(this, frameWidth, frameHeight, pointX, pointY)

                    // This second box overwrites the crop fields, so getCropPointAndSize reports
                    // it rather than the oval. In the example it is 430 tall and 716.67 wide with
                    // top 1440, below the oval's bottom at 1275.
                    frameHeight = (this@BluFrameView.height - titleBottomPosition) * (2f/8f)
                    frameWidth = frameHeight * (5f/3f)
                    pointX = this@BluFrameView.width/2 - frameWidth/2
                    pointY = (this@BluFrameView.height - 50f) - frameHeight
                    drawRectFrame(this, frameWidth, frameHeight, pointX, pointY)
                }
            }
        }
        // fill the rest of the view with the preview background color using FILL style for the paint
        paint.style = Paint.Style.FILL
        // Must come after the frames: drawPaint honors the clips each helper left, so the fill
        // does not cover frame interiors.
        paint.color = ContextCompat.getColor(context, R.color.blu_preview_camera_bg)
        canvas.drawPaint(paint)
    }

    fun drawOvalFrame(canvas: Canvas,frameWidth: Float,frameHeight: Float,pointX: Float,pointY: Float) {
        canvas.apply {
            // Appends to framePath without a reset, so anything already in the path is stroked and
            // clipped along with the oval.
            framePath.addOval(pointX, pointY, pointX + frameWidth, pointY + frameHeight, Path.Direction.CCW)
            paint.style = Paint.Style.STROKE
            paint.pathEffect = dashEffect
            paint.color = Color.WHITE
            drawPath(framePath, paint)
            // Both branches remove the path interior from the canvas clip for the rest of this
            // onDraw. clipOutPath needs API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.clipOutPath(framePath)
            } else {
                @Suppress("DEPRECATION")
                this.clipPath(framePath, Region.Op.DIFFERENCE)
            }
        }
    }

    fun drawRectFrame(canvas: Canvas,frameWidth: Float,frameHeight: Float,pointX: Float,pointY: Float,strokeWidth: Float=2f){
        canvas.apply {
            // Only this frame is stroked; the ones drawn before are already painted and clipped.
            framePath.reset()
            framePath.addRect(pointX, pointY, pointX + frameWidth, pointY + frameHeight, Path.Direction.CCW)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            // Clears the dash or corner effect left by an earlier frame, so rect outlines are
            // solid.
            paint.pathEffect = null
            paint.color = Color.WHITE
            drawPath(framePath, paint)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.clipOutPath(framePath)
            } else {
                @Suppress("DEPRECATION")
                this.clipPath(framePath, Region.Op.DIFFERENCE)
            }
        }
    }

    fun drawRoundedFrame(canvas: Canvas,frameWidth: Float,frameHeight: Float,pointX: Float,pointY: Float){
        canvas.apply {
            framePath.addRoundRect(pointX, pointY, pointX + frameWidth, pointY + frameHeight, cornerRadius, cornerRadius, Path.Direction.CCW)
            paint.style = Paint.Style.STROKE
            paint.pathEffect = cornerEffect
            paint.color = Color.WHITE
            drawPath(framePath, paint)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.clipOutPath(framePath)
            } else {
                @Suppress("DEPRECATION")
                this.clipPath(framePath, Region.Op.DIFFERENCE)
            }
        }
    }

    /**
     * The ratios come from the last onDraw: pointX 75 on a 1080-wide view gives about 0.069. With
     * a width or height of 0, float division gives NaN or Infinity.
     */
    fun getCropPointAndSize(): ArrayMap<String, Float> {
        val res = ArrayMap<String,Float>()
        res["pointXRatio"] = pointX/this.width
        res["pointYRatio"] = pointY/this.height
        res["widthRatio"] = frameWidth/this.width
        res["heightRatio"] = frameHeight/this.height
        return res
    }

    /**
     * Only stores the value, which takes effect at the next onDraw.
     */
    fun setTitleBottomPosition(bottomPosition: Int) {
        titleBottomPosition = bottomPosition
    }
}
