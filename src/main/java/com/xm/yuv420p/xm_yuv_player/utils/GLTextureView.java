/*
 * Renders into this view's SurfaceTexture from a dedicated thread. Each time the surface becomes
 * available, a new GLThread is built from the current factory, chooser, renderer and render mode;
 * it is stopped when the surface is destroyed, when the view detaches, or before a replacement
 * starts. The thread creates its EGL state itself and calls onSurfaceCreated once. It then loops,
 * calling onSurfaceChanged after size changes and onDrawFrame before each buffer swap. UI-thread
 * calls reach it only through its synchronized setters, which wake its wait. The factory, chooser
 * and renderer must be set before the surface is available, because they are captured when the
 * thread is created.
 */
package com.xm.yuv420p.xm_yuv_player.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView with its own GL thread, following GLSurfaceView's contract: an EGL context from the
 * factory, a config from the chooser and a Renderer called on the GL thread.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";

    /**
     * In RENDERMODE_WHEN_DIRTY the thread draws only after requestRender, a size change or its
     * first pass; in RENDERMODE_CONTINUOUSLY it never waits.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Both methods run on the GL thread; destroyContext is called during release only when
     * createContext returned a context that passed the check in initEGL.
     */
    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /**
     * Called once per GL thread, after eglInitialize; the returned config is used for both the
     * context and the window surface.
     */
    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    /**
     * All three callbacks run on the GL thread with the context current; a new thread starts with
     * mSizeChanged set, so onSurfaceChanged precedes its first onDrawFrame.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    private EGLContextFactory mContextFactory;
    private EGLConfigChooser mConfigChooser;
    private Renderer mRenderer;
    /**
     * Kept here so that a thread created later starts in the last mode requested.
     */
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;
    // requestRender may come from the camera thread.
    private volatile GLThread mGLThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mContextFactory = factory;
    }

    public void setEGLConfigChooser(EGLConfigChooser configChooser) {
        mConfigChooser = configChooser;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        // The volatile field is read once, so a concurrent stop that nulls it cannot cause a null
        // dereference between the check and the call.
        GLThread thread = mGLThread;
        if (thread != null) {
            thread.setRenderMode(renderMode);
        }
    }

    /**
     * Does nothing while no GL thread exists, so a request made before the surface is available is
     * not queued; a new thread's first pass draws anyway.
     */
    public void requestRender() {
        GLThread thread = mGLThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any previous thread is stopped first, so two threads never render for this view at once.
        stopGLThread();
        GLThread thread = new GLThread(surface, width, height, mRenderMode,
                mContextFactory, mConfigChooser, mRenderer);
        mGLThread = thread;
        thread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLThread thread = mGLThread;
        if (thread != null) {
            // The new size is picked up on the thread's next pass, which calls onSurfaceChanged
            // before drawing.
            thread.onSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopGLThread();
        // Returning true lets TextureView release the SurfaceTexture, which is why the GL thread
        // has to be stopped first.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop before super, which releases the SurfaceTexture.
        stopGLThread();
        super.onDetachedFromWindow();
    }

    private void stopGLThread() {
        GLThread thread = mGLThread;
        // The field is cleared before joining, so later setter calls no longer reach the exiting
        // thread.
        mGLThread = null;
        if (thread != null) {
            // requestExit wakes the thread from wait; if the join times out, the thread still
            // leaves at its next exit check and releases EGL itself.
            thread.requestExit();
            try {
                // Bounded, so a stuck swap cannot hang the UI thread.
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Owns every EGL object it creates, and creates and destroys them only inside run on this
     * thread.
     */
    private static class GLThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private final EGLContextFactory mContextFactory;
        private final EGLConfigChooser mConfigChooser;
        private final Renderer mRenderer;

        // Guarded by this.
        private int mWidth;
        private int mHeight;
        private int mRenderMode;
        /**
         * Both flags start true, so the first pass calls onSurfaceChanged and draws a frame even
         * in WHEN_DIRTY mode.
         */
        private boolean mSizeChanged = true;
        private boolean mRequestRender = true;
        private boolean mExit;

        /**
         * These handles are touched only by run and its helpers on this thread, so they need no
         * lock.
         */
        private EGL10 mEgl;
        private EGLDisplay mEglDisplay;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
        private EGLSurface mEglSurface;

        GLThread(SurfaceTexture surfaceTexture, int width, int height, int renderMode,
                 EGLContextFactory contextFactory, EGLConfigChooser configChooser, Renderer renderer) {
            super("GLTextureView-GLThread");
            mSurfaceTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;
            mRenderMode = renderMode;
            mContextFactory = contextFactory;
            mConfigChooser = configChooser;
            mRenderer = renderer;
        }

        synchronized void setRenderMode(int renderMode) {
            mRenderMode = renderMode;
            notifyAll();
        }

        synchronized void requestRender() {
            mRequestRender = true;
            notifyAll();
        }

        synchronized void onSizeChanged(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        synchronized void requestExit() {
            mExit = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                initEGL();
                GL10 gl = (GL10) mEglContext.getGL();
                mRenderer.onSurfaceCreated(gl, mEglConfig);
                while (true) {
                    boolean sizeChanged;
                    int width;
                    int height;
                    synchronized (this) {
                        // Waits while nothing is pending; in continuous mode the condition is
                        // false, so the loop runs without pausing.
                        while (!mExit && !mSizeChanged && !mRequestRender
                                && mRenderMode != RENDERMODE_CONTINUOUSLY) {
                            wait();
                        }
                        // Exit is checked after waking and before drawing, so once exit is
                        // requested any pending render is dropped.
                        if (mExit) {
                            break;
                        }
                        // Values are copied and flags cleared under the lock, so the renderer
                        // callbacks run unlocked, and a request arriving mid-draw causes exactly
                        // one more pass.
                        sizeChanged = mSizeChanged;
                        width = mWidth;
                        height = mHeight;
                        mSizeChanged = false;
                        mRequestRender = false;
                    }
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(gl, width, height);
                    }
                    mRenderer.onDrawFrame(gl);
                    // A failed swap ends the loop instead of repeating; release still runs in
                    // finally.
                    if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                        Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
                        break;
                    }
                }
            } catch (Throwable t) {
                // Also covers missing EGL (e.g. under Robolectric): log and end the thread.
                Log.e(TAG, "GL thread failed", t);
            } finally {
                // Runs on every exit path, including a failure partway through initEGL, releasing
                // whatever had been created.
                releaseEGL();
            }
        }

        private void initEGL() {
            mEgl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }
            // The array receives EGL's major and minor version, which nothing reads.
            if (!mEgl.eglInitialize(display, new int[2])) {
                throw new RuntimeException("eglInitialize failed");
            }
            mEglDisplay = display;
            // The chooser and factory must be set before the thread starts; an exception from
            // either ends the thread through run's catch.
            mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
            EGLContext context = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("createContext failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
            }
            mEglContext = context;
            // Passing the SurfaceTexture as the native window is what ties EGL output to this
            // TextureView.
            EGLSurface surface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceTexture, null);
            if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
            }
            mEglSurface = surface;
            // The context must be current on this thread before the Renderer's GL calls can take
            // effect.
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
            }
        }

        private void releaseEGL() {
            // Nothing has to be released when initialization failed before the display was stored.
            if (mEgl == null || mEglDisplay == null) {
                return;
            }
            try {
                // Unbinding first, so the surface and context are no longer current when they are
                // destroyed.
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (mEglSurface != null) {
                    mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                }
                if (mEglContext != null) {
                    mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
                }
                mEgl.eglTerminate(mEglDisplay);
            } catch (Throwable t) {
                Log.e(TAG, "releaseEGL failed", t);
            } finally {
                // Cleared even after a failure, so a second call returns at the display check.
                mEglSurface = null;
                mEglContext = null;
                mEglDisplay = null;
            }
        }
    }
}
