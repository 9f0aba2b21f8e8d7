/*
 * Holds the string names that the app's parts must agree on: broadcast actions from service to
 * activity, SQLite database and table names, SharedPreferences file and keys, intent extra and
 * callback-map keys, and fragment tags. Sender and reader use the same constant, so a change
 * affects both sides at once, but values already saved under an old database or preference name
 * would no longer be found.
 */
package jp.dalrerex.ubi_lab.com_pus.constants

/**
 * A constants class for string variables
 */
object StringConstants {
    //BLE monitoring UUID
    val BEACON_UUID = "00000000-1234-1234-ABCD-123456789ABC"

    //from service to activity
    val ACTION_DATA_SEND_FROM_SERVICE = "action__data_send_from_service"
    val ACTION_USER_LOCATION_UPDATE_FROM_SERVICE = "action__user_location_update_from_service"

    //Database
    val SQLITE_DB = "com_pus_db"
    val SQLITE_TABLE_LAB = "com_pus_lab"

    //SharedPreference
    val SHARED_PREF_NAME_USER = "pref__user"
    val SHARED_PREF_KEY_USER_ID = "pref__user_id"
    val SHARED_PREF_KEY_AGREEMENT = "pref__agreement"

    //Intent extra keys
    val INTENT_EXTRA_KEY_IS_START_AT_BOOT_COMPLETE = "intent_extra_key_is_start_at_boot_complete"

    //Bundle keys
    val CALLBACK_OBJ_KEY_IS_UNDER_MAINTENANCE = "callback__is_under_maintenance"
    /**
     * Keys into the HashMap passed to the serverConnectionCallback and fragmentCallback methods;
     * the reader must look a value up with the same constant the sender used.
     */
    val CALLBACK_OBJ_KEY_IS_OUTDATED = "callback__is_outdated"
    val CALLBACK_OBJ_KEY_LATEST_VERSION = "callback__latest_version"
    val CALLBACK_OBJ_KEY_USER_ID = "callback__user_id"
    val CALLBACK_OBJ_KEY_LAB_DATA_LIST = "callback__user_id"
    val CALLBACK_OBJ_KEY_QR_URL_FETCHED = "callback__qr_url_fetched"
    val CALLBACK_OBJ_KEY_LAB_ID_SELECTED_ON_MAP = "callback__lab_id_selected_on_map"
    val CALLBACK_OBJ_KEY_CAPTURED_QR_VALUE = "callback__captured_qr_value"
    val CALLBACK_OBJ_KEY_SERVICE_JSON_DATA = "callback__service_json_data"
    val CALLBACK_OBJ_KEY_USER_LOCATION_TAG = "user_location_tag"

    //Fragments
    val FRAGMENT_TAG_MAP = "fragment_tag_map"
    val FRAGMENT_TAG_QR = "fragment_tag_qr"
    val FRAGMENT_TAG_SPLASH = "fragment_tag_splash"
    val FRAGMENT_TAG_SEARCH = "fragment_tag_search"
}
