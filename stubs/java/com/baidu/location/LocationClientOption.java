// Stand-in for the Baidu location SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's request options. The stand-in LocationClient uses the
 * mode (which system providers to listen to) and the scan span (minimum time between updates).
 * The coordinate type and the address flag are kept but not acted on: fixes come in the system's
 * WGS84 coordinates, without an address.
 */
public class LocationClientOption {

    public enum LocationMode {
        /** GPS and network. */
        Hight_Accuracy,
        /** Network, plus fixes other apps asked for (passive); no GPS. */
        Battery_Saving,
        /** GPS only. */
        Device_Sensors
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean isNeedAddress;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
