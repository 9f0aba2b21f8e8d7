/*
 * Static helpers for an Android app: checking whether a service is running, building broadcast
 * PendingIntents, starting beacon-region monitoring through a remote service interface, reading
 * GPS provider status, and logging behind a debug flag. startBeaconMonitoring sends its progress
 * message through Debug.log, so that message appears only when Debug.DEBUG is true, while its
 * RemoteException handling logs with Log.e unconditionally.
 */
package jp.dalrerex.ubi_lab.com_pus.utils

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.RemoteException
import android.util.Log

import java.util.UUID

import jp.abidarma.android.ble.beacon.BeaconRegion
import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringService
import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringServiceCallback
import jp.dalrerex.ubi_lab.com_pus.constants.StringConstants
import jp.dalrerex.ubi_lab.com_pus.services.ComPusMonitoringService

/**
 * General method
 *
 */
object Utility {
    object Service {
        /**
         * Check service running
         *
         * @param context : Context
         * @param className : Target class
         * @return true : Running now
         */
        fun isServiceRunning(context: Context, className: String): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Asks for all running services and returns true at the first whose class name
            // contains the argument as a substring, so "Monitoring" would match
            // "ComPusMonitoringService".
            manager.getRunningServices(Integer.MAX_VALUE).forEach { service ->
                if (service.service.className.contains(className)) {
                    return true
                }
            }
            return false
        }

        /**
         * Get broadcast pending intent
         *
         * @param context : Context
         * @param action : IntentFilter action name
         * @param bundle : bundle pass to BroadcastReceiver OnReceive Method
         * @return : PendingIntent created with PendingIntent.FLAG_UPDATE_CURRENT
         */
        fun getPendingIntentWithBroadcast(context: Context, action: String, bundle: Bundle?): PendingIntent {
            val intent = Intent(action)
            if (null != bundle) {
                intent.putExtras(bundle)
            }
            // Request code 0 is fixed, so calls with the same action resolve to one shared
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest bundle.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Register the callback and start monitoring the beacon regions with major 1000 to 1100
         */
        fun startBeaconMonitoring(beaconMonitoringService: IComPusMonitoringService?, beaconMonitoringServiceCallback: IComPusMonitoringServiceCallback?, clientName:String) {
            val TAG = ComPusMonitoringService::class.java.simpleName
            // A null service makes the whole call a no-op, while a null callback only skips
            // registration and monitoring still starts.
            if (null != beaconMonitoringService) {
                Debug.log(TAG, "beaconMonitoring start! : ${clientName}")
                try {
                    if (beaconMonitoringServiceCallback != null) {
                        beaconMonitoringService.registerCallback(clientName, beaconMonitoringServiceCallback)
                    }
                    // 複数モニタリング可
                    for (major in 1000..1100) {
                        // The inclusive range yields 101 regions, each with minor 1 and an
                        // identifier such as "iBeacon-1000", wrapped in the app's own BeaconRegion
                        // model before being sent.
                        val br = BeaconRegion(UUID.fromString(StringConstants.BEACON_UUID), major, 1, "iBeacon-$major")
                        beaconMonitoringService.startMonitoring(clientName, jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion(br))
                    }
                } catch (e: RemoteException) {
                    // A RemoteException stops the loop, so regions already started stay monitored
                    // and the remaining majors are skipped.
                    Log.e(TAG, e.toString())
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Location unit
     *
     */
    object Location {
        fun isGPSEnabled(context: Context): Boolean
        {
            // Checks only the GPS provider, so network-based location being enabled does not make
            // this true.
            return (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }
    
    object Debug {
        /**
         * Debug flag
         */
        val DEBUG = false

        enum class LogLevel {
            D, I, W, E
        }

        fun log(tag: String, message: String) {
            log(LogLevel.D, tag, message)
        }

        fun log(logLevel: LogLevel, tag: String, message: String) {
            // DEBUG is a constant false, so every call returns without logging unless the flag is
            // changed and the code rebuilt.
            if (DEBUG) {
                // D, and any level not listed here, falls through to Log.d.
                when (logLevel) {
                    Debug.LogLevel.I -> Log.i(tag, message)
                    Debug.LogLevel.W -> Log.w(tag, message)
                    Debug.LogLevel.E -> Log.e(tag, message)
                    else -> Log.d(tag, message)
                }
            }
        }
    }
}
