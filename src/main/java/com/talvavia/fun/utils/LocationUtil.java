/*
 * Keeps the device's latest location using the Baidu location client, which reports fixes
 * periodically to an inner listener once locate() starts it. Each valid fix replaces the cached
 * Location and is saved in preferences, so getLocation can fall back to the last stored fix after
 * a restart; it returns null if none was ever saved. Static helpers compute the distance between
 * two points and format it. One lazily created instance owns the client and the started flag that
 * locate and stopLocate toggle.
 */
package com.talvavia.fun.utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.pref.PrefUtil;

import java.text.DecimalFormat;
import java.util.Date;

public class LocationUtil {
    private static final String TAG = "LocationUtil";

    private static final String PREF_KEY_LOCATION_LNG = "PREF_KEY_LOCATION_LNG";
    private static final String PREF_KEY_LOCATION_LAT = "PREF_KEY_LOCATION_LAT";
    private static final String PREF_KEY_LOCATION_TIME = "PREF_KEY_LOCATION_TIME";
    /**
     * 5 * 60 * 1000 ms, five minutes, passed to the client as the interval between repeated fixes.
     */
    private static final int LOCATE_TIME_GAP = 5 * 60 * 1000;//连续定位的间隔，5分钟

    private static LocationUtil instance;
    /**
     * Null until the first valid fix arrives in this process.
     */
    private Location location = null;
    private LocationClient mLocationClient;
    private boolean locateStarted = false;

    public class Location {
        /**
         * 经度
         */
        public double lng;
        /**
         * 纬度
         */
        public double lat;
        /**
         * 定位时间
         */
        public long time;
    }

    public static LocationUtil getInstance() {
        // Created on the first call; the constructor needs FUNApplication.getInstance() to supply
        // the context by then.
        if (instance == null) {
            instance = new LocationUtil();
        }
        return instance;
    }

    private LocationUtil() {
        mLocationClient = new LocationClient(FUNApplication.getInstance());
        BDLocationListener myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置省电定位
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，
        option.setScanSpan(LOCATE_TIME_GAP);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        mLocationClient.setLocOption(option);
    }

    /**
     * 定位
     */
    public void locate() {
        // The flag keeps repeated calls from starting the client again; stopLocate clears it so a
        // later locate starts the client once more.
        if (locateStarted) {
            LogUtil.i(TAG, "locate started");
        } else {
            mLocationClient.start();
            mLocationClient.requestLocation();
            locateStarted = true;
            LogUtil.i(TAG, "start locate");
        }
    }

    /**
     * 停止定位
     */
    public void stopLocate() {
        if (locateStarted) {
            mLocationClient.stop();
            locateStarted = false;
        }
    }

    /**
     * 返回缓存的位置信息
     */
    public Location getLocation() {
        // A restored location is not kept in the field, so until a fix arrives, each call reads
        // preferences again.
        return location != null ? location : restoreLocationFromPref();
    }

    /**
     * 根据经纬度计算距离
     */
    public static double getDistance(double lng_1, double lat_1, double lng_2, double lat_2) {
        double lat_diff_per = 111194.87096854449;
        // A degree of longitude is scaled by the cosine of the mean latitude, since (lat_1 +
        // lat_2) * PI / 360 is that mean in radians. With both points at latitude 60 the cosine is
        // 0.5, so a degree of longitude counts half as much as a degree of latitude.
        double lng_diff_per = lat_diff_per * Math.cos(((lat_1 + lat_2) * Math.PI) / 360);
        double dis_lat = (lat_2 - lat_1) * lat_diff_per * (lat_2 - lat_1) * lat_diff_per;
        double dis_lng = (lng_2 - lng_1) * lng_diff_per * (lng_2 - lng_1) * lng_diff_per;
        // Treats the area as flat and returns the Euclidean length of the two scaled differences;
        // formatDistance labels results below 1000 as 米 and divides larger ones by 1000.
        return Math.sqrt(dis_lat + dis_lng);
    }

