/*
 * Robolectric tests that drive the main screen, the resident monitoring service and the location
 * manager together through the test support helpers. The first test follows one beacon from the
 * Bluetooth feed into a server upload, the activity's JSON and a painted map cell, then moves the
 * user's cell through the server callback. Further tests check that the screen binds the service
 * and registers its receiver only while it lives, that the ongoing notification opens the main
 * screen, and that location fixes arrive only with a permission and stop after stop().
 */
package jp.dalrerex.ubi_lab.com_pus

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.bluetoothAdapter
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.feedBeacon
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.idle
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.launchMainScreen
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.server
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.services.ComPusLocationManager
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11-13 and 16: the resident service's binding, monitoring, uploads, map painting and notification. */
@RunWith(RobolectricTestRunner::class)
class ServiceFlowTest {
    /**
     * The `!!` and cast make the test throw if the cell is missing or its background is not a
     * plain ColorDrawable.
     */
    private fun MainActivity.cellColor(id: Int) = (findViewById<View>(id)!!.background as ColorDrawable).color

    @Test
    fun rangedBeaconsAreUploadedEveryTickAndTheMapFollowsTheUsersRoom() {
        // With the adapter off, the beacon manager's scan does not start and no beacon is ever
        // recorded.
        shadowOf(bluetoothAdapter).setEnabled(true)
        val activity = launchMainScreen().get()
        val started = shadowOf(app).nextStartedService
        // The service is built from the intent the screen started; startCommand is what puts it in
        // the foreground with its notification.
        val service = AppTestSupport.service.withIntent(started).startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("com-pus", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        idle()
        feedBeacon(1001)
        // Two seconds span at least one of the beacon manager's 1 s ticks, so the fed beacon is
        // ranged and handed on.
        idle(2000)
        // Polls until any body the test server received names the beacon.
        waitFor("upload with a beacon", 15) { server.uploads.any { it.contains("\"major\":1001") } }
        val upload = server.uploads.first { it.contains("\"major\":1001") }
        assertTrue(upload, upload.contains("\"user_id\":${TrayPreferencesManager(app).getUserModel().id}") && upload.contains("\"location\":{"))
        waitFor("data sent to the activity") { activity.sensorDataJson.contains("\"major\":1001") }
        // Read now so the old cell's restored colour can be compared after the user moves.
        val room = app.getColor(R.color.colorRoom)
        waitFor("painted cell") { activity.cellColor(R.id.llRoom_0_3_1) == app.getColor(R.color.colorRoomUser) }

        // The tag "1_4_0" matches the suffix of the cell id llRoom_1_4_0, so the highlight must
        // move there and cell 0_3_1 return to the plain room colour.
        service.serverConnectionCallback(StatusConstants.USER_LOCATION_UPDATED,
                hashMapOf(StringConstants.CALLBACK_OBJ_KEY_USER_LOCATION_TAG to "1_4_0"))
        idle()
        assertEquals(room, activity.cellColor(R.id.llRoom_0_3_1))
        assertEquals(app.getColor(R.color.colorRoomUser), activity.cellColor(R.id.llRoom_1_4_0))
    }

    @Test
    fun theMainScreenBindsTheServiceAndListensToItUntilDestroyed() {
        val controller = launchMainScreen()
        idle()
        // A local function, so the count is taken afresh after destroy.
        fun listening() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(StringConstants.ACTION_DATA_SEND_FROM_SERVICE) }
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertEquals(1, listening())
        // The host reports the service as running, as a device's ActivityManager does.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, ComPusMonitoringService::class.java)
        }))
        // Destroying the screen must undo exactly the one binding and the one receiver counted
        // above.
        controller.destroy()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(0, listening())
    }

    @Test
    fun tappingTheOngoingNotificationOpensTheApp() {
        val service = AppTestSupport.hostService().startCommand(0, 1).get()
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(notification, shadowOf(service).lastForegroundNotification)
        // Sending the content intent and idling lets the started activity be recorded.
        notification.contentIntent.send()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun locationFixesComeOnlyWithALocationPermission() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 35.1; longitude = 136.9 }
        val withoutPermission = ComPusLocationManager(app).apply { start() }
        idle()
        locationManager.simulateLocation(fix)
        idle()
        // No permission: the fix never reaches the manager, which keeps its "dummy" reading.
        assertEquals("dummy", withoutPermission.getSensorData().provider)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // stop() comes before the stub client's posted onConnected has run; the fix afterwards
        // must still not arrive.
        val stoppedWhileConnecting = ComPusLocationManager(app).apply { start(); stop() }
        idle()
        locationManager.simulateLocation(fix)
        idle()
        assertEquals("dummy", stoppedWhileConnecting.getSensorData().provider)

        val manager = ComPusLocationManager(app).apply { start() }
        // Idling lets the posted onConnected run, so updates are requested from the network
        // provider before the fix is simulated.
        idle()
        locationManager.simulateLocation(fix)
        idle()
        assertEquals(35.1, manager.getSensorData().latitude, 0.0)
        manager.stop()
        // After stop() this latitude 1.0 fix must not replace the last reading of 35.1.
        locationManager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 1.0 })
        idle()
        assertEquals(35.1, manager.getSensorData().latitude, 0.0)
    }
}
