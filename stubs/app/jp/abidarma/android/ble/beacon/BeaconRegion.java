// Stand-in for the outside BLE beacon library (jp.abidarma.android.ble.beacon), written from the
// app's callers: only the members the app uses.
package jp.abidarma.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/** An iBeacon region: a beacon is in it when its uuid, major and minor all match. */
public class BeaconRegion implements Parcelable {

    public enum RegionState { Inside, Outside, Unknown }

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final String identifier;
    private boolean notifyOnEntry = true;
    private boolean notifyOnExit = true;
    private boolean notifyEntryStateOnDisplay = false;

    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    protected BeaconRegion(Parcel in) {
        String u = in.readString();
        uuid = u == null ? null : UUID.fromString(u);
        major = in.readInt();
        minor = in.readInt();
        identifier = in.readString();
        notifyOnEntry = in.readInt() != 0;
        notifyOnExit = in.readInt() != 0;
        notifyEntryStateOnDisplay = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid == null ? null : uuid.toString());
        out.writeInt(major);
        out.writeInt(minor);
        out.writeString(identifier);
        out.writeInt(notifyOnEntry ? 1 : 0);
        out.writeInt(notifyOnExit ? 1 : 0);
        out.writeInt(notifyEntryStateOnDisplay ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel in) {
            return new BeaconRegion(in);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };

    public UUID getUuid() { return uuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public String getIdentifier() { return identifier; }

    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public void setNotifyOnEntry(boolean notify) { notifyOnEntry = notify; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public void setNotifyOnExit(boolean notify) { notifyOnExit = notify; }
    public boolean getNotifyEntryStateOnDisplay() { return notifyEntryStateOnDisplay; }
    public void setNotifyEntryStateOnDisplay(boolean notify) { notifyEntryStateOnDisplay = notify; }

    /** True when the beacon's uuid, major and minor are this region's. */
    boolean contains(Beacon beacon) {
        return uuid != null && uuid.equals(beacon.getUuid())
                && major == beacon.getMajor() && minor == beacon.getMinor();
    }

    @Override
    public String toString() {
        return "BeaconRegion[" + identifier + ": " + uuid + ", major=" + major + ", minor=" + minor
                + ", notifyOnEntry=" + notifyOnEntry + ", notifyOnExit=" + notifyOnExit
                + ", notifyEntryStateOnDisplay=" + notifyEntryStateOnDisplay + "]";
    }
}
