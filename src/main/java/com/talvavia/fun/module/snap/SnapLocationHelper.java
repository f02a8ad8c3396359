/*
 * Decides whether an outgoing request map should carry the current coordinates, and tracks what
 * was last sent in static fields that are lazily loaded from and saved to per-user preferences.
 * addLocation checks the latest fix against the last upload and stages the pair it adds.
 * updateLocation commits the pair staged by the most recent addLocation as the new last upload.
 * clearLocation zeroes the stored upload time, so elapsed time is next measured from zero.
 */
package com.talvavia.fun.module.snap;

import com.talvavia.fun.config.FunConfig;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.utils.LocationUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.Date;
import java.util.HashMap;

public class SnapLocationHelper {

    public final static String TAG = "SnapLocationHelper";

    private static long lastUploadedLocationTime = 0;

    private static double lastUploadedLNG = 0;

    private static double lastUploadedLAT = 0;

    private static boolean requestWidthLocation = false;

    private static double requestLNG = 0;

    private static double requestLAT = 0;

    public static void addLocation(HashMap<String, String> data){

        LocationUtil.Location locationInfo = LocationUtil.getInstance().getLocation();

        LogUtil.i(TAG,"restore location -->"+(locationInfo == null ? "null" : locationInfo.lng));

        // Zero marks state as not yet loaded; after clearLocation this also reloads the stored
        // coordinates.
        if(lastUploadedLocationTime == 0){

            lastUploadedLocationTime = PrefUidUtil.getInstance().getLong("PREF_KEY_LAST_UPLOADED_LOCATION_TIME",0);

            String tmpLNG = PrefUidUtil.getInstance().getString("PREF_KEY_LAST_UPLOADED_LNG","0");
            String tmpLAT = PrefUidUtil.getInstance().getString("PREF_KEY_LAST_UPLOADED_LAT","0");
            lastUploadedLNG = Double.valueOf(tmpLNG);
            lastUploadedLAT = Double.valueOf(tmpLAT);
        }
        long now = System.currentTimeMillis();

        // A null fix gives distance zero, so only the time criterion can matter. With no stored
        // pair, distance is measured from 0,0.
        double distance = locationInfo == null ? 0 : getDistance(locationInfo.lng,locationInfo.lat,lastUploadedLNG,lastUploadedLAT);

        boolean locationIsEffective = locationInfo != null && now - locationInfo.time < FunConfig.LOCATE_MAX_TIME_GAP;
        boolean timeReachCriterion = now - lastUploadedLocationTime > FunConfig.LOCATE_MINI_TIME_GAP;
        boolean distanceReachCriterion = distance > FunConfig.LOCATE_MIN_DISTANCE;

        // The fix must be recent enough, and either enough time has passed since the last upload
        // or the device has moved far enough.
        if(locationIsEffective && (timeReachCriterion || distanceReachCriterion)){

            data.put("lng",""+locationInfo.lng);
            data.put("lat",""+locationInfo.lat);
            // Only staged here; the last-upload state changes when updateLocation runs.
            requestWidthLocation = true;
            requestLNG = locationInfo.lng;
            requestLAT = locationInfo.lat;
        }else {
            // Cleared so a later updateLocation cannot commit an older staged pair.
            requestWidthLocation = false;
        }

        LogUtil.i(TAG,(requestWidthLocation ? "request with location : " : "request with no location")

                +" now : "+TimeUtil.longToStandardTimeString(now)
                +" location.time : "+(locationInfo== null ? "null" :TimeUtil.longToStandardTimeString(locationInfo.time))
                +" lastUploadedLocationTime : "+TimeUtil.longToStandardTimeString(lastUploadedLocationTime)
                +" distance : "+distance
        );

    }

    public static void updateLocation(){

        if(requestWidthLocation){

            lastUploadedLNG = requestLNG;
            lastUploadedLAT = requestLAT;
            lastUploadedLocationTime = new Date().getTime();

            PrefUidUtil.getInstance().setString("PREF_KEY_LAST_UPLOADED_LNG",""+lastUploadedLNG);
            PrefUidUtil.getInstance().setString("PREF_KEY_LAST_UPLOADED_LAT",""+lastUploadedLAT);
            PrefUidUtil.getInstance().setLong("PREF_KEY_LAST_UPLOADED_LOCATION_TIME",lastUploadedLocationTime);

        }
    }

    public static void clearLocation(){
        lastUploadedLocationTime = 0;

        PrefUidUtil.getInstance().setLong("PREF_KEY_LAST_UPLOADED_LOCATION_TIME",lastUploadedLocationTime);
    }


    /**
     * Flat-plane approximation: latitude degrees become metres by a fixed factor, and longitude
     * degrees by that factor times the cosine of the mean latitude in radians. At latitude 0, a
     * 0.001 degree longitude step gives about 111.2 m.
     */
    private static double getDistance(double lng_1, double lat_1, double lng_2, double lat_2) {

        double lat_diff_per = 111194.87096854449; // m/1度纬度
        double lng_diff_per = lat_diff_per * Math.cos((lat_1 + lat_2) * Math.PI / 360);
        double dis_lat = (lat_2 - lat_1) * lat_diff_per * (lat_2 - lat_1) * lat_diff_per;
        double dis_lng = (lng_2 - lng_1) * lng_diff_per * (lng_2 - lng_1) * lng_diff_per;
        double dis = (dis_lat + dis_lng);
        return Math.sqrt(dis); // sqrt平方根
    }

}
