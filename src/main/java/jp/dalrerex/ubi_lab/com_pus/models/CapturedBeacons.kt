/*
 * Keeps the latest reading per beacon major and turns live ones into messages: updateBeacons
 * overwrites entries, getCapturedBeaconMessage prunes expired ones and skips non-positive
 * accuracy.
 */
package jp.dalrerex.ubi_lab.com_pus.models

import jp.abidarma.android.ble.beacon.Beacon

data class CapturedBeacons(var capturedBeaconList: MutableMap<Int, CapturedBeacon>) {
    constructor() : this(mutableMapOf())

    fun updateBeacons(timestamp: Long, beacons: ArrayList<Beacon>) {
        for(beacon in beacons)
        {
            // Keyed by major alone, so a later beacon sharing it replaces the earlier entry
            // whatever its uuid.
            capturedBeaconList[beacon.major] = CapturedBeacon(timestamp, beacon)
        }
    }
    fun getCapturedBeaconMessage(): List<CapturedBeaconMessage> {
        val messages = ArrayList<CapturedBeaconMessage>()
        val remove = ArrayList<Int>()
        for((major, capturedBeacon) in capturedBeaconList)
        {
            if (capturedBeacon.isExpired())
            {
                remove.add(major)
                continue
            }
            // check 0 accuracy
            if (capturedBeacon.beacon.accuracy > 0) {
                messages.add(capturedBeacon.makeMessage())
            }
        }
        // Removal waits until after the loop, because removing while iterating the map would
        // throw.
        for (major in remove)
        {
            capturedBeaconList.remove(major)
        }
        return messages
    }
    fun createEmptyMessage(): List<CapturedBeaconMessage> {
        return ArrayList()
    }
}
