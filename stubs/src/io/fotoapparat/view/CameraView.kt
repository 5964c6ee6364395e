/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * the view the camera preview is shown in; with no camera device behind it, it draws nothing.
 */
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** Where the preview would be drawn; a plain view here. */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
