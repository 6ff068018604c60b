package com.calbemex.library.baidulocation;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's one LocationClient. init(Context) must be called before getInstance().
 */
public class LocationClientManager {
    private static LocationClientManager instance;

    private final Context context;
    private final LocationClient locationClient;

    private LocationClientManager(Context context) {
        this.context = context;
        locationClient = new LocationClient(context);
    }

    /**
     * Makes the manager of this application; a later call with the same application keeps it.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LocationClientManager(appContext);
        }
    }

    public static synchronized LocationClientManager getInstance() {
        return instance;
    }

    public LocationClient getLocationClient() {
        return locationClient;
    }

    public void start() {
        locationClient.start();
    }

    public void stop() {
        locationClient.stop();
    }

    /**
     * A GPS, network or offline fix that is not at 0,0.
     */
    public static boolean isValidLocation(BDLocation location) {
        if (location == null) {
            return false;
        }
        int type = location.getLocType();
        return (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation
                || type == BDLocation.TypeOffLineLocation)
                && (location.getLatitude() != 0 || location.getLongitude() != 0);
    }

    /**
     * The last known fix when it is valid and at most maxAgeMs old, else null.
     */
    public BDLocation getValidLastKnownLocation(long maxAgeMs) {
        BDLocation location = locationClient.getLastKnownLocation();
        if (!isValidLocation(location)) {
            return null;
        }
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(location.getTime()).getTime();
            return System.currentTimeMillis() - time <= maxAgeMs ? location : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
