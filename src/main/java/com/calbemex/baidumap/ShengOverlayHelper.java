/*
 * Draws sheng points as SimpleOverlayHelper2 bubbles anchored at their bottom centre, titled
 * Constants.MARKER_TITLE_SHENG; super.setOptions runs first so the anchor is kept.
 */
package com.calbemex.baidumap;

import android.content.Context;

import com.baidu.mapapi.map.MarkerOptions;

public class ShengOverlayHelper extends SimpleOverlayHelper2 {

    public ShengOverlayHelper(Context context) {
        super(context);
    }

    @Override
    protected void setOptions(MarkerOptions options) {
        super.setOptions(options);
        options.title(Constants.MARKER_TITLE_SHENG);
    }
}
