/*
 * Subclasses the library's beacon region so that a region read back from a Parcel comes back as
 * this type, through its own CREATOR, and so that a library region can be copied into it.
 */
package jp.dalrerex.ubi_lab.com_pus.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconRegion extends jp.abidarma.android.ble.beacon.BeaconRegion {
    public static final Parcelable.Creator<BeaconRegion> CREATOR
            = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel parcel) {
            // Reading the fields is left entirely to the base class's Parcel constructor.
            return new BeaconRegion(parcel);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };

    public BeaconRegion(jp.abidarma.android.ble.beacon.BeaconRegion beaconRegion) {
        super(beaconRegion.getUuid(), beaconRegion.getMajor(), beaconRegion.getMinor(), beaconRegion.getIdentifier());
        // The super call takes only the identifiers, so the three notify flags must be copied
        // separately or the copy would not carry the source's settings.
        this.setNotifyOnEntry(beaconRegion.getNotifyOnEntry());
        this.setNotifyOnExit(beaconRegion.getNotifyOnExit());
        this.setNotifyEntryStateOnDisplay(beaconRegion.getNotifyEntryStateOnDisplay());
    }

    protected BeaconRegion(Parcel parcel) {
        super(parcel);
    }
}
