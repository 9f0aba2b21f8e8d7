// Stand-in for the outside BLE beacon library (jp.abidarma.android.ble.beacon), written from the
// app's callers: only the members the app uses.
package jp.abidarma.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors and ranges iBeacon regions with the platform Bluetooth LE scanner. The scan runs while
 * any region is monitored or ranged. Methods may be called from any thread; every listener
 * callback is delivered on the main looper.
 *
 * Monitoring: started is reported first; the region is then Unknown until one of its beacons is
 * seen (or was seen in the last {@link #RANGE_WINDOW_MS}), which reports enter, then determined
 * Inside. An Inside region whose beacons have not been seen for
 * {@link #EXIT_TIMEOUT_MS} reports exit, then determined Outside. A region still Unknown
 * {@link #UNKNOWN_TIMEOUT_MS} after it started is determined Outside. Ranging: every
 * {@link #TICK_MS} each ranged region gets its beacons seen in the last {@link #RANGE_WINDOW_MS}.
 * Regions are keyed by identifier; callbacks carry the region object last passed in.
 */
public class BeaconLocationManager {

    /** A failure reported to the listener. */
    public static class Error {
        private static final int NO_BLUETOOTH = -1;
        private static final int BLUETOOTH_OFF = -2;
        private static final int SCAN_FAILED = -3;

        private final int errorCode;

        public Error(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            String text;
            switch (errorCode) {
                case NO_BLUETOOTH: text = "no Bluetooth LE scanner"; break;
                case BLUETOOTH_OFF: text = "Bluetooth is off"; break;
                case SCAN_FAILED: text = "Bluetooth LE scan failed"; break;
                default: text = "unknown error";
            }
            return "BeaconLocationManager.Error[" + errorCode + ": " + text + "]";
        }
    }

    static final long TICK_MS = 1000;
    static final long EXIT_TIMEOUT_MS = 10000;
    static final long UNKNOWN_TIMEOUT_MS = 3000;
    static final long RANGE_WINDOW_MS = 3000;
    private static final int APPLE_COMPANY_ID = 0x004C;

    /** Monitoring state of one region. */
    private static final class Track {
        BeaconRegion.RegionState state = BeaconRegion.RegionState.Unknown;
        long since;     // when the state was last set
        long lastSeen;  // last sighting of one of the region's beacons

        Track(long now) {
            since = now;
        }
    }

    /** Latest reading of one beacon. */
    private static final class Sighting {
        final Beacon beacon;
        final long at;

        Sighting(Beacon beacon, long at) {
            this.beacon = beacon;
            this.at = at;
        }
    }

    private interface Call {
        void on(BeaconLocationListener listener);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BeaconLocationListener listener;
    private final Map<String, BeaconRegion> monitored = new ConcurrentHashMap<>();
    private final Map<String, BeaconRegion> ranged = new ConcurrentHashMap<>();

    private final Object lock = new Object();
    // Guarded by lock.
    private final Map<String, Track> tracks = new HashMap<>();
    private final Map<String, Sighting> sightings = new HashMap<>();
    private BluetoothLeScanner scanner;  // non-null while scanning
    private long scanStartedAt;

    private final Runnable tick = this::onTick;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            onFailure(Error.SCAN_FAILED, true);
        }
    };

    public BeaconLocationManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Sets the listener; null stops delivery, including of callbacks already queued. */
    public void setListener(BeaconLocationListener listener) {
        this.listener = listener;
    }

    /** Live view of the monitored regions; its iterator supports remove(). */
    public Collection<BeaconRegion> getMonitoredRegions() {
        return monitored.values();
    }

    /** Live view of the ranged regions; its iterator supports remove(). */
    public Collection<BeaconRegion> getRangedRegions() {
        return ranged.values();
    }

    public void startMonitoringForRegion(final BeaconRegion region) {
        if (region == null) {
            return;
        }
        final int error;
        synchronized (lock) {
            String id = region.getIdentifier();
            // The scan starts before the region is added, so results a scanner hands over inside
            // startScan are only recorded, and enter follows started below.
            error = startScanLocked();
            if (error == 0) {
                monitored.put(id, region);
                Track track = tracks.get(id);
                post(l -> l.notifyStartedMonitoringForRegion(this, region));
                if (track == null) {
                    long now = now();
                    track = new Track(now);
                    tracks.put(id, track);
                    // A beacon of the region seen moments ago counts at once.
                    for (Sighting s : sightings.values()) {
                        if (now - s.at <= RANGE_WINDOW_MS && region.contains(s.beacon)) {
                            enterLocked(region, track, s.at);
                        }
                    }
                }
            } else {
                monitored.remove(id);
                tracks.remove(id);
            }
        }
        if (error != 0) {
            post(l -> l.failedMonitoringForRegion(this, region, new Error(error)));
        }
    }

    public void stopMonitoringForRegion(BeaconRegion region) {
        if (region == null) {
            return;
        }
        synchronized (lock) {
            monitored.remove(region.getIdentifier());
            tracks.remove(region.getIdentifier());
            stopScanIfIdleLocked();
        }
    }

    public void startRangingBeaconsInRegion(final BeaconRegion region) {
        if (region == null) {
            return;
        }
        final int error;
        synchronized (lock) {
            error = startScanLocked();
            if (error == 0) {
                ranged.put(region.getIdentifier(), region);
            } else {
                ranged.remove(region.getIdentifier());
            }
        }
        if (error != 0) {
            post(l -> l.failedRangingBeaconsInRegion(this, region, new Error(error)));
        }
    }

    public void stopRangingBeaconsInRegion(BeaconRegion region) {
        if (region == null) {
            return;
        }
        synchronized (lock) {
            ranged.remove(region.getIdentifier());
            stopScanIfIdleLocked();
        }
    }

    /**
     * Reports the region's current state: its monitoring state when it is monitored, otherwise
     * Inside if one of its beacons was seen recently, Outside if the scan has run long enough
     * without one, else Unknown.
     */
    public void requestStateForRegion(final BeaconRegion region) {
        if (region == null) {
            return;
        }
        final BeaconRegion.RegionState state;
        synchronized (lock) {
            Track track = monitored.containsKey(region.getIdentifier()) ? tracks.get(region.getIdentifier()) : null;
            if (track != null) {
                state = track.state;
            } else {
                long now = now();
                boolean seen = false;
                for (Sighting s : sightings.values()) {
                    seen |= now - s.at <= EXIT_TIMEOUT_MS && region.contains(s.beacon);
                }
                state = seen ? BeaconRegion.RegionState.Inside
                        : scanner != null && now - scanStartedAt >= UNKNOWN_TIMEOUT_MS ? BeaconRegion.RegionState.Outside
                        : BeaconRegion.RegionState.Unknown;
            }
        }
        post(l -> l.notifyDeterminedStateForRegion(this, state, region));
    }

    // ---- scanning ----

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /** Starts the scan unless it runs; returns 0 or an error code. */
    private int startScanLocked() {
        if (scanner != null) {
            return 0;
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            return Error.NO_BLUETOOTH;
        }
        if (!adapter.isEnabled()) {
            return Error.BLUETOOTH_OFF;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return Error.NO_BLUETOOTH;
        }
        // Only iBeacon frames: Apple manufacturer data starting 0x02 0x15.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setManufacturerData(APPLE_COMPANY_ID, new byte[] {0x02, 0x15}, new byte[] {(byte) 0xFF, (byte) 0xFF})
                .build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // Set first: a scanner may hand over results from inside startScan.
            scanner = leScanner;
            scanStartedAt = now();
            leScanner.startScan(filters, settings, scanCallback);
        } catch (IllegalStateException e) {
            scanner = null;
            return Error.BLUETOOTH_OFF;
        } catch (RuntimeException e) {
            scanner = null;
            return Error.SCAN_FAILED;
        }
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
        return 0;
    }

    private void stopScanIfIdleLocked() {
        if (monitored.isEmpty() && ranged.isEmpty()) {
            stopScanLocked();
        }
    }

    private void stopScanLocked() {
        main.removeCallbacks(tick);
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException ignored) {
            // Bluetooth already off: the scan is gone anyway.
        }
        scanner = null;
    }

    /** Parses an iBeacon frame, or returns null. */
    static Beacon parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);  // big-endian
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int measuredPower = buffer.get();
        return new Beacon(uuid, major, minor, result.getRssi(), measuredPower);
    }

    private void onResult(ScanResult result) {
        Beacon beacon = parse(result);
        if (beacon == null) {
            return;
        }
        synchronized (lock) {
            if (scanner == null) {
                return;
            }
            long now = now();
            sightings.put(beacon.getUuid() + "/" + beacon.getMajor() + "/" + beacon.getMinor(), new Sighting(beacon, now));
            for (Map.Entry<String, Track> entry : tracks.entrySet()) {
                BeaconRegion region = monitored.get(entry.getKey());
                if (region != null && region.contains(beacon)) {
                    enterLocked(region, entry.getValue(), now);
                }
            }
        }
    }

    /** Records a sighting for a monitored region; the first one while not Inside reports enter. */
    private void enterLocked(final BeaconRegion region, Track track, long seenAt) {
        track.lastSeen = Math.max(track.lastSeen, seenAt);
        if (track.state != BeaconRegion.RegionState.Inside) {
            track.state = BeaconRegion.RegionState.Inside;
            track.since = now();
            post(l -> l.notifyEnterRegion(this, region));
            post(l -> l.notifyDeterminedStateForRegion(this, BeaconRegion.RegionState.Inside, region));
        }
    }

    /** The scan stopped: every region gets the error, and monitoring states restart Unknown. */
    private void onFailure(int code, boolean scanAlreadyStopped) {
        final Error error = new Error(code);
        synchronized (lock) {
            if (scanAlreadyStopped) {
                main.removeCallbacks(tick);
                scanner = null;
            } else {
                stopScanLocked();
            }
            long now = now();
            for (Track track : tracks.values()) {
                track.state = BeaconRegion.RegionState.Unknown;
                track.since = now;
            }
            for (final BeaconRegion region : monitored.values()) {
                post(l -> l.failedMonitoringForRegion(this, region, error));
            }
            for (final BeaconRegion region : ranged.values()) {
                post(l -> l.failedRangingBeaconsInRegion(this, region, error));
            }
        }
    }

    private void onTick() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            boolean scanning;
            synchronized (lock) {
                scanning = scanner != null;
            }
            if (scanning) {
                onFailure(adapter == null ? Error.NO_BLUETOOTH : Error.BLUETOOTH_OFF, false);
            }
            return;
        }
        synchronized (lock) {
            if (scanner == null) {
                return;
            }
            if (monitored.isEmpty() && ranged.isEmpty()) {
                stopScanLocked();
                tracks.clear();
                return;
            }
            long now = now();
            for (Iterator<Map.Entry<String, Track>> it = tracks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Track> entry = it.next();
                final BeaconRegion region = monitored.get(entry.getKey());
                Track track = entry.getValue();
                if (region == null) {
                    it.remove();  // removed through the live collection
                } else if (track.state == BeaconRegion.RegionState.Inside && now - track.lastSeen > EXIT_TIMEOUT_MS) {
                    track.state = BeaconRegion.RegionState.Outside;
                    track.since = now;
                    post(l -> l.notifyExitRegion(this, region));
                    post(l -> l.notifyDeterminedStateForRegion(this, BeaconRegion.RegionState.Outside, region));
                } else if (track.state == BeaconRegion.RegionState.Unknown && now - track.since >= UNKNOWN_TIMEOUT_MS) {
                    track.state = BeaconRegion.RegionState.Outside;
                    track.since = now;
                    post(l -> l.notifyDeterminedStateForRegion(this, BeaconRegion.RegionState.Outside, region));
                }
            }
            sightings.values().removeIf(s -> now - s.at > EXIT_TIMEOUT_MS);
            for (final BeaconRegion region : ranged.values()) {
                final ArrayList<Beacon> beacons = new ArrayList<>();
                for (Sighting s : sightings.values()) {
                    if (now - s.at <= RANGE_WINDOW_MS && region.contains(s.beacon)) {
                        beacons.add(s.beacon);
                    }
                }
                post(l -> l.notifyRangeBeaconsInRegion(this, beacons, region));
            }
            main.postDelayed(tick, TICK_MS);
        }
    }

    /** Queues a callback on the main looper for whichever listener is set when it runs. */
    private void post(final Call call) {
        main.post(() -> {
            BeaconLocationListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
