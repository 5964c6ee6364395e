/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * the configuration a camera is opened with (resolution selectors) and the update of a running one (flash).
 */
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
