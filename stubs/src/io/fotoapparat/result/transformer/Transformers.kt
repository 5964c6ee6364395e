package io.fotoapparat.result.transformer

import io.fotoapparat.parameter.Resolution

/** Scales both sides by [scaleFactor]. */
fun scaled(scaleFactor: Float): (Resolution) -> Resolution = {
    Resolution((it.width * scaleFactor).toInt(), (it.height * scaleFactor).toInt())
}
