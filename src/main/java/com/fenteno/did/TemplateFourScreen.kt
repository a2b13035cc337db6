/*
 * Draws a waiting-number board with an ad area, a logo, the current number, up to four earlier
 * numbers and a guide panel, each placed at a region from TemplateFourLayout. The numbers to show
 * are resolved first. BoxWithConstraints then works out scale factors that every region, border
 * and font size uses. Ad and logo content are read from S, with bundled drawables used when
 * nothing is set. Passing previewNumber also swaps in a fixed sample history, so the screen can
 * render without live data.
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
import coil.compose.AsyncImage

@Composable
fun TemplateFourScreen(
    modifier: Modifier = Modifier,
    previewNumber: String? = null
) {
    // The first non-null value wins, in this order: preview number, then the composition-local
    // number, then S.current.
    val currentNumber = previewNumber ?: LocalWaitingNumber.current ?: S.current.value
    // In preview mode a fixed sample list is used. Otherwise local history comes first, then
    // S.recent, and duplicates are dropped keeping the first occurrence. The shown number is then
    // excluded and at most four are kept, e.g. [12, 11, 12, 10] with current 12 gives [11, 10].
    val previousNumbers = if (previewNumber != null) {
        listOf("0004", "0569", "2222", "4657")
    } else {
        (LocalWaitingHistory.current + S.recent)
            .distinct()
            .filter { it != currentNumber }
            .take(4)
    }
    BoxWithConstraints(modifier.background(parseColor(S.bg.value))) {
        // Regions are laid out on a 1920x1080 design canvas and scaled to the available space.
        val scaleX = maxWidth / 1920f
        val scaleY = maxHeight / 1080f
        // The smaller factor keeps corner radius, borders and fonts undistorted; on a 1920x1200
        // area scaleX is 1 and scaleY about 1.11, so scale is 1.
        val scale = minOf(scaleX, scaleY)
        val density = LocalDensity.current
        val shape = RoundedCornerShape(scale * TemplateFourLayout.RADIUS)
        // Offsets and sizes use the per-axis factors, so regions stretch to fill areas that are
        // not 16:9 while text and corners keep the uniform scale.
        fun Modifier.region(region: TemplateFourRegion): Modifier {
            return offset(scaleX * region.x, scaleY * region.y)
                .size(scaleX * region.w, scaleY * region.h)
        }

        Box(
            Modifier
                .region(TemplateFourLayout.ad)
                .clip(shape)
                .background(Color.Black)
        ) {
            // With no ads a bundled image is shown; only the exact mode string FIT selects Fit,
            // and any other value crops.
            if (S.ads.isEmpty()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_default_ad),
                    contentDescription = "등록된 광고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (S.adScaleMode.value == "FIT") {
                        ContentScale.Fit
                    } else {
                        ContentScale.Crop
                    }
                )
            } else {
                AdPlayer(
                    S.ads,
                    Modifier.fillMaxSize(),
                    S.adScaleMode.value
                )
            }
        }

        Box(
            Modifier
                .region(TemplateFourLayout.logo)
                .clip(shape)
                .background(Color.White)
        ) {
            // A blank logo value falls back to the bundled drawable; otherwise the value is passed
            // to Coil as the image model. FillBounds stretches either image to the region,
            // ignoring its aspect ratio.
            if (S.logo.value.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.roadrock_logo),
                    contentDescription = "한빛푸드 로고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                AsyncImage(
                    model = S.logo.value,
                    contentDescription = "매장 로고",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
        // Only this region carries the modifier from LocalEntryAction, chained after sizing and
        // before clipping.
        Box(
            Modifier
                .region(TemplateFourLayout.current)
                .then(LocalEntryAction.current)
                .clip(shape)
                .background(Color(0xFFFFC51B)),
            contentAlignment = Alignment.Center
        ) {
            // Font size is the design size times scale as Dp, converted to sp through the current
            // density so it follows the canvas scale. Turning off wrapping keeps the number on one
            // line.
            Text(
                currentNumber,
                color = Color.Black,
                fontSize = with(density) { (scale * TemplateFourLayout.CURRENT_FONT).toSp() },
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
        // One box is drawn per history region; when fewer previous numbers exist, getOrNull leaves
        // the remaining boxes without text.
        TemplateFourLayout.history.forEachIndexed { index, region ->
            Box(
                Modifier
                    .region(region)
                    .clip(shape)
                    .background(Color(0xFF181818))
                    .border(scale * 1.5f, Color(0xFF373737), shape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    previousNumbers.getOrNull(index) ?: "",
                    color = Color.White,
                    fontSize = with(density) { (scale * TemplateFourLayout.HISTORY_FONT).toSp() },
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        Box(
            Modifier
                .region(TemplateFourLayout.guide)
                .clip(shape)
                .background(Color(0xFF181818))
                .border(scale * 1.5f, Color(0xFF373737), shape),
            contentAlignment = Alignment.Center
        ) {
            // GuideTextBlock is passed 4 and the shared uniform scale factor.
            GuideTextBlock(4, scale)
        }
    }
}
