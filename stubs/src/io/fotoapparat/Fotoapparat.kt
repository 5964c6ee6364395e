/*
 * A stand-in for the device camera library io.fotoapparat, which no registry here serves. It has
 * only the members BluCameraView calls. There is no camera device behind it: the camera offers a
 * few picture sizes, the resolution selector picks one, and a picture is a solid-colour landscape
 * Bitmap of that size. Results are delivered at once, on the calling thread.
 */
package io.fotoapparat

import android.content.Context
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.view.CameraView

class Fotoapparat(
    context: Context,
    view: CameraView,
    lensPosition: LensPositionSelector
) {
    private var lens: LensPosition? = LensPosition.entries.lensPosition()
    private var configuration = CameraConfiguration()
    private var flash: Flash = Flash.OFF
    private var started = false

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun autoFocus(): Fotoapparat = this

    /**
     * A picture of the size the configuration picks; no picture when the camera is stopped or no
     * lens matched.
     */
    fun takePicture(): PhotoResult {
        val size = if (started && lens != null) pictureSizes.(configuration.pictureResolution)() else null
        return PhotoResult(size)
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        lens = LensPosition.entries.lensPosition()
        configuration = cameraConfiguration
    }

    fun updateConfiguration(newConfiguration: UpdateConfiguration) {
        newConfiguration.flashMode?.let { select -> flash = Flash.entries.select() ?: flash }
    }

    private companion object {
        /** Landscape sizes, as camera sensors report them: two 16:9 and two 4:3. */
        val pictureSizes = listOf(
            Resolution(1280, 720),
            Resolution(1920, 1080),
            Resolution(640, 480),
            Resolution(1440, 1080)
        )
    }
}
