/*
 * Reads one frame description from a JSON object into public fields that Window.createFrame and
 * the Frame constructor use. parseArray does the same for each element of an array, keeping their
 * order.
 */
package com.calbemex.lab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a frame is made from: {"id", "type", "name", "url", "extInfo"}.
 */
public class FrameEntry {
    public String id;
    public String type;
    public String name;
    public String url;
    /**
     * An empty object when the entry has none.
     */
    public JSONObject extInfo;

    public static FrameEntry parse(JSONObject json) {
        FrameEntry entry = new FrameEntry();
        // A missing key gives null rather than an empty string.
        entry.id = json.optString("id", null);
        entry.type = json.optString("type", null);
        entry.name = json.optString("name", null);
        entry.url = json.optString("url", null);
        JSONObject extInfo = json.optJSONObject("extInfo");
        // Never null, so frames can read extInfo without a check.
        entry.extInfo = extInfo != null ? extInfo : new JSONObject();
        return entry;
    }

    public static List<FrameEntry> parseArray(JSONArray array) throws JSONException {
        List<FrameEntry> entries = new ArrayList<FrameEntry>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so one such element fails the
            // whole list.
            entries.add(parse(array.getJSONObject(i)));
        }
        return entries;
    }
}
