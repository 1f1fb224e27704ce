package com.alvadex.sstp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.vpn.util.VpnUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import session.ShadowVpnBuilder
import java.io.File

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-in SSTP server on loopback,
 * connects from the main screen, writes a picture of the screen to screen.png in the build folder and prints the
 * screen's log. Not part of the test run (its name matches none of surefire's test patterns):
 * `mvn -q -B test -Dtest=ScreenRun -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h891dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenRun {
    @Test
    fun run() = ScreenHost().use { host ->
        File(RuntimeEnvironment.getApplication().filesDir, "loopback.sstp").writeText(host.config().toString())
        VpnUtils.putPrefValue("loopback", "config_name")
        host.open()
        host.click("Connect")
        // Not asserted: the picture and the log are written either way.
        host.await { host.log().contains("Connected to 127.0.0.1.") }

        val view = host.activity.window.decorView
        val metrics = host.activity.resources.displayMetrics
        // Measured at the screen's pixel size. w411dp at xhdpi, twice the baseline density, gives
        // about 822 pixels wide.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // ARGB_8888 takes 4 bytes per pixel.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // the build folder: the parent of the test classes
        val classes = File(javaClass.classLoader!!.getResource("robolectric.properties")!!.toURI()).parentFile
        // The file goes beside the test classes folder.
        val png = File(classes.parentFile, "screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen picture: $png")
        println("Screen log:\n" + host.log())
    }
}
