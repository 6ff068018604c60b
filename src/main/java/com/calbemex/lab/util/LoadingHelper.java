/*
 * show makes the loading view visible and arms a timeout on the main looper; hide cancels it. If
 * the timeout runs first, it hides the view and then calls onTimeout when one was given. show and
 * hide touch the view, so call them on the main thread.
 */
package com.calbemex.lab.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows a loading view, and hides it again after a timeout at the latest.
 */
public class LoadingHelper {
    private final View loadingView;
    private final long timeoutMs;
    private final Runnable onTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            hide();
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    };

    public LoadingHelper(View loadingView, long timeoutMs, Runnable onTimeout) {
        this.loadingView = loadingView;
        this.timeoutMs = timeoutMs;
        this.onTimeout = onTimeout;
    }

    public void show() {
        loadingView.setVisibility(View.VISIBLE);
        // Restarts the timer: with 5000 ms, show at 0 and again at 3000 times out at 8000.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, timeoutMs);
    }

    public void hide() {
        handler.removeCallbacks(timeout);
        loadingView.setVisibility(View.GONE);
    }

    public interface LoadingContext {
        LoadingHelper getLoadingHelper();
    }
}
