/*
 * Runs the app's main screen. On a plain launch it shows a splash fragment, asks for the agreement
 * and the runtime permissions, and then calls the server's update check. When launched with intent
 * data it skips the splash. The main fragments are built only after the check reports a current
 * build that is not under maintenance, or at once on the intent-data path. After building them,
 * the activity makes sure lab data is in the local DB, starts and binds the monitoring service,
 * and registers a receiver for that service's broadcasts. Fragments and the server helper report
 * back through fragmentCallback and serverConnectionCallback, which turn those results into tab
 * changes, DB writes and snackbars.
 */
package jp.dalrerex.ubi_lab.com_pus.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringServiceCallback
import jp.dalrerex.ubi_lab.com_pus.R
import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StatusConstants
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.constants.URLConstants
import jp.dalrerex.ubi_lab.com_pus.fragments.MapFragment
import jp.dalrerex.ubi_lab.com_pus.fragments.QRFragment
import jp.dalrerex.ubi_lab.com_pus.fragments.SearchFragment
import jp.dalrerex.ubi_lab.com_pus.fragments.SplashScreenFragment
import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.models.CapturedBeacons
import jp.dalrerex.ubi_lab.com_pus.models.User
import jp.dalrerex.ubi_lab.com_pus.models.message.LocationMessage
import jp.dalrerex.ubi_lab.com_pus.models.message.UploadMonitoringDataMessage
import jp.dalrerex.ubi_lab.com_pus.receivers.BeaconMonitoringBroadcastReceiver
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.utils.DBHelper
import jp.dalrerex.ubi_lab.com_pus.utils.ServerConnectionHelper
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import jp.dalrerex.ubi_lab.com_pus.utils.Utility
import jp.dalrerex.ubi_lab.com_pus.utils.removeFragmentSafely
import jp.dalrerex.ubi_lab.com_pus.utils.replaceFragmentSafely

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException

/**
 * Implements the splash listener so the splash fragment can tell this activity when it has been
 * created and when the user asks to retry.
 */
class MainActivity : AbstractActivity(), SplashScreenFragment.SplashScreenEventListener {

    /**
     * Tag for every debug log written by this activity.
     */
    val TAG = MainActivity::class.java.simpleName
    private var shownSnackbar: Snackbar? = null
    /**
     * Stays true until the search tab is first selected. That first selection loads the search
     * fragment's root page with an empty dir name; later selections keep whatever page is already
     * open.
     */
    private var isInitialLoad: Boolean = true

    /**
     * Chooses the start path in onCreate: true means skip the splash, agreement and update check,
     * and build the fragments directly.
     */
    private var isFromAnotherActivity: Boolean = false

    // Permissions
    private var isAllPermissionGranted = false

    // Dialogs
    var gpsSettingRequestDialog: AlertDialog? = null

    // DB
    private var dbHelper: DBHelper? = null

    // Fragments
    private var splashScreenFragment = SplashScreenFragment.getInstance()
    /**
     * Each fragment instance is created once with the activity and attached to its own container.
     * Switching tabs only changes container visibility, so each fragment keeps its state.
     */
    private var searchFragment = SearchFragment.getInstance()
    private var mapFragment = MapFragment.instance
    private var qrFragment = QRFragment.getInstance()

    // User Data
    private var user: User? = null

    // Preferences
    private var preferenceManager: TrayPreferencesManager? = null

    // Connection helper
    private var serverConnectionHelper: ServerConnectionHelper? = null
    /**
     * Mirrors the visible container. setQRScanner reads this flag to start or stop the camera
     * scan.
     */
    private var isQRFragmentShown = false
    /**
     * Lets onBackPressed step back through the search fragment's pages before leaving the
     * activity.
     */
    private var isSearchFragmentShown = false
    /**
     * Null until registered. The unregister method checks it so that it never unregisters twice.
     */
    private var notificationReceiver: ServiceBroadcastReceiver? = null

