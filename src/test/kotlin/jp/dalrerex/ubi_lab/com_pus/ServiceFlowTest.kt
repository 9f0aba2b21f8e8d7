package jp.dalrerex.ubi_lab.com_pus

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.bluetoothAdapter
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.feedBeacon
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.launchMainScreen
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.server
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceFlowTest {
    @Test
    fun rangedBeaconIsUploadedAndTheMapPaintsTheUsersRoom() {
        shadowOf(bluetoothAdapter).setEnabled(true)
        val activity = launchMainScreen().get()
        AppTestSupport.service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        feedBeacon(1001)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("upload with a beacon", 15) { server.uploads.any { it.contains("\"major\":1001") } }
        val cell = activity.findViewById<View>(R.id.llRoom_0_3_1)!!
        waitFor("painted cell") { (cell.background as ColorDrawable).color == app.getColor(R.color.colorRoomUser) }
    }
}
