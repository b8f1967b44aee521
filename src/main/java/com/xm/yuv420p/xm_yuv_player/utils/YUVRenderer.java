/*
 * Producer threads hand frames in through putYUVFrame under a lock, and only the newest is kept.
 * On each onDrawFrame the GL thread reads it with getFrame and uploads all three planes again.
 * onSurfaceCreated builds the shader program from two raw resources and creates three textures.
 * onSurfaceChanged records the view size, which viewport combines with the scaling mode to place
 * the picture. splitPlanes cuts the Y, U and V views out of one buffer without copying, so a
 * frame's bytes must stay unchanged while a draw may read them.
 */
package com.xm.yuv420p.xm_yuv_player.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.xm.yuv420p.xm_yuv_player.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest I420 frame as three luminance textures converted to RGB in the fragment shader.
 */
public class YUVRenderer implements GLTextureView.Renderer {
    private static final String TAG = "YUVRenderer";

    // Triangle strip: bottom-left, bottom-right, top-left, top-right.
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // Row 0 of the frame is its top, so t runs downwards.
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    /**
     * Uniform names looked up in the linked program, indexed like mTextures: 0 for Y, 1 for U and
     * 2 for V.
     */
    private static final String[] SAMPLERS = {"yTexture", "uTexture", "vTexture"};

    private final Context mContext;
    /**
     * Guards mFrame, which producer threads write and the GL thread reads.
     */
    private final Object mFrameLock = new Object();
    private Yuv420pFrame mFrame;
    /**
     * Volatile, because it is set from outside the GL thread and read on every draw.
     */
    private volatile int mScalingMode;

    // GL thread only.
    private int mViewWidth;
    private int mViewHeight;
    private int mProgram;
    private int mPositionLoc;
    private int mTexCoordLoc;
    private final int[] mSamplerLocs = new int[3];
    private final int[] mTextures = new int[3];
    /**
     * Direct, native-order buffers, because glVertexAttribPointer reads them from native code.
     */
    private final FloatBuffer mVertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer mTexCoordBuffer = floatBuffer(TEX_COORDS);

    public YUVRenderer(Context context) {
        mContext = context;
    }

    /**
     * Replaces any frame not yet drawn, with no queue. This call requests no render, so a view in
     * WHEN_DIRTY mode still needs requestRender to show it.
     */
    public void putYUVFrame(Yuv420pFrame frame) {
        synchronized (mFrameLock) {
            mFrame = frame;
        }
    }

    /**
     * Copies data, since the caller reuses its buffer.
     */
    public void putYUVFrame(int width, int height, byte[] data) {
        // For a 640x360 frame, data must hold at least 640*360*3/2 = 345600 bytes, or splitPlanes
        // rejects the frame at draw time.
        Yuv420pFrame frame = new Yuv420pFrame(width, height);
        frame.buffer = ByteBuffer.wrap(data.clone());
        putYUVFrame(frame);
    }

    public Yuv420pFrame getFrame() {
        synchronized (mFrameLock) {
            return mFrame;
        }
    }

    /**
     * 0 keeps the frame's aspect ratio (centred), 1 fills the view.
     */
    public void setScalingMode(int scalingMode) {
        mScalingMode = scalingMode;
    }

