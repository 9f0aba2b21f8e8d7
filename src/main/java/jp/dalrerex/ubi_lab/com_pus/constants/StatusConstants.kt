package jp.dalrerex.ubi_lab.com_pus.constants

/**
 * A constants class for status variables
 */
object StatusConstants {
    //callback constants
    val CALLBACK_ID_LAB_SELECTED_ON_MAP = 4402
    val CALLBACK_ID_QR_CAPTURED = 4401

    //Activity request IDs
    val ACTIVITY_REQUEST_ID_ENABLE_BLUETOOTH = 1000
    val ACTIVITY_REQUEST_ID_ENABLE_GPS = 1001

    //Snackbar modes
    val SNACKBAR_MODE_BLE_NOT_SUPPORTED = 1400

    //Update check return codes
    val UPDATE_CHECK_FINISHED = 2201
    val DOWNLOAD_LAB_DATA_FINISHED = 2202
    val QR_URL_FETCHED = 2203
    val USER_LOCATION_UPDATED = 2204

    val UPDATE_CHECK_FAILED = 2401
    val DOWNLOAD_LAB_DATA_FAILED = 2402
    val UNKNOWN_QR_CAPTURED = DOWNLOAD_LAB_DATA_FAILED

    val NETWORK_ERROR_OCCURRED = 2409

    val UPDATE_CHECK_CANCELED = 2501
    val DOWNLOAD_LAB_DATA_CANCELED = 2502

    val DOWNLOAD_LAB_DATA_REQUESTED = 2602
}
