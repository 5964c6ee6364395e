/*
 * Part of the stand-in for the device camera library io.fotoapparat (no registry here serves it):
 * the selectors that pick a lens, a flash mode or a picture resolution from what the camera offers.
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution

/** Picks one of the values a camera offers, or null when none fits. */
typealias Selector<T> = Iterable<T>.() -> T?
typealias LensPositionSelector = Selector<LensPosition>
typealias FlashSelector = Selector<Flash>
typealias ResolutionSelector = Selector<Resolution>

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.BACK } }

fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.FRONT } }

fun off(): FlashSelector = { firstOrNull { it == Flash.OFF } }

fun torch(): FlashSelector = { firstOrNull { it == Flash.TORCH } }

/** The first selector that finds something. */
fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> = {
    selectors.asSequence().mapNotNull { selector -> this.selector() }.firstOrNull()
}

fun highestResolution(): ResolutionSelector = { maxByOrNull { it.area } }

/** [selector] over the 16:9 sizes only. */
fun wideRatio(selector: ResolutionSelector): ResolutionSelector = aspectRatio(16f / 9f, selector)

/** [selector] over the 4:3 sizes only. */
fun standardRatio(selector: ResolutionSelector): ResolutionSelector = aspectRatio(4f / 3f, selector)

private fun aspectRatio(ratio: Float, selector: ResolutionSelector): ResolutionSelector = {
    filter { Math.abs(it.width.toFloat() / it.height - ratio) < 0.01f }.selector()
}
