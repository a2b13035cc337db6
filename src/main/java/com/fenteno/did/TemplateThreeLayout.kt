/*
 * Pixel geometry and font sizes for a layout with a left column of logo, guide and current-number
 * panels, beside an ad panel above a row of four history tiles, on a 1920x1080 grid.
 */
package com.fenteno.did

object TemplateThreeLayout {
    const val CURRENT_FONT = 120.048f
    const val GUIDE_FONT_1 = 116f
    const val GUIDE_FONT_2 = 85f
    const val GUIDE_FONT_3 = 37f
    const val GUIDE_INSET = 36f
    const val HISTORY_FONT = 55.92f
    const val RADIUS = 28f

    val logo = TemplateThreeRegion(x = 42.352f, y = 35.3f, w = 434.82f, h = 352.94f)
    val guide = TemplateThreeRegion(x = 42.352f, y = 409.42f, w = 434.82f, h = 352.94f)
    /**
     * The current panel ends at 818.824+238.94 ≈ 1057.76, the same bottom edge as the history
     * tiles.
     */
    val current = TemplateThreeRegion(x = 42.352f, y = 818.824f, w = 434.82f, h = 238.94f)
    val ad = TemplateThreeRegion(x = 492.7f, y = 19.76f, w = 1392f, h = 854.12f)
    /**
     * The tiles step 360 px apart (312 wide plus a 48 gap), so the row ends at 1572.7+312 =
     * 1884.7, flush with the ad's right edge (492.7+1392).
     */
    val previous1 = TemplateThreeRegion(x = 492.7f, y = 886.94f, w = 312f, h = 170.824f)
    val previous2 = TemplateThreeRegion(x = 852.7f, y = 886.94f, w = 312f, h = 170.824f)
    val previous3 = TemplateThreeRegion(x = 1212.7f, y = 886.94f, w = 312f, h = 170.824f)
    val previous4 = TemplateThreeRegion(x = 1572.7f, y = 886.94f, w = 312f, h = 170.824f)
    val history = listOf(previous1, previous2, previous3, previous4)
}
