/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * the resolution transformer that scales a picture's size before it is made into a Bitmap.
 */
package io.fotoapparat.result.transformer

import io.fotoapparat.parameter.Resolution

/** Scales both sides by [scaleFactor]. */
fun scaled(scaleFactor: Float): (Resolution) -> Resolution = {
    Resolution((it.width * scaleFactor).toInt(), (it.height * scaleFactor).toInt())
}
