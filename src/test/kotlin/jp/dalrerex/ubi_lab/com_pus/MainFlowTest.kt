/*
 * Drives MainActivity from launch to the main screen against the shared test server, covering the
 * splash, the terms dialog, the permission request, the update and maintenance answers, a failed
 * check, a lost server and a deep link. Every test first resets the server with startServer, then
 * sets agreement and permissions as its case needs, launches through AppTestSupport.launch, and
 * either asserts on what shows at once or waits on the main looper with waitFor. Agreement and the
 * saved user are read back through prefs. Dialogs are found with latestDialog and tapped with
 * click, which idles the looper so their handlers have run before the next assertion.
 */
package jp.dalrerex.ubi_lab.com_pus

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.agree
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.app
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.click
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.collectSnackbars
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.idle
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.isMainScreenShown
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.grantPermissions
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.latestDialog
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.launch
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.startServer
import jp.dalrerex.ubi_lab.com_pus.AppTestSupport.waitFor
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.models.User
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-4 and 17: splash, terms, permissions, the update check and its answers. */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    /**
     * Built on the sandbox's application, so it reads the same store that agree() writes to and
     * the app saves the agreement and user into.
     */
    private val prefs = TrayPreferencesManager(app)

    /**
     * Null when the view is absent, so an assertion on a missing view fails by mismatch rather
     * than by an exception.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    @Test
    fun firstLaunchShowsSplashAndTermsThenAsksPermissionsAndChecksForUpdates() {
        startServer()
        // Without agree() the launch stops at the terms dialog over the splash, whose status text
        // and rotating icon are checked first.
        val activity = launch().get()
        assertEquals("loading", activity.text(R.id.tvLoadingStatus))
        assertTrue(activity.findViewById<ImageView>(R.id.ivLoadingIcon)!!.animation is RotateAnimation)
        val terms = latestDialog()!!
        assertEquals("同意する", terms.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("閉じる", terms.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        // Agreeing stores the agreement and requests storage and camera permissions, three in all;
        // location is not among them here.
        click(terms.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(prefs.hasAgreement())
        val requested = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), requested.requestedPermissions)
        // The test answers the request itself; after a denial of all three the same request object
        // must still be the last one, so the app did not ask again.
        activity.onRequestPermissionsResult(requested.requestCode, requested.requestedPermissions,
                IntArray(3) { PackageManager.PERMISSION_DENIED })
        idle()
        assertSame("a denial is not asked again at once", requested, shadowOf(activity).lastRequestedPermission)

        // Granted before the second answer, so the app finds the permissions held; the answer
        // reuses the first request's code.
        grantPermissions()
        activity.onRequestPermissionsResult(requested.requestCode, requested.requestedPermissions,
                IntArray(3) { PackageManager.PERMISSION_GRANTED })
        waitFor("main screen") { activity.isMainScreenShown() }
        idle()
        // By the time the main screen shows, a user with a positive id has been saved, and the
        // splash fragment has been removed.
        assertTrue(prefs.getUserModel().id!! > 0)
        assertNull(activity.supportFragmentManager.findFragmentByTag(StringConstants.FRAGMENT_TAG_SPLASH))
    }

    @Test
    fun declinedTermsAreStoredAndCloseTheAppWhileAgreedTermsAreNotAskedAgain() {
        startServer()
        val declined = launch().get()
        // Declining leaves no agreement stored and finishes the activity.
        click(latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(prefs.hasAgreement())
        assertTrue(declined.isFinishing)

        agree()
        grantPermissions()
        // With agreement already stored, the second launch shows no new dialog: latestDialog is
        // still the same object afterwards.
        val dialogBefore = latestDialog()
        val agreed = launch().get()
        assertTrue(dialogBefore === latestDialog())
        waitFor("main screen") { agreed.isMainScreenShown() }
    }

    @Test
    fun anOutdatedAppOffersTheStoreAndFinishes() {
        // With the default 15 the other tests reach the main screen; 16 brings up the update
        // dialog instead.
        startServer().latestVersion = 16f
        agree()
        grantPermissions()
        val activity = launch().get()
        // latestDialog may be null or an earlier dialog while the check is in flight, so the wait
        // needs a showing dialog whose negative button carries the finish text.
        waitFor("update dialog") { latestDialog()?.isShowing == true && latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text == "アプリを終了" }
        val dialog = latestDialog()!!
        // The version in the message is the float 16f printed as 16.0.
        assertEquals("新しいバージョン (16.0) が公開されています。アップデートしてください。",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button opens the store page for the app's package through an ACTION_VIEW
        // market URI and finishes the activity without showing the main screen.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=jp.dalrerex.ubi_lab.com_pus"), store.data)
        assertTrue(activity.isFinishing)
        assertFalse(activity.isMainScreenShown())
    }

    @Test
    fun maintenanceOffersOnlyToFinish() {
        // With maintenance on, the dialog hides its positive button, so finishing is the only way
        // out.
        startServer().underMaintenance = true
        agree()
        grantPermissions()
        val activity = launch().get()
        waitFor("maintenance dialog") { latestDialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.text == "アプリを終了" }
        val dialog = latestDialog()!!
        assertEquals(app.getString(R.string.dialog_msg_maintenance), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedUpdateCheckIsReported() {
        startServer()
        agree()
        grantPermissions()
        val snackbars = mutableListOf<String>()
        // An empty ANDROID_ID makes the check fail; the listener is set in onCreated, before
        // start, so a snackbar that comes and goes during the wait is still recorded.
        val activity = launch(deviceId = "") { collectSnackbars(it, snackbars) }.get()
        waitFor("snackbar") { "update check failed" in snackbars }
        assertFalse(activity.isMainScreenShown())
    }

    @Test
    fun withoutAServerTheSplashOffersARetryThatReachesTheMainScreen() {
        val server = startServer()
        val port = System.getProperty("compus.server.host")!!.substringAfter(':').toInt()
        server.stop()
        agree()
        grantPermissions()
        val activity = launch().get()
        // startServer never starts the lazy server again, so the finally block restarts it even
        // when the wait times out.
        try {
            waitFor("retry") { activity.text(R.id.tvLoadingStatus) == "retry" }
        } finally {
            server.start(port)
        }
        val snackbarText = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)!!
        assertEquals(app.getString(R.string.sb_network_error_occurred), snackbarText.text.toString())
        // The snackbar text sits two levels below the snackbar's own view, which carries the error
        // colour.
        val snackbarView = snackbarText.parent.parent as View
        assertEquals(app.getColor(R.color.colorErrorNormal), (snackbarView.background as ColorDrawable).color)
        // takeIf turns only a started, unfinished animation into a value, so null means the icon
        // has stopped spinning.
        assertEquals(null, activity.findViewById<ImageView>(R.id.ivLoadingIcon)!!.animation?.takeIf { it.hasStarted() && !it.hasEnded() })

        // Tapping the loading area retries, and with the server back the main screen follows.
        click(activity.findViewById<View>(R.id.llLoadingContainer)!!)
        waitFor("main screen after the retry") { activity.isMainScreenShown() }
    }

    @Test
    fun aLinkOpensTheMainScreenAtOnce() {
        startServer()
        agree()
        grantPermissions()
        // The main screen is shown as soon as launch returns, with no waitFor, so a VIEW link with
        // a saved user does not wait on the server.
        prefs.saveUserModel(User(7))
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/lab/1/0/"))).get()
        assertTrue(activity.isMainScreenShown())
        assertNull(activity.supportFragmentManager.findFragmentByTag(StringConstants.FRAGMENT_TAG_SPLASH))
    }
}
