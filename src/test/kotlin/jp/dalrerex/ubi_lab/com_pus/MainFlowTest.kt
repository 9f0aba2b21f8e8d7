package jp.dalrerex.ubi_lab.com_pus

import android.content.DialogInterface
import android.widget.TextView
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.grantPermissions
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.latestDialog
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.launch
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.startServer
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    @Test
    fun launchShowsSplashAndTermsThenMainScreen() {
        startServer()
        grantPermissions()
        val activity = launch().get()
        assertEquals("loading", activity.findViewById<TextView>(R.id.tvLoadingStatus)!!.text.toString())
        val dialog = latestDialog()!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("main screen") { activity.findViewById<android.view.View>(R.id.bnvMainMenu)!!.isShown }
    }
}
