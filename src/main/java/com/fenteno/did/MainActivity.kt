package com.fenteno.did

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Ten entries, in the order of the numbers at the start of their labels, so entry i has the label
 * that starts with i + 1.
 */
private val popupThemes = listOf(
    PopupTheme(Color(0xFF111111), Color(0xFF4677C5), Color(0xFF4677C5), Color.White, Color(0xFF244D8C), Color(0xFF111111), 42, "01 기본형"),
    PopupTheme(Color(0xFF121212), Color(0xFFF4C622), Color(0xFFF4C622), Color.Black, Color(0xFFB9272E), Color.Black, 42, "02 로드락 옐로"),
    PopupTheme(Color(0xFFF6F0E5), Color(0xFFB9272E), Color(0xFFB9272E), Color.White, Color(0xFF111111), Color.Black, 18, "03 레드 라인"),
    PopupTheme(Color(0xFF080808), Color(0xFFD3AF58), Color(0xFFD3AF58), Color.Black, Color(0xFF7C2025), Color.White, 12, "04 다크 프리미엄"),
    PopupTheme(Color(0xFFF3F3F0), Color.White, Color.White, Color.Black, Color(0xFFB9272E), Color.Black, 12, "05 화이트 모던"),
    PopupTheme(Color(0xFF2A1913), Color(0xFFE7AE38), Color(0xFFE7AE38), Color(0xFF25140D), Color(0xFFC84231), Color(0xFF25140D), 46, "06 레트로 버거"),
    PopupTheme(Color(0xFF07090D), Color(0xFF16181D), Color(0xFF16181D), Color(0xFFF7D62D), Color(0xFFFF304F), Color.White, 22, "07 네온 콜"),
    PopupTheme(Color(0xFF0B1C3B), Color(0xFF245AB2), Color(0xFF245AB2), Color.White, Color(0xFF7BB7FF), Color.White, 16, "08 블루 클래식"),
    PopupTheme(Color(0xFFEDE4D1), Color(0xFFFFF9EC), Color(0xFFFFF9EC), Color(0xFF171717), Color(0xFFC93631), Color(0xFF171717), 52, "09 크림 라운드"),
    PopupTheme(Color(0xFF050505), Color(0xFF111111), Color(0xFF111111), Color.White, Color(0xFFD22631), Color.White, 8, "10 블랙 레드")
)

fun showCallPopup() {
    // The revision changes on every call. A repeat call while the popup is already showing still
    // changes state, even though setting the flag to true again does not.
    S.callRevision.intValue += 1
    S.popup.value = true
}

fun showPopupPreview() {
    // Bumped for the same reason as callRevision, so that each preview request is seen as new.
    S.previewRevision.intValue += 1
    S.popupPreview.value = true
}

@Composable
fun DID(
    corner: () -> Unit
) {
    val bg = parseColor(S.bg.value)

    Box(modifier = Modifier.fillMaxSize().background(bg)) {

        TemplateMediaScreen(modifier = Modifier.fillMaxSize())

        // 우측 상단 터치 영역
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(110.dp)
                .pointerInput(corner) {
                    detectTapGestures(onTap = { corner() })
                }
        )

        // 수신 팝업 오버레이
        if (S.popup.value) {
            CallPopup(S.current.value)
        }
    }
}

@Composable
fun TemplateMediaScreen(
    modifier: Modifier = Modifier,
    previewNumber: String? = null
) {
    when (S.template.intValue) {
        // Templates 1 and 2 share one screen, which tells them apart by mode.
        1, 2 -> TemplateOneTwoScreen(
            mode = S.template.intValue,
            modifier = modifier,
            previewNumber = previewNumber
        )

        3 -> TemplateThreeScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        4 -> TemplateFourScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        5 -> TemplateFiveScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        11 -> ChukhaScreen(
            modifier = modifier,
            previewNumber = previewNumber
        )

        in 6..10 -> AddedTemplateScreen(
            template = S.template.intValue,
            modifier = modifier,
            previewNumber = previewNumber
        )

        else -> TemplateOneTwoScreen(
            mode = 1,
            modifier = modifier,
            previewNumber = previewNumber
        )
    }
}
