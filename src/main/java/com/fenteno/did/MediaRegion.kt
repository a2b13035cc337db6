/*
 * Immutable x, y, width and height floats, kept as a separate type from FinalRegion.
 */
package com.fenteno.did

data class MediaRegion(val x: Float, val y: Float, val w: Float, val h: Float)
