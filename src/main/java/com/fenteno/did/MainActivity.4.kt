package com.fenteno.did

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 배경색 스와치 — 선택된 색은 테두리로 강조 */
@Composable
fun BgColorSwatch(hex: String, onSelect: () -> Unit) {
    // Case is ignored, so the same hex in upper or lower case still counts as selected and gets
    // the 3 dp primary border.
    val selected = S.backgroundColor().equals(hex, ignoreCase = true)
    // An unparsable hex draws the dark fallback instead of throwing; fill and border share the 8
    // dp corner shape.
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(parseColor(hex), RoundedCornerShape(8.dp))
            .border(
                if (selected) 3.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else Color.Gray,
                RoundedCornerShape(8.dp),
            )
            .clickable { onSelect() },
    )
}

/** 16진 색 문자열 파싱 — 실패하면 기본 어두운 색 */
fun parseColor(h: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(h)) }.getOrElse { Color(0xFF0B0B0B) }
