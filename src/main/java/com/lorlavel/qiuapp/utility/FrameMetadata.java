package com.lorlavel.qiuapp.utility;

/**
 * What a frame processor needs to know of a camera frame: its size.
 */
public class FrameMetadata {

    /**
     * These are fixed at camera start, and one instance serves every frame of that start.
     */
    private final int width;
    private final int height;

    public FrameMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
