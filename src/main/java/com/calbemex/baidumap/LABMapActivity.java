/*
 * Turns the launching intent's option JSON into a LABMapOption, builds a LABMap on a new MapView
 * and hands each lifecycle step on to it. When LABMap reports a tapped xq marker, the activity
 * ends with RESULT_OK and that marker's data. A missing or unparsable option ends the activity
 * inside onCreate before any map is made.
 */
package com.calbemex.baidumap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calbemex.lab.util.L;
import com.calbemex.library.baidulocation.LocationClientManager;

import org.json.JSONObject;

/**
 * Shows a LABMap. The intent's string extra "option" holds the LABMapOption JSON. A tapped xq
 * marker's data is returned in the result's extra "data".
 */
public class LABMapActivity extends Activity implements LABMap.EventListener {
    private static final String TAG = "LABMapActivity";
    public static final String EXTRA_OPTION = "option";
    public static final String EXTRA_DATA = "data";

    private LABMap labMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String optionJson = getIntent().getStringExtra(EXTRA_OPTION);
        LABMapOption option;
        try {
            // Any exception here, whether from a null extra, bad JSON or an option that
            // LABMapOption.parse rejects, finishes the activity and leaves labMap null. That is
            // why each lifecycle method below tests it.
            option = LABMapOption.parse(new JSONObject(optionJson));
        } catch (Exception e) {
            L.e(TAG, e, "option=", optionJson);
            finish();
            return;
        }
        // init comes before LABMap is built, because LocationClientManager.getInstance() returns
        // null until init has run.
        LocationClientManager.init(this);
        MapView mapView = new MapView(this);
        labMap = new LABMap(this, mapView, option);
        labMap.setEventListener(this);
        setContentView(mapView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (labMap != null) {
            labMap.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (labMap != null) {
            labMap.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (labMap != null) {
            labMap.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onXqMarkerClick(String data) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, data));
        finish();
    }

    @Override
    public void onMarkerClick(Marker marker) {
    }
}
