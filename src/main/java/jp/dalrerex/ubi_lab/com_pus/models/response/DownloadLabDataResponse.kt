/*
 * Models a lab-data reply; lab_data may be null even when status is true.
 */
package jp.dalrerex.ubi_lab.com_pus.models.response

import jp.dalrerex.ubi_lab.com_pus.models.Lab

data class DownloadLabDataResponse(
        val status: Boolean?,
        val lab_data: List<Lab>?
) {
    fun isSucceeded() = status != null && status == true
}
