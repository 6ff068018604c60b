/*
 * Robolectric tests of the map against a local BlockServer that is started fresh for each test.
 * The first group drives LABMapActivity through intents, map status changes and taps, then checks
 * which markers are on the map as sorted "title:name" strings. The second group checks option
 * parsing, BlockLoader, Layer and the zoom bands directly. Background HTTP threads and the main
 * looper run side by side, so checks poll: idle advances the looper while sleeping briefly, and
 * waitFor retries a condition until it holds or times out.
 */
package com.calbemex.baidumap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calbemex.blockserver.BlockServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LABMapTest {
    /**
     * Spans all latitudes and longitudes, so getMarkersInBounds lists every marker on the map.
     */
    private static final LatLngBounds WORLD = new LatLngBounds(new LatLng(90, 180), new LatLng(-90, -180));
    /**
     * Used with zoom 13.5 to bring back the jd view of Chaohui, Tianshui and Wulin.
     */
    private static final LatLng FALLBACK = new LatLng(30.280059, 120.161693);
    /**
     * At zoom 16 this centre shows the three xq gardens.
     */
    private static final LatLng GARDENS = new LatLng(30.2760, 120.1640);

    private BlockServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getPort then reports.
        server = new BlockServer(0, "stubs/server/blocks.csv");
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        // The first test stops the server itself, so in that case this is a second stop.
        server.stop();
    }

    // Jobs

    @Test
    public void layerMapShowsTheBandOfItsZoomFromTheBlocksInViewAndCachesThem() throws Exception {
        // The activity's first view is the jd band.
        BaiduMap map = map(start(layerOption("")).get());
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");

        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(GARDENS, 16));
        waitForShown(map, "xq:Garden A", "xq:Garden B", "xq:Garden C");

        // With the server down, the jd points can only come from BlockLoader's cache.
        server.stop();
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(FALLBACK, 13.5f));
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");
    }

    @Test
    public void markerTapsZoomIntoTheNextBandAndAnXqTapReturnsItsData() throws Exception {
        // Adding shengUrl makes zoom 9 show the sheng band.
        Activity activity = start(layerOption(",\"shengUrl\":\"" + base + "/sheng\"")).get();
        MapView mapView = mapView(activity);
        BaiduMap map = mapView.getMap();
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");

        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(FALLBACK, 9));
        waitForShown(map, "sheng:Zhejiang");
        // The tap moves to the marker's jlat/jlng at 9.8, the lowest qu zoom in
        // zoomBandsChooseTheLayerShown.
        tap(mapView, "Zhejiang");
        assertStatus(map, 30.280059, 120.161693, 9.8f);
        waitForShown(map, "qu:Gongshu", "qu:Xihu");

        // Likewise a qu tap goes to 13.3, where jd starts.
        tap(mapView, "Gongshu");
        assertStatus(map, 30.32, 120.14, 13.3f);

        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(FALLBACK, 13.5f));
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");
        // A jd tap goes to 15.3, where xq starts.
        tap(mapView, "Wulin");
        assertStatus(map, 30.2760, 120.1640, 15.3f);
        waitForShown(map, "xq:Garden A", "xq:Garden B", "xq:Garden C");

        // An xq tap does not zoom; it ends the activity with the point's JSON.
        tap(mapView, "Garden A");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String data = shadowOf(activity).getResultIntent().getStringExtra(LABMapActivity.EXTRA_DATA);
        assertEquals("Garden A", new JSONObject(data).getString("name"));
    }

    @Test
    public void filterGoesWithEachRequestAndReachesHiddenLayersWhenShown() throws Exception {
        // Under type=new only Chaohui and Wulin come back, so the param reaches the requests.
        Activity activity = start(layerOption(",\"param\":\"type=new\"")).get();
        BaiduMap map = map(activity);
        waitForShown(map, "jd:Chaohui", "jd:Wulin");

        LABMap labMap = ReflectionHelpers.getField(activity, "labMap");
        // The filter applies to the shown layer at once: under type=old only Tianshui remains.
        labMap.setFilterParam("type=old");
        waitForShown(map, "jd:Tianshui");

        // The xq layer was hidden during the change, yet it loads with type=old once shown.
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(GARDENS, 16));
        waitForShown(map, "xq:Garden B");
    }

    @Test
    public void pointModeMarksTheGivenPointAndNoneForLatZero() {
        // Type 1 marks one point, titled MARKER_POINT, centred at zoom 13.5.
        BaiduMap map = map(start("{\"type\":1,\"lat\":30.25,\"lng\":120.17}").get());
        List<Marker> markers = map.getMarkersInBounds(WORLD);
        assertEquals(1, markers.size());
        assertEquals(Constants.MARKER_POINT, markers.get(0).getTitle());
        assertStatus(map, 30.25, 120.17, 13.5f);

        // With lat 0 no marker appears, even after a second of looper time.
        map = map(start("{\"type\":1,\"lat\":0,\"lng\":120.17}").get());
        idle(1000);
        assertTrue(map.getMarkersInBounds(WORLD).isEmpty());
    }

    @Test
    public void locationFixesShowAndToCurrentPositionMovesToAFixOfTheLast20Seconds() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, an enabled network provider and a last-known GPS location are set before
        // start so that location has data at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.30, 120.20, 0, LocationManager.GPS_PROVIDER));
        Activity activity = start(layerOption("")).get();
        BaiduMap map = map(activity);
        LABMap labMap = ReflectionHelpers.getField(activity, "labMap");
        idle(1000);

        // Moves to that GPS location at zoom 13.5 and shows it as the location data.
        labMap.toCurrentPosition();
        idle(100);
        assertStatus(map, 30.30, 120.20, 13.5f);
        assertEquals(30.30, map.getLocationData().latitude, 1e-9);

        // A new GPS location updates the location data.
        shadowOf(locationManager).simulateLocation(fix(30.31, 120.21, 0, LocationManager.GPS_PROVIDER));
        idle(100);
        assertEquals(120.21, map.getLocationData().longitude, 1e-9);
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(FALLBACK, 12));
        // No idle is needed here: the move from zoom 12 happens within the call.
        labMap.toCurrentPosition();
        assertStatus(map, 30.31, 120.21, 13.5f);

        // This network location is 21 s old, past the 20 s limit, so it is not taken.
        shadowOf(locationManager).simulateLocation(fix(30.32, 120.22, 21000, LocationManager.NETWORK_PROVIDER));
        idle(100);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.33, 120.23, 0, LocationManager.GPS_PROVIDER));
        // Right after the call the map stays at the last accepted location; only after the looper
        // runs does it reach the new last-known GPS location.
        labMap.toCurrentPosition();
        assertStatus(map, 30.31, 120.21, 13.5f);
        idle(100);
        assertStatus(map, 30.33, 120.23, 13.5f);
    }

    @Test
    public void destroyStopsLocationAndLoading() {
        ActivityController<LABMapActivity> controller = start(layerOption(""));
        BaiduMap map = map(controller.get());
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(GARDENS, 16));

        // The xq load started by the zoom to GARDENS must add nothing once the activity is
        // destroyed.
        controller.pause().stop().destroy();
        idle(2000);
        // No markers remain and no location listener is left registered.
        assertEquals(Collections.emptyList(), shown(map));
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    // Rules

    @Test
    public void optionParseNeedsTheThreeLayerUrlsAndTheActivityFinishesWithoutThem() throws Exception {
        // A JSON null shengUrl parses to null, and a missing param stays null.
        LABMapOption option = LABMapOption.parse(new JSONObject(layerOption(",\"shengUrl\":null")));
        assertNull(option.shengUrl);
        assertNull(option.param);
        try {
            // Without quUrl a type 0 option throws JSONException.
            LABMapOption.parse(new JSONObject("{\"type\":0,\"xqUrl\":\"x\",\"jdUrl\":\"j\"}"));
            fail("a type 0 option without quUrl was accepted");
        } catch (JSONException expected) {
        }
        // Both a rejected option and a missing extra finish the activity.
        assertTrue(start("{\"type\":0,\"xqUrl\":\"x\",\"jdUrl\":\"j\"}").get().isFinishing());
        assertTrue(start(null).get().isFinishing());
    }

    @Test
    public void blockLoaderAddsIdAndFilterToTheUrlAndCachesBlocksEmptyOnesToo() {
        RecordingCallback callback = new RecordingCallback();
        // The URL already holds a query, and the filter adds "&name=Wulin" to it.
        BlockLoader loader = new BlockLoader(callback, base + "/jd?type=new");
        loader.setFilterParam("&name=Wulin");
        int wulinBlock = 36301441;
        int emptyBlock = 36301440;
        loader.load(Arrays.asList(wulinBlock, emptyBlock));
        // Both ids come back in one onData call, the empty block too.
        waitFor(() -> callback.events.size() == 1);
        assertEquals("fetched [36301441:Wulin, 36301440:]", callback.events.get(0));

        loader.load(Arrays.asList(emptyBlock, wulinBlock));
        // Asserted without waiting: cached blocks are reported during load, in the requested
        // order.
        assertEquals("cached [36301440:, 36301441:Wulin]", callback.events.get(1));

        // A new filter, here without a leading "&", bypasses the cache, so the same block is
        // fetched again.
        loader.setFilterParam("name=Chaohui");
        loader.load(Collections.singletonList(wulinBlock));
        waitFor(() -> callback.events.size() == 3);
        assertEquals("fetched [36301441:Chaohui]", callback.events.get(2));
    }

    @Test
    public void blockLoaderQueuesLoadsWhileOneRunsAndReportsFailedBatches() throws IOException {
        RecordingCallback callback = new RecordingCallback();
        BlockLoader loader = new BlockLoader(callback, base + "/jd");
        loader.load(Collections.singletonList(36301441));
        loader.load(Collections.singletonList(36301442));
        waitFor(() -> callback.events.size() == 3);
        // The second load came while the first ran, so it went through filterPending before being
        // fetched.
        assertEquals(Arrays.asList("fetched [36301441:Wulin,Chaohui]", "pending [36301442]",
                "fetched [36301442:Tianshui]"), callback.events);

        // The server has no "/town" level, so onError gets the requested ids.
        BlockLoader unknownLevel = new BlockLoader(callback, base + "/town");
        unknownLevel.load(Collections.singletonList(1));
        waitFor(() -> callback.events.size() == 4);
        assertEquals("error [1]", callback.events.get(3));

        // A batch that fails on a point without lat and lng leaves nothing behind for the next one.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "broken" query adds a second point that has no lat or lng.
        plain.createContext("/", exchange -> {
            String broken = exchange.getRequestURI().getQuery().contains("broken") ? ",{\"bid\":1}" : "";
            byte[] body = ("{\"code\":0,\"data\":{\"list\":[{\"bid\":1,\"lat\":30,\"lng\":120,\"name\":\"A\"}" + broken + "]}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        BlockLoader plainLoader = new BlockLoader(callback, "http://127.0.0.1:" + plain.getAddress().getPort() + "/");
        plainLoader.setFilterParam("broken=1");
        plainLoader.load(Collections.singletonList(1));
        waitFor(() -> callback.events.size() == 5);
        plainLoader.setFilterParam(null);
        plainLoader.load(Collections.singletonList(1));
        waitFor(() -> callback.events.size() == 6);
        plain.stop(0);
        // The failed batch is reported as an error, and the same block then loads in full.
        assertEquals(Arrays.asList("error [1]", "fetched [1:A]"), callback.events.subList(4, 6));
    }

    @Test
    public void layerLoadsTheBlocksThatItsBoundsTouchAtItsScale() {
        BaiduMap map = map(Robolectric.buildActivity(Activity.class).setup().get(), new MapView(RuntimeEnvironment.getApplication()));
        // A Layer built directly on a bare activity's MapView, with no LABMap around it.
        Layer jdLayer = new Layer(map, Layer.LAYER_TYPE_JD, Constants.BLOCK_SCALE_JD, new JdOverlayHelper(RuntimeEnvironment.getApplication()), base + "/jd");
        jdLayer.setVisible(true);
        // Bounds are given northeast first; these touch only Tianshui's block.
        jdLayer.load(new LatLngBounds(new LatLng(30.29, 120.175), new LatLng(30.27, 120.168)));
        waitForShown(map, "jd:Tianshui");
        // Moving the west edge to 120.160 takes in the blocks with Chaohui and Wulin.
        jdLayer.load(new LatLngBounds(new LatLng(30.29, 120.175), new LatLng(30.27, 120.160)));
        waitForShown(map, "jd:Chaohui", "jd:Tianshui", "jd:Wulin");

        // Hiding jd leaves only sheng markers on the map.
        jdLayer.setVisible(false);
        Layer shengLayer = new Layer(map, Layer.LAYER_TYPE_SHENG, Constants.BLOCK_SCALE_SHENG, new ShengOverlayHelper(RuntimeEnvironment.getApplication()), base + "/sheng");
        shengLayer.setVisible(true);
        // These bounds lie far from Zhejiang's point, yet it shows, so at the sheng scale they
        // share its block.
        shengLayer.load(new LatLngBounds(new LatLng(45, 130), new LatLng(40, 125)));
        waitForShown(map, "sheng:Zhejiang");
    }

    @Test
    public void zoomBandsChooseTheLayerShown() {
        BaiduMap map = map(start(layerOption(",\"shengUrl\":\"" + base + "/sheng\"")).get());
        // Each pair checks a band edge: sheng below 9.8, qu to 13.3, jd to 15.3, then xq, with
        // exactly one title at each zoom.
        float[] zooms = {9.79f, 9.8f, 13.29f, 13.3f, 15.29f, 15.3f};
        String[] bands = {"sheng", "qu", "qu", "jd", "jd", "xq"};
        for (int i = 0; i < zooms.length; i++) {
            map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(GARDENS, zooms[i]));
            final String band = bands[i];
            waitFor(() -> titles(map).equals(Collections.singletonList(band)));
        }

        // Without shengUrl, zoom 9 falls to the qu band.
        BaiduMap withoutSheng = map(start(layerOption("")).get());
        withoutSheng.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(GARDENS, 9));
        waitFor(() -> titles(withoutSheng).equals(Collections.singletonList("qu")));
    }

    // Helpers

    private String layerOption(String more) {
        // more is spliced before the closing brace, so it must start with a comma.
        return "{\"type\":0,\"xqUrl\":\"" + base + "/xq\",\"jdUrl\":\"" + base + "/jd\",\"quUrl\":\"" + base + "/qu\"" + more + "}";
    }

    private ActivityController<LABMapActivity> start(String option) {
        return Robolectric.buildActivity(LABMapActivity.class, new Intent().putExtra(LABMapActivity.EXTRA_OPTION, option)).setup();
    }

    private static MapView mapView(Activity activity) {
        // LABMapActivity sets the MapView as its content, so it is the content view's only child.
        return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static BaiduMap map(Activity activity) {
        return mapView(activity).getMap();
    }

    /**
     * idle lets the newly set map view settle before its map is read.
     */
    private static BaiduMap map(Activity host, MapView mapView) {
        host.setContentView(mapView);
        idle(100);
        return mapView.getMap();
    }

    private static Location fix(double lat, double lng, long ageMs, String provider) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The time is now minus ageMs, so the 20 s check sees exactly that age.
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    private static void assertStatus(BaiduMap map, double lat, double lng, float zoom) {
        MapStatus status = map.getMapStatus();
        assertEquals(lat, status.target.latitude, 1e-9);
        assertEquals(lng, status.target.longitude, 1e-9);
        assertEquals(zoom, status.zoom, 1e-6);
    }

    private static void tap(MapView mapView, String name) {
        for (Marker marker : mapView.getMap().getMarkersInBounds(WORLD)) {
            if (name(marker).equals(name)) {
                // Down and up at the marker's screen position make one tap.
                Point p = mapView.getMap().getProjection().toScreenLocation(marker.getPosition());
                mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
                mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
                return;
            }
        }
        fail("no marker " + name);
    }

    private static String name(Marker marker) {
        try {
            // Reads the "data" extra bound by SimpleOverlayHelper2; markers without it give "".
            return new JSONObject(marker.getExtraInfo().getString("data")).getString("name");
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    /** "title:name" of each marker on the map, sorted. */
    private static List<String> shown(BaiduMap map) {
        List<String> shown = new ArrayList<>();
        for (Marker marker : map.getMarkersInBounds(WORLD)) {
            shown.add(marker.getTitle() + ":" + name(marker));
        }
        // Sorted so results do not depend on the order markers were added; expected lists are
        // written sorted.
        Collections.sort(shown);
        return shown;
    }

    private static List<String> titles(BaiduMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkersInBounds(WORLD)) {
            // Distinct titles in first-seen order.
            if (!titles.contains(marker.getTitle())) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static void waitForShown(BaiduMap map, String... expected) {
        List<String> want = Arrays.asList(expected);
        // After the match, 500 ms more and a second check catch markers that a slower load adds
        // late.
        waitFor(() -> shown(map).equals(want));
        idle(500);
        assertEquals(want, shown(map));
    }

    private static void idle(long ms) {
        // Advances the looper 50 ms at a time and sleeps 5 ms of real time for the HTTP threads;
        // idle(1000) makes 20 steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Each try costs 50 ms of looper time and about 25 ms of real time, so 400 tries give
            // about 20 s and 10 s.
            for (int i = 0; i < 400; i++) {
                if (condition.call()) {
                    return;
                }
                idle(50);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test.
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    private static class RecordingCallback implements BlockLoader.Callback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onData(List<BlockData> blockDataList, boolean cached) {
            List<String> blocks = new ArrayList<>();
            for (BlockData block : blockDataList) {
                StringBuilder names = new StringBuilder();
                for (PointData point : block.getPoints()) {
                    names.append(names.length() == 0 ? "" : ",").append(point.name);
                }
                blocks.add(block.getId() + ":" + names);
            }
            // Each block is recorded as "id:name,name", so an empty block shows as "id:".
            events.add((cached ? "cached " : "fetched ") + blocks);
        }

        @Override
        public void onError(List<Integer> blockIds) {
            events.add("error " + blockIds);
        }

        @Override
        public List<Integer> filterPending(List<Integer> pendingIds) {
            events.add("pending " + pendingIds);
            // Returns every pending id, so each queued block is still loaded.
            return new ArrayList<>(pendingIds);
        }
    }
}
