/*
 * Turns app requests into JSON bodies, posts each one through a PostMessageTask and converts the
 * replies into status codes and HashMap payloads for the owning component. Each public method
 * builds its body, starts the task and returns at once; its anonymous callback parses the result
 * on the main thread and calls serverConnectionCallback on the activity, or on the service for
 * monitoring uploads, with keys from StringConstants. Only checkUpdate reports failure,
 * cancellation and network errors; the other requests drop any unsuccessful reply silently. One
 * Gson instance serves every request.
 */
package jp.dalrerex.ubi_lab.com_pus.utils

import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.HashMap
import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractActivity
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractBroadcastReceiver
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractFragment
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractService
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.constants.URLConstants
import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeaconMessage
import jp.dalrerex.ubi_lab.com_pus.models.User
import jp.dalrerex.ubi_lab.com_pus.models.message.CheckUpdateMessage
import jp.dalrerex.ubi_lab.com_pus.models.message.LocationMessage
import jp.dalrerex.ubi_lab.com_pus.models.message.UploadMonitoringDataMessage
import jp.dalrerex.ubi_lab.com_pus.models.response.CheckUpdateResponse
import jp.dalrerex.ubi_lab.com_pus.models.response.DownloadLabDataResponse
import jp.dalrerex.ubi_lab.com_pus.models.response.UploadMonitoringDataResponse
import org.json.JSONException
import org.json.JSONObject

