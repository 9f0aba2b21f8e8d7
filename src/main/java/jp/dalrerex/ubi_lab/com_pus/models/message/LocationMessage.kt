/*
 * Holds one position fix in mutable fields; both builders overwrite this same instance and return
 * it, so calls can be chained.
 */
package jp.dalrerex.ubi_lab.com_pus.models.message

import android.location.Location

data class LocationMessage(
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var altitude: Double = 0.0,
        var accuracy: Float = 0f
) {
    /**
     * Copies all four values from an Android Location.
     */
    fun makeMessage(location: Location) : LocationMessage {
        this.latitude = location.latitude
        this.longitude = location.longitude
        this.altitude = location.altitude
        this.accuracy = location.accuracy
        return this
    }

    /**
     * Resets every field to the constructor defaults.
     */
    fun makeDummy() : LocationMessage {
        this.latitude = 0.0
        this.longitude = 0.0
        this.altitude = 0.0
        this.accuracy = 0f
        return this
    }
}
