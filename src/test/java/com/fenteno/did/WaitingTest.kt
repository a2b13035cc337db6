package com.fenteno.did

import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class WaitingTest {
    init { resetState() }

    // Compose's coroutines resume on the main thread, as the app's UI dispatcher does on a device
    // (the rule's default dispatcher would run them on the HTTP thread that resumes them). Compose
    // time moves only by tick().
    @get:Rule val app = createAndroidComposeRule<MainActivity>(StandardTestDispatcher()).apply { mainClock.autoAdvance = false }
    private val activity get() = app.activity
    private lateinit var stub: CentralStubServer

    @After fun stop() { stub.close() }

    /** Compose time (the overlay's delays; three frames) and the main looper move on while the HTTP threads work. */
    private fun tick() { app.mainClock.advanceTimeBy(48); ShadowLooper.idleMainLooper() }

    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    private fun polls() = stub.log().count { it == "GET /api/device/waiting" }

    /** Enrols to a stand-in with design 8 and popup 13, the waiting queue on or off and the queue's file as given. */
    private fun enrol(waiting: String, enabled: Boolean = true) {
        stub = CentralStubServer(settings(1, """"screen_template": 8, "popup_template": 13, "popup_seconds": 4""",
            """"waiting_enabled": $enabled,"""))
        stub.write("waiting.json", waiting)
        activity.enrolTo(stub)
    }

    @Test
    fun aWaitingNumberIsShownSpokenAcknowledgedAndCleared() {
        enrol("""{"seq": 5, "num": 42}""")
        await("the waiting popup", ::tick) { shown("0042") }
        assertTrue(shown("대기번호") && shown("PLEASE ENTER"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("대기 공 공 사 이번 고객님, 입장해 주세요."), tts.spokenTextList)
        assertTrue(stub.log().contains("POST /api/device/waiting/delivered {\"seq\":5}"))
        val shownAt = app.mainClock.currentTime
        await("the popup to close", ::tick) { !shown("0042") }
        assertEquals(S.popupSec.intValue * 1000.0, (app.mainClock.currentTime - shownAt).toDouble(), 100.0)
        // The next poll hands out seq 5 again: acknowledged, not shown or spoken again.
        await("the next poll", ::tick) { stub.log().count { it.endsWith("delivered {\"seq\":5}") } == 2 }
        repeat(5) { tick() }
        assertFalse(shown("0042"))
        assertEquals(1, tts.spokenTextList.size)
    }

    @Test
    fun theCalledNumberAndHistoryShowAndTappingTheNumberAdmits() {
        enrol("""{"called_number": 17, "call_history": [12, 9], "admission": {"seq": 6, "num": 17}}""")
        await("the called number", ::tick) { shown("0017") }
        assertTrue(shown("0012") && shown("0009"))
        tap("0017")
        await("the admission", ::tick) { ShadowToast.showedToast("입장 처리했습니다.") }
        assertTrue(stub.log().contains("POST /api/device/waiting/enter {\"seq\":6,\"num\":17}"))
    }

    @Test
    fun aRefusedAdmissionShowsTheServerError() {
        enrol("""{"called_number": 17, "admission": {"seq": 6, "num": 17}}""")
        await("the called number", ::tick) { shown("0017") }
        // The server has moved on before the tap.
        stub.write("waiting.json", """{"called_number": 17, "admission": {"seq": 7, "num": 17}}""")
        tap("0017")
        await("the refusal", ::tick) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("입장할 수 없는 번호입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheQueueOffTheDisplayStaysPlainAndNothingPolls() {
        enrol("""{"seq": 5, "num": 42}""", enabled = false)
        repeat(60) { tick(); Thread.sleep(50) }
        assertEquals(0, polls())
        assertFalse(shown("0042"))
        assertTrue(shown("현재 호출번호"))
    }

    @Test
    fun aNumberOutOfRangeIsNeitherShownNorAcknowledged() {
        enrol("""{"seq": 5, "num": 10000}""")
        await("two polls", ::tick) { polls() >= 2 }
        assertFalse(shown("대기번호"))
        assertFalse(stub.log().any { "delivered" in it })
    }

    @Test
    fun noPollWhileACallPopupShows() {
        enrol("{}")
        await("the first poll", ::tick) { polls() == 1 }
        listOf(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER).forEach {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        stub.write("waiting.json", """{"seq": 5, "num": 42}""")
        repeat(60) { tick(); Thread.sleep(50) }
        assertTrue(S.popup.value)
        assertEquals(1, polls())
        await("the waiting popup after the call popup", ::tick) { shown("0042") }
    }
}
