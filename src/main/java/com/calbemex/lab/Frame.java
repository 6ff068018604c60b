package com.calbemex.lab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.lab.util.LoadingHelper;

import org.json.JSONObject;

/**
 * The base of every frame. The Window attaches a frame, brings it to its own state and detaches it.
 */
public abstract class Frame {
    private final String id;
    protected String name;
    protected JSONObject extInfo;
    protected boolean isDetached;
    private Window window;
    private View view;
    private LoadingHelper.LoadingContext loadingContext;

    public Frame(FrameEntry frameEntry) {
        id = frameEntry.id;
        name = frameEntry.name;
        extInfo = frameEntry.extInfo;
    }

    public String getId() {
        return id;
    }

    public Window getWindow() {
        return window;
    }

    public Activity getActivity() {
        return window.getActivity();
    }

    /**
     * Made once, by onCreateView.
     */
    public View getView() {
        if (view == null) {
            view = onCreateView();
        }
        return view;
    }

    protected void onAttach(Window window) {
        this.window = window;
    }

    public abstract View onCreateView();

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDetach() {
        isDetached = true;
    }

    protected void onAddFrame(Frame frame, FramePositionParams fpp) {
    }

    protected void onRemoveFrame(Frame frame) {
    }

    public void removeViewFromParent() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setLoadingContext(LoadingHelper.LoadingContext loadingContext) {
        this.loadingContext = loadingContext;
    }

    protected LoadingHelper.LoadingContext getLoadingContext() {
        return loadingContext;
    }

    /**
     * The object that this frame adds to the web views of its window under its id, or null.
     */
    public Object newJavascriptInterface(LABWebView webView) {
        return null;
    }
}
