package jp.dalrerex.ubi_lab.com_pus.models

import jp.abidarma.android.ble.beacon.Beacon
import jp.dalrerex.ubi_lab.com_pus.constants.IntegerConstants

data class CapturedBeacon(
    var timestamp: Long,
    var beacon: Beacon
) {
    /**
     * Expired once more than BEACON_CAPTURING_STATUS_TIME_LIMIT ms have passed since timestamp;
     * exactly that long still counts as live.
     */
    fun isExpired(): Boolean {
        return System.currentTimeMillis() - timestamp > IntegerConstants.BEACON_CAPTURING_STATUS_TIME_LIMIT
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
