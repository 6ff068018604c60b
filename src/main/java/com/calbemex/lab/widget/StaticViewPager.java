/*
 * Asks its PagerAdapter for every page at once and keeps the returned objects in pages. Only the
 * child that the adapter matches to the current object is shown. A data change rebuilds all pages
 * through the observer; currentItem outlives the rebuild and is clamped to the new count.
 */
package com.calbemex.lab.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every page of its adapter as a child and shows only the current one. A smooth change is a
 * transition, which needs API 19.
 */
public class StaticViewPager extends FrameLayout {
    private final List<Object> pages = new ArrayList<Object>();
    private PagerAdapter adapter;
    private int currentItem;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            destroyPages();
            createPages();
        }
    };

    public StaticViewPager(Context context) {
        super(context);
    }

    /**
     * Null destroys the pages.
     */
    public void setAdapter(PagerAdapter adapter) {
        // Pages are destroyed through the old adapter before it is replaced, since destroyPages
        // uses this.adapter.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            destroyPages();
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            createPages();
        }
    }

    public void setCurrentItem(int index, boolean smooth) {
        if (smooth) {
            // Must come before the visibility changes so that they are animated.
            TransitionManager.beginDelayedTransition(this);
        }
        // Clamped: with 3 pages, 5 gives 2 and -1 gives 0; with none, min gives -1 and max lifts
        // it to 0.
        currentItem = Math.max(0, Math.min(index, pages.size() - 1));
        showCurrentItem();
    }

    private void createPages() {
        adapter.startUpdate(this);
        for (int i = 0; i < adapter.getCount(); i++) {
            pages.add(adapter.instantiateItem(this, i));
        }
        adapter.finishUpdate(this);
        // Applies visibility to the new children, keeping the earlier index.
        setCurrentItem(currentItem, false);
    }

    private void destroyPages() {
        adapter.startUpdate(this);
        for (int i = 0; i < pages.size(); i++) {
            adapter.destroyItem(this, i, pages.get(i));
        }
        adapter.finishUpdate(this);
        pages.clear();
    }

    private void showCurrentItem() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The size test comes first, so with no pages, as before any adapter is set, the
            // adapter is not called and every child is hidden.
            boolean current = currentItem < pages.size() && adapter.isViewFromObject(child, pages.get(currentItem));
            child.setVisibility(current ? VISIBLE : GONE);
        }
    }
}
