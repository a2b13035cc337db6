package com.fenteno.did

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs [tick] (the main looper) while the HTTP threads work, until [done] holds; 15 s at most. */
fun await(what: String, tick: () -> Unit = { ShadowLooper.idleMainLooper() }, done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        tick()
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The stand-in's settings file: code 1234567890, store 시험 매장, the version and the config's entries. */
fun settings(version: Int, config: String, extra: String = "") =
    """{"code": "1234567890", "store_name": "시험 매장", "version": $version, $extra "config": {$config}}"""

/** Enrols through the manager's enroll, which the card's button calls, and waits for the first sync. */
fun MainActivity.enrolTo(stub: CentralStubServer) {
    markDebuggable()
    central.enroll(stub.url, "1234567890", "카운터 1")
    await("the first sync") { stub.log().any { "/report" in it } && !central.busy.value }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class CentralTest {
    init { resetState() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private var stub: CentralStubServer? = null
    private val central get() = app.activity.central

    @After fun stop() { stub?.close() }

    private fun start(settings: String) = CentralStubServer(settings).also { stub = it }
    private fun shown(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun CentralStubServer.sent(start: String) = log().filter { it.startsWith(start) }

    private fun syncAndAwait(server: CentralStubServer, sync: () -> Unit = central::syncNow) {
        val count = server.log().size
        sync()
        await("a sync") { server.log().size > count && !central.busy.value }
    }

    /** Makes the announcer's TextToSpeech ready with two Korean voices, as the system engine answers. */
    private fun readyVoices(): ShadowTextToSpeech {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        listOf("ko-kr-x-female-local", "ko-kr-x-male-local").forEach { ShadowTextToSpeech.addVoice(Voice(it, Locale.KOREAN, 400, 200, false, emptySet())) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun enrolFromTheCardAppliesSettingsAndMedia() {
        val server = start(settings(1, """"screen_template": 8, "popup_template": 13, "popup_seconds": 4, "background_color_8": "#123456",
            "guide_8": "입구에서 번호를 확인하세요", "logo_asset": "logo.png", "ad_assets": ["ad.png", "ad.mp4"]"""))
        val media = File(server.folder, "media").apply { mkdirs() }
        val sources = mapOf("logo.png" to "src/main/res/drawable/roadrock_logo.png",
            "ad.png" to "src/main/res/drawable/roadrock_default_ad.png", "ad.mp4" to "src/main/assets/chukha/video.mp4")
        sources.forEach { (name, source) -> File(source).copyTo(File(media, name)) }
        markDebuggable()
        val cache = File(app.activity.filesDir, "central-media")
        // What the system's decoder reports for video.mp4 (320x180, 2 s) at the path the app checks it.
        val part = File(cache, UUID.nameUUIDFromBytes("ad.mp4".toByteArray()).toString() + ".part").path
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")

        app.activity.onDidAction()
        app.onNodeWithText("서버 주소 변경").performClick()
        app.onNodeWithText("중앙관리 서버 주소").performTextReplacement(server.url)
        app.onNodeWithText("이 기기 이름").performTextReplacement("카운터 1")
        app.onNodeWithText("중앙관리 기기 코드").performTextReplacement("1234567890")
        app.onNodeWithText("중앙관리 기기 연결").performClick()
        await("the applied version") { shown("매장: 시험 매장 · 콘텐츠 배포 버전 1") && server.sent("POST /api/device/report").isNotEmpty() }
        app.onNodeWithText("서버 시간 동기화: ", substring = true).assertIsDisplayed()
        listOf("POST /api/device/enroll", "GET /api/device/time", "POST /api/device/capabilities", "GET /api/device/config")
            .forEach { assertTrue(it, server.sent(it).isNotEmpty()) }
        assertEquals(3, server.sent("GET /api/device/assets/").size)
        assertTrue(server.sent("POST /api/device/report").single().contains("\"status\":\"applied\""))

        app.onNodeWithText("저장 닫기").performClick()
        app.onNodeWithText("입구에서 번호를 확인하세요").assertIsDisplayed()
        app.onNodeWithContentDescription("매장 로고").assertIsDisplayed()
        assertEquals(8, S.template.intValue)
        assertEquals("#123456", S.backgroundColor())
        fun local(name: String) = File(cache, UUID.nameUUIDFromBytes(name.toByteArray()).toString())
        assertEquals(Uri.fromFile(local("logo.png")).toString(), S.logo.value)
        assertEquals(listOf(AdMedia(Uri.fromFile(local("ad.png")).toString(), false), AdMedia(Uri.fromFile(local("ad.mp4")).toString(), true)), S.ads.toList())
        sources.forEach { (name, source) -> assertArrayEquals(name, File(source).readBytes(), local(name).readBytes()) }
    }

    @Test
    fun aRefusedCodeShowsTheServerErrorAndABlankCodeCannotEnrol() {
        val server = start(settings(1, ""))
        markDebuggable()
        app.activity.onDidAction()
        app.onNodeWithText("서버 주소 변경").performClick()
        app.onNodeWithText("중앙관리 서버 주소").performTextReplacement(server.url)
        app.onNodeWithText("중앙관리 기기 연결").assertIsNotEnabled()
        app.onNodeWithText("중앙관리 기기 코드").performTextReplacement("0000000000")
        app.onNodeWithText("중앙관리 기기 연결").performClick()
        await("the refusal") { shown("등록 실패: 등록 코드가 올바르지 않습니다.") }
        assertFalse(central.connected.value)
    }

    @Test
    fun aFailedConfigKeepsTheAppliedContent() {
        val server = start(settings(1, """"screen_template": 8, "popup_seconds": 4"""))
        app.activity.enrolTo(server)
        server.write("settings.json", settings(2, """"screen_template": 8, "popup_seconds": 99"""))
        app.activity.onDidAction()
        syncAndAwait(server) { app.onNodeWithText("중앙값으로 즉시 동기화").performClick() }
        await("the failure report") { server.sent("POST /api/device/report").size == 2 }
        val error = "지원하지 않거나 잘못된 중앙 설정: popup_seconds"
        assertTrue(server.sent("POST /api/device/report").last().contains("{\"version\":2,\"status\":\"failed\",\"error\":\"$error\""))
        app.onNodeWithText("동기화 실패 · 기존 콘텐츠 유지: $error").assertIsDisplayed()
        assertEquals(1L, central.appliedVersion.value)
        assertEquals(4, S.popupSec.intValue)
    }

    @Test
    fun aMediaFileChangedAfterItsHashWasDeclaredIsRefused() {
        val server = start(settings(1, """"popup_seconds": 4"""))
        app.activity.enrolTo(server)
        val logo = File(server.folder, "media/logo.png").apply { parentFile.mkdirs() }
        File("src/main/res/drawable/roadrock_logo.png").copyTo(logo)
        server.write("settings.json", settings(2, """"popup_seconds": 4, "logo_asset": "logo.png""""))
        // The server fixes the file's hash when it first declares version 2; then the file changes.
        (URI(server.url + "/api/device/config").toURL().openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer " + File(server.folder, "token.txt").readText())
            inputStream.use { it.readBytes() }
        }
        logo.writeBytes(logo.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        syncAndAwait(server)
        assertEquals("동기화 실패 · 기존 콘텐츠 유지: 다운로드 파일 검증에 실패했습니다.", central.status.value)
        assertEquals("", S.logo.value)
        assertEquals(1L, central.appliedVersion.value)
    }

    @Test
    fun aTestVoiceCommandSpeaksThePayloadOnceAndReportsDispatched() {
        val tts = readyVoices()
        val server = start(settings(1, """"popup_seconds": 4""",
            """"command": {"id": "c1", "kind": "test_voice", "payload": {"announcement_choice": "PICKUP"}},"""))
        app.activity.enrolTo(server)
        await("the command result") { server.sent("POST /api/device/command").isNotEmpty() }
        val expected = AnnouncementSettings.defaults().withChoice(AnnouncementSettings.PICKUP).spoken("0123")
        assertEquals(listOf(expected), tts.spokenTextList)
        assertEquals("POST /api/device/command {\"id\":\"c1\",\"status\":\"dispatched\",\"error\":\"\"}", server.sent("POST /api/device/command").single())
        syncAndAwait(server)
        await("the second result") { server.sent("POST /api/device/command").size == 2 }
        assertEquals(listOf(expected), tts.spokenTextList)
    }

    @Test
    fun anUnknownCommandIsReportedFailed() {
        val server = start(settings(1, """"popup_seconds": 4""", """"command": {"id": "c2", "kind": "reboot"},"""))
        app.activity.enrolTo(server)
        await("the command result") { server.sent("POST /api/device/command").isNotEmpty() }
        assertEquals("POST /api/device/command {\"id\":\"c2\",\"status\":\"failed\",\"error\":\"지원하지 않는 기기 명령입니다.\"}",
            server.sent("POST /api/device/command").single())
    }

    @Test
    fun aVoiceBindingForTheEngineStoresBothVoices() {
        readyVoices()
        val engine = VoiceUi.engine.value
        val server = start(settings(1, """"popup_seconds": 4""",
            """"voice_binding": {"engine": "$engine", "male": "ko-kr-x-male-local", "female": "ko-kr-x-female-local"},"""))
        app.activity.enrolTo(server)
        await("the binding") { S.voiceProfiles.value.voice(engine, VoiceProfiles.MALE).isNotEmpty() }
        val saved = VoiceProfiles.fromSettings(app.activity.getSharedPreferences("roadrock_did", 0).all)
        assertEquals("ko-kr-x-male-local", saved.voice(engine, VoiceProfiles.MALE))
        assertEquals("ko-kr-x-female-local", saved.voice(engine, VoiceProfiles.FEMALE))
    }

    @Test
    fun manualCallsReachTheServerAndAcceptedOnesLeaveTheQueue() {
        val server = start(settings(1, """"popup_seconds": 4"""))
        app.activity.enrolTo(server)
        listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER).forEach {
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
        CallEventQueue(app.activity).use { queue ->
            val id = queue.pending("device-1").getJSONObject(0).getString("id")
            syncAndAwait(server)
            assertTrue(server.sent("POST /api/device/calls").single().contains(id))
            assertEquals(1, File(server.folder, "calls.jsonl").readLines().size)
            assertEquals(0, queue.pending("device-1").length())
        }
    }

    @Test
    fun aRevokedDeviceKeepsItsContentAndOffersEnrolmentAgain() {
        val server = start(settings(1, """"screen_template": 8, "popup_seconds": 4"""))
        app.activity.enrolTo(server)
        server.write("settings.json", settings(1, """"screen_template": 8, "popup_seconds": 4""", """"revoked": true,"""))
        syncAndAwait(server)
        assertEquals("기기 등록이 해제되었습니다. 기존 콘텐츠를 유지합니다.", central.status.value)
        assertEquals(8, S.template.intValue)
        app.activity.onDidAction()
        app.onNodeWithText("중앙관리 기기 연결").assertIsDisplayed()
    }

    @Test
    fun pausingSyncReturnsTheLocalEditorAndResumingAppliesTheServerAgain() {
        val server = start(settings(1, """"screen_template": 8, "popup_seconds": 4"""))
        app.activity.enrolTo(server)
        app.activity.onDidAction()
        app.onNodeWithText("동기화 일시 중지").performClick()
        app.onNodeWithText("동기화 해제").performClick()
        await("the local editor") { shown("DemoBoard 관리자") }
        assertEquals(4, S.popupSec.intValue)
        S.popupSec.intValue = 9
        app.onNodeWithText("동기화 재개").performClick()
        app.onNodeWithText("동기화 연결").performClick()
        await("the managed screen") { shown("SignBoard 중앙관리") }
        assertEquals(4, S.popupSec.intValue)
    }

    @Test
    fun aNewActivityShowsTheStoredCentralStateBeforeAnySync() {
        val server = start(settings(1, """"screen_template": 8, "popup_seconds": 4"""))
        app.activity.enrolTo(server)
        server.close()
        resetState()
        app.activityRule.scenario.recreate()
        app.activity.onDidAction()
        app.onNodeWithText("매장: 시험 매장 · 콘텐츠 배포 버전 1").assertIsDisplayed()
        assertEquals(8, S.template.intValue)
        assertEquals(4, S.popupSec.intValue)
    }
}
