/*
 * Immutable snapshot of one beacon reading: identifiers, signal strength, estimated accuracy.
 */
package jp.dalrerex.ubi_lab.com_pus.models

data class CapturedBeaconMessage(val uuid: String, val major: Int, val minor: Int, val rssi: Int, val accuracy: Double)
