package com.calbemex.lab.frame;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FrameEntry;

/**
 * The base of frames whose view is native, not a web page.
 */
public abstract class NativeFrame extends Frame {
    public NativeFrame(FrameEntry frameEntry) {
        super(frameEntry);
    }
}
