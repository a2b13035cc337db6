/*
 * Renders screen designs described by JSON asset files as scaled Compose layouts.
 * AddedTemplateScreen and AddedCallPopup both go through DesignCanvas, which parses the asset once
 * into a page color and a node tree. DesignCanvas then maps a 1920x1080 reference canvas onto the
 * available space. DesignLayer places each node, chooses its content by kind and recurses into
 * children. FittedDesignText shrinks each text so it fits on one line, and readNodes turns the
 * JSON into the node tree.
 */
package com.fenteno.did

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Replacement wording used for "text" nodes only when waiting is true; lookup is by exact match on
 * the node's text, so any design string not listed here is shown unchanged.
 */
private val waitingLabels = mapOf(
    "지금 호출하는 번호" to "대기번호",
    "음식이 나왔습니다" to "입장해 주세요",
    "픽업대에서 음식을 받아가세요" to "대기번호를 확인하고 입장해 주세요",
    "YOUR ORDER IS READY" to "PLEASE ENTER",
    "번호를 확인하고 음식을 픽업해 주세요" to "번호가 표시되면 입장해 주세요",
    "READY TO PICK UP" to "PLEASE ENTER",
    "음식이" to "입장할",
    "나왔습니다" to "차례입니다",
    "맛있게 드세요!" to "어서 오세요!",
    "현재 호출번호" to "대기번호",
    "음식을 픽업해 주세요" to "입장해 주세요"
)

@Composable
fun AddedTemplateScreen(template: Int, modifier: Modifier, previewNumber: String? = null) {
    // Precedence is the preview argument, then the composition local, then the fallback value.
    val number = previewNumber ?: LocalWaitingNumber.current ?: S.current.value
    // Outside preview the two lists are joined, duplicates are dropped keeping first order, the
    // shown number is removed and at most four remain; e.g. ["0012","0011"] plus
    // ["0011","0010","0009","0008","0007"] with number "0012" gives ["0011","0010","0009","0008"].
    val history = if (previewNumber != null) listOf("0004", "0569", "2222", "4657")
    else (LocalWaitingHistory.current + S.recent).distinct().filter { it != number }.take(4)
    DesignCanvas(DesignCatalog.didAsset(template), modifier, number, history, template)
}

@Composable
fun AddedCallPopup(id: Int, number: String, waiting: Boolean = false) {
    // With a null template and an empty history, history nodes show empty strings, guide nodes
    // keep their design text, the page color comes from the asset and current nodes get no entry
    // action.
    DesignCanvas(DesignCatalog.popupAsset(id), Modifier.fillMaxSize(), number, emptyList(), null, waiting)
}

@Composable
private fun DesignCanvas(asset: String, modifier: Modifier, number: String, history: List<String>, template: Int?, waiting: Boolean = false) {
    val context = LocalContext.current
    // Keyed on context and asset path, so the file is read and parsed only when one of them
    // changes; malformed JSON or a missing "page" throws JSONException during composition.
    val scene = remember(context, asset) {
        val design = JSONObject(context.assets.open(asset).bufferedReader().use { it.readText() })
        DesignScene(design.getString("page"), design.readNodes("nodes"))
    }
    // A template screen overrides the design's own page color.
    val backgroundColor = if (template != null) S.backgroundColor(template) else scene.background
    val base = modifier.background(parseColor(backgroundColor))
    BoxWithConstraints(modifier = base) {
        // Designs are laid out on a 1920x1080 reference canvas
        val scaleX = maxWidth / 1920f
        // Each axis scales on its own, so a non-16:9 area stretches positions and sizes; e.g. a
        // 1280x720 dp area gives 0.667 dp per unit on both axes, putting x=960 at 640 dp.
        val scaleY = maxHeight / 1080f
        // Clipping keeps nodes that extend past the reference canvas from drawing outside this
        // area.
        Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
            scene.nodes.forEach { node ->
                DesignLayer(node, scaleX, scaleY, number, history, template, waiting)
            }
        }
    }
}

