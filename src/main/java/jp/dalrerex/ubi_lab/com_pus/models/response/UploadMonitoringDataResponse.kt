/*
 * Models the reply to a monitoring upload; the building, floor, side, tag and lab fields are all
 * nullable.
 */
package jp.dalrerex.ubi_lab.com_pus.models.response

data class UploadMonitoringDataResponse(
        val status: Boolean?,
        val is_entered: Boolean?,
        val building: Int?,
        val floor: Int?,
        val side: Int?,
        val tag: String?,
        val lab_id: Int?
) {
    fun isSucceeded() = status != null && status == true
}