    // Services
    private var beaconMonitoringService: IComPusMonitoringService? = null
    /**
     * Holds the result of bindService. Unbinding and killing the service act only while this is
     * true.
     */
    private var isBeaconMonitoringServiceBound = false

    /**
     * Maps each bottom-nav item to exactly one visible container. Returning true accepts the
     * selection; any other item id returns false, so that item is not shown as selected.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.nav_item_search -> {
                    replaceFragments(true, false, false)
                    if (isInitialLoad) {
                        // Passes -1 when there is no user or the user has no id.
                        searchFragment.loadWebPageByDirName("", user?.id ?: -1)
                        isInitialLoad = false
                    }
                    return true
                }
                R.id.nav_item_map -> {
                    replaceFragments(false, true, false)
                    return true
                }
                R.id.nav_item_qr -> {
                    replaceFragments(false, false, true)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Last monitoring JSON, either built for a QR lookup or received from the service broadcast.
     * It is an empty string until one arrives.
     */
    var sensorDataJson: String = ""


    // -------------------------------------------------------------
    // Lifecycle methods
    // -------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // createInstances must run before getPreferences, because the user is read through the
        // preference manager it creates.
        createInstances()
        getPreferences()
        // Reads the intent before the branch below, which depends on isFromAnotherActivity.
        getIntentExtras()
        if (!isFromAnotherActivity) {
            showSplashScreen()
        } else {
            createMainFragments()
        }
    }

    override fun onStart() {
        super.onStart()
        Utility.Debug.log(TAG, "onStart()")
    }

    override fun onResume() {
        super.onResume()
        Utility.Debug.log(TAG, "onResume()")
        // Re-applies the tab state on every resume, so the camera scan restarts only when the QR
        // tab is the one showing.
        setQRScanner()
    }

    /**
     * Left with an empty body; no mode moves this activity anywhere.
     */
    override fun moveActivity(mode: Int, extras: Bundle) {}

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Unbinds and unregisters before super.onDestroy, while the activity is still a valid
        // context.
        unbindServices()
        unregisterNotificationBroadcastReceiver()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (isSearchFragmentShown) {
            // backPage returning true means the search fragment went back a page itself, so the
            // activity must not close.
            if (searchFragment.backPage()) {
                return
            }
        }
        super.onBackPressed()
    }

    // -------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------

    private fun createInstances() {
        dbHelper = DBHelper(this)
        preferenceManager = TrayPreferencesManager(this)
        // The helper gets only this activity; its other three arguments are null.
        serverConnectionHelper = ServerConnectionHelper(
            this,
            null,
            null,
            null
        )
    }

    private fun getPreferences() {
        // May be null when no user is stored; later writes through user?.id then do nothing.
        user = preferenceManager?.getUserModel()
        Utility.Debug.log(TAG, "getPreferences: ${user}")
    }

    private fun getIntentExtras() {
        // Reset first so the flag reflects only the current intent: any data URI means the launch
        // came from elsewhere.
        isFromAnotherActivity = false

        intent?.let {
            if (it.data != null) {
                isFromAnotherActivity = true
            }
        }
    }

    /**
     * Returns false and shows the agreement dialog when the user has not agreed. The dialog's
     * buttons then carry the flow on, so a caller must not continue on false.
     */
    private fun checkAgreement(): Boolean {
        val isAgreed = preferenceManager?.hasAgreement() ?: false
        if (!isAgreed) {
            requestAgreement()
        }

        return isAgreed
    }

    private fun requestAgreement() {
        val textView = TextView(this)
        textView.text = resources.getString(R.string.dialog_msg_agreement)
        textView.setPadding(50, 40, 50, 10)
        textView.textSize = 12F

        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.dialog_title_agreement))
                .setView(textView)
                .setIcon(resources.getDrawable(R.mipmap.ic_launcher, null))
                .setPositiveButton("同意する") { _, _ ->
                    preferenceManager?.updateAgreement(true)
                    // Continues the same way as onSplashScreenCreated. If permissions are missing,
                    // the request goes out and onRequestPermissionsResult calls checkUpdate once
                    // everything is granted.
                    if (checkRuntimePermissions()) {
                        checkUpdate()
                    }
                }
                .setNegativeButton("閉じる") { dialog, _ ->
                    preferenceManager?.updateAgreement(false)
                    dialog.dismiss()
                    finish()
                }
                .show()
    }


    // -------------------------------------------------------------
    // Permission control
    // -------------------------------------------------------------

    private fun checkRuntimePermissions(): Boolean {
        // Below API 23 permissions are granted at install time, so this skips straight to
        // returning true.
        if (Build.VERSION.SDK_INT >= 23) {
            Utility.Debug.log(TAG, "checkRuntimePermissions()")

            // Only the missing permissions are collected. For example, with both storage
            // permissions granted but not the camera, only CAMERA is requested.
            val permissions = ArrayList<String>()
            if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (!isPermissionGranted(Manifest.permission.CAMERA)) {
                permissions.add(Manifest.permission.CAMERA)
            }

            if (permissions.size > 0) {
                requestPermissions(permissions.toTypedArray())
                // False tells the caller to stop here; the flow resumes from the permission result
                // callback.
                return false
            }
        }

        return true
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions(permissions: Array<String>) {
        // Request code 0 is used, and onRequestPermissionsResult does not check the code.
        ActivityCompat.requestPermissions(this, permissions, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The answer is read as given, so a denial is not asked again at once; checkUpdate runs
        // only when everything was granted. An empty answer is a cancelled request.
        isAllPermissionGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (isAllPermissionGranted) {
            checkUpdate()
        }
    }

    // -------------------------------------------------------------
    // Fragment Control
    // -------------------------------------------------------------

    private fun showSplashScreen() {
        // The listener is set before the fragment is attached, so its created event can reach this
        // activity.
        splashScreenFragment.setSplashScreenEventListener(this)
        replaceFragmentSafely(
                splashScreenFragment,
                StringConstants.FRAGMENT_TAG_SPLASH,
                true,
                R.id.rlSplashScreenFragmentContainer
        )
    }

    private fun hideSplashScreen() {
        // Removes whatever occupies the splash container, using the close transition.
        removeFragmentSafely(
                false,
                R.id.rlSplashScreenFragmentContainer,
                FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        )
    }

    override fun onSplashScreenCreated() {
        // Short-circuits: the agreement dialog comes first, and permissions are requested only
        // once the user has agreed.
        if (checkAgreement() && checkRuntimePermissions()) {
            checkUpdate()
        }
    }

    override fun onRetryRequestCalled() {
        // Clears the error snackbar before the update check runs again.
        dismissSnackbar()
        checkUpdate()
    }

    private fun createMainFragments() {
        Utility.Debug.log(TAG, "createMainFragments")
        if (checkRuntimePermissions()) {
            // An id of -1 sends the flow back to the update check instead of building tabs. A null
            // user fails this comparison and goes on to build the tabs.
            if (user?.id == -1) {
                checkUpdate()
            } else {
                // The listener is set before selectedItemId, so selecting the map item runs
                // replaceFragments and leaves only the map container visible.
                bnvMainMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
                bnvMainMenu.selectedItemId = R.id.nav_item_map
                bnvMainMenu.visibility = View.VISIBLE

                // All three fragments are attached together; which one is seen depends only on
                // container visibility.
                replaceFragmentSafely(
                    searchFragment,
                    StringConstants.FRAGMENT_TAG_SEARCH,
                    true,
                    R.id.rlSearchFragmentContainer
                )
                replaceFragmentSafely(
                    mapFragment,
                    StringConstants.FRAGMENT_TAG_MAP,
                    true,
                    R.id.rlMapFragmentContainer
                )
                replaceFragmentSafely(
                    qrFragment,
                    StringConstants.FRAGMENT_TAG_QR,
                    true,
                    R.id.rlQRFragmentContainer
                )

                // Runs only after the fragments are attached: lab data check, service start and
                // bind, receiver, then the GPS prompt. checkBluetoothState always returns true, so
                // checkGPSState always runs here.
                checkLabData()
                startServices()
                registerNotificationBroadcastReceiver()
                if (checkBluetoothState()) {
                    checkGPSState()
                }
            }
        }
    }

    /**
     * The first true flag wins, in the order search, map, QR; if all three are false, nothing
     * changes. Setting selectedItemId keeps the nav highlight in step with the shown container,
     * and replaceFragments is also called directly.
     */
    private fun forceReplaceFragments(
            isSearchFragmentVisible: Boolean,
            isMapFragmentVisible: Boolean,
            isQRFragmentVisible: Boolean
    ) {
        var itemId : Int? = null
        if (isSearchFragmentVisible) {
            itemId = R.id.nav_item_search
        } else if (isMapFragmentVisible) {
            itemId = R.id.nav_item_map
        } else if (isQRFragmentVisible) {
            itemId = R.id.nav_item_qr
        }
        itemId?.let {
            bnvMainMenu.selectedItemId = it
            replaceFragments(isSearchFragmentVisible, isMapFragmentVisible, isQRFragmentVisible)
        }
    }

    private fun replaceFragments(
            isSearchFragmentVisible: Boolean,
            isMapFragmentVisible: Boolean,
            isQRFragmentVisible: Boolean
    ) {
        // GONE takes the hidden containers out of the layout rather than just making them
        // transparent.
        rlSearchFragmentContainer.visibility = if (isSearchFragmentVisible) View.VISIBLE else View.GONE
        rlMapFragmentContainer.visibility = if (isMapFragmentVisible) View.VISIBLE else View.GONE
        rlQRFragmentContainer.visibility = if (isQRFragmentVisible) View.VISIBLE else View.GONE

        isQRFragmentShown = isQRFragmentVisible
        isSearchFragmentShown = isSearchFragmentVisible

        // The camera state follows the new visibility right away, so the scan stops as soon as the
        // QR tab is left.
        setQRScanner()
    }

    /**
     * The scanner runs only while the QR container is visible.
     */
    private fun setQRScanner() {
        if (isQRFragmentShown) {
            qrFragment.startScan()
        } else {
            qrFragment.stopScan()
        }
    }


    /**
     * Routes fragment events by id. Ids other than these three are ignored.
     */
    override fun fragmentCallback(callbackId: Int, obj: HashMap<String, Any?>) {
        if (callbackId == StatusConstants.CALLBACK_ID_QR_CAPTURED) {
            decodeQRCode((obj[StringConstants.CALLBACK_OBJ_KEY_CAPTURED_QR_VALUE] as String?))
        } else if (callbackId == StatusConstants.CALLBACK_ID_LAB_SELECTED_ON_MAP) {
            val labId = obj[StringConstants.CALLBACK_OBJ_KEY_LAB_ID_SELECTED_ON_MAP] as Int?
            forceReplaceFragments(true, false, false)
            // Builds a path from the lab id; for example, lab 12 gives "12/0/". The search tab is
            // forced visible first.
            searchFragment.loadWebPageByDirName("${labId}/0/", user?.id ?: -1)
        } else if (callbackId == StatusConstants.DOWNLOAD_LAB_DATA_REQUESTED) {
            // The snackbar mode reuses the callback id, which showSnackbar styles in its default
            // gray.
            showSnackbar(callbackId, "Map data updating...", null)
            serverConnectionHelper?.downloadLabData()
        }
    }

    private fun decodeQRCode(url: String?) {
        Utility.Debug.log(TAG, "-----:: decodeQRCode: url = $url")
        // Accepts only strings containing the QR base. The base and every slash are removed and
        // the rest is parsed as an int. For example, base + "42/" becomes "42" and then 42, while
        // any non-numeric remainder gives null.
        if (url?.contains(URLConstants.QR_URL_BASE) == true) {
            val qrId = url.replace(URLConstants.QR_URL_BASE, "").replace("/", "").toIntOrNull()

            qrId?.let {
                Utility.Debug.log(TAG, "-----:: fragmentCallback[CALLBACK_ID_QR_CAPTURED] qrId = $qrId")
                Utility.Debug.log(TAG, "-----:: fragmentCallback[CALLBACK_ID_QR_CAPTURED] user = $user")

                val gson = Gson()
                // The upload message carries the current time, the user id, a dummy location and
                // an empty beacon list. The !! throws when the user or its id is null.
                sensorDataJson = gson.toJson(
                    UploadMonitoringDataMessage(
                        timestamp = System.currentTimeMillis(),
                        user_id = user?.id!!,
                        location = LocationMessage().makeDummy(),
                        beacons = CapturedBeacons().createEmptyMessage()
                    )
                )

                serverConnectionHelper?.fetchQRUrl(sensorDataJson, qrId)
                // Returns from decodeQRCode, so the run block below runs only when the id did not
                // parse.
                return
            } ?: run {
                showSnackbar(StatusConstants.UNKNOWN_QR_CAPTURED, "unknown QR Code captured.\nPlease try again.", null)
                // Re-applies the scanner state so scanning continues while the QR tab stays
                // visible.
                setQRScanner()
            }
        } else {
            showSnackbar(StatusConstants.UNKNOWN_QR_CAPTURED, "unknown QR Code captured.\nPlease try again.", null)
            setQRScanner()
        }
    }

    // -------------------------------------------------------------
    // Check device
    // -------------------------------------------------------------

    override fun showSnackbar(mode: Int, message: String?, obj: Any?) {
        // The mode picks the style. Network errors stay until dismissed, in the error color. Other
        // known modes last LENGTH_LONG. Any mode not listed, or a null message, shows nothing.
        var showSnack = true
        var duration = Snackbar.LENGTH_LONG
        var color = R.color.colorGray20

        when (mode) {
            StatusConstants.NETWORK_ERROR_OCCURRED -> {
                showSnack = true
                duration = Snackbar.LENGTH_INDEFINITE
                color = R.color.colorErrorNormal
            }
            StatusConstants.UNKNOWN_QR_CAPTURED,
            StatusConstants.UPDATE_CHECK_FAILED,
            StatusConstants.SNACKBAR_MODE_BLE_NOT_SUPPORTED -> {
                showSnack = true
                color = R.color.colorErrorNormal
            }
            StatusConstants.UPDATE_CHECK_CANCELED,
            StatusConstants.DOWNLOAD_LAB_DATA_REQUESTED -> showSnack = true
            else -> showSnack = false
        }

        if (showSnack && message != null) {
            val snackbar = Snackbar.make(clContainer, message, duration)
            val snackbarView = snackbar.view
            snackbarView.setBackgroundColor(resources.getColor(color, null))
            // The text view is looked up through the support design id so its text can be forced
            // to white over the custom background.
            val textView = snackbarView.findViewById<View>(android.support.design.R.id.snackbar_text) as TextView
            textView.setTextColor(Color.WHITE)
            snackbar.show()

            // Only the latest snackbar is kept, so dismissSnackbar closes that one alone.
            shownSnackbar = snackbar
        }
    }

    private fun dismissSnackbar() {
        shownSnackbar?.dismiss()
    }

    /**
     * Returns true only when GPS is on. Otherwise it returns false and shows a non-cancelable
     * dialog, unless one is already showing, so repeated checks do not stack dialogs.
     */
    private fun checkGPSState(): Boolean {
        if (Utility.Location.isGPSEnabled(this)) {
            return true
        } else {
            if (gpsSettingRequestDialog == null || gpsSettingRequestDialog?.isShowing == false) {
                gpsSettingRequestDialog = AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("位置情報取得機能が無効になっています。")
                        .setMessage("com-pus では位置情報を利用します。有効化しますか？")
                        .setPositiveButton("設定画面へ") { _, _ ->
                            val action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                            val intent = Intent(action)
                            // The settings screen returns to onActivityResult, which reads the GPS
                            // state again.
                            startActivityForResult(intent, StatusConstants.ACTIVITY_REQUEST_ID_ENABLE_GPS)
                        }
                        .setNegativeButton("アプリを終了") { _, _ ->
                            finish()
                        }
                        .show()
            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not used; after returning from the Bluetooth or GPS screen, the state is
        // simply read again.
        if (requestCode == StatusConstants.ACTIVITY_REQUEST_ID_ENABLE_BLUETOOTH || requestCode == StatusConstants.ACTIVITY_REQUEST_ID_ENABLE_GPS) {
            Utility.Debug.log(TAG, "onActivityResult")
            if (checkBluetoothState()) {
                checkGPSState()
            }
        }
    }

    // -------------------------------------------------------------
    // Server-related
    // -------------------------------------------------------------

    @SuppressLint("HardwareIds")
    private fun checkUpdate() {
        Utility.Debug.log(TAG, "checkUpdate()")
        try {
            // Sends 15 and the device's ANDROID_ID. A JSONException is only printed, and the
            // splash stays as it is.
            serverConnectionHelper?.checkUpdate(
                15,
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun serverConnectionCallback(callbackId: Int, obj: HashMap<String, Any?>?) {
        Utility.Debug.log(TAG, "serverConnectionCallback")
        if (callbackId == StatusConstants.NETWORK_ERROR_OCCURRED) {
            // A network error only changes the splash indicator. The splash stays up so the user
            // can retry.
            splashScreenFragment.changeStatusIndicator(true)
        } else if (callbackId == StatusConstants.UPDATE_CHECK_FINISHED) {
            // The server's user id overwrites the stored one; with a null user this assignment
            // does nothing.
            user?.id = obj?.get(StringConstants.CALLBACK_OBJ_KEY_USER_ID) as Int?
            val isOutdated = obj?.get(StringConstants.CALLBACK_OBJ_KEY_IS_OUTDATED) as Boolean?
            val isUnderMaintenance = obj?.get(StringConstants.CALLBACK_OBJ_KEY_IS_UNDER_MAINTENANCE) as Boolean?
            val latestVersion = obj?.get(StringConstants.CALLBACK_OBJ_KEY_LATEST_VERSION) as Float?

            if (isOutdated != null && isUnderMaintenance != null && latestVersion != null) {
                if (isOutdated || isUnderMaintenance) {
                    // Hides the splash loading view before the blocking dialog, which only lets
                    // the user leave or update.
                    splashScreenFragment.hideLoadingContainer()
                    showUpdateRequestDialog(isUnderMaintenance, latestVersion)
                } else {
                    // Order matters: the user is saved with its new id before the splash is
                    // removed and createMainFragments reads the id.
                    saveUserModel(user)
                    hideSplashScreen()
                    createMainFragments()
                }
            }
        } else if (callbackId == StatusConstants.DOWNLOAD_LAB_DATA_FINISHED) {
            // The received list replaces the stored lab data as a whole before both maps redraw.
            // Each redraw labels every cell, so the selected area's map is drawn last.
            val labData = obj?.get(StringConstants.CALLBACK_OBJ_KEY_LAB_DATA_LIST) as List<*>?
            labData?.let {
                // Saved before the redraw, so the maps are drawn from the new data.
                saveLabData(it)
                mapFragment.updateFloorFusionMap()
                mapFragment.updateFloorGeneralMap()
            }
        } else if (callbackId == StatusConstants.QR_URL_FETCHED) {
            // The cast is non-null, so a missing URL throws here. The search tab is then shown
            // with the fetched page.
            val url = obj?.get(StringConstants.CALLBACK_OBJ_KEY_QR_URL_FETCHED) as String
            forceReplaceFragments(true, false, false)
            searchFragment.loadWebPageByURL(url)
        }
    }

    private fun showUpdateRequestDialog(isUnderMaintenance: Boolean, latestVersion: Float) {
        // latestVersion is formatted into the update message; maintenance uses a fixed message.
        val message = if (isUnderMaintenance) {
            getString(R.string.dialog_msg_maintenance)
        } else {
            getString(R.string.dialog_msg_update, latestVersion)
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(resources.getString(R.string.dialog_title_error))
                .setMessage(message)
                .setIcon(resources.getDrawable(R.mipmap.ic_launcher, null))
                .setNegativeButton(getString(R.string.action_finish_app)) { _, _ ->
                    finish()
                }

        // A maintenance dialog offers only the finish button; an outdated build also gets the
        // update button.
        if (!isUnderMaintenance) {
            alertDialogBuilder.setPositiveButton(resources.getText(R.string.action_update)) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW)
                // Opens this package's store details page and closes the app, so the old build is
                // not used further.
                intent.data = Uri.parse("market://details?id=jp.dalrerex.ubi_lab.com_pus")
                startActivity(intent)
                finish()
            }
        }

        alertDialogBuilder.show()
    }

    private fun saveUserModel(user: User?) {
        // A null user is not saved.
        user?.let { preferenceManager?.saveUserModel(it) }
    }

    // -------------------------------------------------------------
    // General map data (DB-related)
    // -------------------------------------------------------------

    private fun checkLabData() {
        // The DB is closed before any download starts, and the download happens only when no lab
        // data is stored.
        val db = dbHelper?.openDB()
        db?.let {
            val isLabDataExisted = dbHelper?.checkLabData(db) ?: false
            dbHelper?.closeDB(db)

            if (!isLabDataExisted) {
                serverConnectionHelper?.downloadLabData()
            }
        }
    }

    private fun saveLabData(labData: List<*>) {
        Utility.Debug.log(TAG, "-----:: saveLabData")
        val db = dbHelper?.openDB()
        db?.let {
            // The old rows are removed before saving, so the stored lab data is exactly the
            // received list.
            dbHelper?.removeLabData(db)
            dbHelper?.saveLabData(db, labData)
            dbHelper?.closeDB(db)
        }
    }


    private fun startServices() {
        Utility.Debug.log(TAG, "------- startServices")
        val beaconMonitoringServiceIntent = Intent(this, ComPusMonitoringService::class.java)

        // Resident monitoring is started only when the service is not already running. Binding
        // then happens every time; BIND_AUTO_CREATE creates the service if needed.
        if (!Utility.Service.isServiceRunning(this, ComPusMonitoringService::class.java.name)) {
            ComPusMonitoringService().startResidentMonitoring(this, false)
        }

        isBeaconMonitoringServiceBound = bindService(
            beaconMonitoringServiceIntent,
            beaconMonitoringServiceConnection,
            BIND_AUTO_CREATE
        )
    }

    private fun killResidentService() {
        Utility.Debug.log(TAG, "killResidentService")
        // Acts only while the service is running and bound; a RemoteException is printed and
        // ignored.
        if (Utility.Service.isServiceRunning(this, ComPusMonitoringService::class.java.name) && isBeaconMonitoringServiceBound) {
            try {
                beaconMonitoringService?.killService()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    private fun stopServices() {
        Utility.Debug.log(TAG, "stopServices")
        if (Utility.Service.isServiceRunning(this, ComPusMonitoringService::class.java.name)) {
            // Stops the service only when it is found running.
            stopService(Intent(this, ComPusMonitoringService::class.java))
        }
    }

    private fun unbindServices() {
        Utility.Debug.log(TAG, "unbindServices")
        // The flag is cleared after unbinding, so a second call does nothing.
        if (Utility.Service.isServiceRunning(this, ComPusMonitoringService::class.java.name) && isBeaconMonitoringServiceBound) {
            unbindService(beaconMonitoringServiceConnection)
            isBeaconMonitoringServiceBound = false
        }
    }

    /**
     * On connect, the binder is wrapped in the AIDL proxy and beacon monitoring starts with this
     * activity's callback and the receiver class name. On disconnect, only the proxy reference is
     * cleared.
     */
    private val beaconMonitoringServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Utility.Debug.log(TAG, "ServiceConnection: onServiceDisconnected")
            beaconMonitoringService = null
        }

        override fun onServiceConnected(name: ComponentName, iBinder: IBinder) {
            Utility.Debug.log(TAG, "ServiceConnection: onServiceConnected : $iBinder")
            beaconMonitoringService = IComPusMonitoringService.Stub.asInterface(iBinder)
            Utility.Service.startBeaconMonitoring(
                beaconMonitoringService,
                beaconMonitoringServiceCallback,
                BeaconMonitoringBroadcastReceiver::class.java.name
            )
        }
    }

    /**
     * Every method of this callback has an empty body, so region events from the service are
     * ignored by this activity.
     */
    private val beaconMonitoringServiceCallback = object : IComPusMonitoringServiceCallback.Stub() {
        override fun notifyStartedMonitoring(region: BeaconRegion) {}

        override fun notifyEnterRegion(region: BeaconRegion) {}

        override fun notifyExitRegion(region: BeaconRegion) {}

        override fun notifyDeterminedState(region: BeaconRegion, status: String) {}

        override fun notifyError(region: BeaconRegion, error: Int) {}
    }


    // -------------------------------------------------------------
    // Broadcast receiver
    // -------------------------------------------------------------

    private fun registerNotificationBroadcastReceiver() {
        // A new receiver is created and registered for the two service actions listed in its
        // filter.
        notificationReceiver = ServiceBroadcastReceiver()
        registerReceiver(notificationReceiver, notificationReceiver?.getIntentFilter())
    }

    private fun unregisterNotificationBroadcastReceiver() {
        // Unregisters only if registered, then clears the field so a repeated call is harmless.
        notificationReceiver?.let {
            unregisterReceiver(notificationReceiver)
            notificationReceiver = null
        }
    }

    private inner class ServiceBroadcastReceiver : BroadcastReceiver() {
        /**
         * Accepts the service's data broadcast and its user-location broadcast.
         */
        fun getIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(StringConstants.ACTION_DATA_SEND_FROM_SERVICE)
            filter.addAction(StringConstants.ACTION_USER_LOCATION_UPDATE_FROM_SERVICE)
            return filter
        }

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == StringConstants.ACTION_DATA_SEND_FROM_SERVICE) {
                val sensorDataJson = intent.getStringExtra(StringConstants.CALLBACK_OBJ_KEY_SERVICE_JSON_DATA)
                // A missing extra is stored as an empty string. The GPS state is then checked
                // again on each data broadcast.
                this@MainActivity.sensorDataJson = sensorDataJson.orEmpty()
                if (checkBluetoothState()) {
                    checkGPSState()
                }
            } else if (action == StringConstants.ACTION_USER_LOCATION_UPDATE_FROM_SERVICE) {
                Utility.Debug.log(TAG, "onReceive : ACTION_USER_LOCATION_UPDATE_FROM_SERVICE")
                // Passed to the map unchanged; nothing happens if the extra is absent.
                val locationTag = intent.getStringExtra(StringConstants.CALLBACK_OBJ_KEY_USER_LOCATION_TAG)
                locationTag?.let { mapFragment.updateUserLocation(it) }
            }
        }
    }

    // Bluetooth is not checked; the device is always treated as ready
    private fun checkBluetoothState() : Boolean {
        return true
    }
}
