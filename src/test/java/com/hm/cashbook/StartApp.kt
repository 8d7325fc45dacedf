package com.hm.cashbook

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.hm.cashbook.AppTestSupport.launch
import com.hm.cashbook.AppTestSupport.runUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the app's launcher under Robolectric against the stub server,
 * grants what it asks, lets it run and writes a screenshot of the screen it reached.
 * Excluded from the test run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = launch()
        runUntil { activity.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE || activity.isFinishing }
        runUntil(1_000) { false }
        println("screenshot: " + screenshot(activity, File(System.getProperty("screenshot", "target/screenshot.png"))).absolutePath)
    }

    private fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
