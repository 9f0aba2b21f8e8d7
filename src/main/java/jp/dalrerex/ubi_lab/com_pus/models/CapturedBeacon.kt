package jp.dalrerex.ubi_lab.com_pus.models

import jp.abidarma.android.ble.beacon.Beacon

data class CapturedBeacon(
    var timestamp: Long,
    var beacon: Beacon
) {
    /**
     * Expired once more than 10000 ms have passed since timestamp; exactly 10000 ms still counts
     * as live.
     */
    fun isExpired(): Boolean {
        return System.currentTimeMillis() - timestamp > 10000
    }
    fun makeMessage(): CapturedBeaconMessage {
        return CapturedBeaconMessage(
            uuid = beacon.uuid.toString(),
            major = beacon.major,
            minor = beacon.minor,
            rssi = beacon.rssi,
            accuracy = beacon.accuracy
        )
    }
}
