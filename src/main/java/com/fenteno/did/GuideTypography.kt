/*
 * Draws a template's guide caption and provides the controls that edit its typography.
 * GuideTextBlock builds one to three lines for the template and measures them off-screen at their
 * set sizes. If they overflow the padded box, it shrinks every line by one shared factor, found by
 * bisection, before composing the Text nodes. GuideAppearanceEditor writes whole new style values
 * into S.guideStyles under the template number. GuideTextBlock reads its style through
 * S.guideStyle for the same number.
 */
package com.fenteno.did

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Only the three generic keys pick a platform family. Any other key, including DEFAULT, returns
 * the fallback, which is the inherited text style's family and may be null.
 */
private fun guideFamily(key: String, fallback: FontFamily?): FontFamily? = when (key) {
    "MONO" -> FontFamily.Monospace
    "SANS" -> FontFamily.SansSerif
    "SERIF" -> FontFamily.Serif
    else -> fallback
}

@Composable
fun GuideTextBlock(template: Int, scale: Dp, modifier: Modifier = Modifier) {
    // Template 2 returns before any remember or measurer call, so it draws nothing.
    if (template == 2) return
    val style = S.guideStyle(template)
    val text = S.guideText(template)
    // Template 3 always yields exactly three lines: "A\nB" becomes ["A", "B", ""], and lines after
    // the third are dropped. Template 1 adds a fixed second line.
    val lines = when (template) {
        1 -> listOf(text, "PICK UP YOUR ORDER")
        3 -> (0..2).map { index -> text.lines().getOrElse(index) { "" } }
        else -> listOf(text)
    }
    // Colors are read by line index, so each list must be at least as long as the lines list for
    // the same template.
    val colors = when (template) {
        1 -> listOf(Color.White, Color(0xFFAAAAAA))
        3 -> listOf(Color.White, Color.White, Color(0xFFFFC51B))
        else -> listOf(Color.White)
    }
    // Gaps in dp between consecutive lines, so there is one fewer than the lines they separate.
    // Their sum is reserved as fixed height during fitting.
    val spacing = when (template) {
        1 -> listOf(8f)
        3 -> listOf(8f, 12f)
        else -> emptyList()
    }
    // In spread mode each template 3 line is laid out glyph by glyph across the full width instead
    // of as one Text.
    val spread = template == 3
    // Splitting by code point keeps surrogate pairs whole. An empty line becomes one space, so its
    // row still has measurable height.
    val glyphs = remember(lines) { lines.map { line ->
        line.ifEmpty { " " }.codePoints().toArray().map { String(Character.toChars(it)) }
    } }
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val baseStyle = LocalTextStyle.current
    val measurer = rememberTextMeasurer(128)
    val sidePadding = when (template) { 1, 3 -> 36f; else -> 32f }
    val verticalPadding = if (template == 3) 24f else 12f
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .padding(
                horizontal = scale * sidePadding,
                vertical = scale * verticalPadding,
            ),
    ) {
        // The fitted styles are recomputed only when one of these keys changes, for example a new
        // box size or a style edit.
        val prepared = remember(
            style, lines, scale, maxWidth, maxHeight, baseStyle, density, direction, measurer,
        ) {
            // Clamped so that a negative size cannot invert the fit comparisons.
            val widthPx = with(density) { maxWidth.toPx() }.coerceAtLeast(0f)
            val heightPx = with(density) { maxHeight.toPx() }.coerceAtLeast(0f)
            // The gaps scale with scale but not with the shrink factor. If the gaps alone exceed
            // the height, no factor fits and the search ends at its 0.001 floor.
            val gapPx = with(density) { (scale * spacing.sum()).toPx() }
            // Builds one style per line: the style's size for the line times factor, then times
            // scale, converted to sp, with line height at 1.18x. Size 40 at scale 0.5dp and factor
            // 1 gives a 20dp font with 23.6dp line height.
            fun sizes(factor: Float) = lines.indices.map { index ->
                val size = style.sizeAt(index) * factor
                baseStyle.copy(
                    fontSize = with(density) { (scale * size).toSp() },
                    fontWeight = FontWeight(style.weight),
                    fontStyle = if (style.italic) FontStyle.Italic else FontStyle.Normal,
                    fontFamily = guideFamily(style.family, baseStyle.fontFamily),
                    letterSpacing = 0.sp,
                    lineHeight = with(density) { (scale * size * 1.18f).toSp() },
                )
            }
            // Checks every row against the width, and the summed row heights plus gaps against the
            // height. It returns false at the first row that is too wide.
            fun fits(candidate: List<TextStyle>): Boolean {
                var bodyHeight = gapPx
                lines.indices.forEach { index ->
                    val fragments = if (spread) glyphs[index] else listOf(lines[index].ifEmpty { " " })
                    var rowWidth = 0
                    var rowHeight = 0
                    fragments.forEach { fragment ->
                        val measured = measurer.measure(
                            AnnotatedString(fragment),
                            candidate[index],
                            softWrap = false,
                            maxLines = 1,
                        )
                        rowWidth += measured.size.width
                        rowHeight = maxOf(rowHeight, measured.size.height)
                    }
                    if (rowWidth > widthPx) return false
                    bodyHeight += rowHeight
                }
                return bodyHeight <= heightPx
            }
            // Full-size styles are kept unchanged when they already fit.
            val original = sizes(1f)
            if (fits(original)) original else {
                // Binary search for the largest scale factor at which every line still fits
                var factor = 0.001f
                // The upper bound is known not to fit, and the 0.001 floor is never tested.
                // Sixteen halvings narrow the interval to about 1/65536. If 0.5 fits, factor
                // becomes 0.5, and the next probe is 0.75.
                var upper = 1f
                repeat(16) {
                    val middle = (factor + upper) / 2f
                    if (fits(sizes(middle))) factor = middle else upper = middle
                }
                // The factor is always the floor or the last midpoint that fit.
                sizes(factor)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .clipToBounds(),
        ) {
            lines.forEachIndexed { index, value ->
                if (index > 0) Spacer(Modifier.height(scale * spacing[index - 1]))
                if (spread) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        glyphs[index].forEach { glyph ->
                            Text(
                                glyph,
                                color = colors[index],
                                softWrap = false,
                                maxLines = 1,
                                style = prepared[index],
                            )
                        }
                    }
                } else {
                    // Template 1 is start-aligned and other templates are centered. Wrapping is
                    // off, so an overflowing line is clipped rather than wrapped.
                    Text(
                        value.ifEmpty { " " },
                        Modifier.fillMaxWidth(),
                        color = colors[index],
                        textAlign = if (template == 1) TextAlign.Start else TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                        style = prepared[index],
                    )
                }
            }
        }
    }
}

