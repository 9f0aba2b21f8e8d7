package jp.dalrerex.ubi_lab.com_pus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appserver.AppServer
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Paths

/**
 * The README's start: brings up the server stand-in, points the app at it, starts MainActivity
 * as the launcher intent does, prints the texts of each window shown and writes a PNG of it to
 * target/screens/, then stops.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val server = AppServer(Paths.get("stubs/server/labs.json"), 15f, false)
        System.setProperty("compus.server.host", "127.0.0.1:${server.start(0)}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val windows = listOf("activity" to activity.window.decorView) +
                ShadowDialog.getShownDialogs().mapIndexed { i, dialog -> "dialog$i" to dialog.window!!.decorView }
        val dir = File("target/screens").apply { mkdirs() }
        for ((name, root) in windows) {
            println("== $name")
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screens written to ${dir.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