@Composable
private fun DesignLayer(node: DesignNode, scaleX: Dp, scaleY: Dp, number: String, history: List<String>, template: Int?, waiting: Boolean = false) {
    // The smaller axis factor is used for corner radius and text, so neither is stretched; e.g.
    // 1920x1200 dp gives scaleX 1.0, scaleY 1.11 and scale 1.0.
    val scale = minOf(scaleX, scaleY)
    val measured = Modifier
        .offset(x = scaleX * node.x, y = scaleY * node.y)
        .size(width = scaleX * node.w, height = scaleY * node.h)
        .clip(RoundedCornerShape(scale * node.radius))
    // A node without "bg" has an empty background string and stays transparent.
    val base = if (node.background.isNotEmpty()) measured.background(parseColor(node.background)) else measured
    // Only current-number nodes on a template screen receive the entry action.
    val modifier = if (node.kind == "current" && template != null) {
        base.then(LocalEntryAction.current)
    } else base
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Unknown kinds draw nothing themselves, but their children are still drawn below.
        when (node.kind) {
            "ad" -> if (S.ads.isEmpty()) Image(
                painterResource(R.drawable.roadrock_default_ad),
                "광고",
                Modifier.fillMaxSize(),
                contentScale = if (S.adScaleMode.value == "FIT") ContentScale.Fit else ContentScale.Crop
            )
            else AdPlayer(S.ads, Modifier.fillMaxSize(), S.adScaleMode.value)
            "logo" -> if (S.logo.value.isBlank()) Image(
                painterResource(R.drawable.roadrock_logo),
                "예시매장 로고",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            else AsyncImage(
                model = S.logo.value,
                contentDescription = "매장 로고",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            "text", "guide", "history", "current" -> {
                val raw = when (node.kind) {
                    "guide" -> template?.let { S.guideText(it).lines().getOrNull(node.index).orEmpty() } ?: node.text
                    "history" -> history.getOrNull(node.index).orEmpty()
                    "current" -> number
                    else -> if (waiting) waitingLabels[node.text] ?: node.text else node.text
                }
                val appearance = if (node.kind == "guide" && template != null) S.guideStyle(template) else null
                FittedDesignText(raw, node, scale, appearance)
            }
        }
        // Children are drawn inside this Box, so their x and y are relative to this node's
        // top-left corner and they are clipped to its rounded shape.
        node.children.forEach { DesignLayer(it, scaleX, scaleY, number, history, template, waiting) }
    }
}

@Composable
private fun FittedDesignText(value: String, node: DesignNode, scale: Dp, appearance: GuideStyle?) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Number texts get tight letter spacing and a line height of 1.
    val digitText = node.kind == "current" || node.kind == "history"
    val family = when (appearance?.family) {
        "SERIF" -> FontFamily.Serif
        "MONO" -> FontFamily.Monospace
        else -> FontFamily.SansSerif
    }
    val targetSize = appearance?.sizeAt(node.index) ?: node.size
    val weight = appearance?.weight ?: node.weight
    val italic = appearance?.italic == true
    val style = remember(value, targetSize, weight, italic, family, node.w, node.h, digitText, density, measurer, scale) {
        // The fit box uses the uniform scale, so on each axis it is no larger than the box
        // actually drawn.
        val availableWidth = with(density) { (scale * node.w).toPx() }
        val availableHeight = with(density) { (scale * node.h).toPx() }
        fun styleFor(factor: Float) = with(density) {
            // Font size is computed in Dp and converted to sp; e.g. size 28 at scale 0.5 dp gives
            // 14 dp before conversion.
            val fontSize = (scale * targetSize * factor).toSp()
            TextStyle(
                fontSize = fontSize,
                fontWeight = FontWeight(weight),
                fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                fontFamily = family,
                letterSpacing = if (digitText) fontSize * -0.035f else 0.sp,
                lineHeight = fontSize * if (digitText) 1f else 1.18f,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        }
        fun fits(candidate: TextStyle): Boolean {
            val result = measurer.measure(
                text = AnnotatedString(value.ifEmpty { " " }),
                style = candidate,
                softWrap = false,
                maxLines = 1
            )
            return result.size.width <= availableWidth && result.size.height <= availableHeight
        }
        var fitted = styleFor(1f)
        // The full size is kept when it fits; otherwise a factor in (0.001, 1] is searched for.
        if (!fits(fitted)) {
            // Shrink the font by binary search until the single line fits the box
            var low = 0.001f
            var high = 1f
            // Sixteen halvings narrow the range to about 0.000015; low only ever moves to a factor
            // that fitted, and stays at 0.001 if no tested factor fits.
            repeat(16) {
                val middle = (low + high) / 2f
                if (fits(styleFor(middle))) low = middle else high = middle
            }
            fitted = styleFor(low)
        }
        fitted
    }
    // Any align value other than "left" centers the text.
    val alignment = if (node.align == "left") Alignment.CenterStart else Alignment.Center
    Box(Modifier.fillMaxSize(), contentAlignment = alignment) {
        // Full width lets textAlign decide the horizontal position, and the single-line settings
        // match those used in the measurement.
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            color = parseColor(node.color),
            textAlign = if (node.align == "left") TextAlign.Start else TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            style = style
        )
    }
}

/**
 * Recursively builds nodes and their children; a missing array gives an empty list. Missing kind,
 * x, y, w or h throws JSONException. Other keys fall back to defaults, such as size 28, white
 * color, weight 400, index 0 and centered alignment.
 */
private fun JSONObject.readNodes(key: String): List<DesignNode> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        DesignNode(
            item.getString("kind"),
            item.getDouble("x").toFloat(),
            item.getDouble("y").toFloat(),
            item.getDouble("w").toFloat(),
            item.getDouble("h").toFloat(),
            item.optString("bg"),
            item.optDouble("radius", 0.0).toFloat(),
            item.optString("text"),
            item.optDouble("size", 28.0).toFloat(),
            item.optString("color", "#FFFFFF"),
            item.optInt("weight", 400),
            item.optInt("index", 0),
            item.optString("align", "center"),
            item.readNodes("children")
        )
    }
}
