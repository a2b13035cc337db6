package com.fenteno.did

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Remote support against the central stand-in: asked, refused, run, ended, and started unattended. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [ScreenshotBitmap::class])
class SupportTest {
    init { resetState() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val stub = CentralStubServer(settings(""))

    @After
    fun close() {
        if (SupportUi.active.value) SupportSession.end()
        waitFor { !SupportUi.active.value }
        stub.close()
    }

    @Test
    fun consentedSessionSendsScreensRunsCommandsAndMovesFiles() {
        stub.write("support/commands.json", """[{"id": "c1", "kind": "tap", "x": 100, "y": 200},
            {"id": "c2", "kind": "swipe", "x": 10, "y": 20, "x2": 300, "y2": 400},
            {"id": "c3", "kind": "back"}, {"id": "c4", "kind": "home"}, {"id": "c5", "kind": "text", "text": "1234"}]""")
        val offered = stub.write("support/offer/manual.txt", "프린터 설정 안내")
        val service = connectService()
        // The operator's text goes to the field that has the input focus in the active window.
        val field = EditText(app.activity).also { app.activity.addContentView(it, ViewGroup.LayoutParams(400, 100)); it.requestFocus() }
        val window = app.activity.window.decorView
        shadowOf(service).setRootInActiveWindow(window.createAccessibilityNodeInfo().apply { setQueryFromAppProcessEnabled(window, true) })
        request("s1")
        enrol()
        app.onNodeWithText("요청자 김지원", substring = true).assertIsDisplayed()
        app.onNodeWithText("동의").performClick()
        app.onNodeWithText("원격지원 진행 중 · 김지원").assertIsDisplayed()
        S.admin.value = true

        waitFor { polls("s1").any { "c5" in it } && SupportUi.transfer.value == "파일을 받았습니다: manual.txt" }
        val results = JSONObject(polls("s1").first { "c5" in it }.substringAfter("poll ")).getJSONArray("results")
        assertEquals(listOf("c1", "c2", "c3", "c4", "c5").map { "$it done" },
            List(results.length()) { results.getJSONObject(it).let { r -> r.getString("id") + " " + r.getString("status") } })
        val strokes = shadowOf(service).gesturesDispatched.map { RectF().apply { it.description().getStroke(0).path.computeBounds(this, true) } }
        assertEquals(listOf(RectF(100f, 200f, 100f, 200f), RectF(10f, 20f, 300f, 400f)), strokes)
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals("1234", field.text.toString())
        assertNotNull("a valid image", ImageIO.read(File(stub.folder, "support/screen-1.png")))

        app.onNodeWithText("manual.txt").assertIsDisplayed()
        app.onNodeWithText("저장").performClick()
        val saved = ByteArrayOutputStream()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, document("primary%3ADownload%2Fmanual.txt").also { resolver.registerOutputStream(it, saved) })
        waitFor { SupportUi.transfer.value == "파일을 저장했습니다." }
        assertArrayEquals(offered.readBytes(), saved.toByteArray())

        val picked = "오류 기록 2024-05-01".toByteArray()
        app.onNodeWithText("파일 보내기").performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, document("log.txt").also { resolver.registerInputStream(it, picked.inputStream()) })
        waitFor { SupportUi.transfer.value == "파일을 보냈습니다: log.txt" }
        assertArrayEquals(picked, File(stub.folder, "support/uploads/log.txt").readBytes())

