package com.calbemex.lab;

/**
 * Where a child frame is placed in its parent; Frame.onAddFrame takes it.
 */
public class FramePositionParams {
}
