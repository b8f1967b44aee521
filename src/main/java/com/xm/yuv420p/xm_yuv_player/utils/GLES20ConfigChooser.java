/*
 * Implements both GLSurfaceView's and GLTextureView's chooser interfaces, so one instance can
 * configure either view. chooseConfig asks EGL twice: once to count the configs matching the
 * minimum sizes and the ES 2.0 renderable bit, then to fetch them. It then re-reads each config's
 * sizes and returns the first that meets every minimum. Both failure paths throw
 * IllegalArgumentException instead of returning null.
 */
package com.xm.yuv420p.xm_yuv_player.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 config with at least the given channel, depth and stencil sizes.
 */
public class GLES20ConfigChooser implements
        GLSurfaceView.EGLConfigChooser, GLTextureView.EGLConfigChooser {
    /**
     * Value of EGL_OPENGL_ES2_BIT from EGL 1.4, which the EGL10 interface does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;

    public GLES20ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        mRedSize = r;
        mGreenSize = g;
        mBlueSize = b;
        mAlphaSize = a;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {
                EGL10.EGL_RED_SIZE, mRedSize,
                EGL10.EGL_GREEN_SIZE, mGreenSize,
                EGL10.EGL_BLUE_SIZE, mBlueSize,
                EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                EGL10.EGL_DEPTH_SIZE, mDepthSize,
                EGL10.EGL_STENCIL_SIZE, mStencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        // First call only counts the matching configs.
        int[] num = new int[1];
        egl.eglChooseConfig(display, spec, null, 0, num);
        if (num[0] <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        EGLConfig[] configs = new EGLConfig[num[0]];
        // The second call fills configs up to the counted size and rewrites num with how many were
        // returned, so entries past that count can stay null, which the loop skips.
        egl.eglChooseConfig(display, spec, configs, num[0], num);
        for (EGLConfig config : configs) {
            if (config == null) {
                continue;
            }
            // Every size must be at least the requested one. For a request of 8,8,8,8,16,0, a
            // config reporting 8,8,8,8,24,8 passes, and the first passing config in EGL's order
            // wins.
            if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) >= mRedSize
                    && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) >= mGreenSize
                    && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) >= mBlueSize
                    && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) >= mAlphaSize
                    && attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= mDepthSize
                    && attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= mStencilSize) {
                return config;
            }
        }
        throw new IllegalArgumentException("No config chosen");
    }

    /**
     * A failed attribute query counts as 0, so such a config passes only where the requested
     * minimum is 0.
     */
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return 0;
    }
}
