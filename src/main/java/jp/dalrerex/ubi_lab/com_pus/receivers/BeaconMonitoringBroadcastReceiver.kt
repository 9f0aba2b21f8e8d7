/*
 * Builds explicit broadcasts that carry beacon-region monitoring results to a receiver class named
 * by a string at run time. Each companion send method gets a package context, loads the named
 * class through that context's class loader, puts an action and extras on an Intent aimed at that
 * class, and fires it through a PendingIntent. Any exception along that path is logged as a
 * warning and swallowed, so callers never learn whether delivery worked. Widget updates use
 * ACTION_WIDGET_UPDATE and notification requests use ACTION_NOTIFICATION_ADD. Within one action,
 * the extras that are present show which variant sent it.
 */
package jp.dalrerex.ubi_lab.com_pus.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable

import java.util.ArrayList

import jp.abidarma.android.ble.beacon.Beacon
import jp.abidarma.android.ble.beacon.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.utils.Utility

abstract class BeaconMonitoringBroadcastReceiver : BroadcastReceiver() {

    /**
     * The kinds of notification that can be requested. addNotification sends the chosen value as
     * its toString() name, so a receiver has to map the string back, for example with valueOf.
     */
    enum class NotificationType {
        STARTED,
        ENTERED,
        EXITED,
        DETERMINED,
        RANGED,
        ERROR,
        UNKNOWN
    }

    override abstract fun onReceive(context: Context, intent: Intent)

