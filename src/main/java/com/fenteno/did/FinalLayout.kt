/*
 * Groups logo, ad, current and history regions, an optional guide, and two font sizes.
 */
package com.fenteno.did

data class FinalLayout(
    val logo: FinalRegion,
    val ad: FinalRegion,
    val current: FinalRegion,
    val history: List<FinalRegion>,
    val guide: FinalRegion?,
    val numberFont: Float,
    val historyFont: Float
)
