/*
 * Draws a waiting-number screen in one of two fixed layouts, each a set of regions on a 1920x1080
 * canvas. TemplateOneTwoScreen picks the layout and works out the current number and the history
 * list. It then scales every region to the space it is given and draws boxes for the logo, the ad,
 * an optional guide, the current number and one tile per history slot. The history list is cut to
 * the tile count, so the layout decides how many past numbers are shown.
 */
package com.fenteno.did

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage

/**
 * Every region is set here, and the history list holds four tiles in a two-by-two grid: columns at
 * x 20 and 355, rows at y 686 and 871.
 */
val templateOneLayout = FinalLayout(
    FinalRegion(20f, 20f, 651f, 230f),
    FinalRegion(708f, 12f, 1200f, 1056f),
    FinalRegion(20f, 410f, 651f, 257f),
    listOf(
        FinalRegion(20f, 686f, 315f, 165f), FinalRegion(355f, 686f, 316f, 165f),
        FinalRegion(20f, 871f, 315f, 165f), FinalRegion(355f, 871f, 316f, 165f)
    ),
    FinalRegion(20f, 266f, 651f, 124f),
    123f,
    80f
)

/**
 * Here the three history tiles are stacked in a single column at x 1457. The nullable region is
 * null, so that box is skipped.
 */
val templateTwoLayout = FinalLayout(
    FinalRegion(29f, 13f, 1866f, 173f),
    FinalRegion(29f, 203f, 1396f, 861f),
    FinalRegion(1457f, 221f, 438f, 184f),
    listOf(
        FinalRegion(1457f, 454f, 438f, 173f),
        FinalRegion(1457f, 659f, 438f, 173f),
        FinalRegion(1457f, 864f, 438f, 173f)
    ),
    null,
    88f,
    72f
)

@Composable
fun TemplateOneTwoScreen(template: Int, modifier: Modifier, previewNumber: String?) {
    // Any template value other than 1 falls back to the second layout.
    val layout = if (template == 1) templateOneLayout else templateTwoLayout
    // The number is resolved in order: previewNumber first, then LocalWaitingNumber, then
    // S.current.value.
    val number = previewNumber ?: LocalWaitingNumber.current ?: S.current.value
    // Preview mode uses fixed sample lists sized to each layout's tile count. Live mode puts
    // LocalWaitingHistory ahead of S.recent and keeps the first copy of any repeat. It drops the
    // shown number and caps the list at the tile count. For example, [5,7] plus [7,9] with number
    // 9 gives [5,7].
    val history = if (previewNumber != null) {
        if (template == 1) listOf("0004", "0569", "2222", "4657") else listOf("1234", "6244", "5781")
    } else {
        (LocalWaitingHistory.current + S.recent)
            .distinct()
            .filter { it != number }
            .take(layout.history.size)
    }

    BoxWithConstraints(
        modifier = modifier.background(parseColor(S.bg.value))
    ) {
        // Layout regions are given on a 1920x1080 canvas and scaled to the available space
        val sx = maxWidth / 1920f
        val sy = maxHeight / 1080f
        // Corners, borders and fonts use the smaller factor so they keep their proportions. For
        // example, 1280x1080 gives sx 0.667, sy 1 and scale 0.667.
        val scale = minOf(sx, sy)
        val density = LocalDensity.current

        // Offset and size scale on each axis separately, so the regions always fill the area even
        // when it is not 16:9.
        fun region(r: FinalRegion): Modifier = Modifier.offset(sx * r.x, sy * r.y).size(sx * r.w, sy * r.h)
        val shape = RoundedCornerShape(28f * scale)

        Box(
            region(layout.logo).clip(shape).background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // A blank logo value falls back to the bundled drawable. Any other value is passed to
            // Coil as the image model.
            if (S.logo.value.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_logo),
                    contentDescription = "예시브랜드 로고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                AsyncImage(
                    model = S.logo.value,
                    contentDescription = "매장 로고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Box(
            region(layout.ad).clip(shape).background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // With no ads, the default image follows the same scale mode: exactly "FIT" fits, and
            // anything else crops.
            if (S.ads.isEmpty()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_default_ad),
                    contentDescription = "등록된 광고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (S.adScaleMode.value == "FIT") ContentScale.Fit else ContentScale.Crop
                )
            } else {
                AdPlayer(S.ads, Modifier.fillMaxSize(), S.adScaleMode.value)
            }
        }
        val guide = layout.guide
        // The guide box is drawn only when the layout sets that region.
        if (guide != null) {
            Box(
                region(guide).clip(shape).background(Color(0xFF181818)).border(1.5f * scale, Color(0xFF373737), shape),
                contentAlignment = Alignment.TopStart
            ) {
                GuideTextBlock(1, scale)
            }
        }

        Box(
            region(layout.current).then(LocalEntryAction.current).clip(shape).background(Color(0xFFFFC51B))
                .border(4f * scale, Color(0xFFE1A900), shape),
            contentAlignment = Alignment.Center
        ) {
            // numberFont is in canvas pixels. It is scaled and then turned into sp, so a font of
            // 123 at scale 0.5 becomes 61.5 px.
            Text(
                number,
                color = Color.Black,
                fontSize = with(density) { (layout.numberFont * scale).toSp() },
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
        layout.history.forEachIndexed { index, region ->
            Box(
                region(region).clip(shape).background(Color(0xFF181818)).border(1.5f * scale, Color(0xFF373737), shape),
                contentAlignment = Alignment.Center
            ) {
                // Empty slots show blank text, so every tile is drawn even when the history is
                // short.
                Text(
                    history.getOrNull(index).orEmpty(),
                    color = Color.White,
                    fontSize = with(density) { (layout.historyFont * scale).toSp() },
                    fontWeight = if (template == 2) FontWeight.Bold else FontWeight.Normal,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
