package com.calbemex.lab.jsinterface;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.frame.ViewPagerFrame;

/**
 * A ViewPagerFrame's object in the web pages, under the frame's id. JavaScript calls come on a
 * binder thread, so each is run on the main thread.
 */
public class ViewPagerFrameJSObj {
    private final ViewPagerFrame frame;
    private final LABWebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ViewPagerFrameJSObj(ViewPagerFrame frame, LABWebView webView) {
        this.frame = frame;
        this.webView = webView;
    }

    @JavascriptInterface
    public void setCurrentItem(final int index) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frame.setCurrentItem(index);
            }
        });
    }

    @JavascriptInterface
    public void changeData(final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frame.changeData(data);
            }
        });
    }

    @JavascriptInterface
    public void reloadData() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                frame.reloadData();
            }
        });
    }
}
