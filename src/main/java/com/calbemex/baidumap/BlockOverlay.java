/*
 * Holds the map markers of one block together with its BlockData and a state code from the STATE_
 * constants. addToMap creates one marker per option on the layer's map and binds each to the
 * matching point; removeFromMap takes them off again.
 */
package com.calbemex.baidumap;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polygon;

import java.util.ArrayList;
import java.util.List;

public class BlockOverlay {
	private static final String TAG = "BlockOverlay";
	public static final int STATE_REMOVED = -1;
	public static final int STATE_LOADING = 0;
	public static final int STATE_RENDERING = 1;
	public static final int STATE_ADDED = 2;
	public static final int STATE_EMPTY = 3;

    private Layer layer;

    private Polygon debugRect;

	private int id;
	private int state;
	private BlockData blockData;
	private List<Marker> markers;


    /**
     * Leaves layer null and state at 0, which equals STATE_LOADING.
     */
    public BlockOverlay(int id) {
        this.id = id;
    }

    public BlockOverlay(Layer layer, int id, int state) {
        this.layer = layer;
        this.id = id;
		setState(state);
	}

	/**
	 * Option i is paired with point i, so blockData must be set and hold at least as many points
	 * as optionsList has entries.
	 */
	public void addToMap(List<MarkerOptions> optionsList, OverlayHelper helper) {
		ArrayList<Marker> markers = new ArrayList<Marker>();
        List<PointData> pointData = blockData.getPoints();
		int size = optionsList.size();
		for (int i =0; i < size; i++) {
			MarkerOptions opt = optionsList.get(i);
			Marker m = (Marker)layer.map.addOverlay(opt);
            PointData point = pointData.get(i);
            helper.bindMarkerData(m, point);
            markers.add(m);
        }
		this.markers = markers;
	}


	/**
	 * Nulling the list makes a second call do nothing.
	 */
	public void removeFromMap() {
		if (markers != null) {
			for (Marker m : markers) {
                m.remove();
            }
			markers = null;
        }
	}


	public int getId() {
		return id;
	}

	public int count() {
		return blockData == null ? 0 : blockData.count();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public BlockData getBlockData() {
		return blockData;
	}

	public void setBlockData(BlockData blockData) {
		this.blockData = blockData;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	@Override
	public String toString() {
		return "BlockOverlay{" +
				"id=" + id +
				", state=" + state +
				", count=" + count() +
				'}';
	}
}
