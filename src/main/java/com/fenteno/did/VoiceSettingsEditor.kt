/*
 * Renders a Compose panel for picking which installed voice speaks announcements for each of two
 * profiles, "MALE" and "FEMALE". The chips change the selected profile, and a dropdown writes the
 * chosen voice name into S.voiceProfiles, keyed by both the current engine and the profile, so
 * each engine keeps its own pair of choices. VoiceUi supplies the engine, the option list,
 * readiness and status text, while the caller supplies the preview and reload actions. Private
 * helpers build the menu item text and open system speech screens with fallbacks.
 */
package com.fenteno.did

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VoiceSettingsEditor(
    testVoice: (String) -> Unit,
    reloadVoices: () -> Unit
) {
    val context = LocalContext.current
    val profiles = S.voiceProfiles.value
    val selectedProfile = profiles.selected
    val profileLabel = VoiceProfiles.label(selectedProfile)
    val engine = VoiceUi.engine.value
    val savedVoice = profiles.voice(engine, selectedProfile)
    // The saved name is matched against the current option list, so a voice no longer offered
    // gives a null selectedVoice even though savedVoice is not blank; the button text below tells
    // these two cases apart.
    val selectedVoice = VoiceUi.options.firstOrNull { it.name == savedVoice }
    // Keyed on profile and engine, so switching either one resets the menu to closed.
    var expanded by remember(selectedProfile, engine) { mutableStateOf(false) }

    Text("호출 음성", fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        listOf("MALE", "FEMALE").forEach { profile ->
            FilterChip(
                selected = selectedProfile == profile,
                onClick = { S.voiceProfiles.value = S.voiceProfiles.value.withSelected(profile) },
                label = { Text(VoiceProfiles.label(profile)) }
            )
        }
    }
    Text("${profileLabel}에 사용할 한국어 목소리", fontWeight = FontWeight.SemiBold)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = VoiceUi.options.isNotEmpty()
        ) {
            Text(
                selectedVoice?.name ?: if (savedVoice.isBlank()) "목소리를 선택해 주세요" else "저장된 목소리를 찾을 수 없습니다"
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 320.dp)
        ) {
            VoiceUi.options.forEach { option ->
                DropdownMenuItem(
                    text = { DropdownItemText(option, savedVoice) },
                    onClick = {
                        S.voiceProfiles.value = S.voiceProfiles.value.withVoice(engine, selectedProfile, option.name)
                        expanded = false
                    }
                )
            }
        }
    }
    Text("목소리를 들어보고 남성·여성에 각각 지정해 주세요. 지정한 목소리는 저장됩니다.", fontSize = 13.sp)
    // Shown whenever the saved name matches no current option, whether it is blank or just missing
    // from the list.
    if (selectedVoice == null) Text("미지정 상태에서는 기존 기본 한국어 음성으로 안내합니다.", fontSize = 13.sp, color = Color(0xFF9A5700))
    val male = profiles.voice(engine, "MALE")
    val female = profiles.voice(engine, "FEMALE")
    // The emptiness check keeps two unassigned profiles from triggering the duplicate warning:
    // both blank gives no warning, while both set to the same name does.
    if (male.isNotEmpty() && male == female) {
        Text("남성·여성에 같은 목소리가 지정되어 있습니다.", fontSize = 13.sp, color = Color(0xFF9A5700))
    }

    Text("화면 0123 → 음성 ‘백이십삼번’", fontWeight = FontWeight.SemiBold)
    Button(
        onClick = { testVoice("0123") },
        enabled = VoiceUi.ready.value && S.announcement.value.isValid()
    ) { Text(if (selectedVoice == null) "기본 음성 미리 듣기 · 0123" else "$profileLabel 음성 미리 듣기 · 0123") }
    Text(VoiceUi.status.value, fontSize = 13.sp)
    TextButton(onClick = reloadVoices) { ReloadLabel() }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { openSettings(engine, context, false) }) { EngineSettingsLabel() }
        TextButton(onClick = { openSettings(engine, context, true) }) { InstallDataLabel() }
    }
}

// Falls back to the accessibility settings, then to a hint, when the TTS screen cannot be opened.
private fun openSettings(engine: String, context: Context, install: Boolean) {
    val intent = if (install) Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply {
        // A blank engine or "default" names no specific package, so the system is left to choose
        // which app handles the install request.
        if (engine.isNotBlank() && engine != "default") setPackage(engine)
    } else Intent("com.android.settings.TTS_SETTINGS")
    // runCatching absorbs the exception startActivity throws when no activity handles the intent,
    // so a missing screen falls through to the next option instead of crashing.
    if (runCatching { context.startActivity(intent) }.isSuccess) return
    if (!runCatching { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }.isSuccess)
        Toast.makeText(context, "기기 설정에서 텍스트 음성 변환 메뉴를 열어 주세요.", Toast.LENGTH_LONG).show()
}

// The voice's name with its gender hint and network flag; the saved voice is marked.
@Composable
private fun DropdownItemText(option: KoreanVoiceOption, savedVoice: String) {
    val gender = if (option.genderHint.isEmpty()) "" else " · ${VoiceProfiles.label(option.genderHint)}"
    val network = if (option.network) " · 네트워크" else ""
    // An option saved as the current voice, with a gender hint and the network flag set, renders
    // as the check mark, then its name, then the gender label and the network tag, each joined by
    // " · ".
    Text((if (option.name == savedVoice) "✓ " else "") + option.name + gender + network)
}

@Composable
private fun ReloadLabel() = Text("음성 목록 다시 읽기")

@Composable
private fun EngineSettingsLabel() = Text("음성 엔진 설정")

@Composable
private fun InstallDataLabel() = Text("음성 데이터 설치")
