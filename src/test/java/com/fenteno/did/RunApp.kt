package com.fenteno.did

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric as the host would: MainActivity created, started and resumed,
 * the keys of -Dkeys (names such as "1 2 3 ENTER") sent as key events, and the screen written as a
 * PNG to -Dshot. Not part of the test run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class RunApp {
    @Test
    fun start() {
        markDebuggable()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        System.getProperty("keys").orEmpty().split(' ', ',').filter { it.isNotBlank() }.forEach { name ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            ShadowLooper.idleMainLooper()
        }
        ShadowLooper.idleMainLooper(System.getProperty("wait", "1").toLong(), java.util.concurrent.TimeUnit.SECONDS)
        val view = activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        val file = File(System.getProperty("shot", "target/screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
