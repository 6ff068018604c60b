package com.calbemex.baidumap;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;

/**
 * Makes the marker of a point, and binds the point's data to the marker once it is on the map.
 */
public interface OverlayHelper {
    MarkerOptions createMarkerOptions(PointData point);

    void bindMarkerData(Marker marker, PointData point);
}
