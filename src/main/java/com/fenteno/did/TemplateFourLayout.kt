/*
 * Fixed pixel geometry and font sizes for a 1920x1080 screen: a large ad panel on the left and a
 * right column stacking the logo, the current number, four history tiles and a guide strip.
 */
package com.fenteno.did

object TemplateFourLayout {
    const val CURRENT_FONT = 150f
    const val GUIDE_FONT = 26f
    const val GUIDE_TEXT = "번호가 표시되면 음식를 픽업하세요"
    const val HISTORY_FONT = 90f
    const val RADIUS = 28f

    val ad = TemplateFourRegion(x = 28f, y = 20f, w = 1322f, h = 1040f)
    val logo = TemplateFourRegion(x = 1370f, y = 20f, w = 530f, h = 226f)
    val current = TemplateFourRegion(x = 1370f, y = 265f, w = 530f, h = 256f)
    /**
     * The four 255-wide tiles form a 2x2 grid with a 20 px gap: 1370+255+20 = 1645, and 1645+255 =
     * 1900, the column's right edge.
     */
    val previous1 = TemplateFourRegion(x = 1370f, y = 541f, w = 255f, h = 185f)
    val previous2 = TemplateFourRegion(x = 1645f, y = 541f, w = 255f, h = 185f)
    val previous3 = TemplateFourRegion(x = 1370f, y = 746f, w = 255f, h = 185f)
    val previous4 = TemplateFourRegion(x = 1645f, y = 746f, w = 255f, h = 185f)
    val guide = TemplateFourRegion(x = 1370f, y = 951f, w = 530f, h = 109f)
    /**
     * History tiles are listed row by row: top-left, top-right, bottom-left, bottom-right.
     */
    val history = listOf(previous1, previous2, previous3, previous4)
}
