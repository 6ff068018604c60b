package com.calbemex.baidumap;

import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The blocks that the visible bounds touch. A block is 1 / blockScale degrees on each side:
 * row = floor(lat * blockScale), col = floor(lng * blockScale), id = row * 100000 + col. A scale of
 * 0 makes one block, id 0, for everything. The block server uses the same scheme.
 */
public class VisibleBounds {
    private static final int ROW_FACTOR = 100000;

    private final float blockScale;
    /**
     * Replaced whole, never changed, so that other threads can read it without a lock.
     */
    private volatile List<Integer> visibleIds = Collections.emptyList();

    public VisibleBounds(float blockScale) {
        this.blockScale = blockScale;
    }

    /**
     * Returns true when the set of blocks differs from the last one.
     */
    public boolean update(LatLngBounds bounds) {
        List<Integer> ids = new ArrayList<>();
        if (blockScale == 0) {
            ids.add(0);
        } else {
            int minRow = (int) Math.floor(bounds.southwest.latitude * blockScale);
            int maxRow = (int) Math.floor(bounds.northeast.latitude * blockScale);
            int minCol = (int) Math.floor(bounds.southwest.longitude * blockScale);
            int maxCol = (int) Math.floor(bounds.northeast.longitude * blockScale);
            for (int row = minRow; row <= maxRow; row++) {
                for (int col = minCol; col <= maxCol; col++) {
                    ids.add(row * ROW_FACTOR + col);
                }
            }
        }
        boolean changed = !ids.equals(visibleIds);
        visibleIds = Collections.unmodifiableList(ids);
        return changed;
    }

    public List<Integer> getVisibleIds() {
        return visibleIds;
    }

    public boolean contains(int id) {
        return visibleIds.contains(id);
    }

    public void reset() {
        visibleIds = Collections.emptyList();
    }

    @Override
    public String toString() {
        return "VisibleBounds{blockScale=" + blockScale + ", visibleIds=" + visibleIds + '}';
    }
}
