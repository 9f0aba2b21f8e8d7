package jp.dalrerex.ubi_lab.com_pus

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.bluetoothAdapter
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.feedBeacon
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.idle
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService
import org.junit.After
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

/** Job 15: the service's AIDL interface as a bound client uses it, with its monitoring schedule and enter/exit reporting. */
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
            UUID.fromString(StringConstants.BEACON_UUID), 1001, 1, "lab-1001"))
    private lateinit var service: IComPusMonitoringService

    @Before
    fun bind() {
        shadowOf(bluetoothAdapter).setEnabled(true)
        service = IComPusMonitoringService.Stub.asInterface(controller.create().get().onBind(Intent()))
        service.registerCallback("client", callback)
    }

    private fun kinds() = events.map { it.substringBefore(' ') }

    private fun monitor() {
        service.startMonitoring("client", region)
        idle()
    }

    @Test
    fun monitorsAndReportsARegionToItsClientUntilStopped() {
        monitor()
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
        idle(15_000)
        assertEquals(emptyList<String>(), events)

        // A stop before the started report is handled drops that report.
        service.startMonitoring("client", region)
        service.stopMonitoring("client", region)
        idle()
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

    @After
    fun cancelTheTimer() = service.setMonitoringSchedule("client", 0, 0)

    /** Sets the schedule and waits until the timer's first run has restarted monitoring and queued the stop. */
    private fun scheduleAndAwaitFirstRun(interval: Long, period: Long) {
        service.setMonitoringSchedule("client", interval, period)
        val stopAt = Duration.ofMillis(SystemClock.uptimeMillis() + period)
        val looper = shadowOf(Looper.getMainLooper())
        // The stop is queued before or after the BLE manager's next 1 s tick.
        waitFor("the scheduler's first run", 2) {
            kinds() == listOf("started", "started") && stopAt in setOf(looper.nextScheduledTaskTime, looper.lastScheduledTaskTime)
        }
    }

    @Test
    fun aValidScheduleRestartsMonitoringStopsItAPeriodLaterAndAnExitIsReportedOnce() {
        monitor()
        service.setMonitoringSchedule("client", 4_000, 2_000) // not more than twice the period: ignored
        Thread.sleep(100)
        idle()
        scheduleAndAwaitFirstRun(60_000, 2_000)
        idle(1_999)
        feedBeacon(1001)
        idle()
        assertEquals(listOf("started", "started", "enter", "Inside"), kinds())

        // After the stop, monitoring anew finds the beacon seen moments ago: the manager enters
        // again, but the service still holds Inside and reports no second enter.
        idle(1)
        events.clear()
        service.startMonitoring("client", region)
        idle()
        assertEquals(listOf("started", "Inside"), kinds())

        // Scheduling on: the service offloads the exit and reports it once.
        events.clear()
        idle(15_000)
        assertEquals(listOf("exit", "Outside"), kinds())
    }

    @Test
    fun switchedOffSchedulingNoLongerRestartsOrStopsMonitoringAndTheListenerReportsTheExit() {
        monitor()
        scheduleAndAwaitFirstRun(500, 200)
        service.setMonitoringSchedule("client", 0, 200)
        Thread.sleep(600) // past the timer's next run
        feedBeacon(1001)
        idle(15_000)
        assertEquals(listOf("started", "started", "enter", "Inside", "exit", "Outside"), kinds())
        service.unregisterCallback("client") // the last client leaving starts no endless restart
    }
}
