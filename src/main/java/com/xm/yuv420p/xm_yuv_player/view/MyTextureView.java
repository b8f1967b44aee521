/*
 * Renders YUV420p frames on a GL texture view: the constructor installs a GLES 2.0 context
 * factory, a config chooser and a YUVRenderer, then sets continuous rendering, while the public
 * methods pass frames and the scaling mode on to that renderer.
 */
package com.xm.yuv420p.xm_yuv_player.view;

import android.content.Context;
import android.util.Log;

import com.xm.yuv420p.xm_yuv_player.utils.GLES20ConfigChooser;
import com.xm.yuv420p.xm_yuv_player.utils.GLES20ContextFactory;
import com.xm.yuv420p.xm_yuv_player.utils.GLTextureView;
import com.xm.yuv420p.xm_yuv_player.utils.YUVRenderer;
import com.xm.yuv420p.xm_yuv_player.utils.Yuv420pFrame;

public class MyTextureView extends GLTextureView {

    private YUVRenderer mRenderer;
    public double widthPercent, heightPercent, xPercent, yPercent;

    private void init(Context context) {
        GLES20ContextFactory contextFactory = new GLES20ContextFactory();
        GLES20ConfigChooser configChooser = new GLES20ConfigChooser(8, 8, 8, 8, 16, 0);
        setEGLContextFactory(contextFactory);
        setEGLConfigChooser(configChooser);
        mRenderer = new YUVRenderer(context);
        setRenderer(mRenderer);
        // In continuous mode the view redraws on every frame, so a frame handed in without a
        // requestRender call is still drawn.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public MyTextureView(Context context) {
        super(context);
        init(context);
    }

    public void putYUVFrame(Yuv420pFrame frame) {
        if (mRenderer != null) {
            mRenderer.putYUVFrame(frame);
        }
    }

    public void putYUVFrame(int width, int height, byte[] data) {
        if (mRenderer != null) {
            mRenderer.putYUVFrame(width, height, data);
            // Only the raw-buffer form asks for a redraw here; the frame-object form relies on
            // continuous mode alone.
            requestRender();
        }
    }

    public void setScalingMode(int scalingMode) {
        if (mRenderer != null) {
            mRenderer.setScalingMode(scalingMode);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("yuvPlayView", "onDetachedFromWindow");
    }

    public static String viewName() {
        return "extenalRenderView";
    }
}
