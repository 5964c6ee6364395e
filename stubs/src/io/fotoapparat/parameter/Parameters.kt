package io.fotoapparat.parameter

enum class LensPosition { BACK, FRONT }

/**
 * Two modes only; the library's Flash also has On, Auto and others.
 */
enum class Flash { OFF, TORCH }

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}
