// Stand-in for the Baidu Location SDK's LocationClient (the SDK, a device service, can't be had
// here). Its fixes come from Android's LocationManager, which stands for the device.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BDLocation lastKnownLocation;
    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Without the location permission no updates come, and nothing fails. */
    public void start() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, systemListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stop();
        }
    }

    public void stop() {
        locationManager.removeUpdates(systemListener);
    }

    /**
     * Unlike the SDK, which starts a fresh locating request, this stub gets no new fix. It replays
     * the newest last-known fix among the enabled providers, posted to the main thread, and sends
     * nothing when there is none or permission is missing.
     */
    public void requestLocation() {
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (newest != null) {
            final Location fix = newest;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    public BDLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    private void deliver(Location location) {
        BDLocation bdLocation = new BDLocation(location);
        lastKnownLocation = bdLocation;
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
