/*
 * Keeps SimpleOverlayHelper2's marker setup and then sets the jd title, so markers built here
 * carry that tag.
 */
package com.calbemex.baidumap;

import android.content.Context;

import com.baidu.mapapi.map.MarkerOptions;

public class JdOverlayHelper extends SimpleOverlayHelper2 {

    public JdOverlayHelper(Context context) {
        super(context);
    }

    @Override
    protected void setOptions(MarkerOptions options) {
        super.setOptions(options);
        options.title(Constants.MARKER_TITLE_JD);
    }
}
