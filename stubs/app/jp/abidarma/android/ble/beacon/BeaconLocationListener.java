// Stand-in for the outside BLE beacon library (jp.abidarma.android.ble.beacon), written from the
// app's callers: only the members the app uses.
package jp.abidarma.android.ble.beacon;

import java.util.ArrayList;

/** Receives BeaconLocationManager events, always on the main looper. */
public interface BeaconLocationListener {

    void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region);

    void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

    void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region);

    void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);
}
