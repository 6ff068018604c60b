package com.calbemex.baidumap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The points of one block, as loaded from the server.
 */
public class BlockData {
    private final int id;
    private final List<PointData> points;

    public BlockData(int id) {
        this(id, new ArrayList<PointData>());
    }

    private BlockData(int id, List<PointData> points) {
        this.id = id;
        this.points = points;
    }

    /**
     * A block with no points, so that a loaded empty block is cached and not asked for again.
     */
    public static BlockData empty(int id) {
        return new BlockData(id, Collections.<PointData>emptyList());
    }

    public int getId() {
        return id;
    }

    public List<PointData> getPoints() {
        return points;
    }

    public int count() {
        return points.size();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    /**
     * The cost in BlockLoader's cache: the point count, at least 1 so that empty blocks count too.
     */
    public int size() {
        return Math.max(1, points.size());
    }
}
