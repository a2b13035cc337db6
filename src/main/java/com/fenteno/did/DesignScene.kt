/*
 * Pairs a scene background color with its top-level design layers.
 */
package com.fenteno.did

internal data class DesignScene(val background:String,val nodes:List<DesignNode>)
