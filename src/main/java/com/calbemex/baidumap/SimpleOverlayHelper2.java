package com.calbemex.baidumap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

/**
 * Shows a point as a bubble with its name and price. The level helpers set their title in
 * setOptions.
 */
public class SimpleOverlayHelper2 implements OverlayHelper {
    protected final Context context;

    public SimpleOverlayHelper2(Context context) {
        this.context = context;
    }

    @Override
    public MarkerOptions createMarkerOptions(PointData point) {
        TextView bubble = new TextView(context);
        bubble.setText(point.name + "\n" + point.priceStr);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xFF1E6FD9);
        bubble.setPadding(12, 6, 12, 6);
        MarkerOptions options = new MarkerOptions()
                .position(point.position)
                .icon(BitmapDescriptorFactory.fromView(bubble));
        setOptions(options);
        return options;
    }

    /**
     * Sets what every level shares: the bubble's bottom centre stands on the point.
     */
    protected void setOptions(MarkerOptions options) {
        options.anchor(0.5f, 1f);
    }

    /**
     * LABMap.onMarkerClick reads these: "data" for an xq tap, and "jlat"/"jlng", where a tap
     * zooms in, 0 when absent.
     */
    @Override
    public void bindMarkerData(Marker marker, PointData point) {
        Bundle extraInfo = new Bundle();
        extraInfo.putString("data", point.data.toString());
        extraInfo.putDouble("jlat", point.data.optDouble("jlat", 0));
        extraInfo.putDouble("jlng", point.data.optDouble("jlng", 0));
        marker.setExtraInfo(extraInfo);
    }
}
