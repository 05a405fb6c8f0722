/*
 * Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation). No registry serves
 * that SDK and its native libraries are Android builds that can't load on this JVM. The LocationClient
 * stand-in fills it from Android's own LocationManager; the type tells a GPS fix, a network fix and
 * no fix apart.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    /** Neither provider had a fix to give. */
    static final int TypeNone = 0;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String addrStr;

    BDLocation(int locType, double latitude, double longitude, String addrStr) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The street address, or null when none was asked for or found. */
    public String getAddrStr() {
        return addrStr;
    }
}