/**
 * Keys pair with guideFamily: DEFAULT takes the fallback there. The labels are shown in the menu
 * button and items.
 */
private val guideFontChoices = listOf(
    "DEFAULT" to "기본 글꼴",
    "SANS" to "고딕",
    "SERIF" to "명조",
    "MONO" to "고정폭",
)

@Composable
fun GuideAppearanceEditor(template: Int) {
    val style = S.guideStyle(template)
    // Keyed on template, so switching templates closes an open menu.
    var menuOpen by remember(template) { mutableStateOf(false) }
    Text("글꼴", fontWeight = FontWeight.SemiBold)
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { menuOpen = true }, Modifier.fillMaxWidth()) {
            // first throws unless style.family equals one of the four keys.
            Text(guideFontChoices.first { it.first == style.family }.second)
        }
        DropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
            guideFontChoices.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    S.guideStyles[template] = style.withFamily(value)
                    menuOpen = false
                })
            }
        }
    }
    Text("기기에 따라 한글 글꼴 모양이 같거나 다르게 표시될 수 있습니다.", fontSize = 12.sp)
    Text("굵기", fontWeight = FontWeight.SemiBold)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected only for an exact weight match, so any other stored weight shows no
        // chip selected.
        listOf(400 to "일반", 700 to "볼드", 900 to "아주 굵게").forEach { (weight, label) ->
            FilterChip(style.weight == weight, { S.guideStyles[template] = style.withWeight(weight) }, { Text(label) })
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { Text("기울임"); Spacer(Modifier.weight(1f)); Switch(style.italic, { S.guideStyles[template] = style.withItalic(it) }) }
    Text("글자 크기 · 1920×1080 화면 기준", fontWeight = FontWeight.SemiBold)
    // One size control per line. The label depends on the template, and templates 3 and 9 number
    // their lines.
    repeat(style.lineCount()) { index ->
        val label = when (template) {
            1 -> if (index == 0) "안내문구" else "영문 보조문구"
            3, 9 -> "${index + 1}번째 줄"
            else -> "안내문구"
        }
        val size = style.sizeAt(index)
        Text("$label  ${size.roundToInt()} px")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                { S.guideStyles[template] = S.guideStyle(template).withSize(index, size - 1f) },
                Modifier.width(48.dp),
                size > GuideStyle.MIN_SIZE,
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text("−") }
            Slider(
                size, { S.guideStyles[template] = S.guideStyle(template).withSize(index, it.roundToInt().toFloat()) },
                Modifier.weight(1f), valueRange = GuideStyle.MIN_SIZE..GuideStyle.MAX_SIZE, steps = 151
            )
            OutlinedButton(
                { S.guideStyles[template] = S.guideStyle(template).withSize(index, size + 1f) },
                Modifier.width(48.dp),
                size < GuideStyle.MAX_SIZE,
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text("＋") }
        }
    }
    Text("문구가 영역보다 커지면 전체가 보이도록 크기를 자동 조절합니다.", fontSize = 12.sp)
    // Reset removes the template's entry instead of writing a default style.
    TextButton({ S.guideStyles.remove(template) }) { Text("기본값으로") }
}
