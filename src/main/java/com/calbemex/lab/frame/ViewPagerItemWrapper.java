/*
 * Holds one view pager page: the page frame's view plus a loading indicator created on demand.
 * ViewPagerFrame makes one per page and passes it as the frame's loading context. MyAdapter puts
 * the frame's view into it through setItemView. getLoadingHelper builds its helper on the first
 * call and returns that same helper afterwards.
 */
package com.calbemex.lab.frame;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbemex.lab.R;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.LoadingHelper;

public class ViewPagerItemWrapper extends FrameLayout implements LoadingHelper.LoadingContext {
    private static final String TAG = "ViewPagerItemWrapper";

    public ViewPagerItemWrapper(Context context) {
        super(context);
    }

    private LoadingHelper loadingHelper;

    /**
     * Android's addView throws if v already has a parent, so the view must be free when the
     * adapter instantiates this page.
     */
    public void setItemView(View v) {
        L.i(TAG, "setItemView");
        // Index 0 keeps the page view below any loading view.
        addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public LoadingHelper getLoadingHelper() {
        L.i(TAG, "getLoadingHelper");
        if (loadingHelper == null) {
            L.i(TAG, "getLoadingHelper is null");
            // Inflating with this as root but not attached yields FrameLayout layout params, which
            // makes the cast below valid and lets the indicator be centered.
            View loadingView = LayoutInflater.from(getContext()).inflate(R.layout.lab_progress, this, false);
            if (loadingView == null) {
                L.i(TAG, "loadingView is null");
            } else {
                L.i(TAG, "loadingView is not null");
            }
            LayoutParams layoutParams = (LayoutParams) loadingView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            addView(loadingView, layoutParams);
            loadingHelper = new LoadingHelper(
                    loadingView,
                    25000,
                    null);

        }
        return loadingHelper;
    }
}
