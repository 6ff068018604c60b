/*
 * Wraps a Baidu MapView in one of two modes, chosen by the option's type: a layer mode that shows
 * point layers by zoom level, or a point mode that shows a single marker. The constructor sets up
 * the map and starts location updates. Once the map reports loaded, layer mode calls activeLayer,
 * either from a delayed post or from the first location fix. After that, each finished camera move
 * is debounced onto doStatusChange, which uses changeLayer to pick the layer for the zoom and asks
 * that layer to load the visible bounds. The host screen must forward onResume, onPause and
 * onDestroy, and isMapLoaded gates all posted work and location callbacks.
 */
package com.calbemex.baidumap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calbemex.library.baidulocation.LocationClientManager;

/**
 * Registers itself as the map's marker click listener in the constructor, so every marker tap on
 * this map arrives at onMarkerClick, whichever layer added the marker.
 */
public class LABMap implements BaiduMap.OnMarkerClickListener {

    private static final String TAG = "LABMap";

    public static final boolean DEBUG = false;

    /**
     * Milliseconds that onMapStatusChangeFinish waits before running doStatusChange.
     */
    private static final int LOAD_DELAY = 60;


    public static final int TYPE_LAYER = 0;
    public static final int TYPE_POINT = 1;

    private final Context context;
    private final BaiduMap map;
    private final MapView mapView;
    private final LABMapOption option;
    private final int type;
    /**
     * Zoom below which doStatusChange loads nothing. initLayer sets it to 1 when a sheng layer
     * exists and 8 otherwise. With the 6 to 20 zoom range set in the constructor, zooms from 6 up
     * to just below 8 stay blank when there is no sheng layer.
     */
    private float minLevel = 0;
    private MyLocationListener myLocationListener = new MyLocationListener();
    /**
     * Set when toCurrentPosition has to wait for a fresh fix; the next accepted location callback
     * consumes it and moves the camera once.
     */
    private boolean locMark;
    /**
     * True once the map has a projection or its loaded callback has fired, and false again after
     * onDestroy; posted runnables and location callbacks check it before touching the map.
     */
    private boolean isMapLoaded;
    /**
     * Set by activeLayer, so that the delayed post in onMapLoaded and the first location callback
     * activate the layers only once.
     */
    private boolean isLayerActive;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after a camera move settles, reading the live map status rather than
     * the status passed to the listener.
     */
    private Runnable doStatusChange = new Runnable() {
        @Override
        public void run() {
            if(isMapLoaded) {
                MapStatus ms = map.getMapStatus();
                // Zooms under minLevel skip both the layer switch and the load, so the current
                // layer keeps whatever it already shows.
                if (ms.zoom < minLevel) {
                    return;
                }
                LatLngBounds bounds = ms.bound;
                LatLng ne = bounds.northeast;
                LatLng sw = bounds.southwest;
                // Skips bounds that have any negative coordinate or a longitude above 180, so only
                // viewports lying wholly within that range are loaded.
                if (sw.longitude < 0 || sw.latitude < 0 || ne.longitude < 0 || ne.latitude < 0
                        || sw.longitude > 180 || ne.longitude > 180) {
                    return;
                }
                // The layer must be switched first so that load goes to the layer matching the
                // current zoom; changeLayer hides the old layer, which clears it.
                changeLayer(ms);
                curLayer.load(bounds);
            }
        }
    };

    private Layer xqLayer;
    private Layer jdLayer;
    private Layer quLayer;
    private Layer shengLayer;
    private Layer curLayer;
    private EventListener eventListener;
    private Marker pointMarker;


