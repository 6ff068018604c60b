/*
 * Hosts a list of child frames as pages of a view pager, built from the "arr" or "items" array in
 * the frame's extra info. The constructor parses the entries. onCreateView picks a pager widget,
 * creates one child frame and one ViewPagerItemWrapper per entry, and attaches MyAdapter, which
 * puts each page's view into its wrapper. The pageItems and pagerItemWrappers lists are filled and
 * cleared together, so the same index names the same page in both. changeData and reloadData
 * detach every page and rebuild both lists before notifying the adapter.
 */
package com.calbemex.lab.frame;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FrameEntry;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.jsinterface.ViewPagerFrameJSObj;
import com.calbemex.lab.util.L;
import com.calbemex.lab.widget.NoScrollViewPager;
import com.calbemex.lab.widget.StaticViewPager;
import com.calbemex.lab.widget.ViewPagerProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerFrame extends NativeFrame {
    private static final String TAG = "ViewPagerFrame";

    private List<Frame> pageItems = new ArrayList<Frame>();
    private List<ViewPagerItemWrapper> pagerItemWrappers = new ArrayList<ViewPagerItemWrapper>();

    private boolean isStatic;
    private List<FrameEntry> frameEntryList;
    private ViewPagerProxy viewPagerProxy;
    private MyAdapter adapter;
    private int initialItem;

    public ViewPagerFrame(FrameEntry frameEntry) {
        super(frameEntry);
        parseExtInfo(extInfo);
    }

    /**
     * The "arr" form sets only the entries, leaving initialItem at 0 and isStatic taken from the
     * frame name. The "items" form also reads initialItem and lets "isStatic" override the name
     * check. A missing "items" array is logged and leaves frameEntryList null, so no pages are
     * built.
     */
    private void parseExtInfo(JSONObject extInfo) {
        isStatic = "static".equalsIgnoreCase(name);

        JSONArray arr = extInfo.optJSONArray("arr");
        try {
            if (arr != null) {
                frameEntryList = parseAndSetDefaultId(arr);
            } else {
                frameEntryList = parseAndSetDefaultId(extInfo.getJSONArray("items"));
                initialItem = extInfo.optInt("initialItem");
                isStatic = extInfo.optBoolean("isStatic");
            }
        } catch (Exception e) {
            L.e(TAG, e, "parseExtInfo extInfo=", extInfo);
        }
    }

    /**
     * Entries without an id get one from this frame's id and their index: with id "main", the
     * third entry becomes "main_page2".
     */
    private List<FrameEntry> parseAndSetDefaultId(JSONArray jsonArray) throws JSONException {
        List<FrameEntry> entryList = FrameEntry.parseArray(jsonArray);
        for (int i = 0; i < entryList.size(); i++) {
            if (entryList.get(i).id == null) {
                entryList.get(i).id = getId() + "_page" + i;
            }
        }
        return entryList;
    }

    @Override
    protected void onAttach(Window window) {
        super.onAttach(window);
        L.i(TAG, "onAttach");
    }

    @Override
    public View onCreateView() {
        L.i(TAG, "onCreateView");

        // The adapter must exist before initItems attaches it. changeData also treats a null
        // adapter as "view not created yet".
        adapter = new MyAdapter();
        // A non-static pager, or any pager before KitKat, uses a NoScrollViewPager with swiping
        // turned off and up to 32 offscreen pages kept alive. Only a static pager on KitKat or
        // later uses StaticViewPager.
        if (!isStatic || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            NoScrollViewPager noScrollViewPager = new NoScrollViewPager(getActivity());
            noScrollViewPager.setOffscreenPageLimit(32);
            noScrollViewPager.setNoScroll(true);
            viewPagerProxy = new ViewPagerProxy(noScrollViewPager);
        } else {
            viewPagerProxy = new ViewPagerProxy(new StaticViewPager(getActivity()));
        }
        // Runs after viewPagerProxy is assigned, because initItems sets the adapter on it.
        initItems();
        viewPagerProxy.setCurrentItem(initialItem, false);
        return viewPagerProxy.getView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i(TAG, "onPause");
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        L.i(TAG, "onDetach");
        if (viewPagerProxy != null)
            viewPagerProxy.setAdapter(null);
    }

    @Override
    protected void onAddFrame(Frame frame, FramePositionParams fpp) {

    }

    @Override
    protected void onRemoveFrame(Frame frame) {
        // Takes the page view out of its wrapper.
        frame.removeViewFromParent();
    }

    private void createPageItems(List<FrameEntry> frameEntryList) {
        for (FrameEntry entry : frameEntryList) {
            Frame frame = getWindow().createFrame(entry);
            ViewPagerItemWrapper wrapper = new ViewPagerItemWrapper(getActivity());
            // The wrapper is the page's loading context, so its loading indicator shows over that
            // page.
            frame.setLoadingContext(wrapper);
            getWindow().moveToState(frame, this);
            pageItems.add(frame);
            pagerItemWrappers.add(wrapper);
        }
    }

    private void initItems() {
        // The adapter is set only when entries were parsed. Otherwise the pager stays empty.
        if (isDetached) {
            L.e(TAG, "initItems isDetached");
            return;
        }
        if (frameEntryList != null) {
            createPageItems(frameEntryList);
            viewPagerProxy.setAdapter(adapter);
        }
    }

    @Override
    public Object newJavascriptInterface(LABWebView webView) {
        return new ViewPagerFrameJSObj(this, webView);
    }

    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Returning POSITION_NONE in getItemPosition makes notifyDataSetChanged drop and
            // re-instantiate every page, which changeData and reloadData need because they replace
            // all frames.
            return pageItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Relies on both lists being index-aligned. The wrapper itself is the page key, hence
            // the identity check in isViewFromObject.
            ViewPagerItemWrapper wrapper = pagerItemWrappers.get(position);
            wrapper.setItemView(pageItems.get(position).getView());
            container.addView(wrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return wrapper;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 设置选中的item
     */
    public void setCurrentItem(int index) {
        if (isDetached || viewPagerProxy == null) {
            L.e(TAG, "setCurrentItem isDetached || viewPagerProxy == null");
            return;
        }
        // Animation is off only for a static pager before KitKat, which is then a
        // NoScrollViewPager.
        boolean smoothScroll = !isStatic || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        viewPagerProxy.setCurrentItem(index, smoothScroll);
    }

    /**
     * Expects an object with an "items" array and an optional "force" flag. Malformed JSON or a
     * missing array is logged and leaves the pages unchanged.
     */
    public void changeData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            boolean force = jsonObject.optBoolean("force");
            List<FrameEntry> frameEntryList = parseAndSetDefaultId(jsonObject.getJSONArray("items"));
            changeData(frameEntryList, force);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    private void removeAllItems() {
        for (Frame frame : pageItems) {
            // Each page frame is detached through this frame before both lists are cleared
            // together.
            getWindow().detachFrame(frame, this);
        }
        pageItems.clear();
        pagerItemWrappers.clear();
    }

    public void changeData(List<FrameEntry> frameEntryList, boolean force) {
        if (isDetached) {
            L.e(TAG, "changeData isDetached");
            return;
        }
        if (adapter == null) {
            L.w(TAG, "changeData adapter == null");
            return;
        }
        // An empty or null list keeps the current pages rather than clearing the pager.
        if (frameEntryList == null || frameEntryList.isEmpty()) {
            L.w(TAG, "changeData windowArgList == null || windowArgList.isEmpty()");
            return;
        }
        this.frameEntryList = frameEntryList;
        removeAllItems();
        createPageItems(frameEntryList);
        adapter.notifyDataSetChanged();
    }

    public void reloadData() {
        // A non-null viewPagerProxy means onCreateView ran, which also created the adapter used
        // below. Pages are rebuilt from the stored entries and the pager jumps to page 0 without
        // animation.
        if (isDetached || frameEntryList == null || viewPagerProxy == null) {
            return;
        }
        removeAllItems();
        createPageItems(frameEntryList);
        adapter.notifyDataSetChanged();
        viewPagerProxy.setCurrentItem(0, false);
    }
}
