package com.fenteno.did

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * The TextToSpeech side of the app: fills VoiceUi, speaks call announcements after the chime and
 * speaks plain texts for the waiting queue.
 */
class Announcer(private val context: Context) : CallAudioQueue.Output, TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    private var chime: MediaPlayer? = null
    // Speech that waits for the chime to end.
    private var afterChime: String? = null

    init {
        tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) reloadVoices()
        else {
            VoiceUi.ready.value = false
            VoiceUi.status.value = "음성 엔진을 시작하지 못했습니다. 기기의 텍스트 음성 변환 설정을 확인하세요."
        }
    }

    /** Reads the engine's Korean voices again. */
    fun reloadVoices() {
        val engine = tts ?: return
        VoiceUi.engine.value = runCatching { engine.defaultEngine }.getOrNull() ?: "default"
        val korean = runCatching { engine.voices }.getOrNull().orEmpty()
            .filter { it.locale.language == Locale.KOREAN.language }.sortedBy { it.name }
        VoiceUi.options.clear()
        VoiceUi.options.addAll(korean.map { KoreanVoiceOption(it.name, it.isNetworkConnectionRequired, VoiceProfiles.genderHint(it.name)) })
        val available = engine.isLanguageAvailable(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE
        VoiceUi.ready.value = available
        VoiceUi.status.value = when {
            !available -> "한국어 음성 데이터가 없습니다. 음성 데이터를 설치하세요."
            korean.isEmpty() -> "한국어 기본 음성을 사용합니다."
            else -> "한국어 목소리 ${korean.size}개를 찾았습니다."
        }
    }

    /** The call announcement of the number, with the chime first when it is on. */
    fun announce(number: String) {
        val announcement = S.announcement.value
        CallAudioQueue.play(this, announcement.spoken(number), announcement.chime)
    }

    fun testVoice(number: String) = announce(number)

    fun speakText(text: String) {
        CallAudioQueue.play(this, text, false)
    }

    override fun stop() {
        afterChime = null
        chime?.release()
        chime = null
        tts?.stop()
    }

    override fun playChime(): Boolean {
        val player = runCatching { MediaPlayer.create(context, R.raw.call_dingdong) }.getOrNull() ?: return false
        player.setOnCompletionListener { done ->
            done.release()
            if (chime === done) {
                chime = null
                afterChime?.let { say(it, TextToSpeech.QUEUE_ADD) }
                afterChime = null
            }
        }
        chime = player
        return runCatching { player.start() }.isSuccess
    }

    override fun speak(message: String, queue: Boolean): Boolean {
        if (queue && chime != null) {
            afterChime = message
            return true
        }
        return say(message, TextToSpeech.QUEUE_FLUSH)
    }

    private fun say(message: String, mode: Int): Boolean {
        val engine = tts ?: return false
        engine.setSpeechRate(S.rate.floatValue)
        val profiles = S.voiceProfiles.value
        val name = profiles.voice(VoiceUi.engine.value, profiles.selected)
        val voice = if (VoiceUi.options.any { it.name == name }) runCatching { engine.voices }.getOrNull()?.firstOrNull { it.name == name } else null
        if (voice != null) engine.voice = voice else engine.language = Locale.KOREAN
        return engine.speak(message, mode, null, "call-${System.nanoTime()}") == TextToSpeech.SUCCESS
    }

    fun close() {
        stop()
        tts?.shutdown()
        tts = null
    }
}
