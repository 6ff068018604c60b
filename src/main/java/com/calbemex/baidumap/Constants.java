/*
 * Shared values for the sheng, qu, jd and xq levels: minimum zoom levels and block scale factors,
 * both rising from qu to xq, plus the title strings set on markers.
 */
package com.calbemex.baidumap;

public class Constants {
    public static final float BLOCK_SCALE_SHENG = 0;
    public static final float MIN_ZOOM_QU = 9.8f;
    public static final float MIN_ZOOM_JD = 13.3f;
    public static final float MIN_ZOOM_XQ = 15.3f;

    public static final float BLOCK_SCALE_QU = 0.4f;
    public static final float BLOCK_SCALE_JD = 12.0f;
    public static final float BLOCK_SCALE_XQ = 50.0f;



    public static final String MARKER_TITLE_SHENG = "sheng";
    public static final String MARKER_TITLE_QU = "qu";
    public static final String MARKER_TITLE_JD = "jd";
    public static final String MARKER_TITLE_XQ = "xq";
    public static final String MARKER_POINT = "m";
}
