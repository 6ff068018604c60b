/*
 * Marks xq points with the shared bubble and bottom-centre anchor, plus the title
 * Constants.MARKER_TITLE_XQ, set after the parent's options.
 */
package com.calbemex.baidumap;

import android.content.Context;

import com.baidu.mapapi.map.MarkerOptions;

public class XqOverlayHelper extends SimpleOverlayHelper2 {

    public XqOverlayHelper(Context context) {
        super(context);
    }

    @Override
    protected void setOptions(MarkerOptions options) {
        super.setOptions(options);
        options.title(Constants.MARKER_TITLE_XQ);
    }
}
