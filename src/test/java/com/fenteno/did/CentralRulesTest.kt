package com.fenteno.did

import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

class CentralSettingsTest {
    @Test
    fun acceptsWhatTheServerMaySend() {
        CentralSettings.validate(mapOf("screen_template" to 8, "popup_template" to 13, "popup_seconds" to 4.0, "voice_rate" to 1.25,
            "background_color_8" to "#12ab56", "guide_9" to "첫 줄\n둘째 줄", "guide_style_8_size_0" to "40", "ad_mode_3" to "CROP",
            "logo_asset" to null, "ad_assets" to listOf("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"),
            "announcement_choice" to "CUSTOM", "announcement_custom" to "****번 고객님"))
    }

    @Test
    fun rejectsEachBrokenRule() {
        listOf("popup_seconds" to 99, "popup_seconds" to 4.5, "background_color_5" to "#123456", "background_color_8" to "red",
            "guide_9" to "1\n2\n3", "guide_2" to "x", "guide_11_label" to "a\tb", "ad_assets" to listOf("../logo.png"), "volume" to 3,
            "announcement_choice" to "CUSTOM"
        ).forEach { (key, value) -> assertThrows("$key $value", IllegalArgumentException::class.java) { CentralSettings.validate(mapOf(key to value)) } }
    }
}

class ServerTimeMathTest {
    @Test
    fun anchorsHalfwayThroughTheRoundTripAndAdvancesByElapsedTime() {
        val epoch = ServerTimeMath.anchor(1_750_000_000_000, 10_000, 11_000)
        assertEquals(1_750_000_000_500, epoch)
        assertEquals(1_750_000_003_500, ServerTimeMath.at(epoch, 11_000, 14_000))
    }

    @Test
    fun rejectsSamplesItCannotTrust() {
        listOf({ ServerTimeMath.anchor(1_000, 0, 10) }, { ServerTimeMath.anchor(1_750_000_000_000, 2_000, 1_000) },
            { ServerTimeMath.anchor(1_750_000_000_000, 0, 30_001) }, { ServerTimeMath.at(1_750_000_000_000, 5_000, 4_999) }
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}

@RunWith(RobolectricTestRunner::class)
class ServerClockAndCallQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theClockFollowsTheServerAnchorUntilReset() {
        val clock = DeviceServerClock(context)
        assertFalse(clock.sample().synced)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val received = SystemClock.elapsedRealtime()
        assertFalse(clock.synchronize(1_000, received - 1_000, received))
        assertTrue(clock.synchronize(1_750_000_000_000, received - 1_000, received))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        assertEquals(DeviceServerClock.Sample(1_750_000_005_500, received + 5_000, clock.bootKey, true), clock.sample())
        clock.reset()
        assertFalse(clock.sample().synced)
    }

    @Test
    fun callsRecordedBeforeTheClockSyncGetServerTimesAndLeaveOnceAccepted() {
        CallEventQueue(context).use { queue ->
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
            queue.record("device-1")
            queue.record("device-2")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            val now = SystemClock.elapsedRealtime()
            DeviceServerClock(context).synchronize(1_750_000_000_000, now, now)
            val pending = queue.pending("device-1")
            assertEquals(1, pending.length())
            assertEquals(1_750_000_000_000 - 3_000, pending.getJSONObject(0).getLong("created"))
            queue.acknowledge("device-1", JSONArray().put(pending.getJSONObject(0).getString("id")))
            assertEquals(0, queue.pending("device-1").length())
            assertEquals(1, queue.pending("device-2").length())
        }
    }
}
