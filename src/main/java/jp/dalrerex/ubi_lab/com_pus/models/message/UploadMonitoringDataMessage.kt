/*
 * Groups a timestamp, user id, one location and the captured beacons into a single monitoring
 * upload payload.
 */
package jp.dalrerex.ubi_lab.com_pus.models.message

import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeaconMessage

data class UploadMonitoringDataMessage(
        private val timestamp: Long,
        private val user_id: Int,
        private val location: LocationMessage,
        private val beacons: List<CapturedBeaconMessage>
)
