package jp.dalrerex.ubi_lab.com_pus

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appserver.AppServer
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.nio.ByteBuffer
import java.nio.file.Paths
import java.time.Duration
import java.util.UUID

/**
 * What the tests share: the server stand-in (one per Robolectric sandbox, started before the app
 * reads its URL), a launch of MainActivity as the launcher does it, and waits on the main looper
 * for the app's requests to come back.
 */
object AppTestSupport {
    val server: AppServer by lazy {
        AppServer(Paths.get("stubs/server/labs.json"), 15f, false).also {
            System.setProperty("compus.server.scheme", "http")
            System.setProperty("compus.server.host", "127.0.0.1:${it.start(0)}")
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Resets the server's options and brings it up. */
    fun startServer(): AppServer = server.apply {
        latestVersion = 15f
        underMaintenance = false
        uploads.clear()
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION)

    fun agree() = TrayPreferencesManager(app).updateAgreement(true)

    /**
     * Starts MainActivity on a device whose ANDROID_ID is set, as a real device's is, with the
     * resident service hosted for it.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
               deviceId: String = "device-${System.nanoTime()}",
               onCreated: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        service = hostService()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        onCreated(controller.get())
        return controller.start().postCreate(null).resume().visible()
    }

    /**
     * Collects the texts of the snackbars that the activity shows: while the splash spins, the
     * looper's clock runs on, so a short snackbar may come and go within one idle.
     */
    fun collectSnackbars(activity: MainActivity, texts: MutableList<String>) =
            activity.findViewById<ViewGroup>(R.id.clContainer)!!.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    child.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.let { texts += it.text.toString() }
                }

                override fun onChildViewRemoved(parent: View, child: View) {}
            })

    /** The service that the last launch hosted. */
    lateinit var service: ServiceController<ComPusMonitoringService>

    /**
     * Runs the main looper's due tasks one at a time until the condition holds, while the app's
     * requests go to the server (one at a time, so that a short-lived snackbar is seen too).
     */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /**
     * The host's part for the resident service: builds ComPusMonitoringService with Robolectric and
     * answers the app's bindService with its binder.
     */
    fun hostService(): ServiceController<ComPusMonitoringService> {
        val controller = Robolectric.buildService(ComPusMonitoringService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, ComPusMonitoringService::class.java), controller.get().onBind(Intent()))
        return controller
    }

    val bluetoothAdapter: BluetoothAdapter
        get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** One iBeacon advertisement of the app's UUID, as the Bluetooth LE scanner reports it. */
    fun feedBeacon(major: Int, rssi: Int = -70) {
        val uuid = UUID.fromString(StringConstants.BEACON_UUID)
        val bytes = ByteBuffer.allocate(30).put(byteArrayOf(2, 1, 6, 26, 0xFF.toByte(), 0x4C, 0, 0x02, 0x15))
                .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
                .putShort(major.toShort()).putShort(1).put((-59).toByte()).array()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        val result = ScanResult(bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L)
        for (callback in shadowOf(bluetoothAdapter.bluetoothLeScanner).scanCallbacks) callback.onScanResult(1, result)
    }

    /** Runs the main looper's tasks, the clock advancing by the given time. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A tap: dialog buttons hand their clicks on through the main looper. */
    fun click(view: View) {
        assertTrue(view.performClick())
        idle()
    }

    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Agrees, grants, launches and waits for the main screen and the map's lab data. */
    fun launchMainScreen(): ActivityController<MainActivity> {
        startServer()
        agree()
        grantPermissions()
        val controller = launch()
        waitFor("main screen") { controller.get().isMainScreenShown() }
        return controller
    }

    fun MainActivity.isMainScreenShown() = findViewById<View>(R.id.bnvMainMenu)!!.isShown
}
