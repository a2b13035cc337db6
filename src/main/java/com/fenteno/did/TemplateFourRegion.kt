/*
 * A pixel rectangle on a 1920x1080 screen; normalized() divides x and w by 1920, and y and h by
 * 1080.
 */
package com.fenteno.did

data class TemplateFourRegion(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float
) {
    fun normalized(): MediaRegion {
        return MediaRegion(x = x / 1920f, y = y / 1080f, w = w / 1920f, h = h / 1080f)
    }
}
