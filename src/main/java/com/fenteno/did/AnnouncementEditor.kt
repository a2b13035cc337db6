/*
 * Renders the editor for the call announcement: a chime switch, a dropdown of four message
 * choices, and either a free-text field for the CUSTOM choice or the preset text with a button
 * that turns it into a custom one. Each change replaces S.announcement.value with a value built
 * from the current one. The same value drives a preview for the sample number 0123.
 */
package com.fenteno.did

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun AnnouncementEditor() {
    // This is a snapshot taken at composition. Most handlers below re-read S.announcement.value
    // instead, but the copy button builds from this snapshot.
    val settings = S.announcement.value
    // Only the dropdown's open state is local. It resets when an item is picked or the menu is
    // dismissed.
    var expanded by remember { mutableStateOf(false) }
    Text("호출 안내문구", fontWeight = FontWeight.Bold)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("띵동 효과음")
        Spacer(Modifier.weight(1f))
        Switch(
            checked = settings.chime,
            onCheckedChange = { S.announcement.value = S.announcement.value.withChime(it) })
    }
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(AnnouncementSettings.label(settings.choice))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // These strings must match the "CUSTOM" comparison below that decides whether the text
            // field is shown.
            listOf("MENU_READY", "FOOD_READY", "PICKUP", "CUSTOM").forEach { choice ->
                DropdownMenuItem(
                    text = { Text(AnnouncementSettings.label(choice)) },
                    onClick = {
                        S.announcement.value = S.announcement.value.withChoice(choice); expanded = false
                    })
            }
        }
    }
    if (settings.choice == "CUSTOM") {
        OutlinedTextField(
            value = settings.customTemplate,
            onValueChange = { S.announcement.value = S.announcement.value.withCustom(it.take(AnnouncementSettings.MAX_LENGTH)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("직접 만든 문구") },
            isError = !settings.isValid(),
            maxLines = 4,
            minLines = 2
        )
        Text("번호가 들어갈 자리에 ****를 넣어 주세요. 예: 주문하신 ****번 메뉴가 준비되었습니다.", fontSize = 13.sp)
        if (!settings.isValid()) Text("번호 자리 ****를 넣어야 저장할 수 있습니다.", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    } else {
        Text(settings.template(), fontSize = 14.sp)
        // The preset text is copied into the custom template before the choice becomes CUSTOM, so
        // the field opens prefilled with it instead of older custom text.
        TextButton(onClick = {
            S.announcement.value =
                settings.withCustom(settings.template()).withChoice("CUSTOM")
        }) { Text("이 문구를 직접 수정하기") }
    }
    Text("0123 호출 예시", fontWeight = FontWeight.SemiBold)
    if (settings.chime) Text("띵동 ♪ → 음성 안내", color = Color.Gray, fontSize = 13.sp)
    // The sample line appears only when isValid passes, so an invalid custom template shows no
    // preview text.
    if (settings.isValid()) Text(settings.spoken("0123"), fontSize = 14.sp)
    Text("아래 음성 미리 듣기로 효과음과 안내문구를 함께 확인하세요.", color = Color.Gray, fontSize = 13.sp)
}
