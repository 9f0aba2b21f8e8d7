/*
 * Models an update-check reply whose fields are all nullable, so any may be missing.
 */
package jp.dalrerex.ubi_lab.com_pus.models.response

data class CheckUpdateResponse(
        val status: Boolean?,
        val user_id: Int?,
        val is_outdated: Boolean?,
        val latest_version: Float?,
        val is_under_maintenance: Boolean?,
        val message: String?
) {
    /**
     * A null status and a false status both count as failure.
     */
    fun isSucceeded() = status != null && status == true
}
