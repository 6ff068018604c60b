// Stand-in for the Baidu Map SDK's BaiduMap (the SDK, a renderer, can't be had here). It keeps the
// map status and the markers and answers with a plain linear projection; it draws nothing.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final int TAP_RADIUS_PX = 24;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 12;
    private float minZoom = 3;
    private float maxZoom = 21;
    private int width;
    private int height;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public synchronized MapStatus getMapStatus() {
        double degreesPerPixel = degreesPerPixel();
        LatLng northeast = new LatLng(target.latitude + height / 2.0 * degreesPerPixel,
                target.longitude + width / 2.0 * degreesPerPixel);
        LatLng southwest = new LatLng(target.latitude - height / 2.0 * degreesPerPixel,
                target.longitude - width / 2.0 * degreesPerPixel);
        return new MapStatus(zoom, target, new LatLngBounds(northeast, southwest));
    }

    /** Null until the view has a size, which is when the map counts as loaded. */
    public synchronized Projection getProjection() {
        return width > 0 && height > 0 ? new Projection(target, degreesPerPixel(), width, height) : null;
    }

    public void setMapStatus(MapStatusUpdate update) {
        synchronized (this) {
            target = update.target;
            zoom = Math.max(minZoom, Math.min(maxZoom, update.zoom));
        }
        // The SDK spreads these three callbacks over a move, but this stub fires them back to back
        // with one and the same status.
        OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            MapStatus status = getMapStatus();
            listener.onMapStatusChangeStart(status);
            listener.onMapStatusChange(status);
            listener.onMapStatusChangeFinish(status);
        }
    }

    /**
     * The SDK animates the move; this stub jumps straight to the new status, as setMapStatus does.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public synchronized Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public synchronized List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : markers) {
            if (bounds.contains(marker.getPosition())) {
                result.add(marker);
            }
        }
        return result;
    }

    public synchronized void clear() {
        markers.clear();
    }

    synchronized void remove(Marker marker) {
        markers.remove(marker);
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom));
    }

    void onSizeChanged(int width, int height) {
        boolean loaded;
        synchronized (this) {
            loaded = getProjection() != null;
            this.width = width;
            this.height = height;
        }
        OnMapLoadedCallback callback = mapLoadedCallback;
        if (!loaded && getProjection() != null && callback != null) {
            callback.onMapLoaded();
        }
    }

    /** The topmost marker within TAP_RADIUS_PX of the tap goes to the click listener. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (projection == null || markerClickListener == null) {
            return;
        }
        Marker hit = null;
        synchronized (this) {
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                if (Math.hypot(p.x - x, p.y - y) <= TAP_RADIUS_PX
                        && (hit == null || marker.zIndex >= hit.zIndex)) {
                    hit = marker;
                }
            }
        }
        if (hit != null) {
            markerClickListener.onMarkerClick(hit);
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
