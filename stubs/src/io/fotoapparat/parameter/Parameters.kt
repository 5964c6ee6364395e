/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * the camera parameters it knows, lens positions, flash modes and picture resolutions.
 */
package io.fotoapparat.parameter

enum class LensPosition { BACK, FRONT }

enum class Flash { OFF, TORCH }

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}
