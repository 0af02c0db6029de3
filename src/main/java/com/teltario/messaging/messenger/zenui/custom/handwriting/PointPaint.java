package com.teltario.messaging.messenger.zenui.custom.handwriting;

/**
 * One point of a stroke, as a fraction of the canvas width and height so that any canvas can
 * replay it.
 */
public class PointPaint {
    public float x;
    public float y;
    /**
     * True for the first point of a stroke.
     */
    public boolean isStart;

    public PointPaint(float x, float y, boolean isStart) {
        this.x = x;
        this.y = y;
        this.isStart = isStart;
    }
}