    public LABMap(Context context,MapView mapView, LABMapOption option) {
        // Keeps the application context, which is what the overlay helpers created in initLayer
        // receive.
        this.context = context.getApplicationContext();
        this.mapView = mapView;
        map = mapView.getMap();
        this.option = option;
        type = option.type;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        map.setMaxAndMinZoomLevel(20, 6);
        map.setOnMarkerClickListener(this);
        map.setMyLocationEnabled(true);
        // Shows the device location in normal mode; true enables the direction arrow and null
        // keeps the default location icon.
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        map.setMyLocationConfigeration(config);

        // Location is started before the listener is registered; fixes that arrive before
        // isMapLoaded turns true are dropped by the listener.
        LocationClientManager.getInstance().start();
        LocationClientManager.getInstance().getLocationClient().registerLocationListener(myLocationListener);
        if(type == TYPE_LAYER) {
            BDLocation lastKnownLocation = LocationClientManager.getInstance().getLocationClient().getLastKnownLocation();
            // Layer mode opens at zoom 13.5 on the last known fix when it is valid, and otherwise
            // on a fixed default coordinate.
            if(LocationClientManager.isValidLocation(lastKnownLocation)){
                LatLng latLng = new LatLng(lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude());
                map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng,13.5f));
            }else {
                map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(30.280059, 120.161693), 13.5f));
            }
            // The layers must exist before setFilterParam runs, because it calls the xq, jd and qu
            // layers without null checks.
            initLayer();
            if(!TextUtils.isEmpty(option.param)) {
                setFilterParam(option.param);
            }
        }else if(option.markerPoint != null) {
            markPoint(option.markerPoint);
        }
        // A non-null projection means the map is already laid out, so onMapLoaded runs at once;
        // otherwise a one-shot callback that unregisters itself runs it later.
        isMapLoaded = map.getProjection() != null;
        if(isMapLoaded) {
            onMapLoaded();
        }else{
            map.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.setOnMapLoadedCallback(null);
					isMapLoaded = true;
                    LABMap.this.onMapLoaded();
                }
            });
        }
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    /**
     * Order matters. isMapLoaded goes false first, so any runnable or location callback still
     * queued returns early. Hiding curLayer clears its overlays and cancels its loader. Only after
     * that are the listeners detached and the view destroyed.
     */
    public void onDestroy() {
        isMapLoaded = false;
        if(curLayer != null) {
            curLayer.setVisible(false);
        }
        handler.removeCallbacks(doStatusChange);
        //清理资源
        LocationClientManager.getInstance().stop();
        LocationClientManager.getInstance().getLocationClient().unRegisterLocationListener(myLocationListener);
        map.setOnMapLoadedCallback(null);
        map.setOnMapStatusChangeListener(null);
        mapView.onDestroy();
        pointMarker = null;
    }

    /**
     * Forwards the filter to every layer. Hidden layers store it and apply it when next shown,
     * while the visible layer clears and reloads at once. Point mode ignores the filter.
     */
    public void setFilterParam(String param) {
        if(type == TYPE_LAYER) {
            xqLayer.setFilterParam(param);
            jdLayer.setFilterParam(param);
            quLayer.setFilterParam(param);
            if(shengLayer != null) {
                shengLayer.setFilterParam(param);
            }
        }
    }

    public void toCurrentPosition() {
        // Uses a cached fix only when the manager returns one for the 20000 argument. Otherwise it
        // requests a new fix and lets MyLocationListener move the camera when that fix arrives.
        BDLocation lastKnownLocation = LocationClientManager.getInstance().getValidLastKnownLocation(20 * 1000);
        if(lastKnownLocation != null) {
            animateToLocation(lastKnownLocation);
        }else{
            locMark = true;
            LocationClientManager.getInstance().getLocationClient().requestLocation();
        }
    }

    /**
     * Animates when the map is loaded; before that, the status is set directly.
     */
    private void animateToLocation(BDLocation location){
        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
        if(isMapLoaded) {
            map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 13.5f));
        }else{
            map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 13.5f));
        }
    }

    /**
     * Creates the marker once and moves it on later calls, then recentres at zoom 13.5. Its
     * MARKER_POINT title matches none of the titles onMarkerClick acts on, so a tap on it is
     * consumed with no effect.
     */
    public void markPoint(LatLng latLng) {
        if(pointMarker == null) {
            MarkerOptions mo = new MarkerOptions();
            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point_marker));
            mo.title(Constants.MARKER_POINT);
            mo.zIndex(100);
            mo.position(latLng);
            pointMarker = (Marker) map.addOverlay(mo);
        }else{
            pointMarker.setPosition(latLng);
        }
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng,13.5f));
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The sheng layer exists only when a shengUrl was given; its presence also lowers minLevel and
     * lets getLayerTypeByZoom choose it.
     */
    private void initLayer() {
        xqLayer = new Layer(map,Layer.LAYER_TYPE_XQ,Constants.BLOCK_SCALE_XQ,new XqOverlayHelper(context),option.xqUrl);
        jdLayer = new Layer(map,Layer.LAYER_TYPE_JD,Constants.BLOCK_SCALE_JD,new JdOverlayHelper(context),option.jdUrl);
        quLayer = new Layer(map,Layer.LAYER_TYPE_QU,Constants.BLOCK_SCALE_QU,new QuOverlayHelper(context),option.quUrl);
        if(option.shengUrl != null) {
            shengLayer = new Layer(map,Layer.LAYER_TYPE_SHENG,Constants.BLOCK_SCALE_SHENG,new ShengOverlayHelper(context),option.shengUrl);
            minLevel = 1;
        } else {
            minLevel = 8;
        }
    }

    /**
     * Layer mode waits 100 ms after load, then activates unless a location callback has already
     * done so.
     */
    private void onMapLoaded() {
        if(type == TYPE_LAYER) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isMapLoaded) {
                        return;
                    }
                    if(isLayerActive) {
                        return;
                    }
                    activeLayer();
                }
            },100);
        }
    }

    /**
     * After this call, every finished camera move reschedules doStatusChange. A first run is also
     * posted after 333 ms, so layers load without waiting for a gesture.
     */
    private void activeLayer() {
        isLayerActive = true;
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (!isMapLoaded) return;
                // 延迟处理，连续变化时只执行最后一次
                handler.removeCallbacks(doStatusChange);
                handler.postDelayed(doStatusChange,LOAD_DELAY);
            }
        });
        handler.postDelayed(doStatusChange,333);
    }

    /**
     * Checks thresholds from the finest layer down: a zoom at or above MIN_ZOOM_XQ picks xq, and
     * one at or above MIN_ZOOM_JD picks jd. Below that, sheng is chosen only when it exists and
     * the zoom is under MIN_ZOOM_QU, and every remaining zoom gets qu.
     */
    private int getLayerTypeByZoom(float zoom) {
        return (zoom >= Constants.MIN_ZOOM_XQ) ? Layer.LAYER_TYPE_XQ : (zoom >= Constants.MIN_ZOOM_JD) ? Layer.LAYER_TYPE_JD : (shengLayer != null && zoom < Constants.MIN_ZOOM_QU) ? Layer.LAYER_TYPE_SHENG : Layer.LAYER_TYPE_QU;
    }

    /**
     * Returns early while the zoom stays inside the current layer's range, so panning keeps the
     * same layer and its loaded blocks. Otherwise the old layer is hidden, which clears it, before
     * the new one is shown.
     */
    private void changeLayer(MapStatus ms) {
        int type = getLayerTypeByZoom(ms.zoom);
        if (curLayer != null && type == curLayer.getType()) {
            return;
        }
        if (curLayer != null) {
            curLayer.setVisible(false);
        }
        switch (type) {
            case Layer.LAYER_TYPE_XQ:
                curLayer = xqLayer;
                break;
            case Layer.LAYER_TYPE_JD:
                curLayer = jdLayer;
                break;
            case Layer.LAYER_TYPE_QU:
                curLayer = quLayer;
                break;
            case Layer.LAYER_TYPE_SHENG:
                curLayer = shengLayer;
                break;
            default:
                curLayer = quLayer;
                break;
        }
        curLayer.setVisible(true);
    }

    /**
     * Xq markers hand their stored data string to the listener. Jd, qu and sheng markers zoom to
     * the threshold of the next finer layer; for example, a jd tap zooms to MIN_ZOOM_XQ, which
     * getLayerTypeByZoom maps to xq. Returning true for every marker consumes the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (Constants.MARKER_TITLE_XQ.equals(marker.getTitle())) {
            String data = marker.getExtraInfo().getString("data");
            if(eventListener != null) {
                eventListener.onXqMarkerClick(data);
            }
        }else{
            float zoom;
            if(Constants.MARKER_TITLE_JD.equals(marker.getTitle())) {
                zoom = Constants.MIN_ZOOM_XQ;
            }else if(Constants.MARKER_TITLE_QU.equals(marker.getTitle())) {
                zoom = Constants.MIN_ZOOM_JD;
            }else if(Constants.MARKER_TITLE_SHENG.equals(marker.getTitle())) {
                zoom = Constants.MIN_ZOOM_QU;
            }else{
                return true;
            }
            double jlng = marker.getExtraInfo().getDouble("jlng");
            double jlat = marker.getExtraInfo().getDouble("jlat");
            LatLng latLng;
            // The jlng and jlat extras are used only when both are non-zero; a zero in either one
            // falls back to the marker's own position.
            if(jlng != 0 && jlat != 0) {
                latLng = new LatLng(jlat,jlng);
            }else {
                latLng = marker.getPosition();
            }
            map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, zoom));
        }
        return true;
    }

    @Override
    public String toString() {
        return "LABMap{" +
                "\nxqLayer=" + xqLayer +
                "\njdLayer=" + jdLayer +
                "\nquLayer=" + quLayer +
                "\nshengLayer=" + shengLayer +
                '}';
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Fixes that arrive before the map loads are dropped entirely, including a pending
            // locMark request, which then waits for the next fix.
            if (bdLocation == null || !isMapLoaded) {
                return;
            }
            MyLocationData.Builder builder = new MyLocationData.Builder();
            builder.accuracy(bdLocation.getRadius())
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude())
                    .direction(bdLocation.getDirection());
            MyLocationData locationData = builder.build();
            map.setMyLocationData(locationData);
            if(locMark){
                locMark = false;
                animateToLocation(bdLocation);
            }
            // The first accepted fix activates layer mode early if the 100 ms post from
            // onMapLoaded has not yet run.
            if(!isLayerActive && type == TYPE_LAYER) {
                activeLayer();
            }
        }

        public void onReceivePoi(BDLocation bdLocation) {

        }
    }

    /**
     * Receives xq marker taps; when no listener is set, those taps are consumed and dropped.
     */
    public interface EventListener {
        void onXqMarkerClick(String data);

        void onMarkerClick(Marker marker);
    }
}