    /**
     * 保留任意位小数点
     */
    public static String decimalsFormat(Double a, int n) {
        // Builds the pattern: n = 2 gives "##0.00" and n = 0 gives "##0" with no decimal point, so
        // at least one integer digit is always printed.
        StringBuilder formatString = new StringBuilder();
        formatString.append("##0");
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                formatString.append(".");
            }
            formatString.append("0");
        }
        DecimalFormat decimalFormat = new DecimalFormat(formatString.toString());
        return decimalFormat.format(a);
    }

    /**
     * 格式化距离的显示
     */
    public static String formatDistance(Double distance) {
        // Below 1000 the value is shown as is, so 850 gives "850.00米"; otherwise it is divided by
        // 1000, so 1500 gives "1.50公里".
        if (distance < 1000) {
            return decimalsFormat(distance, 2) + "米";
        } else {
            return decimalsFormat(distance / 1000, 2) + "公里";
        }
    }

    /**
     * 保存位置到pref
     */
    private void saveLocationToPref(Location location) {
        // Coordinates are stored as strings made by concatenation and parsed back with
        // Double.valueOf in restoreLocationFromPref.
        PrefUtil.getInstance().setString(PREF_KEY_LOCATION_LNG, location.lng + "");
        PrefUtil.getInstance().setString(PREF_KEY_LOCATION_LAT, location.lat + "");
        PrefUtil.getInstance().setLong(PREF_KEY_LOCATION_TIME, location.time);
    }

    private Location restoreLocationFromPref() {
        Location location = null;
        String lng = PrefUtil.getInstance().getString(PREF_KEY_LOCATION_LNG, null);
        String lat = PrefUtil.getInstance().getString(PREF_KEY_LOCATION_LAT, null);
        long time = PrefUtil.getInstance().getLong(PREF_KEY_LOCATION_TIME, 0);
        // A stored time of 0 means no saved location, as do missing coordinates.
        if (lng != null && lat != null && time != 0) {
            location = new Location();
            location.lng = Double.valueOf(lng);
            location.lat = Double.valueOf(lat);
            location.time = time;
        }
        return location;
    }

    /**
     * 检查经纬度是否有效
     */
    private boolean checkLocationValid(double lng, double lat) {
        // Bounds are inclusive: lng 180 and lat -90 pass, while lng 181 fails.
        return lng <= 180 && lng >= -180 && lat >= -90 && lat <= 90;
    }

    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            LogUtil.d(TAG, " onReceiveLocation" + location);
            if (location != null) {
                // An out-of-range fix is only logged; the cached location and preferences keep
                // their previous values.
                if (!checkLocationValid(location.getLongitude(), location.getLatitude())) {
                    LogUtil.e(TAG, " onReceiveLocation not valid: " + "lng=" + location.getLongitude() + " lat=" + location.getLatitude());
                } else {
                    // A new object replaces the cached one, so a Location handed out earlier keeps
                    // its old values.
                    LocationUtil.this.location = new Location();
                    LocationUtil.this.location.lng = location.getLongitude();
                    LocationUtil.this.location.lat = location.getLatitude();
                    // The time is the device clock at receipt, not a time taken from the fix.
                    LocationUtil.this.location.time = new Date().getTime();
                    LogUtil.d(TAG, " onReceiveLocation location.lng=" + LocationUtil.this.location.lng + " location.lat=" + LocationUtil.this.location.lat);
                    saveLocationToPref(LocationUtil.this.location);
                    StringBuffer sb = new StringBuffer(256);
                    sb.append(" 定位类型＝");
                    sb.append(location.getLocType()); // 获取定位类型、定位错误返回码
                    sb.append(" 经度="); // 获取经度信息
                    sb.append(location.getLongitude());
                    sb.append(" 纬度="); // 获取纬度信息
                    sb.append(location.getLatitude());
                    sb.append(" 地址＝");
                    sb.append(location.getAddrStr()); // 获取地址信息
                    sb.append(" 精度＝"); // 获取精度信息
                    sb.append(location.getRadius());
                    ToastHelper.debugShow(sb.toString());

                }
            }
        }
    }
}
