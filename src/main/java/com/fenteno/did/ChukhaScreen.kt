/*
 * Draws a two-part call-number display sized entirely from fractions of the available width and
 * height. The base layout has an ad player on the left, a logo, the current number and a 2x2 grid
 * of recent numbers on the right, and a guide strip along the bottom. Over it, a full-screen call
 * panel slides up whenever the number or a revision counter changes; with popupOnly only this
 * panel is drawn. Every piece of text goes through ChukhaLabel, which shrinks each string to fit
 * its own box.
 */
package com.fenteno.did

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import kotlin.math.min

private val callPink = Color(0xFFF50057)
private val serifNumber = Typeface.create("serif", Typeface.BOLD_ITALIC)
/**
 * The offset column fixes the output RGB; alpha becomes 5*R - 5*G, clamped to 0..255. So a pixel
 * with R=255 and G=0 gives 1275, clamped to fully opaque, while any pixel with R equal to G, such
 * as white, grey or black, becomes fully transparent.
 */
private val pinkLogoFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0f, 0f, 0f, 0f, 241f,
            0f, 0f, 0f, 0f, 201f,
            0f, 0f, 0f, 0f, 207f,
            5f, -5f, 0f, 0f, 0f
        )
    )
)
/**
 * RGB is again fixed by the offsets, and alpha is 255 minus a weighted sum of the input RGB whose
 * weights add up to 1. A black pixel stays opaque (255), while white ends near 0 and turns
 * transparent, so dark artwork keeps its shape in a single colour.
 */
private val popupLogoFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            0f, 0f, 0f, 0f, 216f,
            0f, 0f, 0f, 0f, 79f,
            0f, 0f, 0f, 0f, 131f,
            -0.2126f, -0.7152f, -0.0722f, 0f, 255f
        )
    )
)

