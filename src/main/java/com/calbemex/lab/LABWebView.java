package com.calbemex.lab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of a web frame, with JavaScript on.
 */
public class LABWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public LABWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
