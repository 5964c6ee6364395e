package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.highestResolution

/** What a camera is opened with; the default takes the largest picture. */
class CameraConfiguration(
    val pictureResolution: ResolutionSelector = highestResolution(),
    val previewResolution: ResolutionSelector = highestResolution()
)

/** Changes to a running camera; null leaves a setting as it is. */
class UpdateConfiguration(
    val flashMode: FlashSelector? = null
)
