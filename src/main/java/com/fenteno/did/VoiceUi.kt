/*
 * Compose-observable holder for Korean voice readiness, engine name, voice options and status
 * text, starting not ready.
 */
package com.fenteno.did

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf

object VoiceUi {
    val ready = mutableStateOf(false)
    val engine = mutableStateOf("")
    val options = mutableStateListOf<KoreanVoiceOption>()
    val status = mutableStateOf("한국어 음성을 준비하고 있습니다.")
}
