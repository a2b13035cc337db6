/*
 * Converts pixel rectangles to fractions of a 1920x1080 frame, e.g. x 960 gives 0.5.
 */
package com.fenteno.did

data class TemplateFiveRegion(val x: Float, val y: Float, val w: Float, val h: Float) {
    fun normalized() = MediaRegion(x / 1920f, y / 1080f, w / 1920f, h / 1080f)
}
