/*
 * Shows the entry's url in a LABWebView that is built the first time getView is called. Building
 * it registers the JavaScript object of every frame then attached to the window, this one
 * included, each under that frame's id. With a loading context set, the loading view shows until a
 * page finishes or the helper's timeout runs. Resume and pause go to the web view, and detaching
 * destroys it.
 */
package com.calbemex.lab.frame;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FrameEntry;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.util.LoadingHelper;

/**
 * Shows the entry's url in a LABWebView, with the JavaScript objects of its window's frames.
 */
public class WebFrame extends Frame {
    private final String url;
    private LABWebView webView;

    public WebFrame(FrameEntry frameEntry) {
        super(frameEntry);
        url = frameEntry.url;
    }

    @Override
    public View onCreateView() {
        webView = new LABWebView(getActivity());
        // Frames attached after this point are not in this page's JavaScript.
        for (Frame frame : getWindow().getFrames()) {
            Object jsObject = frame.newJavascriptInterface(webView);
            if (jsObject != null) {
                webView.addJavascriptInterface(jsObject, frame.getId());
            }
        }
        LoadingHelper.LoadingContext loadingContext = getLoadingContext();
        if (loadingContext != null) {
            final LoadingHelper loadingHelper = loadingContext.getLoadingHelper();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingHelper.hide();
                }
            });
            // The view is shown before loadUrl, so onPageFinished cannot hide it before it
            // appears.
            loadingHelper.show();
        }
        webView.loadUrl(url);
        return webView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        if (webView != null) {
            webView.destroy();
        }
    }
}
