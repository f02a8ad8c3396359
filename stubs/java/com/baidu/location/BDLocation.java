// Stand-in for the Baidu location SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in for the Baidu location SDK's fix, made from an Android Location. getLocType answers
 * TypeGpsLocation for a GPS fix, TypeCacheLocation for a last known fix and TypeNetWorkLocation
 * otherwise. There is no reverse geocoding, so getAddrStr is null.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int locType;

    BDLocation(Location location, boolean cached) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        radius = location.getAccuracy();
        if (cached) {
            locType = TypeCacheLocation;
        } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            locType = TypeGpsLocation;
        } else {
            locType = TypeNetWorkLocation;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return null;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "BDLocation{lat=" + latitude + ", lng=" + longitude + ", radius=" + radius + ", type=" + locType + "}";
    }
}
