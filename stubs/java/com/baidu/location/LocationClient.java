// Stand-in for the Baidu location SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client: hands on to Android's LocationManager. start()
 * asks the providers of the option's mode (see LocationClientOption.LocationMode) for updates at
 * most every scan span; requestLocation() also hands the newest last known fix of those providers
 * to the listeners. Every fix reaches the registered listeners on the main thread.
 */
public class LocationClient {

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private Location mLastDelivered;

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location, false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        for (String provider : providers()) {
            try {
                mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mSystemListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // No such provider on this device, or no location permission.
            }
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            mLocationManager.removeUpdates(mSystemListener);
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** 0 when asked, 1 when the client is not started. */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        Location best = null;
        for (String provider : providers()) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // No such provider on this device, or no location permission.
            }
        }
        if (best != null) {
            final Location fix = best;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix, true);
                }
            });
        }
        return 0;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        if (mOption.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mOption.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (mOption.locationMode == LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        return providers;
    }

    private void deliver(Location location, boolean cached) {
        // The passive provider repeats fixes of the others; each fix is handed on once.
        if (mLastDelivered != null && mLastDelivered.getTime() == location.getTime()
                && mLastDelivered.getLatitude() == location.getLatitude()
                && mLastDelivered.getLongitude() == location.getLongitude()) {
            return;
        }
        mLastDelivered = location;
        BDLocation bdLocation = new BDLocation(location, cached);
        List<BDLocationListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<BDLocationListener>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
