// Stand-in for the Baidu Map SDK's Projection (the SDK can't be had here): a plain linear
// projection with the map's target at the view's centre.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng target, double degreesPerPixel, int width, int height) {
        this.target = target;
        this.degreesPerPixel = degreesPerPixel;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (point.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(height / 2.0 - (point.latitude - target.latitude) / degreesPerPixel));
    }
}
