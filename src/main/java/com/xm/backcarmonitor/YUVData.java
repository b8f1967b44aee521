/*
 * Bundles one frame's raw bytes with its pixel width and height, with getters and no setters; the
 * constructor keeps the array reference, so later changes to that array show through getBuffer.
 */
package com.xm.backcarmonitor;

public class YUVData {

    private byte[] buffer;
    private int yuvWidth;
    private int yuvHeight;

    public YUVData(byte[] buffer, int yuvWidth, int yuvHeight) {
        this.buffer = buffer;
        this.yuvWidth = yuvWidth;
        this.yuvHeight = yuvHeight;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getYuvWidth() {
        return yuvWidth;
    }

    public int getYuvHeight() {
        return yuvHeight;
    }
}
