/*
 * Checks two model rules without the UI: CapturedBeacons drops beacons whose capture is too old
 * and reports only measured ones, and DBHelper replaces, checks and reads lab rows by area and for
 * the fusion building. Beacons are built from the app's UUID, and capturedBeaconList is keyed by
 * their major. DBHelper calls take the database that openDB returns, and the test closes it with
 * closeDB at the end.
 */
package jp.dalrerex.ubi_lab.com_pus

import jp.abidarma.android.ble.beacon.Beacon
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeaconMessage
import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeacons
import jp.dalrerex.ubi_lab.com_pus.models.Lab
import jp.dalrerex.ubi_lab.com_pus.utils.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** The rules the jobs rest on: which captured beacons are reported, and how lab data is stored and read. */
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun staleBeaconsAreDroppedAndUnmeasuredOnesKeptButNotReported() {
        val uuid = UUID.fromString(StringConstants.BEACON_UUID)
        val now = System.currentTimeMillis()
        val fresh = Beacon(uuid, 1002, 1, -70, -59)
        val captured = CapturedBeacons()
        // Captured 10.5 s ago, beacon 1001 is dropped by the next update, while those captured 9 s
        // ago remain; the cut-off lies between these two ages.
        captured.updateBeacons(now - 10_500, arrayListOf(Beacon(uuid, 1001, 1, -70, -59)))
        // rssi 0 leaves the distance unknown: accuracy -1
        captured.updateBeacons(now - 9_000, arrayListOf(fresh, Beacon(uuid, 1003, 1, 0, -59)))

        // Only 1002 is reported, with the accuracy taken from its beacon, while 1003 is kept in
        // the list.
        assertEquals(listOf(CapturedBeaconMessage(uuid.toString(), 1002, 1, -70, fresh.accuracy)),
                captured.getCapturedBeaconMessage())
        assertEquals(setOf(1002, 1003), captured.capturedBeaconList.keys)
    }

    @Test
    fun savedLabsReplaceTheOldSetAndAreReadByAreaAndInTheFusionBuilding() {
        val helper = DBHelper(RuntimeEnvironment.getApplication())
        val db = helper.openDB()!!
        // A fresh database has no lab data, and removeLabData empties it again.
        assertFalse(helper.checkLabData(db))
        helper.saveLabData(db, listOf(Lab(1, "old", "gone", 1, 10, 1, 0, "old")))
        assertTrue(helper.checkLabData(db))
        helper.removeLabData(db)
        assertFalse(helper.checkLabData(db))

        val a = Lab(2, "A", "a lab", 1, 10, 3, 0, "a")
        val b = Lab(3, "B", "b lab", 1, 11, 2, 1, "b")
        val c = Lab(4, "C", "c lab", 2, 12, 1, 0, "c")
        // The all-null lab in area 2 is read back under the key undefined, with -1 for its numbers
        // and undefined for its strings.
        helper.saveLabData(db, listOf(a, b, c, Lab(null, null, null, 2, null, null, null, null)))
        assertTrue(helper.checkLabData(db))
        assertEquals(mapOf("a" to a, "b" to b), helper.getLabDataByArea(db, 1))
        assertEquals(mapOf("c" to c, "undefined" to Lab(-1, "undefined", "undefined", 2, -1, -1, -1, "undefined")),
                helper.getLabDataByArea(db, 2))
        // The fusion building read returns the same two rows as area 1, and not c.
        assertEquals(mapOf("a" to a, "b" to b), helper.getLabDataInFusionBuilding(db))
        helper.closeDB(db)
    }
}
