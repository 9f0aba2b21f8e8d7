package jp.dalrerex.ubi_lab.com_pus.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.carrier.CarrierMessagingService
import android.support.v4.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

/**
 * A helper class which collects location-related sensor data.
 */
class ComPusLocationManager(val context: Context) {

    private val TAG = "ParmoSenseLocationManager"

    // Utility class which listens sensor event
    private var locationEventListener: ParmoSenseLocationEventListener = ParmoSenseLocationEventListener(context)

    fun start() {

        // Start listening sensor value
        locationEventListener.connect()

    }

    fun stop() {

        /**
         * *****************************************************************************************!
         * STOP: Sensor Event Listener
         * *****************************************************************************************!
         */
        locationEventListener.disconnect()

    }


    fun getSensorData(): Location {

        return locationEventListener.getSensorData()

    }

    /**
     * Sensor event listener.
     */
    class ParmoSenseLocationEventListener(val context: Context) : LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CarrierMessagingService.ResultCallback<Status> {

        private val TAG = "ParmoSenseLocationManager.ParmoSenseLocationEventListener"

        private var isReconnectRequired: Boolean = false
        private var isStarted = false

        private var googleApiClient: GoogleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        private val reconnectHandler = Handler(Looper.getMainLooper())

        var location: Location? = null

        /**
         * Starts listening sensor events.
         */
        fun connect() {
            // Skips a second connect() while the client is connected, still connecting, or already
            // started.
            if (!isStarted && !googleApiClient.isConnected && !googleApiClient.isConnecting) {
                googleApiClient.connect()
                isReconnectRequired = true
            }
        }

        /**
         * Stops listening sensor events.
         */
        fun disconnect() {
            // Updates exist only once onConnected() has set isStarted; a client still connecting is
            // disconnected as well, so it never comes to request them.
            if (isStarted) {
                // Updates are removed before disconnecting because the removal goes through the
                // client.
                LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient,
                    this
                )
            }
            googleApiClient.disconnect()
            isStarted = false
            isReconnectRequired = false
        }

        /**
         * Requests location updates once connected.
         */
        override fun onConnected(bundle: Bundle?) {

            isStarted = true
            isReconnectRequired = true

            val locationRequest = LocationRequest.create()
            // 1000 * 10 ms = 10 s. Setting both intervals to 10 s keeps updates from arriving
            // faster than the requested rate.
            locationRequest.fastestInterval = (1000 * 10).toLong()
            locationRequest.interval = (1000 * 10).toLong()
            locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

            // Permission check is required.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without either location permission, no updates are requested, but isStarted is
                // already true, so connect() will not try again until disconnect() runs.
                return
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient,
                locationRequest,
                this
            )

        }

        override fun onConnectionSuspended(p0: Int) {}

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            // The flag is set only once connect() has run, and disconnect() clears it, so a
            // failure after stopping does not trigger another connect. The retry waits 10 s, so a
            // client that fails at once is not reconnected in a busy loop.
            if (isReconnectRequired) {
                reconnectHandler.postDelayed({ if (isReconnectRequired) connect() }, (1000 * 10).toLong())
            }
        }

        override fun onLocationChanged(location: Location?) {
            // A null update replaces the last fix, after which getSensorData() falls back to the
            // placeholder.
            this.location = location
        }

        override fun onReceiveResult(p0: Status?) {}

        fun getSensorData(): Location {

            // Never returns null. Before the first fix, or after a null update, callers get an
            // empty Location with provider "dummy" and zero coordinates, so check the provider to
            // tell it apart from a real fix.
            return location ?: Location("dummy")

        }

    }
}
