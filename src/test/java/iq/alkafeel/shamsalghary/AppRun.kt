package iq.alkafeel.shamsalghary

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host (not a test: surefire's name patterns don't match it). Started by
 * RunApp.main: launches MainActivity as Android does, with the optional `type` and `body` extras a
 * tapped notification gives, lets it load its data, then prints the visible screen and saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppRun {
    @Test
    fun run() {
        Host.prepare()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("type").orEmpty().let { if (it.isNotEmpty()) intent.putExtra("type", it) }
        System.getProperty("body").orEmpty().let { if (it.isNotEmpty()) intent.putExtra("body", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // the splash hides after 3 s; the counters come from the backend replacement
        Host.runUntil(15) { activity.findViewById<View>(R.id.splasher_constraint_layout).visibility == View.GONE }
        Host.runUntil(5) { false }
        val root = activity.window.decorView
        dump(root, 0)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${root.width}x${root.height} -> $out")
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) try { " #" + v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = (v as? TextView)?.text?.let { if (it.isNotEmpty()) " \"$it\"" else "" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppRun::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
