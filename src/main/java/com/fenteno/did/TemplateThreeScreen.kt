/*
 * Draws a waiting-number screen with a logo, a guide panel, an ad area, the current number and a
 * row of recent numbers. Every tile is placed on a 1920x1080 design grid through regionModifier,
 * which scales x and width by sx and y and height by sy. Corner radii, borders and font sizes use
 * the smaller factor s, so they keep their proportions when the aspect ratio differs. The
 * composable reads its numbers from composition locals and S, and the preview argument overrides
 * them.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun TemplateThreeScreen(
    modifier: Modifier = Modifier,
    previewNumber: String? = null
) {
    // The current number comes from the preview argument first, then from LocalWaitingNumber when
    // it is non-null, and otherwise from S.current.
    val currentNumber = previewNumber ?: LocalWaitingNumber.current ?: S.current.value
    // Outside preview, the history list and S.recent are joined and duplicates are dropped,
    // keeping the first occurrence. The current number is then removed and at most four remain.
    // For example, history [12, 11], recent [11, 10, 9, 8] and current 12 give [11, 10, 9, 8].
    val recentNumbers = if (previewNumber != null) {
        listOf("0004", "2222", "4657", "0569")
    } else {
        (LocalWaitingHistory.current + S.recent)
            .distinct()
            .filter { it != currentNumber }
            .take(4)
    }

    BoxWithConstraints(
        modifier = modifier.background(parseColor(S.bg.value))
    ) {
        // The layout is designed for 1920x1080 and scaled to the available space.
        val sx = maxWidth / 1920f
        val sy = maxHeight / 1080f
        // The smaller axis factor is kept as a plain float. At 1920x1200, sx is 1 and sy is about
        // 1.11, so s is 1 and text never outgrows the narrower axis.
        val s = minOf(sx, sy).value
        val density = LocalDensity.current

        Box(
            modifier = Modifier
                .regionModifier(sx, sy, TemplateThreeLayout.logo)
                .clip(RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
                .background(Color.White)
        ) {
            // When the logo value is blank, the bundled drawable is shown. Otherwise Coil loads
            // the image from that string.
            if (S.logo.value.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_logo),
                    contentDescription = "예시버거 로고",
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
            modifier = Modifier
                .regionModifier(sx, sy, TemplateThreeLayout.guide)
                .clip(RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
                .background(Color(0xFF181818))
                .border((1.5f * s).dp, Color(0xFF373737), RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
        ) {
            // The guide content is drawn by GuideTextBlock, which receives the same uniform scale.
            GuideTextBlock(template = 3, scale = s.dp)
        }

        Box(
            modifier = Modifier
                .regionModifier(sx, sy, TemplateThreeLayout.ad)
                .clip(RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
                .background(Color.Black)
        ) {
            // When there are no ads, a default image is shown. Only the exact value "FIT" selects
            // Fit, and any other mode crops.
            if (S.ads.isEmpty()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_default_ad),
                    contentDescription = "등록된 광고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (S.adScaleMode.value == "FIT") ContentScale.Fit else ContentScale.Crop
                )
            } else {
                AdPlayer(
                    items = S.ads,
                    modifier = Modifier.fillMaxSize(),
                    scaleMode = S.adScaleMode.value
                )
            }
        }

        // LocalEntryAction is chained after placement and sizing, so whatever it adds applies to
        // the full tile before clipping.
        Box(
            modifier = Modifier
                .regionModifier(sx, sy, TemplateThreeLayout.current)
                .then(LocalEntryAction.current)
                .clip(RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
                .background(Color(0xFFFFC51B)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = currentNumber,
                color = Color.Black,
                fontSize = with(density) { (s * TemplateThreeLayout.CURRENT_FONT).dp.toSp() },
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }

        // Each history region maps by index to recentNumbers, so a number's slot follows the order
        // of that list.
        TemplateThreeLayout.history.forEachIndexed { index, region ->
            Box(
                modifier = Modifier
                    .regionModifier(sx, sy, region)
                    .clip(RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp))
                    .background(Color(0xFF181818))
                    .border((1.5f * s).dp, Color(0xFF373737), RoundedCornerShape((TemplateThreeLayout.RADIUS * s).dp)),
                contentAlignment = Alignment.Center
            ) {
                // When there are fewer numbers than regions, the extra tiles stay drawn but show
                // empty text.
                val number = recentNumbers.getOrElse(index) { "" }
                Text(
                    text = number,
                    color = Color.White,
                    fontSize = with(density) { (s * TemplateThreeLayout.HISTORY_FONT).dp.toSp() },
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Offset is applied before size, so the position comes from the parent's top-left corner. Design
 * values are multiplied per axis: x = 100 with sx = 0.5dp lands at 50dp.
 */
private fun Modifier.regionModifier(
    sx: Dp,
    sy: Dp,
    region: TemplateThreeRegion
): Modifier = this
    .offset(x = sx * region.x, y = sy * region.y)
    .size(width = sx * region.w, height = sy * region.h)
