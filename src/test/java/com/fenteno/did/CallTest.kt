package com.fenteno.did

import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class CallTest {
    init {
        resetState()
        // The chime plays for 600 ms, as the placeholder tone does.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun type(vararg keys: Int) = keys.forEach { key ->
        app.runOnUiThread {
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
    }

    @Test
    fun typedNumberIsCalledWithPopupChimeAndSpeech() {
        S.template.intValue = 1
        S.popupTemplate.intValue = 3
        app.mainClock.autoAdvance = false
        type(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER)
        app.mainClock.advanceTimeByFrame()
        assertEquals("0123", S.current.value)
        // Both the display's number and the popup show it.
        app.onAllNodesWithText("0123").assertCountEquals(2)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speech waits for the chime to end.
        assertNull(speech.lastSpokenText)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(AnnouncementSettings.defaults().spoken("0123"), speech.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_ADD, speech.queueMode)
        app.mainClock.advanceTimeBy(S.popupSec.intValue * 1000L + 100)
        app.onAllNodesWithText("0123").assertCountEquals(1)

        type(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER)
        app.mainClock.advanceTimeByFrame()
        assertEquals(listOf("0045", "0123"), S.recent.toList())
        // Enter with nothing typed calls nobody.
        type(KeyEvent.KEYCODE_ENTER)
        assertEquals("0045", S.current.value)
        assertEquals(2, S.recent.size)
    }

    @Test
    fun everyDesignShowsTheCalledNumber() {
        S.current.value = "0123"
        S.recent.addAll(listOf("0123", "0077"))
        for (id in 1..DesignCatalog.DID_COUNT) {
            app.runOnUiThread { S.selectTemplate(id) }
            app.waitForIdle()
            if (id == 11) app.onNodeWithContentDescription("0123").assertExists()
            else app.onNodeWithText("0123").assertExists()
        }
    }

    @Test
    fun everyPopupDesignShowsTheNumberAndThePreviewClosesOnTap() {
        S.template.intValue = 1
        S.admin.value = true
        for (id in 1..DesignCatalog.POPUP_COUNT) {
            app.runOnUiThread { S.popupTemplate.intValue = id; showPopupPreview() }
            app.waitForIdle()
            if (id == 16) app.onNodeWithContentDescription("1234").assertExists()
            else app.onAllNodesWithText("1234").assertCountEquals(1)
        }
        app.onNodeWithContentDescription("1234").performClick()
        app.waitForIdle()
        assertEquals(false, S.popupPreview.value)
    }
}