@Composable
fun ChukhaScreen(
    modifier: Modifier,
    previewNumber: String? = null,
    popupOnly: Boolean = false,
    waiting: Boolean = false
) {
    // A preview number always wins over the composition-local waiting number, and S.current is
    // read only when both are null.
    val local = previewNumber ?: LocalWaitingNumber.current
    val current = CallNumbers.display(local ?: S.current.value)
    // The number now on screen is removed from the list. The second distinct drops entries that
    // became equal after CallNumbers.display, and take(4) matches the four grid cells.
    val history = if (previewNumber != null) listOf("456", "123") else (LocalWaitingHistory.current + S.recent)
        .distinct().map(CallNumbers::display).filterNot { it == current }.distinct().take(4)
    // In preview mode the call panel appears only when popupOnly is set; the popup flag and
    // template check are ignored.
    val calling = popupOnly || (previewNumber == null && S.popup.value && S.popupTemplate.intValue == 16)
    val background = parseColor(S.backgroundColor(11))
    BoxWithConstraints(modifier) {
        // Named here so that the nested boxes below, whose scope hides the outer one, can read them.
        val maxWidth = maxWidth; val maxHeight = maxHeight
        if (!popupOnly) {
        Box(Modifier.fillMaxSize().background(background))
        val ads = if (S.ads.isEmpty()) listOf(AdMedia("asset:///chukha/video.mp4", true)) else S.ads.toList()
        // The live scale mode is used only while template 11 is active. Otherwise the mode stored
        // for 11 applies, falling back to "FIT".
        val scaleMode = if (S.template.intValue == 11) S.adScaleMode.value else S.adModes[11] ?: "FIT"
        AdPlayer(ads, Modifier.width(maxWidth * 0.72f).height(maxHeight * 0.87f).clipToBounds(), scaleMode)

        Box(Modifier.offset(x = maxWidth * 0.72f).size(maxWidth * 0.28f, maxHeight * 0.1566f)
            .clip(RoundedCornerShape(bottomStart = maxWidth * 0.025f, bottomEnd = maxWidth * 0.025f))
            .background(Color.White), contentAlignment = Alignment.Center) {
            // A blank logo setting loads the bundled pink logo and applies pinkLogoFilter. A
            // custom logo is drawn without a filter.
            AsyncImage(
                model = S.logo.value.ifBlank { "file:///android_asset/chukha/logo-pink.png" },
                contentDescription = "Chukha 로고",
                modifier = Modifier.fillMaxWidth(0.84f).fillMaxHeight(0.80f),
                contentScale = ContentScale.Fit,
                colorFilter = if (S.logo.value.isBlank()) pinkLogoFilter else null
            )
        }

        // The label starts at y = 0.1566 with height 0.3045, so it ends at 0.4611, exactly where
        // the history grid below begins.
        ChukhaLabel(
            current,
            Modifier.offset(x = maxWidth * 0.72f, y = maxHeight * 0.1566f).size(maxWidth * 0.28f, maxHeight * 0.3045f)
                .then(LocalEntryAction.current),
            0.4f, callPink, serifNumber
        )

        // Rows start at 0.4611 and 0.6351 and each is 0.174 tall, so the grid ends at 0.8091,
        // above the bottom strip at 0.87.
        repeat(2) { row ->
            val y = 0.4611f + row * 0.174f
            // Every row draws its top divider and a short centre divider. Only the last row adds a
            // bottom line, so no two lines overlap between rows.
            Canvas(Modifier.offset(x = maxWidth * 0.731f, y = maxHeight * y).size(maxWidth * 0.258f, maxHeight * 0.174f)) {
                drawLine(Color.White.copy(alpha = 0.65f), Offset.Zero, Offset(size.width, 0f), 1f)
                drawLine(Color.White.copy(alpha = 0.30f), Offset(size.width / 2f, size.height * 0.25f), Offset(size.width / 2f, size.height * 0.75f), 1f)
                if (row == 1) drawLine(Color.White.copy(alpha = 0.65f), Offset(0f, size.height), Offset(size.width, size.height), 1f)
            }
            repeat(2) { col ->
                val value = history.getOrNull(row * 2 + col).orEmpty()
                ChukhaLabel(value, Modifier.offset(x = maxWidth * (0.731f + col * 0.129f), y = maxHeight * y).size(maxWidth * 0.129f, maxHeight * 0.174f),
                    0.4186f, Color(0xFFEF3476), serifNumber)
            }
        }

        Box(Modifier.offset(y = maxHeight * 0.87f).size(maxWidth, maxHeight * 0.13f).background(Color(0xFFFFF2F7)))
        Box(Modifier.offset(y = maxHeight * 0.8869f).size(maxWidth * 0.182f, maxHeight * 0.0962f)
            .clip(RoundedCornerShape(topEnd = maxWidth * 0.04f, bottomEnd = maxWidth * 0.04f)).background(Color(0xFFFF0054)))
        ChukhaLabel(S.chukhaLabel.value, Modifier.offset(y = maxHeight * 0.8869f).size(maxWidth * 0.182f, maxHeight * 0.0962f), 0.173f, Color.White)
        // A weight of 700 or more counts as bold, and any unknown family falls back to sans-serif.
        val guideStyle = S.guideStyle(11)
        val face = Typeface.create(
            when (guideStyle.family) {
                "SERIF" -> "serif"
                "MONO" -> "monospace"
                else -> "sans-serif"
            },
            when {
                guideStyle.weight >= 700 && guideStyle.italic -> Typeface.BOLD_ITALIC
                guideStyle.weight >= 700 -> Typeface.BOLD
                guideStyle.italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        )
        // ChukhaLabel multiplies the ratio by its box width (0.39 of the screen), so the text size
        // works out to sizeAt(0) * maxWidth / 1920. For example, 40 gives 40px at a width of 1920
        // and 20px at 960, before the fit shrink.
        ChukhaLabel(S.guideText(11), Modifier.offset(x = maxWidth * 0.215f, y = maxHeight * 0.87f).size(maxWidth * 0.39f, maxHeight * 0.13f),
            guideStyle.sizeAt(0) / 1920f / 0.39f, Color(0xFF760D2B), face)
        ChukhaLabel(S.chukhaEnglish.value, Modifier.offset(x = maxWidth * 0.625f, y = maxHeight * 0.87f).size(maxWidth * 0.36f, maxHeight * 0.13f), 0.0389f, Color(0xFF760D2B))
        }

        // A blank number shows no overlay, even when calling is true.
        if (calling && current.isNotBlank()) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.67f)))
            val slide = remember { Animatable(1f) }
            // Summing the two counters makes a bump in either one change this key, which replays
            // the slide even when the number itself is unchanged.
            val changed = S.callRevision.intValue + S.previewRevision.intValue
            LaunchedEffect(current, changed) {
                // Snapping back to 1 first makes each replay start fully off-screen, even if the
                // previous slide had not finished.
                slide.snapTo(1f)
                slide.animateTo(0f, tween(650, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)))
            }
            val transition = rememberInfiniteTransition(label = "chukha-call")
            // The gradient phase runs 0 to 1 every 1800ms and jumps back. Opacity eases between
            // 0.45 and 1, reversing every 900ms, so one full pulse takes 1800ms.
            val gradient by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "gradient")
            val opacity by transition.animateFloat(0.45f, 1f, infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")
            // translationY equals the panel height times slide, so 1 puts the panel just below the
            // bottom edge and 0 puts it in place.
            Box(Modifier.fillMaxSize().graphicsLayer { translationY = size.height * slide.value }) {
                Box(Modifier.offset(x = maxWidth * 0.024f, y = maxHeight * 0.20f).size(maxWidth * 0.952f, maxHeight * 0.82f)
                    .clip(RoundedCornerShape(maxWidth * 0.04f)).background(background))
                ChukhaLabel(current, Modifier.offset(x = maxWidth * 0.024f, y = maxHeight * 0.20f).size(maxWidth * 0.952f, maxHeight * 0.6396f),
                    0.2836f, callPink, serifNumber, gradient, opacity)
                AsyncImage(
                    model = "file:///android_asset/chukha/logo.png",
                    contentDescription = "Chukha 호출 로고",
                    modifier = Modifier.offset(x = maxWidth * 0.06f, y = maxHeight * 0.25f).size(maxWidth * 0.23f, maxHeight * 0.14f),
                    contentScale = ContentScale.Fit,
                    colorFilter = popupLogoFilter
                )
                // In waiting mode, a fixed Korean badge and guide sentence replace the label chip
                // and the configured guide text.
                if (waiting) {
                    val density = LocalDensity.current
                    Row(
                        Modifier.offset(y = maxHeight * 0.885f).fillMaxWidth().height(maxHeight * 0.06f),
                        horizontalArrangement = Arrangement.spacedBy(maxWidth * 0.0045f, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "입장 안내",
                            Modifier.background(Color.White, RoundedCornerShape(50)).padding(horizontal = maxWidth * 0.006f),
                            color = Color(0xFFB52152),
                            fontSize = with(density) { minOf(maxWidth * 0.017f, maxHeight * 0.033f).toSp() },
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        Text(
                            "번호가 표시되면 입장해 주세요",
                            color = Color.White,
                            fontSize = with(density) { minOf(maxWidth * 0.0205f, maxHeight * 0.04f).toSp() },
                            maxLines = 1
                        )
                    }
                } else Box(Modifier.offset(x = maxWidth * 0.305f, y = maxHeight * 0.899f).size(maxWidth * 0.09f, maxHeight * 0.032f)
                    .clip(RoundedCornerShape(maxWidth * 0.02f)).background(Color.White))
                if (!waiting) ChukhaLabel(S.chukhaLabel.value, Modifier.offset(x = maxWidth * 0.305f, y = maxHeight * 0.899f)
                    .size(maxWidth * 0.09f, maxHeight * 0.032f), 0.190f, Color(0xFFB52152), Typeface.DEFAULT_BOLD)
                if (!waiting) ChukhaLabel(S.guideText(11), Modifier.offset(x = maxWidth * 0.405f, y = maxHeight * 0.885f)
                    .size(maxWidth * 0.40f, maxHeight * 0.06f), 0.05125f, Color.White)
                ChukhaLabel(if (waiting) "Please enter when your number is displayed" else S.chukhaEnglish.value,
                    Modifier.offset(x = maxWidth * 0.27f, y = maxHeight * 0.94f).size(maxWidth * 0.46f, maxHeight * 0.035f), 0.025f, Color.White, Typeface.SERIF)
            }
        }
    }
}

