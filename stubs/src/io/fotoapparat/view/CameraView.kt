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
