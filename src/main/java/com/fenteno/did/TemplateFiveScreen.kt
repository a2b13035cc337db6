/*
 * Draws a waiting-number display laid out on a 1920x1080 design grid and scaled to the available
 * area, with a logo panel, the current number on a yellow panel, a guide block, history tiles and
 * an ad area. The shown number and the history come from the preview argument when one is given,
 * and otherwise from composition locals and stored state.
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
fun TemplateFiveScreen(modifier: Modifier = Modifier, previewNumber: String? = null) {
    // The preview argument wins, then the composition local, and a null local falls through to the
    // stored value.
    val number = previewNumber ?: LocalWaitingNumber.current ?: S.current.value
    val history = if (previewNumber != null) listOf("0004", "0569", "2222", "4657", "6244", "5781")
    else (LocalWaitingHistory.current + S.recent).distinct().filterNot { it == number }.take(6)
    BoxWithConstraints(modifier.background(parseColor(S.bg.value))) {
        // The sx and sy factors stretch regions on each axis independently to fill the area.
        val sx = maxWidth / 1920f
        val sy = maxHeight / 1080f
        // The smaller factor sizes fonts, corners and borders so they keep their proportions. A
        // 1280x1080 area gives sx of about 0.667, sy 1.0 and scale of about 0.667.
        val scale = minOf(sx, sy)
        val density = LocalDensity.current
        val shape = RoundedCornerShape(scale * TemplateFiveLayout.RADIUS)

        // Maps a region of the 1920x1080 design onto the available area.
        fun region(r: TemplateFiveRegion): Modifier =
            Modifier.offset(sx * r.x, sy * r.y).size(sx * r.w, sy * r.h)

        Box(region(TemplateFiveLayout.logo).clip(shape).background(Color.White)) {
            // A blank logo value falls back to the bundled drawable, and any other value is passed
            // to AsyncImage as its model.
            if (S.logo.value.isBlank()) {
                Image(
                    painterResource(R.drawable.roadrock_logo),
                    "예시매장 로고",
                    Modifier.fillMaxSize(),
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
            region(TemplateFiveLayout.current).then(LocalEntryAction.current).clip(shape)
                .background(Color(0xFFFFC51B)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                number,
                color = Color.Black,
                fontSize = with(density) { (scale * TemplateFiveLayout.CURRENT_FONT).toSp() },
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            region(TemplateFiveLayout.guide).clip(shape).background(Color(0xFF181818))
                .border(scale * 1.5f, Color(0xFF373737), shape),
            contentAlignment = Alignment.Center
        ) {
            GuideTextBlock(5, scale)
        }
        // One tile is drawn per layout region, and where history is shorter, getOrNull leaves that
        // tile empty.
        TemplateFiveLayout.history.forEachIndexed { i, r ->
            Box(
                region(r).clip(shape).background(Color(0xFF181818))
                    .border(scale * 1.5f, Color(0xFF373737), shape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    history.getOrNull(i).orEmpty(),
                    color = Color.White,
                    fontSize = with(density) { (scale * TemplateFiveLayout.HISTORY_FONT).toSp() },
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        Box(region(TemplateFiveLayout.ad).clip(shape).background(Color.Black)) {
            if (S.ads.isEmpty()) {
                Image(
                    painterResource(R.drawable.roadrock_default_ad),
                    "등록된 광고",
                    Modifier.fillMaxSize(),
                    contentScale = if (S.adScaleMode.value == "FIT") ContentScale.Fit else ContentScale.Crop
                )
            } else {
                AdPlayer(S.ads, Modifier.fillMaxSize(), S.adScaleMode.value)
            }
        }
    }
}
