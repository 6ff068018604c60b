/*
 * Creates a Window for this activity, builds the root frame from the intent's FrameEntry JSON,
 * attaches it and shows its view. Resume, pause and destroy are then passed to the window. A
 * missing or unparsable extra is logged and the activity finishes with window left null, hence the
 * null checks.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.os.Bundle;

import com.calbemex.lab.util.L;

import org.json.JSONObject;

/**
 * Shows a root frame. The intent's string extra "frame" holds its FrameEntry JSON.
 */
public class LABActivity extends Activity {
    private static final String TAG = "LABActivity";
    public static final String EXTRA_FRAME = "frame";

    private Window window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String frameJson = getIntent().getStringExtra(EXTRA_FRAME);
        FrameEntry rootEntry;
        try {
            rootEntry = FrameEntry.parse(new JSONObject(frameJson));
        } catch (Exception e) {
            L.e(TAG, e, "frame=", frameJson);
            finish();
            return;
        }
        window = new Window(this);
        Frame root = window.createFrame(rootEntry);
        // The frame must be attached first. getView runs onCreateView, and WebFrame's version
        // reaches the activity through getWindow(), which stays null until onAttach.
        window.moveToState(root, null);
        setContentView(root.getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (window != null) {
            window.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (window != null) {
            window.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (window != null) {
            window.onDestroy();
        }
        super.onDestroy();
    }
}