    public int getScalingMode() {
        return mScalingMode;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = createProgram(readRawText(mContext, R.raw.vertex_shader),
                readRawText(mContext, R.raw.fragment_shader));
        // Locations are looked up once per program; a name the linked program lacks yields -1.
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        for (int i = 0; i < 3; i++) {
            mSamplerLocs[i] = GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]);
        }
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping to edge, with no mipmaps, keeps non-power-of-two plane sizes usable under
            // ES 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // Full-view viewport here; onDrawFrame narrows it for each frame according to the scaling
        // mode.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing to black before the checks leaves a black view while there is no frame, and
        // black bars outside a fitted viewport.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Yuv420pFrame frame = getFrame();
        // mProgram stays 0 until onSurfaceCreated has built the program.
        if (frame == null || mProgram == 0) {
            return;
        }
        ByteBuffer[] planes = splitPlanes(frame);
        if (planes == null) {
            return;
        }
        // Recomputed every frame, since the frame size can change from one frame to the next.
        int[] vp = viewport(mScalingMode, mViewWidth, mViewHeight, frame.width, frame.height);
        GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);
        GLES20.glUseProgram(mProgram);
        // Plane rows are tightly packed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half size in each direction; for odd sizes the integer division
            // drops the last column or row, matching splitPlanes.
            int w = i == 0 ? frame.width : frame.width / 2;
            int h = i == 0 ? frame.height : frame.height / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // GL_LUMINANCE copies each byte into the r, g and b channels, so the shader gets one
            // sample per texture.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
            // Sampler i is bound to texture unit i, so yTexture reads unit 0, uTexture unit 1 and
            // vTexture unit 2.
            GLES20.glUniform1i(mSamplerLocs[i], i);
        }
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        // Four vertices drawn as a strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
    }

    /**
     * Y, U and V views of frame.buffer (from index 0), or null when it is shorter than the frame.
     */
    public static ByteBuffer[] splitPlanes(Yuv420pFrame frame) {
        // For 640x360: ySize is 230400 and cSize is 320*180 = 57600, so the buffer needs 345600
        // bytes, the same as width*height*3/2 for even sizes.
        int ySize = frame.width * frame.height;
        int cSize = (frame.width / 2) * (frame.height / 2);
        // Capacity is checked rather than position or limit, because the planes are cut at
        // absolute offsets.
        if (frame.buffer == null || frame.buffer.capacity() < ySize + 2 * cSize) {
            Log.w(TAG, "frame buffer too small for " + frame.width + "x" + frame.height);
            return null;
        }
        return new ByteBuffer[]{
                plane(frame.buffer, 0, ySize),
                plane(frame.buffer, ySize, cSize),
                plane(frame.buffer, ySize + cSize, cSize)
        };
    }

    private static ByteBuffer plane(ByteBuffer src, int offset, int size) {
        // duplicate shares the bytes but has its own position and limit, so the frame's buffer
        // keeps its markers; clear resets only those markers, not the content.
        ByteBuffer b = src.duplicate();
        b.clear();
        b.position(offset);
        b.limit(offset + size);
        return b.slice();
    }

    /**
     * x, y, w, h for glViewport: mode 1 fills the view, otherwise the frame is fitted and centred.
     */
    public static int[] viewport(int mode, int viewW, int viewH, int frameW, int frameH) {
        // Mode 1, or any size of zero or less, uses the whole view, which also avoids dividing by
        // a zero frame size.
        if (mode == 1 || viewW <= 0 || viewH <= 0 || frameW <= 0 || frameH <= 0) {
            return new int[]{0, 0, viewW, viewH};
        }
        // Aspect ratios are compared by cross-multiplying in long, with no division and no int
        // overflow. A 1920x1080 view and a 640x360 frame tie, so the branch below gives h = 1080
        // and y = 0.
        if ((long) viewW * frameH > (long) viewH * frameW) {
            // View is wider than the frame: bars left and right.
            int w = (int) ((long) viewH * frameW / frameH);
            return new int[]{(viewW - w) / 2, 0, w, viewH};
        }
        // View is taller: bars top and bottom.
        int h = (int) ((long) viewW * frameH / frameW);
        // Example: view 500x1000, frame 640x480: h = 500*480/640 = 375 and y = (1000-375)/2 = 312.
        return new int[]{0, (viewH - h) / 2, viewW, h};
    }

    public static String readRawText(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 only at end of stream; a short read writes just its n bytes.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8 whatever the platform default charset is.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("cannot read raw resource " + resId, e);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders stay alive while attached.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The info log is read before the program is deleted, since deleting it discards the log.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile failed (type " + type + "): " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for glVertexAttribPointer to
        // read from the first value.
        fb.put(values);
        fb.position(0);
        return fb;
    }
}
