package com.fenteno.did

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.geometry.Offset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AdminTest {
    init {
        resetState()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun choose(current: String, next: String) {
        app.onNodeWithText(current).performScrollTo().performClick()
        app.onNodeWithText(next).performScrollTo().performClick()
    }

    private fun openAdmin() {
        app.onNodeWithText("나중에 이 화면에서 설정하기").performClick()
        app.onRoot().performTouchInput { click(Offset(width - 20f, 20f)) }
        app.onNodeWithText("저장 후 신호 대기").assertIsDisplayed()
    }

    @Test
    fun adminSettingsSurviveARestart() {
        openAdmin()
        choose(DesignCatalog.didName(11), DesignCatalog.didName(7))
        choose(DesignCatalog.popupName(16), DesignCatalog.popupName(12))
        assertEquals(12, S.popupTemplate.intValue)
        app.onNode(hasSetTextAction() and hasText("업무명")).performScrollTo().performTextInput("포장 주문")
        app.runOnUiThread {
            S.setBackground("#336699"); S.popupSec.intValue = 5; S.adScaleMode.value = "STRETCH"; S.adModes[3] = "FIT"
            S.logo.value = "content://logo/1"; S.ads.add(AdMedia("content://ad/1", true))
            S.guideStyles[7] = S.guideStyle(7).withWeight(900)
            S.announcement.value = S.announcement.value.withChoice(AnnouncementSettings.CUSTOM).withCustom("****번 손님 오세요")
        }
        app.onNodeWithText("저장 후 신호 대기").performClick()
        assertEquals(false, S.admin.value)

        resetState()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(7, S.template.intValue)
        assertEquals(12, S.popupTemplate.intValue)
        assertEquals("#336699", S.backgroundColor())
        assertEquals(5, S.popupSec.intValue)
        assertEquals("STRETCH", S.adScaleMode.value)
        assertEquals("FIT", S.adModes[3])
        assertEquals("포장 주문", S.company.value)
        assertEquals("content://logo/1", S.logo.value)
        assertEquals(listOf(AdMedia("content://ad/1", true)), S.ads.toList())
        assertEquals(900, S.guideStyle(7).weight)
        assertEquals("****번 손님 오세요", S.announcement.value.template())
    }

    @Test
    fun privacyButtonShowsTheNotice() {
        openAdmin()
        app.onNodeWithText("개인정보 처리 안내").performClick()
        val notice = app.activity.assets.open("privacy.txt").bufferedReader().use { it.readText() }
        app.onNodeWithText(notice).assertExists()
    }

    @Test
    fun savedSettingsUseTheCentralConfigurationKeys() {
        app.runOnUiThread {
            S.selectTemplate(8); S.addedBackgrounds[8] = "#102030"; S.guides[8] = "안내"
            S.guideStyles[8] = S.guideStyle(8).withSize(0, 50f)
            app.activity.saveSettings()
        }
        val saved = app.activity.getSharedPreferences("roadrock_did", Context.MODE_PRIVATE).all
        val local = setOf("logo_uri", MainActivity.ADS_KEY, "company", "extensions")
        CentralSettings.validate(saved.filterKeys { it !in local && !it.startsWith("call_voice_binding_") })
        assertEquals(8, saved["screen_template"])
        assertEquals("50.0", saved["guide_style_8_size_0"])
    }

    @Test
    fun voicePreviewSpeaksTheAnnouncementWithTheChosenVoice() {
        val male = Voice("ko-kr-x-male-local", Locale.KOREAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(Voice("ko-kr-x-female-local", Locale.KOREAN, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(male)
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        app.runOnUiThread { speech.onInitListener.onInit(TextToSpeech.SUCCESS) }
        assertEquals(listOf("FEMALE", "MALE"), VoiceUi.options.map { it.genderHint }.sorted())
        openAdmin()
        app.onNodeWithText(VoiceProfiles.label("MALE")).performScrollTo().performClick()
        app.onNodeWithText("목소리를 선택해 주세요").performScrollTo().performClick()
        app.onNodeWithText("ko-kr-x-male-local · ${VoiceProfiles.label("MALE")}").performClick()
        app.onNodeWithText("${VoiceProfiles.label("MALE")} 음성 미리 듣기 · 0123").performScrollTo().performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(S.announcement.value.spoken("0123"), speech.lastSpokenText)
        assertEquals(male.name, speech.currentVoice?.name)
        // Reload reads the voices again.
        ShadowTextToSpeech.reset()
        app.onNodeWithText("음성 목록 다시 읽기").performScrollTo().performClick()
        assertTrue(VoiceUi.options.isEmpty())
    }
}
