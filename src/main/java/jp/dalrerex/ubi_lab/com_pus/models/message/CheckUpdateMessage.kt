/*
 * Serializes an update-check request into a fresh JSONObject on each toJson call.
 */
package jp.dalrerex.ubi_lab.com_pus.models.message

import org.json.JSONObject

data class CheckUpdateMessage(private val versionCode: Int, private val deviceId: String) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("os_id", 1)
        // Sent as a float, so version code 5 becomes 5.0.
        json.put("version", versionCode.toFloat())
        json.put("device_id", deviceId)
        return json
    }
}
