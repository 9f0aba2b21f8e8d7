package jp.dalrerex.ubi_lab.com_pus;

import jp.dalrerex.ubi_lab.com_pus.IComPusMonitoringServiceCallback;
import jp.dalrerex.ubi_lab.com_pus.models.BeaconRegion;

/**
 * The binding interface of ComPusMonitoringService.
 */
interface IComPusMonitoringService {
    int getPid();
    void registerCallback(String clientName, IComPusMonitoringServiceCallback callback);
    void unregisterCallback(String clientName);
    void startMonitoring(String clientName, in BeaconRegion region);
    void stopMonitoring(String clientName, in BeaconRegion region);
    void requestRegionStatus(String clientName, in BeaconRegion region);
    void startRanging(String clientName, in BeaconRegion region);
    void stopRanging(String clientName, in BeaconRegion region);
    void setMonitoringSchedule(String clientName, long interval, long period);
    void killService();
}
