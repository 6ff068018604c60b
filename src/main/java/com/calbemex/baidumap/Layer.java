/*
 * Manages one zoom level's points as blocks. load turns the visible bounds into block ids and asks
 * a BlockLoader for the missing ones, and the loader's callbacks move each BlockOverlay in
 * blockMap through loading, empty, rendering, added and removed states. Blocks that have data go
 * as a RenderTask to one background thread shared by every Layer. That task drops blocks no longer
 * visible, evicts off-screen blocks while the marker total would exceed 64, and adds the markers.
 * clear bumps renderSign so that queued or running tasks stop, and hiding a layer clears it;
 * whenever both locks are held, layerLock is taken before blockMap.
 */
package com.calbemex.baidumap;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class Layer {

    private static final boolean DEBUG = false;

    public static final int LAYER_TYPE_XQ = 0;
    public static final int LAYER_TYPE_JD = 1;
    public static final int LAYER_TYPE_QU = 2;
    public static final int LAYER_TYPE_SHENG = 3;
    /**
     * One render thread for the whole process, started in the static block. Each layer's messages
     * use its layerId as the what code, so clear removes only that layer's own messages.
     */
    private static HandlerThread renderThread = new HandlerThread("LayerRenderThread", Process.THREAD_PRIORITY_BACKGROUND);
    private static Handler renderHandler;
    /**
     * Maps block id to overlay. An entry exists from the moment a block is requested, so its
     * presence alone prevents a duplicate request; the map is guarded by its own monitor.
     */
    private final SparseArray<BlockOverlay> blockMap = new SparseArray<>(32);
    private final OverlayHelper overlayHelper;
    private final BlockLoader blockLoader;
    private final int type;
    float blockScale;
    BaiduMap map;
    private String TAG;
    private VisibleBounds visibleBounds;
    /**
     * Markers this layer currently has on the map, summed from block counts. Used by trimBlockMap
     * and reset to 0 by clear.
     */
    private int mapOverlayCount;
    private boolean visible = false;
    private final Object layerLock = new Object();
    /**
     * Generation counter. clear increments it under layerLock, and each RenderTask compares it
     * with the value captured at creation, so a task created before a clear stops at its next
     * check.
     */
    volatile int renderSign = 0;
    private int layerId = hashCode();
    /**
     * Marker budget above which trimBlockMap evicts off-screen blocks.
     */
    private static final int MAX_OVERLAY_COUNT = 64;
    private String filterParam;
    /**
     * Set when the filter changes while the layer is hidden; setVisible(true) then passes the
     * filter to the loader.
     */
    private boolean isFilterParamChange;

    static {
        renderThread.start();
        renderHandler = new RenderHandler(renderThread.getLooper());
    }

    public Layer(BaiduMap map, int type, float blockScale, OverlayHelper overlayHelper, String url) {
        TAG = "Layer-" + type;
        this.map = map;
        this.type = type;
        this.visibleBounds = new VisibleBounds(blockScale);
        this.blockScale = blockScale;
        this.overlayHelper = overlayHelper;
        BlockLoader.Callback callback = new BlockLoader.Callback() {
            @Override
            public void onData(List<BlockData> blocks, boolean fromCache) {
                // Results that arrive for a hidden layer are ignored, since setVisible(false) has
                // already cleared blockMap.
                if (!visible) {
                    return;
                }
                ArrayList<BlockOverlay> needRenderBlockOverlays = new ArrayList<>();
                int needRenderBlockCount = 0;
                synchronized (blockMap) {
                    for (BlockData blockData : blocks) {
                        int blockId = blockData.getId();
                        BlockOverlay blockOverlay = blockMap.get(blockId);
                        // Blocks still in view receive their data or are marked empty, while
                        // blocks that scrolled away are dropped. The summed count lets the render
                        // task predict the marker total.
                        if (visibleBounds.contains(blockId)) {
                            if (blockData.isEmpty()) {
                                blockOverlay.setState(BlockOverlay.STATE_EMPTY);
                            } else {
                                blockOverlay.setBlockData(blockData);
                                blockOverlay.setState(BlockOverlay.STATE_RENDERING);
                                needRenderBlockOverlays.add(blockOverlay);
                                needRenderBlockCount += blockOverlay.count();
                            }
                        } else {
                            blockMap.remove(blockId);
                            blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                        }
                    }
                }
                if (!needRenderBlockOverlays.isEmpty()) {
                    renderBlockOverlays(needRenderBlockOverlays, needRenderBlockCount);
                }
            }

            @Override
            public void onError(List<Integer> blocks) {
                if (!visible) {
                    return;
                }
                synchronized (blockMap) {
                    for (int blockId : blocks) {
                        BlockOverlay blockOverlay = blockMap.get(blockId);
                        blockMap.remove(blockId);
                        blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                    }
                }
            }

            // Gives the loader back only the ids still in view, removing the rest from blockMap so
            // that a later load can request them again.
            @Override
            public List<Integer> filterPending(List<Integer> blockIds) {
                ArrayList<Integer> ids = new ArrayList<>();
                synchronized (blockMap) {
                    for (Integer blockId : blockIds) {
                        BlockOverlay blockOverlay = blockMap.get(blockId);
                        if (visibleBounds.contains(blockId)) {
                            ids.add(blockId);
                        } else {
                            blockMap.remove(blockId);
                            blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                        }
                    }
                    return ids;
                }
            }
        };
        blockLoader = new BlockLoader(callback,url);
    }

    public int getType() {
        return type;
    }

    public void load(LatLngBounds bounds) {
        // Nothing is loaded when update reports false.
        if (visibleBounds.update(bounds)) {
            loadInternal();
        }
    }

    /**
     * Each visible id with no entry gets a LOADING placeholder under the lock before the request.
     * Ids already loading, empty, rendering or added are therefore not requested again while their
     * entry remains.
     */
    private void loadInternal() {
        List<Integer> visibleIds = visibleBounds.getVisibleIds();
        if (visibleIds.isEmpty()) {
            return;
        }
        ArrayList<Integer> requireIds = new ArrayList<>(visibleIds.size());
        synchronized (blockMap) {
            for (Integer blockId : visibleIds) {
                BlockOverlay blockOverlay = blockMap.get(blockId);
                if (blockOverlay == null) {
                    requireIds.add(blockId);
                    blockMap.put(blockId, new BlockOverlay(this, blockId, BlockOverlay.STATE_LOADING));
                }
            }
        }
        if (!requireIds.isEmpty()) {
            blockLoader.load(requireIds);
        }
    }

    /**
     * Removes queued render messages and cancels loading. It then bumps renderSign under
     * layerLock, so a task in mid-render stops before adding more, and calls map.clear, which
     * clears overlays on the whole map and not only this layer's. Finally it empties blockMap.
     */
    public void clear() {
        renderHandler.removeMessages(layerId);
        blockLoader.cancel();
        synchronized (layerLock) {
            renderSign++;
            map.clear();
        }
        synchronized (blockMap) {
            blockMap.clear();
            mapOverlayCount = 0;
        }
    }

    /**
     * Hiding resets visibleBounds and clears everything. Showing only applies a deferred filter
     * and loads nothing until load is called.
     */
    public void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (visible) {
            if(isFilterParamChange) {
                isFilterParamChange = false;
                blockLoader.setFilterParam(filterParam);
            }
        } else {
            visibleBounds.reset();
            clear();
        }
    }

    /**
     * While the layer is visible, a changed filter clears it and reloads the current visible ids
     * at once; while hidden, the filter is only stored.
     */
    public void setFilterParam(String param) {
        if (!Utils.equals(filterParam,param)) {
            this.filterParam = param;
            if(visible) {
                clear();
                blockLoader.setFilterParam(filterParam);
                loadInternal();
            }else{
                isFilterParamChange = true;
            }
        }
    }

    /**
     * Queues the task on the shared render thread, tagged with layerId.
     */
    private void renderBlockOverlays(List<BlockOverlay> blockOverlays, int count) {
        RenderTask renderTask = new RenderTask(blockOverlays, count);
        Message message = Message.obtain(renderHandler, layerId, renderTask);
        renderHandler.sendMessage(message);
    }

    @Override
    public String toString() {
        return "Layer{" +
                "\ntype=" + type +
                "\nvisibleBounds=" + visibleBounds +
                "\nblockScale=" + blockScale +
                "\nmapOverlayCount=" + mapOverlayCount +
                "\nvisible=" + visible +
                "\nrenderSign=" + renderSign +
                "\nlayerId=" + layerId +
                "\nblockLoader=" + blockLoader +
                "\nblockMap=" + blockMap +
                '}';
    }

    private static class RenderHandler extends Handler {
        public RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            RenderTask renderTask = (RenderTask) msg.obj;
            renderTask.run();
        }
    }

    private class RenderTask implements Runnable {

        private List<BlockOverlay> blockOverlays;
        private int count;
        private long createTime;
        private String TAG = Layer.this.TAG + "_RT-" + hashCode();
        /**
         * Snapshot of the layer's renderSign, taken when the task is created.
         */
        private int renderSign;

        public RenderTask(List<BlockOverlay> blockOverlays, int count) {
            this.blockOverlays = blockOverlays;
            this.count = count;
            this.createTime = SystemClock.elapsedRealtime();
            this.renderSign = Layer.this.renderSign;
        }

        private boolean isCancelled() {
            return renderSign != Layer.this.renderSign;
        }

        /**
         * Checks cancellation before and after trimming, because clear can run on another thread
         * in between; trim and render also recheck it under layerLock before touching the map.
         */
        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            if (!filterTask()) {
                return;
            }
            trimBlockMap();
            if (isCancelled()) {
                return;
            }
            render(blockOverlays);
        }

        /**
         * 过滤块：完全不可见的块
         */
        private boolean filterTask() {
            // Only tasks that waited more than 60 ms are filtered again. Each dropped block is
            // also subtracted from count; for example, a task of 12 markers that loses a block of
            // 5 keeps a count of 7. Returns false when no block is left.
            if ((SystemClock.elapsedRealtime() - createTime) > 60) {
                synchronized (blockMap) {
                    for (int i = blockOverlays.size() - 1; i >= 0; i--) {
                        BlockOverlay blockOverlay = blockOverlays.get(i);
                        if (!visibleBounds.contains(blockOverlay.getId())) {
                            blockMap.remove(blockOverlay.getId());
                            blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                            blockOverlays.remove(i);
                            count -= blockOverlay.count();
                        }
                    }
                }
                if (blockOverlays.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        private void trimBlockMap() {
            synchronized (layerLock) {
                if (isCancelled()) {
                    return;
                }
                synchronized (blockMap) {
                    // Example: 60 markers on the map plus a task of 10 gives 70, which is over 64.
                    // Evicting an added off-screen block of 8 brings it to 62, and the scan stops.
                    // Only added blocks outside the view are evicted, so the total can still end
                    // above 64.
                    int expectOverlayCount = mapOverlayCount + count;
                    if (expectOverlayCount <= MAX_OVERLAY_COUNT) {
                        return;
                    }
                    ArrayList<BlockOverlay> removeOverlays = new ArrayList<>();
                    int len = blockMap.size();
                    for (int i = 0; i < len; i++) {
                        BlockOverlay blockOverlay = blockMap.valueAt(i);
                        if (blockOverlay.getState() == BlockOverlay.STATE_ADDED && !visibleBounds.contains(blockOverlay.getId())) {
                            removeOverlays.add(blockOverlay);
                            expectOverlayCount -= blockOverlay.count();
                            if (expectOverlayCount <= MAX_OVERLAY_COUNT) {
                                break;
                            }
                        }
                    }
                    for (BlockOverlay blockOverlay : removeOverlays) {
                        blockMap.remove(blockOverlay.getId());
                        mapOverlayCount -= blockOverlay.count();
                        blockOverlay.removeFromMap();
                        blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                    }
                }
            }
        }

        private void render(List<BlockOverlay> blockOverlays) {
            // One options list is reused for each block and cleared after each add.
            ArrayList<MarkerOptions> mopList = new ArrayList<>();
            for (BlockOverlay blockOverlay : blockOverlays) {
                if (isCancelled()) break;
                if (!visibleBounds.contains(blockOverlay.getId())) {
                    synchronized (blockMap) {
                        blockMap.remove(blockOverlay.getId());
                        blockOverlay.setState(BlockOverlay.STATE_REMOVED);
                    }
                } else {
                    for (PointData point : blockOverlay.getBlockData().getPoints()) {
                        mopList.add(overlayHelper.createMarkerOptions(point));
                    }
                    // Marker options are built outside the lock. The cancellation check and the
                    // add happen under layerLock, so clear cannot run map.clear between them.
                    synchronized (layerLock) {
                        if (isCancelled()) {
                            break;
                        }
                        blockOverlay.addToMap(mopList, overlayHelper);
                        synchronized (blockMap) {
                            mapOverlayCount += blockOverlay.count();
                            blockOverlay.setState(BlockOverlay.STATE_ADDED);
                        }
                    }
                    mopList.clear();
                }
            }
        }
    }
}
