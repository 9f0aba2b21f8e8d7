package jp.dalrerex.ubi_lab.com_pus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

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
        val server = AppTestSupport.startServer()
        val activity = AppTestSupport.launch().get()
        AppTestSupport.idle()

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
