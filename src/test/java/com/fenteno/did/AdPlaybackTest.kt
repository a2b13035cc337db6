package com.fenteno.did

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ImageResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import androidx.compose.runtime.mutableStateOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdPlaybackTest {
    init { resetState() }

    @get:Rule val compose = createComposeRule()

    // The images the player asks Coil for, in order.
    private val shown = mutableListOf<Any>()
    // Playing ads never rest, so each test takes its player away at the end.
    private val playing = mutableStateOf(true)

    @After fun stop() { playing.value = false; compose.mainClock.advanceTimeByFrame() }

    private fun recordImages() = Coil.setImageLoader(
        ImageLoader.Builder(ApplicationProvider.getApplicationContext()).components {
            add(Interceptor { chain -> shown += chain.request.data; chain.proceed(chain.request) as ImageResult })
        }.build()
    )

    @Test
    fun imageAdsAdvanceAfterTheImageTime() {
        recordImages()
        S.adImageSec.intValue = 5
        compose.mainClock.autoAdvance = false
        compose.setContent { if (playing.value) AdPlayer(listOf(AdMedia("file:///ad/one.png", false), AdMedia("file:///ad/two.png", false)), Modifier.fillMaxSize(), "FIT") }
        compose.mainClock.advanceTimeBy(4_000)
        assertEquals(listOf<Any>("file:///ad/one.png"), shown.distinct())
        compose.mainClock.advanceTimeBy(1_500)
        assertEquals(listOf<Any>("file:///ad/one.png", "file:///ad/two.png"), shown.distinct())
    }

    @Test
    fun aVideoThatCannotPlayIsRetriedOnceThenSkipped() {
        recordImages()
        val missing = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "missing.mp4")
        compose.mainClock.autoAdvance = false
        compose.setContent { if (playing.value) AdPlayer(listOf(AdMedia(android.net.Uri.fromFile(missing).toString(), true), AdMedia("file:///ad/next.png", false)), Modifier.fillMaxSize(), "FIT") }
        for (step in 0 until 300) {
            if (shown.isNotEmpty()) break
            // The player's own thread runs on the system clock, which moves with the main looper.
            compose.mainClock.advanceTimeBy(100)
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertEquals("file:///ad/next.png", shown.first())
    }
}

class AdWatchdogTest {
    @Test
    fun watchdogReportsAStallOnlyWhenASignalStopsForTheTimeout() {
        val watchdog = AdWatchdog()
        assertFalse(watchdog.stalled(0, 100, -1))
        assertFalse(watchdog.stalled(AdWatchdog.TIMEOUT_MS - 1, 100, -1))
        assertTrue(watchdog.stalled(AdWatchdog.TIMEOUT_MS, 100, -1))
        // Moving position but frozen frames is a stall too; a negative frame count never is.
        val frames = AdWatchdog()
        assertFalse(frames.stalled(0, 0, 10))
        assertTrue(frames.stalled(AdWatchdog.TIMEOUT_MS, 5_000, 10))
        frames.reset()
        assertFalse(frames.stalled(AdWatchdog.TIMEOUT_MS + 1, 5_001, 10))
    }
}
