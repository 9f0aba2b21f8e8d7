package jp.dalrerex.ubi_lab.com_pus;

import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion;

/**
 * Monitoring events that ComPusMonitoringService reports to a registered client.
 */
oneway interface IComPusMonitoringServiceCallback {
    void notifyStartedMonitoring(in BeaconRegion region);
    void notifyEnterRegion(in BeaconRegion region);
    void notifyExitRegion(in BeaconRegion region);
    void notifyDeterminedState(in BeaconRegion region, String status);
    void notifyError(in BeaconRegion region, int error);
}
