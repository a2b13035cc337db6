/*
 * Immutable value holding a region's x and y position, width and height.
 */
package com.fenteno.did

data class FinalRegion(val x: Float, val y: Float, val w: Float, val h: Float)
