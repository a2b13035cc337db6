/*
 * Converts a pixel rectangle to screen fractions the same way: x and w over 1920, y and h over
 * 1080.
 */
package com.fenteno.did

data class TemplateThreeRegion(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
) {
    fun normalized(): MediaRegion {
        return MediaRegion(x = x / 1920f, y = y / 1080f, w = w / 1920f, h = h / 1080f)
    }
}
