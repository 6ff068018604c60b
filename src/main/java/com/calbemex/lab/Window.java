/*
 * Keeps the frames attached to one activity and a resumed flag, so that a frame attached at any
 * time is brought to the activity's state. moveToState attaches a frame and, while resumed,
 * resumes it. detachFrame undoes this in order: pause, the parent's onRemoveFrame, onDetach,
 * removal. onResume and onPause set the flag and reach every frame, and onDestroy detaches them
 * all. WebFrame reads getFrames to collect JavaScript objects.
 */
package com.calbemex.lab;

import android.app.Activity;

import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.frame.WebFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the frames of one activity and keeps them in the activity's state.
 */
public class Window {
    private final Activity activity;
    private final List<Frame> frames = new ArrayList<Frame>();
    private boolean resumed;

    public Window(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public Frame createFrame(FrameEntry frameEntry) {
        // The literal comes first, so a null type gives a WebFrame.
        if ("viewpager".equals(frameEntry.type)) {
            return new ViewPagerFrame(frameEntry);
        }
        return new WebFrame(frameEntry);
    }

    /**
     * Attaches a frame that is new to this window and resumes it while the window is resumed.
     */
    public void moveToState(Frame frame, Frame parent) {
        if (frames.contains(frame)) {
            return;
        }
        frames.add(frame);
        frame.onAttach(this);
        if (resumed) {
            frame.onResume();
        }
    }

    public void detachFrame(Frame frame, Frame parent) {
        if (!frames.contains(frame)) {
            return;
        }
        // Only a resumed window pauses the frame, so each onPause follows an onResume.
        if (resumed) {
            frame.onPause();
        }
        if (parent != null) {
            parent.onRemoveFrame(frame);
        }
        frame.onDetach();
        frames.remove(frame);
    }

    public void onResume() {
        resumed = true;
        // Iterates a copy, so a callback may attach or detach frames without a
        // ConcurrentModificationException.
        for (Frame frame : new ArrayList<Frame>(frames)) {
            frame.onResume();
        }
    }

    public void onPause() {
        resumed = false;
        for (Frame frame : new ArrayList<Frame>(frames)) {
            frame.onPause();
        }
    }

    public void onDestroy() {
        // The copy is needed because detachFrame removes from frames. After onPause the flag is
        // false, so no second onPause is sent.
        for (Frame frame : new ArrayList<Frame>(frames)) {
            detachFrame(frame, null);
        }
    }
}
