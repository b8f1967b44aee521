/*
 * Creates and destroys EGL contexts for both GLSurfaceView and GLTextureView, so one instance can
 * serve either view type; each context asks for OpenGL ES 2.0.
 */
package com.xm.yuv420p.xm_yuv_player.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLES20ContextFactory implements
        GLSurfaceView.EGLContextFactory, GLTextureView.EGLContextFactory {
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                    EGLConfig eglConfig) {
        // EGL reads this as key-value pairs ending at EGL_NONE, mapping the client version key to
        // 2.
        int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // EGL_NO_CONTEXT means the new context shares objects with no other context.
        return egl.eglCreateContext(display, eglConfig,
                EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display,
                               EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
