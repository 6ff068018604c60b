package com.calbemex.lab.util;

import com.squareup.okhttp.OkHttpClient;

/**
 * One OkHttpClient for the app, so that connections and threads are shared.
 */
public class OKHttpProvider {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getInstance() {
        return CLIENT;
    }
}
