/*
 * Wraps one AltBeacon ranging result as a read-only script object, which AsRadar creates through
 * AsObjectFactory and fills with initialize. Equality and hashing use only uuid, major and minor,
 * so the same beacon seen in two scans compares equal even when rssi and accuracy differ.
 */
package com.prirero.android.appscripts.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.appscripts.AsScriptableObject;

import org.altbeacon.beacon.Beacon;
import org.mozilla.javascript.annotations.JSGetter;

public class AsBeacon extends AsScriptableObject {
    private static final long serialVersionUID = 3382359378408199078L;

    public String uuid;
    public int major;
    public int minor;
    public String proximity;
    public double accuracy;
    public int rssi;

    /**
     * Identifier 1 becomes the UUID string, and identifiers 2 and 3 become major and minor.
     * Proximity is always "na", and accuracy takes the library's distance estimate.
     */
    public void initialize(Beacon altBeacon) {
        uuid = altBeacon.getId1().toUuidString();
        major = altBeacon.getId2().toInt();
        minor = altBeacon.getId3().toInt();
        proximity = "na";
        accuracy = altBeacon.getDistance();
        rssi = altBeacon.getRssi();
    }

    @JSGetter
    public String getUuid() {
        return uuid;
    }

    @JSGetter
    public int getMajor() {
        return major;
    }

    @JSGetter
    public int getMinor() {
        return minor;
    }

    @JSGetter
    public String getProximity() {
        return proximity;
    }

    @JSGetter
    public double getAccuracy() {
        return accuracy;
    }

    @JSGetter
    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof AsBeacon &&
                Objects.equal(uuid, ((AsBeacon) obj).uuid) &&
                Objects.equal(major, ((AsBeacon) obj).major) &&
                Objects.equal(minor, ((AsBeacon) obj).minor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid, major, minor);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("major", major)
                .add("minor", minor)
                .add("proximity", proximity)
                .add("accuracy", accuracy)
                .add("rssi", rssi)
                .toString();
    }
}
