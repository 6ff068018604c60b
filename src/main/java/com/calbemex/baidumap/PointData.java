/*
 * Parses one point record. bid, lat and lng are required and throw JSONException when missing,
 * name and price default to empty, and the whole JSON object is kept as data.
 */
package com.calbemex.baidumap;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class PointData {

    public final LatLng position;
    public final int blockId;
    public final String name;
    public final String priceStr;
    public final JSONObject data;

    public PointData(JSONObject pointJson) throws JSONException {
        blockId = pointJson.getInt("bid");
        position = new LatLng(
                pointJson.getDouble("lat"),
                pointJson.getDouble("lng")
        );
        name = pointJson.optString("name");
        priceStr = pointJson.optString("price") + "万";
        data = pointJson;
    }
}
