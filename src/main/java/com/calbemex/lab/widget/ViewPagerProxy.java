/*
 * Wraps one pager, a NoScrollViewPager or a StaticViewPager chosen by the constructor, and
 * forwards setAdapter and setCurrentItem to it; getView returns that pager for a layout. Each
 * method falls back to staticViewPager when viewPager is null, so the constructor argument must
 * not be null.
 */
package com.calbemex.lab.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * One face for the two pagers that a ViewPagerFrame may use.
 */
public class ViewPagerProxy {
    private final NoScrollViewPager viewPager;
    private final StaticViewPager staticViewPager;

    public ViewPagerProxy(NoScrollViewPager viewPager) {
        this.viewPager = viewPager;
        this.staticViewPager = null;
    }

    public ViewPagerProxy(StaticViewPager staticViewPager) {
        this.viewPager = null;
        this.staticViewPager = staticViewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        } else {
            staticViewPager.setAdapter(adapter);
        }
    }

    public void setCurrentItem(int index, boolean smooth) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, smooth);
        } else {
            staticViewPager.setCurrentItem(index, smooth);
        }
    }

    public View getView() {
        return viewPager != null ? viewPager : staticViewPager;
    }
}
