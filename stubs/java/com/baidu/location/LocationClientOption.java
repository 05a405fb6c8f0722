/*
 * Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption). No registry
 * serves that SDK and its native libraries are Android builds that can't load on this JVM. Of these
 * settings the LocationClient stand-in acts on two: whether the GPS fix may be used and whether an
 * address is looked up. Coordinates are given as Android reports them, whatever coordinate type is set.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    boolean openGps;
    boolean needAddress;

    /**
     * Ignored: unlike Baidu's SDK, Battery_Saving here does not rule out the GPS fix.
     */
    public void setLocationMode(LocationMode locationMode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