        app.onNodeWithText("종료").performClick()
        waitFor { !SupportUi.active.value }
        assertTrue("POST /api/device/support/s1/end {}" in stub.log())
        assertEquals("원격지원을 종료했습니다.", SupportUi.status.value)
    }

    @Test
    fun refusedRequestIsEndedAtTheServer() {
        request("s2")
        enrol()
        S.admin.value = true
        app.onNodeWithText("요청자 김지원", substring = true).assertIsDisplayed()
        app.onNodeWithText("취소").performClick()
        waitFor { "POST /api/device/support/s2/end {}" in stub.log() }
        app.onNodeWithText("화면공유를 취소했습니다.").assertIsDisplayed()
        app.onNodeWithText("요청자 김지원", substring = true).assertDoesNotExist()
        assertFalse(SupportUi.active.value || stub.log().any { "s2/accept" in it })
    }

    @Test
    fun consentWithTheServiceEnabledStartsRequestsUnattendedUntilWithdrawn() {
        enrol()
        S.admin.value = true
        app.onNodeWithText("무인 원격지원 동의").performClick()
        app.onNodeWithText("무인 원격지원 허용").assertIsDisplayed()
        app.onNodeWithText("동의").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        // There the user turns the service on, and the system connects it.
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app.activity, SupportAccessibilityService::class.java).flattenToString())
        connectService()

        request("s3")
        app.activity.central.syncNow()
        waitFor { "POST /api/device/support/s3/accept {}" in stub.log() }
        assertTrue(capabilities().getBoolean("support_unattended"))
        app.onNodeWithText("요청자 김지원", substring = true).assertDoesNotExist()
        app.onNodeWithText("종료").performClick()
        waitFor { !SupportUi.active.value }

        app.onNodeWithText("무인 원격지원 동의 철회").performClick()
        request("s4")
        app.activity.central.syncNow()
        waitFor { SupportUi.pending.value?.id == "s4" }
        assertFalse(capabilities().getBoolean("support_unattended"))
        app.onNodeWithText("요청자 김지원", substring = true).assertIsDisplayed()
    }

    @Test
    fun sessionEndsByItselfWhenItsTimeIsUp() {
        enrol()
        request("s5", expires = System.currentTimeMillis() + 3_000)
        app.activity.central.syncNow()
        waitFor { SupportUi.pending.value != null }
        app.onNodeWithText("동의").performClick()
        waitFor { !SupportUi.active.value }
        assertEquals("원격지원 시간이 끝나 종료했습니다.", SupportUi.status.value)
        assertTrue(polls("s5").isNotEmpty() && "POST /api/device/support/s5/end {}" in stub.log())
    }

    @Test
    fun offeredFileFailingItsHashIsNotKept() {
        stub.write("support/offer/bad.bin", "바뀐 내용")
        stub.write("support/offer.json", """{"bad.bin": "${"0".repeat(64)}"}""")
        request("s6")
        enrol()
        S.admin.value = true
        app.onNodeWithText("동의").performClick()
        waitFor { SupportUi.transfer.value.startsWith("파일 받기 실패") }
        app.onNodeWithText("파일 받기 실패: bad.bin · 파일 무결성 검사에 실패했습니다.").assertIsDisplayed()
        app.onNodeWithText("bad.bin").assertDoesNotExist()
        assertTrue(SupportUi.received.isEmpty() && !File(app.activity.filesDir, "support-received/bad.bin").exists())
    }

    private fun settings(support: String) = """{"code": "1234567890", "store_name": "행복약국", "version": 1, "config": {}$support}"""

    private fun request(id: String, expires: Long = System.currentTimeMillis() + 900_000) = stub.write("settings.json",
        settings(""", "support": {"state": "requested", "id": "$id", "operator": "김지원", "expires": $expires}"""))

    private fun enrol() {
        markDebuggable()
        app.activity.central.enroll(stub.url, "1234567890", "카운터 DID")
        waitFor { app.activity.central.appliedVersion.value == 1L && !app.activity.central.busy.value }
    }

    private fun connectService() = Robolectric.setupService(SupportAccessibilityService::class.java)
        .also { ReflectionHelpers.callInstanceMethod<Any?>(it, "onServiceConnected") }

    private fun polls(id: String) = stub.log().filter { it.startsWith("POST /api/device/support/$id/poll") }

    private fun capabilities() = JSONObject(stub.log().last { it.startsWith("POST /api/device/capabilities") }.substringAfter("capabilities "))

    private val resolver get() = shadowOf(app.activity.contentResolver)

    private fun document(id: String) = Uri.parse("content://com.android.externalstorage.documents/document/$id")

    private fun answerPicker(action: String, uri: Uri) {
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Runs the main looper and the compose frames, their clocks kept in step with real time, until the check holds. */
    private fun waitFor(check: () -> Boolean) {
        repeat(600) {
            if (check()) return
            app.mainClock.advanceTimeBy(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        check(check()) { "timed out: transfer ${SupportUi.transfer.value}, status ${SupportUi.status.value}, pending ${SupportUi.pending.value?.id}\n" + stub.log().takeLast(12).joinToString("\n") }
    }
}