// Draws the text centred in the canvas, shrunk so it fits within 94% of the width and height.
@Composable
private fun ChukhaLabel(
    text: String,
    modifier: Modifier,
    fontRatio: Float,
    color: Color,
    typeface: Typeface = Typeface.DEFAULT,
    phase: Float? = null,
    opacity: Float = 1f
) {
    Canvas(modifier.semantics { contentDescription = text }) {
        // Returning early keeps empty history cells blank and avoids measuring an empty string,
        // whose width of 0 would make the width ratio infinite.
        if (text.isEmpty()) return@Canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            // Alpha comes from opacity only; the alpha channel of color is ignored.
            setColor(android.graphics.Color.argb((opacity * 255).toInt(), (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt()))
            textSize = size.width * fontRatio
            val metrics = fontMetrics
            // The size starts at width * fontRatio and is then scaled by the tighter of the width
            // and line-height fits, capped at 1. For example, a width of 200 with ratio 0.4 gives
            // 80px; if the text then measures 250px wide, fit = 188/250 = 0.752, giving about
            // 60px.
            val fit = min(1f, min(size.width * 0.94f / measureText(text), size.height * 0.94f / (metrics.descent - metrics.ascent)))
            textSize *= fit
            phase?.let {
                // As the phase goes from 0 to 1, the gradient span slides from [-W, 0] to [W, 2W].
                // MIRROR tiling repeats it without seams, and the paint alpha still scales the
                // shader, so the pulse keeps working.
                shader = LinearGradient(size.width * (it * 2f - 1f), 0f, size.width * (it * 2f), size.height,
                    intArrayOf(0xFFF50057.toInt(), 0xFFFF75AC.toInt(), 0xFFF50057.toInt()), null, Shader.TileMode.MIRROR)
            }
        }
        // The metrics are read again because textSize changed after the fit. Subtracting half of
        // ascent+descent centres the glyph box vertically on the canvas.
        val metrics = paint.fontMetrics
        drawContext.canvas.nativeCanvas.drawText(text, (size.width - paint.measureText(text)) / 2f,
            size.height / 2f - (metrics.ascent + metrics.descent) / 2f, paint)
    }
}
