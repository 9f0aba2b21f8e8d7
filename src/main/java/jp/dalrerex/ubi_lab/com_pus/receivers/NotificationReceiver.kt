/*
 * Broadcast receiver that opens MainActivity in a new task when it gets the CLICK_NOTIFICATION
 * action, after reloading the stored user model on every broadcast. getIntentFilter returns a
 * filter for screen-on, screen-off and user-present broadcasts. The private launch helpers send an
 * intent at once through a PendingIntent. While isScreenLocked is true, they instead store the
 * intent in recentEventIntent and set a request flag. Either way they then close the notification
 * panel. All of this state lives in instance fields, so it lasts only as long as this receiver
 * object.
 */
package jp.dalrerex.ubi_lab.com_pus.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.util.HashMap

import jp.dalrerex.ubi_lab.com_pus.abstracts.AbstractBroadcastReceiver
import jp.dalrerex.ubi_lab.com_pus.activities.MainActivity
import jp.dalrerex.ubi_lab.com_pus.models.User
import jp.dalrerex.ubi_lab.com_pus.utils.ServerConnectionHelper
import jp.dalrerex.ubi_lab.com_pus.utils.TrayPreferencesManager
import jp.dalrerex.ubi_lab.com_pus.utils.Utility

open class NotificationReceiver : AbstractBroadcastReceiver() {

    private var prefManager: TrayPreferencesManager? = null

    // related to prompt : lock, launch activity, etc.
    private var isScreenLocked: Boolean = false
    private var isRequestedLaunchActivity: Boolean = false
    private var isRequestedLaunchDialog: Boolean = false

    // Data model
    private var user: User? = null
    private var recentEventIntent: Intent? = null

    private var serverConnectionHelper: ServerConnectionHelper? = null

    init {
        // The helper gets three nulls and this receiver. Its results come back through
        // serverConnectionCallback.
        if (serverConnectionHelper == null) serverConnectionHelper = ServerConnectionHelper(null, null, null, this)
    }

    fun getIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        return filter

    }

    override fun onReceive(context: Context, intent: Intent) {
        Utility.Debug.log(TAG, "NotificationReceiver.onReceive() : " + isRequestedLaunchDialog)

        // A fresh preferences manager is built on each broadcast, so user always reflects the
        // latest stored model.
        prefManager = TrayPreferencesManager(context)
        user = prefManager!!.getUserModel()

        if (intent.action == CLICK_NOTIFICATION) {
            Utility.Debug.log(TAG, "CLICK_NOTIFICATION")
            val mainActivityIntent = Intent(context, MainActivity::class.java)
            // Starting an activity from a receiver's non-activity context needs
            // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mainActivityIntent)
        }

    }

    private fun hideNotification(context: Context, notificationId: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Removes the posted notification with this id, then collapses the panel so the user is
        // not left looking at the shade.
        nm.cancel(notificationId)

        closeNotificationPanel(context)
    }

    private fun closeNotificationPanel(context: Context) {

        // The system broadcast that asks open system dialogs, including the notification shade, to
        // close.
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    private fun startActivityWithMission(context: Context, intent: Intent) {
        Utility.Debug.log(TAG, "startActivityWithMission")
        // While locked, the launch is deferred. The flag records the request and the intent
        // replaces any intent stored earlier.
        if (isScreenLocked) {
            isRequestedLaunchActivity = true
            recentEventIntent = intent
        } else {
            isRequestedLaunchActivity = false
            // FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent before this one is
            // made, so anyone holding the old one can no longer send it.
            val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_CANCEL_CURRENT)
            try {
                pi.send()
            } catch (e: PendingIntent.CanceledException) {
                // A cancelled PendingIntent is only printed, and the panel still closes
                // afterwards.
                e.printStackTrace()
            }

        }
        closeNotificationPanel(context)
    }

    /**
     * Mirrors startActivityWithMission but tracks isRequestedLaunchDialog. Both helpers share
     * recentEventIntent, so whichever defers last overwrites the other's stored intent.
     */
    private fun showDialogWithMission(context: Context, intent: Intent) {
        Utility.Debug.log(TAG, "showDialogWithMission")
        if (isScreenLocked) {
            isRequestedLaunchDialog = true
            recentEventIntent = intent
        } else {
            isRequestedLaunchDialog = false
            val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_CANCEL_CURRENT)
            try {
                pi.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
            }

        }
        closeNotificationPanel(context)
    }

    /**
     * Only logs the callback id; the objects map is not read.
     */
    override fun serverConnectionCallback(callbackId: Int, objects: HashMap<String, Any?>) {

        Utility.Debug.log(TAG, "serverConnectionCallback() #$callbackId")
    }

    companion object {
        /**
         * Plain action strings. Any intent meant to reach the CLICK_NOTIFICATION branch of
         * onReceive must use exactly this value.
         */
        val CLICK_NOTIFICATION = "COM_PUS_CLICK_NOTIFICATION"
        val DELETE_NOTIFICATION = "COM_PUS_DELETE_NOTIFICATION"
        private val TAG = "NotificationReceiver"
    }
}
