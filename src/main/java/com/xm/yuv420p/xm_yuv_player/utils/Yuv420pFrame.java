package com.xm.yuv420p.xm_yuv_player.utils;

import java.nio.ByteBuffer;

/**
 * One I420 frame: buffer holds the Y plane (width * height bytes), then U, then V
 * ((width / 2) * (height / 2) bytes each).
 */
public class Yuv420pFrame {
    public int width;
    public int height;
    public ByteBuffer buffer;

    public Yuv420pFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
