// Stand-in for the outside BLE beacon library (jp.abidarma.android.ble.beacon), written from the
// app's callers: only the members the app uses.
package jp.abidarma.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** One iBeacon reading: identity, signal strength and an estimated distance. */
public class Beacon implements Parcelable {

    /** Path-loss exponent of the log-distance model (2 = free space). */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final int rssi;
    private final double accuracy;

    /**
     * @param rssi          the rssi received (dBm)
     * @param measuredPower the rssi the beacon advertises for 1 m (dBm)
     */
    public Beacon(UUID uuid, int major, int minor, int rssi, int measuredPower) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.accuracy = estimateDistance(measuredPower, rssi);
    }

    private Beacon(Parcel in) {
        uuid = new UUID(in.readLong(), in.readLong());
        major = in.readInt();
        minor = in.readInt();
        rssi = in.readInt();
        accuracy = in.readDouble();
    }

    /**
     * Log-distance path loss: rssi = measuredPower - 10 n log10(d), so
     * d = 10 ^ ((measuredPower - rssi) / (10 n)) metres. -1 when either value is missing.
     */
    static double estimateDistance(int measuredPower, int rssi) {
        if (rssi == 0 || measuredPower == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (measuredPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    public UUID getUuid() { return uuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getRssi() { return rssi; }
    /** Estimated distance in metres, or -1 when unknown. */
    public double getAccuracy() { return accuracy; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(rssi);
        out.writeDouble(accuracy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    @Override
    public String toString() {
        return String.format(Locale.US, "Beacon[%s, major=%d, minor=%d, rssi=%d, accuracy=%.2fm]",
                uuid, major, minor, rssi, accuracy);
    }
}