    companion object {
        // Gates only the entry logs. The warning logs in the catch blocks run whether this is true
        // or false.
        private const val DEBUG = true
        private val LOG_TAG = "ComPusMonitoringService"
        private val LOG_NAME: String = BeaconMonitoringBroadcastReceiver::class.java.simpleName + "."

        // The actions are full dotted names, while the extra keys are short bare words. The
        // intents name their component explicitly, so the keys only need to match what the
        // receiving class reads.
        val ACTION_WIDGET_UPDATE: String = "jp.dalrerex.ubi_lab.com_pus.receiver.BeaconMonitoringBroadcastReceiver.ACTION_WIDGET_UPDATE"
        val EXTRA_WIDGET_COMMAND: String = "WidgetCommand"
        val EXTRA_WIDGET_REGION: String = "WidgetRegion"
        val EXTRA_WIDGET_BEACONS: String = "WidgetBeacons"
        val EXTRA_WIDGET_REGIONSTATE: String = "WidgetRegionState"
        val EXTRA_WIDGET_ERRORCODE: String = "WidgetErrorCode"

        val ACTION_NOTIFICATION_ADD: String = "jp.dalrerex.ubi_lab.com_pus.receiver.BeaconMonitoringBroadcastReceiver.ACTION_NOTIFICATION_ADD"
        val EXTRA_NOTIFICATION_TYPE: String = "NotificationType"
        val EXTRA_NOTIFICATION_REGION: String = "NotificationRegion"
        val EXTRA_NOTIFICATION_BEACONS: String = "NotificationBeacons"
        val EXTRA_NOTIFICATION_ERRORCODE: String = "NotificationErrorCode"

        // always resolves the app's own package; packageName is not used
        @Throws(PackageManager.NameNotFoundException::class)
        private fun getTargetContext(context: Context, packageName: String): Context
            = context.createPackageContext("jp.dalrerex.ubi_lab.com_pus", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)

        // Loading by name lets the Intent target a component given only as a string. A
        // ClassNotFoundException here ends the send in the caller's catch block.
        @Throws(ClassNotFoundException::class, PackageManager.NameNotFoundException::class)
        private fun loadClass(context: Context, className: String): Class<*>
        = context.getClassLoader().loadClass(className)

        // strips the simple class name when the last segment starts with an upper-case letter
        private fun getPackageName(className: String): String {
            val dotIndex = className.lastIndexOf('.')

            var packageName = className
            // Example: "a.b.MyReceiver" has dotIndex 3 and 'M' after it, giving "a.b". "a.b.c"
            // stays whole because 'c' is lower-case, as does any name with no dot or with a
            // trailing dot.
            if(dotIndex > 0 && dotIndex < className.length - 1 && 'A' <= className[dotIndex + 1] && className[dotIndex + 1] <= 'Z') {
                packageName = className.substring(0, dotIndex)
            }

            return packageName
        }

        // Sends the region with the full list of ranged beacons, but no command, region state or
        // error code.
        fun sendUpdateWidget(context: Context, className: String, region: BeaconRegion, beacons: ArrayList<Beacon>)
        {
            val TAG_NAME_DEFAULT = "sendUpdateWidget(): "
            if(DEBUG) Utility.Debug.log(LOG_TAG, LOG_NAME + "sendUpdateWidget():"
                    + "\n||\tRegion :\t" + region + "\n||\tBeacons :\t" + beacons
                    + "\n||\tSend to :\t" + className
            )

            try{
                val targetContext: Context
                        = getTargetContext(context, getPackageName(className))

                // The cast to Parcelable throws ClassCastException if the region is not
                // Parcelable. That exception is caught below like every other failure.
                val intent: Intent = Intent(targetContext, loadClass(targetContext, className))
                        .setAction(ACTION_WIDGET_UPDATE)
                        .putExtra(EXTRA_WIDGET_REGION, region as Parcelable)
                        .putParcelableArrayListExtra(EXTRA_WIDGET_BEACONS, beacons)
                // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent whose
                // Intent matches (same action and component) is reused and its extras are replaced
                // by this call's extras before send() delivers it.
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }catch(e: Exception) {
                Utility.Debug.log(Utility.Debug.LogLevel.W, LOG_TAG,
                        LOG_NAME + TAG_NAME_DEFAULT
                        + e
                )
            }
        }

        // Variant for region-state changes: it carries a command, the region, the state and an
        // error code, but no beacon list, and it logs nothing on entry.
        fun sendUpdateWidget(context: Context, className: String, command: Int, region: BeaconRegion, regionStatus: BeaconRegion.RegionState, errorCode: Int)
        {
            try{
                val targetContext: Context
                        = getTargetContext(context, getPackageName(className))

                val intent: Intent = Intent(targetContext, loadClass(targetContext, className))
                        .setAction(ACTION_WIDGET_UPDATE)
                        .putExtra(EXTRA_WIDGET_COMMAND, command)
                        .putExtra(EXTRA_WIDGET_REGION, region as Parcelable)
                        .putExtra(EXTRA_WIDGET_REGIONSTATE, regionStatus.toString())
                        .putExtra(EXTRA_WIDGET_ERRORCODE, errorCode)
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }catch(e: Exception) {
                Utility.Debug.log(Utility.Debug.LogLevel.W, LOG_TAG,
                        LOG_NAME + "sendUpdateWidget(): "
                        + e
                )
            }
        }

        // Requests a notification of the given type for the region. The type travels as a string.
        fun addNotification(context: Context, className: String, type: BeaconMonitoringBroadcastReceiver.NotificationType, region: BeaconRegion)
        {
            val TAG_NAME_DEFAULT = "addNotification(): "

            if(DEBUG) Utility.Debug.log(LOG_TAG, LOG_NAME + TAG_NAME_DEFAULT
                + type + ", " + region)
            try {
                val targetContext: Context
                        = getTargetContext(context, getPackageName(className))

                val intent: Intent = Intent(targetContext, loadClass(targetContext, className))
                        .setAction(ACTION_NOTIFICATION_ADD)
                        .putExtra(EXTRA_NOTIFICATION_TYPE, type.toString())
                        .putExtra(EXTRA_WIDGET_REGION, region as Parcelable)
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }catch(e: Exception) {
                Utility.Debug.log(Utility.Debug.LogLevel.W, LOG_TAG,
                        LOG_NAME + TAG_NAME_DEFAULT
                                + e
                )
            }
        }

        // Uses the same action as addNotification but sets only the error-code extra and no type.
        // A receiver can therefore recognise an error request by which extra is present.
        fun addErrorNotification(context: Context, className: String, errorCode: Int, region: BeaconRegion)
        {
            val TAG_NAME_DEFAULT = "addErrorNotification(): "
            if(DEBUG) Utility.Debug.log(LOG_TAG, LOG_NAME + TAG_NAME_DEFAULT
                        + errorCode + ", " + region)
            try {
                val targetContext: Context
                        = getTargetContext(context, getPackageName(className))

                val intent: Intent = Intent(targetContext, loadClass(targetContext, className))
                        .setAction(ACTION_NOTIFICATION_ADD)
                        .putExtra(EXTRA_NOTIFICATION_ERRORCODE, errorCode)
                        .putExtra(EXTRA_WIDGET_REGION, region as Parcelable)

                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }catch(e: Exception) {
                Utility.Debug.log(Utility.Debug.LogLevel.W, LOG_TAG,
                        LOG_NAME + TAG_NAME_DEFAULT
                                + e
                )
            }
        }

        // Internal, so it is callable only from within the same module. It sends just the beacon
        // count, not the beacons themselves.
        internal fun addRangedNotification(context: Context, className: String, numBeacons: Int, region: BeaconRegion)
        {
            val TAG_NAME_DEFAULT = "addRangedNotification(): "

            if(DEBUG) Utility.Debug.log(LOG_TAG, LOG_NAME + TAG_NAME_DEFAULT
                    + numBeacons + ", " + region)
            try {
                val targetContext: Context
                        = getTargetContext(context, getPackageName(className))

                val intent: Intent = Intent(targetContext, loadClass(targetContext, className))
                        .setAction(ACTION_NOTIFICATION_ADD)
                        .putExtra(EXTRA_NOTIFICATION_BEACONS, numBeacons)
                        .putExtra(EXTRA_WIDGET_REGION, region as Parcelable)

                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }catch(e: Exception) {
                Utility.Debug.log(Utility.Debug.LogLevel.W, LOG_TAG,
                        LOG_NAME + TAG_NAME_DEFAULT
                                + e
                )
            }
        }
    }
}
