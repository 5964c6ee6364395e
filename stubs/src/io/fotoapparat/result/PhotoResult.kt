/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * a taken picture, the pending result that hands it on, and the Bitmap photo made from it.
 */
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.parameter.Resolution

class BitmapPhoto(val bitmap: Bitmap)

/** A result that is already there: [whenAvailable] calls back at once. */
class PendingResult<T>(private val value: T) {
    fun whenAvailable(callback: (T) -> Unit) {
        callback(value)
    }
}

/** A taken picture of [size], or none when [size] is null. */
class PhotoResult(private val size: Resolution?) {

    /** The picture as a solid-colour Bitmap of the size [sizeTransformer] gives. */
    fun toBitmap(sizeTransformer: (Resolution) -> Resolution): PendingResult<BitmapPhoto?> {
        val photo = size?.let(sizeTransformer)?.let {
            BitmapPhoto(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) })
        }
        return PendingResult(photo)
    }
}
