package jp.dalrerex.ubi_lab.com_pus

import android.content.Intent
import android.os.Looper
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.bluetoothAdapter
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.feedBeacon
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Job 15: the service's AIDL interface, as a bound client uses it. */
@RunWith(RobolectricTestRunner::class)
class ServiceBindingTest {
    private val controller = Robolectric.buildService(ComPusMonitoringService::class.java)
    private val events = mutableListOf<String>()
    private val callback = object : IComPusMonitoringServiceCallback.Stub() {
        override fun notifyStartedMonitoring(region: BeaconRegion) { events += "started ${region.identifier}" }
        override fun notifyEnterRegion(region: BeaconRegion) { events += "enter ${region.identifier}" }
        override fun notifyExitRegion(region: BeaconRegion) { events += "exit ${region.identifier}" }
        override fun notifyDeterminedState(region: BeaconRegion, status: String) { events += "$status ${region.identifier}" }
        override fun notifyError(region: BeaconRegion, error: Int) { events += "error $error ${region.identifier}" }
    }
    private val region = BeaconRegion(jp.abidarma.android.ble.beacon.BeaconRegion(
            UUID.fromString(StringConstants.BEACON_SSID), 1001, 1, "lab-1001"))
    private lateinit var service: IComPusMonitoringService

    @Before
    fun bind() {
        shadowOf(bluetoothAdapter).setEnabled(true)
        service = IComPusMonitoringService.Stub.asInterface(controller.create().get().onBind(Intent()))
        service.registerCallback("client", callback)
    }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun monitorsAndReportsARegionToItsClientUntilStopped() {
        service.startMonitoring("client", region)
        idle()
        assertEquals(listOf("started lab-1001"), events)
        feedBeacon(1001)
        idle()
        assertEquals(listOf("started lab-1001", "enter lab-1001", "Inside lab-1001"), events)

        events.clear()
        service.requestRegionStatus("client", region)
        idle()
        assertEquals(listOf("Inside lab-1001"), events)

        events.clear()
        service.stopMonitoring("client", region)
        idle(15)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun anUnregisteredClientHearsNothing() {
        service.unregisterCallback("client")
        service.startMonitoring("client", region)
        feedBeacon(1001)
        idle()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun restartsItselfOnDestroyUnlessKilled() {
        controller.destroy()
        assertEquals(ComPusMonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val killed = Robolectric.buildService(ComPusMonitoringService::class.java).create()
        IComPusMonitoringService.Stub.asInterface(killed.get().onBind(Intent())).killService()
        killed.destroy()
        assertNull(shadowOf(app).nextStartedService)
    }
}
