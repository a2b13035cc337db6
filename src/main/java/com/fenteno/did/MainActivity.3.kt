package com.fenteno.did

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun getBgR(bgRDelegate: androidx.compose.runtime.MutableFloatState): Float = bgRDelegate.floatValue
private fun setBgR(
    bgRDelegate: androidx.compose.runtime.MutableFloatState,
    f: Float
) {
    bgRDelegate.floatValue = f
}
private fun getBgG(bgGDelegate: androidx.compose.runtime.MutableFloatState): Float = bgGDelegate.floatValue
private fun setBgG(
    bgGDelegate: androidx.compose.runtime.MutableFloatState,
    f: Float
) {
    bgGDelegate.floatValue = f
}
private fun getBgB(bgBDelegate: androidx.compose.runtime.MutableFloatState): Float = bgBDelegate.floatValue
private fun setBgB(
    bgBDelegate: androidx.compose.runtime.MutableFloatState,
    f: Float
) {
    bgBDelegate.floatValue = f
}
private fun adminUpdateBg(
    bgRDelegate: androidx.compose.runtime.MutableFloatState,
    bgGDelegate: androidx.compose.runtime.MutableFloatState,
    bgBDelegate: androidx.compose.runtime.MutableFloatState
) {
    // Each channel is truncated by toInt and is expected in 0..255 so that it stays two hex
    // digits; for example 255.0, 128.7 and 0.9 give "#FF8000".
    val hex = "#%02X%02X%02X".format(
        getBgR(bgRDelegate).toInt(),
        getBgG(bgGDelegate).toInt(),
        getBgB(bgBDelegate).toInt()
    )
    S.setBackground(hex)
}
// Keeps read access to the picked URI; failures are ignored
private fun adminPersist(ctx: Context, u: Uri) {
    runCatching { ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}
@Composable
private fun DesignSelector(
    title: String,     // 표시용 타이틀
    selected: Int,     // 현재 선택된 id
    ids: List<Int>,    // 선택 가능한 id 목록
    label: (Int)->String, // id→라벨
    onSelect: (Int)->Unit  // 콜백
) {
    // Open state is kept per selector and starts closed on each new composition.
    var expanded by remember { mutableStateOf(false) }
    Text(title, fontWeight = FontWeight.Bold)
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // The button shows label(selected) even when selected is not in ids.
            Text(label(selected), fontWeight = FontWeight.Bold)
        }
        // The 360dp cap keeps a long id list from filling the screen; the menu scrolls beyond that
        // height.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 360.dp)) {
            ids.forEach { id ->
                DropdownMenuItem(text = { Text(label(id)) }, onClick = { onSelect(id); expanded = false })
            }
        }
    }
}
