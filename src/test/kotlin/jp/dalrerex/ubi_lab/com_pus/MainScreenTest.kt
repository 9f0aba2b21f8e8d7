/*
 * Exercises the main screen once launchMainScreen has brought it up: the bottom navigation's three
 * containers, the map's area tabs and lab cells, lab pages in the WebView, the QR scanner's
 * results, and the GPS check raised by the service broadcast. Helper extensions find views, read a
 * map cell's label by its tag, and switch tabs, idling the looper so the handlers have run before
 * each assertion. Lab data reaches the map from the server and also through DBHelper, which some
 * tests write to directly and then bring onto the screen by switching area tabs. Page loads are
 * observed through the shadow WebView's last loaded URL, and WebView callbacks are driven by hand
 * through its clients.
 */
package jp.dalrerex.ubi_lab.com_pus

import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.location.LocationManager
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.sun.net.httpserver.HttpServer
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.click
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.collectSnackbars
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.idle
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.latestDialog
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.launchMainScreen
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.server
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.constants.URLConstants
import jp.dalrerex.ubi_lab.com_pus.fragments.QRFragment
import jp.dalrerex.ubi_lab.com_pus.models.Lab
import jp.dalrerex.ubi_lab.com_pus.utils.DBHelper
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/** Jobs 5-10 and 14: the main screen's tabs, map, lab pages, QR scanner and GPS check. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Expected URLs are built from the app's own host constant, so they match whatever port the
     * server took.
     */
    private val host get() = "http://" + URLConstants.SERVER_HOST
    /**
     * Read on each use, since the user is saved only after the launch.
     */
    private val userId get() = TrayPreferencesManager(app).getUserModel().id

    private fun MainActivity.view(id: Int) = findViewById<View>(id)!!
    /**
     * A map cell is found by its tag, such as 0_3_1, and its label is the TextView at child 0; the
     * result is null if the tag is absent or the cell has no such child.
     */
    private fun MainActivity.label(tag: String) = view(R.id.rlMapFragmentContainer).findViewWithTag<View>(tag)
            .let { (it as? android.view.ViewGroup)?.getChildAt(0) as? TextView }?.text?.toString()
    private fun MainActivity.webView() = findViewById<WebView>(R.id.webViewSearch)!!
    /**
     * Setting selectedItemId runs the navigation listener, and idle lets the work it posts finish.
     */
    private fun MainActivity.select(item: Int) {
        findViewById<BottomNavigationView>(R.id.bnvMainMenu)!!.selectedItemId = item
        idle()
    }
    /**
     * Selecting an area tab redraws the map for that area before the helper returns.
     */
    private fun MainActivity.area(position: Int) {
        findViewById<TabLayout>(R.id.tlAreaSelector)!!.getTabAt(position)!!.select()
        idle()
    }

    private fun mainScreenWithLabs(): MainActivity {
        val activity = launchMainScreen().get()
        // Cell 0_3_1 carries this name only once the server's lab data has been stored and drawn,
        // so the wait marks that point.
        waitFor("lab data") { activity.label("0_3_1") == "情報ネットワーク研究室" }
        return activity
    }

    @Test
    fun tabsSwitchContainersLoadTheDefaultPageOnceAndRunTheScannerOnlyOnTheQrTab() {
        // A back-facing camera with id 0 gives the scanner a camera to open when the QR tab is
        // chosen.
        val info = Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK }
        ShadowCamera.addCameraInfo(0, info)
        val activity = launchMainScreen().get()
        fun shown() = listOf(R.id.rlSearchFragmentContainer, R.id.rlMapFragmentContainer, R.id.rlQRFragmentContainer)
                .map { activity.view(it).visibility == View.VISIBLE }
        // Only the map container is visible at first, in the order search, map, QR.
        assertEquals(listOf(false, true, false), shown())

        activity.select(R.id.nav_item_search)
        assertEquals(listOf(true, false, false), shown())
        // The search tab loads the lab list with the user's id as its default page.
        assertEquals("$host/lab/?user_id=$userId", shadowOf(activity.webView()).lastLoadedUrl)

        activity.select(R.id.nav_item_qr)
        assertEquals(listOf(false, false, true), shown())
        waitFor("camera") { ShadowCamera.getLastOpenedCameraId() == 0 }
        activity.select(R.id.nav_item_search)
        // Coming back from the QR tab, the default page is still the last loaded URL.
        assertEquals("$host/lab/?user_id=$userId", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun labDataFillsTheMapAndTheReloadButtonReplacesIt() {
        val activity = mainScreenWithLabs()
        // A cell without a lab shows the label -.
        assertEquals("-", activity.label("0_3_0"))
        val db = DBHelper(app)
        // A lab written straight into the database shows only once the map is read again;
        // switching to area 1 and back to 0 does that.
        db.openDB()!!.let {
            db.saveLabData(it, listOf(Lab(99, "old lab", "gone after a reload", 0, 0, 3, 0, "0_3_0")))
            db.closeDB(it)
        }
        activity.area(1)
        activity.area(0)
        assertEquals("old lab", activity.label("0_3_0"))

        val snackbars = mutableListOf<String>()
        collectSnackbars(activity, snackbars)
        click(activity.view(R.id.ivMapReloadButton))
        // The reload button announces itself with a snackbar before the new data arrives.
        assertEquals(listOf("Map data updating..."), snackbars)
        // After the reload the server's data replaces the written row, so 0_3_0 returns to - and
        // 0_3_1 keeps the server's lab.
        waitFor("reloaded map") { activity.label("0_3_0") == "-" }
        assertEquals("情報ネットワーク研究室", activity.label("0_3_1"))
    }

    @Test
    fun areaTabsShowTheirBuildingsCellsAndLabs() {
        val activity = mainScreenWithLabs()
        // Building names are read left then right.
        fun buildings() = listOf(R.id.tvLeftBuildingName, R.id.tvRightBuildingName)
                .map { activity.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf("B棟", "A棟"), buildings())
        activity.area(1)
        assertEquals(listOf("D棟", "C棟"), buildings())
        assertEquals("Plant Genetics Lab", activity.label("0_3_3"))
        assertEquals("-", activity.label("0_3_1"))
        // Cells that the current area does not use are GONE rather than shown empty.
        assertEquals(View.VISIBLE, activity.view(R.id.llRoom_0_3_3).visibility)
        assertEquals(View.GONE, activity.view(R.id.llRoom_0_3_2).visibility)

        activity.area(2)
        assertEquals("F棟", activity.findViewById<TextView>(R.id.tvLeftBuildingName)!!.text.toString())
        // Area 2 shows the top cell 9_1_9 and hides 0_7_0, which area 0 shows again at the end.
        assertEquals(View.VISIBLE, activity.view(R.id.llRoom_9_1_9).visibility)
        assertEquals(View.GONE, activity.view(R.id.llRoom_0_7_0).visibility)

        activity.area(3)
        // Area 3 swaps the general grid for the fusion grid, whose cells have tags starting with
        // 10_ and 11_.
        assertEquals(View.GONE, activity.view(R.id.glGeneralMapContainer).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.glFusionMapContainer).visibility)
        assertEquals("融合科学研究室", activity.label("10_2_0"))
        assertEquals("Energy Systems Lab", activity.label("11_4_1"))

        activity.area(0)
        assertEquals(listOf("B棟", "A棟"), buildings())
        assertEquals(View.VISIBLE, activity.view(R.id.llRoom_0_7_0).visibility)
    }

    @Test
    fun aLabCellOpensItsSummaryAndItsPage() {
        val activity = mainScreenWithLabs()
        // Tapping a cell opens a dialog with its lab's description as the message.
        click(activity.view(R.id.llRoom_0_3_1))
        val dialog = latestDialog()!!
        assertEquals("無線ネットワークと分散システムの研究。", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("詳細を見る", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The positive button switches to the search container and loads that lab's page with the
        // user's id.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(View.VISIBLE, activity.view(R.id.rlSearchFragmentContainer).visibility)
        assertEquals("$host/lab/1/0/?user_id=$userId", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun cellsWithoutALabAndSpacerSeatsOpenNothingButTheTopCell() {
        val activity = mainScreenWithLabs()
        val db = DBHelper(app)
        db.openDB()!!.let {
            // Adds a lab at 0_4_2 with the description - and one at the top cell 9_1_9; area 2
            // then reads them.
            db.saveLabData(it, listOf(Lab(90, "spacer lab", "-", 2, 4, 4, 0, "0_4_2"), Lab(91, "top lab", "roof", 2, 4, 9, 9, "9_1_9")))
            db.closeDB(it)
        }
        activity.area(2)
        val before = latestDialog()
        // Cell 0_5_1 has no lab and opens no dialog.
        click(activity.view(R.id.llRoom_0_5_1))
        // performClick is called directly because click asserts that a listener took the tap,
        // which this cell need not do.
        activity.view(R.id.llRoom_0_4_2).performClick()
        idle()
        // Neither tap raised a dialog, while the top cell's tap does, with its description.
        assertSame(before, latestDialog())
        click(activity.view(R.id.llRoom_9_1_9))
        assertNotSame(before, latestDialog())
        assertEquals("roof", latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun labPagesShowTheirLoadingAndBackStepsThroughThemBeforeLeaving() {
        val activity = launchMainScreen().get()
        activity.select(R.id.nav_item_search)
        val webView = activity.webView()
        // The WebView's clients are called by hand: onPageStarted shows the loading overlay,
        // progress goes to the bar, and onPageFinished hides the overlay.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "$host/lab/", null)
        assertEquals(View.VISIBLE, activity.view(R.id.rlLoading).visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.pbLoading)!!.progress)
        client.onPageFinished(webView, "$host/lab/")
        assertEquals(View.GONE, activity.view(R.id.rlLoading).visibility)
        // With a lab page current, back loads the list page and keeps the activity.
        client.onPageStarted(webView, "$host/lab/1/0/", null)

        activity.onBackPressed()
        assertEquals("$host/lab/", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        // Once the list page is current again, back finishes the activity; each back is preceded
        // by the onPageStarted that sets the page.
        client.onPageStarted(webView, "$host/lab/", null)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aQrCodeOfOursOpensItsLabPageAndAnyOtherIsRefused() {
        val activity = launchMainScreen().get()
        activity.select(R.id.nav_item_qr)
        // Found by its tag after the QR tab has been selected.
        val qr = activity.supportFragmentManager.findFragmentByTag(StringConstants.FRAGMENT_TAG_QR) as QRFragment
        val snackbars = mutableListOf<String>()
        collectSnackbars(activity, snackbars)
        // A foreign host and a path under QR_URL_BASE with x in place of a number are both refused
        // with the same snackbar, and the QR container stays visible.
        qr.handleResult(Result("http://other.example/qr/22/", null, null, BarcodeFormat.QR_CODE))
        qr.handleResult(Result(URLConstants.QR_URL_BASE + "x/", null, null, BarcodeFormat.QR_CODE))
        idle()
        assertEquals(List(2) { "unknown QR Code captured.\nPlease try again." }, snackbars)
        assertEquals(View.VISIBLE, activity.view(R.id.rlQRFragmentContainer).visibility)

        // An error page in place of the answer is dropped; the next scan's answer comes after it.
        val port = URLConstants.SERVER_HOST.substringAfter(':').toInt()
        // A JDK HttpServer on the app's port answers every path with 500 and no body, length -1;
        // answered is set on its own thread, hence the AtomicBoolean.
        val answered = AtomicBoolean()
        server.stop()
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).run {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close(); answered.set(true) }
            start()
            qr.handleResult(Result(URLConstants.QR_URL_BASE + "22/", null, null, BarcodeFormat.QR_CODE))
            waitFor("error answer") { answered.get() }
            // stop(0) frees the port at once so the app server can take it again.
            stop(0)
        }
        server.start(port)
        qr.handleResult(Result(URLConstants.QR_URL_BASE + "22/", null, null, BarcodeFormat.QR_CODE))
        // The answer for code 22 leads to lab page 6/0 in the search container, and the earlier
        // error answer loaded nothing over it.
        waitFor("QR lab page") { shadowOf(activity.webView()).lastLoadedUrl == "$host/lab/6/0/" }
        assertEquals(View.VISIBLE, activity.view(R.id.rlSearchFragmentContainer).visibility)
    }

    @Test
    fun withGpsOffTheServicesDataRaisesADialogThatLeadsToTheSettingsAndChecksAgainOnReturn() {
        val activity = launchMainScreen().get()
        // Idle first so latestDialog holds whatever the launch left before GPS is turned off.
        idle()
        val before = latestDialog()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val serviceData = Intent(StringConstants.ACTION_DATA_SEND_FROM_SERVICE).setPackage(app.packageName)
        // The broadcast with the service's action and the app's package makes the activity check
        // GPS, which is now off.
        activity.sendBroadcast(serviceData)
        idle()
        val dialog = latestDialog()!!
        assertNotSame(before, dialog)
        assertEquals("位置情報取得機能が無効になっています。",
                dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString())
        // Not cancelable, so only the dialog's buttons close it.
        assertFalse(shadowOf(dialog).isCancelable)
        // A second broadcast while the dialog shows raises no further dialog.
        activity.sendBroadcast(serviceData)
        idle()
        assertSame(dialog, latestDialog())

        // The positive button opens the location settings for a result; returning with code 0 and
        // GPS still off raises a new dialog, whose negative button finishes the activity.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        val again = latestDialog()!!
        assertNotSame(dialog, again)
        click(again.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(activity.isFinishing)
    }
}