class ServerConnectionHelper(
        val activity: AbstractActivity?,
        val fragment: AbstractFragment?,
        val service: AbstractService?,
        val receiver: AbstractBroadcastReceiver?) {

    private val TAG = ServerConnectionHelper::class.java.simpleName

    private val gson = Gson()

    /** A body that is not JSON, as an error page is, gives null like a response that was never read. */
    private fun <T> fromJsonOrNull(result: String?, type: Class<T>): T? =
            try { gson.fromJson(result, type) } catch (e: JsonSyntaxException) { null }

    /**
     * Asks the server whether versionCode is outdated for this device; every outcome goes through
     * activity, so nothing is shown or reported when it is null.
     */
    fun checkUpdate(versionCode: Int, deviceId: String) {

        val messageBody = CheckUpdateMessage(versionCode, deviceId).toJson().toString()

        Utility.Debug.log(TAG, "message JSON: $messageBody")

        PostMessageTask(object: PostMessageTask.PostMessageTaskCallback {
            override fun preExecute() {

            }

            override fun postExecute(result: String?) {
                Utility.Debug.log(TAG, "response raw JSON: $result")

                // Gson returns null for a null response string, and a body that is not JSON is
                // taken as null, so the null check below also covers a response that was never read
                // or can't be parsed.
                val response = fromJsonOrNull(result, CheckUpdateResponse::class.java)

                // A missing, unparsable or unsuccessful answer all give the same
                // update-check-failed snackbar and no serverConnectionCallback.
                if (response == null || !response.isSucceeded()) {
                    activity?.showSnackbar(
                            StatusConstants.UPDATE_CHECK_FAILED,
                            activity.resources.getString(R.string.sb_update_check_failed),
                            null)
                } else {

                    // The activity reads the user id, outdated flag, latest version and
                    // maintenance flag from this map under these keys.
                    val obj = HashMap<String, Any?>()

                    obj[StringConstants.CALLBACK_OBJ_KEY_USER_ID] = response.user_id
                    obj[StringConstants.CALLBACK_OBJ_KEY_IS_OUTDATED] = response.is_outdated
                    obj[StringConstants.CALLBACK_OBJ_KEY_LATEST_VERSION] = response.latest_version
                    obj[StringConstants.CALLBACK_OBJ_KEY_IS_UNDER_MAINTENANCE] = response.is_under_maintenance

                    // Only a successful check ends with UPDATE_CHECK_FINISHED; deciding what an
                    // outdated version or maintenance means is left to the activity.
                    activity?.serverConnectionCallback(StatusConstants.UPDATE_CHECK_FINISHED, obj)
                }
            }

            override fun cancel() {
                activity?.showSnackbar(
                        StatusConstants.UPDATE_CHECK_CANCELED,
                        activity.resources.getString(R.string.sb_update_check_canceled),
                        null)
            }

            // Reached only when no HTTP status was obtained; unlike the other outcomes it both
            // shows a snackbar and calls serverConnectionCallback with a null payload.
            override fun error() {
                activity?.showSnackbar(
                        StatusConstants.NETWORK_ERROR_OCCURRED,
                        activity.resources.getString(R.string.sb_network_error_occurred),
                        null)
                activity?.serverConnectionCallback(StatusConstants.NETWORK_ERROR_OCCURRED, null)
            }
        }).execute(URLConstants.API_URL_UPDATE_CHECK, messageBody)
    }

    /**
     * Requests the lab data with an empty JSON object, "{}", as the body and hands the lab_data
     * list to the activity on success.
     */
    fun downloadLabData() {

        val messageBody = JSONObject().toString()

        PostMessageTask(object: PostMessageTask.PostMessageTaskCallback {
            override fun preExecute() {}
            override fun cancel() {}
            override fun error() {}
            override fun postExecute(result: String?) {
                Utility.Debug.log(TAG, "-----:: response raw JSON: $result")

                val response = fromJsonOrNull(result, DownloadLabDataResponse::class.java)

                Utility.Debug.log(TAG, "-----:: response JSON: $response")

                // Unsuccessful or unreadable replies end here with no callback, so the activity is
                // never told that the download failed.
                if (response != null && response.isSucceeded()) {

                    val obj = HashMap<String, Any?>()

                    obj[StringConstants.CALLBACK_OBJ_KEY_LAB_DATA_LIST] = response.lab_data

                    activity?.serverConnectionCallback(StatusConstants.DOWNLOAD_LAB_DATA_FINISHED, obj)
                }
            }
        }).execute(URLConstants.API_URL_DOWNLOAD_LAB_DATA, messageBody)
    }

    /**
     * user.id must be set, since the !! throws before any request is made when it is null. The
     * body carries the current time in milliseconds, the location as built by LocationMessage and
     * the captured beacons, serialized by Gson.
     */
    fun uploadMonitoringData(user: User, location: Location, capturedBeacons: List<CapturedBeaconMessage>) {

        val msg = gson.toJson(
                UploadMonitoringDataMessage(
                        System.currentTimeMillis(),
                        user.id!!,
                        LocationMessage().makeMessage(location),
                        capturedBeacons))

        Utility.Debug.log(TAG, "uploadMonitoringData : $msg")

        PostMessageTask(object: PostMessageTask.PostMessageTaskCallback {
            override fun preExecute() {}
            override fun cancel() {}
            override fun error() {}
            override fun postExecute(result: String?) {
                Utility.Debug.log(TAG, "uploadMonitoringData : response raw JSON: $result")

                val response = fromJsonOrNull(result, UploadMonitoringDataResponse::class.java)

                Utility.Debug.log(TAG, "uploadMonitoringData : response JSON: $response")

                if (response != null && response.isSucceeded()) {

                    val obj = HashMap<String, Any?>()

                    obj[StringConstants.CALLBACK_OBJ_KEY_USER_LOCATION_TAG] = response.tag

                    // The returned location tag goes to the service, not the activity, so this
                    // reports back only when the helper was built with a service.
                    service?.serverConnectionCallback(StatusConstants.USER_LOCATION_UPDATED, obj)
                }
            }
        }).execute(URLConstants.API_URL_UPLOAD_MONITORING_DATA, msg)

    }

    /**
     * json must be a serialized JSON object starting with "{"; its first character is cut off and
     * replaced by an opening brace that holds qr_id.
     */
    fun fetchQRUrl(json: String, qrId: Int) {
        // Prepend the qr_id field to the given JSON object
        val body = json.substring(1)
        // For json {"room":"A"} and qrId 7 this gives {"qr_id":7,"room":"A"}.
        val jsonMessage = "{\"qr_id\":$qrId,$body"

        Utility.Debug.log(TAG, "-----:: fetchQRUrl ~~> $jsonMessage (${URLConstants.API_URL_FETCH_QR_URL})")

        PostMessageTask(object : PostMessageTask.PostMessageTaskCallback {
            override fun preExecute() {}
            override fun cancel() {}
            override fun error() {}
            override fun postExecute(result: String?) {
                Utility.Debug.log(TAG, "-------:: response raw JSON: $result")

                // Expects a JSON object with a boolean "status" and, when true, a string "url". A
                // null or malformed result, as a non-2xx answer or a page that is not JSON gives, is
                // dropped like an unsuccessful one.
                val resp = try { JSONObject(result ?: return) } catch (e: JSONException) { return }

                // optBoolean gives false when "status" is missing or can't be read as a boolean,
                // so such replies are dropped as well.
                if (resp.optBoolean("status") && resp.has("url")) {

                    val obj = HashMap<String, Any?>()

                    obj[StringConstants.CALLBACK_OBJ_KEY_QR_URL_FETCHED] = resp.getString("url")

                    activity?.serverConnectionCallback(StatusConstants.QR_URL_FETCHED, obj)
                }
            }
        }).execute(URLConstants.API_URL_FETCH_QR_URL, jsonMessage)

    }
}
