/*
 * Builds marker options for qu-level points, titled MARKER_TITLE_QU so that LABMap.onMarkerClick
 * zooms a tapped qu marker to MIN_ZOOM_JD.
 */
package com.calbemex.baidumap;

import android.content.Context;

import com.baidu.mapapi.map.MarkerOptions;

/**
 * 区的覆盖物处理（基于SimpleOverlayHelper2）
 */
public class QuOverlayHelper extends SimpleOverlayHelper2 {
    public QuOverlayHelper(Context context) {
        super(context);
    }

    @Override
    protected void setOptions(MarkerOptions options) {
        super.setOptions(options);
        options.title(Constants.MARKER_TITLE_QU);
    }
}
