/*
 * Builds map options from JSON. Type 0 reads three required layer URLs plus an optional sheng URL
 * and filter param; any other type reads an optional marker position.
 */
package com.calbemex.baidumap;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class LABMapOption {

    public int type = 0;
    public String xqUrl;
    public String jdUrl;
    public String quUrl;
    public String shengUrl;
    public String param;
    public LatLng markerPoint;//type=1时才有

    public static LABMapOption parse(JSONObject jsonObject) throws JSONException {
        LABMapOption option = new LABMapOption();
        option.type = jsonObject.optInt("type");
        // getString throws JSONException when any of these three keys is missing; shengUrl and
        // param stay null when they are absent or JSON null.
        if(option.type == 0) {
            option.xqUrl = jsonObject.getString("xqUrl");
            option.jdUrl = jsonObject.getString("jdUrl");
            option.quUrl = jsonObject.getString("quUrl");
            if (!jsonObject.isNull("shengUrl")) {
                option.shengUrl = jsonObject.optString("shengUrl");
            }
            if (!jsonObject.isNull("param")) {
                option.param = jsonObject.optString("param",null);
            }
        }else{
            double lat = jsonObject.optDouble("lat",0);
            double lng = jsonObject.optDouble("lng",0);
            // A latitude of 0, including a missing one, leaves markerPoint null, so LABMap places
            // no marker.
            if(lat != 0) {
                option.markerPoint = new LatLng(lat,lng);
            }
        }
        return option;
    }
}
