/*
 * Subclasses FileProvider unchanged, adding no behavior of its own.
 */
package com.bravinor.util

import androidx.core.content.FileProvider

internal class BluFileProvider : FileProvider()
