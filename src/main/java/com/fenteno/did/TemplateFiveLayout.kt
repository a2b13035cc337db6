/*
 * Fixed pixel geometry and styling for a 1920x1080 screen: logo and current panels stacked on the
 * left, a guide strip and a two-column, three-row history grid on the right, and a full-width ad
 * band below.
 */
package com.fenteno.did

object TemplateFiveLayout {
    val logo = TemplateFiveRegion(20f, 20f, 910f, 210f)
    val current = TemplateFiveRegion(20f, 250f, 910f, 441f)
    val guide = TemplateFiveRegion(950f, 20f, 950f, 100f)
    val previous1 = TemplateFiveRegion(950f, 141f, 455f, 165f)
    val previous2 = TemplateFiveRegion(1445f, 141f, 455f, 165f)
    val previous3 = TemplateFiveRegion(950f, 326f, 455f, 165f)
    val previous4 = TemplateFiveRegion(1445f, 326f, 455f, 165f)
    val previous5 = TemplateFiveRegion(950f, 511f, 455f, 165f)
    val previous6 = TemplateFiveRegion(1445f, 511f, 455f, 165f)
    /**
     * Order runs left to right, then top to bottom, so index 0 is the top-left cell.
     */
    val history = listOf(
        previous1,
        previous2,
        previous3,
        previous4,
        previous5,
        previous6,
    )
    val ad = TemplateFiveRegion(20f, 710f, 1880f, 350f)
    const val RADIUS = 28f
    const val CURRENT_FONT = 250f
    const val GUIDE_TEXT = "번호가 표시되면 음식을 픽업하세요"
    const val GUIDE_FONT = 32f
    const val HISTORY_FONT = 80f
}
